/*
 * Gives the default value for each user preference, and every field except IS_DIFF_PROFILE has a
 * key of the same name in PreferenceKey. HEIGHT, GENDER_TYPE and WEIGHT_UNIT are also written into
 * the setting table by DbConst.DEFAULT_SETTING_SQL.
 */
package com.cyrobex.tdlink.ws.constant;

public class PreferenceDefaultValue {

    public static final int AGE = 0;
    public static final int HEIGHT = 170;
    /**
     * The gender and unit defaults are strings, not ints; GENDER_TYPE and WEIGHT_UNIT are the text
     * that DEFAULT_SETTING_SQL stores in conf_str_value.
     */
    public static final String GENDER_TYPE = "0";
    public static final String GLUCOSE_UNIT = "0";
    public static final String WEIGHT_UNIT = "0";
    public static final String PRESSURE_UNIT = "0";
    public static final int WEIGHT_TARGET = 72;

    /**
     * The target bounds are boxed Integer, so compare them with equals or unbox them first,
     * because == tests identity.
     */
    public static final Integer AC_TARGET_LOW = 70;
    public static final Integer AC_TARGET_HIGH = 100;
    public static final Integer PC_TARGET_LOW = 70;
    public static final Integer PC_TARGET_HIGH = 140;
    public static final Integer GEN_TARGET_LOW = 70;
    public static final Integer GEN_TARGET_HIGH = 100;

    public static final Integer SYS_TARGET_LOW = 90;
    public static final Integer SYS_TARGET_HIGH = 119;
    public static final Integer DIA_TARGET_LOW = 60;
    public static final Integer DIA_TARGET_HIGH = 79;

    public static final Integer BIRTHDAY_YEAR = 1978;
    public static final Integer BIRTHDAY_MONTH = 0;
    public static final Integer BIRTHDAY_DAY = 20;

    public static final boolean AUTO_UPLOAD = false;
    public static final boolean IS_DIFF_PROFILE = true;
    public static final boolean DEMO_MODE = false;
    public static final boolean NEED_INIT = true;

    public static final int USER_NO = 0;

    public static final boolean IS_CUSTOM_TELEHEALTH_URL = false;
    public static final String TELEHEALTH_URL = "";
}
