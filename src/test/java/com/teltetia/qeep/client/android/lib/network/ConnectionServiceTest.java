/*
 * Tests ConnectionService as the activity uses it: following a link and going back, login refused
 * and then accepted, an offline chat message delivered on reconnect, the maintenance dialog, and
 * registration over HTTP when the socket port fails. setUp starts the app for every test. State
 * passes through the Registry, which some tests change to force a case, and through the server the
 * harness runs.
 */
package com.teltetia.qeep.client.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.core.OfflineMessage;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import org.junit.Before;
import org.junit.Test;

/** ConnectionService against the stand-in server on the ports of config.properties. */
public class ConnectionServiceTest extends AppHarness {

    @Before
    public void setUp() {
        start(null);
    }

    @Test
    public void linkFollowedAndBackRestoresThePageWithItsForm() throws Exception {
        register("bob");
        String alice = register("alice");
        // This view shows the start page. It is kept so the test can check by identity that back
        // brings this same instance back rather than a reload.
        WebView start = shownView();

        client(start).shouldOverrideUrlLoading(start, "app://community.example/im/profile?user=" + alice);
        waitFor("profile page", () -> rendered(alice + ", member #"));
        shownView();
        // a page without androidShowLogo keeps its logo bar but hides the logo
        assertEquals(View.VISIBLE, activity.getStatusbarLayout().getVisibility());
        assertEquals(View.GONE, activity.getLogoView().getVisibility());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // Back must restore the earlier WebView itself, so its form survives, and the logo shows
        // again.
        assertSame(start, activity.getWebView());
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
        assertEquals(View.VISIBLE, activity.getLogoView().getVisibility());
    }

    @Test
    public void loginRefusedThenAccepted() throws Exception {
        String nick = register("carol");
        String uid = Registry.get().get("uid", null);
        disconnect();
        // Clearing uid, key and scrambleKey makes the next connection anonymous, so only the login
        // form can log carol in.
        for (String key : new String[] {"uid", "key", "scrambleKey"}) {
            Registry.get().set(key, null);
        }

        login(nick, "wrong");
        waitFor("error page", () -> rendered("wrong password"));
        // A refused login must store no key.
        assertNull(Registry.get().get("key", null));

        login(nick, "pw");
        waitFor("start page", () -> rendered("Hello " + nick));
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
        // A successful login must bring back the uid from registration and store a key.
        assertEquals(uid, Registry.get().get("uid", null));
        assertNotNull(Registry.get().get("key", null));
    }

    @Test
    public void chatMessageQueuedOfflineIsDeliveredOnReconnect() throws Exception {
        String bob = register("bob");
        String dave = register("dave");
        disconnect();

        OfflineMessageService.get().addToQueue(new OfflineMessage("m-" + dave, "hi bob", "/im/chatPost?with=" + bob, bob));
        // While disconnected, background sending must leave the message in the queue.
        OfflineMessageService.get().invokeBackgroundSending();
        assertEquals(1, OfflineMessageService.get().getSize());

        new Thread(() -> cs.connect(null)).start();
        // Connecting again is expected to empty the queue. connect runs on its own thread while
        // the test polls.
        waitFor("queue sent", () -> OfflineMessageService.get().getSize() == 0);

        cs.load("/im/profile?user=" + dave, null, null, true, false);
        waitFor("profile", () -> rendered(dave + ", member #"));
        // The profile counts dave's sent messages, which shows the queued message reached the
        // server as dave's.
        assertTrue(loaded(cs.currentWebView).contains("1 messages sent"));
    }

    @Test
    public void maintenanceDialogOnServerMaintenance() throws Exception {
        new Thread(() -> cs.connect(null)).start();
        waitFor("connection", cs::isConnectionAlive);
        server.setMaintenance(true);
        waitFor("maintenance dialog",
                () -> shadowOf(activity).getDialogById(DialogFactory.Type.MAINTENANCE_DIALOG.ordinal()) != null);
        // Maintenance must show its own dialog and not the connection error.
        assertNull(shadowOf(activity).getDialogById(DialogFactory.Type.CONNECTIONERROR_DIALOG.ordinal()));
    }

    @Test
    public void httpProxyWhereTheSocketIsRefused() throws Exception {
        // Port 1 makes the socket connection fail, so the registration must still succeed over the
        // HTTP proxy.
        Registry.get().set("config.port", "1");
        register("erin");
    }

    private void login(String nick, String password) {
        // Unlike the plain loads, this call also passes a login form with the nickname and
        // password.
        cs.load("/navigation/login", null, null, true, false, form("/navigation/login", "nickname", nick, "password", password), false);
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }
}
