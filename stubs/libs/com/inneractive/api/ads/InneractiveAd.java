// Stand-in for Inneractive's banner InneractiveAd (not served): its request fails, told to the listener when set.
package com.inneractive.api.ads;

import android.content.Context;
import android.widget.FrameLayout;
import java.util.Hashtable;

public class InneractiveAd extends FrameLayout {
    public enum IaAdType { Banner }

    public enum IaOptionalParams { Key_Age, Key_Gender }

    public InneractiveAd(Context context, String appId, IaAdType type, int reloadTime, Hashtable<IaOptionalParams, String> params) {
        super(context);
    }

    public void setInneractiveListener(InneractiveAdListener listener) {
        // Setting the listener alone reports a failure, while Inneractive reports one after its ad
        // request.
        listener.onIaAdFailed();
    }
}
