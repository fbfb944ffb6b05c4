/*
 * Drives the game-world screens and the in-app browser from a registered user. Links are followed
 * by handing URLs to the current WebView's client, and whatever activity a click started is then
 * built from its intent. The world test walks a table of worlds: for each one it checks the
 * world's screen and its second tab, then checks that Back hands over to a new GameAppActivity.
 * The browser tests check which URL InternalUrlViewActivity loads, and how its Back key and its
 * exit link return to the games app.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.InternalUrlViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The game worlds' own screens and the in-app browser. */
public class GameWorldAndBrowserTest extends AppHarness {

    @Before
    public void setUp() {
        start(null);
    }

    @Test
    public void worldLinksOpenTheirScreensWhoseTabsLoadTheirPages() throws Exception {
        String nick = register("dv");
        // Each row holds the world name, its screen class, the id of its tab bar and the page that
        // the tab bar's child 1 loads. The name also forms the link /im/<name> and the text of the
        // first page.
        Object[][] worlds = {{"darkVille", DarkVilleActivity.class, R.id.darkville_tabs, "darkVilleFightMain"},
                {"areaEight", AreaEightActivity.class, R.id.areaeight_tabs, "areaEightFightMain"},
                {"dragonTale", DragonTaleActivity.class, R.id.dragontale_tabs, "dragonTaleFightMain"}};
        for (Object[] world : worlds) {
            click("/im/" + world[0]);
            Intent next = waitForStarted(activity);
            assertEquals(((Class<?>) world[1]).getName(), next.getComponent().getClassName());
            // asSubclass fails at once if a row names a class that is not an AbstractQeepActivity;
            // setup runs the lifecycle so the screen loads its first page.
            AbstractQeepActivity screen = Robolectric.buildActivity(((Class<?>) world[1]).asSubclass(AbstractQeepActivity.class), next).setup().get();
            waitFor(world[0] + " page", () -> rendered(nick + " is at step 0 in " + world[0] + "."));
            ((LinearLayout) screen.findViewById((Integer) world[2])).getChildAt(1).performClick();
            // This is checked after a click on child 1 of the tab bar, so the second tab must load
            // the row's fight page for the same user at step 0.
            waitFor(world[3] + " tab", () -> rendered(nick + " is at step 0 in " + world[3] + "."));
            // Back on a world screen starts the games app. Assigning that new instance to activity
            // makes the next round's waitForStarted(activity) watch the screen that is actually
            // shown.
            screen.onBackPressed();
            Intent main = waitForStarted(screen);
            activity = Robolectric.buildActivity(GameAppActivity.class, main).setup().get();
            waitFor("games page", () -> rendered("Pick a world"));
        }
    }

    @Test
    public void socialGameOpensInAppBrowserAndBackReturns() throws Exception {
        String nick = register("os");
        click("/im/gameMain");
        waitFor("games", () -> rendered("Pick a world"));
        click("/im/openSocial");
        InternalUrlViewActivity browser = browser(waitForStarted(activity));
        // The social game link must carry the nick as the user parameter of the static page.
        String url = shadowOf(webOf(browser)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/static_res/openSocial.html?user=" + nick));
        // Back in the browser finishes the activity rather than stepping back in the WebView, and
        // the main screen then greets the user.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
        waitFor("welcome back", () -> rendered("Welcome back from the social game, " + nick));
    }

    @Test
    public void linkKindsAndTheBrowsersExitLink() throws Exception {
        String nick = register("os");
        String rules = "int-http://127.0.0.1:8080/Joca-JCL-Handler/rules.html";
        click("/im/help");
        waitFor("help", () -> rendered("href=\"" + rules + "\""));
        click(rules);
        InternalUrlViewActivity browser = browser(waitForStarted(activity));
        // The int- prefix marks a link for the in-app browser; substring(4) drops those four
        // characters, so the browser must load the plain http address.
        assertEquals(rules.substring(4), shadowOf(webOf(browser)).getLastLoadedUrl());
        // A plain http link is not kept in the app: the main activity starts an ACTION_VIEW intent
        // with the URL as its data.
        click("http://example.org/news");
        Intent external = waitForStarted(activity);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://example.org/news", external.getDataString());

        WebView web = webOf(browser);
        // Inside the browser, other http links return false so the WebView loads them itself. The
        // qeep exit link with isExitOpenSocial=true is consumed: it finishes the browser and
        // starts the games app, which then shows the welcome back.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/page2"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "qeep://qeep.mobi/im/qeepMain?isExitOpenSocial=true"));
        assertTrue(browser.isFinishing());
        Robolectric.buildActivity(GameAppActivity.class, waitForStarted(browser)).setup();
        waitFor("welcome back", () -> rendered("Welcome back from the social game, " + nick));
    }

    private static InternalUrlViewActivity browser(Intent intent) {
        // Checking the target first means a wrong intent fails here with the class names, rather
        // than later in a view lookup.
        assertEquals(InternalUrlViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InternalUrlViewActivity.class, intent).setup().get();
    }

    private static WebView webOf(InternalUrlViewActivity browser) {
        // Takes child 0 of the content frame, so this relies on the browser's WebView being its
        // content view itself.
        return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void click(String url) {
        WebView view = currentWebView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, (url.startsWith("/") ? "app://community.example" : "") + url);
    }
}
