// Stand-in for SupersonicAds' SSAFactory (not served).
package com.supersonicads.sdk;

import android.app.Activity;

public class SSAFactory {
    public static SSAPublisher getPublisherInstance(Activity activity) {
        return new SSAPublisher();
    }
}
