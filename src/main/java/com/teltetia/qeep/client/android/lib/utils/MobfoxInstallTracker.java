package com.teltetia.qeep.client.android.lib.utils;

/**
 * Install tracker for mobfox.
 */
public class MobfoxInstallTracker extends AbstractInstallTracker {

    /**
     * Base of the url to be called for tracking including placeholders for device id etc.
     */
    private static final String URL_BASE = "http://my.mobfox.com/conversion_track.php?unique_id1=#deviceid#"
        + "&unique_id2=#androidid#&app_key=#packagename#&user_id=tracking@mail.example&track_type=android";


    /**
     * Constructor.
     */
    public MobfoxInstallTracker() {
        // The url carries device id, android id and package name only. No customId is read.
        this.trackedInstallId = "trackedMobfoxInstall";
        this.urlBase = URL_BASE;
        logger = new Logger(MobfoxInstallTracker.class);
    }
}
