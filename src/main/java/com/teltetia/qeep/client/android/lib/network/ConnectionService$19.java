package com.teltetia.qeep.client.android.lib.network;

class ConnectionService$19 implements ConnectionService$OnPropertyRefreshedCallback {
    final ConnectionService connectionService;

    ConnectionService$19(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void onPropertyRefreshed() {
        this.connectionService.rateApp();
    }
}
