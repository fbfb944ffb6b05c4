package com.teltetia.qeep.client.android.lib.network;

/**
 * {@link Runnable} to load the forced back URL.
 */
class ConnectionService$10 implements java.lang.Runnable {
    final ConnectionService connectionService;
    final String forcedBackUrl;

    ConnectionService$10(ConnectionService connectionService, String str) {
        this.connectionService = connectionService;
        this.forcedBackUrl = str;
    }

    @Override
    public void run() {
        this.connectionService.load(this.forcedBackUrl, null, null, false, false);
    }
}
