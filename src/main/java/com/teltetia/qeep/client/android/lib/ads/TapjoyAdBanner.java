/*
 * Serves as an AdMob mediation custom banner event under the Tapjoy name. Each banner request is
 * logged and answered at once with onFailedToReceiveAd, and destroy has nothing to release.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class TapjoyAdBanner implements CustomEventBanner {

    private static final Logger LOGGER = new Logger(TapjoyAdBanner.class);

    @Override
    public void requestBannerAd(CustomEventBannerListener customEventBannerListener, Activity activity, String label, String serverParameter,
            AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra) {

        try {
            LOGGER.info("requesting tapjoy ad!");
            // No ad view is created; failure is signalled to the listener straight away, and the
            // catch block reports any exception before signalling failure too.
            customEventBannerListener.onFailedToReceiveAd();
        } catch (Exception e) {
            LOGGER.error("cannot load tapjoy ad", e);
            Tools.sendException("cannot load tapjoy ad ", e, "");
            customEventBannerListener.onFailedToReceiveAd();
        }
    }

    @Override
    public void destroy() {

    }

}
