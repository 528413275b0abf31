/*
 * Shows one stored scale record from the local database: the weight, body-composition figures
 * decoded from the record's comma-separated raw data, a BMI flag placed along a bar, and a note
 * that the user can edit. onCreate opens the database and builds the services. onCreateView
 * inflates the layout and wires the listeners. Once the BMI bar has a width, the layout listener
 * calls the handler's OnInitValue. initUI then fills the views for a record index. The profile
 * fields that initUI decodes are compared with preferences by isDiffProfile and written back by
 * saveProfile.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.HomeFragmentBaseListener;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.NoteCategory;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.ShareBtnResult;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.WeightUnit;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.cyrobex.tdlink.ws.util.MathUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.view.BMIFlagView;
import com.cyrobex.tdlink.ws.widget.actionsheet.ShareButton2;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText.AEditTextListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HomeFragmentBase extends Fragment {

	protected ImageView mIvPhoto;
	protected TextView mTvMonth;
	protected TextView mTvUser;
	protected TextView mTvLastTime;
	protected TextView mTvUserNo;

	protected ImageButton mIBBack;
	protected ShareButton2 mIBShare;

	protected TextView mTvRecord;
	protected TextView mTvUnit;

	protected TextView mTvFat;
	protected TextView mTvWater;
	protected TextView mTvMuscle;
	protected TextView mTvBone;
	protected TextView mTvBoneUnit;

	protected TextView mTvBMR;
	protected TextView mTvBMI;

	protected TextView mTvXAxis1;
	protected TextView mTvXAxis2;
	protected TextView mTvXAxis3;
	protected TextView mTvXAxis4;

	protected ImageView mIvBMIBar;
	protected BMIFlagView mFvBMIFlag;
	protected AEditText mEtNote;

	// Setting information
	protected int mUser;
	/**
	 * Age, height and gender, together with mUser, come from the shown record's raw data in
	 * initUI. isDiffProfile compares them with preferences and saveProfile writes them out.
	 */
	protected int mAge;
	protected int mHeight;
	protected GenderType mGender;

	/**
	 * Reloaded on each initUI call. initUI indexes it with record_idx, and
	 * removeLastImportedRecord deletes its element at index 0, so both need initUI to have run
	 * first.
	 */
	protected List<MedicalRecord> mRecords;
	/**
	 * Id of the record on screen; the note focus listener counts, deletes and inserts notes under
	 * this id.
	 */
	protected int mMedicalRecordId;

	/**
	 * Body-composition values decoded in initUI. Each is 0 when its raw bytes carry the "absent"
	 * marker for that slot.
	 */
	protected int mBmr;
	protected double mMoistureContent;
	protected double mSkeletonWeight;
	protected double mMuscleRatio;

	/**
	 * Read once from the DEMO_MODE preference (default false) and passed to the record and note
	 * lookups.
	 */
	protected boolean mIsDemo;

	private LinearLayout mLLRoot;
	protected SettingService mSettingService;
	private DataService mDataService;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private HomeFragmentBaseListener mHandler;
	private MedicalRecordDao mMedicalRecordDao;

	/**
	 * Chosen in initUI from the WEIGHT_UNIT preference. defineWSRecordText switches on it, so
	 * weight text can only be built after initUI has set it.
	 */
	private WeightUnit mUnit;

	protected Locale mLocale;

	/**
	 * Note text as last loaded or saved. It stays null until initUI shows a record, which keeps
	 * the focus listener from writing.
	 */
	private String strNotes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Database, DAO and services are created here, before any view exists, so the listeners
		// and initUI can use them.
		setInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.home, container, false);

		// Views must be looked up before setListeners attaches handlers to them.
		findViews(view);
		setListeners();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes any dialog the share button opened when the fragment stops.
		mIBShare.DismissDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setInstance() {
		// The stored value is turned into a string and parsed, so it becomes true only when it
		// prints as "true".
		mIsDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "DEMO_MODE",
						false).toString());

		mLocale = getResources().getConfiguration().locale;
		mDbHelper = DbHelper.getDbHelper(getActivity());
		// mDb is the one handle given to DataService, SettingService and MedicalRecordDao below.
		mDb = mDbHelper.openDb();

		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "DEMO_MODE",
						false).toString());
		mDataService = DataService.newInstance(mDb, isDemo);
		mSettingService = SettingService.newInstance(mDb, isDemo);
		mMedicalRecordDao = new MedicalRecordDao(mDb);
	}

	private void findViews(View view) {
		mLLRoot = (LinearLayout) view.findViewById(R.id.root);

		mIvPhoto = (ImageView) view.findViewById(R.id.iv_photo);
		mTvMonth = (TextView) view.findViewById(R.id.tv_month);
		mTvUser = (TextView) view.findViewById(R.id.tv_user);
		mTvLastTime = (TextView) view.findViewById(R.id.tv_last_time);
		mTvUserNo = (TextView) view.findViewById(R.id.tv_user_no);
		mIBBack = (ImageButton) view.findViewById(R.id.ib_back);
		mIBShare = (ShareButton2) view.findViewById(R.id.ib_share);

		mTvRecord = (TextView) view.findViewById(R.id.tv_record);
		mTvUnit = (TextView) view.findViewById(R.id.tv_record_unit);

		mTvFat = (TextView) view.findViewById(R.id.tv_fat);
		mTvWater = (TextView) view.findViewById(R.id.tv_water);
		mTvMuscle = (TextView) view.findViewById(R.id.tv_muscle);
		mTvBone = (TextView) view.findViewById(R.id.tv_bone);
		mTvBoneUnit = (TextView) view.findViewById(R.id.tv_bone_unit);

		mTvBMR = (TextView) view.findViewById(R.id.tv_bmr);
		mTvBMI = (TextView) view.findViewById(R.id.tv_bmi);
		mTvXAxis1 = (TextView) view.findViewById(R.id.tv_xaxis1);
		mTvXAxis2 = (TextView) view.findViewById(R.id.tv_xaxis2);
		mTvXAxis3 = (TextView) view.findViewById(R.id.tv_xaxis3);
		mTvXAxis4 = (TextView) view.findViewById(R.id.tv_xaxis4);
		mIvBMIBar = (ImageView) view.findViewById(R.id.iv_bmi_bar);
		mFvBMIFlag = (BMIFlagView) view.findViewById(R.id.fv_bmi_flag);
		mEtNote = (AEditText) view.findViewById(R.id.et_note);

	}

	private void setListeners() {

		// initBMIUI needs real view widths, so initialization waits for a layout pass.
		mLLRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				mGlobalLayoutListener);
		// Share
		mIBShare.setOnResultListener(mShareOnResultListener);

		// Back
		mIBBack.setOnClickListener(mOnClickListener);
		// Note
		mEtNote.setOnEditTextImeBackListener(mAEditTextListener);
		mEtNote.setOnFocusChangeListener(mNotesOnFocusChangeListener);

	}

	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new OnGlobalLayoutListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {

			// A nonzero bar width means layout has measured the screen. Removing the listener
			// makes OnInitValue fire at most once.
			if (mIvBMIBar != null && mIvBMIBar.getWidth() > 0) {

				ViewTreeObserver obs = mLLRoot.getViewTreeObserver();

				obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);

				// If no handler is set by the time layout finishes, the listener is still removed
				// and OnInitValue is never called.
				if (mHandler != null) {
					mHandler.OnInitValue();
				}
			}
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			int nId = v.getId();

			// Only the back button is handled; any other id is ignored.
			switch (nId) {
			case R.id.ib_back:
				mIBBackListener(v);
				break;
			default:
				break;
			}
		}
	};

	private ShareButton2.ResultListener mShareOnResultListener = new ShareButton2.ResultListener() {

		@Override
		public void onResult(ShareButton2 ctrl,
				ShareBtnResult state) {

			// Both targets receive the root layout. Email also passes the name SingleRecord.png,
			// and any other result does nothing.
			if (state == ShareBtnResult.Facebook) {

				GuiUtils.shareToFacebook(getActivity(), mLLRoot);

			} else if (state == ShareBtnResult.Email) {

				GuiUtils.shareToMail(getActivity(), mLLRoot, "SingleRecord.png");

			}

		}
	};

	private void mIBBackListener(View v) {
		// Needs a parent fragment. Back pops the parent's child back stack, not the activity's.
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	private AEditTextListener mAEditTextListener = new AEditTextListener() {

		@Override
		public void onImeBack(AEditText ctrl, String text) {

			// Pressing back from the keyboard in the note field clears its focus, which triggers
			// the focus listener that saves the note.
			switch (ctrl.getId()) {
			case R.id.et_note:
				mEtNoteListener(ctrl, text);
				break;
			default:
				break;
			}

		}
	};

	private OnFocusChangeListener mNotesOnFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// On focus loss the keyboard is hidden before any save happens.
			if (!hasFocus) {
				GuiUtils.setKeypadVisibility(getActivity(), mEtNote,
						View.INVISIBLE);
			}

			// Demo mode is read again from preferences at save time instead of using mIsDemo.
			boolean isDemo = Boolean.valueOf(SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(), "DEMO_MODE",
							false).toString());

			// Writes only when the text differs from what initUI loaded. strNotes is set only in
			// initUI for a record shown; with no record it stays null and nothing is written.
			if (strNotes != null && !strNotes.equals(mEtNote.getText().toString())) {

				// Existing notes are removed first, so the edit replaces them rather than adding
				// to them. Cleared text differs from what was loaded, so it is written as an empty
				// note: for example, loaded "abc" then erased saves "".
				if (mDataService.findMedicalRecordNoteCount(mMedicalRecordId,
						isDemo) > 0) {
					mDataService.deleteMedicalRecordNotes(mMedicalRecordId);
				}

				// strNotes is updated before the insert, so a later focus loss with the same text
				// writes nothing.
				strNotes = mEtNote.getText().toString();
				mDataService.insertNote(mMedicalRecordId, NoteCategory.Other,
						strNotes, isDemo);// Other

			}
		}
	};

	private void mEtNoteListener(AEditText ctrl, String text) {
		// Clearing focus fires onFocusChange with hasFocus false, and that path does the save.
		ctrl.clearFocus();
	}

	/**
	 * Only BodyWeight yields text; every other type returns an empty string.
	 */
	protected String defineRecordText(MeasurementType type, double value) {

		String recordText = "";

		switch (type) {
		case BodyWeight: {

			recordText = defineWSRecordText(value);
			break;
		}
		default:
			break;
		}

		return recordText;
	}

	/**
	 * kg keeps one decimal, so 70 becomes "70.0". lb converts the value first and also keeps one
	 * decimal.
	 */
	private String defineWSRecordText(double value) {
		String recordText = "";

		switch (mUnit) {
		case kg:
			recordText = MathUtils.convertValueToString(value, "##0.0");
			break;
		case lb:
			recordText = MathUtils.convertValueToString(
					MedicalRecordUtils.convertKgToLb(value), "#0.0");
			break;
		}

		return recordText;
	}

	/**
	 * Used for water and muscle, which get one decimal with no unit conversion: 55.3 gives "55.3".
	 */
	private String defineWSRecordOtherText(double value) {
		return MathUtils.convertValueToString(value, "##0.0");
	}

	/**
	 * Values not in metric are taken as pounds and turned into kilograms; metric values pass
	 * through unchanged.
	 */
	private double getWSMetricValue(boolean isMetric, double value) {

		if (!isMetric) {
			value = MedicalRecordUtils.convertLbToKg(value);
		}
		return value;
	}

	/**
	 * Deletes the first entry of mRecords and returns the DAO's delete count, or 0 when the list
	 * is empty.
	 */
	protected int removeLastImportedRecord() {

		int deleteCount = 0;

		if (mRecords.size() > 0) {
			deleteCount = mMedicalRecordDao.deleteMedicalRecord(mRecords.get(0)
					.getId());
		}

		return deleteCount;

	}

	/**
	 * Init screen UI with the record at the given index
	 * 
	 * @param record_idx
	 */

	protected void initUI(int record_idx) {

		// Defaults to kg. lb is used only when a WEIGHT_UNIT preference exists and equals "1"; any
		// other value keeps kg.
		mUnit = WeightUnit.kg;
		mTvUnit.setText(R.string.setting_kg);
		mTvBoneUnit.setText(R.string.setting_kg);

		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(),
				"WEIGHT_UNIT")) {

			String strUnit = String.valueOf(SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(),
							"WEIGHT_UNIT", "0"));
			if ("1".equals(strUnit)) {
				mUnit = WeightUnit.lb;
				mTvUnit.setText(R.string.setting_lb);
				mTvBoneUnit.setText(R.string.setting_lb);
			}
		}

		// Show measurement record information
		mRecords = mDataService.findMedicalRecord(mIsDemo);

		// Show measurement record information
		if (mRecords.size() > record_idx) {
			// Init the presentation of last record
			MedicalRecord record = mRecords.get(record_idx);
			// When record_idx is not below the list size, this whole block is skipped and the
			// views, the id and strNotes keep their earlier values.
			mMedicalRecordId = record.getId();

			// Only measurement type 8 sets the weight and the dates, and the last-time and month
			// views get the same date string.
			switch (record.getMeasurementType()) {

			case 8: {

				mTvRecord.setText(defineRecordText(MeasurementType.BodyWeight,
						record.getValue1()));

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(record.getMeasureDateTime());
				mTvLastTime.setText(DateUtils.getDateString(getActivity(),
						mLocale, cal.getTime(), false, false));
				mTvMonth.setText(DateUtils.getDateString(getActivity(),
						mLocale, cal.getTime(), false, false));

				break;
			}
			default:
				break;
			}

			// Setting strNotes here lets the focus listener save later edits to this record.
			strNotes = mDataService.findMedicalRecordNoteToString(
					mMedicalRecordId, mIsDemo);
			mEtNote.setText(strNotes);

			String firstName = SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(), "FIRST_NAME",
							"").toString();
			String lastName = SharePreferencesUtils
					.getValueFromSharedPreferences(getActivity(), "LAST_NAME",
							"").toString();

			// Shown as last name then first name, trimmed so a single name has no stray space:
			// "Lee" plus "" gives "Lee". When both are empty, the earlier text stays.
			if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
				mTvUser.setText(String.format("%s %s", lastName, firstName)
						.trim());
			}

			// Init Scale information
			if (record.getMeasureSlot() == 1) {
				// Slot-1 raw data must have exactly 15 values: 4 profile values, then 11 body
				// values. Any other count leaves the decoded fields as they were.
				String rawData = record.getRawData();
				String strs[] = rawData.split(",");
				if (strs.length == 15) {

					List<Integer> knvData33 = new ArrayList<Integer>();
					List<Integer> knvData55 = new ArrayList<Integer>();
					int index;

					for (index = 0; index < 4; index++) {
						knvData33.add(Integer.valueOf(strs[index]));
					}

					// index carries on from 4, so this loop reads positions 4 through 14.
					for (int j = 0; j < 11; index++, j++) {
						knvData55.add(Integer.valueOf(strs[index]));
					}
					// The user number is stored counting from 0 and shown counting from 1: raw 0
					// becomes P1.
					mUser = knvData33.get(0) + 1;
					mAge = knvData33.get(2);
					mGender = (knvData33.get(1) == 0) ? GenderType.Female
							: GenderType.Male;
					mHeight = knvData33.get(3);

					// Two-byte values are read high byte first, and 0xFF in both bytes means
					// absent. Bytes 5 and 220 give 5<<8|220 = 1500. Water bytes 2 and 38 give 550,
					// times 0.1, so 55.0.
					mBmr = (knvData55.get(4) == 0xFF && knvData55.get(5) == 0xFF) ? 0
							: (knvData55.get(4) << 8 | knvData55.get(5));
					mMoistureContent = (knvData55.get(6) == 0xFF && knvData55
							.get(7) == 0xFF) ? 0 : (knvData55.get(6) << 8 | knvData55
							.get(7)) * 0.1f;
					mMuscleRatio = (knvData55.get(8) == 0xFF && knvData55
							.get(9) == 0xFF) ? 0 : (knvData55.get(8) << 8 | knvData55
							.get(9)) * 0.1f;
					// Bone is one byte in tenths, so 25 gives 2.5; 0xFF gives 0.
					mSkeletonWeight = (knvData55.get(10) == 0xFF) ? 0
							: knvData55.get(10) * 0.1f;
				}
			} else {
				// Other slots use fixed positions in the whole list: user 7 (not shifted by one),
				// gender 8, height 9, age 12, BMR 20-21, muscle 24-25, bone 26, water 27-28. Here
				// absent values are marked by zero bytes, not 0xFF.
				String rawData = record.getRawData();

				if (rawData != null) {

					String strs[] = rawData.split(",");
					List<Integer> data = new ArrayList<Integer>();

					for (int index = 0; index < strs.length; index++) {
						data.add(Integer.valueOf(strs[index]));
					}

					mUser = data.get(7);
					mAge = data.get(12);
					mGender = (data.get(8) == 0) ? GenderType.Female
							: GenderType.Male;
					mHeight = data.get(9);
					mBmr = (data.get(20) == 0 && data.get(21) == 0) ? 0 : (data
							.get(20) << 8 | data.get(21));
					mMoistureContent = (data.get(27) == 0 && data.get(28) == 0) ? 0
							: (data.get(27) << 8 | data.get(28))
									* 0.1f;
					mSkeletonWeight = (data.get(26) == 0) ? 0 : data
							.get(26) * 0.1f;
					mMuscleRatio = (data.get(24) == 0 && data.get(25) == 0) ? 0
							: (data.get(24) << 8 | data.get(25)) * 0.1f;

				} else {

					// With no raw data, defaults are used: user 1, female, and every measure 0.
					mUser = 1;
					mAge = 0;
					mGender = GenderType.Female;
					mHeight = 0;
					mBmr = 0;
					mMoistureContent = 0;
					mMuscleRatio = 0;
					mSkeletonWeight = 0;

				}

			}

			// mUser 2 gives "# P2".
			mTvUserNo.setText(String.format("# P%d", mUser));// P No.

			// Fat (value2) and bone go through defineRecordText, so they follow the kg or lb
			// choice. Water and muscle do not.
			mTvFat.setText(defineRecordText(MeasurementType.BodyWeight, record
					.getValue2()));
			mTvWater.setText(defineWSRecordOtherText(mMoistureContent));
			mTvBone.setText(defineRecordText(MeasurementType.BodyWeight,
					mSkeletonWeight));
			mTvMuscle.setText(defineWSRecordOtherText(mMuscleRatio));
			mTvBMR.setText(String.valueOf(mBmr));

			// BMI (value3) is shown with one decimal and also positions the flag.
			mTvBMI.setText(MathUtils.convertValueToString(record.getValue3(),
					"#0.0"));
			initBMIUI((float) record.getValue3());

		}

	}

	/**
	 * Must run after layout, because every position here comes from measured view sizes; with zero
	 * sizes the flag sits at x 5.
	 */
	private void initBMIUI(float bmi) {
		int axis1_width;
		int axis2_width;
		int axis3_width;
		int axis4_width;

		float x, y;
		int width = mFvBMIFlag.getWidth();
		int bottom = mFvBMIFlag.getHeight();
		// axis1 runs from the label row's left edge to the center of the first label, and each
		// later width is the gap between neighbouring label centers.
		axis1_width = mTvXAxis1.getLeft() + mTvXAxis1.getWidth() / 2;
		axis2_width = mTvXAxis2.getLeft() + mTvXAxis2.getWidth() / 2
				- axis1_width;
		axis3_width = mTvXAxis3.getLeft() + mTvXAxis3.getWidth() / 2
				- axis1_width - axis2_width;
		axis4_width = mTvXAxis4.getLeft() + mTvXAxis4.getWidth() / 2
				- axis1_width - axis2_width - axis3_width;

		// Pixels per BMI unit in each band: 0-18.5, 18.5-25 (6.5), 25-29.9 (4.9, written
		// 4.8999996f) and 29.9-40 (10.1). With label centers at 185, 250, 299 and 400, every
		// interval is 10.
		float axis1_interval = axis1_width / 18.5f;
		float axis2_interval = axis2_width / 6.5f;
		float axis3_interval = axis3_width / 4.8999996f;
		float axis4_interval = axis4_width / 10.1f;

		Bitmap bmp;

		// The flag color follows the band: gray below 18.5, green below 25, yellow below 29.9,
		// orange below 40, red otherwise. With intervals of 10, BMI 22 gives x = 185 + 35 = 220.
		if (bmi < 18.5) {

			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_latest_flag_gray);
			x = bmi * axis1_interval;

		} else if (bmi < 25.0) {

			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_latest_flag_green);
			x = axis1_interval * 18.5f + axis2_interval * (bmi - 18.5f);

		} else if (bmi < 29.9f) {

			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_latest_flag_yellow);
			x = axis1_interval * 18.5f + axis2_interval * 6.5f + axis3_interval
					* (bmi - 25.0f);

		} else if (bmi < 40.0) {

			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_latest_flag_orange);
			x = axis1_interval * 18.5f + axis2_interval * 6.5f + axis3_interval
					* 4.8999996f + axis4_interval * (bmi - 29.9f);

		} else {

			// Above 40 the last band's scale is extended past the last label, so x can exceed the
			// view and is clamped below.
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_latest_flag_red);
			x = axis1_interval * 18.5f + axis2_interval * 6.5f + axis3_interval
					* 4.8999996f + axis4_interval * 10.1f + axis4_interval
					* (bmi - 40.0f);

		}
		// Shifts the flag 5 pixels right, so the example above ends at 225.
		x = x + 5;

		// Keeps the flag's right edge inside the flag view once the flag runs past its width.
		if (x + bmp.getWidth() > width) {
			x = width - bmp.getWidth();
		}

		// Aligns the flag's bottom with the flag view's bottom.
		y = bottom - bmp.getHeight();
		mFvBMIFlag.updateXAxis(x, y, bmp);
	}

	/**
	 * Only BodyWeight values are converted to metric; other types come back unchanged.
	 */
	protected double getMetricValue(MeasurementType type, boolean isMetric,
			double value) {

		switch (type) {
		case BodyWeight: {
			value = getWSMetricValue(isMetric, value);

			break;
		}
		default:
			break;
		}

		return value;
	}

	/**
	 * Must be set before the first layout pass finishes, since the layout listener removes itself
	 * after one successful check.
	 */
	protected void setHandler(HomeFragmentBaseListener handler) {
		mHandler = handler;
	}

	/**
	 * GENDER_TYPE "0" means male and anything else female, matching the encoding saveProfile
	 * writes. HEIGHT is cast, not parsed, so it must be stored as an Integer.
	 */
	protected boolean isDiffProfile() {
		boolean is_diff_profile = false;

		GenderType type = SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "GENDER_TYPE",
						"0").toString().equals("0") ? GenderType.Male
				: GenderType.Female;

		// USER_NO defaults to 0, which never equals a slot-1 user (always at least 1), so a
		// missing preference always counts as different for those records.
		int user_no = Integer.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "USER_NO", 0)
				.toString());
		int age = Integer.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "AGE", 0)
				.toString());
		int height = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "HEIGHT", PreferenceDefaultValue.HEIGHT);

		if (type != mGender || user_no != mUser || mAge != age
				|| height != mHeight) {
			is_diff_profile = true;
		}

		return is_diff_profile;
	}

	/**
	 * Writes the record's profile to preferences, then calls SettingFragment.updateAllWeightBMI
	 * with the record DAO, then updates the setting config in two calls: a string map for gender,
	 * and an integer map for user, age and height.
	 */
	protected void saveProfile() {

		Integer intValue;
		String strValue;
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"GENDER_TYPE",
				(mGender == GenderType.Male) ? "0" : "1");
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"USER_NO", mUser);
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AGE",
				mAge);
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"HEIGHT", mHeight);

		SettingFragment.updateAllWeightBMI(getActivity(), mMedicalRecordDao);
		HashMap<String, String> tmpMap = new HashMap<String, String>();

		strValue = (mGender == GenderType.Male) ? "0" : "1";
		tmpMap.put("GENDER_TYPE", strValue);
		mSettingService.updateSettingConfig(tmpMap);

		HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>();
		intValue = mUser;
		tmpMap2.put("USER_NO", intValue);

		intValue = mAge;
		tmpMap2.put("AGE", intValue);

		intValue = mHeight;
		tmpMap2.put("HEIGHT", intValue);

		mSettingService.updateSettingConfig(tmpMap2);
	}
}
