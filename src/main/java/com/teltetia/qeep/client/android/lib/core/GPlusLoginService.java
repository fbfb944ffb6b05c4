/*
 * Runs Google+ sign-in through a GoogleApiClient and turns the signed-in profile into post data
 * for the Google+ registration form, falling back to the normal registration form on failure. One
 * shared instance keeps the activity, the client and a small sign-in state. login connects in the
 * sign-in state, and onConnectionFailed launches the error's resolution through the activity. The
 * host must forward onActivityResult so the client reconnects, and onConnected loads the profile
 * on a background thread. Both success and fallback end in release, which disconnects and clears
 * the singleton, so the next getInstance starts over.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.Plus.PlusOptions;
import com.google.android.gms.plus.model.people.Person;

public class GPlusLoginService implements ConnectionCallbacks, OnConnectionFailedListener {

    /**
     * Values of mSignInProgress: 0 means no failure is being resolved, 1 means connection failures
     * should be resolved, and 2 means a resolution activity is already showing.
     */
    private static final int STATE_IN_PROGRESS = 2;
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;

    public static String GPLUS_TAG = "GPlus";

    static final Logger LOGGER = new Logger(GPlusLoginService.class);

    /**
     * Rebuilt on each login call and read by the connection callbacks in this class.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * The resolution of the last failed connection. When it is null, resolveSignInError goes to
     * the fallback.
     */
    private PendingIntent mSignInIntent;

    private int mSignInProgress;

    // do not use that activity anymore after onActivityResult or onConnected, you may leak activity otherwise!!
    private AbstractQeepActivity activity;

    private volatile static GPlusLoginService instance;

    private GPlusLoginService(final AbstractQeepActivity activity) {
        this.activity = activity;
    }

    /**
     * Double-checked locking over the volatile field. The activity is taken only when the instance
     * is created, so a later call with another activity still gets the instance bound to the first
     * one until release clears it.
     */
    public static GPlusLoginService getInstance(final AbstractQeepActivity activity) {
        if (instance == null) {
            synchronized (GPlusLoginService.class) {
                if (instance == null) {
                    instance = new GPlusLoginService(activity);
                }
            }
        }
        return instance;
    }

    private GoogleApiClient buildGoogleApiClient(final Context context) {
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        LOGGER.info(GPLUS_TAG + " onConnected");
        // Indicate that the sign in process is complete.
        mSignInProgress = STATE_DEFAULT;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // This work runs on its own thread. Any exception, including the
                    // NullPointerException a null person or image would cause, goes to
                    // handleUnexpectedException and the fallback form.
                    Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                    String googlePlusId = person.getId();
                    int gender = person.getGender();
                    String googleBirthday = person.getBirthday();
                    String url = person.getImage().getUrl();
                    String googleDisplayName = person.getDisplayName();

                    // set post data for newAccountFormGooglePlus
                    PostData postData = new PostData();
                    postData.put("selected", "postUrl");
                    postData.put("postUrl", "/navigation/newAccountFormGooglePlus");

                    // Id and display name are required. Gender is sent as its numeric value in
                    // text, and the birthday is added only when present.
                    if (googlePlusId != null && googleDisplayName != null) {
                        postData.put("googlePlusId", googlePlusId);
                        postData.put("googleDisplayName", googleDisplayName);
                        postData.put("googleGender", String.valueOf(gender));
                        postData.put("googleAvatarUrl", url);
                        if (googleBirthday != null) {
                            postData.put("googleBirthday", googleBirthday);
                        }
                        ConnectionService.get().setPostData(postData);
                        ConnectionService.get().load("/navigation/newAccountFormGooglePlus", null, null, false, false);
                        // dont use that activity anymore since we navigate away!
                        release();
                    } else {
                        LOGGER.error(GPLUS_TAG
                                + " cannot retrieve obligatory data (id, displayname),  fallback to qeep normal registration");
                        loadFallbackRegistration();
                    }
                } catch (Exception e) {
                    handleUnexpectedException(e);
                }
            }
        }).start();
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        try {
            LOGGER.info(GPLUS_TAG + " onConnectionSuspended");
            // On suspension the same client simply reconnects, and the sign-in state is left as it
            // was.
            mGoogleApiClient.connect();
        } catch (Exception e) {
            handleUnexpectedException(e);
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        try {
            LOGGER.error(GPLUS_TAG + " onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

            // While a resolution is showing, any further failure goes straight to the fallback
            // instead of launching a second resolution.
            if (mSignInProgress != STATE_IN_PROGRESS) {
                // Store the resolution so that resolveSignInError() can use it.
                mSignInIntent = result.getResolution();

                if (mSignInProgress == STATE_SIGN_IN) {
                    // a sign in was started, so keep resolving errors
                    resolveSignInError();
                } else {
                    loadFallbackRegistration();
                }
            } else {
                loadFallbackRegistration();
            }
        } catch (Exception e) {
            handleUnexpectedException(e);
        }
    }

    /**
     * Each call replaces mGoogleApiClient with a newly built client before connecting, and any
     * error ends in the fallback form.
     */
    public void login() {
        try {

            LOGGER.info(GPLUS_TAG + " login");
            mGoogleApiClient = buildGoogleApiClient(activity);
            if (!mGoogleApiClient.isConnecting()) {
                /*
                 * Set this flag so that when we get the ConnectionResult in
                 * onConnectionFailed() we know we should respond to it.
                 */
                mSignInProgress = STATE_SIGN_IN;
                LOGGER.info(GPLUS_TAG + " connect");
                mGoogleApiClient.connect();
            }
        } catch (Exception e) {
            handleUnexpectedException(e);
        }
    }

    /**
     * Every unexpected error ends in the normal registration form, after which release drops this
     * instance.
     */
    final void handleUnexpectedException(final Exception e) {
        LOGGER.error(GPLUS_TAG + " error: ", e);
        Tools.sendException("Unexpected Gplus exception", e, "");
        loadFallbackRegistration();
    }

    private void resolveSignInError() {
        LOGGER.info(GPLUS_TAG + " resolveSignInError");
        if (mSignInIntent != null) {
            try {
                mSignInProgress = STATE_IN_PROGRESS;
                LOGGER.info(GPLUS_TAG + " startIntentSenderForResult");
                // The request code is the ordinal of Actions.GPLUS_SIGNIN, which onActivityResult
                // checks, so the host activity must pass its result on.
                activity.startIntentSenderForResult(mSignInIntent.getIntentSender(),
                        Actions.GPLUS_SIGNIN.ordinal(), null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                LOGGER.error(GPLUS_TAG + " Sign in intent could not be sent: " + e.getLocalizedMessage(), e);
                // The intent was canceled before it was sent. Attempt to connect to
                // get an updated ConnectionResult.
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            loadFallbackRegistration();
        }
    }

    /**
     * Only the GPLUS_SIGNIN request code is handled, and in both cases the client reconnects. The
     * state decides what the next failure does: after RESULT_OK it is resolved again, after a
     * cancel it leads to the fallback. A null client is rebuilt through login, which sets the
     * sign-in state again.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOGGER.info(GPLUS_TAG + " onActivityResult, requestCode: " + requestCode + " resultCode " + resultCode);
        try {
            if (requestCode == Actions.GPLUS_SIGNIN.ordinal()) {
                if (resultCode == Activity.RESULT_OK) {
                    mSignInProgress = STATE_SIGN_IN;
                } else {
                    // no need to query for the next error...
                    mSignInProgress = STATE_DEFAULT;
                }

                if (mGoogleApiClient == null) {
                    login();
                } else if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
            }
        } catch (Exception e) {
            handleUnexpectedException(e);
        }
    }

    /**
     * Disconnects the client and drops the activity and the singleton, so the next getInstance
     * call builds a fresh instance with the new activity.
     */
    final void release() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        activity = null;
        instance = null;
    }

    /**
     * The load starts before release clears the activity and the singleton, so nothing here
     * depends on the activity afterwards.
     */
    final void loadFallbackRegistration() {
        ConnectionService.get().loadShortCutUrl("/navigation/newAccountForm");
        release();
    }

}
