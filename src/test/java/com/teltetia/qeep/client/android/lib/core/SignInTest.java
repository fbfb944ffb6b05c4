/*
 * Tests sign-in from the welcome page through the "caller" JavaScript interface. For Facebook the
 * real SDK runs, but GraphMe shadows Request.executeBatchAndWait: it answers the "me" request with
 * the user JSON the test sets and fails every other request. facebookGrants plays the login
 * screen's part by building an SDK token result through reflection and delivering it as the
 * activity result. Google+ sign-in is driven by setting Plus.currentPerson and calling
 * GPlusLoginService.onConnected. The static Plus.currentPerson and GraphMe counters outlive single
 * tests, so the tests compare counts against values they read earlier.
 */
package com.teltetia.qeep.client.android.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.utils.CallerJavaScriptInterface;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Sign-in with Facebook (the real SDK, no network) and Google+ (the stand-in) on the welcome page. */
public class SignInTest extends AppHarness {

    @Before
    public void setUp() throws Exception {
        start(null);
        // Every test needs a live connection before it touches the page, since the sign-ins load
        // server pages.
        waitFor("connection", cs::isConnectionAlive);
    }

    @After
    public void tearDown() {
        // Plus.currentPerson is static, so clearing it keeps a person set by one test out of the
        // next. The fallback test relies on no person being set.
        Plus.currentPerson = null;
    }

    private CallerJavaScriptInterface caller() {
        // The interface registered as "caller" is what the page's script calls, so calling it
        // directly starts the same login paths a tap would.
        return (CallerJavaScriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface("caller");
    }

    @Test
    @Config(instrumentedPackages = "com.facebook", shadows = GraphMe.class)
    public void facebookSignUpPostsTheUserToNewAccountFormFb() throws Exception {
        // The name looks like "Fb4217" and changes from run to run, so the signed-up user is new
        // to the server. Its Facebook id is the name plus "1".
        String name = "Fb" + System.nanoTime() % 100000;
        GraphMe.user = "{\"id\":\"" + name + "1\",\"first_name\":\"" + name + "\",\"name\":\"" + name + " Example\"}";
        caller().facebookLogin();
        facebookGrants("public_profile");
        waitFor("signed up", () -> rendered("Hello " + name + ","));
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());

        // the server gives the account's Facebook id on a later start; the start after that makes the silent request
        restart();
        waitFor("facebook id", () -> (name + "1").equals(com.teltetia.qeep.client.android.lib.utils.Registry.get().get("facebookId", null)));
        // This is the count before the second restart, so the wait below only sees a "me" request
        // made by that start.
        int requests = GraphMe.meRequests;
        restart();
        waitFor("silent request", () -> GraphMe.meRequests > requests);
    }

    @Test
    @Config(instrumentedPackages = "com.facebook", shadows = GraphMe.class)
    public void facebookBadgeIsPostedOnceAndReloadsNoSignUpForm() throws Exception {
        GraphMe.user = "{\"id\":\"FbBadge1\",\"first_name\":\"FbBadge\",\"name\":\"FbBadge Example\"}";
        // me is the count expected after exactly one "me" request. posts is the baseline for
        // counting badge posts. Both counters are static and shared between tests, so only
        // differences are checked.
        int me = GraphMe.meRequests + 1, posts = GraphMe.posts;
        caller().facebookLogin();
        facebookGrants("public_profile");
        // The Facebook sign-up makes one "me" request. The badge posts below must not make
        // another, as the last assert checks.
        waitFor("sign-up form", () -> GraphMe.meRequests == me);
        BadgeStory story = new BadgeStory("Chatterbox", "http://127.0.0.1:8080/static_res/avatar.png", "/im/badges", "100 messages");
        new FacebookConnector().postBadge(activity, story); // the open session is asked for publish permission
        facebookGrants("public_profile"); // declined, so the next badge asks again
        waitFor("post", () -> GraphMe.posts > posts);
        new FacebookConnector().postBadge(activity, story);
        facebookGrants("public_profile", "publish_actions");
        waitFor("second post", () -> GraphMe.posts > posts + 1);
        Session.getActiveSession().closeAndClearTokenInformation();
        new FacebookConnector().postBadge(activity, story); // no open session: read access first, then publish permission
        facebookGrants("public_profile");
        facebookGrants("public_profile", "publish_actions");
        waitFor("third post", () -> GraphMe.posts > posts + 2);
        // The sleep and idle give any extra post or "me" request time to arrive before the exact
        // counts are compared.
        Thread.sleep(300);
        idle();
        assertEquals(posts + 3, GraphMe.posts);
        assertEquals(me, GraphMe.meRequests);
    }

