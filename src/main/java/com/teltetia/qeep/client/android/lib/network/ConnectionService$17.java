package com.teltetia.qeep.client.android.lib.network;

class ConnectionService$17 implements java.lang.Runnable {
    final ConnectionService connectionService;

    ConnectionService$17(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void run() {
        this.connectionService.context.getWebView().clearCache(true);
    }
}
