// Stand-in for Smaato SOMA's BannerStateListener (not served).
package com.smaato.soma;

public interface BannerStateListener {
    void onWillOpenLandingPage(BaseView view);
    void onWillCloseLandingPage(BaseView view);
}
