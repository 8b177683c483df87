package com.lorlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

/**
 * shows the offer list; the page hands a picked offer to the help service through its bridge
 */
public class LorladorOfferActivity extends Activity {

	/** the name the offer page calls the bridge by */
	static final String BRIDGE_NAME = "lorlador";

	private static LorladorOfferActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new OfferBridge(), BRIDGE_NAME);
		setContentView(webView);
		PointsManager.getInstance(getApplicationContext()).loadWebUrlDefault(webView, this);
	}

	public static LorladorOfferActivity getInstance() {
		return instance;
	}

	/**
	 * open the package installer on the downloaded file
	 */
	public void installApk(File file, AdInfo app) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void startApp(Intent intent) {
		startActivity(intent);
	}

	/**
	 * show a toast on the main thread, whatever thread calls
	 */
	public static void showMessage(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(instance.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	final class OfferBridge {

		/**
		 * the page's control for one offer: queue it for the help service, unless it is pending
		 */
		@JavascriptInterface
		public void download(String adId, String packageName, String url, String title,
				int activeTime, String canGivePoint, String addShortCut) {
			AdInfo app = new AdInfo(packageName, adId, url, activeTime, canGivePoint, addShortCut);
			app.title = title;
			app.packageName = packageName;
			app.detail = new DownloadTask(getApplicationContext(), app);
			if (LorladorOfferHelpService.pendingIds.add(adId)) {
				LorladorOfferHelpService.downloadQueue.add(app);
			}
		}
	}
}
