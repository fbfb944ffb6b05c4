package com.teltetia.qeep.client.android.lib.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Reports interstitial views and clicks and reloads after each close.
 */
class AdmobInterstitialHandler$FullscreenListener extends AdListener {
    final AdmobInterstitialHandler handler;

    public AdmobInterstitialHandler$FullscreenListener(AdmobInterstitialHandler handler) {
            this.handler = handler;
    }

    @Override
    public void onAdOpened() {
            super.onAdOpened();
            // The label is whatever handler.currentUrlRef holds at that moment.
            handler.tracker.send(new HitBuilders.EventBuilder().setCategory("interstitialAd").setAction("display").setLabel(handler.currentUrlRef).build());
    }

    @Override
    public void onAdClosed() {
            super.onAdClosed();
            // Preloading right after close keeps an ad ready for the next displayAdIfAvailable.
            handler.prepareAd();
    }

    @Override
    public void onAdLeftApplication() {
            handler.tracker.send(new HitBuilders.EventBuilder().setCategory("interstitialAd").setAction("click").setLabel(handler.currentUrlRef).build());
    }
}
