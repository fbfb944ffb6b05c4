package com.teltetia.qeep.client.android.lib.utils;

/**
 * Install tracker for mundomedia.
 */
public class MundoMediaInstallTracker extends AbstractInstallTracker {

    /**
     * Base of the url to be called for tracking including a placeholder for the custom id.
     */
    private static final String URL_BASE = "http://www.mmtracking.com/lead/YOUR_MUNDOMEDIA_LEAD_ID/&cookieid=#customid#";

    /**
     * Url to be called for test tracking.
     */
    private static final String URL_BASE_TEST = "http://www.mmtracking.com/mt/YOUR_MUNDOMEDIA_TEST_ID/&glbl=mundomedia_tracking_house_link";


    /**
     * Constructor.
     */
    public MundoMediaInstallTracker() {
        // The referrer parameter "cookieid" fills the #customid# placeholder of the live url.
        this.customId = "cookieid";
        this.trackedInstallId = "trackedMundoMediaInstall";

        // init
        if (Registry.get() != null && Registry.get().get("config.host", "").startsWith("qeep64")) {
            // The test url has no placeholders, so the referrer value is not sent in test mode.
            this.urlBase = URL_BASE_TEST;
        } else {
            this.urlBase = URL_BASE;
        }
        logger = new Logger(MundoMediaInstallTracker.class);
    }
}
