/*
 * Talks to StubServer through ComHandler alone, without an activity. The anonymous MessageHandler
 * pushes every received message and termination into a blocking queue, and next() takes them in
 * arrival order. open connects by socket or HTTP, sends an "O" message with uid and key, and
 * expects an "R" reply whose loggedIn tells whether a uid was given. page sends an "S" request and
 * renders the bytes of the "P" reply with JclRenderer. Tests must consume events in the order the
 * server sends them, since every assert reads the next one.
 */
package com.teltetia.qeep.client.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltetia.qeep.client.android.lib.rendering.JclRenderer;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ComHandlerTest {
    private Context context;
    /**
     * Messages are stored as {type, resource, props, data}, terminations as {'X', exception}.
     * Index 1 is therefore the exception for a termination.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final MessageHandler handler = new MessageHandler() {
        public void notifyProgress(Character type, int percent, int current, int total) {
        }

        public void notifyTerminated(Exception e) {
            events.add(new Object[] {'X', e});
        }

        public void messageReceived(char type, String resource, Map<String, String> props, byte[] data) {
            events.add(new Object[] {type, resource, props, data});
        }
    };
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Registry.init(context);
        // The ports actually in use are read back through getPort and getHttpPort when connecting.
        server = new StubServer(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private Object[] next() throws InterruptedException {
        // Waits up to 15 seconds per event, so a missing reply fails with "nothing received"
        // instead of hanging the test.
        Object[] e = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("nothing received", e);
        return e;
    }

    private ComHandler open(boolean http, String scrambleKey, String uid, String key) throws Exception {
        ComHandler c = new ComHandler(handler, scrambleKey, context, "test");
        // Both transports reach the same server, so the login handshake that follows is the same
        // for either.
        if (http) {
            c.httpConnect("127.0.0.1", server.getHttpPort(), 5, false);
        } else {
            c.socketConnect("127.0.0.1", server.getPort(), 5);
        }
        Map<String, String> props = new HashMap<>();
        props.put("uid", uid);
        props.put("key", key);
        // For an empty uid the reply must say loggedIn "false", for any other uid "true".
        c.sendMessage('O', "", props, null, false);
        Object[] r = next();
        assertEquals('R', r[0]);
        assertEquals(String.valueOf(!uid.isEmpty()), ((Map<?, ?>) r[2]).get("loggedIn"));
        return c;
    }

    private RenderedData page(ComHandler c, String url, String... fields) throws Exception {
        Map<String, String> props = new HashMap<>();
        // fields are name, value pairs, as a submitted form would send them.
        for (int i = 0; i < fields.length; i += 2) {
            props.put(fields[i], fields[i + 1]);
        }
        c.sendMessage('S', url, props, null, true);
        Object[] p = next();
        assertEquals('P', p[0]);
        // p[3] holds the page bytes and p[1] its resource. JclRenderer turns them, with the
        // package name, into the HTML and properties that the asserts read.
        return new JclRenderer((byte[]) p[3], (String) p[1], context.getPackageName()).renderWbxmlToHtml();
    }

    private RenderedData register(ComHandler c) throws Exception {
        // Submits the register form for nickname "ann" with password "pw". The reply is the start
        // page, whose properties carry the new account's uid, key and scrambleKey.
        return page(c, "/navigation/register", "nickname", "ann", "password", "pw", "gender", "F", "age", "25",
                "selected", "submit", "submit", "/navigation/register");
    }

    @Test
    public void socketOpensLoadsARenderedPageAndCloses() throws Exception {
        ComHandler c = open(false, "-1", "", "");
        RenderedData start = register(c);
        assertEquals("/im/qeepMain", start.getUrl());
        // The first account on this server gets uid "1", and its start page has tab 1 selected.
        assertEquals(Integer.valueOf(1), start.getCurrentTab());
        assertEquals("1", start.getProperties().get("uid"));
        assertTrue(start.getCurrentPage().contains("Hello ann"));

        c.sendClosePacket();
        // Closing must end in a termination that carries no exception.
        assertNull(next()[1]);
        // The connection is expected to be dead within half a second of the close packet.
        Thread.sleep(500);
        assertFalse(c.isConnectionAlive());
    }

    @Test
    public void gamePingTimeKeepsServerDataComing() throws Exception {
        ComHandler c = open(false, "-1", "", "");
        // With the game interval, pings go out often enough that within 2.5 seconds some answer
        // updates the incoming-data timestamp without a ping timeout.
        c.setPingTimeInterval(ComHandler.PING_TIME_GAME);
        long before = NetworkUtil.getIncomingDataTimeStamp();
        Thread.sleep(2500);
        assertTrue("no answer to a ping", NetworkUtil.getIncomingDataTimeStamp() > before);
        assertFalse(NetworkUtil.isIncomingPingTimeout());
        c.sendClosePacket();
    }

    @Test
    public void maintenanceTerminatesWithM() throws Exception {
        open(false, "-1", "", "");
        // Maintenance ends the connection with an exception whose message is "M".
        server.setMaintenance(true);
        Object[] e = next();
        assertEquals('X', e[0]);
        assertEquals("M", ((Exception) e[1]).getMessage());
    }

    @Test
    public void httpProxyCarriesPagesAndStoredKeyScramblesTheNextConnection() throws Exception {
        ComHandler http = open(true, "-1", "", "");
        Map<String, String> props = register(http).getProperties();
        assertTrue(http.isUsingHttp());
        http.sendClosePacket();
        assertNull(next()[1]);

        // The scrambleKey, uid and key from the HTTP registration open a new socket connection.
        // That connection must be logged in, scrambled, and able to load ann's start page.
        ComHandler scrambled = open(false, props.get("scrambleKey"), props.get("uid"), props.get("key"));
        assertTrue(scrambled.hasScrambleKey());
        assertTrue(page(scrambled, "/im/qeepMain").getCurrentPage().contains("Hello ann"));
        scrambled.sendClosePacket();
    }
}
