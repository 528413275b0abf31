/*
 * Starts a service only when ActivityManager does not already list a running service with the same
 * package and class name. A match is logged and the start is skipped.
 */
package com.cyrobex.tdlink.ws.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceUtils {

	private static final String TAG = "ServiceUtils";

	public static void startService(Context cxt, Class<?> clss) {
		final boolean isServiceFound = isServiceFound(cxt, clss);

		if (!isServiceFound) {
			Log.d(TAG, "Starting Service: " + clss.getSimpleName());
			Intent intent = new Intent(cxt, clss);
			// Uses an explicit Intent naming the class, so only that service component is
			// targeted.
			cxt.startService(intent);
		} else {
			Log.i(TAG, "Service: " + clss.getSimpleName() + " already running !!!!!");
		}
	}

	/**
	 * Check whether the service is already running.
	 */
	private static boolean isServiceFound(Context cxt, Class<?> clss) {
		boolean isServiceFound = false;
		final ActivityManager activityManager = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list rather than a capped number of entries.
		final List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		final String packageName = cxt.getPackageName();
		final String serviceName = clss.getName();

		for (ActivityManager.RunningServiceInfo service : services) {
			// Both the package and the fully qualified class name must match, so a class with the
			// same name in another package is not counted.
			if (packageName.equals(service.service.getPackageName())
					&& serviceName.equals(service.service.getClassName())) {
				isServiceFound = true;
				break;
			}
		}
		return isServiceFound;
	}
}
