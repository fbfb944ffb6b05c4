/*
 * Drives two ad and payment paths through AppHarness. The first test registers a user and waits
 * for PayPal to initialise. It then opens the shop and presses its PayPal button, and checks both
 * the page shown afterwards and its URL. The second test builds GameAppActivity without resuming
 * it, with Play Services marked unavailable, and checks that a banner with no ad hides the ad
 * layout.
 */
package com.teltetia.qeep.client.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.ads.MoPubBannerAdListener;
import com.teltetia.qeep.client.android.lib.core.QeepApplication;
import com.paypal.android.MEP.PayPal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** PayPal checkout from the shop page answers unpaid here, and a banner with no ad leaves the ad layout hidden. */
public class PurchaseAndAdTest extends AppHarness {

    @Test
    public void payPalCheckoutAnswersCanceled() throws Exception {
        start(null);
        register("pp");
        // The shop is opened only after the PayPal library has an instance, so the button press
        // can reach it.
        waitFor("paypal init", () -> PayPal.getInstance() != null);
        follow("/navigation/shop");
        waitFor("shop", () -> rendered("Shop: gold"));
        press("Buy with PayPal");
        waitFor("return page", () -> rendered("Not paid: gold (RESULT_USER_CANCELED)."));
        // The return URL carries the product id, the percent-encoded item label and the result
        // code.
        assertEquals("/navigation/shop?productId=gold&itemLabel=Gold%20Pack&returnCode=RESULT_USER_CANCELED",
                cs.getCurrentRenderedData().getUrl());
    }

    @Test
    public void bannerWithoutAdHidesTheAdLayout() throws Exception {
        ((QeepApplication) RuntimeEnvironment.getApplication()).setPlayServicesAvailable(false);
        // Only create() runs, so no resume or silent connect happens; advertising is started by
        // hand below.
        activity = Robolectric.buildActivity(GameAppActivity.class).create().get();
        // Forced visible first, so GONE afterwards shows that activateAdvertising hid it.
        activity.getAdLayout().setVisibility(View.VISIBLE);
        activity.activateAdvertising();
        idle();
        assertEquals(View.GONE, activity.getAdLayout().getVisibility());
        assertFalse(((MoPubBannerAdListener) ((com.mopub.mobileads.MoPubView) activity.getCurrentAdView())
                .getBannerAdListener()).isAdActive());
    }
}
