// Stand-in for the AutoLoopPager library: a small working version. A ViewPager child shows the
// RecycleAdapter's pages in an endless loop, reusing view holders, and moves on by itself every
// few seconds while it is on screen and has more than one page.
package com.wfl.autolooppager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class AutoLoopPager extends RelativeLayout {
    private static final long LOOP_INTERVAL_MS = 3000;
    /** Each real page is repeated this many times; the pager starts in the middle. */
    private static final int LOOP_REPEAT = 1000;

    private final ViewPager _pager;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final LoopAdapter _loopAdapter = new LoopAdapter();
    private RecycleAdapter _adapter;
    private float _aspectRatio;
    private boolean _attached;

    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }
    };

    private final Runnable _advance = new Runnable() {
        @Override
        public void run() {
            int count = realCount();
            if (count > 1) {
                int next = _pager.getCurrentItem() + 1;
                if (next >= _loopAdapter.getCount()) {
                    _pager.setCurrentItem(startItem() + next % count, false);
                } else {
                    _pager.setCurrentItem(next, true);
                }
            }
            scheduleAdvance();
        }
    };

    public AutoLoopPager(Context context) {
        this(context, null);
    }

    public AutoLoopPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        _pager = new ViewPager(context);
        addView(_pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Width divided by height; 0 or less leaves the height to the layout. */
    public void setAspectRatio(float aspectRatio) {
        _aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setAdapter(RecycleAdapter adapter) {
        // The shown pages go back to the adapter that made them before it is replaced.
        _pager.setAdapter(null);
        _loopAdapter._recycled.clear();
        if (_adapter != null) {
            _adapter.unregisterObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerObserver(_observer);
        }
        reload();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / _aspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _attached = true;
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        _attached = false;
        _handler.removeCallbacks(_advance);
        super.onDetachedFromWindow();
    }

    private void reload() {
        _pager.setAdapter(_loopAdapter);
        _pager.setCurrentItem(startItem(), false);
        scheduleAdvance();
    }

    private void scheduleAdvance() {
        _handler.removeCallbacks(_advance);
        if (_attached && realCount() > 1) {
            _handler.postDelayed(_advance, LOOP_INTERVAL_MS);
        }
    }

    private int realCount() {
        return _adapter == null ? 0 : _adapter.getCount();
    }

    private int startItem() {
        int count = realCount();
        return count > 1 ? count * (LOOP_REPEAT / 2) : 0;
    }

    private class LoopAdapter extends PagerAdapter {
        private final List<RecycleAdapter.ViewHolder> _recycled = new ArrayList<RecycleAdapter.ViewHolder>();

        @Override
        public int getCount() {
            int count = realCount();
            return count > 1 ? count * LOOP_REPEAT : count;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(ViewGroup container, int position) {
            RecycleAdapter.ViewHolder holder = _recycled.isEmpty()
                    ? _adapter.onCreateViewHolder(container) : _recycled.remove(_recycled.size() - 1);
            _adapter.onBindViewHolder(holder, position % realCount());
            container.addView(holder.mView);
            return holder;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void destroyItem(ViewGroup container, int position, Object object) {
            RecycleAdapter.ViewHolder holder = (RecycleAdapter.ViewHolder) object;
            container.removeView(holder.mView);
            _adapter.onRecycleViewHolder(holder);
            _recycled.add(holder);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RecycleAdapter.ViewHolder) object).mView;
        }
    }
}
