package com.teltetia.qeep.client.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.ads.MoPubBannerAdListener;
import com.teltetia.qeep.client.android.lib.core.QeepApplication;
import com.paypal.android.MEP.PayPal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Jcl;

/** Purchases answer unpaid without a store, and a banner with no ad leaves the ad layout hidden. */
public class PurchaseAndAdTest extends AppHarness {

    private static final List<String> shopRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        shopRequests.clear();
        server.on("/navigation/shop", r -> {
            shopRequests.add(r.url);
            return Jcl.page("Shop", 1);
        });
    }

    private void connect() throws Exception {
        start(null);
        new Thread(() -> cs.connect(null)).start();
        waitFor("connection", cs::isConnectionAlive);
    }

    @Test
    public void payPalCheckoutAnswersCanceled() throws Exception {
        connect();
        waitFor("paypal init", () -> PayPal.getInstance() != null);
        activity.requestPurchase("EUR1.99", "/navigation/shop?productId=gold&itemLabel=Gold%20Pack");
        waitFor("return page", () -> !shopRequests.isEmpty());
        assertEquals("/navigation/shop?productId=gold&itemLabel=Gold%20Pack&returnCode=RESULT_USER_CANCELED",
                shopRequests.get(0));
    }

    @Test
    public void googlePlayPurchaseWithoutStoreIsNotPaid() throws Exception {
        connect();
        activity.requestPurchase("gold", "/navigation/shop?inAppBilling=1&productId=gold");
        Thread.sleep(500);
        idle();
        assertTrue(shopRequests.isEmpty());
    }

    @Test
    public void bannerWithoutAdHidesTheAdLayout() throws Exception {
        ((QeepApplication) RuntimeEnvironment.getApplication()).setPlayServicesAvailable(false);
        activity = Robolectric.buildActivity(GameAppActivity.class).create().get();
        activity.getAdLayout().setVisibility(View.VISIBLE);
        activity.activateAdvertising();
        idle();
        assertEquals(View.GONE, activity.getAdLayout().getVisibility());
        assertFalse(((MoPubBannerAdListener) ((com.mopub.mobileads.MoPubView) activity.getCurrentAdView())
                .getBannerAdListener()).isAdActive());
    }
}
