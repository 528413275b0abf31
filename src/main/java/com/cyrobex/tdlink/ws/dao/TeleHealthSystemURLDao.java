/*
 * Reads the stored tele-health sites from an SQLiteDatabase supplied by the caller and turns each
 * row into a TeleHealthSystemUrl.
 */
package com.cyrobex.tdlink.ws.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.db.schema.TeleHealthSystemUrlTable;
import com.cyrobex.tdlink.ws.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * tele_health_system_url table.
 */
public class TeleHealthSystemURLDao {

	private SQLiteDatabase mDb;

	public TeleHealthSystemURLDao(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * All sites in their stored order, as a list the caller may change.
	 */
	public List<TeleHealthSystemUrl> findTeleHealthInfo() {
		// Each call builds a fresh ArrayList, which is empty when the table has no rows.
		List<TeleHealthSystemUrl> teleHealthSystemUrls = new ArrayList<TeleHealthSystemUrl>();
		Cursor cursor = mDb.query(TeleHealthSystemUrlTable.TABLE_NAME, null, null, null, null, null,
				TeleHealthSystemUrlTable.DEFAULT_SORT_ORDER);
		try {
			while (cursor.moveToNext()) {
				TeleHealthSystemUrl teleHealthSystemUrl = new TeleHealthSystemUrl();
				teleHealthSystemUrl.setSiteName(cursor.getString(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.SITE_NAME)));
				teleHealthSystemUrl.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.URL)));
				// encryption is stored as an integer. Only 1 maps to true, and any other value
				// maps to false.
				teleHealthSystemUrl.setEncryption(cursor.getInt(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.ENCRYPTION)) == 1);
				// The key is read as raw bytes from its blob column.
				teleHealthSystemUrl.setEncryptionKey(cursor.getBlob(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.ENCRYPTION_KEY)));
				teleHealthSystemUrls.add(teleHealthSystemUrl);
			}
		} finally {
			cursor.close();
		}
		return teleHealthSystemUrls;
	}
}
