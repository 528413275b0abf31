/*
 * Names the medical_record table and its columns as constants for SQL built elsewhere. It also
 * gives two opposite sort orders, one for listing and one for upload.
 */
package com.cyrobex.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {

	private MedicalRecordTable() {
	}

	public static final String TABLE_NAME = "medical_record";

	/**
	 * DEFAULT_SORT_ORDER puts the highest _ID first, while UPLOAD_SORT_ORDER below puts the lowest
	 * first. Both strings end with a space, unlike the other tables' sort orders.
	 */
	public static final String DEFAULT_SORT_ORDER = _ID + " DESC ";

	public static final String UPLOAD_SORT_ORDER = _ID + " ASC ";

	public static final String METER_PROFILE_ID = "meter_profile_id";

	public static final String M_DATETIME = "m_datetime";

	public static final String M_TYPE = "m_type";

	public static final String VALUE_1 = "value_1";

	public static final String VALUE_2 = "value_2";

	public static final String VALUE_3 = "value_3";

	public static final String VALUE_4 = "value_4";

	public static final String VALUE_5 = "value_5";

	public static final String RAW_DATA = "raw_data";

	public static final String REC_STATUS = "rec_status";

	public static final String ISDEMO = "isdemo";
	
	public static final String MEASURE_SLOT = "measure_slot";
}
