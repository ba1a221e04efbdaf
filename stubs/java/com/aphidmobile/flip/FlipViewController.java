// Stand-in for the FlipView library's FlipViewController: a small working version that shows one
// adapter page at a time, full size, without the flip animation. setSelection flips to a page
// (clamped to the first/last one) and tells the ViewFlipListener.
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

public class FlipViewController extends AdapterView<Adapter> {
    public interface ViewFlipListener {
        void onViewFlipped(View view, int position);
    }

    private Adapter _adapter;
    private int _position;
    private View _currentView;
    private ViewFlipListener _flipListener;
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(_position);
        }

        @Override
        public void onInvalidated() {
            showPage(_position);
        }
    };

    public FlipViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewFlipListener(ViewFlipListener listener) {
        _flipListener = listener;
    }

    /** No animation runs, so there is nothing to resume. */
    public void onResume() {
    }

    /** No animation runs, so there is nothing to pause. */
    public void onPause() {
    }

    /** Rebuilds the page's view if it is the one showing. */
    public void refreshPage(int index) {
        if (index == _position) {
            showPage(_position);
        }
    }

    @Override
    public Adapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        _currentView = null;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        showPage(0);
    }

    @Override
    public View getSelectedView() {
        return _currentView;
    }

    @Override
    public int getSelectedItemPosition() {
        return _position;
    }

    @Override
    public void setSelection(int position) {
        showPage(position);
        if (_flipListener != null && _currentView != null) {
            _flipListener.onViewFlipped(_currentView, _position);
        }
    }

    private void showPage(int position) {
        removeAllViewsInLayout();
        int count = _adapter == null ? 0 : _adapter.getCount();
        if (count == 0) {
            _position = 0;
            _currentView = null;
        } else {
            _position = Math.max(0, Math.min(position, count - 1));
            // Only the showing page's view is kept, and it is passed back as the convert view. The
            // FlipView library also keeps views for the pages next to it, so that a flip can draw
            // both pages.
            _currentView = _adapter.getView(_position, _currentView, this);
            ViewGroup.LayoutParams params = _currentView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(_currentView, 0, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (_currentView != null) {
            _currentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (_currentView != null) {
            _currentView.layout(0, 0, right - left, bottom - top);
        }
    }
}
