// A stand-in for the scale library's connection factory.
package com.velveria.pclinklibrary.connection.util;

import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public class ConnectionManager {

	public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
		return new AndroidBluetoothConnection(handler);
	}
}
