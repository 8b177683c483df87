/*
 * Static helpers for reading and writing stored strings through PreferenceStore, and for reporting
 * which kind of network is connected.
 */
package com.lorlador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class UpdateHelper {

	static String getPreference(Context context, String key, String defaultValue) {
		return PreferenceStore.getInstance(context).getString(key, defaultValue);
	}

	static void setPreference(Context context, String key, String value) {
		PreferenceStore.getInstance(context).putString(key, value);
	}

	/**
	 * @return the kind of network that is up, or "none"
	 */
	static String getNetworkDetails(Context context) {
		// Any exception, such as one thrown when the connectivity service cannot be read, falls
		// through to "none".
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// The type name in lower case, for example "WIFI" becomes "wifi".
				return info.getTypeName().toLowerCase();
			}
		} catch (Exception e) {
		}
		return "none";
	}
}
