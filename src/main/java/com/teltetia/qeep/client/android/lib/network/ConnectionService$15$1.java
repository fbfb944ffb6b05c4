package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.DialogFactory;

class ConnectionService$15$1 implements java.lang.Runnable {
    final ConnectionService$15 parent;

    ConnectionService$15$1(ConnectionService$15 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.connectionService.context.showDialog(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal());
    }
}
