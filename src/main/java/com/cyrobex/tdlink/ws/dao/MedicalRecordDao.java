/*
 * Reads and writes medical records through an SQLiteDatabase handed in by the caller; this class
 * never opens or closes it. The filtered finders share buildWhere, which always starts with the
 * isdemo test and adds one placeholder clause and one argument for each non-empty filter, so the
 * SQL text and the argument list stay aligned. query then maps every column of each matching row
 * into a MedicalRecord. The upload path instead uses findNotUploadedMedicalRecord and
 * updateMedicalRecordRecStatus, which work on raw Object[] rows joined with the demo or real meter
 * profile table.
 */
package com.cyrobex.tdlink.ws.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.ws.db.schema.MedicalRecordTable;
import com.cyrobex.tdlink.ws.db.schema.MeterProfileTable;
import com.cyrobex.tdlink.ws.model.MedicalRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * medical_record table. rec_status: 0 = not uploaded, 1 = uploaded; only the "not uploaded"
 * queries filter on it. mType, start and end are optional filters: null or "" means no filter.
 */
public class MedicalRecordDao {

	/**
	 * Every method uses this handle, and its lifetime belongs to the caller.
	 */
	private SQLiteDatabase mDb;

	public MedicalRecordDao(SQLiteDatabase db) {
		mDb = db;
	}

