/*
 * Names the keys under which user preferences are stored, and each string equals its field name.
 * Many of these keys have a default of the same name in PreferenceDefaultValue. HEIGHT,
 * GENDER_TYPE, WEIGHT_UNIT and WEIGHT_TARGET also appear as conf_name values in
 * DbConst.DEFAULT_SETTING_SQL, so renaming one of those strings means changing that SQL as well.
 */
package com.cyrobex.tdlink.ws.constant;

public class PreferenceKey {
    public static final String USER_NO = "USER_NO";
    public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";
    public static final String AGE = "AGE";
    public static final String HEIGHT = "HEIGHT";
    public static final String GENDER_TYPE = "GENDER_TYPE";

    public static final String GLUCOSE_UNIT = "GLUCOSE_UNIT";
    public static final String WEIGHT_UNIT = "WEIGHT_UNIT";
    public static final String PRESSURE_UNIT = "PRESSURE_UNIT";

    public static final String BODY_FAT = "BODY_FAT";
    public static final String WEIGHT_TARGET = "WEIGHT_TARGET";

    public static final String AC_TARGET_LOW = "AC_TARGET_LOW";
    public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";
    public static final String PC_TARGET_LOW = "PC_TARGET_LOW";
    public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";
    public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";
    public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";

    public static final String SYS_TARGET_LOW = "SYS_TARGET_LOW";
    public static final String SYS_TARGET_HIGH = "SYS_TARGET_HIGH";
    public static final String DIA_TARGET_LOW = "DIA_TARGET_LOW";
    public static final String DIA_TARGET_HIGH = "DIA_TARGET_HIGH";

    public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
    public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
    public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";

    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";

    public static final String AUTO_UPLOAD = "AUTO_UPLOAD";
    public static final String DEMO_MODE = "DEMO_MODE";
    public static final String SEND_CSV_FILE = "SEND_CSV_FILE";
    public static final String SEND_TREND_CHART_FILE = "SEND_TREND_CHART_FILE";
    public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
    public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";
    /**
     * This constant and the next are prefixes, not whole keys. For a meter type named BG1 they
     * give BLE_PAIRED_METER_ADDR_BG1 and BLE_PAIRED_METER_NAME_BG1, so each paired type keeps its
     * address and its name under separate keys.
     */
    public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_"; // 為了要存meter_type,後面用enum name接成key
    public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_"; // ex:BLE_PAIRED_METER_NAME_BG1

    public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";
    public static final String NEED_INIT = "NEED_INIT"; //for first use ws app
    public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";
    /**
     * This string equals TDLinkConst.TELEHEALTH_URL, and HEIGHT equals TDLinkConst.HEIGHT, so the
     * two classes' constants are interchangeable as key strings.
     */
    public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
}
