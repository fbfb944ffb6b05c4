/*
 * Wraps a Google Mobile Ads interstitial for the hosting activity: it preloads an ad, shows it on
 * request and reloads a new one after each close. Open and click events go to Google Analytics
 * through the nested FullscreenListener, which holds a back-reference to the handler and reads its
 * tracker and currentUrlRef. Loading and showing are posted to the UI thread of whichever activity
 * is currently set.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.location.Location;
import android.os.Build;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AdmobInterstitialHandler implements InterstitialHandler {
	static final Logger LOGGER = new Logger(AdmobInterstitialHandler.class);
	InterstitialAd interstitialAd;
	Tracker tracker;
	private AbstractQeepActivity context;
	String currentUrlRef; 

	public AdmobInterstitialHandler (AbstractQeepActivity ctx) {
		context = ctx;
		// On FROYO and older, interstitialAd and tracker stay null, so displayAdIfAvailable and
		// prepareAd do nothing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdUnitId(Tools.getPropertyFromMetaData(context, "ADMOB_INTERSTITIAL_ID"));
			interstitialAd.setAdListener(new FullscreenListener(this));
			// Registry defaults firstTimeStart to "true", so with no stored value the first load
			// is skipped until an ad is closed or prepareAd is called.
			if ("false".equals(Registry.get().get("firstTimeStart", "true"))) 
				prepareAd();
			
			String currentHost = Registry.get().get("config.host", null);
			String trackerIdKey = "GOOGLE_ANALYTICS_TRACKER_ID";	
			if (currentHost != null && currentHost.startsWith("qeep64."))
				trackerIdKey = "GOOGLE_ANALYTICS_TRACKER_ID_TESTENV";
			
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			this.tracker = analytics.newTracker(Tools.getPropertyFromMetaData(context, trackerIdKey));
		}
	}

	@Override
	public void displayAdIfAvailable(String timestamp) {
		if (interstitialAd != null) 
			context.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					try {
						interstitialAd.show();
						LOGGER.debug("displayed the interstitial ad!");
					} catch (Exception e) {
						LOGGER.error("can't show interstitial ad: " + e, e);
					}				
				}
			});
	}

	/**
	 * Requests a fresh ad with an empty AdRequest; called at startup (if not first start) and
	 * after every close.
	 */
	final void prepareAd() {
		if (interstitialAd != null)
			context.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					try {					
						interstitialAd.loadAd(new AdRequest.Builder().build());
						LOGGER.debug("prepared the interstitial ad!");
					} catch (Exception e) {
						LOGGER.error("can't prepare interstitial ad: " + e, e);
					}
				}
			});
	}
	
	@Override
	public void updateLocation(Location location) {}
	
	@Override
	public void setContext(AbstractQeepActivity context) {
		this.context = context;
	}

	static class FullscreenListener extends AdListener {
		final AdmobInterstitialHandler handler;

		public FullscreenListener(AdmobInterstitialHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
			handler.tracker.send(new HitBuilders.EventBuilder().setCategory("interstitialAd").setAction("display").setLabel(handler.currentUrlRef).build());
		}

		@Override
		public void onAdClosed() {
			super.onAdClosed();
			// Reloading on close means the next displayAdIfAvailable call has a new ad to show.
			handler.prepareAd();
		}

		@Override
		public void onAdLeftApplication() {
			handler.tracker.send(new HitBuilders.EventBuilder().setCategory("interstitialAd").setAction("click").setLabel(handler.currentUrlRef).build());
		}
	}
}
