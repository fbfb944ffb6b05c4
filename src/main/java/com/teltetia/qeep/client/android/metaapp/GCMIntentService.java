/*
 * Push service built on GCMBaseIntentService with MainActivity's sender id. A new registration id
 * is stored in the Registry under gcmRegistrationId and also sent to the server through
 * UserInfoProcessor, and unregistering removes the stored id. Each incoming message goes to a
 * MessageNotifier on a new thread. The notifier shows a rich notification from the intent extras
 * unless Tools reports that social-game notifications are suspended.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.teltetia.qeep.client.android.lib.core.UserInfoProcessor;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

/**
 * Receives push messages and shows them as notifications.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final Logger LOGGER = new Logger(GCMIntentService.class);
    /**
     * The Registry key and server field name for the registration id; it is package-visible.
     */
    static final String KEY = "gcmRegistrationId";

    public GCMIntentService() {
        super(MainActivity.GCM_SENDER_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The notification loads its large icon synchronously, which the main thread refuses.
        new Thread(new MessageNotifier(this, context, intent), "GCMMessage").start();
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Registry.set marks the key as changed, so a later commitToLobby sends it as well.
        Registry.get(context).set(KEY, registrationId);
        UserInfoProcessor.tellServer(KEY, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Calling set with null removes the key from the preferences.
        Registry.get(context).set(KEY, null);
    }

    @Override
    protected void onError(Context context, String errorId) {
        // Registration errors are only logged; nothing is retried here.
        LOGGER.error("push registration failed: " + errorId);
    }

    /** Shows a push message as a notification unless social-game notifications are suspended. */
    private static class MessageNotifier implements Runnable {
        final GCMIntentService service;
        final Context context;
        final Intent intent;

        MessageNotifier(final GCMIntentService service, final Context context, final Intent intent) {
            this.service = service;
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            if(!Tools.isSocialGamesNotificationSuspended(context)) {
                Tools.displayRichNotification(context, intent.getExtras(), false);
            }
        }
    }
}
