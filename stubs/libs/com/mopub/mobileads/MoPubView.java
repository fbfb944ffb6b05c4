// Stand-in for MoPub's banner MoPubView (not served): serves no ad and tells its listener.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { }
    public void setKeywords(String keywords) { }
    public void setLocation(Location location) { }
    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public BannerAdListener getBannerAdListener() {
        return listener;
    }

    public void loadAd() {
        // The failure is reported inside loadAd, while MoPub reports it after its network request.
        if (listener != null)
            listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
    }

    public void destroy() { }
}
