package com.teltetia.qeep.client.android.lib.network;

class ConnectionService$16 implements java.lang.Runnable {
    final ConnectionService connectionService;

    ConnectionService$16(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void run() {
        this.connectionService.context.getWebView().clearCache(true);
        this.connectionService.context.getBackgroundWebView().clearCache(true);
    }
}
