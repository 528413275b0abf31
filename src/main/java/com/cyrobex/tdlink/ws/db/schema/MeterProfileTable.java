/*
 * Names the meter_profile table, its demo counterpart and their device columns as constants,
 * sorted by _ID ascending by default.
 */
package com.cyrobex.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class MeterProfileTable implements BaseColumns {

	private MeterProfileTable() {
	}

	public static final String TABLE_NAME = "meter_profile";
	
	/**
	 * A second table name for demo meter profiles. This class defines no separate column names for
	 * it.
	 */
	public static final String DEMO_TABLE_NAME="demo_meter_profile";

	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

	public static final String DEVICE_MAC = "device_mac";

	public static final String DEVICE_ID = "device_id";

	public static final String DEVICE_TYPE = "device_type";

	public static final String LAST_IMPORT = "last_import";
}
