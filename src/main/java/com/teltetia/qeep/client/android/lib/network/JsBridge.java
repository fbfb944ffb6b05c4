package com.teltetia.qeep.client.android.lib.network;

import android.webkit.JavascriptInterface;

/**
 * The page's "jsbridge" object: forms put their fields into the pending post data before they load
 * the submit URL; pages set the long-press menu spec.
 */
public class JsBridge {

    @JavascriptInterface
    public void put(String name, String value) {
        ConnectionService.get().getPostData().put(name, value);
    }

    @JavascriptInterface
    public void setContextData(String spec) {
        ContextData contextData = new ContextData();
        contextData.setData(spec);
        ConnectionService.get().setContextData(contextData);
    }
}
