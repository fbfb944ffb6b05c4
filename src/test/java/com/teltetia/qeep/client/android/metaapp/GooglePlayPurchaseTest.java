package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.utils.LoadingCircle;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Google Play purchases: the store (here none) answers unpaid; only a purchase loads the paid page and reports it signed. */
public class GooglePlayPurchaseTest extends AppHarness {

    private static final String SHOP = "/navigation/shop?inAppBilling=1&productId=gold";

    private String buy() throws Exception {
        start(null);
        String nick = register("buy");
        // A staging host gets the report over plain HTTP on httpPort; the user-info form keeps the address 127.0.0.1.
        Registry.get().set("config.host", "staging@127.0.0.1");
        activity.requestPurchase("gold", SHOP);
        return nick;
    }

    @Test
    public void purchaseWithoutStoreIsNotPaid() throws Exception {
        String nick = buy();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingCircle && ShadowDialog.getLatestDialog().isShowing());
        // The store's answer to a canceled purchase.
        shadowOf((Activity) activity).callOnActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        Thread.sleep(500);
        idle();
        assertEquals("false", Registry.get().get("androidInAppBillingV2", null));
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
        assertTrue(server.purchases(nick).isEmpty());
    }

    @Test
    public void purchaseLoadsThePaidPageAndSendsTheSignedReport() throws Exception {
        String nick = buy();
        activity.onProductPurchased("gold", new TransactionDetails(new PurchaseInfo("{\"orderId\":\"o1\",\"productId\":\"gold\","
                + "\"purchaseTime\":1450000000000,\"purchaseToken\":\"t1\"}", "sig1")));
        waitFor("paid page", () -> rendered("Paid: gold."));
        assertEquals(SHOP + "&returnCode=RESULT_OK", cs.getCurrentRenderedData().getUrl());
        waitFor("report", () -> !server.purchases(nick).isEmpty());
        assertEquals(List.of("gold/o1"), server.purchases(nick));
    }
}
