/*
 * Looks up, adds and updates meter profiles keyed by device_mac. The constructor chooses the real
 * or demo profile table once, and every method except deleteAll uses that table. deleteAll takes
 * its own flag, so one instance can clear either table.
 */
package com.cyrobex.tdlink.ws.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.db.schema.MeterProfileTable;
import com.cyrobex.tdlink.ws.model.MeterProfile;

/**
 * meter_profile table, or demo_meter_profile in demo mode; neither has an isdemo column.
 */
public class MeterProfileDao {

	private SQLiteDatabase mDb;
	private String mTableName;

	/**
	 * isDemo fixes the table for the life of this instance; work on the other mode needs a new
	 * instance.
	 */
	public MeterProfileDao(SQLiteDatabase db, boolean isDemo) {
		mDb = db;
		mTableName = tableName(isDemo);
	}

	public MeterProfile findMeterProfileByDeviceMac(String deviceMac) {
		MeterProfile meterProfile = null;
		// Only the first matching row is read. With no match the method returns null.
		Cursor cursor = mDb.query(mTableName, null, MeterProfileTable.DEVICE_MAC + " = ?", new String[] { deviceMac },
				null, null, null);
		try {
			if (cursor.moveToFirst()) {
				meterProfile = new MeterProfile();
				meterProfile.setId(cursor.getInt(cursor.getColumnIndexOrThrow(MeterProfileTable._ID)));
				meterProfile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow(MeterProfileTable.DEVICE_TYPE)));
				meterProfile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow(MeterProfileTable.DEVICE_ID)));
				meterProfile.setDeviceMac(cursor.getString(cursor.getColumnIndexOrThrow(MeterProfileTable.DEVICE_MAC)));
				meterProfile.setLastImport(cursor.getBlob(cursor.getColumnIndexOrThrow(MeterProfileTable.LAST_IMPORT)));
			}
		} finally {
			cursor.close();
		}
		return meterProfile;
	}

	public int findMeterProfileCountByDeviceMac(String deviceMac) {
		// A null MAC returns 0 without running a query.
		if (deviceMac == null) {
			return 0;
		}
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + mTableName + " WHERE " + MeterProfileTable.DEVICE_MAC
				+ " = ?", new String[] { deviceMac });
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public long insertMeterProfile(MeterProfile meterProfile) {
		ContentValues values = new ContentValues();
		values.put(MeterProfileTable.DEVICE_TYPE, meterProfile.getDeviceType());
		values.put(MeterProfileTable.DEVICE_ID, meterProfile.getDeviceId());
		values.put(MeterProfileTable.DEVICE_MAC, meterProfile.getDeviceMac());
		// last_import is stored as a blob and is read back with getBlob in
		// findMeterProfileByDeviceMac.
		values.put(MeterProfileTable.LAST_IMPORT, meterProfile.getLastImport());
		return mDb.insertOrThrow(mTableName, null, values);
	}

	/**
	 * Writes last_import only.
	 */
	public int updateMeterProfile(MeterProfile meterProfile) {
		ContentValues values = new ContentValues();
		values.put(MeterProfileTable.LAST_IMPORT, meterProfile.getLastImport());
		// The row is matched by _id, so the profile must carry the id from the same table this
		// instance uses.
		return mDb.update(mTableName, values, MeterProfileTable._ID + " = ?",
				new String[] { String.valueOf(meterProfile.getId()) });
	}

	public int deleteAll(boolean isDemo) {
		return mDb.delete(tableName(isDemo), null, null);
	}

	private static String tableName(boolean isDemo) {
		return isDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME;
	}
}
