package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.DialogFactory;

/**
 * {@link Runnable} to remove the loading circle or the loading-progress-bar.
 */
class ConnectionService$9 implements java.lang.Runnable {
    final ConnectionService connectionService;
    final Character type;

    ConnectionService$9(ConnectionService connectionService, Character ch) {
        this.connectionService = connectionService;
        this.type = ch;
    }

    @Override
    public void run() {
        if (this.type != null && this.type.charValue() == 'S') {
            this.connectionService.context.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
        } else {
            this.connectionService.context.removeDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal());
        }
    }
}
