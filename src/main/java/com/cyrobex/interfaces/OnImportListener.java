/*
 * Import callbacks for start, finish and a shown alert, plus access to the meter's Bluetooth
 * connection.
 */
package com.cyrobex.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnImportListener {
	public void onImportStarted();
	public void onImportFinished();
	public void onShowAlertDialog();
	public AndroidBluetoothConnection getMeterConnection();
}
