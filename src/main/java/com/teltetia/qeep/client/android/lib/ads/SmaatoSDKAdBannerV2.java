/*
 * Loads a banner through the Smaato SDK's BannerView and serves it as an AdMob custom event
 * banner. requestBannerAd sets the ids from the server parameter and the targeting from the
 * mediation request. It attaches listeners that turn SDK results into mediation callbacks, then
 * starts an asynchronous load; the BannerView itself is the ad handed back.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.internal.requests.settings.UserSettings;

/**
 * Class that show SMAATO ads
 */
public class SmaatoSDKAdBannerV2 implements CustomEventBanner {
	
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener,
                                final Activity activity,
                                String label,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest request,
                                Object passthroughParameters) {
        final BannerView banner = new BannerView(activity);

        // The server parameter holds "publisherId;adspaceId".
        String[] ids = serverParameter.split(";");
        // For example, "1234;5678" gives publisher 1234 and adspace 5678. A non-numeric part
        // throws NumberFormatException, and a missing ";" throws ArrayIndexOutOfBoundsException on
        // the next line.
        banner.getAdSettings().setPublisherId(Integer.valueOf(ids[0]));
        banner.getAdSettings().setAdspaceId(Integer.valueOf(ids[1]));

        if ( request.getAgeInYears() != null ) {
            banner.getUserSettings().setAge(request.getAgeInYears());
        }
        if ( request.getGender() != null ) {
            // Any gender other than FEMALE is sent as MALE.
            banner.getUserSettings().setUserGender(
                    (request.getGender() == AdRequest.Gender.FEMALE) ? UserSettings.Gender.FEMALE : UserSettings.Gender.MALE);
        }

        // Auto-reload is off, so each mediation request loads exactly one banner.
        banner.setAutoReloadEnabled(false);

        if (request.getLocation() != null) {
            banner.getUserSettings().setLatitude( request.getLocation().getLatitude() );
            banner.getUserSettings().setLongitude( request.getLocation().getLongitude() );
        }

        banner.addAdListener(new AdListenerInterface() {
            @Override
            public void onReceiveAd(AdDownloaderInterface downloader, ReceivedBannerInterface receivedBanner) {
                if ( receivedBanner != null ) {
                    ErrorCode errCode = receivedBanner.getErrorCode();
                    // Success only when the error code is NO_ERROR; a null error code counts as a
                    // failure.
                    if ( errCode != null
                    && errCode.ordinal() == ErrorCode.NO_ERROR.ordinal() ) {
                        listener.onReceivedAd(banner);
                    } else {
                        listener.onFailedToReceiveAd();
                    }
                } else {
                    // A null banner object is still reported as a received ad.
                    listener.onReceivedAd(banner);
                }
            }
        });


        banner.setBannerStateListener(new BannerStateListener() {
            public void onWillOpenLandingPage(BaseView view) {
                listener.onClick();
            }

            public void onWillCloseLandingPage(BaseView view) {
            }
        });

        // Returns immediately; the result arrives later through the ad listener.
        banner.asyncLoadNewBanner();
    }

    /**
     * The banner is not stored in a field, so there is nothing to release here.
     */
    @Override
    public void destroy() {
    }


}
