// Stand-in for the Facebook sample app's SessionStore (never part of the SDK): keeps the legacy session's token.
package com.facebook.android;

import android.content.Context;

public class SessionStore {
    public static boolean save(Facebook session, Context context) {
        return context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit()
                .putString("access_token", session.getAccessToken())
                .putLong("expires_in", session.getAccessExpires()).commit();
    }
}
