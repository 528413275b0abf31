/*
 * Renders a horizontally scrollable weight trend chart, usually several page widths wide, as four
 * stacked child views: grid lines with date labels, a view placed over the target weight band, the
 * trend line with its filled area, and the measurement dots with a "to go" callout on the first
 * record. Construction loads the records (demo records in the layout editor, otherwise through the
 * analysis service over a database connection), derives the Y labels from the records and the
 * weight target, and builds the paints. getSuggestedMinimumWidth fixes both the total width and
 * the one-page width. onSizeChanged then turns the size into pixel scales, maps days and records
 * to x and y, picks a scroll target and lays out the children itself, because onLayout does
 * nothing. The children read the outer view's fields directly, so those fields must be filled by
 * onSizeChanged before anything draws.
 */
package com.cyrobex.tdlink.ws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkConst;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.fragment.ProgressFragment;
import com.cyrobex.tdlink.ws.fragment.SettingFragment;
import com.cyrobex.tdlink.ws.service.AnalysisService;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.vo.WeightRecordVO;
import com.cyrobex.tdlink.ws.vo.WeightTrendChartVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeightTrendChartView extends ViewGroup {

	private static final String TAG = WeightTrendChartView.class.getSimpleName();
	
	/**
	 * Records shown on the chart; setMeasureData stores each record's pixel position back into its
	 * own object.
	 */
	private List<WeightTrendChartVO> mRecords;
	/**
	 * Measure dates of the records that setMeasureData actually placed, kept in step with mPoints;
	 * TrendPointView skips any record whose date is missing here.
	 */
	private List<Date> mRecordDates;
	/**
	 * Pixel positions of the placed records, in the parent view's coordinates and in the same
	 * order as mRecords.
	 */
	private List<PointF> mPoints;
	/**
	 * mEndCalendar is the date pinned to the last X label, and mStartCalendar is 100 days before
	 * it; mDrawCalendar is scratch space for walking label dates.
	 */
	private Calendar mDrawCalendar, mStartCalendar, mEndCalendar;
	/**
	 * Date the chart should scroll to; it must equal a key of mChartDateXPosMap exactly, time of
	 * day included, or it is ignored.
	 */
	private Date mCenterDate;
	private float mScrollToX;
	/**
	 * -1 means no scroll position has been reported yet, and drawTrendLineRegion then falls back
	 * to the last page.
	 */
	private float mScrollX = -1;
	private float mTopYLineYAxis, mTopYLineMarginTop;
	private float mBottomYLineYAxis, mXLabelYAxis, mBottomYLineMarginBottom;
	private float mYGridInterval, mMinMeasureValue, mMaxMeasureValue, mMeasureValueInterval;
	/**
	 * Pixel widths of one labeled grid column, one inner grid step, one calendar day and one
	 * minute; setTimeUnitInterval derives the last three from mXGridInterval.
	 */
	private float mXGridInterval, mUnitDayInterval, mDayInterval, mMinuteInterval, mTextPaddingBottom;
	/**
	 * X of the leftmost and rightmost date labels; every record x is measured from
	 * mLastLabelXAxis.
	 */
	private float mFirstLabelXAxis, mLastLabelXAxis;
	private float mTrendPointRadius, mTrendLineWidth;
	private float mGridLineWidth, mGridInnerLineWidth;
	private float mTargetRangeLow, mTargetRangeHigh;
	private int mGridInnerLineAlpha;
	private int mTextColor, mGridLineColor;
	private int mTrendColor, mLastTrendColor, mTargetLineColor;
	private int mTargetRangeColor;
	/**
	 * Weight target from settings, or 0 when reading it throws, in which case no target position
	 * is pushed to the parent.
	 */
	private int mTargetValue;
	/**
	 * Width of one visible page; getSuggestedMinimumWidth sets it as a side effect, and the grid
	 * spacing and region window depend on it.
	 */
	private int mWidthInOnePage;
	/**
	 * Calendar days covered by one labeled grid column, set from mScaleDay.
	 */
	private int mIntervalDays;
	private float mTextSize;
	/**
	 * Last target y (relative to the top grid line) sent to the parent, cached so resetTargetCtrl
	 * runs only when the value changes.
	 */
	private float mTargetYAxis;
	
	private ProgressFragment mParent;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private AnalysisService mAnalysisService;
	private TDLinkEnum.WeightUnit mWeightUnit;
	private TDLinkEnum.WeightScaleDay mScaleDay;
	private WeightTrendChartVO mSelVO;
	/**
	 * Maps each calendar day, carrying the end calendar's time of day, to its x position; rebuilt
	 * on each size change.
	 */
	private Map<Date, Float> mChartDateXPosMap;
	
	private Paint mTextPaint;
	private Paint mGridLinePaint, mGridInnerLinePaint;
	private Paint mLinePaint, mLastLinePaint;
	private Paint mPointPaint, mLastPointPaint;
	
	private String[] mYLabels;
	private GridLineView mGridLineView;
	private TrendLineView mTrendLineView;
	private TrendPointView mTrendPointView;
	private TargetRangeView mTargetRangeView;
	
	/**
	 * This constructor skips initAttrs, so colors, widths and sizes stay 0 and every paint init
	 * falls back to its built-in dp or sp size.
	 */
	public WeightTrendChartView(Context context) {
		super(context);
		
		init();
	}

	public WeightTrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttrs(context, attrs);
		init();
	}
	public WeightTrendChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initAttrs(context, attrs);
		init();
	}
	
	/**
	 * Draws the background grid and the date labels along the bottom, using the outer view's
	 * scales.
	 */
	private class GridLineView extends View {

		public GridLineView(Context context) {
			super(context);
		}

		/**
		 * Draw horizontal grid lines by Y labels.
		 */
		private void drawHorizontalLines(Canvas canvas) {
			int len = mYLabels.length;
			for (int i = 0; i < len; i++) {
				float yAxis = mTopYLineYAxis + i * mYGridInterval;
				canvas.drawLine(getLeft(), yAxis, getRight(), yAxis, mGridLinePaint);
				
				// Draw 4 lines between each label line.
				if (i < (mYLabels.length - 1)) {
					float nextYAxis = mTopYLineYAxis + (i + 1) * mYGridInterval;
					// Splits each gap between labeled lines into five, so the four inner lines
					// mark fifths of one label step.
					float oneUnitInterval = (nextYAxis - yAxis) / 5;
					for (int j = 1; j <= 4; j++) {
						float intervalYAxis = yAxis + j * oneUnitInterval;
						canvas.drawLine(getLeft(), intervalYAxis, getRight(), intervalYAxis, mGridInnerLinePaint);
					}
				}
			}
		}

		/**
		 * Draw vertical grid lines from the first to the last X label.
		 */
		private void drawVerticalLines(Canvas canvas) {
			float xAxis = 0.0f;
			int intervalIndex = 0;
			int innerIntervals = getInnerInterval();
			int len;
			// The loop tests the x from the previous pass, so it still draws one column at or past
			// mLastLabelXAxis before it stops.
			while (xAxis <= mLastLabelXAxis) {
				xAxis = mFirstLabelXAxis + intervalIndex * mXGridInterval;
				canvas.drawLine(xAxis, mTopYLineYAxis, xAxis, mBottomYLineYAxis, mGridLinePaint);
				len = innerIntervals - 1;
				float intervalXAxis = 0.0f;
				for (int j = 1; j <= len; j++) {
					intervalXAxis = xAxis + j * mUnitDayInterval;
					canvas.drawLine(intervalXAxis, mTopYLineYAxis, intervalXAxis, mBottomYLineYAxis, mGridInnerLinePaint);
				}
				// Inner lines are extended beyond the labeled span: leftward to the view's left
				// edge from the first label, rightward to the right edge from the last label. Both
				// branches need an exact float match with the label position.
				if (xAxis == mFirstLabelXAxis) {
					int interLineIndex = 0;
					intervalXAxis = xAxis;
					while (intervalXAxis >= getLeft()) {
						interLineIndex++;
						intervalXAxis = xAxis - interLineIndex * mUnitDayInterval;
						canvas.drawLine(intervalXAxis, mTopYLineYAxis, intervalXAxis, mBottomYLineYAxis, mGridInnerLinePaint);
					}
				}
				else if (xAxis == mLastLabelXAxis) {
					int interLineIndex = 0;
					intervalXAxis = xAxis;
					while (intervalXAxis <= getRight()) {
						interLineIndex++;
						intervalXAxis = xAxis + interLineIndex * mUnitDayInterval;
						canvas.drawLine(intervalXAxis, mTopYLineYAxis, intervalXAxis, mBottomYLineYAxis, mGridInnerLinePaint);
					}
				}
				intervalIndex++;
			}
		}
		
		private void drawXLabelText(Canvas canvas) {
			float xAxis = mLastLabelXAxis;
			int intervalIndex = 0;
			String dateValue;
			mDrawCalendar.setTime(mEndCalendar.getTime());
			// Walks back from the end date one label column at a time, stopping when x passes left
			// of the first label or the date being drawn reaches the start date.
			while (xAxis >= mFirstLabelXAxis && DateUtils.calculateDifferenceDays(mStartCalendar.getTime(), mDrawCalendar.getTime()) != 0) {
				xAxis = mLastLabelXAxis - intervalIndex * mXGridInterval;
				if (!isInEditMode()) {
					dateValue = DateUtils.getMonthDateString(getContext(), mDrawCalendar.getTime());
				} else {
					dateValue = "01/01";
				}
				canvas.drawText(dateValue, xAxis, mXLabelYAxis, mTextPaint);
				// Each label step moves the date back by mIntervalDays, matching one
				// mXGridInterval step to the left.
				mDrawCalendar.add(Calendar.DAY_OF_MONTH, -mIntervalDays);
				intervalIndex++;
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			drawHorizontalLines(canvas);
			drawVerticalLines(canvas);
			drawXLabelText(canvas);
		}
	}
	
	/**
	 * Laid out over the band between the two target weights by setTrendChartSubViewLayout; its
	 * onDraw adds nothing to the default.
	 */
	private class TargetRangeView extends View {

		public TargetRangeView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Draws the filled area under the trend and the connecting segments, and reports the target
	 * weight's y position to the parent fragment.
	 */
	private class TrendLineView extends View {

		public TrendLineView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Points are stored in the parent's coordinates, so the child's own offset is
			// subtracted before drawing.
			int adjustX = getLeft();
			int adjustY = getTop();
			
			// Uses the same value-to-y formula as setMeasureData; the parent is told the y
			// relative to the top grid line, only when it differs from the cached mTargetYAxis.
			if (mTargetValue != 0) {
				float y = mBottomYLineYAxis - ((mTargetValue - mMinMeasureValue) * mMeasureValueInterval);
				if (WeightTrendChartView.this.mParent != null && mTargetYAxis != (y - mTopYLineYAxis)) {
					mTargetYAxis = y - mTopYLineYAxis;
					WeightTrendChartView.this.mParent.resetTargetCtrl(mTargetYAxis, mTargetValue);
				}
			}
			
			drawTrendLineRegion(canvas, adjustX, adjustY, mPoints);
			drawTrendLinePath(canvas, adjustX, adjustY, mPoints);
		}
	}
	
	/**
	 * Draws a dot for each placed record, and for the record at index 0 a filled box with the
	 * remaining distance to the target.
	 */
	private class TrendPointView extends View {

		public TrendPointView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int adjustX = getLeft();
			int adjustY = getTop();
		
			mPointPaint.setColor(mTrendColor);
			mLastPointPaint.setColor(mLastTrendColor);
			for (int i = 0; i < mRecords.size(); i++) {
				WeightTrendChartVO trendChartVO = mRecords.get(i);
				// Only the records setMeasureData placed in this pass are drawn.
				if (!mRecordDates.contains(trendChartVO.getWeightRecordVO().getMeasureDate())) continue;
				// The callout depends on the record's index in mRecords, not in mPoints, so if
				// record 0 was not placed, no callout appears.
				if (i == 0) {
					String to_go_str = MedicalRecordUtils.getWeightValue(Math.abs(mTargetValue - trendChartVO.getWeightRecordVO().getWeight()),
							mWeightUnit, getResources(), "#0.0");
					String to_go_unit_str = getContext().getResources().getText(R.string.setting_kg).toString();
					if (mWeightUnit == TDLinkEnum.WeightUnit.lb) {
						to_go_unit_str = getContext().getResources().getText(R.string.setting_lb).toString();
					}
					String to_go_tail_str = getContext().getResources().getText(R.string.progress_to_go).toString();
					canvas.drawCircle(trendChartVO.getXPosition() - adjustX, trendChartVO.getYPosition() - adjustY, mTrendPointRadius, mLastPointPaint);
					
					Paint toGoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					toGoPaint.setStyle(Style.FILL_AND_STROKE);
					toGoPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 14f, TypedValue.COMPLEX_UNIT_SP));
					toGoPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					Paint toGoPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
					toGoPaint2.setStyle(Style.FILL_AND_STROKE);
					toGoPaint2.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 14f, TypedValue.COMPLEX_UNIT_SP));
					
					Rect textBound1 = new Rect(), textBound2 = new Rect();
					String drawText = String.format("%s%s", to_go_str, to_go_unit_str);
					toGoPaint.getTextBounds(drawText, 0, drawText.length(), textBound1);
					toGoPaint2.getTextBounds(to_go_tail_str, 0, to_go_tail_str.length(), textBound2);

					// The box sits above the dot, from three text heights up to one and a half
					// text heights up, and is as wide as both strings plus 30 px.
					Rect rect = new Rect(
						(int) (trendChartVO.getXPosition() - adjustX), 
						(int) trendChartVO.getYPosition() - adjustY - textBound1.height() * 3, 
						(int) trendChartVO.getXPosition() - adjustX + textBound1.width() + textBound2.width() + 30,
						(int) trendChartVO.getYPosition() - adjustY - (int)(textBound1.height() * 1.5));
						
					canvas.drawRect(rect, mLastPointPaint);
					
					// A short stem from the box's bottom-left corner down 1.5 text heights, which
					// brings it back to the dot's level.
					canvas.drawLine(rect.left, 
							rect.bottom, 
							rect.left + 2, 
							rect.bottom + (int)(textBound1.height() * 1.5), 
							mLastLinePaint);
					
					// The baseline y is the top plus twice the gap between the box height and the
					// text height. With a 20 px text height the box is 30 px tall, so the text
					// sits 20 px below the top.
					canvas.drawText(
						drawText, 
						(float) rect.left + 10, 
						(float) rect.top  + (rect.height() - textBound1.height()) * 2, 
						toGoPaint);
					
					canvas.drawText(
						to_go_tail_str, 
						(float) rect.left + 10 + textBound1.width() + 10,  
						(float) rect.top  + (rect.height() - textBound1.height()) * 2, 
						toGoPaint2);
				} else {
					canvas.drawCircle(trendChartVO.getXPosition() - adjustX, trendChartVO.getYPosition() - adjustY, mTrendPointRadius, mPointPaint);
				}
			}
		}
	}
	
	/**
	 * Returns the live map, which is cleared and refilled on every size change, not a copy.
	 */
	public Map<Date, Float> getChartDateXAxisMap() {
		return mChartDateXPosMap;
	}

	public List<WeightTrendChartVO> getRecords() {
		return mRecords;
	}

	public TDLinkEnum.WeightScaleDay getScaleDay() {
		return mScaleDay;
	}

	/**
	 * Scroll target computed by findTheLeastRecordDateXAxis during the last size change.
	 */
	public float getScrollToX() {
		return mScrollToX;
	}

	public int getWidthInOnePage() {
		return mWidthInOnePage;
	}
	
	public void setSelVO(WeightTrendChartVO selVO) {
		mSelVO = selVO;
	}
	
	/**
	 * Replaces the layout params with the width for the current scale and the current height, so
	 * the parent measures again; call it after setScaleDay so the width matches the new scale.
	 */
	public void requestNewTrendChartLayout() {
		int w = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int h = getHeight();
		ViewGroup.LayoutParams lParams = new FrameLayout.LayoutParams(w, h);
		setLayoutParams(lParams);
	}
	
	/**
	 * Builds 11 Y labels, top to bottom, from all stored weights and the weight target. With no
	 * records the range is 0 to 180. Otherwise the range is centered on the target and reaches 10
	 * past the weight farthest from it, then is padded outward to multiples of 10 and kept within
	 * 0 to 180.
	 */
	private String[] getYAxisList() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		List<WeightRecordVO> weightRecordVOs = mAnalysisService.findWeightRecords(null, null, isDemo);
		WeightRecordVO maxVO = null, minVO = null;
		int i;
		if (weightRecordVOs != null && weightRecordVOs.size() > 0) {
			maxVO = weightRecordVOs.get(0);
			minVO = weightRecordVOs.get(0);
			for (i = 1; i < weightRecordVOs.size(); i++) {
				WeightRecordVO vo = weightRecordVOs.get(i);
				if (maxVO.getWeight() < vo.getWeight()) maxVO = vo;
				if (minVO.getWeight() > vo.getWeight()) minVO = vo;
			}
		}
		// Weights are truncated to int before the distances are taken, so 82.9 counts as 82.
		int wgMaxValue = 0, wgMinValue = 0;
		if (maxVO == null || minVO == null) {
			wgMinValue = 0;
			wgMaxValue = 180;
		} else {
			int weightTarget = SettingFragment.getWeightTarget(getContext());
			
			int diff = Math.abs(weightTarget - (int)minVO.getWeight());
			int diff2 = Math.abs(weightTarget - (int)maxVO.getWeight());
			if (diff2 > diff)
				diff = diff2;
			
			wgMaxValue = weightTarget + (diff + 10);
			// Always adds at least one unit: 92 becomes 100, and an exact 90 also becomes 100.
			wgMaxValue = wgMaxValue + (10 - (wgMaxValue % 10));
			wgMaxValue = wgMaxValue > 180 ? 180 : wgMaxValue;
			
			// Mirrors the top bound downward: 70 - 22 = 48, rounded down to 40; an exact multiple
			// still loses 10. The clamp below keeps it from going under 0.
			wgMinValue = weightTarget - (diff + 10);
			wgMinValue = wgMinValue - (wgMinValue % 10 == 0 ? 10 : wgMinValue % 10);
			wgMinValue = wgMinValue < 0 ? 0 : wgMinValue;
		}
		
		// Index 0 holds the maximum and index 10 the minimum, so ten equal spaces. For 100 to 40
		// the space is 6, giving 100, 94, 88 and so on down to 40.
		String[] rtn_array = new String[11];
		float space = (float) (wgMaxValue - wgMinValue) / 10;
		rtn_array[0] = String.valueOf(wgMaxValue);
		rtn_array[rtn_array.length - 1] = String.valueOf(wgMinValue);

		for (i = 1; i < rtn_array.length-1; i++) {
			// Inner labels count up from the minimum and are rounded to whole units, so a
			// fractional space such as 5.5 gives uneven steps.
			rtn_array[i] = String.valueOf(Math.round(((rtn_array.length - 1 - i) * space)) + wgMinValue);
		}
		return rtn_array;
	}
	
	public String[] getYLabels() {
		return this.mYLabels;
	}
	
	public void setParent(ProgressFragment parent) {
		this.mParent = parent;
	}
	
	/**
	 * Only the trend line view is redrawn, because only its filled region depends on the scroll
	 * position.
	 */
	public void onScrollFromParent(float x) {
		this.mScrollX = x;
		this.mTrendLineView.invalidate();
	}
	
	public void setCenterDate(Date centerDate) {
		mCenterDate = centerDate;
	}
	
	/**
	 * Updates only the days per column; the new width and scales take effect after a new measure
	 * and size change.
	 */
	public void setScaleDay(TDLinkEnum.WeightScaleDay scaleDay) {
		mScaleDay = scaleDay;
		setXLabelIntervaleDays();
	}

	private void clearPoints() {
		mPoints.clear();
		mRecordDates.clear();
	}
	
	/**
	 * Calculate the date position x axis in minimized chart view.
	 */
	public int getMinimizedDatePos() {
		// Offset from the right edge: 34 days plus half the inner steps of one column (integer
		// halving, 2 for the seven-day scale and 8 otherwise).
		int intervals = getInnerInterval();
    	int x = (int)(mDayInterval * 34 + ((intervals / 2) * mUnitDayInterval));
		return getWidth() - x;
	}

	private void createDemoRecords() {
		// Target weights come from multiplying 18.5 and 24.9 by a 1.70 squared height, about 53.5
		// and 72.0.
		mTargetRangeLow = (float)(18.5 * (Math.pow(1.70, 2)));
		mTargetRangeHigh = (float)(24.9 * (Math.pow(1.70, 2)));
		mRecords = new ArrayList<WeightTrendChartVO>();
		int len = TDLinkConst.DEMO_WEIGHT_DAYS.length;
		for (int i = 0; i < len; i++) {
			WeightRecordVO weightRecordVO = new WeightRecordVO();
			Calendar calendar = Calendar.getInstance();
			// Each demo day is an offset back from today; the time string is read as two-digit
			// hour, minute and second at fixed positions.
			calendar.add(Calendar.DAY_OF_MONTH, -(31 - TDLinkConst.DEMO_WEIGHT_DAYS[i]));
			String time = TDLinkConst.DEMO_WEIGHT_TIMES[i];
			calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
			calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
			calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
			calendar.set(Calendar.MILLISECOND, 0);
			weightRecordVO.setMeasureDate(calendar.getTime());
			weightRecordVO.setWeight(TDLinkConst.DEMO_WEIGHT_VALUES[i]);
			weightRecordVO.setBMI(TDLinkConst.DEMO_BMI_VALUES[i]);
			WeightTrendChartVO trendChartVO = new WeightTrendChartVO();
			trendChartVO.setWeightRecordVO(weightRecordVO);
			mRecords.add(trendChartVO);
		}
	}

	private void drawTrendLinePath(Canvas canvas, int adjustX, int adjustY, List<PointF> points) {
		PointF pointF;
		
        // Segments run from each point to the next, so the last index that starts a segment is
        // size minus 2; with fewer than two points nothing is drawn.
        int finalPointIndex = points.size() - 2;
       
        final int pointSize = points.size();
        
        for (int i = 0; i < pointSize; i++) {
        	pointF = points.get(i);
        	if (pointSize < 2 || i > finalPointIndex) continue;
        	float startX = pointF.x - adjustX;
        	float startY = pointF.y - adjustY;
        	pointF = points.get(i + 1);
        	float stopX = pointF.x - adjustX;
        	float stopY = pointF.y - adjustY;
        	// The segment leaving the first point uses the last-trend color, matching the
        	// highlighted first dot; all others use the normal trend color.
        	if (i == 0) {
        		canvas.drawLine(startX, startY, stopX, stopY, mLastLinePaint);
        	} else {
        		canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);
        	}
        }
	}

	private void drawTrendLineRegion(Canvas canvas, int adjustX, int adjustY, List<PointF> points) {
		
		float max_x = 0;
		float min_x = 0;

		final int pointSize = points.size();
		if (pointSize <= 0) return;
		
		// Only points within one page width on either side of the scroll position, clipped to the
		// view's width, go into the filled region. Before any scroll, the window is the last page.
		if (mScrollX != -1) {
			max_x = mScrollX + mWidthInOnePage;
			min_x = mScrollX - mWidthInOnePage;
			
			if (max_x > this.getWidth()) {
				max_x = this.getWidth();
			}
			if (min_x < 0) {
				min_x = 0;
			}
		} else {
			max_x = this.getWidth();
			min_x = this.getWidth() - mWidthInOnePage;
		}
		
		// The region starts at the bottom grid line under the first point in the window and
		// follows the points in list order. start_x of 0 means no point has been added yet.
		Path wallpath = new Path();
		wallpath.reset();
		
		PointF pointF;
		float last_x = 0;
		float start_x = 0;
		
        for (int i = 0; i < pointSize; i++) {
        	pointF = points.get(i);
        	
        	if (pointF.x > max_x || pointF.x < min_x) continue;
        	
        	if (start_x == 0) {
        		start_x = pointF.x;
        		wallpath.moveTo(start_x, mBottomYLineYAxis);
        	}
        	
        	last_x = pointF.x;
        	wallpath.lineTo(pointF.x, pointF.y);
        }
        // Drops back to the bottom line under the last point in the window and closes the shape,
        // so the area under the trend is filled.
        wallpath.lineTo(last_x, mBottomYLineYAxis);
        wallpath.close();
        
        // Copies the line paint so the fill color change does not alter mLastLinePaint; its
        // FILL_AND_STROKE style is what makes the path filled.
        Paint paint = new Paint(mLastLinePaint);
        paint.setColor(mTargetLineColor);
        
        canvas.drawPath(wallpath, paint);
	}

	private void findTheLeastRecordDateXAxis() {
		boolean needFindLeastRecordDateXAxis = true;
		// The center date wins when it is a map key: the scroll target is its x minus 1.5 columns,
		// rounded. For 240 px columns that is 360 px to the left.
		if (mCenterDate != null) {
			Float chartDateXAxis = this.mChartDateXPosMap.get(mCenterDate);
			if (chartDateXAxis != null) {
				mScrollToX = chartDateXAxis - Math.round(mXGridInterval * 1.5f);
				needFindLeastRecordDateXAxis = false;
			}
		}
		// Otherwise the target is the first record's stored x; with no records it is the full
		// width.
		if (needFindLeastRecordDateXAxis) {
			if (mRecords.size() > 0) {
				mScrollToX = mRecords.get(0).getXPosition();
			} else {
				mScrollToX = this.getWidth();
			}
		}
	}

	private List<WeightTrendChartVO> findTrendChartDataSource() {
		// Replaces the calendars set in init with the current time, so start and end carry the
		// present time of day, not midnight.
		mEndCalendar = Calendar.getInstance();
		mStartCalendar = Calendar.getInstance();
		mStartCalendar.add(Calendar.DAY_OF_MONTH, -100);
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		List<WeightRecordVO> weightRecordVOs = mAnalysisService.findWeightRecords(mStartCalendar.getTime(), mEndCalendar.getTime(), isDemo);
		// The query uses today as its end; only afterwards is the end moved one day ahead, so it
		// becomes the reference date at the last label.
		mEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
		List<WeightTrendChartVO> trendChartRecords = new ArrayList<WeightTrendChartVO>();
		for (WeightRecordVO weightRecordVO : weightRecordVOs) {
			WeightTrendChartVO trendChartVO = new WeightTrendChartVO();
			trendChartVO.setWeightRecordVO(weightRecordVO);
			trendChartRecords.add(trendChartVO);
		}
		return trendChartRecords;
	}
	
	private int getInnerInterval() {
		int result = 0;
		// Inner grid steps per labeled column: 4 for the seven-day scale, 16 for the other three,
		// and 0 for any other value.
		switch (mScaleDay) {
		case Seven:
			result = 4;
			break;
		case Thirdty:
		case SixMonth:
		case Year:
			result = 16;
		}
		return result;
	}
	
	private RectF getTrendLineAndPointViewBounds(List<PointF> measurePoints, float defaultWidth, float defaultHeight) {
		// Sorts a copy so mPoints keeps the record order that the drawing code relies on.
		List<PointF> points = new ArrayList<PointF>(measurePoints);
		RectF mBounds;
		float tmp_left = 0, tmp_top = 0, tmp_right = 0, tmp_bottom = 0;
		float width = 0, height = 0;
		if (points.size() > 0) {
			// Find the most left and right points.
			Collections.sort(points, new Comparator<PointF>() {
				@Override
				public int compare(PointF point1, PointF point2) {
					return Float.compare(point1.x, point2.x);
				}
			});
			float left = points.get(0).x;
			float right = points.get(points.size() - 1).x;
			// Find the most top and bottom points.
			Collections.sort(points, new Comparator<PointF>() {
				@Override
				public int compare(PointF point1, PointF point2) {
					return Float.compare(point1.y, point2.y);
				}
			});
			float top = points.get(0).y;
			float bottom = points.get(points.size() - 1).y;
			width = right - left;
			height = bottom - top;
			// The bounds are the points' extent padded by 10 px on each side. On each axis where
			// the extent is smaller than the default size, the full default span starting at 0 is
			// used instead.
			tmp_left = left - 10;
			tmp_right = right + 10;
			tmp_top = top - 10;
			tmp_bottom = bottom + 10;
			if (width < defaultWidth) {
				tmp_left = 0;
				tmp_right = defaultWidth;
			}
			if (height < defaultHeight) {
				tmp_top = 0;
				tmp_bottom = defaultHeight;
			}
			mBounds = new RectF(tmp_left, tmp_top, tmp_right, tmp_bottom);
		} else {
			mBounds = new RectF(0, 0, defaultWidth, defaultHeight);
		}
		return mBounds;
	}
	
	private void init() {
		mPoints = new ArrayList<PointF>();
		mRecordDates = new ArrayList<Date>();
        mScaleDay = TDLinkEnum.WeightScaleDay.Seven;
        mDrawCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
        mEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
        mStartCalendar = Calendar.getInstance();
        mStartCalendar.setTime(mEndCalendar.getTime());
        mStartCalendar.add(Calendar.DAY_OF_MONTH, -100);
		setXLabelIntervaleDays();
		
		// Records must be loaded first because it also creates mAnalysisService, which
		// getYAxisList needs; the edit-mode branch never queries the service.
		setMeasureRecords();

		// In the layout editor the labels are copied from the last predefined Y axis instead of
		// being computed.
		if (isInEditMode()) {
			mYLabels = Arrays.copyOf(TDLinkConst.WeightTrendChartYAxis.get(TDLinkConst.WeightTrendChartYAxis.size() - 1), TDLinkConst.WeightTrendChartYAxis.get(TDLinkConst.WeightTrendChartYAxis.size() - 1).length);
		} else {
			mYLabels = getYAxisList();
		}
		
		try {
			mTargetValue = SettingFragment.getWeightTarget(getContext());
		} catch (RuntimeException e) {
			mTargetValue = 0;
		}
		
		if (!isInEditMode()) {
			mWeightUnit = MedicalRecordUtils.getWeightUnitSetting(getContext());
		} else {
			mWeightUnit = TDLinkEnum.WeightUnit.kg;
		}

		// The top and bottom labels set the value range that maps weights to y; both parse as
		// whole numbers.
		mMaxMeasureValue = Float.parseFloat(mYLabels[0]);
		mMinMeasureValue = Float.parseFloat(mYLabels[mYLabels.length - 1]);
		
		initXLabelTextPaint();
		initGridLinePaint();
		initPointPaint();
		initGridInnerLinePaint();
		initLinePaint();
        
		initTrendChartViews();
	}
	
	private void initLinePaint() {
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setStyle(Style.FILL_AND_STROKE);
		mLinePaint.setColor(mTrendColor);
		// A width that is not positive falls back to 2.5 dp; initAttrs supplies 2 as its default,
		// so the fallback is reached when no attributes are read or the attribute is set to 0 or
		// less.
		if (mTrendLineWidth > 0) {
			mLinePaint.setStrokeWidth(mTrendLineWidth);
		} else {
			mLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
		
		mLastLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLastLinePaint.setStyle(Style.FILL_AND_STROKE);
		mLastLinePaint.setColor(mLastTrendColor);
		if (mTrendLineWidth > 0) {
			mLastLinePaint.setStrokeWidth(mTrendLineWidth);
		} else {
			mLastLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		// Attributes are read by raw index into the TrendChartView styleable, so the indices must
		// follow its declared order; the array is recycled even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartView, 0, 0);
		try {
			mTextColor = a.getColor(0, Color.BLACK);
			mTextSize = a.getDimension(1, 10f);
			mGridLineColor = a.getColor(3, Color.BLACK);
			mGridLineWidth = a.getDimension(4, 2f);
			mGridInnerLineWidth = a.getDimension(5, 2f);
			mGridInnerLineAlpha = a.getInt(6, 100);
			mTrendColor = a.getColor(7, Color.BLACK);
			mLastTrendColor = a.getColor(9, Color.BLACK);
			mTrendLineWidth = a.getDimension(8, 2f);
			mTargetLineColor = a.getColor(11, Color.BLACK);
			mTrendPointRadius = a.getDimension(13, 2f);
			mTargetRangeColor = a.getColor(14, Color.BLACK);
			mTopYLineMarginTop = a.getDimension(15, 10f);
			mBottomYLineMarginBottom = a.getDimension(16, 10f);
			mTextPaddingBottom = a.getDimension(17, 4f);
		} finally {
			a.recycle();
		}
	}
	
	private void initGridInnerLinePaint() {
		mGridInnerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridInnerLinePaint.setStyle(Style.FILL_AND_STROKE);
		mGridInnerLinePaint.setColor(mGridLineColor);
		mGridInnerLinePaint.setAlpha(mGridInnerLineAlpha);
		if (mGridInnerLineWidth > 0) {
			mGridInnerLinePaint.setStrokeWidth(mGridInnerLineWidth);
		} else {
			mGridInnerLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		if (mGridLineWidth > 0) {
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initPointPaint() {
		mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointPaint.setStyle(Style.FILL_AND_STROKE);

		mLastPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLastPointPaint.setStyle(Style.FILL_AND_STROKE);
	}

	private void initTrendChartViews() {
		mGridLineView = new GridLineView(getContext());
		this.addView(mGridLineView);
		
		mTargetRangeView = new TargetRangeView(getContext());
		this.addView(mTargetRangeView);
		
		mTrendLineView = new TrendLineView(getContext());
		this.addView(mTrendLineView);
		
		mTrendPointView = new TrendPointView(getContext());
		this.addView(mTrendPointView);
		
	}

	private void initXLabelTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Style.FILL_AND_STROKE);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextAlign(Align.CENTER);
		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	/**
	 * A point counts as inside only if its whole dot, radius included, lies within the view's
	 * bounds in parent coordinates.
	 */
	private boolean pointInChartView(float x, float y) {
		if (x < getLeft() + mTrendPointRadius || x > getRight() - mTrendPointRadius) {
			return false;
		}
		if (y < getTop() + mTrendPointRadius || y > getBottom() - mTrendPointRadius) {
			return false;
		}
		return true;
	}
	
	/**
	 * Fill mChartDateXPosMap, key is Date, value is x axis.
	 */
	private void setChartDateXAsisMap() {
		if (mChartDateXPosMap == null) {
			mChartDateXPosMap = new HashMap<Date, Float>();
		} else {
			mChartDateXPosMap.clear();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mEndCalendar.getTime());
		float days = 0;
		float xAxis = mLastLabelXAxis;
		// Steps back one day per entry from the end date. The test uses the previous x, so the
		// final entry is the first one that falls left of the first label.
		while (xAxis >= mFirstLabelXAxis) {
			xAxis = mLastLabelXAxis - days * mDayInterval;
			mChartDateXPosMap.put(calendar.getTime(), xAxis);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			days = days + 1;
		}
	}
	
	private void setInstance() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		// Opens the database through the shared helper and builds the analysis service that loads
		// the records and the Y range.
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
	}
	
	private float getAppendOffset(float addedXPoint) {
		// The result is truncated to whole pixels unless it is clamped. Each new point must sit at
		// least one dot diameter left of the previous placed point: with the previous x at 500 and
		// a radius of 4, x 495 becomes 492, while 480 stays 480.
		float newPos = (int)addedXPoint;
		if (mPoints == null || mPoints.size() <= 0)
			return newPos;
		
		if (addedXPoint >= (mPoints.get(mPoints.size() - 1).x - mTrendPointRadius * 2)) {
			newPos = mPoints.get(mPoints.size() - 1).x - mTrendPointRadius * 2;
		}
		return newPos;
	}

	private void setMeasureData() {
		clearPoints();
		float x, y;
		Date measureDate;
    	long minutes;
    	float measureValue;
    	int compareTo;
    	
		for (WeightTrendChartVO trendChartVO : mRecords) {
			WeightRecordVO weightRecordVO = trendChartVO.getWeightRecordVO();
			measureDate = weightRecordVO.getMeasureDate();
			// The minute count is used as a size; the direction comes from compareTo below.
			minutes = DateUtils.calculateDefferenceInMinutes(weightRecordVO.getMeasureDate().getTime(), mEndCalendar.getTimeInMillis());
			// Weights at or above the top label are drawn on the top line; there is no matching
			// clamp at the bottom.
			if (weightRecordVO.getWeight() >= mMaxMeasureValue) {
				measureValue = mMaxMeasureValue;
			} else {
				measureValue = (float)weightRecordVO.getWeight();
			}
			compareTo = measureDate.compareTo(mEndCalendar.getTime());
			// x is minutes from the end date times mMinuteInterval. With 250 px per day, a record
			// 36 hours before the end lands 375 px left of the last label.
			if (compareTo == 0) {
				x = mLastLabelXAxis;
			} else if (compareTo > 0) {
				// This day is later than the measure end date(mEndCalendar).
				x = mLastLabelXAxis + mMinuteInterval * minutes;
			} else {
				// This day is earlier than the measure end date(mEndCalendar).
				x = mLastLabelXAxis - mMinuteInterval * minutes;
			}
			// y rises from the bottom line by the value above the minimum times pixels per unit:
			// with labels 100 to 40 over 600 px, 70 kg sits 300 px above the bottom.
			y = mBottomYLineYAxis - ((measureValue - mMinMeasureValue) * mMeasureValueInterval);
			// Points outside the view are dropped, leaving no entry in mPoints or mRecordDates,
			// and their stored position stays whatever it was.
			if (pointInChartView(x, y)) {
				float newX = getAppendOffset(x);
				if (newX != x) x = newX;
				mPoints.add(new PointF(x, y));
				trendChartVO.setPosition(x, y);
				mRecordDates.add(measureDate);
			}
		}
	}
	
	private void setMeasureRecords() {
		if (isInEditMode()) {
			createDemoRecords();
		} else {
			setInstance();
			setTargetRange();
			mRecords = findTrendChartDataSource();
		}
	}
	
	private void setTargetRange() {
		int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "HEIGHT", 170);
		mTargetRangeLow = (float)(18.5 * (Math.pow((double)height/100, 2)));
		mTargetRangeHigh = (float)(24.9 * (Math.pow((double)height/100, 2)));
	}
	
	private void setTimeUnitInterval() {
		mUnitDayInterval = mXGridInterval / getInnerInterval();
		mDayInterval = mXGridInterval / mIntervalDays;
		mMinuteInterval = mDayInterval / (24 * 60);
	}

	/**
	 * Called from onSizeChanged; because onLayout is empty, these layout calls are the only place
	 * the children get bounds.
	 */
	private void setTrendChartSubViewLayout(float width, float height) {
		RectF gridLineBounds = new RectF(0, 0, width, height);
		
		// A higher weight gives a smaller y, so the high target marks the top of the band and the
		// low target its bottom.
		float targetRangeLowYAxis = mBottomYLineYAxis - (mTargetRangeLow - mMinMeasureValue) * mMeasureValueInterval;
		float targetRangeHighYAxis = mBottomYLineYAxis - (mTargetRangeHigh - mMinMeasureValue) * mMeasureValueInterval;
		
		RectF targetRangeBounds = new RectF(0, targetRangeHighYAxis, width, targetRangeLowYAxis);
		
		getTrendLineAndPointViewBounds(mPoints, width, height);
		RectF mTrendPointBounds = getTrendLineAndPointViewBounds(mPoints, width, height);
		
		mGridLineView.layout((int) gridLineBounds.left, (int) gridLineBounds.top, (int) gridLineBounds.right, (int) gridLineBounds.bottom);
		mTargetRangeView.layout((int) targetRangeBounds.left, (int) targetRangeBounds.top, (int) targetRangeBounds.right, (int) targetRangeBounds.bottom);
		mTrendLineView.layout((int) targetRangeBounds.left, (int) gridLineBounds.top, (int) targetRangeBounds.right, (int) gridLineBounds.bottom);
		// The dot view spans the band's width and the points' vertical bounds from
		// getTrendLineAndPointViewBounds, which is called twice with only the second result used.
		mTrendPointView.layout((int) targetRangeBounds.left, (int) mTrendPointBounds.top, (int) targetRangeBounds.right, (int) mTrendPointBounds.bottom);
	}
	
	private void setXLabelIntervaleDays() {
		// Days per labeled column: 1, 5, 30 or 60 for the four scales, with 1 for anything else.
		switch (mScaleDay) {
		case Seven:
			mIntervalDays = 1;
			break;
		case Thirdty:
			mIntervalDays = 5;
			break;
		case SixMonth:
			mIntervalDays = 30;
			break;
		case Year:
			mIntervalDays = 60;
			break;
		default:
			mIntervalDays = 1;
		}
	}
	
	public float getTrendPointRadius() {
		return mTrendPointRadius;
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		int result = 0;
		Map<String, Integer> screenResolutionMap;
		if (isInEditMode()) {
			// The page width is the screen width minus 38 dp: on a 1080 px screen at density 3
			// that is 1080 minus 114, or 966.
			mWidthInOnePage = 423;
		} else {
			screenResolutionMap = GuiUtils.getScreenResolution(getContext());
			int marginLeftAndRight = Math.round(GuiUtils.convertTypeValueToPixel(getContext(), 38f, TypedValue.COMPLEX_UNIT_DIP) );
			mWidthInOnePage = screenResolutionMap.get("SCREEN_WIDTH") - marginLeftAndRight;
		}
		// Total width as a multiple of the page: 13, 10, 6 or 3 pages on a device, fewer in the
		// layout editor, and 0 for any other scale.
		switch (mScaleDay) {
		case Seven:
			if (isInEditMode()) {
				result = 4 * mWidthInOnePage;
			} else {
				result = 13 * mWidthInOnePage;
			}
			break;
		case Thirdty:
			if (isInEditMode()) {
				result = mWidthInOnePage;
			} else {
				result = 10 * mWidthInOnePage;
			}
			break;
		case SixMonth:
			if (isInEditMode()) {
				result = mWidthInOnePage;
			} else {
				result = 6 * mWidthInOnePage;
			}
			break;
		case Year:
			if (isInEditMode()) {
				result = mWidthInOnePage;
			} else {
				result = 3 * mWidthInOnePage;
			}
			break;
		}
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Left empty on purpose: children are positioned by setTrendChartSubViewLayout during
	 * onSizeChanged, so a layout pass alone does not move them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();

		// Width is at least the computed chart width and grows to the offered size if that is
		// larger; height is taken from the spec as given.
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		float xpad = (getPaddingLeft() + getPaddingRight());
		float ypad = (getPaddingTop() + getPaddingBottom());
        
		float width = w - xpad;
		float height = h - ypad;

		float textHeight = GuiUtils.calTextHeight(mTextPaint);
        
        // The top line leaves half a text height for the top label; the bottom line leaves one and
        // a half text heights above the bottom margin for the date labels.
        mTopYLineYAxis = getTop() + mTopYLineMarginTop + (textHeight * 0.5f);
        mBottomYLineYAxis = getBottom() - mBottomYLineMarginBottom - textHeight - textHeight * 0.5f;
        // Labeled rows are evenly spaced, one fewer gap than labels; the next line gives pixels
        // per weight unit.
        mYGridInterval = (mBottomYLineYAxis - mTopYLineYAxis) / (mYLabels.length - 1);
		mMeasureValueInterval = Math.abs(mTopYLineYAxis - mBottomYLineYAxis) / (mMaxMeasureValue - mMinMeasureValue);
        // Four labeled columns fit in one page; for a 966 px page each column is 241.5 px.
        mXGridInterval = mWidthInOnePage / 4.0f;

        mFirstLabelXAxis = getLeft() + mXGridInterval * 0.5f;
        // The last label sits 2.5 columns in from the right edge and the first half a column in
        // from the left.
        mLastLabelXAxis = getRight() - mXGridInterval * 2.5f;
        mXLabelYAxis = getBottom() - mTextPaddingBottom;
		
		// These calls depend on one another in this order: the intervals feed the date map and
		// point placement, and the placed points feed the scroll target and the child bounds.
		setTimeUnitInterval();
		setChartDateXAsisMap();
        
		setMeasureData();
		
		findTheLeastRecordDateXAxis();
		
		setTrendChartSubViewLayout(width, height);
	}
}
