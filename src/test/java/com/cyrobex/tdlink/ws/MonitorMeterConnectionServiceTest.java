/*
 * Checks how the monitor service reacts when a reading is made while the app's main screen counts
 * as resumed, and what it hands to ImportActivity. listen starts the simulated scale and stores
 * its address as the app's first paired meter. It then enables the BLE system feature, marks
 * MainActivity resumed, starts the service, and waits for the service's meter connection to reach
 * state 1. listenAndStepOn adds a newer reading and returns the ImportActivity intent that
 * follows. The tests compare that intent's mode extras for the classic, ble and knv modes. They
 * also check that a BLE scale not paired with the phone starts nothing and throws nothing, and
 * that the service can be created and destroyed after Host.noBluetooth.
 */
package com.cyrobex.tdlink.ws;

import static com.cyrobex.tdlink.ws.ScaleHost.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MonitorMeterConnectionServiceTest {
	@Rule
	public ScaleHost mScale = new ScaleHost();
	/**
	 * Set by listen; the knv test passes this service's meter connection on to the import.
	 */
	private MonitorMeterConnectionService mMonitor;

	/** Listens with MainActivity resumed, then steps on the scale; returns the activity started. */
	private Intent listenAndStepOn(String name, String mode) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		listen(name, mode, ADDRESS);

		// A newer reading than the one added in listen; the service is expected to answer it by
		// starting ImportActivity.
		mScale.stepOn("2024-05-02 07:25", "71.9");
		// Polls until an activity has been started, then takes it off the queue with
		// getNextStartedActivity.
		ScaleHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ADDRESS, intent.getStringExtra("METER_MAC_ADDRESS"));
		return intent;
	}

	/** The scale paired in the app, and with the phone as the addresses given; the service listens. */
	private void listen(String name, String mode, String... phonePaired) throws Exception {
		// When called with no phonePaired addresses, the scale is paired in the app's preferences
		// only.
		Application app = RuntimeEnvironment.getApplication();
		mScale.start(name, mode, phonePaired);
		mScale.stepOn("2024-05-01 07:30", "72.4");
		SharePreferencesUtils.setValueToSharedPreferences(app, "BLE_PAIRED_METER_ADDR_0", ADDRESS);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Set before the service is built, so it sees the main screen as resumed from its first
		// command.
		MainActivity.sOnResume = true;
		mMonitor = Robolectric.buildService(MonitorMeterConnectionService.class).create().startCommand(0, 1).get();
		// Both parts are needed: the connection is null until the service makes it, and state 1 is
		// where the tests treat it as listening.
		ScaleHost.runUntil(() -> mMonitor.getMeterConnection() != null && mMonitor.getMeterConnection().getState() == 1);
	}

	@Test
	public void classicScaleDialsInByListenMode() throws Exception {
		Intent intent = listenAndStepOn("WS-SIM", "classic");
		// Classic mode arrives through listen mode, with both BLE_MODE and IS_KNV false; each
		// default is the opposite value, so a missing extra fails.
		assertTrue(intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
		assertFalse(intent.getBooleanExtra("BLE_MODE", true));
		assertFalse(intent.getBooleanExtra("IS_KNV", true));
	}

	@Test
	public void pairedBleScaleIsFoundAndConnected() throws Exception {
		Intent intent = listenAndStepOn("WS-BLE", "ble");
		// the connecting thread ends once connected
		ScaleHost.runUntil(() -> ScaleHost.alive("MonitorMeterConnectionService$v4BringThread") == 0);
		assertFalse(intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));
		assertTrue(intent.getBooleanExtra("BLE_MODE", false));
		assertFalse(intent.getBooleanExtra("IS_KNV", true));
	}

	/** A BLE scale paired in the app but not with the phone is found: it is left, with no crash, as Android would end the app. */
	@Test
	public void bleScaleNotPairedWithThePhoneIsLeft() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run, so a
		// background crash fails the emptiness check below; finally restores the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// No phone-paired addresses are given, so this BLE scale is known to the app but not
			// paired with the phone.
			listen("WS-BLE", "ble");
			mScale.stepOn("2024-05-02 07:25", "71.9");
			// Gives the service a full second of looping to react before checking that nothing
			// crashed and no activity was started.
			long end = System.currentTimeMillis() + 1000;
			ScaleHost.runUntil(() -> System.currentTimeMillis() > end);
			assertEquals(Collections.emptyList(), crashes);
			assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(android);
		}
	}

	@Test
	public void knvScaleHandsOverItsRecordWhichIsImported() throws Exception {
		Intent intent = listenAndStepOn("KNV V125", "knv");
		assertTrue(intent.getBooleanExtra("BLE_MODE", false));
		assertTrue(intent.getBooleanExtra("IS_KNV", false));

		assertEquals(Arrays.asList("READY_START_IMPORT", "CONNECTING_METER", "CONNECT_METER_SUCCESS", "IMPORTING",
				"IMPORT_SUCCESSFUL", "FINISH_IMPORT"), ScaleHost.runImport(mMonitor.getMeterConnection(), ADDRESS, true, true, "FINISH_IMPORT"));
		Cursor c = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb()
				.rawQuery("SELECT value_1, measure_slot, raw_data FROM medical_record", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(71.9, c.getDouble(0), 0.001);
		assertEquals(1, c.getInt(1));
		// the profile and body frames joined whole, as the home and diary screens read them
		assertEquals(15, c.getString(2).split(",").length);
		c.close();
	}

	@Test
	public void withoutBluetoothTheServiceIsDestroyedCleanly() {
		// The test has no assertion: it passes when create and destroy throw nothing after
		// Host.noBluetooth.
		Host.noBluetooth();
		Robolectric.buildService(MonitorMeterConnectionService.class).create().destroy();
	}
}
