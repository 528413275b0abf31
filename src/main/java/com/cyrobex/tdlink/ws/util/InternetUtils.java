/*
 * Connectivity check through the platform's ConnectivityManager.
 */
package com.cyrobex.tdlink.ws.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

	/**
	 * True when the active network is connected.
	 */
	public static boolean isOnLine(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as offline, and a network that is still connecting also gives
		// false.
		return networkInfo != null && networkInfo.isConnected();
	}
}
