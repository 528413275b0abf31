package com.cyrobex.tdlink.ws.service;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.cyrobex.tdlink.ws.Host;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.util.DbHelper;

/**
 * Test helper. DbHelper, DataService, SettingService and AnalysisService keep process-wide
 * singletons that the app never clears; Robolectric gives each test a fresh application (and data
 * directory), so after each test the database is closed and the app's statics are put back as
 * loaded (Host.freshProcess).
 */
final class DataTestSupport {

	private DataTestSupport() {
	}

	static SQLiteDatabase openDb() {
		return DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
	}

	static void resetSingletons() {
		DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).closeDb();
		Host.freshProcess();
	}

	/** Inserts a record the way ImportService does and returns its _id. */
	static int insert(SQLiteDatabase db, int mType, long time, double value1, int recStatus, boolean isDemo,
			int meterProfileId) {
		MedicalRecord r = new MedicalRecord();
		r.setMeasurementType(mType);
		r.setMeasureDateTime(time);
		r.setValue1(value1);
		r.setValue3(value1 / 3);
		r.setRecStatus(recStatus);
		r.setIsDemo(isDemo ? 1 : 0);
		r.setMeterProfileId(meterProfileId);
		return (int) new MedicalRecordDao(db).insertMedicalRecord(r);
	}
}
