/*
 * Starts the app under chosen conditions and follows jobs outside page rendering to what they
 * produce. These are a reminder notification twenty minutes after a first start, a picked Google
 * account that is stored in the Registry and sent to the server, and a GPS fix that is sent to the
 * server. Results are read from the notification manager's shadow, the Registry, and the server's
 * record for the device.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs that run beside the pages: the reactivation reminder, the Google account and the location. */
public class BackgroundJobsTest extends AppHarness {

    @Test
    public void firstStartRemindsAfterTwentyMinutes() throws Exception {
        // Set before start so that the app begins as a first install.
        Registry.get().set("qeepInstallStartBoolean", true);
        start(null);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The looper clock is moved forward only after the start settings have arrived.
        waitFor("settings", () -> Registry.get().get("startpath", null) != null);
        // After 19 simulated minutes nothing may be posted yet; one more minute must bring exactly
        // one notification.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        assertEquals(0, shadowOf(nm).size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor("notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Get started", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens /im/qeepMain.
        assertEquals("/im/qeepMain", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(BundleKey.url.name()));
    }

    @Test
    public void chosenGoogleAccountReachesRegistryAndServer() throws Exception {
        start(null);
        String nick = register("acc");
        String account = nick + "@mail.example";
        follow("/im/profile");
        waitFor("profile", () -> rendered("No Google account linked."));
        press("Link Google account");
        // The press starts an account picker for a result, using GET_USER_INFO's ordinal as the
        // request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Actions.GET_USER_INFO.ordinal(), picker.requestCode);
        // The picker's answer carries the account name under the authAccount key.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        // In the server's device record, index 2 holds the account and index 1 the location.
        waitFor("server record", () -> account.equals(server.device(nick).get(2)));
        assertEquals(account, Registry.get().get("androidGoogleAccountName", null));
        press("Link Google account");
        // Once an account is linked, a second press starts no picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void locationUpdateReachesAdsAndServer() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the app starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(null);
        String nick = register("loc");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // The server stores the fix as "lat,lon", here 52.5,13.25.
        waitFor("server record", () -> "52.5,13.25".equals(server.device(nick).get(1)));
        // The activity reports that fix as its current location.
        assertEquals(here, activity.getCurrentLocation());
    }
}
