package com.teltetia.qeep.client.android.lib.utils;

/**
 * Install tracker for appia.
 */
public class AppiaInstallTracker extends AbstractInstallTracker {

    /**
     * Base of the url to be called for tracking including placeholders for device id etc.
     */
    private static final String URL_BASE = "https://ads.appia.com/installAd.jsp?packagename=#packagename#"
        + "&androidId=#androidid#&referrer=#customid#";

    /**
     * Base of the url to be called for test tracking including placeholders for device id etc.
     */
    private static final String URL_BASE_TEST = "https://pi-ads.appia.com/installAd.jsp?packagename=#packagename#"
        + "&androidId=#androidid#&referrer=#customid#";


    /**
     * Constructor.
     */
    public AppiaInstallTracker() {
        this.customId = "utm_appia_clickid";
        this.trackedInstallId = "trackedAppiaInstall";

        // init
        if (Registry.get() != null && Registry.get().get("config.host", "").startsWith("qeep64")) {
            // A config.host starting with "qeep64" selects the test endpoint. Without a registry
            // the live url is used.
            this.urlBase = URL_BASE_TEST;
        } else {
            this.urlBase = URL_BASE;
        }
        // The logger is static in the base class, so constructing any tracker replaces it for all
        // trackers.
        logger = new Logger(AppiaInstallTracker.class);
    }
}
