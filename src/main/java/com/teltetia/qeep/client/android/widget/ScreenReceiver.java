/*
 * Only the screen-on broadcast starts UpdateService with the update-all action; every other action
 * this receiver gets is ignored.
 */
package com.teltetia.qeep.client.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the widget when the screen comes on; UpdateService stops itself while it is off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            context.startService(new Intent(context, UpdateService.class).setAction(QeepWidget.ACTION_UPDATE_ALL));
        }
    }
}
