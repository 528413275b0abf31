/*
 * Checks the start of MainActivity: its four tabs with the no-data home, the enable request when
 * Bluetooth is off, the alert when there is no Bluetooth, and a single Bluetooth poller thread
 * after leaving and reopening.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void fourTabsWithTheNoDataHome() {
		launch();
		assertEquals(4, main.getTabBar().getTabWidget().getTabCount());
		assertEquals("TAB_HOME", main.getTabBar().getCurrentTabTag());
		assertNotNull(fragment("FRAGMENT_NO_DATA").getView());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() {
		host.bluetooth(false);
		launch();
		// The enable request goes out after launch, so the test waits until host.outside receives
		// it.
		host.runUntil("the enable request", () -> !host.outside.isEmpty());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.outside.get(0).getAction());
	}

	@Test
	public void noBluetoothGivesTheAlert() {
		Host.noBluetooth();
		launch();
		assertNotNull(fragment("FRAGMENT_ALERT_DIALOG"));
		assertEquals(main.getString(R.string.android_device_not_support_bluetooth), message());
	}

	@Test
	public void leavingAndComingBackKeepsOneBluetoothPoller() {
		launch();
		host.home();
		host.reopen();
		host.run(1500);
		// alive counts live threads by class name, so a poller left over from the first start
		// would make this 2.
		assertEquals(1, ScaleHost.alive("MainActivity$EnabledBluetoothThread"));
	}
}
