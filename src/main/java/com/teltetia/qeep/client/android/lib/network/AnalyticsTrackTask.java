/*
 * Sends one screen view per shown page to Google Analytics, on its own thread. The tracker is
 * created on first use and kept on the connection service, so every later run reuses it. The host
 * setting decides which tracker id is used and how much is logged.
 */
package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.core.QeepApplication;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;

/**
 * {@link Runnable} to send the current URI to the Google Analytics.
 */
class AnalyticsTrackTask implements Runnable {
    final ConnectionService connectionService;
    final String url;

    AnalyticsTrackTask(ConnectionService connectionService, String url) {
        this.connectionService = connectionService;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // Read on every run; it picks the tracker id key on first use and, later, whether each
            // hit is logged.
            String host = Registry.get().get("config.host", null);
            // Only the first run creates the tracker; every later run skips this block.
            if (this.connectionService.gaTracker == null) {
                String type = "GOOGLE_ANALYTICS_TRACKER_ID";
                // A host starting with "testenv64." turns on verbose library logging and reads the
                // test tracker id from the manifest meta-data instead.
                if (host != null && host.startsWith("testenv64.")) {
                    GoogleAnalytics.getInstance(this.connectionService.context).getLogger()
                            .setLogLevel(Logger.LogLevel.VERBOSE);
                    type = "GOOGLE_ANALYTICS_TRACKER_ID_TESTENV";
                }

                this.connectionService.gaTracker = GoogleAnalytics.getInstance(this.connectionService.context)
                        .newTracker(Tools.getPropertyFromMetaData(this.connectionService.context, type));

                // set the parameter "PlayServicesAvailable"
                this.connectionService.gaTracker.set("PlayServicesAvailable", ((QeepApplication) this.connectionService.context.getApplication()).isPlayServicesAvailable() ? "true" : "false");

                // 15s
                GoogleAnalytics.getInstance(this.connectionService.context).setLocalDispatchPeriod(15);
            }
            // The screen name is set before each hit, so the hit is recorded under this page's
            // URL.
            this.connectionService.gaTracker.setScreenName(this.url);
            this.connectionService.gaTracker.send(new HitBuilders.AppViewBuilder().build());

            if (host != null && host.startsWith("testenv64.")) {
                ConnectionService.LOGGER.info("logging resource to Google Analytics: " + this.url);
            }
        } catch (Exception e) {
            // catch exceptions inside the runnable
            ConnectionService.LOGGER.error("exception during google analytics call, " + e, e);
            // Any failure is logged and reported together with the URL, and the runnable returns
            // normally, so its thread ends without an uncaught exception.
            Tools.sendException("(exception during google analytics call)", e, this.url);
        }
    }
}
