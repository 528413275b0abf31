package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class PairingTest extends AppTest {
	/** Scales found by the scan are added as tapped and deleted; the keys stay contiguous. */
	@Test
	public void scalesFoundAreAddedListedAndDeleted() {
		launch();
		tab(3);
		click(R.id.btn_pair_ble);
		View page = fragment("FRAGMENT_SETTING").getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView();
		click(page.findViewById(R.id.btn_search));
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scan.onLeScan(device("00:11:22:33:44:61", "WS-SIM"), -50, new byte[0]);
		scan.onLeScan(device("00:11:22:33:44:62", "Headset"), -50, new byte[0]);
		scan.onLeScan(device("00:11:22:33:44:63", "WS-SIM"), -50, new byte[0]);
		host.run();
		ListView list = page.findViewById(R.id.lv_background);
		assertEquals(2, list.getChildCount());

		click(list.getChildAt(0));
		click(list.getChildAt(1));
		assertEquals("00:11:22:33:44:61", pref("BLE_PAIRED_METER_ADDR_0", ""));
		assertEquals("00:11:22:33:44:63", pref("BLE_PAIRED_METER_ADDR_1", ""));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btn_del).getVisibility());

		click(list.getChildAt(0).findViewById(R.id.btn_del));
		assertEquals(1, list.getChildCount());
		assertEquals("00:11:22:33:44:63", pref("BLE_PAIRED_METER_ADDR_0", ""));
		assertEquals("", pref("BLE_PAIRED_METER_ADDR_1", ""));
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}
}
