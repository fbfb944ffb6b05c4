/*
 * Maps a Smaato banner's landing-page opening to a click on the mediation listener and ignores the
 * closing. It holds the banner and listener given to its constructor.
 */
package com.teltetia.qeep.client.android.lib.ads;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BaseView;

class SmaatoSDKAdBannerLandingListener implements BannerStateListener {
    final SmaatoSDKAdBannerV2 banner;
    final CustomEventBannerListener listener;

    SmaatoSDKAdBannerLandingListener(SmaatoSDKAdBannerV2 banner,
                                     CustomEventBannerListener listener) {
        this.banner = banner;
        this.listener = listener;
    }

    @Override
    public void onWillOpenLandingPage(BaseView view) {
        listener.onClick();
    }

    /**
     * No mediation callback matches a closed landing page.
     */
    @Override
    public void onWillCloseLandingPage(BaseView view) {
    }
}
