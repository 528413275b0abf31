/*
 * Callback that receives the BluetoothDevice chosen from a BLE search click.
 */
package com.cyrobex.interfaces;

import android.bluetooth.BluetoothDevice;

public interface OnSearchBLEClickListener {
    void OnSearchBLEClicked(BluetoothDevice bluetoothDevice);
}