	public List<MedicalRecord> findMedicalRecordByMeasureType(String mType, boolean isDemo) {
		// Null for both dates lets buildWhere drop the date clauses, so this returns all records
		// of mType, or of every type when mType is empty.
		return findMedicalRecordByMTypeAndStartDateAndEndDate(mType, null, null, isDemo);
	}

	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String mType, String startDate,
			String endDate, boolean isDemo) {
		// buildWhere fills args in placeholder order. For example, mType "1", start "100" and no
		// end give three placeholders with args [isdemo flag, "1", "100"], where the flag is "0"
		// outside demo mode.
		List<String> args = new ArrayList<String>();
		String where = buildWhere(mType, startDate, endDate, isDemo, args);
		return query(where, args, MedicalRecordTable.DEFAULT_SORT_ORDER, null);
	}

	/**
	 * Newest measurement first.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String mType, boolean isDemo) {
		return findLastestMedicalRecordByMeasureType(mType, null, null, isDemo);
	}

	/**
	 * Newest measurement first, within the dates given.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String mType, String startDate,
			String endDate, boolean isDemo) {
		List<String> args = new ArrayList<String>();
		String where = buildWhere(mType, startDate, endDate, isDemo, args);
		// Sorting on m_datetime DESC puts the newest first; DEFAULT_SORT_ORDER only orders records
		// that share the same time.
		return query(where, args, MedicalRecordTable.M_DATETIME + " DESC, " + MedicalRecordTable.DEFAULT_SORT_ORDER, null);
	}

	public MedicalRecord findMedicalRecordByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		List<String> args = new ArrayList<String>();
		// With no filters buildWhere yields just the isdemo test, so a record of the other mode is
		// not found even when its id matches. The id clause is appended after buildWhere, so its
		// argument is added last to match.
		String where = buildWhere(null, null, null, isDemo, args) + " AND " + MedicalRecordTable._ID + " = ?";
		args.add(medicalRecordId);
		// Limit "1" stops at the first row; an empty result returns null.
		List<MedicalRecord> medicalRecords = query(where, args, null, "1");
		return medicalRecords.isEmpty() ? null : medicalRecords.get(0);
	}

	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String mType, String startDate,
			String endDate, boolean isDemo) {
		List<String> args = new ArrayList<String>();
		String where = buildWhere(mType, startDate, endDate, isDemo, args);
		// Uses the same where clause as the finders, so the count equals the size of the list
		// findMedicalRecordByMTypeAndStartDateAndEndDate would return.
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + MedicalRecordTable.TABLE_NAME + " WHERE " + where,
				args.toArray(new String[args.size()]));
		try {
			// COUNT(*) always yields exactly one row, so moveToFirst needs no check.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public long insertMedicalRecord(MedicalRecord medicalRecord) {
		// insertOrThrow raises an SQLException on a failed insert instead of returning -1.
		return mDb.insertOrThrow(MedicalRecordTable.TABLE_NAME, null, toContentValues(medicalRecord));
	}

	public void insertMedicalRecords(List<MedicalRecord> medicalRecords) {
		// The whole list goes into one transaction. If any insert throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back every row of this call.
		mDb.beginTransaction();
		try {
			for (MedicalRecord medicalRecord : medicalRecords) {
				insertMedicalRecord(medicalRecord);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public int deleteAllRecord(boolean isDemo) {
		// Removes every record of one mode and leaves notes and meter profiles in place.
		return mDb.delete(MedicalRecordTable.TABLE_NAME, MedicalRecordTable.ISDEMO + " = ?",
				new String[] { isDemo ? "1" : "0" });
	}

	/**
	 * Deletes the row; its notes stay in medical_record_note.
	 */
	public int deleteMedicalRecord(int medicalRecordId) {
		return mDb.delete(MedicalRecordTable.TABLE_NAME, MedicalRecordTable._ID + " = ?",
				new String[] { String.valueOf(medicalRecordId) });
	}

	public int updateMedicalRecordValue3(MedicalRecord medicalRecord) {
		// Only value_3 is written, and the row is matched by the record's id.
		ContentValues values = new ContentValues();
		values.put(MedicalRecordTable.VALUE_3, medicalRecord.getValue3());
		return mDb.update(MedicalRecordTable.TABLE_NAME, values, MedicalRecordTable._ID + " = ?",
				new String[] { String.valueOf(medicalRecord.getId()) });
	}

	/**
	 * Marks the record as uploaded.
	 */
	public int updateMedicalRecordRecStatus(int medicalRecordId) {
		ContentValues values = new ContentValues();
		values.put(MedicalRecordTable.REC_STATUS, 1);
		return mDb.update(MedicalRecordTable.TABLE_NAME, values, MedicalRecordTable._ID + " = ?",
				new String[] { String.valueOf(medicalRecordId) });
	}

	public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
		return findNotUploadedMedicalRecord(null, isDemo);
	}

	/**
	 * Records not yet uploaded, joined with their meter profile, oldest first. Each row holds, in
	 * the order TeleHealthService reads them: _id (int), m_type (int), m_datetime (long),
	 * value_1..value_3 (double), value_4, value_5, measure_slot (int), device_type, device_id.
	 */
	public List<Object[]> findNotUploadedMedicalRecord(String mType, boolean isDemo) {
		// Profiles of demo mode live in their own table, so the join picks the table by mode as
		// well as filtering r.isdemo.
		String profileTable = isDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME;
		List<String> args = new ArrayList<String>();
		args.add(isDemo ? "1" : "0");
		StringBuilder sql = new StringBuilder("SELECT r._id, r.m_type, r.m_datetime, r.value_1, r.value_2, r.value_3,"
				+ " r.value_4, r.value_5, r.measure_slot, p.device_type, p.device_id FROM "
				+ MedicalRecordTable.TABLE_NAME + " r INNER JOIN " + profileTable + " p ON r.meter_profile_id = p._id"
				+ " WHERE r.rec_status = 0 AND r.isdemo = ?");
		// A null or empty mType adds no filter; otherwise it is bound as text.
		if (!TextUtils.isEmpty(mType)) {
			sql.append(" AND r.m_type = ?");
			args.add(mType);
		}
		// Sorting on ascending _id gives a stable order from one run to the next.
		sql.append(" ORDER BY r._id ASC");

		List<Object[]> records = new ArrayList<Object[]>();
		Cursor cursor = mDb.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		try {
			while (cursor.moveToNext()) {
				// The indices follow the SELECT list: 0 is _id and 9 and 10 are device_type and
				// device_id. value_4, value_5 and measure_slot are read with getInt at 6, 7 and 8.
				records.add(new Object[] { cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getDouble(3),
						cursor.getDouble(4), cursor.getDouble(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
						cursor.getString(9), cursor.getString(10) });
			}
		} finally {
			// The cursor is closed in finally, so an exception while reading still releases it.
			cursor.close();
		}
		return records;
	}

	/**
	 * Each appended clause adds exactly one argument in the same order, because SQLite binds ?
	 * placeholders by position. Dates are bound as strings and compared with m_datetime.
	 */
	private String buildWhere(String mType, String startDate, String endDate, boolean isDemo, List<String> args) {
		StringBuilder where = new StringBuilder(MedicalRecordTable.ISDEMO + " = ?");
		args.add(isDemo ? "1" : "0");
		if (!TextUtils.isEmpty(mType)) {
			where.append(" AND " + MedicalRecordTable.M_TYPE + " = ?");
			args.add(mType);
		}
		if (!TextUtils.isEmpty(startDate)) {
			where.append(" AND " + MedicalRecordTable.M_DATETIME + " >= ?");
			args.add(startDate);
		}
		if (!TextUtils.isEmpty(endDate)) {
			where.append(" AND " + MedicalRecordTable.M_DATETIME + " <= ?");
			args.add(endDate);
		}
		return where.toString();
	}

	/**
	 * A null column list selects every column. Each column is then found by name with
	 * getColumnIndexOrThrow, so a missing column throws instead of reading a wrong index.
	 */
	private List<MedicalRecord> query(String where, List<String> args, String orderBy, String limit) {
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
		Cursor cursor = mDb.query(MedicalRecordTable.TABLE_NAME, null, where, args.toArray(new String[args.size()]),
				null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				MedicalRecord medicalRecord = new MedicalRecord();
				medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordTable._ID)));
				medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordTable.M_TYPE)));
				medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(MedicalRecordTable.M_DATETIME)));
				medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow(MedicalRecordTable.VALUE_1)));
				medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow(MedicalRecordTable.VALUE_2)));
				medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow(MedicalRecordTable.VALUE_3)));
				medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow(MedicalRecordTable.VALUE_4)));
				medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow(MedicalRecordTable.VALUE_5)));
				medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordTable.MEASURE_SLOT)));
				medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordTable.METER_PROFILE_ID)));
				medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow(MedicalRecordTable.RAW_DATA)));
				medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordTable.REC_STATUS)));
				medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordTable.ISDEMO)));
				medicalRecords.add(medicalRecord);
			}
		} finally {
			cursor.close();
		}
		return medicalRecords;
	}

	/**
	 * _id is left out so the database assigns it on insert; rec_status and isdemo are copied as
	 * the record holds them.
	 */
	private ContentValues toContentValues(MedicalRecord medicalRecord) {
		ContentValues values = new ContentValues();
		values.put(MedicalRecordTable.M_TYPE, medicalRecord.getMeasurementType());
		values.put(MedicalRecordTable.M_DATETIME, medicalRecord.getMeasureDateTime());
		values.put(MedicalRecordTable.VALUE_1, medicalRecord.getValue1());
		values.put(MedicalRecordTable.VALUE_2, medicalRecord.getValue2());
		values.put(MedicalRecordTable.VALUE_3, medicalRecord.getValue3());
		values.put(MedicalRecordTable.VALUE_4, medicalRecord.getValue4());
		values.put(MedicalRecordTable.VALUE_5, medicalRecord.getValue5());
		values.put(MedicalRecordTable.MEASURE_SLOT, medicalRecord.getMeasureSlot());
		values.put(MedicalRecordTable.METER_PROFILE_ID, medicalRecord.getMeterProfileId());
		values.put(MedicalRecordTable.RAW_DATA, medicalRecord.getRawData());
		values.put(MedicalRecordTable.REC_STATUS, medicalRecord.getRecStatus());
		values.put(MedicalRecordTable.ISDEMO, medicalRecord.getIsDemo());
		return values;
	}
}
