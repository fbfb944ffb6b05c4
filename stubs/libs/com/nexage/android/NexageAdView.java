// Stand-in for Nexage's NexageAdView (not served): serves no ad and tells its listener.
package com.nexage.android;

import android.app.Activity;
import android.widget.FrameLayout;

public class NexageAdView extends FrameLayout {
    private final String position;
    private NexageAdManager.Listener listener;

    public NexageAdView(String position, Activity activity) {
        super(activity);
        this.position = position;
    }

    public void setListener(NexageAdManager.Listener listener) {
        this.listener = listener;
    }

    public void setRefreshInterval(int seconds) { }
    public void rollover() {
        listener.onAdViewActivatedWithError(this, position, new Exception("no ad"));
    }
}
