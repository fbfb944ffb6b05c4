/*
 * Base class for the Robolectric tests that drive the whole app. One StubServer serves each test
 * class. Before each test, the Play Store is installed, running silent connects are allowed to
 * finish, and the ConnectionService, Registry and Game singletons are cleared. A test calls start
 * first, then drives pages with register, follow and press. waitFor polls until a condition holds,
 * running the main looper between polls, because the connection does its work on other threads.
 */
package com.teltetia.qeep.client.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.utils.Config;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playstore.PlayStore;
import stubserver.StubServer;

/** What the jobs' tests share: the server stand-in on the ports of config.properties and the app started fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Created once per test class and shared by all its tests; stopped after the last one.
     */
    protected static StubServer server;
    /**
     * Static, so the number in registered nicknames keeps increasing across the tests of a run.
     */
    private static int users;
    protected GameAppActivity activity;
    protected ConnectionService cs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(5190, 8080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Each test's device has the Play Store installed, with nothing bought. */
    @Before
    public void installPlayStore() {
        PlayStore.install(RuntimeEnvironment.getApplication());
    }

    /** Statics outlive the application of the previous test; a later start is what most jobs begin with. */
    @Before
    public void resetApp() throws Exception {
        // Clearing the singletons while a silent connect is still running would leave that thread
        // working on the previous test's instances.
        waitOutSilentConnect();
        // Nulls the private static field named instance on both classes, so objects from the
        // previous test are not reused.
        for (Class<?> type : new Class<?>[] {ConnectionService.class, Registry.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Game.instance = null;
        Config.apply(RuntimeEnvironment.getApplication());
        Registry.get().set("qeepInstallStartBoolean", false);
    }

    @After
    public void closeConnection() throws Exception {
        waitOutSilentConnect();
        // The null check covers tests that never started the app.
        if (ConnectionService.get() != null) {
            ConnectionService.get().close();
        }
        Game.finishGameView();
        // Resets the maintenance flag so it does not carry into the next test.
        server.setMaintenance(false);
    }

    /** Lets each pending silent connect (a second after an activity's resume) happen before the connection closes or the app is reset. */
    private static void waitOutSilentConnect() throws InterruptedException {
        // join has no timeout, so a silent connect that never ends hangs the test here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SilentConnectionThread")) {
                thread.join();
            }
        }
    }

    protected GameAppActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; cs is read afterwards, once
        // the app has its ConnectionService.
        activity = Robolectric.buildActivity(GameAppActivity.class, intent).setup().get();
        cs = ConnectionService.get();
        return activity;
    }

    /** A later start: the connection closes, the app is started anew with what it stored. */
    protected void restart() throws Exception {
        // Must come before resetApp, which clears the ConnectionService instance that disconnect
        // closes.
        disconnect();
        resetApp();
        start(null);
    }

    /** The connection closes once the pending silent connects have run. */
    protected void disconnect() throws Exception {
        waitOutSilentConnect();
        cs.close();
        waitFor("closed", () -> !cs.isConnectionAlive());
    }

    /** Registers a fresh user through the register form's post; returns the nickname. */
    protected String register(String prefix) throws Exception {
        // For example, prefix "pp", counter 1 and nanoTime ending in 4821 give "pp14821". The
        // counter keeps nicknames distinct within a run, and the time part makes them differ
        // between runs.
        String nick = prefix + (++users) + (System.nanoTime() % 10000);
        // The post data is set before the URL is loaded so the request carries the form.
        cs.setPostData(form("/navigation/register", "nickname", nick, "password", "pw", "gender", "F", "age", "30"));
        cs.loadShortCutUrl("/navigation/register");
        waitFor("registration", () -> rendered("Hello " + nick));
        return nick;
    }

    protected static PostData form(String submit, String... fields) {
        PostData form = new PostData();
        // Arguments are name/value pairs. An odd count fails with ArrayIndexOutOfBoundsException
        // on the last name. form("/x", "a", "1") holds a=1, selected=submit and submit=/x.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        form.put("selected", "submit");
        form.put("submit", submit);
        return form;
    }

    /** Whether the last page rendered went into a WebView with this text. */
    protected boolean rendered(String text) {
        String data = loaded(currentWebView());
        return data != null && data.contains(text);
    }

    /** The WebView ConnectionService renders the next page into. */
    protected static WebView currentWebView() {
        try {
            Field field = ConnectionService.class.getDeclaredField("currentWebView");
            field.setAccessible(true);
            return (WebView) field.get(ConnectionService.get());
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    protected static String loaded(WebView view) {
        // Null when there is no view or nothing has been loaded through loadDataWithBaseURL;
        // otherwise the HTML of the most recent such load.
        return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The WebView the last page went into, switched to the front as the web engine's finished load does. */
    protected WebView shownView() {
        idle();
        WebView view = currentWebView();
        // Robolectric does not run the web engine, so the finished load is reported by hand. The
        // assertion then checks that the app made this view the visible one.
        shadowOf(view).getWebViewClient().onPageFinished(view, "app://community.example/");
        idle();
        assertSame(view, activity.getWebView());
        return view;
    }

    /** A tap on a link of the page shown: the web engine hands its URL to the WebView's client. */
    protected static void follow(String path) {
        WebView view = currentWebView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://community.example" + path);
    }

    /** The web engine's part for a tap on the page's button: its onclick calls a bridge object with string arguments. */
    protected static void press(String button) throws Exception {
        // Groups 1, 2 and 3 are the bridge name, the method and the raw argument text. For
        // example, onclick="js.buy('gold','Gold Pack')">Buy< gives js, buy and the two quoted
        // strings.
        Matcher call = Pattern.compile("onclick=\"(\\w+)\\.(\\w+)\\(([^\"]*)\\)\">" + Pattern.quote(button) + "<")
                .matcher(loaded(currentWebView()));
        assertTrue("no button " + button, call.find());
        List<String> args = new ArrayList<>();
        // Entities are decoded before the quoted arguments are extracted. Anything not inside
        // single quotes is not passed as an argument.
        String text = call.group(3).replace("&#39;", "'").replace("&amp;", "&");
        for (Matcher arg = Pattern.compile("'([^']*)'").matcher(text); arg.find(); ) {
            args.add(arg.group(1));
        }
        Object bridge = shadowOf(currentWebView()).getJavascriptInterface(call.group(1));
        // The first public method with this name and argument count is called; every argument is
        // passed as a String.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call.group(2)) && method.getParameterCount() == args.size()) {
                method.invoke(bridge, args.toArray());
                return;
            }
        }
        throw new AssertionError("no bridge method for " + call.group());
    }

    protected static Intent waitForStarted(Activity from) throws Exception {
        // A one-element array lets the lambda hand back the intent it consumed.
        Intent[] next = new Intent[1];
        waitFor("started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 15-second deadline. Each poll runs due main-looper tasks and then sleeps 20 ms so
        // background threads can progress. A final idle runs whatever the last step posted.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
