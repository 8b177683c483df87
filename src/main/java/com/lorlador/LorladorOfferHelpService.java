/*
 * Background service that takes ad apps from the static downloadQueue, downloads or installs their
 * APKs, launches them, and credits them once they have stayed in the foreground long enough. A
 * one-second monitor timer drives everything: it starts the next queued download, moves launchable
 * apps from downloadedApps to watchedApps, then counts foreground seconds for the top app and
 * calls awardPoint. The downloading flag keeps the timer from starting a second download while one
 * is running, and whichever path finishes a download removes the queue head. The lifecycle hooks
 * and awardPoint each append a fixed piece to LorladorConfig.signSecret, and signSecretParts
 * enforces the order.
 */
package com.lorlador;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LorladorOfferHelpService extends Service {

	/**
	 * Returns null, so clients cannot bind; the service works only when started.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The onStart piece is added only after onCreate has added its piece (parts == 1), so the
		// order is always create, start, ap, and repeated starts add nothing.
		if (LorladorConfig.signSecretParts == 1) {
			LorladorConfig.signSecret += "onStart";
			LorladorConfig.signSecretParts += 1;
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Only the first creation adds its piece; later recreations see parts > 0 and skip it.
		if (LorladorConfig.signSecretParts == 0) {
			LorladorConfig.signSecret += "onCreate";
			LorladorConfig.signSecretParts += 1;
		}
		startMonitor();
	}

	/**
	 * The schedule has no initial delay and a one-second period, and that period is what makes
	 * secondsOnTop count seconds.
	 */
	private void startMonitor() {
		monitorTimer = new Timer();

		monitorTimer.schedule(new TimerTask() {
			public void run() {

				// ------1.Begin for start download ads---------
				if (!downloadQueue.isEmpty()) {
					startNextDownload();
				}
				// ------1.Over for start download ads---------

				// ------2.Begin for watcher active ads---------
				long time = System.currentTimeMillis();
				// downloadedApps is locked because DownloadThread adds to it from its own thread.
				// Apps are removed after the loop so the list is not changed while it is being
				// iterated, and the finally still removes those handled before any exception.
				synchronized (downloadedApps) {
					if (!downloadedApps.isEmpty()) {
						try {
							tempList = new LinkedList<AdInfo>();
							for (AdInfo downedApp : downloadedApps) {
								watchLaunchedApp(downedApp);
							}
						} catch (Exception exception) {
						} finally {
							if (!tempList.isEmpty()) {
								for (AdInfo app : tempList) {
									downloadedApps.remove(app);
								}
							}
						}
					}
				}
				// getRunningTasks(1) returns only the top task, and its package is compared with
				// each watched app's name.
				ActivityManager am = (ActivityManager) LorladorOfferHelpService.this
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
				if (appList.isEmpty()) {
					// An empty task list skips the watched-app pass for this tick.
					return;
				}
				ComponentName componentName = appList.get(0).topActivity;
				String topActivityName = componentName.getPackageName();
				// tempList is reused here to collect apps to drop from watchedApps.
				tempList = new LinkedList<AdInfo>();
				if (!watchedApps.isEmpty()) {
					for (int i = 0; i < watchedApps.size(); i++) {
						AdInfo launchedApp = watchedApps.get(i);
						if (launchedApp.name.equals(topActivityName)) {
							// Once the app has been on top for activeTime ticks, status 0 tries an
							// award, 1 records the open and drops the app, and 3 only drops it. A
							// failed award leaves status 0, so the next tick tries again.
							if (launchedApp.secondsOnTop >= launchedApp.activeTime) {
								// status: 0 = downloaded, 1 = points added, 3 = aborted
								if (launchedApp.status == 0) {
									awardPoint(launchedApp,
											LorladorOfferHelpService.this);
								} else {
									if (launchedApp.status == 3) {
									} else if (launchedApp.status == 1) {
										OfferTracker.recordOpened(launchedApp.name);
									}
									tempList.add(launchedApp);
								}
							}
							// canGivePoint "2" jumps secondsOnTop to activeTime + 1, so the award
							// branch runs on the next tick the app is on top. It also means such
							// an app is never added to finishedApps below.
							if (launchedApp.canGivePoint.equals("2")) {
								launchedApp.secondsOnTop = launchedApp.activeTime;
							}
							launchedApp.secondsOnTop += 1;
							// Only the first counted second adds the app to finishedApps, and only
							// when activeTime is greater than 1.
							if (launchedApp.secondsOnTop == 1
									&& launchedApp.activeTime > 1) {
								finishedApps.add(launchedApp);
							}
							// The app is dropped once it is seen on top more than 40 minutes
							// (2,400,000 ms) after its startTime. This check runs only while it is
							// the top app.
							if (time - launchedApp.startTime > 2400000L) {
								tempList.add(launchedApp);
							}
						}
					}

					if (!tempList.isEmpty()) {
						for (AdInfo app : tempList) {
							watchedApps.remove(app);
						}
					}
				}
				// -------2.Over for watcher active ads---------
			}
		}, 0, 1000);
	}

	/**
	 * for Start application which be watched
	 * */
	private void watchLaunchedApp(final AdInfo downedApp) {
		// Apps with no launch intent stay in downloadedApps and are tried again on the next tick.
		final Intent launchIntent = getPackageManager()
				.getLaunchIntentForPackage(downedApp.name);
		if (launchIntent != null) {
			// Adding the app to tempList removes it from downloadedApps after the caller's loop,
			// and watchedApps takes it over.
			tempList.add(downedApp);
			watchedApps.add(downedApp);
			// A one-shot timer fires after 400 ms to create the shortcut, clear the download
			// notification and launch the app, outside the monitor's locked loop.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				public void run() {
					// 1.--------------Begin for Create Short Cut----------------
					try {
						// The shortcut is created only when the launcher permission is granted and
						// the ad's addShortCut is "true". Any failure here is ignored.
						if (getPackageManager().checkPermission(
								"com.android.launcher.permission.INSTALL_SHORTCUT",
								getPackageName()) == PackageManager.PERMISSION_GRANTED
								&& downedApp.addShortCut.equals("true")) {
							createShortcut(LorladorOfferHelpService.this,
									downedApp.name);
						}
					} catch (Exception exception) {
					}
					// This is the notification id that DownloadTask recorded for the package, if
					// there is one.
					Integer notificationId = DownloadTask.getInstalledPackageIds().get(
							downedApp.name);
					if (notificationId != null) {
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancel(notificationId);
					}
					LorladorOfferActivity.getInstance().startApp(launchIntent);
				}
			}, 400);
		}
	}

	/**
	 * Finds the package's first launcher activity and broadcasts INSTALL_SHORTCUT with an intent
	 * that starts it. Returns false without broadcasting when no launcher activity matches; the
	 * extra "duplicate" false asks the launcher not to add a second copy.
	 */
	static final boolean createShortcut(final Context context,
			final String pkgName) {
		String shortCutName = "unknown";
		String shortCutIntentClassName = null;
		int shortCutIconResId = 0;

		PackageManager pkgMag = context.getPackageManager();

		Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
		queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> list = pkgMag.queryIntentActivities(queryIntent,
				PackageManager.GET_ACTIVITIES);

		for (int i = 0; i < list.size(); i++) {
			ResolveInfo info = list.get(i);
			if (info.activityInfo.packageName.equals(pkgName)) {
				shortCutName = info.loadLabel(pkgMag).toString();
				shortCutIntentClassName = info.activityInfo.name;
				shortCutIconResId = info.activityInfo.applicationInfo.icon;
				break;
			}
		}

		if (shortCutIntentClassName == null) {
			return false;
		}
		Intent shortCutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
		shortCutIntent.putExtra("duplicate", false);
		ComponentName componentName = new ComponentName(pkgName,
				shortCutIntentClassName);
		Intent mainIntent = new Intent(Intent.ACTION_MAIN)
				.setComponent(componentName);
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);

		Context packageContext = null;
		// The app's own package uses the given context, while other packages need
		// createPackageContext. A NameNotFoundException leaves the context null, so the shortcut
		// is sent without an icon.
		if (context.getPackageName().equals(pkgName)) {
			packageContext = context;
		} else {
			try {
				packageContext = context.createPackageContext(pkgName,
						Context.CONTEXT_INCLUDE_CODE
								| Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (packageContext != null) {
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
					.fromContext(packageContext, shortCutIconResId);
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					iconResource);
		}
		context.sendBroadcast(shortCutIntent);
		return true;
	}

	/**
	 * ----------------------------End For ShortCut Root---------------------------
	 * */

	/**
	 * ----------------------------Begin Download-----------------
	 * 
	 */
	final File startNextDownload() {
		// Works on the queue head only. An app already marked downloaded is installed from its
		// expected SD-card path and moved on at once; otherwise a DownloadThread takes over and
		// clears the flag itself. Returns null in every case.
		if (!downloadQueue.isEmpty() && !downloading) {
			downloading = true;
			AdInfo app = downloadQueue.get(0);

			if (app.isDownloaded) {
				app.startTime = System.currentTimeMillis();
				app.fileName = app.name + ".apk";
				// SET DownloadDirs
				String downDirs = PropertiesStore.getSdCardDir();

				File downloadDir = new File(downDirs + "/download");
				if (!downloadDir.exists()) {
					downloadDir.mkdirs();
				}
				File apkFile = new File(downDirs + "/download", app.fileName);
				LorladorOfferActivity.getInstance().installApk(apkFile, app);
				synchronized (downloadedApps) {
					downloadedApps.add(app);
				}
				downloadQueue.remove(0);
				downloading = false;
			} else {
				DownloadThread downloadThread = new DownloadThread(app);
				downloadThread.start();
			}
		}
		return null;

	}

	/**
	 * Downloads one queue-head app. Every exit removes index 0 and clears downloading, and the
	 * failure exits also release the ad id.
	 */
	final class DownloadThread extends Thread {

		AdInfo app = null;

		public DownloadThread(AdInfo app) {
			this.app = app;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			String downDirs;
			File apkFile;
			try {
				try {
					app.fileName = app.name + ".apk";
					// SET DownloadDirs
					downDirs = PropertiesStore.getSdCardDir();
					// With no SD-card directory, the ad is dropped.
					if(null == downDirs){
						releaseId(app);
						downloadQueue.remove(0);
						downloading = false;
						return;
					}
					File downloadDir = new File(downDirs + "/download");
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
					}
					apkFile = new File(downDirs + "/download", app.fileName);
				} catch (Exception exception) {
					releaseId(app);
					downloadQueue.remove(0);
					downloading = false;
					return;
				}

				try {
					// This connection only probes the URL. A status of 400 or above fails the ad;
					// otherwise the stream is closed at once and the ad's DownloadTask does the
					// real transfer.
					conn = (HttpURLConnection) new URL(app.url).openConnection();
					conn.connect();
					int rCode = conn.getResponseCode();

					if (rCode >= 400) {
						LorladorOfferActivity.showMessage(app.title + "下载失败....");
						releaseId(app);
						downloadQueue.remove(0);
						downloading = false;
						conn.disconnect();
						return;
					}
					is = conn.getInputStream();
					LorladorOfferActivity.showMessage(app.title + "开始下载...请稍候...");
					if (null != is) {
						is.close();
						conn.disconnect();

						final DownloadTask downloadTask = app.detail;
					
						downloadTask.lastActivityTime = System.currentTimeMillis();
						// This watchdog runs every 20 s and disconnects the DownloadTask
						// connection after more than 60 s without activity, so downloadFile stops
						// waiting. It is cancelled once downloadFile returns.
						final Timer observer = new Timer();
						observer.schedule(new TimerTask() {
							@Override
							public void run() {
								long t2 = System.currentTimeMillis();
								if ((t2 - downloadTask.lastActivityTime) > 60 * 1000
										&& null != downloadTask.connection) {
									try {
										downloadTask.connection.disconnect();
									} catch (Exception exception) {
										return;
									} finally {
										if(null!=downloadTask.connection){
											downloadTask.connection.disconnect();
										}
									}
								}
							}
						}, 0, 20 * 1000);

						boolean isDownSuccess = downloadTask.downloadFile(true, app.fileName,app.title);
						observer.cancel();
						
						if (!isDownSuccess) {
							downloadQueue.remove(0);
							downloading = false;
							releaseId(app);
							return;
						}else{
							//记录已经下载的信息
							String message = PreferenceStore.getInstance(LorladorOfferHelpService.this)
									.getString("downed_ad_ids_key","");
							// Each id is appended with a leading comma, so "" becomes ",42" and
							// then ",42,57".
							message+=","+app.adId;
							
							PreferenceStore.getInstance(LorladorOfferHelpService.this)
									.putString("downed_ad_ids_key", message);
							
							PointsManager.getInstance(LorladorOfferHelpService.this)
								.reportDownedAds();
						}
					}
					Thread.sleep(300);
				} catch (Exception exception) {
					releaseId(app);
					downloadQueue.remove(0);
					downloading = false;
					return;
				}

				try {
					// Replaces app.name with the package name read from the APK, so later launch
					// and foreground checks match it. If the APK cannot be parsed, getApkInfo
					// returns null, the get throws, and the old name is kept.
					app.name = getApkInfo(
							LorladorOfferHelpService.this,
							downDirs + "/download/"
									+ app.fileName).get("packageName");
				} catch (Exception exception) {
				}
			} finally {
				if (null != conn) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// startTime is stamped here; it is the base for the 40-minute cutoff in the monitor.
			LorladorOfferActivity.getInstance().installApk(apkFile, app);

			app.startTime = System.currentTimeMillis();

			synchronized (downloadedApps) {
				downloadedApps.add(app);
			}
			downloadQueue.remove(0);
			downloading = false;
		}
	}

	static LinkedList<AdInfo> downloadedApps = new LinkedList<AdInfo>();
	static LinkedList<AdInfo> downloadQueue = new LinkedList<AdInfo>();
	static LinkedList<AdInfo> watchedApps = new LinkedList<AdInfo>();
	private LinkedList<AdInfo> tempList;
	static HashSet<String> pendingIds = new HashSet<String>();
	static LinkedList<AdInfo> finishedApps = new LinkedList<AdInfo>();
	private boolean downloading;
	private Timer monitorTimer;

	/**
	 * Reads the package name, version name and version code (as a string) from an APK file.
	 * Returns null when the archive cannot be parsed.
	 */
	final static HashMap<String, String> getApkInfo(Context context,
			String apkFilePath) {
		HashMap<String, String> temp = new HashMap<String, String>();

		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkFilePath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			String packageName = appInfo.packageName; // 得到安装包名称
			temp.put("packageName", packageName);
			String version = info.versionName; // 得到版本信息
			temp.put("versionName", version);
			int versionCode = info.versionCode; // 得到版本信息
			temp.put("versionCode", versionCode + "");
		} else {
			temp = null;
		}
		return temp;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Only the monitor is cancelled; a running DownloadThread or pending 400 ms launch timer
		// is not stopped.
		monitorTimer.cancel();
	}

	/**
	 * Removes the ad's id from pendingIds.
	 */
	static void releaseId(AdInfo app) {
		pendingIds.remove(app.adId);
	}

	/**
	 * for confirmation
	 * */
	private void awardPoint(AdInfo downedApp, Context context) {
		// The "ap" piece is added only after both lifecycle pieces are in (parts == 2). Without an
		// SD-card directory the method returns with status unchanged, so the monitor tries again
		// next tick. A failure increments failedAwards, and once it exceeds 5, status 3 stops
		// further tries.
		if (LorladorConfig.signSecretParts == 2) {
			LorladorConfig.signSecret += "ap";
			LorladorConfig.signSecretParts += 1;
		}
		if (PropertiesStore.getSdCardDir() == null) {
			return;
		}
		if (DownloadReporter.getInstance(this).reportDownload(downedApp)) {
			downedApp.status = 1;
			PreferenceStore.getInstance(context).putString(
					"is_add_point_just_now", "true");
		} else {
			downedApp.failedAwards += 1;
			if (downedApp.failedAwards > 5) {
				downedApp.status = 3;
			}
		}
	}
}
