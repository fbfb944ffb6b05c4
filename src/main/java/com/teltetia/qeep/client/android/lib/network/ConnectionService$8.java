package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.DialogFactory;

/**
 * {@link Runnable} to remove the progress bar and show a maintenance or connection error dialog if needed.
 */
class ConnectionService$8 implements java.lang.Runnable {
    final ConnectionService connectionService;
    final boolean isMaintenance;
    final boolean displayConnectionError;

    ConnectionService$8(ConnectionService connectionService, boolean z, boolean z2) {
        this.connectionService = connectionService;
        this.isMaintenance = z;
        this.displayConnectionError = z2;
    }

    @Override
    public void run() {
        if (!this.connectionService.context.isFinishing()) {
            this.connectionService.context.removeDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal());
        }
        if (this.isMaintenance && !this.connectionService.context.isFinishing()) {
            this.connectionService.context.showDialog(DialogFactory.Type.MAINTENANCE_DIALOG.ordinal());
        } else if (this.displayConnectionError && !this.connectionService.context.isFinishing()) {
            this.connectionService.context.showDialog(DialogFactory.Type.CONNECTIONERROR_DIALOG.ordinal());
        } else if (!this.connectionService.context.isFinishing()) {
            this.connectionService.context.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
        }
    }
}
