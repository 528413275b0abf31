package com.cyrobex.tdlink.ws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cyrobex.interfaces.ScrollViewListener;

/**
 * HorizontalScrollView that reports its scrolls and touches to its ScrollViewListener. A touch
 * the listener consumes does not scroll the view.
 */
public class HScrollView extends HorizontalScrollView {

	private ScrollViewListener mScrollViewListener;

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener l) {
		mScrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (mScrollViewListener != null)
			mScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mScrollViewListener != null && mScrollViewListener.onTouch(this, event))
			return true;
		return super.onTouchEvent(event);
	}
}
