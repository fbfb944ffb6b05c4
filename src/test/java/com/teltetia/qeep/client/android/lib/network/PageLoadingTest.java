/*
 * Covers paged and cached page loading. Pulling up on the message list or down on a chat fetches
 * the next snippet, which arrives as a javascript: URL loaded into the WebView. The start page
 * comes from a cache until a notification or a post makes it stale, and a query string bypasses
 * the cache. Every shown page sets the analytics screen name. messagesFromAmy and
 * readChatAndOpenStartPage build the server state that the cache tests rely on.
 */
package com.teltetia.qeep.client.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.metaapp.ChatActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pull-down and pull-up loading, the static cache of the main pages and page analytics. */
public class PageLoadingTest extends AppHarness {

    @Before
    public void setUp() {
        start(null);
    }

    @Test
    public void pullUpLoadsMoreMessagesAndPullDownOlderChat() throws Exception {
        // Amy sends bob twelve messages; index 1 of the result is amy.
        String amy = messagesFromAmy(12)[1];
        cs.load("/im/qmsMain", null, null, true, false);
        // The first page lists the newest messages. "m2." being absent shows the older ones are
        // left for pull-up.
        waitFor("messages", () -> rendered("12 messages:") && !rendered("m2."));
        // dy of −300 moves the finger up from y 500 to y 200, a pull up at the end of the list.
        pull(shownView(), -300);
        // The next messages come as a loadPullUpNoChatSnippet call, so the last loaded URL is
        // checked.
        waitFor("more messages", () -> script(activity.getWebView()).startsWith("javascript:loadPullUpNoChatSnippet("));
        assertTrue(script(activity.getWebView()).contains(": m1.</p>"));
        // After the last messages are loaded there is no further pull-up URL.
        assertNull(cs.getCurrentRenderedData().getPullUpToLoadUrl());

        cs.load("/im/chat?with=" + amy, null, null, true, false);
        Intent chat = waitForStarted(activity);
        // The chat opens in its own ChatActivity, built from the started intent so that its
        // WebView can be pulled.
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        waitFor("chat", () -> rendered("m12.") && !rendered("m2."));
        pull(chatScreen.getWebView(), 300);
        waitFor("older chat", () -> script(chatScreen.getWebView()).startsWith("javascript:loadPullDownSnippet("));
        assertTrue(script(chatScreen.getWebView()).contains("m1.") && script(chatScreen.getWebView()).endsWith("'true')"));
    }

    @Test
    public void mainPageComesFromCacheUntilNewContentArrives() throws Exception {
        String[] users = messagesFromAmy(1);
        assertTrue(rendered("1 unread messages"));
        readChatAndOpenStartPage(users[1]);
        // Still 1 unread after the chat was read, because this start page came from the cache.
        assertTrue(rendered("1 unread messages"));

        // A pushed "N" notification with tabs "3" sets the notification timestamp. After that, the
        // start page must be fetched fresh and show 0.
        assertTrue(server.push(users[0], 'N', Map.of("tabs", "3")));
        waitFor("new content", () -> cs.getNotificationTimeStamp() > 0);
        cs.load("/im/qeepMain", null, null, true, false);
        waitFor("fresh start page", () -> rendered("0 unread messages"));
    }

    @Test
    public void cacheSkippedForQueryAndClearedByPost() throws Exception {
        String[] users = messagesFromAmy(1);
        readChatAndOpenStartPage(users[1]);
        // A query string bypasses the cache and shows the server's current count. The plain load
        // after it still gets the cached page.
        cs.load("/im/qeepMain", "from=menu", null, true, false);
        waitFor("page with query", () -> rendered("0 unread messages"));
        cs.load("/im/qeepMain", null, null, true, false);
        waitFor("cached", () -> rendered("1 unread messages"));
        // A post clears the cache, so the start page loaded right after it is fresh. Both loads
        // run on one thread so they happen in this order.
        new Thread(() -> {
            cs.load("/im/chatPost?with=" + users[1], null, null, false, false, form("/im/chatPost", "text", "hi"), false);
            cs.load("/im/qeepMain", null, null, true, false);
        }).start();
        waitFor("start page after a post", () -> rendered("0 unread messages"));
    }

    @Test
    public void everyShownPageIsTracked() throws Exception {
        register("ga");
        // gaTracker's "&cd" value must hold the URL of the last shown page.
        waitFor("tracked", () -> cs.gaTracker != null && "/im/qeepMain".equals(cs.gaTracker.get("&cd")));
        cs.load("/im/gameMain", null, null, true, false);
        waitFor("tracked games", () -> "/im/gameMain".equals(cs.gaTracker.get("&cd")));
    }

    /** Registers bob and amy; amy sends bob count messages "m1." ...; bob logs in again. */
    private String[] messagesFromAmy(int count) throws Exception {
        String bob = register("bob");
        String amy = register("amy");
        // The loads run on one background thread, in order: amy's posts first, then bob logging in
        // again with the "pw" password from registration.
        new Thread(() -> {
            for (int i = 1; i <= count; i++) {
                cs.load("/im/chatPost?with=" + bob, null, null, false, false, form("/im/chatPost", "text", "m" + i + "."), false);
            }
            cs.load("/navigation/login", null, null, true, false, form("/navigation/login", "nickname", bob, "password", "pw"), false);
        }).start();
        waitFor("login", () -> rendered("Hello " + bob));
        return new String[] {bob, amy};
    }

    /** Reading the chat marks amy's message read on the server; the start page shown next comes from the cache. */
    private void readChatAndOpenStartPage(String amy) throws Exception {
        cs.load("/im/chat?with=" + amy, null, null, true, false);
        waitForStarted(activity);
        WebView before = currentWebView();
        cs.load("/im/qeepMain", null, null, true, false);
        // Waiting for a different WebView ensures the page checked is the one loaded after the
        // chat, not the earlier start page.
        waitFor("start page", () -> currentWebView() != before && rendered("unread messages"));
    }

    private static String script(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Empty rather than null, so callers can use startsWith and contains on it.
        return url == null ? "" : url;
    }

    /** A finger moving dy pixels over the page: down (dy > 0) at its top pulls down, up at its end pulls up. */
    private static void pull(WebView view, int dy) {
        // For dy 300 the finger goes from y 200 to y 500 over 200 ms, a pull down; dy −300
        // reverses the direction.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 100, 350 - dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1100, MotionEvent.ACTION_MOVE, 100, 350 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1200, MotionEvent.ACTION_UP, 100, 350 + dy / 2, 0));
    }
}
