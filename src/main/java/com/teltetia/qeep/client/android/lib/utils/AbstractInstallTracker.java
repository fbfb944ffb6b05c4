package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Abstract tracker for install tracking services to execute the tracking request.
 */
public abstract class AbstractInstallTracker {

    /**
     * Identification of the target of tracking, e.g. "utm_appia_clickid".
     */
    protected String customId;

    /**
     * Base of the url to be called for tracking including placeholders for device id etc.
     */
    protected String urlBase;

    /**
     * Id to be used to store whether the tracking has already been triggered, e.g. "trackedAppiaInstall".
     */
    protected String trackedInstallId;

    /**
     * Repository for debug and error messages.
     */
    protected static Logger logger = null;

    /**
     * Device id.
     */
    String deviceId;

    /**
     * Android id.
     */
    String androidId;

    /**
     * Package name.
     */
    String packageName;

    /**
     * Tracks the first start of the application calling the supplied url to indicate that a new install has happend.
     * 
     * @param context Android context.
     */
    public void trackInstall(Context context) {
        // Runs once per tracker key. The flag under trackedInstallId is set only after a request
        // connects, so a failed call is retried on the next start.
        boolean tracked = "true".equals(Registry.get().get(trackedInstallId, "false"));
        if (!tracked) {
            packageName = context.getApplicationInfo().packageName;
            androidId = getAndroidId(context);
            deviceId = getDeviceId(context);
            // Only the android id gates the request. The device id may be empty here.
            if (androidId != null) {
                Registry.get().set("androidId", androidId);
                invoke();
            } else {
                logger.error("couldn't read android id, install tracker failed!");
            }
        }
    }

    /**
     * Extracts customId from referrer.
     * 
     * @param referrer Referrer string to be decoded.
     * @return Extracted customId.
     */
    final String getCustomId(String referrer) {
        // Stays empty when the subclass sets no customId or no parameter matches. Matching is by
        // prefix and the last match wins, e.g. "utm_appia_clickid=abc&x=1" gives "abc".
        String customId = "";
        if (this.customId != null) {
            for (String s : referrer.split("&")) {
                if (s.startsWith(this.customId)) {
                    // a parameter without value yields an empty id
                    String[] pair = s.split("=");
                    customId = pair.length > 1 ? pair[1] : "";
                }
            }
        }
        return customId;
    }

    /**
     * Reads the id of the android installation.
     * 
     * @param context Android context.
     * @return Android id.
     */
    private String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Retrieves the device id.
     * 
     * @param context Android context.
     * @return Android device id.
     */
    private String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service or a device id (a tablet without a modem) the id is empty
        // rather than null, so tracking still proceeds.
        return tm != null && tm.getDeviceId() != null ? tm.getDeviceId() : "";
    }

    /**
     * Calls the install tracker service asynchronously.
     */
    private void invoke() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // url
                    String referrer = Registry.get().get("androidReferrer", "");
                    // A referrer without "&" is taken as still URL-encoded and decoded before
                    // splitting, e.g. "a%3D1%26b%3D2" becomes "a=1&b=2".
                    if (!referrer.contains("&")) {
                        referrer = URLDecoder.decode(referrer, "UTF-8");
                    }
                    String customId = getCustomId(referrer);
                    URL url = new URL(urlBase
                        .replace("#androidid#", androidId)
                        .replace("#customid#", customId)
                        .replace("#deviceid#", deviceId)
                        .replace("#packagename#", packageName));
                    if (logger.isDebugEnabled()) {
                        logger.debug("calling " + url.toString());
                    }

                    // call
                    HttpURLConnection.setFollowRedirects(true);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    // Marked as tracked as soon as the connection is made, before the response
                    // code is read.
                    Registry.get().set(trackedInstallId, "true");
                    logger.info("triggering install tracker finished, status=" + conn.getResponseCode());
                    conn.disconnect();
                } catch (IOException | IllegalArgumentException e) {
                    logger.error("couldn't call install tracker, " + e.getMessage(), e);
                }
            }
        };

        // start async
        Thread installTrackerThread = new Thread(runnable);
        installTrackerThread.start();
    }
}
