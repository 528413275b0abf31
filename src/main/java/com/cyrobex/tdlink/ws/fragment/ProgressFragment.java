/*
 * Shows weight progress in two tabs: a goal tab with the target weight, a percent figure, a date
 * and a pie image, and a trend tab with a range selector above a horizontally scrolling trend
 * chart. onCreateView reads the demo flag, opens the database for a DataService, finds the views
 * and registers listeners. A one-shot global layout listener waits until the pie view has a width,
 * then fills both tabs and selects the goal tab. Scroll events reach the chart only when no
 * programmatic smooth scroll is running, which preSmoothX tracks.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrobex.interfaces.ScrollViewListener;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.MathUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.util.PieUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.view.HScrollView;
import com.cyrobex.tdlink.ws.view.WeightTrendChartView;
import com.cyrobex.tdlink.ws.view.WeightTrendChartYAixsView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ProgressFragment extends Fragment implements ScrollViewListener
{	
	private LinearLayout mLLRoot;
	private ToggleButton mTab1;
	private ToggleButton mTab2;
	private ImageView mIVTab1;
	private ImageView mIVTab2;
	private RelativeLayout mRLCategory1;
	private TextView mTVGoal;
	private TextView mTVGoalUnit;
	private TextView mTVRedGoal;
	private TextView mTVRedGoalUnit;
	private TextView mTVPercent;
	private TextView mTVDate;
	private ImageView mIVPie;
	private RelativeLayout mRLCategory2;
	private RadioGroup mRGRange;
	private HScrollView mTrendChartScrollView;
	private WeightTrendChartView mTrendChart;
	private WeightTrendChartYAixsView mTrendChartYAxisView;
	private RelativeLayout mTargetBG;
	
	/* Pie on progress fragment */
	private Bitmap mPieImage;
	
	/**
	 * Records returned by the DataService; only the first element is read, as the source of the
	 * goal tab's value and date.
	 */
	private List<MedicalRecord> mRecords;
	
	private Locale mLocale;
	
	/**
	 * Unit used to format the goal text; initValue sets it from the WEIGHT_UNIT preference.
	 */
	private TDLinkEnum.WeightUnit mWeightUnit;
	
	private DataService mDataService;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Holds -1 when scroll events may be forwarded to the chart; smoothScrollTrendChart sets it to
	 * another value for 500 ms. It starts at 0, so forwarding only begins once the first smooth
	 * scroll has reset it.
	 */
	private int preSmoothX;
	
	/* Flag of using demo mode data */
	private boolean mIsDemo;
	
	public static ProgressFragment newInstance()
	{			
		return new ProgressFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
        View view = inflater.inflate(R.layout.progress, container, false);
        
        // setInstance must run before the first layout pass, because the layout listener ends in
        // initCategory1, which uses mDataService.
        setInstance();
        
        findViews(view);
        setListeners();
        
        return view;
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// initPie assigns the bitmap only after the first layout, so it can still be null here.
		if (mPieImage != null)
        {
			// release the memory of bitmap
			mPieImage.recycle();
			mPieImage = null;
        }
	}

	@Override
	public void onStart()
	{
		super.onStart();

		mTrendChart.setParent(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
			
		// The tab listener styles by button id and ignores the new state, so each uncheck also
		// switches the visible category to that tab.
		mTab1.setChecked(false);
		mTab2.setChecked(false);
	}
	
	@Override	
	public void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) 
	{		
		// Only user-driven scrolls pass through; while smoothScrollTrendChart is animating, the
		// chart is not fed intermediate positions.
		if (preSmoothX == -1 && mTrendChart != null)
		{
			mTrendChart.onScrollFromParent(scrollX);
		}
    }
	
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		// Reports the touch as not consumed.
		return false;
	}
	
	private void findViews(View view)
	{
		mLLRoot = (LinearLayout) view.findViewById(R.id.tabhost);
		
		mTab1 = (ToggleButton) view.findViewById(R.id.tb_category1);
		mTab2 = (ToggleButton) view.findViewById(R.id.tb_category2);
		mIVTab1 = (ImageView) view.findViewById(R.id.iv_category1);
		mIVTab2 = (ImageView) view.findViewById(R.id.iv_category2);
		
		mRLCategory1 = (RelativeLayout) view.findViewById(R.id.rl_category_1);
		mTVGoal = (TextView) view.findViewById(R.id.tv_goal);
		mTVGoalUnit = (TextView) view.findViewById(R.id.tv_goal_unit);
		mTVRedGoal = (TextView) view.findViewById(R.id.tv_red_goal);
		mTVRedGoalUnit = (TextView) view.findViewById(R.id.tv_red_goal_unit);
		mTVPercent = (TextView) view.findViewById(R.id.tv_percent);
		mTVDate = (TextView) view.findViewById(R.id.tv_date);
		mIVPie = (ImageView) view.findViewById(R.id.iv_pie);
		
		mRLCategory2 = (RelativeLayout) view.findViewById(R.id.rl_category_2);
		mRGRange = (RadioGroup) view.findViewById(R.id.rg_range);
		mTrendChartScrollView = (HScrollView) view.findViewById(R.id.trend_chart_horizontal_scorll_view);
		mTrendChart = (WeightTrendChartView) view.findViewById(R.id.trend_chart_view);
		mTrendChartYAxisView = (WeightTrendChartYAixsView) view.findViewById(R.id.trend_chart_y_axix_view);	
		mTargetBG = (RelativeLayout) view.findViewById(R.id.rl_target);
	}
	
	private void setListeners()
	{
		// This listener removes itself on the first layout in which the pie has a width, so
		// initValue runs once per created view.
		mLLRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		mTab1.setOnCheckedChangeListener(mTabOnCheckedChangeListener);
		mTab2.setOnCheckedChangeListener(mTabOnCheckedChangeListener);
		mRGRange.setOnCheckedChangeListener(mRGRangeOnCheckedChangeListener);
		
		mTrendChartScrollView.setScrollViewListener(this);
	}
	
	private void setInstance()
	{
		// The stored value is converted with toString and Boolean.valueOf, so anything other than
		// "true" (case-insensitive) means not demo.
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		mLocale = getResources().getConfiguration().locale;
		mDbHelper = DbHelper.getDbHelper(getActivity());
		// The opened database is handed to the DataService, which serves all record queries in
		// this fragment.
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, mIsDemo);
	}
	
	private void initValue()
	{
		int unit;
		
		// A value of 1 selects pounds; any other number keeps the kilogram default set below.
		unit = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", "0").toString());
		
		mWeightUnit = TDLinkEnum.WeightUnit.kg;
		mTVGoalUnit.setText(R.string.setting_kg);
		mTVRedGoalUnit.setText(R.string.setting_kg);
		if (unit == 1)
		{
			mWeightUnit = TDLinkEnum.WeightUnit.lb;
			mTVGoalUnit.setText(R.string.setting_lb);
			mTVRedGoalUnit.setText(R.string.setting_lb);
		
		}
		
		// The unit must be set before initCategory1, because the goal text is formatted with
		// mWeightUnit.
		initCategory1();
		initCategory2();
		
		// Checking the first tab fires the tab listener, which shows category 1 and hides category
		// 2.
		mTab1.setChecked(true);
	}
	
	private void initPie(int target, float value)
	{	
		int pieWidth; 
		int percent;
		float angle;
		
		// Only valid after layout, which is why initPie is reached through the global layout
		// listener.
		pieWidth = mIVPie.getWidth();
		
		// At or below target the pie is full, except that a value of 0 (no records) gives an empty
		// pie.
		if (value <= target)
		{
			if (value == 0)
			{
				percent = 0;
			}
			else
			{
				percent = 100;
			}
		}
		else
		{
			// Above target the percent drops by the overshoot ratio: target 60, value 66 gives
			// 6/60 = 10%, so percent 90 and angle 324. Below 0 the angle is kept at 0.
			percent = 100 - (int)(((value - target) / target) * 100);
		}
		
		angle = 360 * ((float) percent / 100);
		
		if (angle > 360)
		{
			angle = 360;
		}
		else if (angle < 0)
		{
			angle = 0;
		}
		
		// For angle 324 this passes 234 and 36; for a full 360 it passes 270 and 0; for 0 it
		// passes 270 and 360.
		mPieImage = PieUtils.drawPie(getActivity(), pieWidth, (270 + angle) % 360, 360 - angle);
		mIVPie.setImageBitmap(mPieImage);
	}
	
	private void initCategory1()
	{	
		int target;
		float value;
		Calendar cal;
		int percent;
		
		target = SettingFragment.getWeightTarget(getActivity());
		
		// The target is formatted twice with the same pattern, once for each of the two goal text
		// views.
		mTVGoal.setText(MedicalRecordUtils.getWeightValue(target, mWeightUnit, getResources(), "###"));
		mTVRedGoal.setText(MedicalRecordUtils.getWeightValue(target, mWeightUnit, getResources(), "###"));
		
		mRecords = mDataService.findMedicalRecord(mIsDemo);
		
		value = 0;
		
		// With no records, value stays 0, so the text shows 0, the date is the current time and
		// the pie is drawn empty.
		if (mRecords.size() > 0)
		{			
			MedicalRecord record = mRecords.get(0);
			
			value = (float) record.getValue1();
			
			// Unlike initPie, any value at or below target gives 100 here.
			if (value <= target)
			{
				percent = 100;
			}
			else
			{
				percent = 100 - (int)(((value - target) / target) * 100);
				// Large overshoots go negative: target 50 and value 110 give 100 - 120 = -20,
				// clamped to 0.
				if (percent < 0)
				{
					percent = 0;
				}
			}
			
			mTVPercent.setText(MathUtils.convertValueToString(percent, "###"));
			
			cal = Calendar.getInstance();
			cal.setTimeInMillis(record.getMeasureDateTime());
			mTVDate.setText(DateUtils.getDateString(getActivity(), mLocale, cal.getTime(), false, false));
		}
		else
		{
			mTVPercent.setText(MathUtils.convertValueToString(0.0, "###"));
			
			cal = Calendar.getInstance();
			mTVDate.setText(DateUtils.getDateString(getActivity(), mLocale, cal.getTime(), false, false));
		}
		
		initPie(target, value);
	}
	
	private void initCategory2()
	{	
		// check() notifies the range listener, which sets the chart's scale before the labels are
		// read on the next line.
		mRGRange.check(mRGRange.getChildAt(0).getId());
		mTrendChartYAxisView.setYLabels(mTrendChart.getYLabels());
	}
	
	public void resetTargetCtrl(float yAxis, int targetValue)
    {
		int scrollviewYPosition;
		RelativeLayout.LayoutParams params;
		ViewGroup.MarginLayoutParams orignialParams;

		// Margins are measured from the scroll view's top, so the target marker lines up with the
		// chart's y coordinate.
		scrollviewYPosition = mTrendChartScrollView.getTop();
		params = (RelativeLayout.LayoutParams) mTargetBG.getLayoutParams();
		orignialParams = new ViewGroup.MarginLayoutParams(params);
		
		// Left and right margins come from the copy. With top 100, yAxis 40.4 and height 30, top
		// is 100 + 40 + 15 = 155 and bottom is 100 + round(55.4) + 30 = 185. The height is halved
		// with integer division.
		params.setMargins(orignialParams.leftMargin,
				scrollviewYPosition + Math.round(yAxis) + mTargetBG.getHeight() / 2, 
				orignialParams.rightMargin,
				scrollviewYPosition + Math.round((mTargetBG.getHeight() / 2) + yAxis) + mTargetBG.getHeight());
		
		mTargetBG.setLayoutParams(params);
    }
	
	private void smoothScrollTrendChart()
	{
		// Posting runs the scroll later on the UI thread, not inline with the layout request that
		// precedes the call.
		mTrendChartScrollView.post(new Runnable() 
		{
		    public void run() 
		    {
		    	int xPoint;

	    		xPoint = Math.round(mTrendChart.getScrollToX());
	    		// Any value other than -1 stops onScrollChanged from forwarding positions while
	    		// the animation runs.
	    		preSmoothX = xPoint - mTrendChart.getWidthInOnePage();
	    		
		        mTrendChartScrollView.smoothScrollTo(xPoint, 0);
		        // After 500 ms forwarding resumes, on the assumption that the smooth scroll has
		        // finished by then.
		        new Handler().postDelayed(new Runnable()
		        {
	                public void run()
	                {
	                	preSmoothX = -1;
	                }
		        }, 500);
		    }
		});
	}
	
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
	{
		// wait until the pie has a width before initializing the values
        @Override
        public void onGlobalLayout() 
        {
        	// Initialization needs the pie's measured width for the bitmap size, and that width is
        	// 0 until layout has happened.
        	if (mIVPie != null && mIVPie.getWidth() > 0)
        	{
        		ViewTreeObserver obs = mLLRoot.getViewTreeObserver();
        		
        		// The listener is removed before initValue, so later layouts do not rebuild the
        		// values or redraw the pie.
        		obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        		
        		initValue();
        	}
        }
    };
	
	private CompoundButton.OnCheckedChangeListener mTabOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
		{
			boolean isCategory1Checked;
			
			isCategory1Checked = false;

			// Only the button id decides which category is shown. An unrelated id leaves the flag
			// false and shows category 2.
			switch (checkBox.getId())
			{
				case R.id.tb_category1:
					isCategory1Checked = true;
					break;
				case R.id.tb_category2:
					isCategory1Checked = false;
					break;
			}

			if (isCategory1Checked)
			{
				mTab1.setBackgroundResource(R.drawable.setting_menu_general_w_line);
				mTab2.setBackgroundResource(R.drawable.setting_menu_general_press);
				mIVTab1.setImageResource(R.drawable.icon_goal);
				mIVTab2.setImageResource(R.drawable.icon_average_press);
				
				mRLCategory1.setVisibility(View.VISIBLE);
				mRLCategory2.setVisibility(View.GONE);
			}
			else
			{
				mTab1.setBackgroundResource(R.drawable.setting_menu_general_press);
				mTab2.setBackgroundResource(R.drawable.setting_menu_general_w_line);
				mIVTab1.setImageResource(R.drawable.icon_goal_press);
				mIVTab2.setImageResource(R.drawable.icon_average);
				
				mRLCategory1.setVisibility(View.GONE);
				mRLCategory2.setVisibility(View.VISIBLE);
				
				/*
				 * After a delay, if mTrendChart is showing, repaint it. "mTrendChart.getWidth() > 0" 
				 * means then mTrendChart is showing.
				 */
				new Handler().postDelayed(new Runnable() 
				{
				    public void run() 
				    {
				    	// The delay gives category 2 time to be laid out after becoming visible.
				    	// If the tab was left again, the chart has no width and the redraw is
				    	// skipped.
				    	if (mTrendChart.getWidth() > 0)
				    	{	
				    		mTrendChart.requestNewTrendChartLayout();
				    		smoothScrollTrendChart(); 
				    	}
				    }
				}, 500);
			}
		}
	};
		
	private RadioGroup.OnCheckedChangeListener mRGRangeOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			RadioButton selectedRadioButton;

			mWeightUnit = TDLinkEnum.WeightUnit.kg;
			
			// Every button is greyed first, so only the newly checked one ends up white.
			for (int i = 0; i < mRGRange.getChildCount(); i++)
			{
				selectedRadioButton = (RadioButton) mRGRange.getChildAt(i);
				selectedRadioButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
			
			selectedRadioButton = (RadioButton) group.findViewById(checkedId);
			selectedRadioButton.setTextColor(getResources().getColor(android.R.color.white));
			
			// An id outside these four leaves the chart's previous scale unchanged but still
			// triggers the redraw below.
			switch (checkedId)
			{
				case R.id.rb_1w:
					mTrendChart.setScaleDay(TDLinkEnum.WeightScaleDay.Seven);
					break;
				case R.id.rb_1m:
					mTrendChart.setScaleDay(TDLinkEnum.WeightScaleDay.Thirdty);
					break;
				case R.id.rb_6m:
					mTrendChart.setScaleDay(TDLinkEnum.WeightScaleDay.SixMonth);
					break;
				case R.id.rb_1y:
					mTrendChart.setScaleDay(TDLinkEnum.WeightScaleDay.Year);
					break;
			}
			
			// The redraw and scroll only happen when the chart has a width, which is never the
			// case while category 2 is hidden.
			if (mTrendChart.getWidth() > 0)
	    	{	
				mTrendChart.requestNewTrendChartLayout();
	    		smoothScrollTrendChart(); 
	    	}
		}
	};
	
}
