package com.teltetia.qeep.client.android.metaapp;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.teltetia.qeep.client.android.lib.core.UserInfoProcessor;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;

/**
 * Receives push messages and shows them as notifications.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final Logger LOGGER = new Logger(GCMIntentService.class);
    static final String KEY = "gcmRegistrationId";

    public GCMIntentService() {
        super(MainActivity.GCM_SENDER_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The notification loads its large icon synchronously, which the main thread refuses.
        new Thread(new GCMIntentService$1(this, context, intent), "GCMMessage").start();
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Registry.get(context).set(KEY, registrationId);
        UserInfoProcessor.tellServer(KEY, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Registry.get(context).set(KEY, null);
    }

    @Override
    protected void onError(Context context, String errorId) {
        LOGGER.error("push registration failed: " + errorId);
    }
}
