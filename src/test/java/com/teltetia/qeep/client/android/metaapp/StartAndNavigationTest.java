/*
 * Exercises the main screen's start-up and navigation. firstStart marks the install as new, starts
 * the app and runs the looper for two seconds, so the intro view is gone and the welcome page
 * shows. The other tests register users and act on the shown WebView in three ways: through its
 * JavaScript interfaces, its WebViewClient and synthetic touch events. swipe sends down, move and
 * up events along one horizontal line. js fetches a JavaScript interface from the current WebView
 * by name.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.network.JsBridge;
import com.teltetia.qeep.client.android.lib.utils.CallerJavaScriptInterface;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.SwipeHint;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** First and later start, registering from the welcome page, swiping and the long-press menu. */
public class StartAndNavigationTest extends AppHarness {

    @Test
    public void firstStartPlaysIntroThenWelcomePage() throws Exception {
        firstStart();
        // The default true makes the assertion fail unless the first start stored false.
        assertFalse(Registry.get().getBoolean("qeepInstallStartBoolean", true));
    }

    @Test
    public void registerFromWelcomePageThenLaterStartGoesToStartPage() throws Exception {
        firstStart();
        // Calling the interfaces directly does what the page's script would do.
        js(CallerJavaScriptInterface.class, "caller").loadRegisterPage();
        waitFor("register form", () -> rendered("Create account"));
        // nanoTime modulo 100000 gives up to five digits, such as reg42017, so repeated runs are
        // likely to get a fresh nickname.
        String nick = "reg" + System.nanoTime() % 100000;
        JsBridge form = js(JsBridge.class, "jsbridge");
        // The fields go into the bridge before the register link is followed; selected and submit
        // name the pressed button and its target.
        for (String[] f : new String[][] {{"nickname", nick}, {"password", "pw"}, {"age", "22"}, {"gender", "M"}, {"email", ""},
                {"selected", "submit"}, {"submit", "/navigation/register"}}) {
            form.put(f[0], f[1]);
        }
        WebView view = currentWebView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://community.example/navigation/register");
        waitFor("start page", () -> rendered("Hello " + nick + ", you are member #"));

        // After a restart the stored login leads straight to /im/qeepMain instead of the welcome
        // page.
        restart();
        waitFor("start page on later start", () -> rendered("Hello " + nick + ", you are member #"));
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
    }

    @Test
    public void swipeLeftShowsRightNeighbourAndHintOnce() throws Exception {
        start(null);
        String nick = register("sw");
        // Moving from x 300 to 20 is a leftward swipe, which shows the right-hand neighbour: the
        // games tab, index 2.
        swipe(shownView(), 300, 20);
        waitFor("games tab", () -> rendered("Pick a world"));
        // The hint appears as a SwipeHint and then removes itself, so both states are polled for.
        waitFor("swipe hint", () -> shadowOf(activity).getDialogById(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal()) != null);
        assertTrue(shadowOf(activity).getDialogById(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal()) instanceof SwipeHint);
        waitFor("hint removed", () -> shadowOf(activity).getDialogById(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal()) == null);
        assertEquals(2, ((TabControl) activity.getTabControlInterface()).getCurrentTab());
        swipe(shownView(), 20, 300);
        waitFor("start tab", () -> "/im/qeepMain".equals(cs.getCurrentRenderedData().getUrl()));
        // A second swipe plus 1.3 seconds of waiting must not register the hint again: it is shown
        // only once.
        shownView();
        Thread.sleep(1300);
        idle();
        assertNull(shadowOf(activity).getDialogById(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal()));

        // after swiping, a page left by a link is still kept with its form for Back
        WebView form = shownView();
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "app://community.example/im/profile?user=" + nick);
        waitFor("profile", () -> rendered(nick + ", member #"));
        shownView();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // assertSame checks that it is the same WebView object, not merely the same page, so its
        // form state is kept.
        assertSame(form, activity.getWebView());
    }

    @Test
    public void longPressMenuLoadsTheChosenPage() throws Exception {
        start(null);
        String bob = register("bob");
        register("amy");
        WebView view = shownView();
        // The context data is comma-separated: the menu title first, then Label_url entries. Item
        // 0 is the Profile entry.
        js(JsBridge.class, "jsbridge").setContextData(bob + ",Profile_/im/profile?user=" + bob + ",Chat_/im/chat?with=" + bob);
        assertTrue(view.showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(bob, shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        waitFor("profile", () -> rendered(bob + ", member #"));
    }

    private void firstStart() throws Exception {
        // Setting the flag before start makes this run count as the first after install.
        Registry.get().set("qeepInstallStartBoolean", true);
        start(null);
        // Advances the main looper by two seconds, after which the intro view must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.qeep_intro_view).getVisibility());
        waitFor("welcome page", () -> rendered("Chat, play and meet friends"));
    }

    private static void swipe(WebView view, float fromX, float toX) {
        // Events are 50 ms apart with a move at the midpoint, for example 300, 160, 20, all at y
        // 100.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static <T> T js(Class<T> type, String name) {
        // type.cast throws ClassCastException if the interface under that name is of another
        // class.
        return type.cast(shadowOf(currentWebView()).getJavascriptInterface(name));
    }
}
