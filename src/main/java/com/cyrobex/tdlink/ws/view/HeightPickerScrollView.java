package com.cyrobex.tdlink.ws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cyrobex.interfaces.ScrollViewListener;

/**
 * @function: The View of Height-Picker
 */
public class HeightPickerScrollView extends HorizontalScrollView {
    /**
     * Scrollable
     */
    private boolean scrollable = true;
    /**
     * Scroll View Listener
     */
    private ScrollViewListener scrollViewListener = null;

    /**
     * A constructor
     *
     * @param context The context
     */
    public HeightPickerScrollView(Context context) {
        super(context);
    }

    /**
     * A constructor
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public HeightPickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A constructor
     *
     * @param context  The context
     * @param attrs    The attributes
     * @param defStyle The default style
     */
    public HeightPickerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Every scroll change goes to the listener after the base class has handled it. The listener
     * is optional.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While scrolling is disabled, ACTION_DOWN and ACTION_UP are reported as unhandled. All
        // other actions, including moves, always reach the base class, whatever the flag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollable)
                    return super.onTouchEvent(event);
                break;
            // ACTION_UP never reaches the base class. Only the listener sees it, and only while
            // scrolling is enabled. The method still returns false.
            case MotionEvent.ACTION_UP:
                if (scrollable && scrollViewListener != null) {
                    scrollViewListener.onTouch(this, event);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling disabled, this view never intercepts touches meant for its children.
        if (!scrollable) return false;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Set the {@link ScrollViewListener}
     *
     * @param l The {@link ScrollViewListener}
     */
    public void setScrollViewListener(ScrollViewListener l) {
        this.scrollViewListener = l;
    }

    /**
     * Enable the scrolling of this view or not.
     *
     * @param b The flag
     */
    public void setScrollingEnabled(boolean b) {
        scrollable = b;
    }

    /**
     * Check this view is scrollable or not.
     *
     * @return The flag
     */
    public boolean isScrollable() {
        return scrollable;
    }
}
