/*
 * Handles the install referrer broadcast. It stores the raw referrer, and the campaign and
 * qeepertoken values parsed from it, in the registry. When the referrer has no qeepertoken it
 * starts ad registration retries, and it finally passes the same intent to the Google Analytics
 * campaign receiver.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltetia.qeep.client.android.lib.network.ConnectionResult;
import com.teltetia.qeep.client.android.lib.tracker.AdHandler;
import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.net.URLDecoder;

/**
 * Unified referral tracker
 */
public class ReferralTracker extends BroadcastReceiver {

    private static final Logger LOGGER = new Logger(ReferralTracker.class);


    CampaignTrackingReceiver googleAnalytics= new CampaignTrackingReceiver();


    @Override
    public void onReceive(final Context context, Intent intent) {

        LOGGER.info(LogTag.TRACKER, "Traversing ReferralTracker Broadcast Receiver intent's info.......");

        // Initialized from the receiver's context before any Registry.get() call below.
        Registry.init(context);

        String referrer= intent.getStringExtra("referrer");
        LOGGER.info(LogTag.TRACKER, "referrer: "+ referrer);

        if (referrer != null) {
            Registry.get().set("androidReferrer", referrer);

            setTokensFromReferrer(referrer);
            LOGGER.info(LogTag.TRACKER, "finished.");
        }else {
            LOGGER.info(LogTag.TRACKER, "no referrer found, skipping.");
        }

        // Checks the raw, undecoded referrer; a null referrer skips registration.
        if (referrer != null && (!referrer.contains("qeepertoken"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String adId= Tools.retrieveAdvertisingID(context);
                    ConnectionResult result= AdHandler.get().tryRegistration(adId);
                    // One first attempt plus up to 10 retries 10 s apart, so at most 11 attempts
                    // over about 100 s.
                    int counter=0;
                    while(!result.isSuccess() && counter< 10) {
                        Tools.sleep(10000);
                        result= AdHandler.get().tryRegistration(adId);
                        counter++;
                    }
                }
            }).start();
        }

        // Forwarded whether or not a referrer was present.
        googleAnalytics.onReceive(context, intent);

    }


    /**
     * "utm_campaign=x&qeepertoken=y" stores "x" as recruitment and "y" as qeepertoken. The
     * referrer is URL-decoded only when it contains '%' and its escapes are well formed. A
     * matching token without '=' throws, which skips the remaining tokens.
     */
    private void setTokensFromReferrer(String referrer) {
        try {
            if (referrer.contains("%")) {
                try {
                    // Decoding changes only this local copy; the check in onReceive still sees the
                    // original.
                    referrer= URLDecoder.decode(referrer);
                } catch (IllegalArgumentException e) {
                    // a malformed escape leaves the referrer as it came, so its fields still count
                }
            }
            String[] tokens = referrer.split("&");
            for (String token : tokens) {
                // Prefix match, so a token such as utm_campaignid=5 also stores 5 as recruitment;
                // later matches overwrite earlier ones.
                if (token.startsWith("utm_campaign")) {
                    // Only the part between the first and second '=' is kept, so utm_campaign=a=b
                    // stores a. A trailing '=' with no value also throws, since split drops
                    // trailing empty strings.
                    String[] campaign = token.split("=");
                    Registry.get().set("recruitment", campaign[1]);
                } else if (token.startsWith("qeepertoken")) {
                    String[] campaign = token.split("=");
                    Registry.get().set("qeepertoken", campaign[1]);
                }
            }
        }catch (Exception ex) {
            LOGGER.error(LogTag.TRACKER, "failed reading recruitment from referrer, "+ ex.getMessage(), ex);
        }
    }


}
