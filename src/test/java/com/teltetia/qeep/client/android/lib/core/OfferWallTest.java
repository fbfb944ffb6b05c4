package com.teltetia.qeep.client.android.lib.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Offer wall links in pages: SponsorPay opens its wall, SuperSonic says it is loading once per session. */
public class OfferWallTest extends AppHarness {

    @Test
    public void offerWallLinksOpenTheWalls() throws Exception {
        start(null);
        register("wall");
        WebView page = activity.getWebView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sponsorpay://user1");
        assertEquals("com.sponsorpay.publisher.OFFER_WALL", waitForStarted(activity).getAction());
        assertEquals(true, ((AbstractQeepActivity) activity).sponsorPayInit);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "supersonic://gold");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "supersonic://gold");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.currently_loading), ShadowToast.getTextOfLatestToast());
    }
}
