/*
 * Static entry point of the offer wall. initLorladorContext stores the application context, loads
 * the server config, stores the app id and starts the help service. Every other method reads that
 * static context, so init must come first: showOffers, for one, dereferences it directly. Most
 * methods just forward to the PointsManager instance for that context.
 */
package com.lorlador;

import android.content.Context;
import android.content.Intent;

/**
 * the offer wall's entry point for the app
 */
public final class Lorlador {

	private static Context context;
	private static String customActivity = LorladorOfferActivity.class.getName();
	private static String customService = LorladorOfferHelpService.class.getName();

	public static String updatePath = "";
	public static long totalPoints = 0;
	public static long adPoints = 0;
	public static String currencyName = "";

	/**
	 * The name is resolved against the app's own package when showOffers runs, so it must be set
	 * before that call.
	 */
	public static void setCustomActivity(String className) {
		customActivity = className;
	}

	/**
	 * Read once by initLorladorContext, so it must be set before init to take effect.
	 */
	public static void setCustomService(String className) {
		customService = className;
	}

	/**
	 * call on the main thread, before any other call
	 */
	public static void initLorladorContext(Context ctx, String appId) {
		// The application context is kept so that this static field never holds an Activity.
		context = ctx.getApplicationContext();
		// Loads the server addresses before any request URL is built.
		LorladorConfig.load(context);
		// Stored so that LorladorConfig.getAppId can read it back later.
		PreferenceStore.getInstance(context).putString(LorladorConfig.appIdKey, appId);
		PointsManager manager = PointsManager.getInstance(context);
		new LocationFetcher(context).start();
		context.startService(new Intent().setClassName(context, customService));
		// The report is sent unless the stored "ism" value is exactly "true"; a missing key reads
		// as "" and so triggers it.
		if (!PreferenceStore.getInstance(context).getString("ism", "").equals("true")) {
			manager.reportShowMoneyFlag();
		}
	}

	public static void showOffers() {
		// NEW_TASK is required because the activity is started from the application context, not
		// from an Activity.
		context.startActivity(new Intent().setClassName(context, customActivity)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void getOnlineParams(String key, GetOnlineParamsListener listener, String defaultValue) {
		PointsManager.getInstance(context).getOnlineParams(key, listener, defaultValue);
	}

	public static String getOnlineParamsSync(String key, String defaultValue) {
		return PointsManager.getInstance(context).getOnlineParamsSync(key, defaultValue);
	}

	public static void getTotalMoney(GetTotalMoneyListener listener) {
		PointsManager.getInstance(context).getTotalMoney(listener);
	}

	public static void spendMoney(int number, SpendMoneyListener listener) {
		PointsManager.getInstance(context).spendMoney(number, listener);
	}

	public static void giveMoney(int number, GiveMoneyListener listener) {
		PointsManager.getInstance(context).giveMoney(number, listener);
	}

	public static void getAdAccount(GetADAcountListener listener) {
		PointsManager.getInstance(context).getAdAccount(listener);
	}

	public static void checkUpdate(GetUpdateMessageListener listener) {
		PointsManager.getInstance(context).checkUpdate(listener);
	}

	/**
	 * @return the user's id: the device id the offer server keys the points by
	 */
	public static String getUserId() {
		return PointsManager.getInstance(context).deviceId;
	}

	public static String getSnuid() {
		// Returns the same value as getUserId.
		return getUserId();
	}
}
