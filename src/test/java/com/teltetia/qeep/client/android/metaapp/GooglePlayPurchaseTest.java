/*
 * Runs a shop purchase through the PlayStore buy screen and checks both outcomes. buy() registers
 * a user, opens the shop for a product and presses the Google Play button. It then builds the buy
 * screen from the intent that press started, and feeds the screen's result back to the shop under
 * the request code of the recorded intent-sender request. Calling PlayStore.payNextPurchase()
 * before buy() makes the screen answer paid. Even then, only android.test.purchased ends up paid
 * and reported; a paid gold purchase is refused like an unpaid one.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import playstore.PlayStore;

/** Google Play purchases from the shop page: the store answers unpaid; a paid purchase loads the paid page and is reported signed. */
public class GooglePlayPurchaseTest extends AppHarness {

    /** Follows the link to the shop for the product, taps its Google Play button and lets the store's buy screen answer. */
    private String buy(String product) throws Exception {
        start(null);
        String nick = register("buy");
        // A staging host gets the report over plain HTTP on httpPort; the user-info form keeps the address 127.0.0.1.
        Registry.get().set("config.host", "staging@127.0.0.1");
        follow("/navigation/shop?productId=" + product);
        waitFor("shop", () -> rendered("Shop: " + product));
        press("Buy with Google Play");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Activity store = Robolectric.buildActivity(PlayStore.BuyScreen.class, waitForStarted(activity)).setup().get();
        // Null here proves the button started exactly one activity, the buy screen taken above.
        assertNull("one buy screen", shadowOf(activity).getNextStartedActivity());
        // Delivers the store's result code and intent as the system would, matched to the purchase
        // by the intent-sender request code.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        return nick;
    }

    @Test
    public void purchaseTheStoreLeavesUnpaidChangesNothing() throws Exception {
        assertNotPaid(buy("gold"));
    }

    @Test
    public void paidTestPurchaseLoadsThePaidPageAndIsReported() throws Exception {
        PlayStore.payNextPurchase();
        String nick = buy("android.test.purchased");
        waitFor("paid page", () -> rendered("Paid: android.test.purchased."));
        waitFor("report", () -> !server.purchases(nick).isEmpty());
        assertTrue(server.purchases(nick).get(0).startsWith("android.test.purchased/GPA."));
    }

    @Test
    public void paidPurchaseWithoutGooglesSignatureIsRefused() throws Exception {
        PlayStore.payNextPurchase();
        assertNotPaid(buy("gold"));
    }

    /** The billing error leaves the shop page as it was, and nothing is reported. */
    private void assertNotPaid(String nick) throws Exception {
        // A refusal shows nothing new to wait for, so the test sleeps and then idles before
        // checking that nothing changed.
        Thread.sleep(500);
        idle();
        // After the billing error the flag is stored as the string false.
        assertEquals("false", Registry.get().get("androidInAppBillingV2", null));
        assertTrue(rendered("Shop: gold"));
        assertTrue(server.purchases(nick).isEmpty());
    }
}
