package com.teltetia.qeep.client.android.lib.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Offer wall links in the account page: SponsorPay opens its wall, SuperSonic says it is loading once per session. */
public class OfferWallTest extends AppHarness {

    @Test
    public void offerWallLinksOpenTheWalls() throws Exception {
        start(null);
        register("wall");
        String uid = Registry.get().get("uid", null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_myaccount));
        waitFor("account page", () -> rendered("href=\"sponsorpay://" + uid + "\"") && rendered("href=\"supersonic://coins\""));
        WebView page = currentWebView();
        // Passing the URL to shouldOverrideUrlLoading acts as a tap. The sponsorpay link is
        // expected to start the OFFER_WALL intent and set sponsorPayInit on the activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sponsorpay://" + uid);
        assertEquals("com.sponsorpay.publisher.OFFER_WALL", waitForStarted(activity).getAction());
        assertEquals(true, ((AbstractQeepActivity) activity).sponsorPayInit);
        // Two taps but one toast: the loading message is shown only once per session.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "supersonic://coins");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "supersonic://coins");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.currently_loading), ShadowToast.getTextOfLatestToast());
    }
}
