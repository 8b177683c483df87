/*
 * Robolectric end-to-end tests of the offer wall. Each test starts the sample app, presses its
 * prompt, runs the help service and the offer activity, then passes offers parsed from the served
 * page into the JavaScript bridge. The tests then check the download, the install request, the
 * award and the opened-package record. External storage is mounted and the app is set as the top
 * task before each test. The service's static queues and sets outlive a test, so tearDown clears
 * them after a pause.
 */
package com.lorlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zallevia.dlad.JyfOfferActivity;
import com.zallevia.dlad.JyfOfferHelpService;
import com.zallevia.pp.Sample11_8_Activity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.OfferServer;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

	private static final String DEVICE = TestSupport.DEVICE;
	/**
	 * Matches one download(...) call in the page: four quoted strings, a number and two more
	 * quoted strings, in the bridge's parameter order.
	 */
	private static final Pattern OFFER = Pattern
			.compile("lorlador\\.download\\('([^']*)','([^']*)','([^']*)','([^']*)',(\\d+),'([^']*)','([^']*)'\\)");

	private OfferServer server;
	private Application app;
	private ServiceController<JyfOfferHelpService> helpService;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets the single running task that the ActivityManager shadow reports; the tests change
		// it to choose which app is in front.
		putOnTop(app.getPackageName());
		server = OfferServer.start(OfferServer.PORT);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		if (helpService != null) {
			helpService.destroy();
		}
		// Gives work still running after destroy time to end before the shared collections are
		// cleared.
		Thread.sleep(1500);
		LorladorOfferHelpService.downloadQueue.clear();
		LorladorOfferHelpService.pendingIds.clear();
		LorladorOfferHelpService.downloadedApps.clear();
		LorladorOfferHelpService.watchedApps.clear();
	}

	private void putOnTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Registers the package together with a launcher main activity, so that a launch intent for it
	 * can be resolved.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/**
	 * Where the tests expect each offer's file: <external storage>/download/<package>.apk.
	 */
	private File downloaded(String packageName) {
		return new File(Environment.getExternalStorageDirectory(), "download/" + packageName + ".apk");
	}

	/** the app's start, the prompt's button, the help service and the offer wall, as the program joins them */
	private WebView openOfferWall() throws Exception {
		Robolectric.buildActivity(Sample11_8_Activity.class).setup();
		TestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		// Robolectric records started services and activities without running them, so the test
		// builds each one itself from the recorded intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(JyfOfferHelpService.class.getName(), service.getComponent().getClassName());
		helpService = Robolectric.buildService(JyfOfferHelpService.class, service).create().startCommand(0, 1);
		Intent wall = shadowOf(app).getNextStartedActivity();
		JyfOfferActivity activity = Robolectric.buildActivity(JyfOfferActivity.class, wall).setup().get();
		// The WebView is the only child of the content view, as set up in onCreate.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		TestSupport.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 20000);
		return webView;
	}

	/** what the page's control for an offer does: hands its details to the bridge */
	private Matcher pickOffer(WebView webView, int position) throws Exception {
		String page;
		// The shadow WebView does not load pages, so the page is fetched from its last loaded URL
		// directly.
		try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher offer = OFFER.matcher(page);
		// Calling find position+1 times lands on the offer at that zero-based position.
		for (int i = 0; i <= position; i++) {
			assertTrue(offer.find());
		}
		bridge(webView).download(offer.group(1), offer.group(2), offer.group(3), offer.group(4),
				Integer.parseInt(offer.group(5)), offer.group(6), offer.group(7));
		return offer;
	}

	private LorladorOfferActivity.OfferBridge bridge(WebView webView) {
		return (LorladorOfferActivity.OfferBridge) shadowOf(webView).getJavascriptInterface("lorlador");
	}

	@Test
	public void pickedOfferIsDownloadedInstalledOpenedAndAwarded() throws Exception {
		WebView webView = openOfferWall();
		String packageName = pickOffer(webView, 0).group(2);

		TestSupport.runUntil(() -> server.posted.contains("downok:,101"), 20000);
		assertEquals("notes-apk-placeholder", new String(Files.readAllBytes(downloaded(packageName).toPath())));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Exactly one notification is expected, because every progress update reuses the same id.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Intent[] started = new Intent[1];
		TestSupport.runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
		Intent installRequest = started[0];
		assertEquals("application/vnd.android.package-archive", installRequest.getType());
		assertEquals(downloaded(packageName).getPath(), installRequest.getData().getPath());

		install(packageName);
		// Installing the package should place the offer in the service's watch list.
		TestSupport.runUntil(() -> LorladorOfferHelpService.watchedApps.size() == 1, 10000);
		// Bringing the app to the front should credit 30 points both to the balance and to the ad
		// points, and record the package as opened.
		putOnTop(packageName);
		TestSupport.runUntil(() -> Long.valueOf(30).equals(server.points.get(DEVICE)), 20000);
		assertEquals(30L, (long) server.adPoints.get(DEVICE));
		TestSupport.runUntil(() -> OfferTracker.openedPackages.contains(packageName), 10000);
	}

	@Test
	public void refusedDownloadReleasesItsIdAndTheNextOneRuns() throws Exception {
		WebView webView = openOfferWall();
		// Queued before the real offer, with a URL the stub refuses; its failure must free id 999
		// and leave no file, and the next offer must still download.
		bridge(webView).download("999", "com.example.gone", "http://localhost:8765/files/999", "Gone", 1, "1", "false");
		String packageName = pickOffer(webView, 1).group(2);

		TestSupport.runUntil(() -> downloaded(packageName).exists(), 20000);
		assertFalse(downloaded("com.example.gone").exists());
		assertFalse(LorladorOfferHelpService.pendingIds.contains("999"));
	}

	@Test
	public void offerPageIsLoadedOnTheMainThread() throws Exception {
		Thread[] loader = new Thread[1];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView webView = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				// Records the calling thread instead of loading anything, so the test can check
				// that the load happens on the main looper's thread.
				loader[0] = Thread.currentThread();
			}
		};
		activity.setContentView(webView);
		PointsManager.getInstance(app).loadWebUrlDefault(webView, activity);
		TestSupport.runUntil(() -> loader[0] != null, 10000);
		assertSame(Looper.getMainLooper().getThread(), loader[0]);
	}

	@Test
	public void refusedAwardIsTriedEachSecondAndGivenUpAfterFiveUntilTheServiceIsDestroyed() throws Exception {
		openOfferWall();
		// ticks with no running task leave the watch running
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
		Thread.sleep(1500);
		AdInfo unknown = new AdInfo("com.example.unknown", "999", "", 0, "1", "false");
		unknown.startTime = System.currentTimeMillis();
		putOnTop(unknown.name);
		LorladorOfferHelpService.watchedApps.add(unknown);

		// Offer 999 is unknown to the stub, so every award attempt fails; after 6 failed attempts
		// the status becomes 3, the offer leaves the watch list and no points are given.
		TestSupport.runUntil(() -> unknown.status == 3, 20000);
		assertEquals(6, unknown.failedAwards);
		TestSupport.runUntil(() -> !LorladorOfferHelpService.watchedApps.contains(unknown), 5000);
		assertEquals(null, server.points.get(DEVICE));

		// Once the service is destroyed, a newly watched offer gets no award attempt within 1.5
		// seconds.
		helpService.destroy();
		helpService = null;
		AdInfo later = new AdInfo("com.example.later", "998", "", 0, "1", "false");
		later.startTime = System.currentTimeMillis();
		putOnTop(later.name);
		LorladorOfferHelpService.watchedApps.add(later);
		Thread.sleep(1500);
		assertEquals(0, later.failedAwards);
	}
}
