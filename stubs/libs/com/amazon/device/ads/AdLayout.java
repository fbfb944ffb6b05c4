// Stand-in for Amazon Mobile Ads' banner AdLayout (not served): serves no ad and tells its listener.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        // The failure reaches the listener before loadAd returns, while Amazon's SDK reports after
        // its request.
        listener.onAdFailedToLoad(this, new AdError("No ad to show"));
        return false;
    }
}
