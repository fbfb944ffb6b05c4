package com.teltetia.qeep.client.android.metaapp;

import android.content.Context;
import android.content.Intent;

import com.teltetia.qeep.client.android.lib.utils.Tools;

class GCMIntentService$1 implements Runnable {
    final GCMIntentService service;
    final Context context;
    final Intent intent;

    GCMIntentService$1(final GCMIntentService service, final Context context, final Intent intent) {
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
