/*
 * Gathers app-wide string keys for tabs, fragments and passed values, along with the
 * conf_value_type codes for the setting table, the gateway identity and the chart and demo tables.
 * Every field is static final, either a compile-time constant, an array or a list. Java copies
 * constant primitives and strings into the classes that read them, so every class that uses a
 * changed constant must be rebuilt. The demo weight arrays are parallel by index and cover the
 * 30-day span in DEMO_WEIGHT_RECORD_DAYS.
 */
package com.cyrobex.tdlink.ws.constant;

import java.util.Arrays;
import java.util.List;

public class TDLinkConst {

    /**
     * Because this is a compile-time false, any if (DEBUG) block never runs, and turning it on
     * needs a rebuild of every class that reads it.
     */
    public static final boolean DEBUG = false; // remember setting before release!!

    public static final String TAB_HOME = "TAB_HOME";
    public static final String TAB_PROGRESS = "TAB_PROGRESS";
    public static final String TAB_DIARY = "TAB_DIARY";
    public static final String TAB_SETTING = "TAB_SETTING";
    public static final String FB_LOGOUT = "FB_LOGOUT";
    /**
     * The signature permission the app's own receivers ask of a broadcast's sender.
     */
    public static final String BROADCAST_PERMISSION = "com.cyrobex.tdlink.ws.permission.BROADCAST";
    public static final String FB_SEND_IMG = "FB_SEND_IMG";
    public static final String FB_SEND_MSG = "FB_SEND_MSG";
    public static final String SINGLERECORD_PNG = "SingleRecord.png";
    public static final String WIDTH = "WIDTH";
    /**
     * This string equals PreferenceKey.HEIGHT, so if both are used as keys in one map or bundle,
     * their values collide.
     */
    public static final String HEIGHT = "HEIGHT";
    public static final String SCREEN_WIDTH = "SCREEN_WIDTH";
    public static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";

    public static final String TARGET_TYPE = "TARGET_TYPE";
    public static final String LEFT = "LEFT";
    public static final String TOP = "TOP";
    public static final String TITLE = "TITLE";
    public static final String TARGET_VALUE_KEY = "TARGET_VALUE_KEY";
    public static final String MEDICAL_RECORD_ID = "MEDICAL_RECORD_ID";
    public static final String CLICK_TARGET_RES_ID = "CLICK_TARGET_RES_ID";

    public static final String METER_MAC_ADDRESS = "METER_MAC_ADDRESS";

    // setting.conf_value_type
    public static final int SETTING_CONF_VALUE_TYPE_INT = 0; // INT_VALUE
    /**
     * These four codes are the conf_value_type values of the setting table, and each code picks
     * the column that holds the value: 0 uses conf_int_value, 1 conf_str_value, 2 conf_ft_value
     * and 3 conf_byte_value. DEFAULT_SETTING_SQL writes the literals 0 and 1 rather than these
     * names, so renumbering the codes would leave the default rows tagged with the wrong type.
     */
    public static final int SETTING_CONF_VALUE_TYPE_STRING = 1; // STR_VALUE
    public static final int SETTING_CONF_VALUE_TYPE_FLOAT = 2; // FLOAT_VALUE
    public static final int SETTING_CONF_VALUE_TYPE_BYTE = 3; // BYTE_VALUE

