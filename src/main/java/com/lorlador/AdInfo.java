/*
 * Holds one ad-list entry. The constructor fixes its identity, link, active time, point and
 * shortcut values. The other fields stay non-final and keep their Java defaults until assigned,
 * except status, which is set to 0.
 */
package com.lorlador;

/**
 * represent ad info item of the ad list
 */
final class AdInfo {

	String name;
	final String adId;
	final String url;

	DownloadTask detail;
	int failedAwards;
	String packageName;

	final int activeTime;
	String title;
	String iconUrl;
	String description;
	final String canGivePoint;
	String fileName;
	final String addShortCut;
    int secondsOnTop;
    boolean isDownloaded;
    int status = 0;
    long startTime;

    AdInfo(String name, String adId, String url, int activeTime, String canGivePoint, String addShortCut) {
        this.name = name;
        this.adId = adId;
        this.url = url;
        this.activeTime = activeTime;
        this.canGivePoint = canGivePoint;
        this.addShortCut = addShortCut;
    }
}
