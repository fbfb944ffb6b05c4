/*
 * Feeds banner ads from an ad SDK into the Google Ads mediation layer as a custom event.
 * initStaticContext must run first to set the static layout params and the numeric site and zone
 * ids from meta-data. requestBannerAd configures and loads an ad view. It reports success only
 * after a one-second delay in which no error arrived, using the lastAdSuccessful flag shared by
 * the download callbacks.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.MASTAdView.MASTAdView;
import com.MASTAdView.MASTAdViewCore.MASTOnAdClickListener;
import com.MASTAdView.MASTAdViewCore.MASTOnAdDownload;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class MojivaAdBanner implements CustomEventBanner {

    static final Logger LOGGER = new Logger(MojivaAdBanner.class);

    private static FrameLayout.LayoutParams adsParams;
    private static int zoneId;
    private static int siteId;

    public static void initStaticContext(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Height is 53 density-independent pixels truncated to whole pixels. For example, density
        // 2.0 gives 106. Width spans the whole screen.
        int height = (int) (density * 53f);
        adsParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);

        zoneId = Tools.getPropertyFromMetaDataAsInt(context, "AD_SDK_MOJIVA_ZONEID");
        siteId = Tools.getPropertyFromMetaDataAsInt(context, "AD_SDK_MOJIVA_SITEID");
    }

    /**
     * The error callback writes this flag and the delayed runnable reads it on the main looper.
     * Volatile makes each write visible to that read. The flag belongs to the instance, so every
     * request made on this object shares it.
     */
    volatile boolean lastAdSuccessful;

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, Activity activity,
            String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra) {

        // we need a variable to hold the newly created adView in for the onReceivedAd listener call.
        final MASTAdView adView = new MASTAdView(activity, siteId, zoneId);
        adView.setAdserverURL("http://ads.mojiva.com/ad");
        adView.setLayoutParams(adsParams);

        adView.setTextColor(Color.parseColor("#501e50"));
        adView.setBackgroundColor(Color.parseColor("#e7ff9c"));
        adView.update();
        // Reset for each request, so a new request on the same instance overwrites the outcome of
        // an earlier one that is still waiting out its delay.
        lastAdSuccessful = true;

        LOGGER.info("requesting mojiva ad");
        adView.setOnAdDownload(new MASTOnAdDownload() {

            public void begin(MASTAdView view) {
            }

            // If error runs within the 1000 ms delay, the flag is false by the time the runnable
            // checks it, and the listener receives only the failure.
            public void end(MASTAdView view) {
                // wait a second and report the ad only if no error was reported meanwhile
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (lastAdSuccessful) {
                            listener.onReceivedAd(adView);
                            LOGGER.info("successfully received mojiva ad!");
                        }
                    }
                }, 1000);
            }

            public void error(MASTAdView view, String reason) {
                // Cleared before notifying the listener so that any pending delayed success check
                // sees the failure.
                lastAdSuccessful = false;
                listener.onFailedToReceiveAd();
                LOGGER.info("failed loading mojiva ad: " + reason);
            }
        });

        adView.setOnAdClickListener(new MASTOnAdClickListener() {

            public boolean click(MASTAdView view, String url) {
                // A click is reported as click, present and dismiss screen, then leave application.
                listener.onClick();
                listener.onPresentScreen();
                listener.onDismissScreen();
                listener.onLeaveApplication();
                // The same false is returned to the SDK for every click.
                return false;
            }
        });
    }

    @Override
    public void destroy() {}

}