    /**
     * Fragment tags: each string equals its field name, and no two are the same.
     */
    public static final String FRAGMENT_PROCESS_DIALOG = "FRAGMENT_PROCESS_DIALOG";
    public static final String FRAGMENT_ALERT_DIALOG = "FRAGMENT_ALERT_DIALOG";
    public static final String FRAGMENT_HOME = "FRAGMENT_HOME";
    public static final String FRAGMENT_PROGRESS = "FRAGMENT_PROGRESS";
    public static final String FRAGMENT_DIARY_HOME = "FRAGMENT_DIARY_HOME";
    public static final String FRAGMENT_SETTING = "FRAGMENT_SETTING";
    public static final String FRAGMENT_MANUAL_IMPORT_DIALOG = "FRAGMENT_MANUAL_IMPORT_DIALOG";
    public static final String FRAGMENT_MEDICAL_RECORD_DIALOG = "FRAGMENT_MEDICAL_RECORD_DIALOG";
    public static final String FRAGMENT_DATE_PICKER_DIALOG = "FRAGMENT_DATE_PICKER_DIALOG";
    public static final String FRAGMENT_NO_DATA = "FRAGMENT_NO_DATA";
    public static final String FRAGMENT_DIARY_STACK = "FRAGMENT_DIARY_STACK";
    public static final String FRAGMENT_DIARY_EDIT = "FRAGMENT_DIARY_EDIT";
    public static final String FRAGMENT_FAQ_DIALOG = "FRAGMENT_FAQ_DIALOG";
    public static final String FRAGMENT_UPLOAD_DIALOG = "FRAGMENT_UPLOAD_DIALOG";
    public static final String FRAGMENT_BP_MORE_BUTTON_DIALOG = "FRAGMENT_BP_MORE_BUTTON_DIALOG";
    public static final String FRAGMENT_SETTING_METER = "FRAGMENT_SETTING_METER";
    public static final String FRAGMENT_START_DIALOG = "FRAGMENT_START_DIALOG";
    public static final String FRAGMENT_IMPORT_DIALOG = "FRAGMENT_IMPORT_DIALOG";

    public static final String SCALE_DAY = "SCALE_DAY";
    public static final String TELE_HEALTH_SYSTEM_URL = "TELE_HEALTH_SYSTEM_URL";
    public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
    public static final String URL = "URL";

    public static final String UPLOAD_RECORD_SIZE = "UPLOAD_RECORD_SIZE";
    public static final String UPLOAD_RECORDS = "UPLOAD_RECORDS";
    public static final String MESSAGE = "MESSAGE";
    public static final String IN = "IN";
    public static final String FT = "FT";
    public static final String IS_KNV = "IS_KNV";

    ////////////////////////////////////////
    public static final String GATEWAY_TYPE = "GATEWAY_TYPE";
    /**
     * GATEWAY_TYPE and GATEWAY_ID are key names, and the two _VALUE constants are their fixed
     * values, identical on every install; nothing here derives the ID from the device.
     */
    public static final String GATEWAY_TYPE_VALUE = "TDLink";
    public static final String GATEWAY_ID = "GATEWAY_ID";
    public static final String GATEWAY_ID_VALUE = "1122334455667788";
    ////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // Y-Axis Label
    public static final int[] SYS_AXIS_LABEL = new int[] {90, 120, 140, 160};
    /**
     * Four blood pressure gridline values per axis. The lowest of each, 90 systolic and 60
     * diastolic, equal SYS_TARGET_LOW and DIA_TARGET_LOW in PreferenceDefaultValue.
     */
    public static final int[] DIA_AXIS_LABEL = new int[] {60, 80, 90, 100};
    ////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // for demo weight data
    public static final int DEMO_WEIGHT_RECORD_DAYS = 30;
    /**
     * Entry i gives the day of demo record i. Each day from 1 to 30 appears twice, which makes 60
     * records, and DEMO_WEIGHT_TIMES, DEMO_WEIGHT_VALUES and DEMO_BMI_VALUES each hold 60 entries
     * in the same order. The two records of a day are a morning reading and a late evening
     * reading.
     */
    public static final int[] DEMO_WEIGHT_DAYS = new int[] {1,1, 2,2, 3,3, 4,4, 5,5, 6,6, 7,7, 8,8, 9,9, 10,10, 11,11, 12,12, 13,13, 14,14,
            15,15,16,16,17,17,18,18,19,19,20,20,21,21,22,22,23,23,24,24,25,25,26,26,27,27,28,28,29,29,30,30};
    /**
     * Index 2k is the morning time and index 2k+1 the evening time of day k+1. For example,
     * indexes 0 and 1 are day 1 at 07:13:00 and 23:15:00, with weights 75.2 and 75.6 and BMI
     * values 26.0 and 26.2. Adding or dropping one entry in any of the four arrays shifts every
     * later record to the wrong time or value.
     */
    public static final String[] DEMO_WEIGHT_TIMES = new String[] {"07:13:00","23:15:00","06:59:00","23:01:00","06:56:00","22:57:00","07:21:00","23:07:00","07:16:00","23:03:00",//1~5
            "07:22:00","23:11:00","07:13:00","23:14:00","07:29:00","22:52:00","07:03:00","22:58:00","06:54:00","22:52:00",//6~10
            "06:51:00","23:01:00","06:58:00","23:23:00","07:25:00","23:11:00","07:13:00","22:57:00","07:02:00","22:54:00",//11~15
            "07:18:00","22:55:00","06:58:00","23:02:00","06:56:00","23:11:00","07:05:00","23:08:00","07:11:00","23:15:00",//16~20
            "07:24:00","23:22:00","07:31:00","23:03:00","07:15:00","22:59:00","06:54:00","23:01:00","07:03:00","22:57:00",//21~25
            "07:22:00","23:01:00","07:14:00","22:58:00","07:18:00","23:05:00","07:01:00","23:22:00","06:57:00","22:56:00"};//26~30

