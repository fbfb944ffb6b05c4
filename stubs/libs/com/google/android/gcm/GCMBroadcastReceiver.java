// Stand-in for the GCM client library's GCMBroadcastReceiver (not served): hands push intents to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        try {
            // It first looks for a declared service whose name ends in .GCMIntentService, while
            // the GCM library only builds the package name plus that suffix.
            for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES).services)
                if (service.name.endsWith(".GCMIntentService"))
                    return service.name;
        } catch (PackageManager.NameNotFoundException e) { }
        return context.getPackageName() + ".GCMIntentService";
    }
}
