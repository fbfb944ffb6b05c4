/*
 * Exercises install tracking. An INSTALL_REFERRER broadcast must store the referrer and its
 * campaign as recruitment, and the advertising id must then reach the server. The APP_INSTALL
 * event is pushed into the tag manager's data layer once per recruitment. An URL-encoded referrer
 * is decoded before its parameters are read. State passes through the Registry, which the tests
 * read and also write to force cases.
 */
package com.teltetia.qeep.client.android.lib.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.tracker.GoogleTagEventHandler;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The install referral, the tag manager's events and the advertising id sent to the server. */
public class InstallTrackingTest extends AppHarness {

    /**
     * Instrumenting the identifier package lets the PlayServicesAdId shadow replace the static
     * getAdvertisingIdInfo, so the fixed id is what the app reads.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.ads.identifier", shadows = PlayServicesAdId.class)
    public void storeReferrerSetsRecruitmentAndSendsTheAdvertisingId() throws Exception {
        start(null);
        String nick = register("ref");
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
        // The first device value the server holds for this user is expected to be the id that the
        // shadow returned.
        waitFor("advertising id on the server", () -> "ad-id-1".equals(server.device(nick).get(0)));
        assertEquals("spring", Registry.get().get("recruitment", null));
        assertEquals("utm_source=ads&utm_campaign=spring", Registry.get().get("androidReferrer", null));
    }

    @Test
    public void installEventReachesTheTagDataLayerOncePerRecruitment() throws Exception {
        start(null);
        DataLayer layer = TagManager.getInstance(activity).getDataLayer();
        // The flag keyed "-APP_INSTALL" is polled as the sign that the first install event was
        // handled, before the layer is read.
        waitFor("install event", () -> Registry.get().getBoolean("-APP_INSTALL", false));
        assertEquals("APP_INSTALL", layer.get("event"));
        // no one has logged in on this device yet: the server knows neither user nor device
        assertEquals("false", layer.get("isDeviceKnown"));
        // With recruitment "summer" and no flag for it yet, a new APP_INSTALL push is expected,
        // and the layer stores the recruitment upper-cased.
        Registry.get().set("recruitment", "summer");
        GoogleTagEventHandler.get().notifyEvent(activity, GoogleTagEventHandler.EventType.APP_INSTALL);
        assertEquals("SUMMER", layer.get("recruitment"));
        Registry.get().set("recruitment", "fall");
        // Marking "FALL-APP_INSTALL" as already sent makes the next notify skip the push, so the
        // layer still holds "SUMMER".
        Registry.get().set("FALL-APP_INSTALL", true);
        GoogleTagEventHandler.get().notifyEvent(activity, GoogleTagEventHandler.EventType.APP_INSTALL);
        assertEquals("SUMMER", layer.get("recruitment"));
    }

    @Test
    public void tokenReferrerIsDecodedAndKeepsTheToken() throws Exception {
        start(null);
        // The referrer arrives percent-encoded, with %3D for "=" and %26 for "&". It is expected
        // to be decoded into utm_campaign=winter&qeepertoken=t42, and both values are then stored.
        new ReferralTracker().onReceive(activity, new Intent().putExtra("referrer", "utm_campaign%3Dwinter%26qeepertoken%3Dt42"));
        assertEquals("winter", Registry.get().get("recruitment", null));
        assertEquals("t42", Registry.get().get("qeepertoken", null));
    }

    /** Play services on the host, which hands out the device's advertising id (here none is installed). */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdId {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(android.content.Context context) {
            // Always returns the same id with limit-ad-tracking off, which the referrer test
            // expects to find on the server.
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }
}
