/*
 * Loads and saves app settings stored as rows typed by conf_value_type, where each type uses its
 * own value column. findAllSetting reads every column of every row whatever its type.
 * updateSetting upserts a whole list inside one transaction.
 */
package com.cyrobex.tdlink.ws.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.db.schema.SettingTable;
import com.cyrobex.tdlink.ws.model.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * setting table, one row per conf_name.
 */
public class SettingDao {

	private SQLiteDatabase mDb;

	public SettingDao(SQLiteDatabase db) {
		mDb = db;
	}

	public List<Setting> findAllSetting() {
		List<Setting> settings = new ArrayList<Setting>();
		// Every value column is read for each row, including the ones its conf_value_type does not
		// use.
		Cursor cursor = mDb.query(SettingTable.TABLE_NAME, null, null, null, null, null, SettingTable.DEFAULT_SORT_ORDER);
		try {
			while (cursor.moveToNext()) {
				Setting setting = new Setting();
				setting.setConfName(cursor.getString(cursor.getColumnIndexOrThrow(SettingTable.CONF_NAME)));
				setting.setConfValueType(cursor.getInt(cursor.getColumnIndexOrThrow(SettingTable.CONF_VALUE_TYPE)));
				setting.setConfIntValue(cursor.getInt(cursor.getColumnIndexOrThrow(SettingTable.CONF_INT_VALUE)));
				setting.setConfStrValue(cursor.getString(cursor.getColumnIndexOrThrow(SettingTable.CONF_STR_VALUE)));
				setting.setConfFtValue(cursor.getFloat(cursor.getColumnIndexOrThrow(SettingTable.CONF_FT_VALUE)));
				setting.setConfByteValue(cursor.getBlob(cursor.getColumnIndexOrThrow(SettingTable.CONF_BYTE_VALUE)));
				settings.add(setting);
			}
		} finally {
			cursor.close();
		}
		return settings;
	}

	/**
	 * Writes each setting's type and the value column of that type into the row of its conf_name,
	 * and inserts the row when there is none yet.
	 */
	public void updateSetting(List<Setting> settings) {
		mDb.beginTransaction();
		try {
			for (Setting setting : settings) {
				ContentValues values = new ContentValues();
				values.put(SettingTable.CONF_VALUE_TYPE, setting.getConfValueType());
				// Type 0 writes the int column, 1 the string, 2 the float and 3 the blob. Any
				// other type writes only conf_value_type.
				switch (setting.getConfValueType()) {
				case 0:
					values.put(SettingTable.CONF_INT_VALUE, setting.getConfIntValue());
					break;
				case 1:
					values.put(SettingTable.CONF_STR_VALUE, setting.getConfStrValue());
					break;
				case 2:
					values.put(SettingTable.CONF_FT_VALUE, setting.getConfFtValue());
					break;
				case 3:
					values.put(SettingTable.CONF_BYTE_VALUE, setting.getConfByteValue());
					break;
				}
				// Updates first. Zero rows means the name is new, so conf_name is added to the
				// same values and the row is inserted.
				int rows = mDb.update(SettingTable.TABLE_NAME, values, SettingTable.CONF_NAME + " = ?",
						new String[] { setting.getConfName() });
				if (rows == 0) {
					values.put(SettingTable.CONF_NAME, setting.getConfName());
					mDb.insertOrThrow(SettingTable.TABLE_NAME, null, values);
				}
			}
			// If any setting throws before this line, the whole list is rolled back.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public int deleteAll() {
		return mDb.delete(SettingTable.TABLE_NAME, null, null);
	}
}
