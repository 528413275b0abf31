// A stand-in for the scale library's Bluetooth helpers, over Android's own BluetoothAdapter and
// the phone's paired (bonded) devices; the supported scale series is the stand-in scale's name.
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.meter.ScaleFile;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtil {

	public static BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new NotSupportBluetoothException();
		}
		return adapter;
	}

	public static List<BluetoothDevice> getPairedDevices() {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		if (getBluetoothAdapter().getBondedDevices() != null) {
			devices.addAll(getBluetoothAdapter().getBondedDevices());
		}
		return devices;
	}

	/** Throws AndroidDeviceBluetoothUtilException when the phone is not paired with mac. */
	public static BluetoothDevice getPairedDevice(String mac) {
		for (BluetoothDevice device : getPairedDevices()) {
			if (device.getAddress().equalsIgnoreCase(mac)) {
				return device;
			}
		}
		throw new AndroidDeviceBluetoothUtilException();
	}

	public static boolean checkMeterSeries(String name) {
		return name.equalsIgnoreCase(ScaleFile.read().name);
	}
}
