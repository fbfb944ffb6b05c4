/*
 * Builds the legacy sign-on activity, checks that it starts the Facebook login activity, and feeds
 * that activity a canceled result.
 */
package com.teltetia.qeep.client.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The legacy sign-on activity: without Facebook the login comes back canceled and the activity ends canceled. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSSOActivityTest {

    @Test
    public void canceledLoginFinishesCanceledByUser() {
        FacebookSSOActivity sso = Robolectric.buildActivity(FacebookSSOActivity.class).setup().get();
        Intent login = shadowOf(sso).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // Delivers RESULT_CANCELED with no data intent.
        shadowOf(sso).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Runs posted main-thread work so that finishing and setting the result take effect before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sso.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sso).getResultCode());
        // The cancelByUser extra defaults to false here, so the check passes only if the activity
        // set it to true.
        assertTrue(shadowOf(sso).getResultIntent().getBooleanExtra("cancelByUser", false));
    }
}
