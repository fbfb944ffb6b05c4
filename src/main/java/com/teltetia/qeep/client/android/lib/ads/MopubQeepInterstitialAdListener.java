/*
 * Adapts MoPub interstitial callbacks to an AdMob custom-event interstitial listener, turning each
 * MoPub lifecycle event into the matching AdMob call. The adapter is built with the custom event
 * and the listener it reports to, and keeps both for its lifetime. Every callback ignores the
 * MoPub interstitial it receives and only calls the listener, so the listener sees events in the
 * order MoPub delivers them.
 */
package com.teltetia.qeep.client.android.lib.ads;

import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Forwards MoPub interstitial events to the AdMob custom event interstitial listener.
 *
 */
class MopubQeepInterstitialAdListener implements
        com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener {

    final CustomEventInterstitialListener listener;

    final MopubQeepInterstitial customEvent;

    MopubQeepInterstitialAdListener(final MopubQeepInterstitial customEvent,
                                    final CustomEventInterstitialListener listener) {
        this.customEvent = customEvent;
        this.listener = listener;
    }

    @Override
    public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
        MopubQeepInterstitial.LOGGER.info("MoPubInterstitial received!");
        this.listener.onReceivedAd();
    }

    @Override
    public void onInterstitialFailed(final MoPubInterstitial interstitial,
                                     final MoPubErrorCode errorCode) {
        // Failure is reported to the listener first. The error code is only logged, and only when
        // MoPub supplies one.
        this.listener.onFailedToReceiveAd();
        MopubQeepInterstitial.LOGGER.info("MoPubInterstitial failed!");
        if (errorCode != null) {
            MopubQeepInterstitial.LOGGER.error("MoPubInterstitial error code: " + errorCode.toString());
        }
    }

    @Override
    public void onInterstitialShown(final MoPubInterstitial interstitial) {
        this.listener.onPresentScreen();
    }

    @Override
    public void onInterstitialClicked(final MoPubInterstitial interstitial) {
        this.listener.onLeaveApplication();
    }

    @Override
    public void onInterstitialDismissed(final MoPubInterstitial interstitial) {
        this.listener.onDismissScreen();
    }
}
