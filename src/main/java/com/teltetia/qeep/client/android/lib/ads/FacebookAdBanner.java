/*
 * Mediation custom-event banner that loads a Facebook Audience Network banner and reports its
 * result to the mediation listener. The created AdView is kept in a field so that the load
 * callback can hand it to mediation and destroy can release it. Any exception during setup is
 * logged, reported and turned into a failed-ad callback.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class FacebookAdBanner implements CustomEventBanner {
	static final Logger LOGGER = new Logger(FacebookAdBanner.class);
	private static final String ERROR_WARNING =  "cannot load facebook ad";
	AdView adView;
	
	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			final Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest,
			Object customEventExtra) {
		try {			
			LOGGER.info("load facebook ad");			
			// serverParameter is passed as the Facebook placement id, and the banner height is fixed at 50.
			this.adView = new AdView(activity, serverParameter, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			// Mapping: an error becomes onFailedToReceiveAd, a load passes the view to
			// onReceivedAd, a click becomes onClick.
			adView.setAdListener(new com.facebook.ads.AdListener(){
				@Override
				public void onError(Ad ad, AdError error) {
					if (error != null)
						LOGGER.error(ERROR_WARNING + " " + error.getErrorMessage());
					LOGGER.info("failed to receive facebook ad");
					listener.onFailedToReceiveAd();
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// adView is read from the field when the callback fires, not captured when the
					// listener is made.
					listener.onReceivedAd(adView);			
					LOGGER.info("received facebook ad");
				}

				@Override
				public void onAdClicked(Ad ad) {
					listener.onClick();
				}			
			});
			adView.loadAd();
		}
		catch (Exception e) {
			// Construction or load errors are logged, sent through Tools.sendException and
			// reported to mediation as a failed load.
			LOGGER.error(ERROR_WARNING, e);
			Tools.sendException(ERROR_WARNING, e, "");
			listener.onFailedToReceiveAd();
		}
	}


	@Override
	public void destroy() {
		// adView is null if no request has run yet.
		if (adView != null)
			adView.destroy();
	}

}
