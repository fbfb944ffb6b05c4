/*
 * A mediation custom event that builds and loads one MoPub interstitial per request, with the
 * server parameter as the ad unit id, and shows it on demand. An adapter listener passes MoPub
 * events on to the mediation listener.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Mediation custom event that serves MoPub interstitials; the server parameter is the ad unit id.
 */
public class MopubQeepInterstitial implements CustomEventInterstitial {
	static final Logger LOGGER = new Logger(MopubQeepInterstitial.class);
	private MoPubInterstitial interstitial;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {
		// Frees the interstitial from any earlier request so only one is held; on the first
		// request there is nothing to free.
		destroy();
		interstitial = new MoPubInterstitial(activity, serverParameter);
		interstitial.setInterstitialAdListener(new MopubQeepInterstitialAdListener(this, listener));
		interstitial.load();
	}

	@Override
	public void showInterstitial() {
		// A show request that arrives before loading has finished is ignored without any callback.
		if (interstitial != null && interstitial.isReady())
			interstitial.show();
	}

	@Override
	public void destroy() {
		if (interstitial != null)
			interstitial.destroy();
	}
}
