/*
 * Collects device, app and screen details once into a URL query string, then reports an ad
 * download to the notify URL using that string plus fields for each download and a signature.
 * getInstance builds the single shared object. Its constructor runs initDeviceInfo before
 * buildCommonParams, because the query is assembled from the fields that step fills.
 * reportDownload appends package, step, user, location and ad id, adds a timestamp and an auth
 * hash, sends the request, and treats the call as successful only when the reply's JSON holds
 * status 1.
 */
package com.lorlador;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

final class DownloadReporter {
	/**
	 * Created on the first getInstance call; later calls reuse it and ignore the context they pass
	 * in.
	 */
	private static DownloadReporter instance = null;
	private Context appContext = null;
	private AppHelper requester =  null;

	// 下面是没任务前,手机基本信息的设备参数
	private String deviceId = "";  // 设备id
	private String deviceName = ""; // 设备名称
	private String osType = ""; // 设备类型
	private String osVersion = "";// 操作系统版本
	private String countryCode = ""; //国家码
	private String language =""; // 语言

	private String appVersion = "";  // 应用版本
	private int appVersionCode = 1;  // 应用版本代码
	private String libraryVersion = ""; //平台库版本
	private String screenDensity = "";
	private String screenLayoutSize = "";
	private String screenWidth = "";
	private String screenHeight = "";

	/**
	 * Built once in the constructor and never rebuilt, so later changes to the fields above do not
	 * reach it.
	 */
	private String commonParams = "";
		
	private DownloadReporter(Context context) {
		this.requester = new AppHelper();
		this.appContext = context;
		this.initDeviceInfo();
		// Must run after initDeviceInfo, since the string copies the field values as they are at
		// this moment.
		this.buildCommonParams();
	}
	
	static DownloadReporter getInstance(Context context){
		if(DownloadReporter.instance == null){
			DownloadReporter.instance  = new DownloadReporter(context);
		}
		
		return DownloadReporter.instance;
	}
	
	/**
	 * Screen density and layout size are added only when both are non-empty. Width and height are
	 * always appended, and stay empty when the display lookup failed, giving for example
	 * "...&screen_width=&screen_height=".
	 */
	private void buildCommonParams(){
		this.commonParams += "device_id=" + this.deviceId + "&";
		this.commonParams += "imsi=" + PointsManager.getImsi(this.appContext) + "&";
		this.commonParams += "device_name="+ this.deviceName + "&";
		this.commonParams += "os_type="+ this.osType+ "&";
		this.commonParams += "os_version="+this.osVersion + "&";
		this.commonParams += "country_code="+this.countryCode  + "&";
		this.commonParams += "language="+this.language  + "&";
		this.commonParams += "app_id="+ LorladorConfig.getAppId(this.appContext) + "&";
		this.commonParams += LorladorConfig.cidName + "=" + LorladorConfig.getCid(this.appContext) + "&";
		this.commonParams += "app_package_name=" + this.appContext.getPackageName() + "&";
		this.commonParams += "appvc=" + this.appVersionCode + "&";
		this.commonParams += "app_version=" + this.appVersion + "&";
		this.commonParams += "library_version=" + this.libraryVersion;
		
		if(this.screenDensity.length() > 0 && this.screenLayoutSize.length() > 0) {
			this.commonParams += "&";
			this.commonParams += "screen_density=" + this.screenDensity +"&";
			this.commonParams += "screen_layout_size=" + this.screenLayoutSize;
		}
		this.commonParams += "&";
		this.commonParams += "screen_width=" + this.screenWidth;	
		this.commonParams += "&";
		this.commonParams += "screen_height=" + this.screenHeight;	
	}
	
	/**
	 * If the package lookup throws NameNotFoundException, every later step here is skipped and the
	 * fields keep their defaults: empty strings, version code 1 and an empty device id.
	 */
	private void initDeviceInfo(){
		try {
			PackageManager pm = this.appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.appContext.getPackageName(), 0);
			this.appVersion = java.net.URLEncoder.encode(pi.versionName); //  应用版本
			this.appVersionCode = pi.versionCode;
			this.osType = "android";
			this.deviceName = android.os.Build.MODEL;  // 设备名称
			this.deviceName = java.net.URLEncoder.encode(this.deviceName);
			this.osVersion = java.net.URLEncoder.encode(android.os.Build.VERSION.RELEASE);// 操作系统版本
			this.countryCode = java.net.URLEncoder.encode(Locale.getDefault().getCountry());
			this.language = java.net.URLEncoder.encode(Locale.getDefault().getLanguage());
			this.libraryVersion = "3.0.0";
			
			try {
	            TelephonyManager manager = (TelephonyManager) this.appContext.getSystemService(Context.TELEPHONY_SERVICE);
	            if(manager != null){
	            	this.deviceId = manager.getDeviceId();
	            }
	            // A null, empty, "0" or fifteen-zero id, like any exception below, is replaced
	            // with a fixed placeholder; any other id is lower-cased.
	            boolean isBlank = false;
	            if(this.deviceId == null){
	            	isBlank = true;
	            }else if(this.deviceId.length() == 0 || this.deviceId.equals("000000000000000") || this.deviceId.equals("0")){
	                isBlank = true;
	            }else{
	                this.deviceId = this.deviceId.toLowerCase();
	            }
	            
	            if(isBlank)
	                this.deviceId = "Dianle20120328";
	            
	        } catch (Exception e) {
	            this.deviceId = "Dianle20120328";
	        }
			
			//获取到屏幕高和宽容
			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);     
					
