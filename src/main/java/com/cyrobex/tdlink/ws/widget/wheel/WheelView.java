/*
 * Item views live in an off-screen vertical LinearLayout that holds the items from mFirstItem
 * onward around mCurrentItem. onDraw shifts the canvas so the current item sits between the two
 * centre lines, moved by mScrollingOffset. Drags call scroll() directly, while flings and
 * justify() run a Scroller whose per-frame deltas mAnimation also feeds into scroll(). scroll()
 * keeps the offset under one item by making a new item current for each whole item passed, which
 * marks the views invalid, so the next measure or draw rebuilds the window.
 */
package com.cyrobex.tdlink.ws.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.widget.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of its adapter's item views with the current item in the centre. Drag and fling
 * scroll it, and when it stops the nearest item snaps to the centre. A tap makes the tapped item
 * current and then reports it to the clicking listeners.
 */
public class WheelView extends View {

	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int DEF_ITEM_HEIGHT_DP = 40;
	private static final int JUSTIFY_DURATION = 200;
	/**
	 * Large enough that only the Scroller's own slowing ends a fling; scroll() enforces the ends
	 * of the list.
	 */
	private static final int MAX_FLING = 0x3FFFFFFF;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem;
	private int mVisibleItems = DEF_VISIBLE_ITEMS;
	private int mGravity = Gravity.CENTER_HORIZONTAL;

	// Views of the items mFirstItem.. around the current one, drawn off-screen.
	private LinearLayout mItemsLayout;
	/**
	 * Adapter index of the first child in mItemsLayout; onDraw uses it to find the current item's
	 * row.
	 */
	private int mFirstItem;
	/**
	 * Set whenever the current item, adapter, row count or gravity changes; buildItems clears it.
	 */
	private boolean mItemsInvalid = true;
	/**
	 * Starts at 40dp and then follows the measured height of the first item view. layoutItems only
	 * accepts a positive height, so the divisions in scroll and onSingleTapUp never divide by
	 * zero.
	 */
	private int mItemHeight;

