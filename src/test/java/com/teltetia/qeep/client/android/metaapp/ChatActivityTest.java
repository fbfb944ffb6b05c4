/*
 * Drives ChatActivity, built from the Intent a chat link starts, with an earlier registered user
 * as the partner. openChatWith registers the local user, follows the link, builds the activity
 * through the controller field, and fires onPageFinished so the chat page is ready. The tests then
 * send from the input field, receive through server.say, and use the chat's options menu. What the
 * page shows after loading is read from the last javascript: URL the chat WebView loaded.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The chat screen: a chat page opens it; messages go out through the offline queue and come in from the partner; the chat menus. */
public class ChatActivityTest extends AppHarness {

    private ChatActivity chat;
    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() {
        start(null);
    }

    @Test
    public void chatLinkOpensChatWhereMessagesGoOutAndComeIn() throws Exception {
        String bob = register("bob");
        // bob registers first and openChatWith registers amy afterwards, so amy is the one
        // chatting here.
        String amy = openChatWith(bob);
        assertEquals(bob, ((android.widget.TextView) chat.findViewById(R.id.chat_friend_name)).getText().toString());

        chat.getChatTextInputField().setText("hi " + bob);
        chat.findViewById(R.id.chat_mask_button).performClick();
        // The sent text reaches the page through a loadPullUpSnippet script.
        waitFor("own message shown", () -> script().contains("loadPullUpSnippet") && script().contains("hi " + bob));
        // An empty offline queue shows that the message went out at once, and the input has been
        // cleared.
        assertEquals(0, OfflineMessageService.get().getSize());
        assertEquals("", chat.getChatTextInputField().getText().toString());

        server.say(bob, amy, "hello " + amy);
        waitFor("partner's message", () -> script().contains("hello " + amy));
        // Without overload the partner's message is added directly, so the new-message hint stays
        // hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.new_message_hint_layout).getVisibility());
    }

    @Test
    public void messageSentOfflineWaitsInQueueWithOfflineSnippet() throws Exception {
        String bob = register("bob");
        openChatWith(bob);
        disconnect();
        // With the connection dropped and both ports set to 1, the message sent below stays in the
        // queue.
        Registry.get().set("config.port", "1");
        Registry.get().set("config.httpPort", "1");

        chat.getChatTextInputField().setText("it's me");
        chat.findViewById(R.id.chat_mask_button).performClick();
        // While the message is queued, the send button is not clickable.
        waitFor("queued", () -> OfflineMessageService.get().getSize() == 1 && !chat.findViewById(R.id.chat_mask_button).isClickable());
        // Pausing and resuming redraws the queued message through showOfflineSnippet, with its
        // apostrophe escaped as \'.
        controller.pause().resume();
        assertTrue(script().startsWith("javascript:showOfflineSnippet(") && script().contains("'it\\'s me'"));
    }

    @Test
    public void hintOnOverloadedChatAndItsClickReloadsThePage() throws Exception {
        String bob = register("bob");
        String amy = openChatWith(bob);
        // On a page marked overloaded, an incoming message shows the hint and is not added to the
        // page.
        cs.getCurrentRenderedData().setSnippetOverload(true);
        server.say(bob, amy, "news");
        View hint = chat.findViewById(R.id.new_message_hint_layout);
        waitFor("hint", () -> hint.getVisibility() == View.VISIBLE);

        // Clicking the hint hides it and reloads the page, which then shows the message as
        // rendered by the server.
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        waitFor("page reloaded", () -> rendered("<b>" + bob + "</b>: news"));
    }

    @Test
    public void chatMenusDeleteTheChatThenReadAllAndDeleteAll() throws Exception {
        String bob = register("bob");
        String cat = register("cat");
        String amy = openChatWith(bob);
        server.say(cat, amy, "from cat");
        server.say(bob, amy, "from bob");
        waitFor("bob's message", () -> script().contains("from bob"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.string.menu_delete_chat));
        // Deleting the chat leads to the main activity, which is built from the started Intent and
        // stored in activity so the later menu calls reach it.
        activity = Robolectric.buildActivity(GameAppActivity.class, waitForStarted(chat)).setup().get();
        // cat's chat is still marked new, and bob appears nowhere in the list.
        waitFor("chats without bob's", () -> rendered(cat + "</a> (new): from cat") && !rendered(bob));
        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_read_all));
        waitFor("all read", () -> rendered(cat + "</a>: from cat"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_delete_all));
        waitFor("all deleted", () -> rendered("No chats yet."));
    }

    /** A second user follows the start page's chat link to the first; returns the second's nickname. */
    private String openChatWith(String partner) throws Exception {
        String me = register("amy");
        WebView start = currentWebView();
        shadowOf(start).getWebViewClient().shouldOverrideUrlLoading(start, "app://community.example/im/chat?with=" + partner);
        Intent next = waitForStarted(activity);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(ChatActivity.class, next).setup();
        chat = controller.get();
        waitFor("chat page", () -> rendered("Say hello to " + partner));
        WebView page = currentWebView();
        // onPageFinished is called by hand, then idle lets any work it posts run.
        shadowOf(page).getWebViewClient().onPageFinished(page, "app://community.example/");
        idle();
        return me;
    }

    private String script() {
        String url = shadowOf(chat.getWebView()).getLastLoadedUrl();
        // When no script has run, an empty string makes contains and startsWith checks fail
        // instead of throwing.
        return url == null ? "" : url;
    }
}
