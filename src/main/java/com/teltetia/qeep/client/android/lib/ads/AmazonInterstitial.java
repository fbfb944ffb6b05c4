/*
 * Mediation custom-event interstitial backed by an Amazon interstitial. The first request sets the
 * app key from the server parameter and builds the ad with a listener that relays load, expand,
 * failure, dismiss and collapse to the mediation listener. Every request then loads an ad, and
 * showInterstitial shows it.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonInterstitial implements CustomEventInterstitial {
	 static final Logger LOGGER = new Logger(AmazonInterstitial.class);
        InterstitialAd interstitial;

	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener customListener,
			final Activity activity, String label, String serverParameter,
			MediationAdRequest mediationAdRequest, Object customEventExtra) {
		// The ad and its listener are built only once per instance; later requests reuse them, so
		// the app key and the listener captured on the first call stay in effect.
		if (interstitial == null) {
			AdRegistration.setAppKey(serverParameter);
			interstitial = new InterstitialAd(activity);
			interstitial.setListener(new DefaultAdListener() {
				@Override
		        public void onAdLoaded(Ad ad, AdProperties adProperties) {
					super.onAdLoaded(ad, adProperties);
					LOGGER.debug("amazon received interstitial");
					customListener.onReceivedAd();
				}
				@Override
				public void onAdExpanded(Ad ad) {
					super.onAdExpanded(ad);
					// Expanding the interstitial is reported as the screen being presented.
					customListener.onPresentScreen();
				}
				@Override
		        public void onAdFailedToLoad(Ad ad, AdError error) {
					super.onAdFailedToLoad(ad, error);
					LOGGER.error("amazon failed interstitial: "+error.getMessage());
					customListener.onFailedToReceiveAd();
				}
				@Override
		        public void onAdDismissed(Ad ad) {
					super.onAdDismissed(ad);
					customListener.onDismissScreen();
				}
				@Override
		        public void onAdCollapsed(Ad ad) {
					super.onAdCollapsed(ad);
					// Both dismiss and collapse are reported as onDismissScreen.
					customListener.onDismissScreen();
				}
			});
		} 
		interstitial.loadAd();
	}


	@Override
	public void showInterstitial() {
		// Needs a prior requestInterstitialAd; before that interstitial is null.
		interstitial.showAd();	
	}

	@Override
	public void destroy() 
	{ 
	}

}
