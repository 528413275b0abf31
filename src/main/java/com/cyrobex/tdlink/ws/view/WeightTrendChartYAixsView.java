/*
 * Draws a column of weight axis labels, right-aligned on one edge and spread evenly from a top
 * baseline to a bottom baseline. The labels come from the last entry of
 * TDLinkConst.WeightTrendChartYAxis, or from a fixed list in the layout editor, and are rewritten
 * as pound values when the weight unit setting is lb. onSizeChanged works out the right edge, both
 * baselines and the spacing from the paint's text metrics, and onDraw puts label i at the top
 * baseline plus i spacings. setYLabels swaps the labels and spreads them again over the stored
 * baselines, which stay zero until the first size change.
 */
package com.cyrobex.tdlink.ws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkConst;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.WeightUnit;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;

import java.util.Arrays;

public class WeightTrendChartYAixsView extends View {

	/**
	 * Measured only to find the widest label width for the current unit; the pound sample has one
	 * more digit.
	 */
	private static final String SAMPLE_TEXT_KG = "99.9";
	private static final String SAMPLE_TEXT_LB = "999.9";

	private float mTextSize;

	private int mTextColor = Color.BLACK;

	private float mTextLeftPadding;

	private float mTopLabelTextPaddingTop;

	private float mBottomLabelTextPaddingBottom;

	private float mBottomYLabelYAxis;

	private float mTopYLabelYAxis;

	private float mYLabelRightXAxis;

	/**
	 * Vertical distance between the baselines of two neighbouring labels, derived from the label
	 * count.
	 */
	private float mYGridInterval;

	private String[] mYLabels;

	private Paint mLabelTextPaint;

	private TDLinkEnum.WeightUnit mWeightUnit;

	public WeightTrendChartYAixsView(Context context) {
		super(context);
		init();
	}

	public WeightTrendChartYAixsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public WeightTrendChartYAixsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}

	/**
	 * Runs after initAttrs in the attribute constructors, so mTextSize and mTextColor already hold
	 * styled values here.
	 */
	private void init() {
		if (isInEditMode()) {
			mYLabels = new String[] { "55", "50", "45", "40", "35", "30", "25", "20", "15", "10", "5", "0" };
		} else {
			// The copy lets the pound conversion below overwrite entries without changing the
			// shared array held in TDLinkConst.
			mYLabels = Arrays.copyOf(
					TDLinkConst.WeightTrendChartYAxis.get(TDLinkConst.WeightTrendChartYAxis.size() - 1),
					TDLinkConst.WeightTrendChartYAxis.get(TDLinkConst.WeightTrendChartYAxis.size() - 1).length);
		}

		if (!isInEditMode()) {
			mWeightUnit = MedicalRecordUtils.getWeightUnitSetting(getContext());
		} else {
			mWeightUnit = WeightUnit.kg;
		}// if ~ else
		// Each label must parse as a kilogram number, or parseDouble throws NumberFormatException;
		// it is replaced by pound text formatted with "###".
		if (mWeightUnit.equals(WeightUnit.lb)) {
			int len = mYLabels.length;
			for (int i = 0; i < len; i++) {
				double kgValue = Double.parseDouble(mYLabels[i]);
				mYLabels[i] = MedicalRecordUtils.getWeightValue(kgValue, WeightUnit.lb, getResources(), "###");
			}// for
		}// if

		mLabelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// mTextSize stays 0 when the one-argument constructor is used, so the paint falls back to
		// 10sp.
		if (mTextSize > 0.0F) {
			mLabelTextPaint.setTextSize(mTextSize);
		} else {
			mLabelTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10.0F,
					TypedValue.COMPLEX_UNIT_SP));
		}// if ~ else
		mLabelTextPaint.setColor(mTextColor);
	}// init()

	/**
	 * Needs at least two labels for a finite spacing, since the divisor is the label count minus
	 * one; a null array throws.
	 */
	public void setYLabels(String[] yLabels) {
		mYLabels = Arrays.copyOf(yLabels, yLabels.length);
		if (mWeightUnit.equals(WeightUnit.lb)) {
			int len = mYLabels.length;
			for (int i = 0; i < len; i++) {
				double kgValue = Double.parseDouble(mYLabels[i]);
				mYLabels[i] = MedicalRecordUtils.getWeightValue(kgValue, WeightUnit.lb, getResources(), "###");
			}// for
		}// if
		// Once laid out, the labels are spread over the same span again and redrawn.
		mYGridInterval = (mBottomYLabelYAxis - mTopYLabelYAxis) / (mYLabels.length - 1);
		invalidate();
	}// setYLabels(String[])

	private void initAttrs(Context context, AttributeSet attrs) {
		// The attributes are read by index 0 to 4, so their order in TrendChartYAxisView must
		// match these reads.
		TypedArray typedAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartYAxisView, 0, 0);
		try {
			mTextColor = typedAttrs.getColor(0, Color.BLACK);
			mTextSize = typedAttrs.getDimension(1, 14.0F);
			mTextLeftPadding = typedAttrs.getDimension(2, 2.0F);
			mTopLabelTextPaddingTop = typedAttrs.getDimension(3, 5.0F);
			mBottomLabelTextPaddingBottom = typedAttrs.getDimension(4, 5.0F);
		} finally {
			typedAttrs.recycle();
		}// try ~ finally
	}// initAttrs(Context, AttributeSet)

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			// Draw rectangles for layout editor
			canvas.drawLine(0.0F, mTopYLabelYAxis, getWidth(), mTopYLabelYAxis, mLabelTextPaint);
			canvas.drawLine(0.0F, mBottomYLabelYAxis, getWidth(), mBottomYLabelYAxis, mLabelTextPaint);

			canvas.drawLine(0.0F, 0.0F, 0.0F, getHeight(), mLabelTextPaint);
			canvas.drawLine(getWidth(), 0.0F, getWidth(), getHeight(), mLabelTextPaint);
		}// if

		int i = 0;
		float y;
		for (String label : mYLabels) {
			// With a top baseline of 20 and a spacing of 10, the third label (i = 2) is drawn at y
			// = 40.
			y = mTopYLabelYAxis + i++ * mYGridInterval;
			// Right alignment makes mYLabelRightXAxis the shared right edge of every label.
			mLabelTextPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(label, mYLabelRightXAxis, y, mLabelTextPaint);
		}// for
	}// onDraw(Canvas)

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Example: h = 200, text height 12 and both paddings 5 give a top of 17 and a bottom of
		// 183, so 12 labels sit 166 / 11 ≈ 15.09 apart.
		float textHeight = GuiUtils.calTextHeight(mLabelTextPaint);
		float textWidth = GuiUtils.calTextWidth(
				mWeightUnit.equals(WeightUnit.kg) ? SAMPLE_TEXT_KG : SAMPLE_TEXT_LB, mLabelTextPaint);

		mYLabelRightXAxis = mTextLeftPadding + textWidth;
		mTopYLabelYAxis = mTopLabelTextPaddingTop + textHeight;
		// The bottom label's baseline sits one text height plus the bottom padding above the
		// view's lower edge.
		mBottomYLabelYAxis = h - textHeight - mBottomLabelTextPaddingBottom;

		mYGridInterval = (mBottomYLabelYAxis - mTopYLabelYAxis) / (mYLabels.length - 1);
	}// onSizeChanged(int, int, int, int)
}// WeightTrendChartYAixsView
