/*
 * Holds the SQL schema, the default setting rows and the per-site tele-health upload tables for
 * the app's local database file. Each of the six CREATE statements uses IF NOT EXISTS, so running
 * them against a database that already has the tables leaves those tables unchanged. The setting
 * rows take three of their values from PreferenceDefaultValue. Each setting row is tagged with a
 * conf_value_type code that matches the SETTING_CONF_VALUE_TYPE constants in TDLinkConst. The four
 * TELE_HEALTH lists are parallel and are read with one site index.
 */
package com.cyrobex.tdlink.ws.constant;

import java.util.Arrays;
import java.util.List;

public class DbConst {
    public static final String DATABASE_NAME = "iFORA_WS.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Each element is one complete statement, and each table has an AUTOINCREMENT _id key.
     * medical_record.meter_profile_id and medical_record_note.medical_record_id hold another row's
     * _id, but no FOREIGN KEY is declared, so the database does not check these values and does
     * not remove dependent rows when their parent row is deleted. device_mac is UNIQUE in both
     * profile tables, so inserting a second row with the same MAC fails. meter_profile and
     * demo_meter_profile share one column layout, and isdemo marks demo rows in the record and
     * note tables.
     */
    public static final String[] CREATE_TABLES_SQL = new String[] {
            // rec_status: 0:正常  1:已刪除
            " CREATE TABLE IF NOT EXISTS medical_record ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_type INTEGER          NOT NULL DEFAULT 0,                        m_datetime INTEGER          NOT NULL,                                  value_1 REAL             NOT NULL DEFAULT 0,                        value_2 REAL             NOT NULL DEFAULT 0,                        value_3 REAL             NOT NULL DEFAULT 0,                        value_4 REAL             NOT NULL DEFAULT 0,                        value_5 REAL             DEFAULT 0,                                 measure_slot INTEGER,                                                    meter_profile_id INTEGER          NOT NULL,                                  raw_data TEXT,                                                       rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   isdemo INTEGER          NOT NULL DEFAULT 0 );                      ",
            // value需要視情況變換欄位, 0: int_value 1:str_value 2:float_value 3:byte_value
            " CREATE TABLE IF NOT EXISTS setting ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, conf_name TEXT             NOT NULL UNIQUE,                           conf_value_type INTEGER          NOT NULL,                                  conf_int_value INTEGER,                                                    conf_str_value TEXT,                                                       conf_ft_value REAL,                                                       conf_byte_value BLOB );                                                     ",
            " CREATE TABLE IF NOT EXISTS meter_profile ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT             NOT NULL,                                  device_id TEXT             NOT NULL,                                  device_mac TEXT             NOT NULL UNIQUE,                           last_import BLOB );                                                     ",
            " CREATE TABLE IF NOT EXISTS demo_meter_profile ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT             NOT NULL,                                  device_id TEXT             NOT NULL,                                  device_mac TEXT             NOT NULL UNIQUE,                           last_import BLOB );                                                     ",
            " CREATE TABLE IF NOT EXISTS medical_record_note ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, medical_record_id INTEGER          NOT NULL,                                  category INTEGER          NOT NULL,                                  content TEXT             NOT NULL,\t                                isdemo INTEGER          NOT NULL DEFAULT 0 );                      ",
            // encryption: 0:非加密  1:加密
            " CREATE TABLE IF NOT EXISTS tele_health_system_url ( _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, site_name TEXT             NOT NULL,                                  url TEXT             NOT NULL,                                  encryption INTEGER          NOT NULL DEFAULT 1,                        encryption_key BLOB );"
    };

    /**
     * Four INSERT statements are joined into one string, each ending in a semicolon, so whatever
     * runs this string has to accept several statements in one call. conf_name is UNIQUE, so
     * running the string again on the same table fails on a duplicate name. HEIGHT goes in as the
     * quoted text '170' in the INTEGER column conf_int_value with type 0. GENDER_TYPE and
     * WEIGHT_UNIT go into conf_str_value with type 1. The defaults are spliced into the string as
     * text, so a default value holding a single quote would break the statement.
     */
    public static final String DEFAULT_SETTING_SQL =
            " INSERT INTO setting" +
                    " ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '"+ PreferenceDefaultValue.HEIGHT +"');" +
                    " INSERT INTO setting" +
                    " ( conf_name, conf_value_type, conf_str_value) " +
                    " VALUES('GENDER_TYPE', 1, '"+ PreferenceDefaultValue.GENDER_TYPE +"');" +
                    " INSERT INTO setting" +
                    " ( conf_name, conf_value_type, conf_str_value) " +
                    " VALUES('WEIGHT_UNIT', 1, '"+ PreferenceDefaultValue.WEIGHT_UNIT +"');" +
                    " INSERT INTO setting" +
                    " ( conf_name, conf_value_type, conf_int_value) " +
                    " VALUES('WEIGHT_TARGET', 0, '0');";

    ///////////////////////////////////////////////////////////////
    public static final List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS = Arrays.asList(
            // site 0
            new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '0'},
            // site 1
            new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '1'},
            // site 2
            new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '2'},
            // site 3: test_site (same key as site 1)
            new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '1'},
            // site 4
            new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '4'},
            // 5:null
            null,
            // 6:null
            null,
            // site 7
            new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '7'}
    );

    /**
     * These flags are indexed by site like TELE_HEALTH_ENCRYPTION_KEYS above. Each flag of 1 pairs
     * with a non-null key, and the 0 at indexes 5 and 6 pairs with the null entries there, so a
     * site with flag 1 always has a key in the shown data. All four site lists hold eight entries
     * and must be edited together to keep their indexes aligned.
     */
    public static final int[] TELE_HEALTH_ENCRYPTIONS = new int[] {
            // site 0
            1,
            // site 1
            1,
            // site 2
            1,
            // site 3: test_site (same encryption as site 1)
            1,
            // site 4
            1,
            // 5:null
            0,
            // 6:null
            0,
            // site 7
            1
    };

    /**
     * Site display names use the same index. For example, index 3 gives test_site, whose URL is
     * the fourth entry below and whose key and flag come from index 3 of the two lists above.
     */
    public static final String[] TELE_HEALTH_SITE_NAMES = new String[] {
            "Vendor US",
            "Vendor Swiss",
            "Vendor China",
            "test_site",
            "Vendor Taiwan",
            "Vendor Taiwan 2",
            "Vendor Taiwan 3",
            "Vendor Taiwan 4"
    };

    /**
     * Upload endpoints by site index. All eight end in the same DeliverData/GetGatewayData.aspx
     * path and differ only in host, port or a leading path segment.
     */
    public static final String[] TELE_HEALTH_URLS = new String[] {
            "http://telehealth.vendor-us.example/DeliverData/GetGatewayData.aspx",
            "http://www.vendor-eu.example/eng/DeliverData/GetGatewayData.aspx",
            "http://www.vendor-cn.example/DeliverData/GetGatewayData.aspx",
            "http://203.0.113.23/VendorTest/DeliverData/GetGatewayData.aspx",
            "http://telehealth.vendor-tw.example/DeliverData/GetGatewayData.aspx",
            "http://www.vendor-eu.example/DeliverData/GetGatewayData.aspx",
            "http://www.vendor-eu.example/partner/DeliverData/GetGatewayData.aspx",
            "http://partner.example:82/DeliverData/GetGatewayData.aspx"
    };
    ///////////////////////////////////////////////////////////////
}
