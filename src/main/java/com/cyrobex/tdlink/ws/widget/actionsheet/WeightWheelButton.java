/*
 * A text field that cannot be edited and, when tapped, opens a bottom action sheet with a wheel of
 * body weights from 1 to 180 kg in steps of 1, shown as kg, lb or BMI text. The kg, lb and BMI
 * lists are built in parallel, so entry i-1 always belongs to i kg. A picked entry is mapped back
 * through that shared position and reported to the ResultListener as kg and lb. Call setIsBmi
 * before setCurrentValues. The listener's onUpdateCurrentValue runs on each opening, before the
 * lists are rebuilt.
 */
package com.cyrobex.tdlink.ws.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.fragment.SettingFragment;
import com.cyrobex.tdlink.ws.util.MathUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.ws.widget.wheel.WheelView;
import com.cyrobex.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class WeightWheelButton extends EditText {

	/**
	 * In every list the entry at index i-1 stands for i kg, which gives 180 entries. The static
	 * converters and the pick handler both rely on this.
	 */
	private static final int WHEEL_TARGET_VALUE_INTERVAL = 1;
	private static final int WHEEL_TARGET_MIN_VALUE = 1;
	private static final int WHEEL_TARGET_MAX_VALUE = 180;

	/**
	 * The host gets onUpdateCurrentValue each time the sheet opens. It gets onResult after a
	 * changed pick and again on every dismissal.
	 */
	public interface ResultListener {
		/**
		 * kg and lb are read from the same list position. Both are 0 when the call comes from a
		 * dismissal.
		 */
		void onResult(WeightWheelButton wheel, int kg, int lb);

		void onUpdateCurrentValue(WeightWheelButton wheel);
	}
	  private WheelView mPicker;
	   private List<String> kgList;
	   private List<String> lbList;
		private List<String> bmiList;
	  /**
	   * The value to preselect. It is matched as text against whichever list is shown, so in lb
	   * mode only an lb value will be found.
	   */
	  private int mCurrentMinValue;
	  private double mBmiCurrentMinValue;
	    private int mTargetMinValue;
	    private int mTargetMaxValue;
	    private int mTargetValueInterval;

		private double mBmiTargetMinValue;
		private double mBmiTargetMaxValue;
		private double mBmiTargetValueInterval;
	private ResultListener mResult;


	private Dialog dialog;

	public WeightWheelButton(Context context) {
		super(context);
		// Not focusable, so a tap does not raise the keyboard; the click listener opens the sheet
		// instead.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		// Kept so the anonymous listeners, where this means the listener, can pass the button to
		// the ResultListener.
		weightWheelBtn = this;
	}

	public WeightWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		weightWheelBtn = this;
	}

	public WeightWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		weightWheelBtn = this;
	}
	public void setOnResultListener(ResultListener listener) {
		mResult = listener;
	}

	public void DismissDialog() {
		if(dialog!=null)
		dialog.dismiss();
	}

	private WeightWheelButton weightWheelBtn;

	private boolean mIsLb;


	private boolean mIsBmi;



	public void setIsBmi(boolean isBmi) {
		mIsBmi = isBmi;
	}

	 /**
	  * Stores the value to preselect and resets the bounds to 1..180 on every call, converting
	  * them to lb in lb mode. The int casts drop any fraction.
	  */
	 public void setCurrentValues( int currentKg,boolean isLb) {
	    	mCurrentMinValue=currentKg;
	    	mIsLb=isLb;
	     mTargetMinValue = WHEEL_TARGET_MIN_VALUE;
	        mTargetMaxValue = WHEEL_TARGET_MAX_VALUE;
	        mTargetValueInterval = WHEEL_TARGET_VALUE_INTERVAL;
	    	if(mIsLb)
	    	{
	    		mTargetMinValue= (int) MedicalRecordUtils.convertKgToLb(mTargetMinValue);
	    		mTargetMaxValue= (int) MedicalRecordUtils.convertKgToLb(mTargetMaxValue);
	    		mTargetValueInterval= (int) MedicalRecordUtils.convertKgToLb(mTargetValueInterval);
	    	}
			// The BMI figures come from SettingFragment.calculateWeightBMI with this view's
			// context. If setIsBmi(true) was not called before this, they keep their old values.
			if(mIsBmi)
	    	{
	    		mBmiCurrentMinValue= SettingFragment.calculateWeightBMI(getContext(), currentKg);
				double targetMinValue=SettingFragment.calculateWeightBMI(getContext(), WHEEL_TARGET_MIN_VALUE);
				double targetMaxValue=SettingFragment.calculateWeightBMI(getContext(), mTargetMaxValue);
				double targetInterval=SettingFragment.calculateWeightBMI(getContext(), WHEEL_TARGET_VALUE_INTERVAL);

				mBmiTargetMinValue=targetMinValue;
				mBmiTargetMaxValue=targetMaxValue;
				mBmiTargetValueInterval=targetInterval;
	    	}
	    }

	/**
	 * value is a kg value and is used as a 1-based index, so 1 maps to entry 0. Values outside
	 * 1..180 make get throw in lb mode. Kg values are returned unchanged.
	 */
	public static String convertValueToString(int value, boolean isLb, boolean isBmi) {
		if (isLb) {
			ArrayList<String> lbList = new ArrayList<String>();
			for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL) {
				lbList.add(MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(i), "###"));
			}
			return lbList.get(value - 1);
		} else
		return String.valueOf(value);
	}

	/**
	 * Rebuilds all 180 BMI strings on each call and returns the one at WeightValue-1, so 70
	 * returns the text for 70 kg. A value outside 1..180 throws IndexOutOfBoundsException.
	 */
	public static String convertBMIValueToString(Context context, int WeightValue) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL) {
				double bmiValue=SettingFragment.calculateWeightBMI(context, i);
				list.add(MathUtils.convertValueToString(bmiValue, "#0.0"));
			}
			return list.get(WeightValue-1);
	}

	private void showActionSheet(View parent) {

		// The dialog is built on the first click and reused after that, so its dismiss listener
		// and outside-tap cancel are attached once.
		if (dialog == null)
		{
			dialog = new Dialog(parent.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		// This runs before initPicker, so values the host sets in this callback are used for the
		// preselection.
		if (mResult != null)
	         mResult.onUpdateCurrentValue(weightWheelBtn);

	    if(mPicker!=null)
	    {
	    	mPicker.setViewAdapter(null);
	    }
	    initPicker();


		// The window animation is set before show. Gravity and the full-width layout are applied
		// after show, which keeps the sheet at the bottom of the screen.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	  private void initPicker() {
	        // init picker data
			mPicker = (WheelView) dialog.findViewById(R.id.wv);
			mPicker.setTextAlign(TDLinkEnum.Alignment.Center);
			initValueList();
			// BMI takes precedence over lb, and lb over kg. A minValue of 0 keeps every entry, so
			// the adapter holds all 180 texts.
			WeightAdapter pickerAdapter =mIsBmi? newWheelPicker(bmiList, 0,false) : newWheelPicker(mIsLb ? lbList : kgList, 0,false);
			mPicker.setViewAdapter(pickerAdapter);
			mPicker.setVisibleItems(5);
			// Item 0 is the fallback. The current value moves the wheel only when it is not below
			// the lower bound and its text is found in the adapter.
			mPicker.setCurrentItem(0);
			if(pickerAdapter.getItemsCount() > 0) {
				if (mIsBmi) {
					if(mBmiCurrentMinValue>=mBmiTargetMinValue)
					{
						// items are formatted the same way in initValueList
						String currentValue=MathUtils.convertValueToString(mBmiCurrentMinValue, "#0.0");
					    if(pickerAdapter.indexOf(currentValue)!=-1)
					    	 mPicker.setCurrentItem(pickerAdapter.indexOf(currentValue));

					}
				} else {
					if(mCurrentMinValue>=mTargetMinValue)
					{
						String currentValue=String.valueOf(mCurrentMinValue);
						if(pickerAdapter.indexOf(currentValue)!=-1)
						mPicker.setCurrentItem(pickerAdapter.indexOf(currentValue));
					}
				}
			}
			// The same picker is found again on each opening, so the click listener is added only
			// once.
			if(mPicker.getClickingListeners().size() <= 0) {
				mPicker.addClickingListener(mPickerOnWheelClickedListener);
			}
		}

		private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {


				if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
					boolean result = false;
					// result is true only when the clicked text differs from the current value.
					// Clicking the current value just closes the sheet.
					if (mIsBmi) {
						double oldValue =mBmiCurrentMinValue;
						WeightAdapter adapter = (WeightAdapter) wheel.getViewAdapter();
						double newValue =Double.valueOf(adapter.getItemText(itemIndex).toString());
						if (newValue != oldValue) {
							result = true;
						}
					} else {
						int oldValue = mCurrentMinValue;
						WeightAdapter adapter = (WeightAdapter) wheel.getViewAdapter();
						int newValue =Integer.valueOf(adapter.getItemText(itemIndex).toString());
						if (newValue != oldValue) {
							result = true;
						}
					}

					if (result) {
						WeightAdapter pickerAdapter = (WeightAdapter) mPicker.getViewAdapter();
						if (mResult != null) {
							// The chosen text is parsed and reformatted so it can be found in the
							// full list of the active unit. That position is then read in kgList
							// and lbList. If the text is not found, indexOf gives -1 and get
							// throws.
							double chooseValue=MathUtils.convertStringToValue(pickerAdapter.getItemText(mPicker.getCurrentItem()).toString());
							int itemPositionForKg=0;
							if(mIsBmi)
								itemPositionForKg=	bmiList.indexOf(MathUtils.convertValueToString(chooseValue,"#0.0"));
							else
							{
								if(!mIsLb){
								 itemPositionForKg=	kgList.indexOf(MathUtils.convertValueToString(chooseValue,"###"));
								}else
									itemPositionForKg=	lbList.indexOf(MathUtils.convertValueToString(chooseValue,"###"));
							}

							mResult.onResult(weightWheelBtn,Integer.valueOf(kgList.get(itemPositionForKg)),Integer.valueOf(lbList.get(itemPositionForKg)));
						}
					}
					// Dismissing runs dialogOnDismissListener. After a reported pick, the listener
					// therefore gets a second onResult with 0 and 0.
					dialog.dismiss();
				}
			}
		};
		/**
		 * Copies the items after the entry matching minValue, up to the end, or one short of it
		 * when selectLessMax is set. With minValue 0, offset stays -1 and copying starts at index
		 * 0; an unmatched minValue also gives -1.
		 */
		private WeightAdapter newWheelPicker(List<String> items,
											 double minValue, boolean selectLessMax) {
			List<String> values = new ArrayList<String>();
			int offset = -1;
			// show only the items after minValue
			if (minValue > 0) {
				if (mIsBmi){
					offset=items.indexOf(MathUtils.convertValueToString(minValue, "#0.0"));}
				else{
					offset = items.indexOf(MathUtils.convertValueToString(minValue,  mIsLb ? "#0.0" : "###"));
				    }
			}
			int maxValue = selectLessMax ? items.size() - 1 : items.size();

			for (int i = offset + 1; i < maxValue; i++) {
				values.add(items.get(i));
			}
			return new WeightAdapter(getContext(), values);
		}

	    /**
	     * kgList and lbList are rebuilt together so their positions line up. bmiList is built the
	     * same way, but only in BMI mode.
	     */
	    private void initValueList() {
	    	kgList = new ArrayList<String>();
	    	 lbList = new ArrayList<String>();
	        for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL) {
	        	kgList.add(MathUtils.convertValueToString(i, "###"));
	        	lbList.add(MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(i),  "###"));
	        }
	        if(mIsBmi)
	        { bmiList = new ArrayList<String>();

	        for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL) {
	        	double value=SettingFragment.calculateWeightBMI(getContext(), i);
	        	bmiList.add(MathUtils.convertValueToString(value, "#0.0"));
	        }
	        }
	    }

	/**
	 * Serves a fixed list of strings to the wheel, drawn through note_wheel_widget_item with the
	 * text placed in tv_content.
	 */
	private class WeightAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;

		public WeightAdapter(Context context, List<String> values) {
			super(context, R.layout.note_wheel_widget_item, 0);
			this.mValues = values;
			setItemTextResource(R.id.tv_content);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return mValues.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}

		public int indexOf(String value) {
			return mValues.indexOf(value);
		}

	}
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showActionSheet(v);
		}

	};

	/**
	 * Runs for every dismissal, whether it comes from an outside tap, DismissDialog or a pick.
	 */
	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mResult != null)
				mResult.onResult(weightWheelBtn, 0, 0);
		}
	};
}
