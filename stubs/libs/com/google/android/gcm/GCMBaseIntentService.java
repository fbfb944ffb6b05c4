// Stand-in for the GCM client library's GCMBaseIntentService (not served): hands received pushes and registrations to the app.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onError(Context context, String errorId);
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(this, intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String id = intent.getStringExtra("registration_id");
            // A reply that carries only "unregistered" lands here as an error with a null id,
            // while the GCM library calls onUnregistered for it.
            if (id == null) {
                onError(this, intent.getStringExtra("error"));
            } else {
                getSharedPreferences(GCMRegistrar.PREFS, MODE_PRIVATE).edit().putString("regId", id).commit();
                onRegistered(this, id);
            }
        }
    }
}
