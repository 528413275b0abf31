/*
 * Stores text notes attached to medical records, through an SQLiteDatabase supplied by the caller.
 * Lookups match both medical_record_id and isdemo through one shared where string. Deleting by
 * record id ignores the mode, and the two bulk deletes clear either one mode or the whole table.
 */
package com.cyrobex.tdlink.ws.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.db.schema.MedicalRecordNoteTable;
import com.cyrobex.tdlink.ws.model.MedicalRecordNote;

import java.util.ArrayList;
import java.util.List;

/**
 * medical_record_note table.
 */
public class MedicalRecordNoteDao {

	/**
	 * Built once. Its two placeholders take the record id first and then the demo flag, "1" or
	 * "0".
	 */
	private static final String WHERE_RECORD_AND_DEMO = MedicalRecordNoteTable.MEDICAL_RECORD_ID + " = ? AND "
			+ MedicalRecordNoteTable.ISDEMO + " = ?";

	private SQLiteDatabase mDb;

	public MedicalRecordNoteDao(SQLiteDatabase db) {
		mDb = db;
	}

	public int findMedicalRecordNoteCountByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		// Counts the same rows that findMedicalRecordNoteByMedicalRecordId returns; COUNT(*)
		// always yields one row.
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + MedicalRecordNoteTable.TABLE_NAME + " WHERE "
				+ WHERE_RECORD_AND_DEMO, new String[] { medicalRecordId, isDemo ? "1" : "0" });
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public List<MedicalRecordNote> findMedicalRecordNoteByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		List<MedicalRecordNote> medicalRecordNotes = new ArrayList<MedicalRecordNote>();
		// Notes come back in DEFAULT_SORT_ORDER. A record with no notes gives an empty list, not
		// null.
		Cursor cursor = mDb.query(MedicalRecordNoteTable.TABLE_NAME, null, WHERE_RECORD_AND_DEMO,
				new String[] { medicalRecordId, isDemo ? "1" : "0" }, null, null, MedicalRecordNoteTable.DEFAULT_SORT_ORDER);
		try {
			while (cursor.moveToNext()) {
				MedicalRecordNote medicalRecordNote = new MedicalRecordNote();
				medicalRecordNote.setId(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordNoteTable._ID)));
				medicalRecordNote.setMedicalRecordId(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordNoteTable.MEDICAL_RECORD_ID)));
				medicalRecordNote.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordNoteTable.CATEGORY)));
				medicalRecordNote.setContent(cursor.getString(cursor.getColumnIndexOrThrow(MedicalRecordNoteTable.CONTENT)));
				medicalRecordNote.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow(MedicalRecordNoteTable.ISDEMO)));
				medicalRecordNotes.add(medicalRecordNote);
			}
		} finally {
			cursor.close();
		}
		return medicalRecordNotes;
	}

	public long insertMedicalRecordNote(MedicalRecordNote medicalRecordNote) {
		ContentValues values = new ContentValues();
		values.put(MedicalRecordNoteTable.MEDICAL_RECORD_ID, medicalRecordNote.getMedicalRecordId());
		values.put(MedicalRecordNoteTable.CATEGORY, medicalRecordNote.getCategory());
		values.put(MedicalRecordNoteTable.CONTENT, medicalRecordNote.getContent());
		values.put(MedicalRecordNoteTable.ISDEMO, medicalRecordNote.getIsDemo());
		// _id is left to the database, and insertOrThrow raises an SQLException if the insert
		// fails.
		return mDb.insertOrThrow(MedicalRecordNoteTable.TABLE_NAME, null, values);
	}

	/**
	 * Deletes the notes of one medical record.
	 */
	public int deleteMedicalRecord(String medicalRecordId) {
		// Matches on medical_record_id alone, so notes of both modes that carry this id are
		// removed.
		return mDb.delete(MedicalRecordNoteTable.TABLE_NAME, MedicalRecordNoteTable.MEDICAL_RECORD_ID + " = ?",
				new String[] { medicalRecordId });
	}

	public int deleteAllRecord(boolean isDemo) {
		return mDb.delete(MedicalRecordNoteTable.TABLE_NAME, MedicalRecordNoteTable.ISDEMO + " = ?",
				new String[] { isDemo ? "1" : "0" });
	}

	public int deleteAll() {
		// A null where clause deletes every row, in both modes.
		return mDb.delete(MedicalRecordNoteTable.TABLE_NAME, null, null);
	}
}
