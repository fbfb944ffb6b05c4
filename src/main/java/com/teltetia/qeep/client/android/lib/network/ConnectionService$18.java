package com.teltetia.qeep.client.android.lib.network;

class ConnectionService$18 implements java.lang.Runnable {
    final ConnectionService connectionService;
    final String[] tokens;

    ConnectionService$18(ConnectionService connectionService, String[] strArr) {
        this.connectionService = connectionService;
        this.tokens = strArr;
    }

    @Override
    public void run() {
        for (int i = 0; i < this.tokens.length; i++) {
            this.connectionService.getContext().getTabControlInterface()
                    .setNewContentIndicator(Integer.parseInt(this.tokens[i]));
        }
    }
}
