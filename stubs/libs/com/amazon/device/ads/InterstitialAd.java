// Stand-in for Amazon Mobile Ads' InterstitialAd (not served): serves no ad and tells its listener.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Activity activity) { }
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        listener.onAdFailedToLoad(this, new AdError("No ad to show"));
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
