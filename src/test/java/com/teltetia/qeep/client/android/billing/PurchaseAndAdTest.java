package com.teltetia.qeep.client.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.ads.MoPubBannerAdListener;
import com.teltetia.qeep.client.android.lib.core.QeepApplication;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.Config;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.paypal.android.MEP.PayPal;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Jcl;
import stubserver.StubServer;

/** Purchases answer unpaid without a store, and a banner with no ad leaves the ad layout hidden. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdTest {

    private static StubServer server;
    private static final List<String> shopRequests = new CopyOnWriteArrayList<>();
    private GameAppActivity activity;
    private ConnectionService cs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(5190, 8080);
        server.on("/navigation/shop", r -> {
            shopRequests.add(r.url);
            return Jcl.page("Shop", 1);
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[] {ConnectionService.class, Registry.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        shopRequests.clear();
        Config.apply(RuntimeEnvironment.getApplication());
        Registry.get().set("qeepInstallStartBoolean", false);
    }

    @After
    public void tearDown() {
        ConnectionService.get().close();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(GameAppActivity.class).setup().get();
        cs = ConnectionService.get();
        new Thread(() -> cs.connect(null)).start();
        waitFor("connection", cs::isConnectionAlive);
    }

    @Test
    public void payPalCheckoutAnswersCanceled() throws Exception {
        start();
        waitFor("paypal init", () -> PayPal.getInstance() != null);
        activity.requestPurchase("EUR1.99", "/navigation/shop?productId=gold&itemLabel=Gold%20Pack");
        waitFor("return page", () -> !shopRequests.isEmpty());
        assertEquals("/navigation/shop?productId=gold&itemLabel=Gold%20Pack&returnCode=RESULT_USER_CANCELED",
                shopRequests.get(0));
    }

    @Test
    public void googlePlayPurchaseWithoutStoreIsNotPaid() throws Exception {
        start();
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
