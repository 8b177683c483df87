/*
 * Thin wrapper over the private SharedPreferences file named by NAME. Each getInstance builds a
 * new wrapper, but Android returns one shared object per name, so all instances see the same data.
 */
package com.lorlador;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * the offer wall's stored values, on one SharedPreferences
 */
final class PreferenceStore {

	static final String NAME = "lorlador";

	private final SharedPreferences preferences;

	private PreferenceStore(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	static PreferenceStore getInstance(Context context) {
		return new PreferenceStore(context);
	}

	void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns.
		preferences.edit().putString(key, value).commit();
	}

	String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
}
