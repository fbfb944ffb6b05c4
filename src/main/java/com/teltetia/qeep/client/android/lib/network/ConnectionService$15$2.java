package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.DialogFactory;

class ConnectionService$15$2 implements java.lang.Runnable {
    final ConnectionService$15 parent;

    ConnectionService$15$2(ConnectionService$15 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.connectionService.context.removeDialog(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal());
        this.parent.connectionService.currentWebView.invalidate();
        this.parent.connectionService.currentWebView.forceLayout();
    }
}
