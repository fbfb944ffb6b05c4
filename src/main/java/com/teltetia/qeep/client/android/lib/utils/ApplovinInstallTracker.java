package com.teltetia.qeep.client.android.lib.utils;

/**
 * Install tracker for applovin.
 */
public class ApplovinInstallTracker extends AbstractInstallTracker {

    /**
     * Base of the url to be called for tracking including placeholders for device id etc.
     */
    private static final String URL_BASE = "https://a.applovin.com/conv?aid=YOUR_APPLOVIN_ACCOUNT_ID&did=#deviceid#"
        + "&adid=#androidid#&pkg=#packagename#";


    /**
     * Constructor.
     */
    public ApplovinInstallTracker() {
        // No customId is set, so the referrer contributes nothing to this url.
        this.trackedInstallId = "trackedApplovinInstall";
        this.urlBase = URL_BASE;
        logger = new Logger(ApplovinInstallTracker.class);
    }
}
