/*
 * Mediation custom-event banner that loads an Amazon 320x50 ad and forwards its lifecycle to the
 * mediation listener. The app key comes from the mediation server parameter, and the user's stored
 * age, if any, is added as targeting. Any exception during setup is reported and turned into a
 * failed-ad callback.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonAdBanner implements CustomEventBanner {
	static final Logger LOGGER = new Logger(AmazonAdBanner.class);
	@Override
	public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, String label, final String appKey, AdSize adSize, MediationAdRequest mediationAdRequest, final Object customEventExtra) {
		
		try {
			LOGGER.info("request amazon ad!");
			final AdLayout layout = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_320x50);
			// Full width, content height, pinned to the bottom centre of a FrameLayout parent.
			layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			LOGGER.debug("appKey "+ appKey);
			AdRegistration.setAppKey(appKey);
			AdRegistration.enableTesting(false);
			AdRegistration.enableLogging(false);
			// Mapping: loaded hands the layout itself to mediation as the banner view, expanded
			// counts as a click, dismissed as dismiss-screen, collapsed is ignored.
			layout.setListener(  new com.amazon.device.ads.AdListener() {
				@Override
				public void onAdLoaded(Ad ad, AdProperties adProperties) {
					LOGGER.info("received amazon ad!");
					listener.onReceivedAd(layout);
				}
				
				@Override
				public void onAdFailedToLoad(Ad ad, AdError adError) {
					listener.onFailedToReceiveAd();
					LOGGER.error("failed to load amazon ad! " + (adError != null ? adError.getMessage() : ""));
				}
				
				@Override
				public void onAdExpanded(Ad ad) {
					listener.onClick();
				}
				
				@Override
				public void onAdDismissed(Ad ad) {
					listener.onDismissScreen();
				}
				
				@Override
				public void onAdCollapsed(Ad ad) {

				}
			});
			

			AdTargetingOptions targetingOptions = new AdTargetingOptions();
			targetingOptions.enableGeoLocation(true);
			// A non-numeric stored age makes Integer.valueOf throw; the catch below then reports
			// it and signals failure instead of loading.
			String age = Registry.get(activity).get("age", null);
			if (age != null)
				targetingOptions.setAge(Integer.valueOf(age));
			layout.loadAd(targetingOptions); 					
		}catch(Exception e) {		
			LOGGER.error("cannot load amazon ad", e);
			Tools.sendException("cannot load amazon ad ", e, "");
			listener.onFailedToReceiveAd();
		}
	}

	@Override
	public void destroy() {

	}

}
