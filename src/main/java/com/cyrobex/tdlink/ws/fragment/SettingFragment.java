/*
 * Runs a settings screen with two panels: app settings, and a user profile. Each onStart reads the
 * saved preferences into the working map mMap, fills the widgets from it, and copies it into
 * mBackupMap as a baseline. Widget listeners write the user's edits back into mMap. isModify
 * compares mMap with the baseline. saveValue writes mMap to shared preferences and to the settings
 * service, then recomputes the BMI of stored weight records. The host calls onBackPressed to leave
 * the page, which asks whether to save when anything changed and then pops the back stack or
 * switches tabs.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrobex.tdlink.ws.ImportActivity;
import com.cyrobex.tdlink.ws.MainActivity;
import com.cyrobex.tdlink.ws.ProcessDemo;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.UploadActivity;
import com.cyrobex.tdlink.ws.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.ws.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.cyrobex.tdlink.ws.util.MathUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.view.ListViewDialog;
import com.cyrobex.tdlink.ws.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.ws.widget.actionsheet.WeightWheelButton;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The database handle opened in setInstance is shared by the settings service and the record DAO
 * for as long as this view exists.
 */
public class SettingFragment extends Fragment {
    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;

    /**
     * Working copy of the edited values, keyed by preference name. WEIGHT_UNIT and the flags are
     * the Strings "0" or "1"; GENDER_TYPE, USER_NO, AGE, HEIGHT and WEIGHT_TARGET are Integers.
     * isModify compares with equals, so each key must keep the same type in this map and in the
     * backup.
     */
    private HashMap<String, Object> mMap;
    /**
     * Baseline snapshot taken by backupData after loading and after saving. isModify and saveValue
     * compare mMap against it.
     */
    private HashMap<String, Object> mBackupMap;

    private LinearLayout mTabHost;
    private ToggleButton mTab1;
    private ToggleButton mTab2;
    private ImageView mIVTab1;
    private ImageView mIVTab2;
    private RelativeLayout mRLCategory1;
    private RadioGroup mRGUnit;
    private Button mBtnImport;
    private TextView mTvPair;
    private RelativeLayout mRlPair;
    private Button mBtnPair;
    private TeleHealthWheelButton mBtnTeleHealth;
    private ToggleButton mSWUpload;
    private Button mBtnUpload;
    private ToggleButton mSWDemo;
    private TextView mTvAbout;
    private LinearLayout mLLReset;
    private Button mBtnReset;
    private Button mBtnDemo;

    private RelativeLayout mRLCategory2;

    private ImageView mIvPhoto;
    private AEditText mAEtFName;
    private AEditText mAEtLName;
    private RadioGroup mRGGender;


    private Button mBtnUserNo;
    private Button mBtnAge;
    private LinearLayout mLLHeight1;
    private Button mBtnFeet;
    private Button mBtnInches;
    private LinearLayout mLLHeight2;
    private Button mBtnCm;
    private WeightWheelButton mBtnWeight;
    private WeightWheelButton mBtnBMI;
    private TextView mTvGoalUnit;
    private Button mBtnFat;

    /**
     * The leave-page confirmation built in showAlertDialog. onStop dismisses it only while an
     * import has started.
     */
    private AlertDialog alertDialog;

    /**
     * Set to true while the leave-page confirmation is open and during the tab switch in
     * afterShowAlertDialog; set back to false once a button is handled or the switch is done.
     */
    public boolean mAfterShowAlertDialogFlag;


    /**
     * Preset sites loaded in onStart. Both initValue and the wheel result use it to map between
     * site names and URLs.
     */
    private List<TeleHealthSystemUrl> mTeleHealthSystemUrls;

    private MeterPreferenceDialog meterDialog;
    private ListViewDialog listviewDialog;

    protected SettingService mSettingService;

    private MedicalRecordDao mMedicalRecordDao;


    /**
     * Dialog with only an OK button, used to report upload problems. After OK, the host goes to
     * the home tab when there was nothing to upload, and otherwise stays on the settings tab.
     */
    public static class AlertDialogFragment extends android.support.v4.app.DialogFragment {

        String mMessage;
        private String mTitle;

