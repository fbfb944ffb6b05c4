/*
 * Reports banner ad events to Google Analytics and tells the hosting activity when a banner is
 * available. The constructor picks the analytics tracker for the current host. Each event is
 * labelled with the URL of the page currently rendered by ConnectionService. The adActive flag is
 * set by the load callbacks and read through isAdActive.
 */
package com.teltetia.qeep.client.android.lib.ads;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AdmobBannerAdListener extends AdListener {
	private static final Logger LOGGER = new Logger(AdmobBannerAdListener.class);
	private AdView adView;
	private Tracker tracker;
	
	private boolean adActive;
	private AbstractQeepActivity context;

	public AdmobBannerAdListener(AbstractQeepActivity context, AdView adView) {
		// Only a configured host starting with "qeep64." switches to the test-environment key; a
		// missing host (null) keeps the default key.
		String currentHost = Registry.get().get("config.host", null);
		String trackerIdKey = "GOOGLE_ANALYTICS_TRACKER_ID";		
		if (currentHost != null && currentHost.startsWith("qeep64."))
			trackerIdKey = "GOOGLE_ANALYTICS_TRACKER_ID_TESTENV";
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		// trackerIdKey is a metadata key name; the actual id is looked up through
		// Tools.getPropertyFromMetaData.
		this.tracker = analytics.newTracker(Tools.getPropertyFromMetaData(context, trackerIdKey));
		
		this.context = context;
		this.adView = adView;
	}

	@Override
	public void onAdLeftApplication() {
		try {
			// Any failure while getting the URL or sending the hit is caught and logged, so a
			// click is never blocked by analytics.
			String url = ConnectionService.get().getCurrentRenderedData().getUrl();
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory("bannerAd")
				.setAction("click")
				.setLabel(url)
				.build());
		} catch (Exception e) {
			LOGGER.error("couldn't report click for ad: " + e, e);
		}
	}

	@Override
	public void onAdLoaded() {
		try {
			String url = ConnectionService.get().getCurrentRenderedData().getUrl();
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory("bannerAd")
				.setAction("display")
				.setLabel(url)
				.build());
		} catch (Exception e) {
			LOGGER.error("couldn't report view for ad: " + e, e);
		}
		
		// These run after the analytics attempt whether or not it failed, so a loaded banner is
		// always marked active and shown.
		adActive = true;
		context.setAdVisible(true);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		// The activity is not told to hide the ad here; only the flag is cleared.
		adActive = false;
	}

	public boolean isAdActive() {
		return adActive;
	}
}
