package com.cyrobex.tdlink.ws.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences, read and written by value type.
 */
public class SharePreferencesUtils {

	/**
	 * Reads the key with the getter of the default's type (Boolean, Integer, Long, Float or String)
	 * and returns the default when the key is absent.
	 */
	public static Object getValueFromSharedPreferences(Context context, String key, Object defaultValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (defaultValue instanceof Boolean) {
			return preferences.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return preferences.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return preferences.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return preferences.getFloat(key, (Float) defaultValue);
		}
		return preferences.getString(key, (String) defaultValue);
	}

	/**
	 * Stores the value with the putter of its type; a null value removes the key.
	 */
	public static void setValueToSharedPreferences(Context context, String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.commit();
	}

	public static boolean checkSharedPreferencesKey(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
	}
}
