/*
 * Mediation custom-event interstitial backed by a Facebook Audience Network interstitial. Each
 * request creates and loads a new ad whose listener relays display, dismiss, error, load and click
 * events to the mediation listener. showInterstitial shows the ad only once it is loaded, and
 * destroy releases the most recent one.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class FacebookInterstitial  implements CustomEventInterstitial {
	static final Logger LOGGER = new Logger(FacebookInterstitial.class);
	private static final String ERROR_WARNING =  "cannot load facebook interstitial";
	private com.facebook.ads.InterstitialAd interstitialAd;
	
	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener listener,
			final Activity activity, String label, String serverParameter,
			MediationAdRequest mediationAdRequest, Object customEventExtra) {
		try {	
			LOGGER.info("request FacebookInterstitial");	
			// serverParameter is the Facebook placement id. Each request builds a new ad object in place of
			// the previous one.
			this.interstitialAd =  new InterstitialAd(activity, serverParameter);
			// Mapping: displayed becomes onPresentScreen, dismissed onDismissScreen, error
			// onFailedToReceiveAd, loaded onReceivedAd, and a click onLeaveApplication.
			interstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
		        @Override
		        public void onInterstitialDisplayed(Ad ad) {		        	
		        	listener.onPresentScreen();
		        }
		        @Override
		        public void onInterstitialDismissed(Ad ad) {
		        	listener.onDismissScreen();
		        }
				@Override
				public void onError(Ad ad, AdError error) {	
					LOGGER.info("FacebookInterstitial failed!");
					listener.onFailedToReceiveAd();
					// The failure is reported to mediation before the null check, so a null error
					// still signals failure.
					if (error != null)
						LOGGER.error(ERROR_WARNING+ " " + error.getErrorMessage());
				}
				@Override
				public void onAdLoaded(Ad ad) {
					LOGGER.info("FacebookInterstitial loaded!");
					listener.onReceivedAd();					
				}
				@Override
				public void onAdClicked(Ad ad) {
					listener.onLeaveApplication();
				}		
			});
			interstitialAd.loadAd();

		} catch (Exception e) {	
			// Construction or load errors are logged, sent through Tools.sendException and
			// reported to mediation as a failed load.
			LOGGER.error(ERROR_WARNING, e);				
			Tools.sendException(ERROR_WARNING, e, "");
			listener.onFailedToReceiveAd();
		}						
	}

	@Override
	public void showInterstitial() {		
		// Before a request or before loading finishes, this does nothing and gives no callback.
		if (interstitialAd != null && interstitialAd.isAdLoaded()) {
			interstitialAd.show();
			LOGGER.debug("FacebookInterstitial showned! ");
		}	
	}

	@Override
	public void destroy() {
		// Only the ad from the latest request is destroyed.
		if (interstitialAd != null)
			interstitialAd.destroy();
	}

}
