/*
 * Drives the meter-record import against the simulated scale that the ScaleHost rule sets up, and
 * checks three things: the statuses runImport returns, in order, the broadcasts sent, and the rows
 * left in the database. The first test steps on twice and imports. It checks that only the later
 * reading is stored, joined to its meter profile. A second run then stores nothing more. The
 * second test aims the import at an address that never connects and expects the run to stop at the
 * timeout status.
 */
package com.cyrobex.tdlink.ws;

import static com.cyrobex.tdlink.ws.ScaleHost.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.Cursor;

import com.cyrobex.tdlink.ws.util.DbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImportMeterRecordServiceTest {
	/**
	 * Handed to start along with ADDRESS; the import aimed at it is expected to time out instead
	 * of connecting.
	 */
	private static final String OTHER_ADDRESS = "66:77:88:99:AA:BB";
	/**
	 * JUnit makes a new test instance per test, so each test gets its own ScaleHost rule.
	 */
	@Rule
	public ScaleHost mScale = new ScaleHost();

	@Test
	public void importStoresTheNewestRecordWithItsMeterProfileOnce() throws Exception {
		mScale.start("WS-SIM", "classic", ADDRESS);
		// The second reading added is the older one, so the stored 71.9 shows the import picks by
		// time, not by the order readings were added.
		mScale.stepOn("2024-05-02 07:25", "71.9");
		mScale.stepOn("2024-05-01 07:30", "72.4");

		assertEquals(Arrays.asList("READY_START_IMPORT", "CONNECTING_METER", "CONNECT_METER_SUCCESS", "IMPORTING",
				"IMPORT_SUCCESSFUL", "FINISH_IMPORT"), ScaleHost.runImport(null, ADDRESS, false, false, "FINISH_IMPORT"));
		// the run's thread ends with it
		ScaleHost.runUntil(() -> ScaleHost.alive("ImportMeterRecordService$ImportThread") == 0);
		// Every broadcast of the run must carry a non-empty import message; the failing intent's
		// action is the assertion message.
		for (Intent intent : ScaleHost.broadcasts()) {
			assertFalse(intent.getAction(), intent.getStringExtra("IMPORT_MESSAGE").isEmpty());
		}
		Cursor c = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb().rawQuery(
				"SELECT r.m_type, r.value_1, r.rec_status, p.device_type, p.device_id, p.last_import FROM medical_record r"
						+ " JOIN meter_profile p ON r.meter_profile_id = p._id WHERE p.device_mac = ?", new String[] { ADDRESS });
		// Two readings were on the scale but exactly one row joins to this address's profile, so
		// only the newest was taken.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(8, c.getInt(0));
		assertEquals(71.9, c.getDouble(1), 0.001);
		assertEquals(0, c.getInt(2));
		assertEquals("WS200", c.getString(3));
		assertEquals("SN00000001", c.getString(4));
		// The profile's last_import column must be filled by the run.
		assertNotNull(c.getBlob(5));
		c.close();

		// A repeat run reports no record to import, and the table still holds one row, so the same
		// reading is not stored twice.
		assertEquals(Arrays.asList("READY_START_IMPORT", "CONNECTING_METER", "CONNECT_METER_SUCCESS", "NO_RECORD_TO_IMPORT",
				"FINISH_IMPORT"), ScaleHost.runImport(null, ADDRESS, false, false, "FINISH_IMPORT"));
		assertEquals(1, DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb()
				.rawQuery("SELECT _id FROM medical_record", null).getCount());
	}

	@Test
	public void aScaleThatNeverConnectsEndsInCommunicationTimeout() throws Exception {
		mScale.start("WS-SIM", "classic", ADDRESS, OTHER_ADDRESS);
		mScale.stepOn("2024-05-01 07:30", "72.4");

		// The expected statuses end at the timeout, with no connect-success step before it.
		assertEquals(Arrays.asList("READY_START_IMPORT", "CONNECTING_METER", "COMMUICATION_TIMEOUT"),
				ScaleHost.runImport(null, OTHER_ADDRESS, false, false, "COMMUICATION_TIMEOUT"));
	}
}
