// Stand-in for the GCM client library's GCMRegistrar (not served): no push service to register with here.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    static final String PREFS = "com.google.android.gcm";

    public static void checkDevice(Context context) { }
    public static void checkManifest(Context context) { }
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    /**
     * No registration request is sent, unlike the GCM library.
     */
    public static void register(Context context, String... senderIds) { }
}