    // base data
    public static final float[] DEMO_WEIGHT_VALUES = new float[] {75.2f,75.6f, 75.1f,75.9f, 75.3f,75.8f, 75.4f,75.8f, 75.2f,75.8f,
            75.2f,75.7f, 75.0f,75.4f, 74.8f,75.1f, 74.5f,75.2f, 74.7f,75.0f,
            74.3f,74.9f, 74.2f,74.7f, 73.9f,74.3f, 73.6f,74.1f, 73.5f,74.1f,
            73.6f,73.9f, 73.1f,73.6f, 72.7f,73.2f, 72.9f,73.4f, 72.8f,73.0f,
            72.5f,73.0f, 72.4f,73.2f, 72.8f,73.8f, 73.0f,73.6f, 73.1f,73.9f,
            73.3f,73.7f, 73.0f,73.4f, 72.8f,73.3f, 72.6f,72.9f, 72.1f,72.7f};

    // base data
    public static final float[] DEMO_BMI_VALUES = new float[] {26.0f,26.2f, 26.0f,26.3f, 26.1f,26.2f, 26.1f,26.2f, 26.0f,26.2f,
            26.0f,26.2f, 26.0f,26.1f, 25.9f,26.0f, 25.8f,26.0f, 25.8f,26.0f,
            25.7f,25.9f, 25.7f,25.8f, 25.6f,25.7f, 25.5f,25.6f, 25.4f,25.6f,
            25.5f,25.6f, 25.3f,25.5f, 25.2f,25.3f, 25.2f,25.4f, 25.2f,25.3f,
            25.1f,25.3f, 25.1f,25.3f, 25.2f,25.5f, 25.3f,25.5f, 25.3f,25.6f,
            25.4f,25.5f, 25.3f,25.4f, 25.2f,25.4f, 25.1f,25.2f, 24.9f,25.2f};

    // Weight Trend Chart Y-Axis Label
    public static final List<String[]> WeightTrendChartYAxis = Arrays.asList(
            // kg
            new String[] {"55","50","45","40","35","30","25","20","15","10","5","0"},
            new String[] {"60","55","50","45","40","35","30","25","20","15","10","5"},
            new String[] {"65","60","55","50","45","40","35","30","25","20","15","10"},
            new String[] {"70","65","60","55","50","45","40","35","30","25","20","15"}
    );

    ////////////////////////////////////////////////////////////////////////
    public static final String BLUETOOTH_STACK_FAIL = "BLUETOOTH_STACK_FAIL";

    public static final String IMPORT_LAST_STATE = "IMPORT_LAST_STATE";
    public static final String UPLOAD_LAST_STATE = "UPLOAD_LAST_STATE";
    ////////////////////////////////////////////////////////////////////////

    public static final String START_IMPORT_BY_LISTEN_MODE = "START_IMPORT_BY_LISTEN_MODE";
    public static final String BACK_FROM_IMPORT_ACTIVITY = "BACK_FROM_IMPORT_ACTIVITY";
    public static final String BACK_FROM_UPLOAD_ACTIVITY = "BACK_FROM_UPLOAD_ACTIVITY";

    public static final String BLE_MODE = "BLE_MODE";

    /**
     * Brand names are lowercase, so a case-sensitive comparison against a brand string matches
     * only when that string is lowercase too.
     */
    public static final String BRAND_SONY = "sony";
    public static final String BRAND_HTC = "htc";
    public static final String BRAND_SAMSUNG = "samsung";
}
