/*
 * Names the medical_record_note table and its columns as constants for SQL built elsewhere. The
 * class cannot be instantiated, and DEFAULT_SORT_ORDER orders rows by _ID ascending.
 */
package com.cyrobex.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordNoteTable implements BaseColumns {

	private MedicalRecordNoteTable() {
	}

	public static final String TABLE_NAME = "medical_record_note";

	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

	public static final String MEDICAL_RECORD_ID = "medical_record_id";

	public static final String ISDEMO = "isdemo";
	
	public static final String CONTENT = "content";

	public static final String CATEGORY = "category";
}
