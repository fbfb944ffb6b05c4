// Stand-in for Smaato SOMA's BaseView (not served): serves no banner and tells its listeners.
package com.smaato.soma;

import android.content.Context;
import android.widget.FrameLayout;
import com.smaato.soma.internal.requests.settings.UserSettings;
import java.util.ArrayList;
import java.util.List;

public class BaseView extends FrameLayout {
    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();

    public BaseView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setAutoReloadEnabled(boolean enabled) { }
    public void addAdListener(AdListenerInterface listener) {
        listeners.add(listener);
    }

    public void setBannerStateListener(BannerStateListener listener) { }
    public void asyncLoadNewBanner() {
        // Every listener hears NO_AD_AVAILABLE before this returns, with a null downloader, while
        // Smaato's asyncLoadNewBanner loads in the background.
        for (AdListenerInterface listener : listeners)
            listener.onReceiveAd(null, new ReceivedBannerInterface() {
                public ErrorCode getErrorCode() {
                    return ErrorCode.NO_AD_AVAILABLE;
                }
            });
    }
}
