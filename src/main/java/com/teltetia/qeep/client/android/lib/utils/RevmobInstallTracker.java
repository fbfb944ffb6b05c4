package com.teltetia.qeep.client.android.lib.utils;

/**
 * Install tracker for revmob.
 */
public class RevmobInstallTracker extends AbstractInstallTracker {

    /**
     * Base of the url to be called for tracking including placeholders for device id etc.
     */
    private static final String URL_BASE = "http://api.revmob.com/api/v4/mobile_apps/YOUR_REVMOB_APP_ID/install"
        + ".json?android_id=#androidid#&mobile_id=#deviceid#";


    /**
     * Constructor.
     */
    public RevmobInstallTracker() {
        // Sends android id and device id only. No customId is set.
        this.trackedInstallId = "trackedRevmobInstall";
        this.urlBase = URL_BASE;
        logger = new Logger(RevmobInstallTracker.class);
    }
}
