/*
 * Uses the Facebook SDK session API for three flows: registering from the Facebook profile,
 * posting an Open Graph badge story, and logging app events. ssoLogin opens a read session; once
 * it is open, its callback fetches "me" and hands the id and names to ConnectionService to load
 * the Facebook account form. postBadge makes sure an opened active session exists and gets
 * publish_actions through askPermissionAndPublish when it is missing. publishStory then sends a
 * two-request batch that creates the badge object and the unlock action pointing at it.
 * facebookSilentRequest quietly reopens a cached session when a Facebook id is stored, and the
 * triggerAppEventAsync overloads log events on new threads.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.app.Activity;
import android.os.Bundle;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookConnector {

    public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";

    static final Logger LOGGER = new Logger(FacebookConnector.class);

    /**
     * Compared against the installed Facebook app's version code to decide whether single sign-on
     * is attempted.
     */
    private static final int MIN_SUPPORT_SSO_VERSION = 40477;

    /**
     * Status callback for ssoLogin. It detaches itself on the first opened state so the
     * registration hand-off runs once; otherwise it only logs the exception or the session and
     * state flags.
     */
    class SSOLoginCallback implements StatusCallback {
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                LOGGER.error(LogTag.FACEBOOK, "exception in facebook public login callback", exception);
            } else if (state != null && state.isOpened()) {
                session.removeCallback(this);
                connectQeepViaFacebook(session);
            } else {
                LOGGER.error(LogTag.FACEBOOK, "exception: public session is not opened: " + session);
                if (session != null) {
                    LOGGER.error(LogTag.FACEBOOK, "public session info: closed: " + session.isClosed() + " opened:  " + session.isOpened());
                }
                if (state != null) {
                    LOGGER.error(LogTag.FACEBOOK, "state : opened: " + state.isOpened() + " closed: " + state.isClosed());
                }
            }
        }
    }

    /**
     * Builds a fresh session instead of reusing the active one, so each call starts a new login
     * that asks only for read permissions.
     */
    public void ssoLogin(final Activity activity) {
        try {
            Session session = new Session(activity);
            OpenRequest openRequest = new OpenRequest(activity);
            // can we use sso?
            int version = Tools.getVersionCode(activity, FACEBOOK_PACKAGENAME);
            // At or above the minimum version the SDK tries SSO with a fallback; below it, SSO is
            // suppressed.
            if (version >= MIN_SUPPORT_SSO_VERSION) {
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            } else {
                openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            }
            openRequest.setCallback(new SSOLoginCallback());
            openRequest.setPermissions(Arrays.asList("public_profile", "user_birthday", "user_hometown"));
            // The session is made active before opening, so later Session.getActiveSession calls,
            // such as those in publishStory, see this session.
            Session.setActiveSession(session);
            session.openForRead(openRequest);
        } catch (Exception e) {
            LOGGER.error(LogTag.FACEBOOK, "facebook sso failed", e);
        }
    }

    public void postBadge(final Activity activity, final BadgeStory story) {
        try {
            Session session = Session.getActiveSession();
            // A missing or closed session is replaced by a new one that is first opened for read.
            // Publishing then continues from the open callback.
            if (session == null || !session.isOpened()) {
                session = new Session(activity);
                Session.setActiveSession(session);
                OpenRequest openRequest = new OpenRequest(activity);
                openRequest.setCallback(new StatusCallback() {

                    @Override
                    public void call(final Session session, final SessionState state, final Exception exception) {
                        if (exception != null) {
                            LOGGER.error(LogTag.FACEBOOK, "exception in facebook publish callback", exception);
                            Tools.sendException("facebook post error", exception, "");
                        } else if (state != null && state.isOpened()) {
                            session.removeCallback(this);
                            // When the active session reports OPENED_TOKEN_UPDATED, the story is
                            // published without a permission check. Otherwise the presence of
                            // publish_actions decides between asking for it and publishing.
                            if (Session.getActiveSession().getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
                                publishStory(story);
                            } else {
                                @SuppressWarnings("unchecked")
                                final List<String> permissions = session.getPermissions();
                                if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
                                    askPermissionAndPublish(session, activity, story);
                                } else {
                                    publishStory(story);
                                }
                            }
                        } else {
                            LOGGER.error(LogTag.FACEBOOK, "publish called with " + state);
                        }
                    }
                });
                session.openForRead(openRequest);
            } else {
                // An already open session goes through the same permission check as the open
                // callback, without being opened again.
                if (session.isOpened()) {
                    @SuppressWarnings("unchecked")
                    final List<String> permissions = session.getPermissions();
                    if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
                        askPermissionAndPublish(session, activity, story);
                    } else {
                        publishStory(story);
                    }
                } else {
                    LOGGER.error(LogTag.FACEBOOK, "unknow session state");
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogTag.FACEBOOK, "post badge story error", e);
            Tools.sendException("post badge story error", e, "");
        }
    }

    /**
     * The callback is added before the request so the result of the permission request reaches it;
     * it leaves the session once that result has come, unless it asks again.
     */
    final void askPermissionAndPublish(final Session session, final Activity activity, final BadgeStory story) {
        LOGGER.debug(LogTag.FACEBOOK, "request publish permission");
        final NewPermissionsRequest newRequest = new NewPermissionsRequest(activity, Arrays.asList("publish_actions"));
        session.addCallback(new StatusCallback() {

            @Override
            public void call(final Session session, final SessionState state, final Exception exception) {
                // Removed on entry so each permission result is handled once; it is added back
                // just before any repeated request.
                session.removeCallback(this);
                if (exception != null) {
                    LOGGER.error(LogTag.FACEBOOK, "exception in facebook publish callback", exception);
                    Tools.sendException("facebook post error", exception, "");
                } else if (state != null && state.isOpened()) {
                    if (Session.getActiveSession().getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
                        publishStory(story);
                    } else {
                        @SuppressWarnings("unchecked")
                        final List<String> permissions = session.getPermissions();
                        // While publish_actions is still missing after a result, the same request
                        // is sent again with this callback reattached. A refusal that leaves the
                        // session open therefore leads to another prompt.
                        if (!isSubsetOf(Arrays.asList("publish_actions"), permissions)) {
                            session.addCallback(this);
                            session.requestNewPublishPermissions(newRequest);
                        } else {
                            publishStory(story);
                        }
                    }
                } else {
                    LOGGER.error(LogTag.FACEBOOK, "publish called with " + state);
                }
            }
        });
        session.requestNewPublishPermissions(newRequest);
    }

    /**
     * Returns true when every element of subset is found in superset with contains; an empty
     * subset gives true. For example, ["publish_actions"] checked against ["public_profile",
     * "user_birthday"] gives false.
     */
    private boolean isSubsetOf(final Collection<String> subset, final Collection<String> superset) {
        for (final String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs an open active session holding publish_actions, because both requests take
     * Session.getActiveSession rather than a passed session.
     */
    final void publishStory(final BadgeStory story) {
        LOGGER.debug("publish " + story.getTitle());
        RequestBatch requestBatch = new RequestBatch();

        // create badge object
        OpenGraphObject object = OpenGraphObject.Factory.createForPost("qeepapp:badge");
        object.setTitle(story.getTitle());
        object.setImageUrls(Arrays.asList(story.getImageUrl()));
        object.setUrl(story.getLinkingUrl());
        object.setDescription(story.getDescription());

        Request.Callback objectCreateCallback = new Request.Callback() {
            public void onCompleted(Response response) {
                // Logs the creation result at error level whether or not it failed.
                LOGGER.error(LogTag.FACEBOOK, "response object " + response.getGraphObject() + " error: " + response.getError());
            }
        };

        Request objectCreateRequest = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), object, objectCreateCallback);
        // The entry name lets the second request in the batch refer to this request's result.
        objectCreateRequest.setBatchEntryName("objectCreate");
        requestBatch.add(objectCreateRequest);

        Bundle params = new Bundle();
        // A Graph batch reference: the badge parameter takes the id returned by the entry named
        // "objectCreate", so this text and the entry name above must match.
        params.putString("badge", "{result=objectCreate:$.id}");
        params.putString("fb:explicitly_shared", "true");
        Request.Callback actionCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response.getError() != null) {
                    LOGGER.error(LogTag.FACEBOOK, "error on facebook action " + response.getError().getErrorMessage());
                    Tools.sendException("facebook post action error: " + response.getError().getErrorMessage(), new Exception(response.getError()
                            .getException()), "");
                }
            }
        };

        Request actionRequest = new Request(Session.getActiveSession(), "me/qeepapp:unlock", params, HttpMethod.POST, actionCallback);
        requestBatch.add(actionRequest);
        // Both requests go out in one asynchronous batch, so the action is sent together with the
        // object it refers to.
        requestBatch.executeAsync();
    }

    /**
     * Fetches the "me" profile asynchronously. When the profile has an id, it starts the Facebook
     * registration form with the id, first name and full name as post data; a missing user or id
     * ends silently.
     */
    final void connectQeepViaFacebook(final Session session) {
        Request request = new Request(session, "me");
        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                try {
                    LOGGER.info("got me from facebook");
                    GraphUser user = response.getGraphObjectAs(GraphUser.class);
                    if (user != null && user.getId() != null) {
                        LOGGER.info("facebook id: " + user.getId());

                        PostData postData = new PostData();
                        postData.put("shortCutUrl", "/navigation/newAccountFormFb");
                        postData.put("facebookId", user.getId());
                        postData.put("facebookUsername", user.getFirstName());
                        postData.put("facebookName", user.getName());
                        // The post data is stored on ConnectionService before the same shortcut
                        // URL is loaded.
                        ConnectionService.get().setPostData(postData);

                        ConnectionService.get().loadShortCutUrl("/navigation/newAccountFormFb");

                    }
                } catch (Exception e) {
                    LOGGER.error("error on retrieving facebook id", e);
                }
            }
        });
        new RequestAsyncTask(request).execute();
    }

    /**
     * Does nothing without a stored facebookId. With no active session, it restores one from the
     * saved state or creates one, and opens it without a callback only if a cached token was
     * loaded. An already active session is used as it is.
     */
    public static void facebookSilentRequest(Bundle savedInstanceState, Activity activity) {
        String facebookId = Registry.get().get("facebookId", null);
        if (facebookId != null) {
            Session session = Session.getActiveSession();
            if (session == null) {
                if (savedInstanceState != null) {
                    session = Session.restoreSession(activity, null, null, savedInstanceState);
                }
                if (session == null) {
                    session = new Session(activity);
                }
                Session.setActiveSession(session);
                if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                    session.openForRead(new Session.OpenRequest(activity).setCallback(null));
                }
            }

            // When the session is open, a "me" request is sent with no callback, so its response
            // is not used here.
            if (session.isOpened()) {
                Request request = new Request(session, "me");
                new RequestAsyncTask(request).execute();
            }
        }
    }

    public void triggerAppEventAsync(final UiLifecycleHelper helper, final String eventName) {
        triggerAppEventAsync(helper, eventName, null);
    }

    /**
     * Each call starts its own thread, keeping event logging off the caller's thread. A null
     * bundle logs the event name alone, and failures are logged and reported, never thrown.
     */
    public void triggerAppEventAsync(final UiLifecycleHelper helper, final String eventName, final Bundle bundle) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (bundle == null) {
                        helper.getAppEventsLogger().logEvent(eventName);
                    } else {
                        helper.getAppEventsLogger().logEvent(eventName, bundle);
                    }
                } catch (Exception e) {
                    LOGGER.error("cannot track " + eventName + " event for facebook", e);
                    Tools.sendException("cannot track " + eventName + " event for facebook", e, "");
                }
            }
        }).start();
    }

    /**
     * Unlike the three-argument form, this overload refuses a null name or bundle: it logs an
     * error and tracks nothing.
     */
    public void triggerAppEventAsync(final UiLifecycleHelper helper, final String eventName, final double valueToSum, final Bundle bundle) {
        if (eventName != null && bundle != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        helper.getAppEventsLogger().logEvent(eventName, valueToSum, bundle);
                    } catch (Exception e) {
                        LOGGER.error("cannot track " + eventName + " event for facebook", e);
                        Tools.sendException("cannot track " + eventName + " event for facebook", e, "");
                    }
                }
            }).start();
        } else {
            LOGGER.error("event name or params cannot be null");
        }

    }

}
