/*
 * Streams one offer's URL into the download folder on external storage and shows progress in a
 * notification built from RemoteViews. Each call takes a new notification id from a static counter
 * and records it under app.name in a shared map. connection and lastActivityTime are
 * package-visible fields that the transfer updates as it runs.
 */
package com.lorlador;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.zallevia.pp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * downloads one offer's file to the sd card, showing its progress in a notification
 */
final class DownloadTask {

	/**
	 * Holds the notification id of each app.name's latest download; downloading the same name
	 * again overwrites its entry. All tasks share this map and lock on it.
	 */
	private static final HashMap<String, Integer> installedPackageIds = new HashMap<String, Integer>();
	/**
	 * Starts at 1 and is only incremented while the map's lock is held.
	 */
	private static int nextNotificationId = 1;

	private final Context context;
	private final AdInfo app;
	/**
	 * Set when the connection opens and again after every chunk, so it records when bytes last
	 * arrived.
	 */
	long lastActivityTime;
	HttpURLConnection connection;

	DownloadTask(Context context, AdInfo app) {
		this.context = context;
		this.app = app;
	}

	/**
	 * @return the notification id of each package, by package name
	 */
	static HashMap<String, Integer> getInstalledPackageIds() {
		return installedPackageIds;
	}

	/**
	 * fetch the offer's url into <sd card>/download/fileName
	 * 
	 * @return whether the whole file arrived
	 */
	boolean downloadFile(boolean notify, String fileName, String title) {
		// With no mounted storage the method returns false before any notification is shown.
		String downDirs = PropertiesStore.getSdCardDir();
		if (downDirs == null) {
			return false;
		}
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.download_notification);
		views.setImageViewResource(R.id.appIcon, R.drawable.icon);
		views.setTextViewText(R.id.title, title);
		int notificationId;
		// Taking the id and recording it under one lock means two concurrent downloads never get
		// the same id.
		synchronized (installedPackageIds) {
			notificationId = nextNotificationId++;
			installedPackageIds.put(app.name, notificationId);
		}
		boolean success = false;
		try {
			connection = (HttpURLConnection) new URL(app.url).openConnection();
			lastActivityTime = System.currentTimeMillis();
			int total = connection.getContentLength();
			InputStream is = connection.getInputStream();
			// FileOutputStream creates no directories, so a missing download folder throws here
			// and the method returns false.
			OutputStream os = new FileOutputStream(new File(downDirs + "/download", fileName));
			byte[] buffer = new byte[8192];
			int done = 0;
			int shown = -1;
			for (int n; (n = is.read(buffer)) != -1;) {
				os.write(buffer, 0, n);
				done += n;
				lastActivityTime = System.currentTimeMillis();
				// getContentLength gives -1 when the length is unknown, and the bar then stays at
				// 0. Example: 5000 of 20000 bytes gives 25. The long multiply avoids int overflow
				// once done passes about 21 MB.
				int percent = total > 0 ? (int) (done * 100L / total) : 0;
				// The notification is only rebuilt when the whole percent changes, so at most 101
				// updates are posted.
				if (notify && percent != shown) {
					shown = percent;
					showProgress(manager, views, notificationId, percent, "下载中...");
				}
			}
			os.close();
			is.close();
			// With an unknown length, any stream that reaches its end counts as complete; with a
			// known length the byte count must match exactly.
			success = total < 0 || done == total;
		} catch (Exception e) {
			success = false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (notify) {
			showProgress(manager, views, notificationId, success ? 100 : 0, success ? "下载完成" : "下载失败");
		}
		return success;
	}

	private void showProgress(NotificationManager manager, RemoteViews views, int notificationId,
			int percent, String description) {
		views.setTextViewText(R.id.progress_text, percent + "%");
		views.setProgressBar(R.id.progress_bar, 100, percent, false);
		views.setTextViewText(R.id.description, description);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContent(views).setOngoing(percent < 100).build();
		manager.notify(notificationId, notification);
	}
}