        /**
         * Title and message go into the arguments bundle so they survive when the dialog is
         * recreated; onCreate reads them back.
         */
        static AlertDialogFragment newInstance(String title, String message) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putSerializable("MESSAGE", message);
            args.putSerializable("TITLE", title);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mMessage = getArguments().getString("MESSAGE");
            mTitle = getArguments().getString("TITLE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mTitle)
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            MainActivity activity = (MainActivity) getActivity();

                            // The target tab depends on the exact message text, so this works only
                            // if the caller passed that resource string unchanged.
                            if (mMessage.equals(getResources().getString(R.string.upload_message_no_record_to_upload))) {
                                activity.changeTab("TAB_HOME");
                            } else {
                                activity.changeTab("TAB_SETTING");
                            }

                        }
                    });
            return builder.create();

        }

    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * The order matters: setInstance opens the database and builds the services, findViews binds
     * the widgets, and setListeners needs those widgets already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setting, container, false);

        setInstance();
        findViews(view);
        setListeners();

        // Puts the second weight wheel into BMI mode. The weight and BMI buttons share one result
        // listener, which handles them in the same case.
        mBtnBMI.setIsBmi(true);

        // Hide Bluetooth LE pairing when the device doesn't support it
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mTvPair.setVisibility(View.GONE);
            mRlPair.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Runs every time the fragment becomes visible. The site list must load before initValue,
     * because initValue maps the stored URL to a site name. backupData runs last so that the
     * baseline equals the loaded values and isModify reports no change until the user edits.
     */
    @Override
    public void onStart() {
        super.onStart();

        mTvAbout.setText(getCopyRightInformation());
        mTeleHealthSystemUrls = mSettingService.findCyroBexTeleHealthServiceList(getActivity());
        initValue();
        backupData();
    }

    /**
     * CompoundButton only calls its listener when the checked state changes. Unchecking both tabs
     * here makes the setChecked(true) in the next initValue a real change, so the tab listener
     * fires and shows panel 1.
     */
    @Override
    public void onStop() {
        super.onStop();

        mTab1.setChecked(false);
        mTab2.setChecked(false);
        mBtnTeleHealth.DismissDialog();

        // The leave-page dialog is closed here only when an import is in progress; otherwise it
        // stays across the stop.
        if (ImportActivity.sStartImport && alertDialog != null) {
            alertDialog.dismiss();
        }


        if (listviewDialog != null) {
            listviewDialog.dismiss();
        }


        // Clearing focus fires mOnFocusChangeListener, which commits any text being typed into
        // mMap before the fragment stops.
        if (mBtnTeleHealth.isFocused()) {
            mBtnTeleHealth.clearFocus();
        }

        if (mAEtFName.isFocused()) {
            mAEtFName.clearFocus();
        }

        if (mAEtLName.isFocused()) {
            mAEtLName.clearFocus();
        }


    }


    private void findViews(View view) {
        mTabHost = (LinearLayout) view.findViewById(R.id.tabhost);
        mTab1 = (ToggleButton) view.findViewById(R.id.tb_category1);
        mTab2 = (ToggleButton) view.findViewById(R.id.tb_category2);
        mIVTab1 = (ImageView) view.findViewById(R.id.iv_category1);
        mIVTab2 = (ImageView) view.findViewById(R.id.iv_category2);
        mRLCategory1 = (RelativeLayout) view.findViewById(R.id.rl_category_1);
        mRGUnit = (RadioGroup) view.findViewById(R.id.rg_unit);
        mBtnImport = (Button) view.findViewById(R.id.btn_import);
        mTvPair = (TextView) view.findViewById(R.id.tv_pair_ble);
        mRlPair = (RelativeLayout) view.findViewById(R.id.rl_pair_ble);
        mBtnPair = (Button) view.findViewById(R.id.btn_pair_ble);
        mBtnTeleHealth = (TeleHealthWheelButton) view.findViewById(R.id.btn_tele_service);
        mSWUpload = (ToggleButton) view.findViewById(R.id.sw_auto_upload);
        mBtnUpload = (Button) view.findViewById(R.id.btn_upload);
        mSWDemo = (ToggleButton) view.findViewById(R.id.sw_demo);
        mTvAbout = (TextView) view.findViewById(R.id.tv_about);
        mLLReset = (LinearLayout) view.findViewById(R.id.ll_reset);
        mBtnReset = (Button) view.findViewById(R.id.btn_reset);
        mBtnDemo = (Button) view.findViewById(R.id.btn_demo);


        mRLCategory2 = (RelativeLayout) view.findViewById(R.id.rl_category_2);
        mIvPhoto = (ImageView) view.findViewById(R.id.iv_photo);
        mAEtFName = (AEditText) view.findViewById(R.id.et_fname);
        mAEtLName = (AEditText) view.findViewById(R.id.et_lname);
        mRGGender = (RadioGroup) view.findViewById(R.id.rg_gender);
        mBtnUserNo = (Button) view.findViewById(R.id.btn_user_no);
        mBtnAge = (Button) view.findViewById(R.id.btn_age);
        mLLHeight1 = (LinearLayout) view.findViewById(R.id.ll_height_1);
        mBtnFeet = (Button) view.findViewById(R.id.btn_feet);
        mBtnInches = (Button) view.findViewById(R.id.btn_inches);
        mLLHeight2 = (LinearLayout) view.findViewById(R.id.ll_height_2);
        mBtnCm = (Button) view.findViewById(R.id.btn_cm);
        mBtnWeight = (WeightWheelButton) view.findViewById(R.id.btn_weight);
        mBtnBMI = (WeightWheelButton) view.findViewById(R.id.btn_bmi);
        mTvGoalUnit = (TextView) view.findViewById(R.id.tv_goal_unit);
        mBtnFat = (Button) view.findViewById(R.id.btn_fat);
    }

    /**
     * All click sources share mOnClickListener. A click does something only if its view ID has a
     * case in that listener's switch.
     */
    private void setListeners() {

        mTab1.setOnCheckedChangeListener(mTabOnCheckedChangeListener);
        mTab2.setOnCheckedChangeListener(mTabOnCheckedChangeListener);
        mRGUnit.setOnCheckedChangeListener(mRGOnCheckedChangeListener);
        mRGGender.setOnCheckedChangeListener(mRGOnCheckedChangeListener);


        // Category 1

        mBtnImport.setOnClickListener(mOnClickListener);
        mTvPair.setOnClickListener(mOnClickListener);
        mRlPair.setOnClickListener(mOnClickListener);
        mBtnPair.setOnClickListener(mOnClickListener);
        mBtnTeleHealth.setOnClickListener(mOnClickListener);
        mBtnUpload.setOnClickListener(mOnClickListener);
        mTvAbout.setOnClickListener(mOnClickListener);
        mBtnReset.setOnClickListener(mOnClickListener);
        mBtnDemo.setOnClickListener(mOnClickListener);

        // Category 2

        mBtnUserNo.setOnClickListener(mOnClickListener);
        mBtnAge.setOnClickListener(mOnClickListener);
        mBtnFeet.setOnClickListener(mOnClickListener);
        mBtnInches.setOnClickListener(mOnClickListener);
        mBtnCm.setOnClickListener(mOnClickListener);
        mBtnWeight.setOnResultListener(mWeightOnResultListener);
        mBtnBMI.setOnResultListener(mWeightOnResultListener);
        mBtnFat.setOnClickListener(mOnClickListener);


        // On the three text fields, losing focus or pressing back while the keyboard is open both
        // lead to the focus handlers that store the typed text in mMap.
        mBtnTeleHealth.setOnResultListener(mOnResultListener);
        mBtnTeleHealth.setOnEditTextImeBackListener(mAEditTextListener);
        mAEtFName.setOnEditTextImeBackListener(mAEditTextListener);
        mAEtLName.setOnEditTextImeBackListener(mAEditTextListener);
        mBtnTeleHealth.setOnFocusChangeListener(mOnFocusChangeListener);
        mAEtFName.setOnFocusChangeListener(mOnFocusChangeListener);
        mAEtLName.setOnFocusChangeListener(mOnFocusChangeListener);

    }

    /**
     * DEMO_MODE is read once, when the view is created, and passed to SettingService. initValue
     * and the upload check read the flag again from preferences.
     */
    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

        mSettingService = new SettingService(mDb, isDemo);
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }

    /**
     * The panel shown depends on which toggle's ID fired, not on isChecked. So unchecking tab 2
     * still shows panel 2. When tab 1 fires, panel 1 is shown and tab 2 is drawn in its pressed
     * style, and the other way round.
     */
    private CompoundButton.OnCheckedChangeListener mTabOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean isCategory1Checked = false;
            switch (buttonView.getId()) {
                case R.id.tb_category1:
                    isCategory1Checked = true;
                    break;
                case R.id.tb_category2:
                    isCategory1Checked = false;
                    break;
            }

            if (isCategory1Checked) {
                mTab1.setBackgroundResource(R.drawable.setting_menu_general_w_line);
                mTab2.setBackgroundResource(R.drawable.setting_menu_general_press);
                mIVTab1.setImageResource(R.drawable.icon_setting);
                mIVTab2.setImageResource(R.drawable.icon_profile_press);

                mRLCategory1.setVisibility(View.VISIBLE);
                mRLCategory2.setVisibility(View.GONE);
            } else {
                mTab1.setBackgroundResource(R.drawable.setting_menu_general_press);
                mTab2.setBackgroundResource(R.drawable.setting_menu_general_w_line);
                mIVTab1.setImageResource(R.drawable.icon_setting_press);
                mIVTab2.setImageResource(R.drawable.icon_profile);

                mRLCategory1.setVisibility(View.GONE);
                mRLCategory2.setVisibility(View.VISIBLE);


                // Moves focus to the tab bar. If a name field had focus, it loses it here, and its
                // focus listener stores the text in mMap.
                mTabHost.requestFocus();


            }
        }
    };

    /**
     * One listener serves both radio groups and sends the event to the unit or gender handler
     * based on the group's ID.
     */
    private RadioGroup.OnCheckedChangeListener mRGOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getId()) {
                case R.id.rg_unit:
                    mRGUnitListener(group, checkedId);
                    break;
                case R.id.rg_gender:
                    mRGGenderListener(group, checkedId);
                    break;
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_import:
                    mBtnImportListener(v);
                    break;
                case R.id.btn_pair_ble:
                    mBtnPairBleListener(v);
                    break;
                case R.id.btn_tele_service:
                    mBtnTeleServiceListener(v);
                    break;
                case R.id.btn_upload:
                    mBtnUploadListener(v);
                    break;
                case R.id.tv_about:
                    mTvAboutListener(v);
                    break;
                case R.id.btn_reset:
                    mBtnResetListener(v);
                    break;
                case R.id.btn_demo:
                    mBtnDemoListener(v);
                    break;

            }
        }
    };

    /**
     * A preset choice shows the site name and stores the matching URL, compared without regard to
     * case, as a non-custom URL. For example, picking "Site A" finds the entry whose name
     * lowercases to "site a" and stores its URL. The "other" choice switches the field to
     * free-text entry instead.
     */
    private TeleHealthWheelButton.ResultListener mOnResultListener = new TeleHealthWheelButton.ResultListener() {
        @Override
        public void onResult(TeleHealthWheelButton ctrl, String value) {
            if (ctrl == null || value == null)
                return;
            if (!value.equals(getActivity().getResources().getString(R.string.other))) {
                mBtnTeleHealth.setText(value);

                for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
                    // The lowercasing happens inside the loop. If no site name matches, mMap
                    // stores the lowercased display text, not a URL.
                    value = value.toLowerCase(Locale.US);
                    if (value.equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US))) {
                        value = teleHealthSystemUrl.getUrl();
                        break;
                    }
                }

                mMap.put("TELEHEALTH_URL", value);
                mMap.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                // Auto-upload can be turned on only when the service field shows some text.
                mSWUpload.setEnabled(mBtnTeleHealth.getText().length() > 0);
            } else {
                // With "other", auto-upload stays disabled until mETTeleServiceListener stores the
                // typed URL when the field loses focus.
                mSWUpload.setEnabled(false);
                ctrl.setFocusable(true);
                ctrl.setFocusableInTouchMode(true);
                // The field is cleared only when the previous choice was a preset, so an earlier
                // custom URL stays in place for editing.
                if (mMap.get("IS_CUSTOM_TELEHEALTH_URL") == "0") {
                    ctrl.setText("");
                }

                // Simulate a tap so the field gets focus for custom input
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // After a 200 ms delay, a down event and then an up event are sent at
                        // (0,0) so that the field, now focusable, takes focus.
                        mBtnTeleHealth.dispatchTouchEvent(
                                MotionEvent.obtain(SystemClock
                                                .uptimeMillis(), SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                        mBtnTeleHealth.dispatchTouchEvent(
                                MotionEvent.obtain(SystemClock
                                                .uptimeMillis(), SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }, 200);
            }
        }

        @Override
        public void onUpdateCurrentValue(TeleHealthWheelButton ctrl) {
            mBtnTeleHealth.setValue(mBtnTeleHealth.getText().toString());
        }
    };


    /**
     * Acts only when a field loses focus. Each handler receives the field's text at that moment;
     * the view with ID btn_tele_service is cast to AEditText here.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (!hasFocus) {
                switch (v.getId()) {
                    case R.id.btn_tele_service:
                        mETTeleServiceListener((AEditText) v, ((AEditText) v).getText().toString());
                        break;
                    case R.id.et_fname:
                        mETFNameListener((AEditText) v, ((AEditText) v).getText().toString());
                        break;
                    case R.id.et_lname:
                        mETLNameListener((AEditText) v, ((AEditText) v).getText().toString());
                        break;

                }
            }
        }
    };

    private AEditText.AEditTextListener mAEditTextListener = new AEditText.AEditTextListener() {
        @Override
        public void onImeBack(AEditText ctrl, String text) {
            switch (ctrl.getId()) {
                case R.id.btn_tele_service:
                case R.id.et_fname:
                case R.id.et_lname:
                    ctrl.clearFocus();
                    break;
            }
        }
    };


    /**
     * Both wheels start from the integer in the weight button's text. The flag passed to
     * setCurrentValues is true when the selected unit is not kg.
     */
    private WeightWheelButton.ResultListener mWeightOnResultListener = new WeightWheelButton.ResultListener() {
        @Override
        public void onUpdateCurrentValue(WeightWheelButton ctrl) {
            int inputValue = 0;

            switch (ctrl.getId()) {
                case R.id.btn_weight:
                case R.id.btn_bmi:
                    inputValue = Integer.valueOf(mBtnWeight.getText().toString());
                    break;
            }

            // A value of zero leaves the wheel at its own current position.
            if (inputValue > 0) {
                ctrl.setCurrentValues(inputValue, !(mRGUnit.getCheckedRadioButtonId() == R.id.rb_kg));
            }
        }

        // The stored target is always the kg value; the button shows pounds when the kg option is
        // not selected. Example: picking 70 kg / 154 lb in lb mode shows "154", stores
        // WEIGHT_TARGET = 70, and computes BMI from 70.
        @Override
        public void onResult(WeightWheelButton ctrl, int minKg, int minLb) {
            // The result is ignored if either value is zero or negative.
            if (ctrl == null || (minKg <= 0 || minLb <= 0))
                return;
            String value = "";
            String mapKey = "";
            String minValue = String.valueOf(minKg);
            if (mRGUnit.getCheckedRadioButtonId() != R.id.rb_kg) {
                minValue = String.valueOf(minLb);
            }
            switch (ctrl.getId()) {
                case R.id.btn_weight:
                case R.id.btn_bmi:
                    value = minValue;
                    mBtnWeight.setText(value);

                    mapKey = "WEIGHT_TARGET";
                    double bmi = calculateWeightBMI(getActivity(), minKg);
                    mBtnBMI.setText(String.valueOf(bmi));
                    break;
            }
            // Autoboxed to an Integer, the same type initValue stores, so the equals check in
            // isModify compares like with like.
            mMap.put(mapKey, minKg);

        }
    };

    /**
     * Forwards to MedicalRecordUtils.calculateBmi, passing the weight in kg as a float.
     */
    public static double calculateWeightBMI(Context context, float weight) {
        return MedicalRecordUtils.calculateBmi(context, weight);
    }

    /**
     * Recomputes value3 as BMI from value1 for each body-weight record in the current demo or real
     * data set, and writes each record back.
     */
    public static void updateAllWeightBMI(Context context, MedicalRecordDao medicalRecordDao) {
        boolean isDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());
        List<MedicalRecord> records = medicalRecordDao.findMedicalRecordByMeasureType(String.valueOf(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue()), isDemo);

        for (MedicalRecord vo : records) {
            double bmi = MedicalRecordUtils.calculateBmi(context, (float) vo.getValue1());
            vo.setValue3(bmi);
            medicalRecordDao.updateMedicalRecordValue3(vo);
        }
    }


    /**
     * Uses the saved target if the key exists, otherwise the upper healthy weight for the saved
     * height.
     */
    public static int getWeightTarget(Context context) {
        int weight;
        // 72 kg is default value
        if (SharePreferencesUtils.checkSharedPreferencesKey(context, "WEIGHT_TARGET")) {
            weight = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "WEIGHT_TARGET", PreferenceDefaultValue.WEIGHT_TARGET);
        } else {
            weight = getUpperPerfectWeight(context);
        }
        return weight;
    }

    /**
     * Returns 24.9 × (height in metres)², rounded. For example, 170 cm gives 1.7² × 24.9 = 71.961,
     * which becomes 72.
     */
    public static int getUpperPerfectWeight(Context context) {
        int height = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", PreferenceDefaultValue.HEIGHT);
        return (int) MathUtils.round(Math.pow((height / 100.0), 2) * 24.9, 0);
    }

    /**
     * Returns 18.5 × (height in metres)², rounded. For example, 170 cm gives 2.89 × 18.5 = 53.465,
     * which becomes 53.
     */
    public static int getLowerPerfectWeight(Context context) {
        int height = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", PreferenceDefaultValue.HEIGHT);
        return (int) MathUtils.round(Math.pow((height / 100.0), 2) * 18.5, 0);
    }

    /**
     * Rebuilds mMap from preferences and pushes every value into the widgets. HEIGHT and
     * WEIGHT_TARGET are put into mMap before the radio groups are checked, because mRGUnitListener
     * reads them.
     */
    private void initValue() {

        mMap = new HashMap<String, Object>();

        // WEIGHT_UNIT "0" means kg and "1" means lb. The same number is used as the child index in
        // mRGUnit below, so the radio order must be kg, then lb.
        int unit = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", "0").toString());
        TDLinkEnum.WeightUnit weightUnit = TDLinkEnum.WeightUnit.kg;
        if (unit == 1) {
            weightUnit = TDLinkEnum.WeightUnit.lb;
        }

        String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TELEHEALTH_URL", "").toString();
        boolean isCustomUrl = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false).toString());
        boolean autoUpload = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "AUTO_UPLOAD", false).toString());
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());


        String firstName = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "FIRST_NAME", "").toString();
        String lastName = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_NAME", "").toString();
        // Gender is saved as the String "0" for male, but kept in mMap as the Integer 0 or 1.
        boolean isMale = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GENDER_TYPE", "0").toString().equals("0");
        int user_no = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "USER_NO", 0).toString());
        int age = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "AGE", 0).toString());

        int height = (int) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HEIGHT", PreferenceDefaultValue.HEIGHT);

        // The target weight is in kg, and the BMI shown is computed from that kg value.
        int weight = getWeightTarget(getActivity());
        double bmi = calculateWeightBMI(getActivity(), weight);
        mMap.put("WEIGHT_UNIT", String.valueOf(unit));
        mMap.put("TELEHEALTH_URL", teleHealthUrl);
        mMap.put("IS_CUSTOM_TELEHEALTH_URL", isCustomUrl ? "1" : "0");
        mMap.put("AUTO_UPLOAD", autoUpload ? "1" : "0");
        mMap.put("DEMO_MODE", isDemo ? "1" : "0");

        mMap.put("FIRST_NAME", firstName);
        mMap.put("LAST_NAME", lastName);
        mMap.put("GENDER_TYPE", isMale ? 0 : 1);

        mMap.put("USER_NO", user_no);
        mMap.put("AGE", age);

        mMap.put("HEIGHT", height);
        mMap.put("WEIGHT_TARGET", weight);

        // Fires the tab listener, because onStop left tab 1 unchecked, and so shows panel 1.
        mTab1.setChecked(true);
        mRGUnit.check(mRGUnit.getChildAt(unit).getId());
        mRGGender.check(mRGGender.getChildAt(isMale ? 0 : 1).getId());

        // RadioGroup.check does not call back when that button is already checked. So kg and male
        // are applied directly to fill the height, weight and gender values.
        if (unit == 0) {
            mRGUnitListener(mRGUnit, mRGUnit.getChildAt(unit).getId());
        }
        if (isMale) {
            mRGGenderListener(mRGGender, mRGGender.getChildAt(0).getId());
        }

        mSWUpload.setChecked(autoUpload);

        // Cleared first, then filled: a preset URL shows its site name, and a custom URL shows the
        // URL itself.
        mBtnTeleHealth.setText("");
        if (!isCustomUrl) {
            for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
                if (teleHealthUrl.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getUrl().toLowerCase(Locale.US))) {
                    mBtnTeleHealth.setText(teleHealthSystemUrl.getSiteName());
                    break;
                }
            }
        } else if (!TextUtils.isEmpty(teleHealthUrl)) {
            mBtnTeleHealth.setText(teleHealthUrl);
        }

        mSWUpload.setEnabled(mBtnTeleHealth.getText().length() > 0);

        mSWDemo.setChecked(isDemo);


        mAEtFName.setText(firstName);
        mAEtLName.setText(lastName);
        // Shows the user number with a "# P" prefix, so 3 becomes "# P3".
        mBtnUserNo.setText(String.format("# P%d", user_no));
        mBtnAge.setText(String.valueOf(age));
        // Formats the kg target in the chosen unit with the "###" pattern.
        mBtnWeight.setText(MedicalRecordUtils.getWeightValue(weight, weightUnit, this.getResources(), "###"));
        mBtnBMI.setText(String.valueOf(bmi));
    }

    /**
     * Clearing focus first commits any pending text edits through the focus listener. The switch
     * states are then copied into mMap, and each key is compared with the baseline in turn.
     * USER_NO is not compared.
     */
    public boolean isModify() {

        if (mBtnTeleHealth.isFocused()) {
            mBtnTeleHealth.clearFocus();
        }

        if (mAEtFName.isFocused()) {
            mAEtFName.clearFocus();
        }

        if (mAEtLName.isFocused()) {
            mAEtLName.clearFocus();
        }

        // For a custom URL, the field's current text replaces the stored URL if the two differ.
        if (mMap.get("IS_CUSTOM_TELEHEALTH_URL").equals("1") && !mMap.get("TELEHEALTH_URL").equals(mBtnTeleHealth.getText().toString())) {
            mMap.put("TELEHEALTH_URL", mBtnTeleHealth.getText().toString());
        }
        mMap.put("AUTO_UPLOAD", mSWUpload.isChecked() ? "1" : "0");
        mMap.put("AUTO_UPLOAD", mSWUpload.isChecked() ? "1" : "0");
        mMap.put("DEMO_MODE", mSWDemo.isChecked() ? "1" : "0");

        if (mMap == null) {
            if (mBackupMap != null)
                return true;
        } else {
            if (!mBackupMap.get("WEIGHT_UNIT").equals(mMap.get("WEIGHT_UNIT")))
                return true;

            if (!mBackupMap.get("TELEHEALTH_URL").equals(mMap.get("TELEHEALTH_URL")))
                return true;

            if (!mBackupMap.get("AUTO_UPLOAD").equals(mMap.get("AUTO_UPLOAD")))
                return true;

            if (!mBackupMap.get("IS_CUSTOM_TELEHEALTH_URL").equals(mMap.get("IS_CUSTOM_TELEHEALTH_URL")))
                return true;

            if (!mBackupMap.get("DEMO_MODE").equals(mMap.get("DEMO_MODE")))
                return true;

            if (!mBackupMap.get("FIRST_NAME").equals(mMap.get("FIRST_NAME")))
                return true;

            if (!mBackupMap.get("LAST_NAME").equals(mMap.get("LAST_NAME")))
                return true;

            if (!mBackupMap.get("GENDER_TYPE").equals(mMap.get("GENDER_TYPE")))
                return true;

            if (!mBackupMap.get("AGE").equals(mMap.get("AGE")))
                return true;

            if (!mBackupMap.get("HEIGHT").equals(mMap.get("HEIGHT")))
                return true;

            if (!mBackupMap.get("WEIGHT_TARGET").equals(mMap.get("WEIGHT_TARGET")))
                return true;
        }
        return false;

    }

    /**
     * Writes mMap to shared preferences, refreshes the baseline, recomputes record BMIs, and then
     * sends the unit and profile Strings and the Integer weight target to the settings service as
     * two separate maps.
     */
    private void saveValue() {


        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_UNIT", mMap.get("WEIGHT_UNIT").toString());

        // Compared against the old baseline, so this must run before the backupData call below. A
        // changed URL also resets LAST_UPLOAD_TIME to 0.
        if (!mMap.get("TELEHEALTH_URL").toString().equals(mBackupMap.get("TELEHEALTH_URL").toString())) {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_URL", mMap.get("TELEHEALTH_URL").toString());
        }
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AUTO_UPLOAD", mMap.get("AUTO_UPLOAD").equals("1"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", mMap.get("IS_CUSTOM_TELEHEALTH_URL").toString().equals("1"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEMO_MODE", mMap.get("DEMO_MODE").toString().equals("1"));

        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "FIRST_NAME", mMap.get("FIRST_NAME").toString());
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_NAME", mMap.get("LAST_NAME").toString());
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GENDER_TYPE", mMap.get("GENDER_TYPE").toString());

        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));

        // From this point isModify compares against the values just saved.
        backupData();

        updateAllWeightBMI(getActivity(), mMedicalRecordDao);

        // Update data to Database.

        HashMap<String, String> tmpMap = new HashMap<String, String>();
        tmpMap.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT").toString());

        tmpMap.put("FIRST_NAME", mMap.get("FIRST_NAME").toString());
        tmpMap.put("LAST_NAME", mMap.get("LAST_NAME").toString());
        tmpMap.put("GENDER_TYPE", mMap.get("GENDER_TYPE").toString());

        mSettingService.updateSettingConfig(tmpMap);

        HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>();
        tmpMap2.put("WEIGHT_TARGET", Integer.valueOf(mMap.get("WEIGHT_TARGET").toString()));

        mSettingService.updateSettingConfig(tmpMap2);
    }

    /**
     * Copies the values by reference. They are Strings and Integers, which cannot change, so later
     * puts into mMap leave the backup as it was. A null mMap gives a null backup.
     */
    private void backupData() {
        if (mMap != null) {
            mBackupMap = new HashMap<String, Object>();

            mBackupMap.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT"));
            mBackupMap.put("TELEHEALTH_URL", mMap.get("TELEHEALTH_URL"));
            mBackupMap.put("AUTO_UPLOAD", mMap.get("AUTO_UPLOAD"));
            mBackupMap.put("IS_CUSTOM_TELEHEALTH_URL", mMap.get("IS_CUSTOM_TELEHEALTH_URL"));
            mBackupMap.put("DEMO_MODE", mMap.get("DEMO_MODE"));

            mBackupMap.put("FIRST_NAME", mMap.get("FIRST_NAME"));
            mBackupMap.put("LAST_NAME", mMap.get("LAST_NAME"));
            mBackupMap.put("GENDER_TYPE", mMap.get("GENDER_TYPE"));
            mBackupMap.put("USER_NO", mMap.get("USER_NO"));
            mBackupMap.put("AGE", mMap.get("AGE"));
            mBackupMap.put("HEIGHT", mMap.get("HEIGHT"));
            mBackupMap.put("WEIGHT_TARGET", mMap.get("WEIGHT_TARGET"));
        } else {
            mBackupMap = null;
        }
    }


    /**
     * Stores the unit, shows the cm row for kg or the feet-and-inches row for lb, and shows the
     * height in both forms and the kg target in the chosen unit. A checkedId that is neither
     * button keeps the unit and the rows as they were and formats the weight as kg.
     */
    private void mRGUnitListener(RadioGroup group, int checkedId) {
        String value = "";
        TDLinkEnum.WeightUnit weightUnit = TDLinkEnum.WeightUnit.kg;
        HashMap<String, Integer> heightMap;

        switch (checkedId) {
            case R.id.rb_kg:
                value = "0";
                mMap.put("WEIGHT_UNIT", value);

                mLLHeight2.setVisibility(View.VISIBLE);
                mLLHeight1.setVisibility(View.GONE);
                mTvGoalUnit.setText(R.string.setting_kg);
                break;
            case R.id.rb_lb:
                value = "1";
                mMap.put("WEIGHT_UNIT", value);

                mLLHeight2.setVisibility(View.GONE);
                mLLHeight1.setVisibility(View.VISIBLE);
                weightUnit = TDLinkEnum.WeightUnit.lb;
                mTvGoalUnit.setText(R.string.setting_lb);
                break;
            default:
                break;
        }

        // Requires HEIGHT and WEIGHT_TARGET already in mMap; a missing key makes toString throw.
        int height = Integer.valueOf(mMap.get("HEIGHT").toString());

        heightMap = MathUtils.convertMetricToImperial(height);
        mBtnCm.setText(String.valueOf(height));
        mBtnFeet.setText(heightMap.get("FT").toString());
        mBtnInches.setText(heightMap.get("IN").toString());

        int weight = Integer.valueOf(mMap.get("WEIGHT_TARGET").toString());


        mBtnWeight.setText(MedicalRecordUtils.getWeightValue(weight, weightUnit, this.getResources(), "###"));

    }

    private void mRGGenderListener(RadioGroup group, int checkedId) {

        // Female is stored as 1, and any other ID as 0.
        if (checkedId == R.id.rb_female) {
            mMap.put("GENDER_TYPE", 1);
        } else {
            // Male
            mMap.put("GENDER_TYPE", 0);
        }
    }

    private void mBtnImportListener(View v) {
        // The current settings are saved before the import list opens.
        saveValue();
        ShowManualImportDialog();
    }

    private void mBtnPairBleListener(View v) {
        ShowMeterDialog();
    }

    /**
     * Clearing focus commits any custom URL being typed; the button's own click listener then
     * opens its wheel.
     */
    private void mBtnTeleServiceListener(View v) {

        if (mBtnTeleHealth.isFocused()) {
            mBtnTeleHealth.clearFocus();
        }

        mBtnTeleHealth.mOnClickListener.onClick(mBtnTeleHealth);

    }

    /**
     * First commits the typed URL, then clears the last upload time if the site changed, then
     * saves. The checks then run in order: an empty URL, then no body-weight records still to
     * upload, then a malformed URL. So the record check comes before the URL format check.
     */
    private void mBtnUploadListener(View v) {
        if (mBtnTeleHealth.isFocused()) {
            mBtnTeleHealth.clearFocus();
        }


        String message = "";
        TDLinkEnum.UploadParamErrorCode errorCode = TDLinkEnum.UploadParamErrorCode.NoError;
        // Must run before saveValue, which replaces the baseline URL this method compares against.
        updateTimeWhenUrlChanged();
        saveValue();

        String url = mMap.get("TELEHEALTH_URL").toString();


        if (TextUtils.isEmpty(url.trim())) {
            errorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
        } else {
            boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
            // Looks up body-weight records still to upload in the current demo or real data set;
            // an empty list stops the upload.
            List<Object[]> uploadRecords = mMedicalRecordDao.findNotUploadedMedicalRecord(String.valueOf(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue()), isDemo);

            if (uploadRecords.size() == 0) {
                errorCode = TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
            } else {

                if (!isValidURL(url)) {
                    errorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
                }
            }

        }


        switch (errorCode) {
            case UnknownURL:
                message = getActivity().getString(R.string.upload_message_url_is_empty);
                break;
            case InvalidURL:
                message = getActivity().getString(R.string.upload_message_url_error);
                break;
            case NoUploadRecord:
                message = getActivity().getString(R.string.upload_message_no_record_to_upload);
                break;
        }

        // With no error message the upload activity starts; otherwise the error dialog is shown
        // and LAST_UPLOAD_TIME is set to 0.
        if (TextUtils.isEmpty(message)) {
            Intent i = new Intent(getActivity(), UploadActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            getActivity().startActivity(i);
        } else {
            // Finds this fragment by the tag "FRAGMENT_SETTING", so the host must have added it
            // under that tag.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
            FragmentManager fm = fragment.getFragmentManager();

            android.support.v4.app.DialogFragment dialogFragment = AlertDialogFragment.newInstance(
                    getString(R.string.data_upload), message);
            dialogFragment.show(fm, "FRAGMENT_ALERT_DIALOG");

            // reset when upload failed
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);

        }

    }

    private void mTvAboutListener(View v) {
        // Each tap on the about text shows or hides the reset row.
        mLLReset.setVisibility(mLLReset.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private void mBtnResetListener(View v) {
        // The host must be MainActivity, because its ProcessDemo clears the demo data.
        MainActivity activity = (MainActivity) getActivity();
        ProcessDemo processDemo = activity.getProcessDemo();
        processDemo.clearDemoData(getActivity());
    }

    private void mBtnDemoListener(View v) {
        MainActivity activity = (MainActivity) getActivity();
        ProcessDemo processDemo = activity.getProcessDemo();
        processDemo.clearDemoData(getActivity());
        // Same as reset, and also sets DEMO_UPDATED_DATE to -1.
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEMO_UPDATED_DATE", -1L);
    }

    /**
     * Called when the service field loses focus. It makes the field non-focusable again, hides the
     * keypad, and stores the text as a custom URL. If the text is empty, auto-upload is turned off
     * in mMap, and the switch is unchecked and left disabled.
     */
    private void mETTeleServiceListener(AEditText ctrl, String text) {
        ctrl.setFocusable(false);
        ctrl.setFocusableInTouchMode(false);

        GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.INVISIBLE);

        String customUrl = ctrl.getText().toString();

        mMap.put("TELEHEALTH_URL", customUrl);
        mMap.put("IS_CUSTOM_TELEHEALTH_URL", "1");
        if (customUrl.length() > 0) {
            mSWUpload.setEnabled(true);
        } else {
            mMap.put("AUTO_UPLOAD", "0");
            mSWUpload.setEnabled(true);
            mSWUpload.setChecked(false);
            mSWUpload.setEnabled(false);
        }
    }

    private void mETFNameListener(AEditText ctrl, String text) {
        // Stores the first name field's text in mMap.
        ctrl.clearFocus();
        mMap.put("FIRST_NAME", text);
    }

    private void mETLNameListener(AEditText ctrl, String text) {
        // Stores the last name field's text in mMap.
        ctrl.clearFocus();
        mMap.put("LAST_NAME", text);
    }


    /**
     * Finds the site name for the baseline URL. If no site matches, or the field now shows a
     * different name (ignoring case), a non-zero LAST_UPLOAD_TIME is reset to 0. Example: baseline
     * site "A" with the field showing "A" keeps the time; showing "B" clears it; a baseline custom
     * URL matches no site and clears it.
     */
    private void updateTimeWhenUrlChanged() {
        String lastUploadUrl = mBackupMap.get("TELEHEALTH_URL").toString();
        String selUploadUrl = mBtnTeleHealth.getText().toString();

        long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L).toString());

        String lastUploadSiteName = "";

        for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
            if (lastUploadUrl.equalsIgnoreCase(teleHealthSystemUrl.getUrl())) {
                lastUploadSiteName = teleHealthSystemUrl.getSiteName();
                break;
            }
        }

        if (lastUploadSiteName.length() == 0 || !lastUploadSiteName.equalsIgnoreCase(selUploadUrl)) {
            if (lastUploadTime != 0L) {
                lastUploadTime = 0L;
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", lastUploadTime);
            }
        }
    }

    private boolean isValidURL(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        // Uses Android's WEB_URL pattern, which must match the whole string.
        return android.util.Patterns.WEB_URL.matcher(url).matches();
    }

    private void ShowManualImportDialog() {
        // Kept in a field so that onStop can dismiss it.
        listviewDialog = new ListViewDialog(getActivity());
        listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        listviewDialog.show();
    }

    private void ShowMeterDialog() {
        meterDialog = MeterPreferenceDialog.newInstance();

        // Shown through the child fragment manager, so it belongs to this fragment.
        meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
    }


    private String getCopyRightInformation() {
        Locale locale = getActivity().getResources().getConfiguration().locale;

        Calendar calendar = Calendar.getInstance();
        String text = String.format(getActivity().getString(R.string.copyright),
                DateUtils.getYearString(getActivity(), locale, calendar.getTime()), getCurrentVersionName(), getCurrentVersionCode());

        CharSequence styledText = Html.fromHtml(text);

        return styledText.toString();
    }

    public String getCurrentVersionName() {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Stays an empty string if the package cannot be found.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public int getCurrentVersionCode() {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        int version = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Stays -1 if the package cannot be found.
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }


    /**
     * Called by the host. The state says whether the user pressed back or picked a tab; for a tab,
     * param is the tag of the tab to switch to.
     */
    public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {

        if (isModify()) {
            showAlertDialog(state, getString(R.string.tab_setting), getString(R.string.saveandleave), param);
        } else {
            // Nothing changed, so the method leaves the page as if "no" had been answered.
            afterShowAlertDialog(state, R.string.no, param);
        }

    }

    /**
     * The dialog cannot be cancelled. "Yes" saves and leaves. "Cancel" stays on the page. "No"
     * leaves without writing to preferences.
     */
    private void showAlertDialog(final TDLinkEnum.LeavePageState state, String title, String message, final Object param) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveValue();
                        backupData();
                        afterShowAlertDialog(state, R.string.yes, param);
                        mAfterShowAlertDialogFlag = false;
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAfterShowAlertDialogFlag = false;
            }
        });

        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Takes the edited values as the baseline without saving them, so isModify stops
                // reporting changes; the next onStart reloads the saved values.
                backupData();
                afterShowAlertDialog(state, R.string.no, param);
                mAfterShowAlertDialogFlag = false;
            }
        });

        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    /**
     * For Back, the method pops the back stack. For Tab, a cancel result returns to the settings
     * tab; any other result pops the back stack and switches to the tab named by param, with the
     * flag raised only during that switch.
     */
    private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {
        switch (state) {
            case Back:
                getFragmentManager().popBackStack();
                break;
            case Tab:
                MainActivity activity = (MainActivity) getActivity();
                TabHost tabHost = activity.getTabBar();

                if (tabHost != null) {
                    if (clickedId == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                        break;
                    }

                    mAfterShowAlertDialogFlag = true;
                    getFragmentManager().popBackStack();
                    tabHost.setCurrentTabByTag(param.toString());
                    mAfterShowAlertDialogFlag = false;
                }

                break;
            default:
                break;
        }
    }

}
