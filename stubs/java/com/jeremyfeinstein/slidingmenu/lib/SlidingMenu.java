// Stand-in for the SlidingMenu library: a small working side menu. The activity's content moves
// into this view above a menu container; showing the menu slides the content aside (leaving the
// behind offset visible) and uncovers the menu. No touch dragging.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout _behind;
    private final FrameLayout _above;
    private int _behindOffset;
    private boolean _menuShowing;
    private OnOpenListener _openListener;
    private OnCloseListener _closeListener;

    public SlidingMenu(Context context) {
        super(context);
        _behind = new FrameLayout(context);
        _behind.setVisibility(GONE);
        _above = new FrameLayout(context);
        addView(_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(_above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only the left menu is made. */
    public void setMode(int mode) {
    }

    /** The menu opens from code only, so the touch mode has no effect. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** The width of content left showing while the menu is open. */
    public void setBehindOffset(int offset) {
        _behindOffset = offset;
        ((LayoutParams) _behind.getLayoutParams()).rightMargin = offset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content views into this view and puts this view in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentFrame = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentFrame.getChildCount() > 0) {
            View child = contentFrame.getChildAt(0);
            contentFrame.removeViewAt(0);
            _above.addView(child);
        }
        contentFrame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        _behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, _behind, true);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        _openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        _closeListener = listener;
    }

    public boolean isMenuShowing() {
        return _menuShowing;
    }

    public void toggle() {
        _menuShowing = !_menuShowing;
        _behind.setVisibility(_menuShowing ? VISIBLE : GONE);
        placeContent();
        if (_menuShowing && _openListener != null) {
            _openListener.onOpen();
        } else if (!_menuShowing && _closeListener != null) {
            _closeListener.onClose();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeContent();
    }

    private void placeContent() {
        _above.setTranslationX(_menuShowing ? Math.max(0, getWidth() - _behindOffset) : 0);
    }
}
