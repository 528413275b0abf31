/*
 * Callbacks for scroll changes (new and old x and y) and for touch events; onTouch returns a
 * boolean result.
 */
package com.cyrobex.interfaces;

import android.view.MotionEvent;
import android.view.View;

public interface ScrollViewListener {
    void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

    boolean onTouch(View v, MotionEvent event);
}
