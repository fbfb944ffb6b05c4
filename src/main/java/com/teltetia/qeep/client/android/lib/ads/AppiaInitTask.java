/*
 * Each run tells the mediation listener that no ad arrived; AppiaFetchTask posts it to the UI
 * thread, so the callback happens there.
 */
package com.teltetia.qeep.client.android.lib.ads;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Runs on the UI thread while no user agent is cached: without one no request is sent, as for Smaato.
 */
class AppiaInitTask implements Runnable {
	final AppiaAdBanner banner;
	final CustomEventBannerListener listener;

	AppiaInitTask(AppiaAdBanner banner, CustomEventBannerListener listener) {
		this.banner = banner;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onFailedToReceiveAd();
	}
}
