package com.lorlador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * the offer server's addresses and the keys the requests carry
 */
final class LorladorConfig {

	static int signSecretParts = 0;
	static String signSecret = "lorlador";
	static String pointsSignSecret = "lorlador";
	// the name of the channel parameter, the manifest key that holds the channel and the key the app id is kept under
	static String cidName = "cid";
	static String cidKey = "LORLADOR_CHANNEL";
	static String appIdKey = "lorlador_app_id";
	// the manifest key that holds the server's address
	private static final String serverKey = "LORLADOR_SERVER";

	static String adListQueryUrl;
	static String userAccountUrl;
	static String adAccountUrl;
	static String giveUrl;
	static String connectUrl;
	static String paramUrl;
	static String updateUrl;
	static String metaUrl;
	static String downOkUrl;
	static String adNotifyUrl;

	/**
	 * read the server's address from the manifest
	 */
	static void load(Context context) {
		String server = getMetaData(context).getString(serverKey);
		adListQueryUrl = server + "offers?";
		userAccountUrl = server + "account";
		adAccountUrl = server + "adaccount";
		giveUrl = server + "spend";
		connectUrl = server + "give";
		paramUrl = server + "param";
		updateUrl = server + "update";
		metaUrl = server + "meta";
		downOkUrl = server + "downok";
		adNotifyUrl = server + "notify";
	}

	static String getAppId(Context context) {
		return PreferenceStore.getInstance(context).getString(appIdKey, "");
	}

	static String getCid(Context context) {
		return getMetaData(context).getString(cidKey, "");
	}

	private static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return new Bundle();
	}
}
