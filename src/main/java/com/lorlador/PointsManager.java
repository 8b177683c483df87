/*
 * Singleton that talks to a points and ads server. It gathers device, app and screen details once
 * into a fixed query string. Each request method runs its network call on a new thread and reports
 * the outcome to a listener by posting a Runnable to a Handler. Before the main request, each call
 * sends reportStatistics, and buildBaseUrlParams adds the current network details. A reply counts
 * as success only when its JSON "status" is "1" and its amount parses as a non-negative long. The
 * amount is stored in fields here and in static Lorlador fields, which the posted success Runnable
 * then reads.
 */
package com.lorlador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PointsManager {

	/**
	 * Created by the first getInstance call; the Context passed then is the one used for every
	 * later request.
	 */
	private static PointsManager instance = null;

	private Context context = null;
	AppHelper httpClient = null;

	String deviceId = "";
	private String deviceName = "";
	private String osType = "";
	private String osVersion = "";
	private String countryCode = "";
	private String language = "";
	private String appVersion = "";
	private int appVersionCode = 1;
	private String libraryVersion = "";

	private String screenDensity = "";
	private String screenLayoutSize = "";
	private String screenWidth = "";
	private String screenHeight = "";

	/**
	 * Fixed part of every request query, built once in the constructor; it has no trailing '&', so
	 * each caller adds its own '&'-prefixed parameters.
	 */
	String baseParams = "";
	Map<String, String> extraParams = new HashMap<String, String>();

	/**
	 * new Handler() binds to the looper of the thread that constructs this object, so every
	 * Runnable posted from worker threads runs on that thread; a constructing thread without a
	 * looper makes this throw.
	 */
	private final Handler handler = new Handler();

	private GiveMoneyListener giveMoneyListener;
	/**
	 * Stays -1 until a balance reply is stored; the success Runnables read this field instead of
	 * receiving the amount as an argument.
	 */
	private long pointsAmount = -1;
	private long adAmount = 0;
	private String currencyName = "";
	/**
	 * Written on the worker thread just before a failure Runnable is posted, and that Runnable
	 * hands it to the listener; it can hold null, "-1", "" or the server's status value.
	 */
	private String statusMessage = "";
	private final Runnable giveMoneyFailedTask = new Runnable() {
		public void run() {
			giveMoneyListener.giveMoneyFailed(statusMessage);
		}
	};

	private final Runnable giveMoneySuccessTask = new Runnable() {
		public void run() {
			giveMoneyListener.giveMoneySuccess(pointsAmount);
		}
	};

	private SpendMoneyListener spendMoneyListener;
	private final Runnable spendMoneyFailedTask = new Runnable() {
		public void run() {
			spendMoneyListener.spendMoneyFailed(statusMessage);
		}
	};

	private final Runnable spendMoneySuccessTask = new Runnable() {
		public void run() {
			spendMoneyListener.spendMoneySuccess(pointsAmount);
		}
	};

	private GetTotalMoneyListener getTotalMoneyListener;
	private final Runnable getTotalMoneyFailedTask = new Runnable() {
		public void run() {
			getTotalMoneyListener.getTotalMoneyFailed(statusMessage);
		}
	};

	private final Runnable getTotalMoneySuccessTask = new Runnable() {
		public void run() {
			getTotalMoneyListener.getTotalMoneySuccessed(currencyName
					, pointsAmount);
		}
	};
	
	private GetADAcountListener getAdAccountListener;
	private final Runnable getAdAccountFailedTask = new Runnable() {
		public void run() {
			getAdAccountListener.getADAcountFailed(statusMessage);
		}
	};

	private final Runnable getAdAccountSuccessTask = new Runnable() {
		public void run() {
			getAdAccountListener.getADAcountSuccessed(currencyName, adAmount);
		}
	};
	
	/**
	 * loadDeviceInfo must run first, because the query below embeds the fields it fills; getImsi
	 * reads the IMSI here and caches it statically.
	 */
	private PointsManager(Context context) {
		httpClient = new AppHelper();
		this.context = context;

		loadDeviceInfo();

		baseParams += "device_id=" + deviceId + "&";
		baseParams += "imsi=" + getImsi(context) + "&";
		baseParams += "device_name=" + deviceName + "&";
		baseParams += "os_type=" + osType + "&";
		baseParams += "os_version=" + osVersion + "&";
		baseParams += "country_code=" + countryCode + "&";
		baseParams += "language=" + language + "&";
		baseParams += "app_id=" + LorladorConfig.getAppId(context) + "&";
		baseParams += "app_package_name=" + context.getPackageName() + "&";
		baseParams += LorladorConfig.cidName + "=" + LorladorConfig.getCid(context)
				+ "&";
		baseParams += "app_version=" + appVersion + "&";
		baseParams += "appvc=" + appVersionCode + "&";
		baseParams += "library_version=" + libraryVersion;

		// Density and layout size are added only when both were read; width and height are always
		// appended, so a failed display lookup yields "&screen_width=&screen_height=".
		if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
			baseParams += "&";
			baseParams += "screen_density=" + screenDensity + "&";
			baseParams += "screen_layout_size=" + screenLayoutSize;
		}

		baseParams += "&";
		baseParams += "screen_width=" + screenWidth;
		baseParams += "&";
		baseParams += "screen_height=" + screenHeight;
	}

	/**
	 * Lazily creates the single instance; a Context passed on any later call is ignored.
	 */
	static PointsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PointsManager(context);
		}

		return instance;
	}

	/**
	 * Called first by each method here that sends its own HTTP request, on the thread that sends
	 * it.
	 */
	void reportStatistics() {
		RequestSigner.report(context, buildBaseUrlParams());
	}

	/**
	 * If getPackageInfo throws NameNotFoundException, every assignment after it is skipped and the
	 * fields keep their defaults; the device-id block and the screen block each catch their own
	 * failures, so those affect only their own fields.
	 */
	private void loadDeviceInfo() {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context
					.getPackageName(), 0);
			appVersion = packageInfo.versionName;
			appVersionCode = packageInfo.versionCode;
			osType = "android";
			// The model and the OS release are URL-encoded because they may contain spaces or
			// reserved characters; country and language are inserted unchanged.
			deviceName = URLEncoder.encode(Build.MODEL);
			osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
			countryCode = Locale.getDefault().getCountry();
			language = Locale.getDefault().getLanguage();
			LorladorConfig.pointsSignSecret += "language";
			libraryVersion = "3.0.0";

			// get deviceId
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					// getDeviceId can throw when the phone-state permission is missing, and the
					// catch below then assigns the placeholder id.
					deviceId = telephonyManager.getDeviceId();
				}

				// A null, empty, fifteen-zero or "0" id counts as unusable and is replaced by one
				// fixed placeholder, so all such devices report the same id; a usable id is
				// lowercased.
				boolean fakeID = false;
				if (deviceId == null) {
					fakeID = true;
				} else if (deviceId.length() == 0
						|| deviceId.equals("000000000000000")
						|| deviceId.equals("0")) {
					fakeID = true;
				} else {
					deviceId = deviceId.toLowerCase();
				}

				if (fakeID) {
					deviceId = "Dianle20120328";
				}

			} catch (Exception e) {
				deviceId = "Dianle20120328";
			}

			try {
				// The Configuration lookup comes before any assignment, so either all four screen
				// fields are set or, on an exception, none of them is.
				DisplayMetrics display = new DisplayMetrics();
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(display);
				Configuration configuration = context.getResources()
						.getConfiguration();

				screenDensity = "" + display.densityDpi;
				// Keeps only the size-class bits of screenLayout, giving a small integer such as 2
				// for a normal-size screen.
				screenLayoutSize = "" + (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
				screenWidth = "" + display.widthPixels;
				screenHeight = "" + display.heightPixels;
			} catch (Exception e) {
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	/**
	 * get json value
	 * @param json
	 *            json string
	 * @param keyName
	 *            json key name
	 * @return the json vlaue
	 */
	String getJsonValue(String json, String keyName) {
		String keyValue = "";
		try {
			// Null input, or text lacking '{' or '}', yields "-1"; a JSON parse error or a missing
			// key is swallowed and yields "", so the result is never null.
			if (json == null || json == "" || json.trim() == "") {
				keyValue = "-1";
			} else {
				if (json.indexOf("{") != -1 && json.indexOf("}") != -1) {
					// Keeps the text from the first '{' through the last '}', so a reply with
					// stray text around the object, such as "ok{...}\n", still parses.
					json = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1);
					JSONObject jsonObj = new JSONObject(json);
					// getString throws when the key is missing, which leaves keyValue as "" for
					// callers to test; a numeric value comes back in string form, so 12 becomes
					// "12".
					keyValue = jsonObj.getString(keyName);
					if (keyValue == null || "".equals(keyValue)) {
						return keyValue;
					}
				} else {
					keyValue = "-1";
				}
			}
		} catch (Exception e) {
		}

		return keyValue;
	}
	
	/**
	 * @return the amount the server answered, or -1 where it is no number
	 */
	private static long parseAmount(String value) {
		try {
			// Long.parseLong accepts a leading minus sign, so "-5" returns -5, and callers reject
			// it like an unparsable value; null input also throws NumberFormatException and gives
			// -1.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Works like getJsonValue, except that optString returns "" instead of throwing when the key
	 * is missing; the result is "-1", "" or the value, and is never null.
	 */
	String getOptJsonValue(String json, String keyName) {
		String keyValue = "";
		try {
			if (json == null || json == "" || json.trim() == "") {
				keyValue = "-1";
			} else {
				if (json.indexOf("{") != -1 && json.indexOf("}") != -1) {
					json = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1);
					JSONObject jsonObj = new JSONObject(json);
					keyValue = jsonObj.optString(keyName);
					if (keyValue == null || "".equals(keyValue)) {
						return keyValue;
					}
				} else {
					keyValue = "-1";
				}
			}
		} catch (Exception e) {
		}

		return keyValue;
	}

	/**
	 * Builds the ad-list page address from the shared query plus publisherUserId and escapes only
	 * spaces as %20. It loads the page through post because WebView calls must run on its UI
	 * thread. The AppHelper suffix is read when the Runnable runs, and any load error is
	 * swallowed.
	 */
	void loadWebUrl(final WebView mWebView, final Context context,
			String publisherUserId) {
		String urlString = buildBaseUrlParams();
		urlString += "&publisher_user_id=" + publisherUserId;
		urlString = LorladorConfig.adListQueryUrl + urlString;
		urlString = urlString.replaceAll(" ", "%20");
		final String url = urlString;

		mWebView.post(new Runnable() {
			public void run() {
				try {
					mWebView.loadUrl(url + AppHelper.getUrlSuffix(context));
				} catch(Exception e) {}
			}
		});
	}

	/**
	 * Passes the device id as the publisher user id.
	 */
	void loadWebUrlDefault(WebView mWebView, Context ctx) {
		loadWebUrl(mWebView, ctx, this.deviceId);
	}

	/**
	 * The listener is stored first because the posted Runnables read it from the field. A failure
	 * is posted for an empty reply, a status other than "1", or a user_account that is missing or
	 * not a non-negative long. On success, storePoints runs before the success Runnable is posted,
	 * since that Runnable reads pointsAmount and currencyName.
	 */
	void getTotalMoney(GetTotalMoneyListener getTotalMoneyListener) {
		this.getTotalMoneyListener = getTotalMoneyListener;

		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				final String response = httpClient.request(LorladorConfig.userAccountUrl,
						buildBaseUrlParams());
				if (response == null || response.trim().equals("")) {
					statusMessage = response;
					handler.post(getTotalMoneyFailedTask);
				} else {
					statusMessage = getOptJsonValue(response, "status");
					if (statusMessage == null){
						statusMessage = response;
						handler.post(getTotalMoneyFailedTask);
					} else if (!statusMessage.equals("1")) {
						handler.post(getTotalMoneyFailedTask);
					} else {
						String amount = getJsonValue(response, "user_account");
						String currencyName = getJsonValue(response, "currency_name");
						String isShowMoney = getJsonValue(response, "display");
						
						// The display flag is saved as "true" or "false" under is_show_money_key
						// only for "1" or "0"; any other value, including "" for a missing key,
						// leaves the stored flag as it was.
						if(isShowMoney != null) {
							if(isShowMoney.equals("1")) {
								PreferenceStore.getInstance(context).putString("is_show_money_key", "true");
							} else if(isShowMoney.equals("0")) {
								PreferenceStore.getInstance(context).putString("is_show_money_key", "false");
							}
						}
						
						if(amount.equals("")) {
							handler.post(getTotalMoneyFailedTask);
						} else {
							// "120" gives 120 and then success; "abc" or "-5" parses below zero
							// and fails.
							long totalMoney = parseAmount(amount);
							if (totalMoney < 0) {
								handler.post(getTotalMoneyFailedTask);
							} else {
								storePoints(totalMoney, currencyName);
								handler.post(getTotalMoneySuccessTask);
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Follows the same flow as getTotalMoney, but against adAccountUrl and reading ad_account; the
	 * AppHelper suffix is added to the query, and the result goes into adAmount rather than the
	 * points balance.
	 */
	void getAdAccount(GetADAcountListener getAdAccountListener) {
		this.getAdAccountListener = getAdAccountListener;

		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				final String response = httpClient.request(LorladorConfig.adAccountUrl,
						buildBaseUrlParams() + AppHelper.getUrlSuffix(context));
				if (response == null || response.trim().equals("")) {
					statusMessage = response;
					handler.post(getAdAccountFailedTask);
				} else {
					statusMessage = getOptJsonValue(response, "status");
					if (statusMessage == null){
						statusMessage = response;
						handler.post(getAdAccountFailedTask);
					} else if (!statusMessage.equals("1")) {
						handler.post(getAdAccountFailedTask);
					} else {
						String amount = getJsonValue(response, "ad_account");
						String currencyName = getJsonValue(response, "currency_name");
						if(amount.equals("")) {
							handler.post(getAdAccountFailedTask);
						} else {
							long totalMoney = parseAmount(amount);
							if (totalMoney < 0) {
								handler.post(getAdAccountFailedTask);
							} else {
								storeAdAmount(totalMoney, currencyName);
								handler.post(getAdAccountSuccessTask);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Asks the server to deduct number points; the reply's user_account is the balance left, which
	 * replaces the stored total.
	 */
	void spendMoney(final int number, SpendMoneyListener listener) {
		this.spendMoneyListener = listener;
		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				String urlParams = buildBaseUrlParams();
				urlParams += "&spend_point=" + number;
				// RequestSigner.sign covers the query as built up to this point, so any parameter
				// appended after it would not be covered by the signature.
				urlParams += RequestSigner.sign(urlParams);
				final String response = httpClient
						.request(LorladorConfig.giveUrl, urlParams);
				if (response == null || response.trim().equals("")) {
					statusMessage = response;
					handler.post(spendMoneyFailedTask);
				} else {
					statusMessage = getOptJsonValue(response, "status");
					if (statusMessage == null) {
						statusMessage = response;
						handler.post(spendMoneyFailedTask);
					} else if (!statusMessage.equals("1")) {
						handler.post(spendMoneyFailedTask);
					} else {
						String amount = getJsonValue(response, "user_account");
						if(amount.equals("")) {
							handler.post(spendMoneyFailedTask);
						} else {
							long pointsLeft = parseAmount(amount);
							if (pointsLeft < 0) {
								handler.post(spendMoneyFailedTask);
							} else {
								storeSpentPoints(pointsLeft);
								handler.post(spendMoneySuccessTask);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Unlike spendMoney, this builds the query and its signature on the calling thread before the
	 * worker starts; the reply's user_account replaces the stored total.
	 */
	void giveMoney(int number, GiveMoneyListener listener) {
		this.giveMoneyListener = listener;

		String urlParams = buildBaseUrlParams();
		urlParams += "&give_point=" + number;
		urlParams += "&snuid=" + Lorlador.getSnuid();
		// signUrl hashes connectUrl together with the query, while the request sends the two
		// separately; only the returned "&t=...&auth=..." part is appended.
		urlParams += signUrl(LorladorConfig.connectUrl + urlParams);
		final String urlparams = urlParams;

		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				final String response = httpClient
						.request(LorladorConfig.connectUrl, urlparams);
				if (response == null || response.trim().equals("")) {
					statusMessage = response;
					handler.post(giveMoneyFailedTask);
				} else {
					statusMessage = getOptJsonValue(response, "status");
					if (statusMessage == null){
						statusMessage = response;
						handler.post(giveMoneyFailedTask);
					} else if (!statusMessage.equals("1")) {
						handler.post(giveMoneyFailedTask);
					} else {
						String amount = getJsonValue(response, "user_account");
						if (amount.equals("")) {
							handler.post(giveMoneyFailedTask);
						} else {
							long pointsLeft = parseAmount(amount);
							if (pointsLeft < 0) {
								handler.post(giveMoneyFailedTask);
							} else {
								storeSpentPoints(pointsLeft);
								handler.post(giveMoneySuccessTask);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the current time once and uses it as t both in the hashed text and in the returned
	 * string. auth hashes the url (with t appended) followed by a hash of the encoded config
	 * values. Only "&t=<t>&auth=<hash>" is returned, for the caller to append to the signed query.
	 */
	static String signUrl(String url) {
		long t = System.currentTimeMillis();
		url += "&t=" + t;
		String auth = RequestSigner.hash(url
				+ RequestSigner.hash(ByteEncoder.encode((LorladorConfig.pointsSignSecret
						+ LorladorConfig.cidKey + LorladorConfig.appIdKey)
						.getBytes())));
		return "&t=" + t + "&auth=" + auth;
	}

	/**
	 * Fetches one named parameter with 5000 ms timeouts. When the reply is empty, its status is
	 * not "1" or p_value is blank, the listener gets the value that UpdateHelper cached for the
	 * key, or defaultValue. A fresh non-blank p_value is cached first and then delivered; every
	 * branch reports through postParams on the Handler thread.
	 */
	void getOnlineParams(final String key,
			final GetOnlineParamsListener getOnlineParamsListener,
			final String defaultValue) {
		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				String urlParams = buildBaseUrlParams();
				urlParams += "&p_key=" + key;
				final String response = httpClient
						.requestWithTimeout(LorladorConfig.paramUrl, urlParams, 5000, 5000);
				if (response == null || response.trim().equals("")) {
					statusMessage = "";
					postParams(UpdateHelper.getPreference(context, key,
							defaultValue));
				} else {
					statusMessage = getOptJsonValue(response, "status");
					if (statusMessage == null){
						statusMessage = response;
						postParams(UpdateHelper.getPreference(context, key,
								defaultValue));
					} else if (!statusMessage.equals("1")) {
						postParams(UpdateHelper.getPreference(context, key,
								defaultValue));
					} else {
						String value = getJsonValue(response, "p_value");
						if (value == null || value.trim().equals("")) {
							postParams(UpdateHelper.getPreference(context, key,
									defaultValue));
						} else {
							UpdateHelper.setPreference(context, key, value);
							postParams(value);
						}
					}
				}
			}

			private void postParams(final String params) {
				handler.post(new Runnable() {
					public void run() {
						getOnlineParamsListener.onParamsReturn(params);
					}
				});
			}
		}).start();
	}

	/**
	 * Blocking form of getOnlineParams with 2000 ms timeouts: both requests run on the calling
	 * thread, the value is returned directly, and the same fallback and caching rules apply.
	 */
	String getOnlineParamsSync(String key, String defaultValue) {
		reportStatistics();
		String urlParams = buildBaseUrlParams();
		urlParams += "&p_key=" + key;
		String params = "";
		final String response = httpClient.requestWithTimeout(LorladorConfig.paramUrl, urlParams,
				2000, 2000);
		if (response == null || response.trim().equals("")) {
			return UpdateHelper.getPreference(context, key, defaultValue);
		} else {
			String status = getOptJsonValue(response, "status");
			if (status == null) {
				return UpdateHelper.getPreference(context, key, defaultValue);
			} else if (!status.equals("1")) {
				return UpdateHelper.getPreference(context, key, defaultValue);
			} else {
				params = getJsonValue(response, "p_value");
				if (params == null || params.trim().equals("")) {
					return UpdateHelper.getPreference(context, key, defaultValue);
				} else {
					UpdateHelper.setPreference(context, key, params);
					return params;
				}
			}
		}
	}

	/**
	 * Asks updateUrl about a newer build; on status "1" with a non-blank app_path, spaces become
	 * %20, the path is kept in Lorlador.updatePath and passed to the listener with up_info.
	 */
	void checkUpdate(
			final GetUpdateMessageListener mGetUpdateMessageListener) {
		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				String urlParams = buildBaseUrlParams();
				// The base query already carries app_version as the version name, so this adds a
				// second app_version with the numeric version code.
				urlParams += "&app_version=" + appVersionCode;

				String response = "";

				final String data = httpClient.request(LorladorConfig.updateUrl,
						urlParams);
				if (data == null || data.trim().equals("")) {
					postFailure(response);
				} else {
					response = getOptJsonValue(data, "status");

					if (response == null) {
					} else if (!response.equals("1")) {
						postFailure(response);
					} else {
						// On failure the listener gets "" when there was no reply, the status
						// value when it is not "1", or the whole reply when app_path is blank.
						String path = getJsonValue(data, "app_path");
						String up_info = getJsonValue(data, "up_info");
						if (path == null || path.trim().equals("")) {
							postFailure(data);
						} else {
							path = path.replaceAll(" ", "%20");
							Lorlador.updatePath = path;
							postSuccess(path, up_info);
						}
					}
				}
			}

			private void postFailure(final String response) {
				handler.post(new Runnable() {
					public void run() {
						mGetUpdateMessageListener
								.getGetUpdateMessageFailed(response);
					}
				});
			}

			private void postSuccess(final String path, final String up_info) {
				handler.post(new Runnable() {
					public void run() {
						mGetUpdateMessageListener.getGetUpdateMessageSuccessed(
								path, up_info);
					}
				});
			}
		}).start();
	}

	/**
	 * Sends the manifest meta-data, first encoded by buildMetaJson and then URL-encoded, as form
	 * field c to metaUrl. Only a status of "1" stores "true" under ism, and no listener is told
	 * either way.
	 */
	void reportShowMoneyFlag() {
		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				String urlParams = buildBaseUrlParams();
				String post = "c=" + URLEncoder.encode(buildMetaJson(context));
				String response = httpClient.requestWithBody(LorladorConfig.metaUrl, urlParams, post);
				
				if(response != null && !response.trim().equals("")) {
					String status = getOptJsonValue(response, "status");
					if(status != null && status.equals("1")) {
						PreferenceStore.getInstance(context).putString("ism", "true");
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends the stored downed_ad_ids_key text as form field c; an empty store still sends "c=".
	 */
	void reportDownedAds() {
		new Thread(new Runnable() {
			public void run() {
				reportStatistics();
				String urlParams = buildBaseUrlParams();
				String temp = PreferenceStore.getInstance(context).getString("downed_ad_ids_key", "");
				String post = "c=" + temp;
				String response = httpClient.requestWithBody(LorladorConfig.downOkUrl, urlParams, post);
				if(response != null && !response.trim().equals("")) {
					String status = getOptJsonValue(response, "status");
					if(status != null && status.equals("1")) {
						// Rereads the stored value and removes only the text that was sent, so ids
						// added while the request was in flight are kept.
						String newStr = PreferenceStore.getInstance(context).getString("downed_ad_ids_key", "").replace(temp, "");
						PreferenceStore.getInstance(context).putString("downed_ad_ids_key", newStr);
					}
				}
			}
		}).start();
	}
	
	/**
	 * read all the manifest meta data into json and encode it
	 */
	String buildMetaJson(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		JSONObject jo = new JSONObject();
		try {
			ApplicationInfo info = manager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			// Copies each meta-data key with its value; with no meta-data the JSON becomes
			// {"meta":"meta is null"}.
			if(info != null && info.metaData != null) {
				Set<String> set = info.metaData.keySet();
				for(String str : set) {
					jo.put(str, info.metaData.get(str));
				}
			} else {
				jo.put("meta", "meta is null");
			}
		} catch (Exception e) {
			jo = new JSONObject();
			try {
				jo.put("exception", e.toString());
			} catch (JSONException e1) {}
		}
		// Any exception above replaces the object with {"exception": message}, so an encoded
		// string is still returned.
		return RequestSigner.encode(jo.toString());
	}
	
	/**
	 * Called on the worker thread before the success Runnable is posted; updates both the static
	 * Lorlador fields and the fields that Runnable reads.
	 */
	private void storePoints(long points, String currencyName) {
		Lorlador.totalPoints = points;
		Lorlador.currencyName = currencyName;
		this.currencyName = currencyName;
		pointsAmount = points;
	}
	
	private void storeAdAmount(long adAmount, String currencyName) {
		Lorlador.adPoints = adAmount;
		Lorlador.currencyName = currencyName;
		this.currencyName = currencyName;
		this.adAmount = adAmount;
	}

	/**
	 * Leaves currencyName unchanged; the spend and give callbacks report only the amount.
	 */
	private void storeSpentPoints(long pointsLeft) {
		Lorlador.totalPoints = pointsLeft;
		pointsAmount = pointsLeft;
	}

	/**
	 * Network details are read again on each call, so each request reports the network in use at
	 * that moment; the result always contains "&net=".
	 */
	String buildBaseUrlParams() {
		String urlParams = baseParams;
		urlParams += "&net=" + UpdateHelper.getNetworkDetails(context);
		return urlParams;
	}
	
	/**
	 * Kept across calls once it is non-empty; an empty value makes getImsi try again, for example
	 * after the permission is granted.
	 */
	private static String imsi="" ;
	static String getImsi(Context context) {
		if (imsi != null && !"".equals(imsi)) {
			return imsi;
		} else {
			// Without the phone-state permission nothing is read and "" is returned; a null
			// subscriber id is stored as "", so the cache check above never meets null.
			if (context
					.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					imsi = tm.getSubscriberId();
				}
				if (imsi == null) {
					imsi = "";
				}
			}
			return imsi;
		}
	}
}
