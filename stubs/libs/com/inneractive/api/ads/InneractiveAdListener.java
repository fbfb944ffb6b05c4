// Stand-in for Inneractive's InneractiveAdListener (not served).
package com.inneractive.api.ads;

public interface InneractiveAdListener {
    void onIaAdReceived();
    void onIaDefaultAdReceived();
    void onIaAdFailed();
    void onIaAdClicked();
    void onIaAdResize();
    void onIaAdResizeClosed();
    void onIaAdExpand();
    void onIaAdExpandClosed();
}
