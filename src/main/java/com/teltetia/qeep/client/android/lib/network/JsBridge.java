/*
 * Every call goes through the ConnectionService singleton, so the service must exist before the
 * page runs any script. Field values pile up in the service's shared post-data map. A new menu
 * spec replaces the stored one. The purchase, user-info and shortcut calls are passed straight on
 * to the service's context.
 */
package com.teltetia.qeep.client.android.lib.network;

import android.webkit.JavascriptInterface;

/**
 * The page's "jsbridge" object: forms put their fields into the pending post data before they load
 * the submit URL; pages set the long-press menu spec; shop, account and shortcut pages call the
 * activity in front.
 */
public class JsBridge {

    @JavascriptInterface
    public void put(String name, String value) {
        ConnectionService.get().getPostData().put(name, value);
    }

    @JavascriptInterface
    public void setContextData(String spec) {
        // A fresh object on each call, so a ContextData handed out earlier is replaced, not
        // changed.
        ContextData contextData = new ContextData();
        contextData.setData(spec);
        ConnectionService.get().setContextData(contextData);
    }

    /** products: a Google Play product id, or amount and currency for PayPal; url: the shop's return URL. */
    @JavascriptInterface
    public void requestPurchase(String products, String url) {
        ConnectionService.get().getContext().requestPurchase(products, url);
    }

    @JavascriptInterface
    public void requestUserInfo() {
        ConnectionService.get().getContext().requestUserInfo();
    }

    @JavascriptInterface
    public void installDesktopShortcut() {
        ConnectionService.get().getContext().installDesktopShortcut();
    }
}
