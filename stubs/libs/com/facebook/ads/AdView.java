// Stand-in for Facebook Audience Network's banner AdView (not served): serves no ad and tells its listener.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // The error reaches the listener before loadAd returns, while Audience Network reports
        // after its request.
        if (listener != null)
            listener.onError(this, new AdError("No fill"));
    }

    public void destroy() { }
}
