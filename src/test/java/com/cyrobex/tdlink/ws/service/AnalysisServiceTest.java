/*
 * Checks AnalysisService.findWeightRecords against rows inserted with DataTestSupport. It covers a
 * date range and an open range (null, null), ordering by measurement time, and the exclusion of
 * other types and demo rows. tearDown closes the database and resets the singletons so the next
 * test starts clean.
 */
package com.cyrobex.tdlink.ws.service;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.vo.WeightRecordVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalysisServiceTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@After
	public void tearDown() throws Exception {
		DataTestSupport.resetSingletons();
	}

	@Test
	public void findWeightRecordsReturnsNewestMeasurementFirstWithinTheDates() {
		SQLiteDatabase db = DataTestSupport.openDb();
		long now = System.currentTimeMillis();
		// The arguments are type, time, value, rec status, demo flag and meter profile. Type 8 is
		// weight, and rec status 1 reads back as uploaded.
		int twoDaysAgo = DataTestSupport.insert(db, 8, now - 2 * DAY, 71, 1, false, 1);
		int fiftyDaysAgo = DataTestSupport.insert(db, 8, now - 50 * DAY, 73, 0, false, 1);
		// an older reading imported later
		int tenDaysAgo = DataTestSupport.insert(db, 8, now - 10 * DAY, 72, 0, false, 1);
		DataTestSupport.insert(db, 1, now - DAY, 100, 0, false, 1);
		DataTestSupport.insert(db, 8, now - DAY, 80, 0, true, 0);

		// WeightTrendChartView asks for a date range, and for everything (null, null)
		List<WeightRecordVO> records = AnalysisService.newInstance(db, false).findWeightRecords(
				new Date(now - 20 * DAY), new Date(now), false);
		// Of the five rows, the range keeps the ones from two and ten days ago. The fifty-day row
		// is outside the range, and the type 1 row and the demo row are left out.
		assertEquals(2, records.size());
		assertEquals(twoDaysAgo, records.get(0).getMedicalRecordId());
		assertEquals(71, records.get(0).getWeight(), 0);
		assertEquals(true, records.get(0).isUploadState());
		assertEquals(new Date(now - 2 * DAY), records.get(0).getMeasureDate());
		// The ten-day row comes second though it was inserted last, so the order follows the
		// measure time, not the _id.
		assertEquals(tenDaysAgo, records.get(1).getMedicalRecordId());

		List<WeightRecordVO> all = AnalysisService.newInstance(db, false).findWeightRecords(null, null, false);
		assertEquals(3, all.size());
		assertEquals(fiftyDaysAgo, all.get(2).getMedicalRecordId());
	}
}
