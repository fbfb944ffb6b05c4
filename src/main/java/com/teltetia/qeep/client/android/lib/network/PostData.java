/*
 * Collects request fields. Putting a key twice joins the values with a comma, so put("a","1") then
 * put("a","2") leaves "1,2". getProps writes a fresh iasRequestId into the stored map on every
 * call and returns that map itself.
 */
package com.teltetia.qeep.client.android.lib.network;

import java.util.HashMap;
import java.util.Map;

public class PostData {

    private Map<String, String> props = new HashMap<String, String>();


    public void put(String key, String value) {
        if (props.containsKey(key)) {
            value = props.get(key) + "," + value;
        }
        props.put(key, value);
    }

    public boolean hasData() {
        return !props.isEmpty();
    }

    public Map<String, String> getProps() {
        // Because this writes into the stored map, hasData is true after any getProps call, even
        // if nothing was put.
        props.put("iasRequestId", String.valueOf(System.currentTimeMillis()));
        return props;
    }

    public void remove(String key) {
        props.remove(key);
    }

    public Map<String, String> getDebugProps() {
        return props;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("postData[");
        for (Object name : props.keySet()) {
            b.append(name).append("=").append(props.get(name)).append(",");
        }
        b.append("]");
        return b.toString();

    }
}
