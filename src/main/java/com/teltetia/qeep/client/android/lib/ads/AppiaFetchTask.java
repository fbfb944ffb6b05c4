/*
 * Runs off the UI thread but fetches nothing: it only posts an AppiaInitTask to the activity's UI
 * thread, and that task reports the failure to the mediation listener there.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Appia fetch: the app names no Appia ad server, so the request is reported as failed.
 */
class AppiaFetchTask implements Runnable {
	final AppiaAdBanner banner;
	final Activity activity;
	final CustomEventBannerListener listener;

	AppiaFetchTask(AppiaAdBanner banner, Activity activity, CustomEventBannerListener listener) {
		this.banner = banner;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new AppiaInitTask(banner, listener));
	}
}