    /** Facebook's login screen, started from the activity, hands back a token with these permissions. */
    private void facebookGrants(String... permissions) throws Exception {
        // Takes the login intent the SDK started. Its "request" extra is the SDK's serialized
        // authorization request, which the result must refer to.
        Intent login = waitForStarted(activity);
        // AuthorizationClient's nested Request and Result types are not public, so the token
        // result is made by invoking createTokenResult through reflection.
        Class<?> request = Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest");
        Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
                request, AccessToken.class);
        tokenResult.setAccessible(true);
        // The token is valid for one hour from now (3600000 ms) and carries exactly the given
        // permissions. Leaving out publish_actions is how a declined publish request is modelled.
        AccessToken token = AccessToken.createFromExistingAccessToken("token1", new Date(System.currentTimeMillis() + 3600000),
                new Date(), AccessTokenSource.WEB_VIEW, List.of(permissions));
        Object result = tokenResult.invoke(null, login.getSerializableExtra("request"), token);
        // Handing back RESULT_OK with the result under LoginActivity's result key lets the session
        // finish its authorization as if the login screen had returned.
        shadowOf((Activity) activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginActivity:Result", (java.io.Serializable) result));
    }

    @Test
    public void facebookWithoutAppOrNetworkLeavesThePage() throws Exception {
        String page = loaded(currentWebView());
        caller().facebookLogin();
        Intent login = waitForStarted(activity);
        // The real LoginActivity, built with no Facebook app or network, finishes at once. Its
        // result code and intent are passed back to the activity unchanged.
        Activity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(loginActivity.isFinishing());
        shadowOf((Activity) activity).receiveResult(login, shadowOf(loginActivity).getResultCode(),
                shadowOf(loginActivity).getResultIntent());
        // The sleep and idle let the failed login be handled. The session must then be closed and
        // the page left as it was loaded before.
        Thread.sleep(300);
        idle();
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(page, loaded(currentWebView()));
    }

    @Test
    public void googlePlusWithoutServiceFallsBackToTheAccountForm() throws Exception {
        // With Plus.currentPerson left null, Google+ sign-in is expected to give up and show the
        // nickname form.
        caller().gPlusLogin();
        waitFor("account form", () -> rendered("Choose your nickname."));
        assertEquals("/navigation/newAccountForm", cs.getCurrentRenderedData().getUrl());
    }

    @Test
    public void googlePlusPersonSignsUpWithNewAccountFormGooglePlus() throws Exception {
        String name = "Gp" + System.nanoTime() % 100000;
        // Only these getters are given. The sign-up is expected to work from the id, gender, a
        // null birthday, the image URL and the display name.
        Plus.currentPerson = new Person() {
            public String getId() { return name + "1"; }
            public int getGender() { return 0; }
            public String getBirthday() { return null; }
            public Image getImage() { return () -> "http://127.0.0.1:8080/static_res/avatar.png"; }
            public String getDisplayName() { return name; }
        };
        // onConnected is called directly with a null bundle, so the sign-up proceeds as after a
        // successful connection.
        GPlusLoginService.getInstance(activity).onConnected(null);
        waitFor("signed up", () -> rendered("Hello " + name + ","));
        assertEquals("/im/qeepMain", cs.getCurrentRenderedData().getUrl());
    }

    /** The Graph API as Facebook answers it: "me" is the user the test gives; other requests find no network. */
    @Implements(Request.class)
    public static class GraphMe {
        /**
         * The JSON body returned for "me". Each Facebook test sets it before logging in.
         */
        static String user;
        /**
         * volatile because requests run on other threads while the test thread polls these counts.
         */
        static volatile int meRequests, posts;

        @Implementation
        public static List<Response> executeBatchAndWait(RequestBatch requests) throws Exception {
            // Only the first request of a batch is inspected. A "me" path counts as a profile
            // request, and paths under "me/objects/" count as badge posts.
            meRequests += "me".equals(requests.get(0).getGraphPath()) ? 1 : 0;
            posts += requests.get(0).getGraphPath().startsWith("me/objects/") ? 1 : 0;
            // "me" gets a success response parsed from user. Every other path gets error responses
            // wrapping a "no network" FacebookException.
            List<Response> responses = "me".equals(requests.get(0).getGraphPath())
                    ? (List<Response>) call(Response.class, "createResponsesFromString", user, null, requests, false)
                    : (List<Response>) call(Response.class, "constructErrorResponses", requests, null, new FacebookException("no network"));
            // The callbacks run here before returning, so code waiting on a request's callback
            // gets its response.
            call(Request.class, "runCallbacks", requests, responses);
            return responses;
        }

        /**
         * Finds a static method by name and argument count only, makes it accessible and invokes
         * it with no receiver. When overloads have the same count, the first one
         * getDeclaredMethods returns wins. No match raises NoSuchMethodException.
         */
        private static Object call(Class<?> type, String name, Object... args) throws Exception {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
    }
}
