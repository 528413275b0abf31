/*
 * Walks the settings meter page. A scan reports three devices, and only the two named WS-SIM are
 * listed. Tapping both stores them under the numbered paired-address keys. Deleting the first
 * moves the second down to key 0 and empties key 1. The test then goes back and imports a reading
 * from the scale calling in, checking the stored weight.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class PairingTest extends AppTest {
	/**
	 * Scales found by the scan are added as tapped and deleted, the keys staying contiguous; the
	 * service then listens for the BLE scale left paired.
	 */
	@Test
	public void scalesFoundAreAddedListedAndDeleted() throws Exception {
		scaleFile("mode=classic", "mode=ble");
		launch();
		tab(3);
		click(R.id.btn_pair_ble);
		View page = fragment("FRAGMENT_SETTING").getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView();
		click(page.findViewById(R.id.btn_search));
		// The page's search registered one LE scan callback; taking it from the shadow lets the
		// test report devices by hand.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scan.onLeScan(device("00:11:22:33:44:61", "WS-SIM"), -50, new byte[0]);
		scan.onLeScan(device("00:11:22:33:44:62", "Headset"), -50, new byte[0]);
		scan.onLeScan(device("00:11:22:33:44:55", "WS-SIM"), -50, new byte[0]);
		host.run();
		ListView list = page.findViewById(R.id.lv_background);
		// The device named Headset is not listed, leaving the two WS-SIM rows.
		assertEquals(2, list.getChildCount());

		click(list.getChildAt(0));
		click(list.getChildAt(1));
		assertEquals("00:11:22:33:44:61", pref("BLE_PAIRED_METER_ADDR_0", ""));
		assertEquals("00:11:22:33:44:55", pref("BLE_PAIRED_METER_ADDR_1", ""));
		// An added row shows its delete button.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btn_del).getVisibility());

		click(list.getChildAt(0).findViewById(R.id.btn_del));
		assertEquals(1, list.getChildCount());
		assertEquals("00:11:22:33:44:55", pref("BLE_PAIRED_METER_ADDR_0", ""));
		// The remaining address was shifted down to key 0 rather than leaving key 0 empty; key 1
		// reads as the empty default.
		assertEquals("", pref("BLE_PAIRED_METER_ADDR_1", ""));

		click(page.findViewById(R.id.btn_back));
		importByScale("2024-05-03 07:20, 80.0, 20.0, 26.1, 2, 1, 175, 40, 1700, 50.0, 36.0, 3.2");
		assertEquals(80.0, records().get(0).getValue1(), 0.01);
	}

	/**
	 * Names a device from the default adapter through its shadow, so the scan callback reports it
	 * under that name.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}
}
