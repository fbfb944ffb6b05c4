/*
 * Holds whether a request to the server succeeded.
 */
package com.teltetia.qeep.client.android.lib.network;

/**
 * Outcome of a request to the server.
 */
public class ConnectionResult {

    private final boolean success;

    public ConnectionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
