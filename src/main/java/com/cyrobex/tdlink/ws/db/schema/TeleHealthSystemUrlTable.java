/*
 * Names the tele_health_system_url table, whose columns hold a site name, a URL and two encryption
 * fields. Rows sort by _ID ascending by default.
 */
package com.cyrobex.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class TeleHealthSystemUrlTable implements BaseColumns {

	private TeleHealthSystemUrlTable() {
	}

	public static final String TABLE_NAME = "tele_health_system_url";

	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";


	public static final String SITE_NAME = "site_name";
	
	public static final String URL = "url";
	
	public static final String ENCRYPTION="encryption";
	
	public static final String ENCRYPTION_KEY="encryption_key";
}
