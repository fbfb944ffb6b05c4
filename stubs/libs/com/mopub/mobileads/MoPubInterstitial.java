// Stand-in for MoPub's MoPubInterstitial (not served): serves no ad and tells its listener.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private InterstitialAdListener listener;

    public MoPubInterstitial(Activity activity, String adUnitId) { }
    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // The failure is reported inside load, while MoPub reports it after its network request.
        if (listener != null)
            listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() { }
}
