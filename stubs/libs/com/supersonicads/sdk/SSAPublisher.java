// Stand-in for SupersonicAds' SSAPublisher (not served): the offer wall never shows and tells its listener.
package com.supersonicads.sdk;

import android.app.Activity;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import java.util.Map;

public class SSAPublisher {
    public void showOfferWall(String appKey, String userId, Map<String, String> params, OnOfferWallListener listener) {
        listener.onOWShowFail("offer wall not available");
    }

    public void onResume(Activity activity) { }
    public void onPause(Activity activity) { }
    public void release(Activity activity) { }
}