			    wm.getDefaultDisplay().getMetrics(dm);     
			    Configuration con = this.appContext.getResources().getConfiguration();
			    
			    this.screenDensity = "" + dm.densityDpi;
			    // Masking keeps only the size bits of screenLayout, so the value is a small size
			    // class number rather than the whole flags word.
			    this.screenLayoutSize = "" + (con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			    this.screenWidth = "" + dm.widthPixels;
			    this.screenHeight = "" + dm.heightPixels;
			 
			}catch(Exception e){ 
			}
		}catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
	}
	
	/**
	 * 上报广告下载动作
	 * 
	 * @param downedApp
	 * @return 上报是否成功
	 */
	boolean reportDownload(AdInfo downedApp) {
		// The base params are recorded before the report is built. getBaseParams is called again
		// below, so the network details are read twice.
		RequestSigner.recordParams(this.appContext, this.getBaseParams());
		
		// 拼接下载后上报的get参数
		String params = this.getBaseParams();
		params += "&package_name="+ downedApp.packageName;
		// A download report always sends step 1.
		params += "&step_id="+ 1;
		params += "&snuid="+ Lorlador.getUserId();
		params += "&location="+ LocationFetcher.getLocationString();
		params += "&ad_id="+ downedApp.adId;

		// 上报数据签名
		params += appendAuth(LorladorConfig.adNotifyUrl + params);
		
		String resp;
		
		try {
			// A null reply or any exception counts as a failed report.
			resp = this.requester.sendRequest(LorladorConfig.adNotifyUrl, params);
			if(resp == null){
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		return isSuccessResponse(resp);
	}
	
	/**
	 * t is the current time in milliseconds multiplied by a random value from 0 to 9999, so it is
	 * 0 whenever that value is 0. The same t goes into both the signed text and the returned
	 * suffix, which starts with "&" so it can be appended directly.
	 */
	private String appendAuth(String getParams) {
		long time = System.currentTimeMillis();
		Random rand = new Random();
		int val = rand.nextInt(10000);
		time = time * val;
		String tSig = "&t=" + time;
		tSig += "&auth=" + this.signParams(getParams + "&t=" + time);
		return tSig;
	}

	/**
	 * 参数签名 .
	 * 
	 * @param getParams
	 *            .
	 * @return 签名信息.
	 */
	private String signParams(String getParams) {
		// Three config values are joined, hex-encoded and hashed. That hash is appended to the
		// params, and hashing the result gives the auth value.
		String secret = LorladorConfig.signSecret + LorladorConfig.cidKey + LorladorConfig.appIdKey;
		byte[] secretBytes = secret.getBytes();
		String hexCode = ByteEncoder.encode(secretBytes);
		String body = getParams + RequestSigner.hash(hexCode);
		return RequestSigner.hash(body);
	}
	
	private boolean isSuccessResponse(String resp){
		boolean returnValue =  false;
		try {
			if (resp == null || resp=="" || resp.trim()== "") {
				returnValue = false;
			} else if (resp.indexOf("{") == -1 || resp.indexOf("}") == -1) {
				returnValue = false;
			} else {
				// Keeps the text from the first "{" to the last "}", dropping anything around the
				// JSON. A missing or non-numeric status is caught and gives false.
				resp = resp.substring(resp.indexOf("{"), resp.lastIndexOf("}") + 1);
				JSONObject object = new JSONObject(resp);

				if (Integer.parseInt(object.getString("status")) == 1) {
					returnValue = true;
				}
			}
		} catch (Exception e) {
			returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * Network details are looked up on every call, unlike the cached common part.
	 */
	String getBaseParams(){
		String base = this.commonParams + "&";			
		base += "net=" + UpdateHelper.getNetworkDetails(this.appContext);
		
		return base;
	}	
}
