/*
 * Serves Nexage banner ads through AdMob custom-event mediation. A one-time static initialisation
 * copies the stored age and gender into the Nexage manager and computes full-width layout
 * parameters that every banner shares. Each banner request then builds a Nexage view with those
 * parameters, attaches a listener that maps Nexage outcomes to the AdMob banner listener, and
 * starts loading. initStaticContext must therefore run before the first requestBannerAd, or the
 * view gets null layout parameters.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageAdView;

/**
 * Nexage Banner Ad implementation.
 */
public class NexageAdBannerAPILevel8 implements CustomEventBanner {

    private static final String AD_POSITION = "footer";

    static final Logger LOGGER = new Logger(NexageAdBannerAPILevel8.class);

    /**
     * Shared by all banners and written only by initStaticContext; it stays null until that method
     * has run.
     */
    private static FrameLayout.LayoutParams adsParams;

    public NexageAdBannerAPILevel8() {
    }

    /**
     * Initialises the advertisement service.
     * @param applicationContext
     *            The application context
     */
    public static void initStaticContext(final Context applicationContext) {
        // Age is stored as text and parsed here. A missing value leaves the Nexage age unset, and
        // a non-numeric one makes Integer.valueOf throw out of initialisation before gender is
        // read.
        final String age = Registry.get().get("age", null);
        if (age != null) {
            NexageAdManager.setAge(Integer.valueOf(age));
        }
        // Gender matching ignores case: "f" or "F" gives Female, "m" or "M" gives Male, and any
        // other stored value gives Other. No stored value leaves gender unset.
        final String gender = Registry.get().get("gender", null);
        if (gender != null) {
            if (gender.equalsIgnoreCase("F")) {
                NexageAdManager.setGender(NexageAdManager.Gender.Female);
            } else if (gender.equalsIgnoreCase("M")) {
                NexageAdManager.setGender(NexageAdManager.Gender.Male);
            } else {
                NexageAdManager.setGender(NexageAdManager.Gender.Other);
            }
        }
        final float density = applicationContext.getResources().getDisplayMetrics().density;
        final int width = applicationContext.getResources().getDisplayMetrics().widthPixels;
        // Height is 53 dp converted to pixels, and width is the full screen width in pixels; for
        // example, a density of 2.0 on a 720-pixel-wide screen gives 720 × 106.
        final int height = (int) (density * 53.0F);
        adsParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Requests banner advertisement.
     */
    @SuppressLint("NewApi")
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity,
                                final String label, final String serverParameter, final AdSize adSize,
                                final MediationAdRequest request, final Object customEventExtra) {

        // Devices below API level 8 make no request and report failure straight away, so the
        // listener always gets an outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final NexageAdView nexageAdView = new NexageAdView(AD_POSITION, activity);
            nexageAdView.setLayoutParams(adsParams);

            LOGGER.info("requesting nexage ad");
            // The listener is attached before loading starts. Activation hands the view to AdMob
            // as the ad, errors and invalid info report failure, and both expansion callbacks
            // report a presented screen.
            nexageAdView.setListener(new NexageAdManager.Listener() {

                @Override
                public void onAdViewActivatedWithError(final NexageAdView view, final String position,
                                                       final Throwable exception) {
                    // report the error
                    LOGGER.debug("nexage failed to load ad for position " + AD_POSITION, exception);
                    // The exception is sent through Tools.sendException as well as logged before
                    // failure is reported.
                    Tools.sendException(" (error in nexage adapter activation)", exception, null);
                    listener.onFailedToReceiveAd();
                }

                @Override
                public void onAdPLMustExpand(final NexageAdView view, final boolean expand) {
                    listener.onPresentScreen();
                }

                @Override
                public void onAdViewActivated(final NexageAdView adView, final String position) {
                    // success
                    listener.onReceivedAd(adView);
                }

                @Override
                public boolean onAdViewLoaderPLWillPlay(final NexageAdView view, final boolean play) {
                    return true;
                }

                @Override
                public void onAdViewLoaderWillExpand(final NexageAdView view, final boolean expand) {
                    LOGGER.debug("Preroll video expanded");
                    listener.onPresentScreen();
                }

                @Override
                public void onAdViewResize(final NexageAdView view, final int width, final int height) {
                }

                @Override
                public void onAdViewsInvalidInfo(final NexageAdView view) {
                    LOGGER.debug("Invalid info for nexage");
                    listener.onFailedToReceiveAd();
                }
            });
            nexageAdView.setRefreshInterval(0);
            // Loading begins here, once the view has its layout parameters and listener; its
            // outcome arrives only through the listener above.
            nexageAdView.rollover();
        } else {
            LOGGER.debug("nexage 2.1 device, send no request");
            listener.onFailedToReceiveAd();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.ads.mediation.customevent.CustomEventBanner#destroy()
     */
    @Override
    public void destroy() {
    }

}
