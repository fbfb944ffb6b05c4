package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Install tracker for an init ping that indicates the first start of the application and the information about the
 * app and the referrer.
 */
public class InstallTracker {

    /**
     * Base of the url to be called for tracking including placeholders for device id etc.
     */
    private static final String URL_BASE = "https://www.install-tracking.example/areginst.php?did=#deviceid#"
        + "&referrer=#referrer#&recruitment=#recruitment#&app=#app#";

    /**
     * Base of the url to be called for tracking including placeholders for uid, device id etc.
     */
    private static final String URL_BASE_REG = "https://www.install-tracking.example/areginst.php?action=reg&uid=#uid#"
        + "&did=#deviceid#&referrer=#referrer#&recruitment=#recruitment#&app=#app#";

    /**
     * Repository for debug and error messages.
     */
    final static Logger LOGGER = new Logger(InstallTracker.class);

    /**
     * Device id.
     */
    String deviceId;

    /**
     * App name.
     */
    String appName = "qeep";


    /**
     * Tracks the first start of the application calling the supplied url to indicate that a new install has happend.
     * 
     * @param context Android context.
     */
    public void trackInstall(Context context) {
        // Install tracking runs only until the "trackedInstall" flag is stored. The inmobi
        // notification below runs on every call.
        boolean tracked = "true".equals(Registry.get().get("trackedInstall", "false"));
        if (!tracked) {
            String mainActivityClassName = Tools.getMainActivityClassName(context);
            // The first matching main activity name picks the app, e.g. "x.GameAppActivity" gives
            // "qeepgameapp". Null or unknown names give "qeep".
            appName = mainActivityClassName != null && mainActivityClassName.contains(".QeepMainActivity")
                ? "qeep" : mainActivityClassName != null && mainActivityClassName.contains(".GameAppActivity")
                ? "qeepgameapp" : mainActivityClassName != null && mainActivityClassName.contains(".Tictactoe")
                ? "tictactoe" : mainActivityClassName != null && mainActivityClassName.contains(".Crazy")
                ? "crazy8s" : "qeep";
            deviceId = getDeviceId(context);
            // A null device id, including a missing telephony service, stops tracking here.
            if (deviceId != null) {
                Registry.get().set("androidDeviceId", deviceId);
                invoke(false);
            } else {
                LOGGER.error("couldn't read device id, install tracker failed!");
            }
        }
        // inmobi tracker
        try {
            // Failures here are caught, so they never affect install tracking already started.
            final String TAG_INMOBI_ID = "INMOBI_TRACKER_ID";
            String inmobiClientKey = Tools.getPropertyFromMetaData(context, TAG_INMOBI_ID);
            Tools.notifyInmobi(context, inmobiClientKey);
        } catch (Exception e) {
            LOGGER.error("error during notifying inmobi", e);
        }
    }

    /**
     * Tracks the registration for an user.
     * 
     * @param context Android context.
     */
    public void trackRegistration(Context context) {
        // Registration tracking neither checks nor sets a flag, so every call sends a request.
        appName = Tools.getQeepAppName(context);
        deviceId = getDeviceId(context);
        if (deviceId != null) {
            invoke(true);
        } else {
            LOGGER.error("couldn't read device id, registration tracker failed!");
        }
    }

    /**
     * Retrieves the device id.
     * 
     * @param context Android context.
     * @return Android device id.
     */
    private String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null rather than empty so callers can skip tracking.
        return tm != null ? tm.getDeviceId() : null;
    }

    /**
     * Calls the install/registration tracker service asynchronously.
     * 
     * @param isRegistration Shall install or registration be tracked?
     */
    private void invoke(final boolean isRegistration) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // url
                    String referrer = Registry.get().get("androidReferrer", "");
                    // A referrer holding "&" is encoded so it stays a single query value instead
                    // of splitting into extra parameters.
                    if (referrer.contains("&")) {
                        referrer = URLEncoder.encode(referrer);
                    }
                    String recruitment = Registry.get().get("recruitment", "");
                    // handle registration tracking
                    URL url;
                    if (isRegistration) {
                        String uid = Registry.get().get("uid", "");
                        url = new URL(URL_BASE_REG
                            .replace("#uid#", uid)
                            .replace("#deviceid#", deviceId)
                            .replace("#referrer#", referrer)
                            .replace("#recruitment#", recruitment)
                            .replace("#app#", appName));
                    }
                    // handle install tracking
                    else {
                        url = new URL(URL_BASE
                            .replace("#deviceid#", deviceId)
                            .replace("#referrer#", referrer)
                            .replace("#recruitment#", recruitment)
                            .replace("#app#", appName));
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("calling " + url.toString());
                    }

                    // call
                    HttpURLConnection.setFollowRedirects(true);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    // log registration tracking
                    if (isRegistration) {
                        LOGGER.info("triggering registration tracker finished, status=" + conn.getResponseCode());
                    }
                    // log and store install tracking
                    else {
                        // Only install tracking stores the flag, and only after the connection is
                        // made.
                        Registry.get().set("trackedInstall", "true");
                        LOGGER.info("triggering install tracker finished, status=" + conn.getResponseCode());
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    LOGGER.error("couldn't call install tracker, " + e.getMessage(), e);
                }
            }
        };

        // start async
        Thread installTrackerThread = new Thread(runnable);
        installTrackerThread.start();
    }
}
