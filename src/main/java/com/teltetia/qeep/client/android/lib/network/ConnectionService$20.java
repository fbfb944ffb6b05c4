package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Tools;

/**
 * {@link Runnable} showing a dialog to rate the app.
 */
class ConnectionService$20 implements java.lang.Runnable {

    final ConnectionService connectionService;

    ConnectionService$20(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void run() {
        // sleep for a moment
        Tools.sleep(2 * 1000L);
        connectionService.getContext().removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
        connectionService.showDialog(DialogFactory.Type.RATING_DIALOG.ordinal());
    }
}
