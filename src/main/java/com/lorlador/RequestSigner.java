package com.lorlador;

import android.content.Context;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;

final class RequestSigner {

	private static volatile boolean reported = false;

	/**
	 * @return the MD5 of the text, in hex
	 */
	static String hash(String text) {
		try {
			return ByteEncoder.encode(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return "&t=...&auth=..." to append to the params
	 */
	static String sign(String params) {
		return PointsManager.signUrl(params);
	}

	/**
	 * @return the text in base64, as a posted value carries it
	 */
	static String encode(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * posts the device's params to the server once a run, as the usage statistics
	 */
	static void report(Context context, String params) {
		synchronized (RequestSigner.class) {
			if (reported) {
				return;
			}
			reported = true;
		}
		String response = new AppHelper().requestWithBody(LorladorConfig.metaUrl, params,
				"c=" + URLEncoder.encode(encode(params)));
		reported = response != null;
		recordParams(context, params);
	}

	/**
	 * keeps the last params sent
	 */
	static void recordParams(Context context, String params) {
		PreferenceStore.getInstance(context).putString("last_params", params);
	}
}
