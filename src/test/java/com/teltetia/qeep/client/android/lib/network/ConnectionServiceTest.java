package com.teltetia.qeep.client.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.core.OfflineMessage;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.lib.utils.Config;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.lang.reflect.Field;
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

import stubserver.StubServer;

/** ConnectionService against the stand-in server on the ports of config.properties. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private static StubServer server;
    private static int users;
    private GameAppActivity activity;
    private ConnectionService cs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(5190, 8080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // statics outlive the application of the previous test
        clearStatic(ConnectionService.class, "instance");
        clearStatic(Registry.class, "instance");
        Config.apply(RuntimeEnvironment.getApplication());
        Registry.get().set("qeepInstallStartBoolean", false);
        activity = Robolectric.buildActivity(GameAppActivity.class).setup().get();
        cs = ConnectionService.get();
    }

    @After
    public void tearDown() throws Exception {
        cs.close();
        server.setMaintenance(false);
    }

    @Test
    public void linkFollowedAndBackRestoresThePageWithItsForm() throws Exception {
        register("bob");
        String alice = register("alice");
        WebView start = shownView();

        client(start).shouldOverrideUrlLoading(start, "app://community.example/im/profile?user=" + alice);
        waitFor("profile page", () -> rendered(alice + ", member #"));
        shownView();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertSame(start, activity.getWebView());
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
    }

    @Test
    public void loginRefusedThenAccepted() throws Exception {
        String nick = register("carol");
        String uid = Registry.get().get("uid", null);
        disconnect();
        for (String key : new String[] {"uid", "key", "scrambleKey"}) {
            Registry.get().set(key, null);
        }

        login(nick, "wrong");
        waitFor("error page", () -> rendered("wrong password"));
        assertNull(Registry.get().get("key", null));

        login(nick, "pw");
        waitFor("start page", () -> rendered("Hello " + nick));
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
        assertEquals(uid, Registry.get().get("uid", null));
        assertNotNull(Registry.get().get("key", null));
    }

    @Test
    public void chatMessageQueuedOfflineIsDeliveredOnReconnect() throws Exception {
        String bob = register("bob");
        String dave = register("dave");
        disconnect();

        OfflineMessageService.get().addToQueue(new OfflineMessage("m-" + dave, "hi bob", "/im/chatPost?with=" + bob, bob));
        OfflineMessageService.get().invokeBackgroundSending();
        assertEquals(1, OfflineMessageService.get().getSize());

        new Thread(() -> cs.connect(null)).start();
        waitFor("queue sent", () -> OfflineMessageService.get().getSize() == 0);

        cs.load("/im/profile?user=" + dave, null, null, true, false);
        waitFor("profile", () -> rendered(dave + ", member #"));
        assertTrue(loaded(cs.currentWebView).contains("1 messages sent"));
    }

    @Test
    public void maintenanceDialogOnServerMaintenance() throws Exception {
        new Thread(() -> cs.connect(null)).start();
        waitFor("connection", cs::isConnectionAlive);
        server.setMaintenance(true);
        waitFor("maintenance dialog",
                () -> shadowOf(activity).getDialogById(DialogFactory.Type.MAINTENANCE_DIALOG.ordinal()) != null);
        assertNull(shadowOf(activity).getDialogById(DialogFactory.Type.CONNECTIONERROR_DIALOG.ordinal()));
    }

    @Test
    public void httpProxyWhereTheSocketIsRefused() throws Exception {
        Registry.get().set("config.port", "1");
        register("erin");
    }

    /** Registers a fresh user through the register form's post; returns the nickname. */
    private String register(String prefix) throws Exception {
        String nick = prefix + (++users) + (System.nanoTime() % 10000);
        PostData form = form("/navigation/register", "nickname", nick, "password", "pw", "gender", "F", "age", "30");
        cs.setPostData(form);
        cs.loadShortCutUrl("/navigation/register");
        waitFor("registration", () -> rendered("Hello " + nick));
        return nick;
    }

    private void login(String nick, String password) {
        cs.load("/navigation/login", null, null, true, false, form("/navigation/login", "nickname", nick, "password", password), false);
    }

    private static PostData form(String submit, String... fields) {
        PostData form = new PostData();
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        form.put("selected", "submit");
        form.put("submit", submit);
        return form;
    }

    private void disconnect() throws Exception {
        cs.close();
        waitFor("closed connection", () -> !cs.isConnectionAlive());
    }

    /** The WebView the last page went into, switched to the front as a finished page load does. */
    private WebView shownView() throws Exception {
        idle();
        WebView view = cs.currentWebView;
        client(view).onPageFinished(view, "app://community.example/");
        idle();
        assertSame(view, activity.getWebView());
        return view;
    }

    /** Whether the last page rendered went into the WebView with this text. */
    private boolean rendered(String text) {
        String data = loaded(cs.currentWebView);
        return data != null && data.contains(text);
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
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
        idle();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
