/*
 * Sends GET or POST requests over HttpURLConnection and returns the response body decoded as
 * UTF-8. Every public path goes through send, which puts params after "?" and makes the request a
 * form POST only when a body is given. The wrappers differ only in how they fail: request,
 * requestWithTimeout and requestWithBody turn any exception into null, while sendRequest lets it
 * reach the caller.
 */
package com.lorlador;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * plain http requests to the offer server
 */
final class AppHelper {

	/**
	 * In milliseconds; used for both the connect and the read timeout by every wrapper except
	 * requestWithTimeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GET url?params
	 * 
	 * @return the response text, or null on failure
	 */
	String request(String url, String params) {
		return requestWithTimeout(url, params, TIMEOUT, TIMEOUT);
	}

	String requestWithTimeout(String url, String params, int connectTimeout, int readTimeout) {
		try {
			return send(url, params, null, connectTimeout, readTimeout);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * POST body to url?params
	 */
	String requestWithBody(String url, String params, String body) {
		try {
			return send(url, params, body, TIMEOUT, TIMEOUT);
		} catch (Exception e) {
			return null;
		}
	}

	String sendRequest(String url, String params) throws Exception {
		return send(url, params, null, TIMEOUT, TIMEOUT);
	}

	private String send(String url, String params, String body, int connectTimeout, int readTimeout)
			throws Exception {
		// Only spaces are escaped, so any other character in params reaches the URL as given; a
		// null params throws here.
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + params.replaceAll(" ", "%20"))
				.openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// Without a body the connection keeps HttpURLConnection's default method, GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// For an error status such as 404 or 500, getInputStream throws, so those responses
			// count as failures too.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when reading throws, so the connection is released on every path.
			conn.disconnect();
		}
	}

	/**
	 * @return the extra parameters the offer list and ad account requests carry
	 */
	static String getUrlSuffix(Context context) {
		return "&sdk_int=" + Build.VERSION.SDK_INT;
	}
}