	// Pixels the items are moved down from their resting place; under one item except at the ends.
	private int mScrollingOffset;
	/**
	 * True from the first drag or fling until justify finds nothing left to move, so the start and
	 * finish callbacks each fire once per gesture.
	 */
	private boolean mIsScrolling;
	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	/**
	 * The last Scroller y already applied; mAnimation passes only the difference to scroll().
	 */
	private int mLastScrollY;
	private Paint mLinePaint;

	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		mItemHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_ITEM_HEIGHT_DP,
				getResources().getDisplayMetrics()));
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
		mScroller = new Scroller(context);
		mLinePaint = new Paint();
		mLinePaint.setColor(Color.GRAY);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mViewAdapter = adapter;
		mItemsLayout.removeAllViews();
		// The current item is set directly, so changing listeners are not told about this reset.
		mCurrentItem = 0;
		mScrollingOffset = 0;
		mItemsInvalid = true;
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return mViewAdapter;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Out-of-range indexes are clamped to the first or last item.
	 */
	public void setCurrentItem(int index) {
		if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0)
			return;
		mScrollingOffset = 0;
		// Example: with 12 items, -3 selects 0 and 20 selects 11; the offset is zeroed first so
		// the item shows at rest.
		changeCurrentItem(Math.max(0, Math.min(index, mViewAdapter.getItemsCount() - 1)));
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		mItemsInvalid = true;
		requestLayout();
		invalidate();
	}

	public void setTextAlign(TDLinkEnum.Alignment align) {
		switch (align) {
		case Left:
			mGravity = Gravity.LEFT;
			break;
		case Right:
			mGravity = Gravity.RIGHT;
			break;
		default:
			mGravity = Gravity.CENTER_HORIZONTAL;
			break;
		}
		// Gravity is applied to each child in buildItems, so the views must be rebuilt.
		mItemsInvalid = true;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public List<OnWheelClickedListener> getClickingListeners() {
		return mClickingListeners;
	}

	private void changeCurrentItem(int index) {
		// Only a real change marks the views invalid and reaches the listeners.
		if (index == mCurrentItem)
			return;
		int old = mCurrentItem;
		mCurrentItem = index;
		mItemsInvalid = true;
		for (OnWheelChangedListener l : mChangingListeners)
			l.onChanged(this, old, index);
	}

	/**
	 * Rebuilds the item views from one beyond the visible rows above the current item to one beyond
	 * below, reusing the old views.
	 */
	private void buildItems() {
		List<View> recycled = new ArrayList<View>();
		for (int i = 0; i < mItemsLayout.getChildCount(); i++)
			recycled.add(mItemsLayout.getChildAt(i));
		mItemsLayout.removeAllViews();
		mItemsInvalid = false;
		if (mViewAdapter == null)
			return;

		// Example: 5 visible rows gives half = 3, so current item 10 builds items 7 to 13, one
		// spare row past each edge for partial scrolls; near the ends the range is cut to the
		// adapter.
		int half = mVisibleItems / 2 + 1;
		mFirstItem = Math.max(0, mCurrentItem - half);
		int last = Math.min(mViewAdapter.getItemsCount() - 1, mCurrentItem + half);
		for (int i = mFirstItem; i <= last; i++) {
			// Old views are offered to the adapter one at a time, in order, as convert views.
			View item = mViewAdapter.getItem(i, recycled.isEmpty() ? null : recycled.remove(0), mItemsLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = mGravity;
			mItemsLayout.addView(item, lp);
		}
		// Before the first layout the width is unknown; onMeasure or onSizeChanged lays the items
		// out later.
		if (getWidth() > 0)
			layoutItems(getWidth());
	}

	private void layoutItems(int width) {
		// Children get the wheel's full width so their gravity can place them, and unbounded
		// height so each built item is measured.
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mItemsLayout.layout(0, 0, width, mItemsLayout.getMeasuredHeight());
		if (mItemsLayout.getChildCount() > 0 && mItemsLayout.getChildAt(0).getMeasuredHeight() > 0)
			mItemHeight = mItemsLayout.getChildAt(0).getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mItemsInvalid)
			buildItems();
		// This unconstrained pass finds the widest item's natural width for resolveSize.
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = resolveSize(mItemsLayout.getMeasuredWidth(), widthMeasureSpec);
		layoutItems(width);
		// Example: 5 rows of 40dp ask for 200dp unless the parent's spec limits the height.
		setMeasuredDimension(width, resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutItems(w);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mItemsInvalid)
			buildItems();
		int center = getHeight() / 2;
		canvas.save();
		// Example: height 200, item 40, current 10, first 7 gives a shift of 100 - 20 - 120 = -40
		// plus the offset, so the layout's fourth row (item 10) spans 80 to 120, between the two
		// lines.
		canvas.translate(0, center - mItemHeight / 2 - (mCurrentItem - mFirstItem) * mItemHeight + mScrollingOffset);
		mItemsLayout.draw(canvas);
		canvas.restore();
		canvas.drawLine(0, center - mItemHeight / 2, getWidth(), center - mItemHeight / 2, mLinePaint);
		canvas.drawLine(0, center + mItemHeight / 2, getWidth(), center + mItemHeight / 2, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mViewAdapter == null || mViewAdapter.getItemsCount() == 0)
			return false;
		int action = event.getActionMasked();
		// Claims the gesture so a scrolling parent does not take over vertical drags.
		if (action == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		// A release that the detector did not consume (no fling and no tap) snaps the wheel when
		// no animation is running; flings and taps start their own snap.
		if (!mGestureDetector.onTouchEvent(event)
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished())
			justify();
		return true;
	}

	/**
	 * Moves the items down by delta pixels; each whole item passed makes the next one current. Past
	 * the first or last item the wheel gives at most half an item.
	 */
	private void scroll(int delta) {
		int count = mViewAdapter.getItemsCount();
		mScrollingOffset += delta;
		// Integer division truncates toward zero, so shift counts the whole items passed in either
		// direction.
		int shift = mScrollingOffset / mItemHeight;
		int pos = mCurrentItem - shift;
		// Example: 10 items, current 1, 40px items, offset 90: shift 2 gives pos -1, so shift
		// becomes 1 and pos 0, and the offset 90 - 40 = 50 is then clamped to 20.
		if (pos < 0) {
			shift = mCurrentItem;
			pos = 0;
		} else if (pos >= count) {
			shift = mCurrentItem - count + 1;
			pos = count - 1;
		}
		mScrollingOffset -= shift * mItemHeight;
		// The half-item limit applies only when pulling past an end; elsewhere the offset already
		// stays within one item.
		if ((pos == 0 && mScrollingOffset > 0) || (pos == count - 1 && mScrollingOffset < 0))
			mScrollingOffset = Math.max(-mItemHeight / 2, Math.min(mScrollingOffset, mItemHeight / 2));
		changeCurrentItem(pos);
		invalidate();
	}

	/**
	 * Brings the item nearest the centre to rest there, then ends the scrolling.
	 */
	private void justify() {
		int delta = -mScrollingOffset;
		// Past half an item the snap moves on to the neighbour's rest position instead of back,
		// but never toward a missing neighbour. Example: offset 25 with 40px items gives delta 15,
		// so the offset reaches 40 and scroll makes the previous item current.
		if (mScrollingOffset > mItemHeight / 2 && mCurrentItem > 0)
			delta += mItemHeight;
		else if (mScrollingOffset < -mItemHeight / 2 && mCurrentItem < mViewAdapter.getItemsCount() - 1)
			delta -= mItemHeight;
		// Nothing to move means the wheel is at rest, so a scroll in progress is reported finished
		// once.
		if (delta == 0) {
			if (mIsScrolling) {
				mIsScrolling = false;
				for (OnWheelScrollListener l : mScrollingListeners)
					l.onScrollingFinished(this);
			}
			return;
		}
		mLastScrollY = 0;
		// The Scroller runs from y 0 to delta; mAnimation turns its positions into scroll() steps
		// and calls justify again at the end, which then finds delta 0.
		mScroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
		postOnAnimation(mAnimation);
	}

	private void startScrolling() {
		if (!mIsScrolling) {
			mIsScrolling = true;
			for (OnWheelScrollListener l : mScrollingListeners)
				l.onScrollingStarted(this);
		}
	}

	// Steps a fling or a justification one frame; when it has run out, justifies.
	private final Runnable mAnimation = new Runnable() {
		@Override
		public void run() {
			// Advances the Scroller to the current time and returns false once it is done.
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			if (y != mLastScrollY) {
				scroll(y - mLastScrollY);
				mLastScrollY = y;
			}
			if (more)
				postOnAnimation(this);
			else
				justify();
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any fling or snap where it is, leaving the wheel where the finger
			// caught it.
			mScroller.forceFinished(true);
			removeCallbacks(mAnimation);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the old y minus the new y, so it is negated: dragging down moves the
			// items down and selects earlier items.
			scroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			mLastScrollY = 0;
			// The fling starts from 0 with the touch velocity, and its frames reach scroll() as
			// deltas, just like drags.
			mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -MAX_FLING, MAX_FLING);
			postOnAnimation(mAnimation);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Counts rows from the centre to the tap, rounded. Example: height 200, item 40,
			// offset 0, tap at y 170 gives 70 / 40 = 1.75, which rounds to 2, so current + 2 is
			// chosen.
			int index = mCurrentItem + Math.round((e.getY() - getHeight() / 2f - mScrollingOffset) / mItemHeight);
			if (index >= 0 && index < mViewAdapter.getItemsCount()) {
				// setCurrentItem zeroes the offset and notifies the changing listeners before the
				// click listeners run.
				setCurrentItem(index);
				for (OnWheelClickedListener l : mClickingListeners)
					l.onItemClicked(WheelView.this, index);
			}
			// a tap that stopped a scroll brings it to rest
			justify();
			return true;
		}
	};
}
