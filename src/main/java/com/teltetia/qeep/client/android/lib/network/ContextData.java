/*
 * Holds one long-press menu spec that JsBridge sets and PageRenderTask resets to null for each new
 * page.
 */
package com.teltetia.qeep.client.android.lib.network;

/**
 * The long-press menu of the page: "title,label_url,label_url,...", or null for none.
 */
public class ContextData {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
