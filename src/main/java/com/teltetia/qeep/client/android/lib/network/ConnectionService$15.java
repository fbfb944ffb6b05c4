package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.Tools;

/**
 * Shows a "swipe help" hint dialog.
 * This is called during the loading circle...
 */
class ConnectionService$15 implements java.lang.Runnable {
    final ConnectionService connectionService;

    ConnectionService$15(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void run() {
        // sleep to show dialog shortly after loading circle
        Tools.sleep(1000L);
        // show hint (dialog)
        connectionService.context.runOnUiThread(new ConnectionService$15$1(this));
        // sleep to remove the dialog two seconds later
        Tools.sleep(2000L);
        connectionService.context.runOnUiThread(new ConnectionService$15$2(this));
    }
}
