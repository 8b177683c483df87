package com.lorlador;

import android.os.Environment;

final class PropertiesStore {

	/**
	 * @return the sd card's directory, or null where none is mounted
	 */
	static String getSdCardDir() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}
}
