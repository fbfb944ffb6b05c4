/*
 * Feeds banner ads from an ad SDK into the Google Ads mediation layer as a custom event.
 * initStaticContext must run first. It caches age and gender from the Registry, the app id from
 * meta-data, and full-width layout params in static fields that every instance shares.
 * requestBannerAd builds an ad view from those values and translates the SDK's listener callbacks
 * into calls on the mediation listener.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.inneractive.api.ads.InneractiveAd;
import com.inneractive.api.ads.InneractiveAd.IaAdType;
import com.inneractive.api.ads.InneractiveAd.IaOptionalParams;
import com.inneractive.api.ads.InneractiveAdListener;

import java.util.Hashtable;

public class InneractiveAdBanner implements CustomEventBanner {

    static final Logger LOGGER = new Logger(InneractiveAdBanner.class);

    private static FrameLayout.LayoutParams adsParams;
    private static String appId;
    private static String age;
    private static String gender;

    /**
     * These fields are assigned only here, so later changes in the Registry or the display are not
     * seen until this is called again.
     */
    public static void initStaticContext(Context context) {

        age = Registry.get().get("age", null);
        gender = Registry.get().get("gender", null);

        float density = context.getResources().getDisplayMetrics().density;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Height is 53 density-independent pixels truncated to whole pixels. For example, density
        // 1.5 gives 79.5, which is stored as 79.
        int height = (int) (density * 53f);
        adsParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);

        appId = Tools.getPropertyFromMetaData(context, "AD_SDK_INNERACTIVE_ID");

    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, Activity activity,
            String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra) {

        // Hashtable rejects null values, so age and gender are added only when they were present
        // at init time.
        Hashtable<IaOptionalParams, String> optionalParams = new Hashtable<IaOptionalParams, String>();
        if (age != null) {
            optionalParams.put(IaOptionalParams.Key_Age, age);
        }
        if (gender != null) {
            optionalParams.put(IaOptionalParams.Key_Gender, gender);
        }

        // we need a variable to hold the newly created adView in for the onReceivedAd listener call.
        final InneractiveAd adView = new InneractiveAd(activity, appId, IaAdType.Banner, 300, optionalParams);
        adView.setLayoutParams(adsParams);

        LOGGER.info("requesting inneractive ad");
        adView.setInneractiveListener(new InneractiveAdListener() {

            public void onIaAdReceived() {
                listener.onReceivedAd(adView);
                LOGGER.info("received inneractive ad!");
            }

            // A default ad from the SDK counts as no ad and is reported as a failure.
            public void onIaDefaultAdReceived() {
                listener.onFailedToReceiveAd();
                LOGGER.info("received default inneractive ad!");
            }

            public void onIaAdFailed() {
                listener.onFailedToReceiveAd();
                LOGGER.info("failed loading inneractive ad!");
            }

            // A click is reported as click, then present screen, then leave application. No
            // dismiss event follows.
            public void onIaAdClicked() {
                listener.onClick();
                listener.onPresentScreen();
                listener.onLeaveApplication();
                LOGGER.info("clicked on inneractive ad!");
            }

            // Resize and expand events are not forwarded to the mediation listener.
            public void onIaAdResize() {}

            public void onIaAdResizeClosed() {}

            public void onIaAdExpand() {}

            public void onIaAdExpandClosed() {}
        });

    }

    /**
     * Nothing is released because the ad view is local to each request and is not kept.
     */
    @Override
    public void destroy() {}

}
