package com.cyrobex.tdlink.ws.service;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.util.DbHelper;

import java.lang.reflect.Field;

/**
 * Test helper. DbHelper, DataService, SettingService and AnalysisService keep process-wide
 * singletons that the app never clears; Robolectric gives each test a fresh application (and data
 * directory), so after each test the singletons are closed and reset here, by reflection.
 */
final class DataTestSupport {

	private DataTestSupport() {
	}

	static SQLiteDatabase openDb() {
		return DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
	}

	static void resetSingletons() throws Exception {
		Field helper = DbHelper.class.getDeclaredField("sDbHelper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((DbHelper) helper.get(null)).closeDb();
		}
		helper.set(null, null);
		for (Class<?> c : new Class<?>[] { DataService.class, SettingService.class, AnalysisService.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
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
