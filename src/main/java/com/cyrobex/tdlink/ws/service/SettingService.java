/*
 * Holds the app's settings, demo weight records and telehealth site list, with each data access
 * routed through one DAO per table, all built on a single SQLiteDatabase. Settings move both ways
 * between SharedPreferences and the settings table. updateSettingConfig writes preference values
 * as typed rows, and updateSettingConfigToPreference reads chosen rows back into preferences. Demo
 * generation reads two stored timestamps to work out where in a repeating 30-day weight pattern to
 * resume and how many days to fill. It then inserts one batch of BodyWeight records ending today.
 */
package com.cyrobex.tdlink.ws.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.constant.DbConst;
import com.cyrobex.tdlink.ws.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.ws.constant.TDLinkConst;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.ws.dao.MeterProfileDao;
import com.cyrobex.tdlink.ws.dao.SettingDao;
import com.cyrobex.tdlink.ws.dao.TeleHealthSystemURLDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.model.Setting;
import com.cyrobex.tdlink.ws.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingService {
	/**
	 * Shared instance handed out by newInstance; once set, later calls return it and ignore their
	 * db and isDemo arguments.
	 */
	private static SettingService sSettingService;
	private SettingDao mSettingDao;
	private MedicalRecordNoteDao mMedicalRecordNoteDao;
	private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
	private MeterProfileDao mMeterProfileDao;
	
	private MedicalRecordDao mMedicalRecordDao;
	/**
	 * Set by createDemoData and clearDemoData; insertWeightDemoRecord reads it for the BMI
	 * calculation, so it must be assigned before records are built.
	 */
	private Context mContext;

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance.
	 */
	public static synchronized SettingService newInstance(SQLiteDatabase db, boolean isDemo){
		if(sSettingService == null){
			sSettingService = new SettingService(db, isDemo);
		}
		return sSettingService;
	}
	
	public SettingService(SQLiteDatabase db, boolean isDemo) {
    	mSettingDao = new SettingDao(db);
		mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
		mMedicalRecordDao = new MedicalRecordDao(db);
		mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
		mMeterProfileDao = new MeterProfileDao(db, isDemo);
	}

	/**
	 * mContext is assigned first because insertWeightDemoRecord uses it indirectly through
	 * calculateBmi.
	 */
	public void createDemoData(Context context){
		mContext = context;
		
		// Check whether demo data has been created before
		boolean isCreatedDemo = isCreatedDemo(mContext);
		// Get demo data insert position and days
		int[] startPosAndDays= getInsertDemoStartPos(context);
		
		insertWeightDemoRecord(startPosAndDays[0], startPosAndDays[1], isCreatedDemo);
	}
	
	public void clearDemoData(Context context, boolean isDemo){
		mContext = context;
		// delete medical records, medical notes and meter profiles.
		mMedicalRecordNoteDao.deleteAllRecord(isDemo);
		mMedicalRecordDao.deleteAllRecord(isDemo);
		mMeterProfileDao.deleteAll(isDemo);
	}

	private boolean isCreatedDemo(Context context) {
		// The preference is read with a long default of -1 and parsed back from its string form;
		// -1 is taken to mean no demo update has been recorded.
		long millis = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", (long) -1).toString());
		return (millis == -1) ? false : true;
	}

	/**
	 * Returns {start position, day count}; the position is the 1..30 slot in the demo pattern for
	 * the first day to generate, and the count is how many days the caller fills.
	 */
	private int[] getInsertDemoStartPos(Context context) {
		int []rtn_num = new int[2];

		Calendar updatedCal = Calendar.getInstance();
		Calendar createCal = Calendar.getInstance();
		Calendar currentCal = Calendar.getInstance();

		// check if updated date exist
		long millis = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", (long) -1).toString());
		// With no recorded update, the base date falls back to 30 days before now.
		if (millis == -1)
			updatedCal.add(Calendar.DAY_OF_MONTH, -30);
		else {
			updatedCal.setTimeInMillis(millis);
		}

		millis = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_CREATE_DATE", (long) -1).toString());
		createCal.setTimeInMillis(millis);

		// Start position within the 30-day demo cycle (1..30)
		rtn_num[0] = (int) ((DateUtils.calculateDifferenceDays(createCal.getTime(), updatedCal.getTime())-1)%30) + 1;
		// Number of days to add
		rtn_num[1] = (int) (DateUtils.calculateDifferenceDays(updatedCal.getTime(), currentCal.getTime())-1);
		// When the computed count is zero but the day of month of the last update is still behind
		// today's, one day is filled anyway.
		if(rtn_num[1] == 0 && updatedCal.get(Calendar.DAY_OF_MONTH) < currentCal.get(Calendar.DAY_OF_MONTH))
			rtn_num[1] = 1;
		return rtn_num;
	}

	public int findMedicalRecordCount(final boolean isDemo) {
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
	}

	/**
	 * Unlike clearDemoData, this clears notes without the isDemo filter and also removes every
	 * stored setting.
	 */
	public void resetDataBase(Context context, final boolean isDemo) {
		mMedicalRecordNoteDao.deleteAll();
		mMedicalRecordDao.deleteAllRecord(isDemo);
		mMeterProfileDao.deleteAll(isDemo);
		mSettingDao.deleteAll();
	}

	/**
	 * Builds records for the days from addCnt-1 days ago up to today, oldest first, and inserts
	 * them in one batch. A count of zero or less inserts an empty list.
	 */
	private void insertWeightDemoRecord(int startPos, int addCnt, boolean isCreatedDemo) {
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
		int len = TDLinkConst.DEMO_WEIGHT_DAYS.length;

		for (int days = addCnt-1; days >= 0; days--)
		{
			for (int i = 0; i < len; i++) {
				// The early break below assumes DEMO_WEIGHT_DAYS is sorted ascending, so entries
				// for one position sit together before larger ones.
				if (TDLinkConst.DEMO_WEIGHT_DAYS[i] == startPos) {
					MedicalRecord medicalRecord = new MedicalRecord();

					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -days);
					String time = TDLinkConst.DEMO_WEIGHT_TIMES[i];
					// Each time string is read by fixed offsets as HH:mm:ss, so every entry must
					// use exactly that two-digit layout.
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
					calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
					calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
					calendar.set(Calendar.MILLISECOND, 0);

					medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());
					medicalRecord.setMeasureDateTime(calendar.getTimeInMillis());
					medicalRecord.setValue1(TDLinkConst.DEMO_WEIGHT_VALUES[i]);
					medicalRecord.setValue2(0.0);
					// Value3 holds the BMI derived from the demo weight, while value2 and value4
					// are zeroed.
					medicalRecord.setValue3(MedicalRecordUtils.calculateBmi(mContext, TDLinkConst.DEMO_WEIGHT_VALUES[i]));
					medicalRecord.setValue4(0);
					medicalRecord.setMeterProfileId(0);
					medicalRecord.setRecStatus(1);
					medicalRecord.setIsDemo(1);
					medicalRecords.add(medicalRecord);
				} else if (TDLinkConst.DEMO_WEIGHT_DAYS[i] > startPos)
					break;
			}

			// Record insert day +1 each day
			startPos = (startPos + 1) % 30;
			// Wrapping keeps positions in 1..30: position 30 becomes 31 % 30 = 1, and position 29
			// becomes 0, which maps back to 30.
			if (startPos == 0) // positions run from 1 to 30
				startPos = 30;
		}
        mMedicalRecordDao.insertMedicalRecords(medicalRecords);
	}
	
	/**
	 * From SharedPreference to DB
	 * @param updateSharedPreferenceMap
	 */
	public void updateSettingConfig(Map<String, ?> updateSharedPreferenceMap){
		List<Setting> settings = new ArrayList<Setting>();
		// Boolean values are stored as int 1 or 0. Values of any other type, null included, still
		// add a Setting that carries only the name.
		for(String key:updateSharedPreferenceMap.keySet()){
			Object object = updateSharedPreferenceMap.get(key);
			Setting setting = new Setting();
			setting.setConfName(key);
			
			if (object instanceof Boolean) {
				setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_INT);
				setting.setConfIntValue(((boolean)object) ? 1 : 0);
			} else if(object instanceof Integer){
				setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_INT);
				setting.setConfIntValue((int)object);
			} else if(object instanceof String){
				setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING);
				setting.setConfStrValue((String)object);
			} else if (object instanceof Float) {
				setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT);
				setting.setConfFtValue((float)object);
			}
			settings.add(setting);
		}
		mSettingDao.updateSetting(settings);
	}
	
	/**
	 * From DB to SharedPreference
	 * @param context
	 */
	public void updateSettingConfigToPreference(Context context){
		
		// Keys are read in two passes because findSettings reads one value column per call: first
		// as strings, then as ints.
		List<String> keys = new ArrayList<String>();
		//read GenderType, WeightUnit, FirstName and LastName from DB
		keys.add("GENDER_TYPE");
		keys.add("WEIGHT_UNIT");
		keys.add("FIRST_NAME");
		keys.add("LAST_NAME");
		Map<String, Object> tmpMap = findSettings(keys, TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING);
		
		SharePreferencesUtils.setValueToSharedPreferences(context, "GENDER_TYPE", tmpMap.get("GENDER_TYPE"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_UNIT", tmpMap.get("WEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "FIRST_NAME", tmpMap.get("FIRST_NAME"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "LAST_NAME", tmpMap.get("LAST_NAME"));

		//read UserNo and Age and Height and WeightTarget from DB
		keys.clear();
		keys.add("USER_NO");
		keys.add("AGE");
		keys.add("HEIGHT");
		keys.add("WEIGHT_TARGET");

        // tmpMap is replaced by the next lookup right after, so clearing it only empties the
        // earlier result.
        tmpMap.clear();
		tmpMap = findSettings(keys, TDLinkConst.SETTING_CONF_VALUE_TYPE_INT);
		
		SharePreferencesUtils.setValueToSharedPreferences(context, "USER_NO", tmpMap.get("USER_NO"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "AGE", tmpMap.get("AGE"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "HEIGHT", tmpMap.get("HEIGHT"));

		// A missing target writes the default, a positive one is copied, and a zero or negative
		// stored value leaves the preference unchanged.
		if(tmpMap.get("WEIGHT_TARGET") == null)
			SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_TARGET", PreferenceDefaultValue.WEIGHT_TARGET);
		else if(Float.valueOf(tmpMap.get("WEIGHT_TARGET").toString()) > 0.0f)
			SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_TARGET", tmpMap.get("WEIGHT_TARGET"));
	}

	/**
	 * Maps each row to the column matching its own value type; a row with an unrecognised type is
	 * stored with a bare Object placeholder. With duplicate names, the row read last wins.
	 */
	public Map<String, Object> findAllSettingAndUserProfileConfig(){
		
		List<Setting> settings = mSettingDao.findAllSetting();
		
		Map<String, Object> sharedPreferencesMap = new HashMap<String, Object>();
		
		for(Setting setting:settings){
			Object o = new Object();
			switch (setting.getConfValueType()){
				case TDLinkConst.SETTING_CONF_VALUE_TYPE_INT:
					o = setting.getConfIntValue();
					break;
				case TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING:
					o = setting.getConfStrValue();
					break;
				case TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT:
					o = setting.getConfFtValue();
					break;
				case TDLinkConst.SETTING_CONF_VALUE_TYPE_BYTE:
					o = setting.getConfByteValue();
					break;
			}
			sharedPreferencesMap.put(setting.getConfName(), o);
		}
		return sharedPreferencesMap;
	}

	/**
	 * Loads every setting and filters in memory by name; config_type picks which value column is
	 * read for all matches, and -1 uses each row's own type. For example, WEIGHT_TARGET read with
	 * the INT type returns its int column. Names not found are simply absent from the map.
	 */
	public Map<String, Object> findSettings(List<String> keys, int config_type){
		
		List<Setting> settings = mSettingDao.findAllSetting();
		
		Map<String, Object> sharedPreferencesMap = new HashMap<String, Object>();
		
		for(Setting setting:settings){
			if(keys.contains(setting.getConfName())){
				
				// -1 means use each setting's own value type
				int valueType = config_type;
				if(config_type == -1)
					valueType = setting.getConfValueType();
					
				Object o = new Object();
				switch (valueType){
					case TDLinkConst.SETTING_CONF_VALUE_TYPE_INT:
						o = setting.getConfIntValue();
						break;
					case TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING:
						o = setting.getConfStrValue();
						break;
					case TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT:
						o = setting.getConfFtValue();
						break;
					case TDLinkConst.SETTING_CONF_VALUE_TYPE_BYTE:
						o = setting.getConfByteValue();
						break;
				}
				sharedPreferencesMap.put(setting.getConfName(), o);
			}
		}
		return sharedPreferencesMap;
	}
	
    /**
     * Get the telehealth system list only for CyroBex.
     *
     * @return TeleHealthSystemUrl entity list.
	 */
	public List<TeleHealthSystemUrl> findCyroBexTeleHealthServiceList(Context context) {

        final Locale locale = context.getResources().getConfiguration().locale;

		// Iterator removal is used so entries can be dropped while walking the list.
		List<TeleHealthSystemUrl> teleHealthSystemUrls = mTeleHealthSystemURLDao.findTeleHealthInfo();
		for (Iterator<TeleHealthSystemUrl> iterator = teleHealthSystemUrls.iterator(); iterator.hasNext();) {
			TeleHealthSystemUrl teleHealthSystemUrl = iterator.next();
			// Both sides are lowercased with Locale.US so the match ignores case and does not
			// depend on the device locale.
			String siteName = teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US);

            // Entries at indices 2 and 3 of the site-name table are always dropped.
            if (DbConst.TELE_HEALTH_SITE_NAMES[2].toLowerCase(Locale.US).equals(siteName) ||
                DbConst.TELE_HEALTH_SITE_NAMES[3].toLowerCase(Locale.US).equals(siteName)) {
                iterator.remove();
            }

            // Entries at indices 5 to 7 are kept only when the device locale equals Locale.TAIWAN
            // exactly; any other locale, including other Chinese ones, removes them.
            if (!locale.equals(Locale.TAIWAN) &&
                (DbConst.TELE_HEALTH_SITE_NAMES[5].toLowerCase(Locale.US).equals(siteName) ||
                DbConst.TELE_HEALTH_SITE_NAMES[6].toLowerCase(Locale.US).equals(siteName) ||
                DbConst.TELE_HEALTH_SITE_NAMES[7].toLowerCase(Locale.US).equals(siteName))) {
                iterator.remove();
            }
		}
		return teleHealthSystemUrls;
	}
}
