/*
 * Runs a single-sign-on authorization with the Facebook SDK and reports the outcome to the
 * activity that started this one. onCreate reads the app id from meta-data and requests the
 * birthday and hometown permissions. The listener turns each outcome into a result code on the
 * shared result intent and then finishes the activity. onActivityResult hands returned results
 * back to the SDK so the flow can complete.
 */
package com.teltetia.qeep.client.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;

public class FacebookSSOActivity extends Activity {

    static final Logger LOGGER = new Logger(FacebookSSOActivity.class);

    Facebook facebook;
    final Intent resultIntent = new Intent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the first five characters of the meta-data value; a value shorter than five
        // characters throws here, which leaves facebook null.
        String appId = Tools.getPropertyFromMetaData(getApplication(), "FACEBOOK_APP_ID")
                .substring(5);

        facebook = new Facebook(appId);
        String[] permissions = new String[] {
                "user_birthday",
                "user_hometown"
        };
        facebook.authorize(this, permissions, new DialogListener() {

            public void onComplete(Bundle values) {
                // Stores the authorized session in the application context before reporting
                // success.
                SessionStore.save(facebook, getApplicationContext());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

            public void onFacebookError(FacebookError e) {
                LOGGER.error(e.getMessage(), e);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }

            public void onError(DialogError e) {
                LOGGER.error(e.getMessage(), e);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }

            public void onCancel() {
                // Only a user cancel sets this extra, so the caller can tell it apart from SDK
                // errors, which also return RESULT_CANCELED.
                resultIntent.putExtra("cancelByUser", true);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Still null if onCreate failed before the client was created.
        if (facebook != null) {
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

}
