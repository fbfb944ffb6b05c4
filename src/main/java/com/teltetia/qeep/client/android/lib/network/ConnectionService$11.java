package com.teltetia.qeep.client.android.lib.network;

/**
 * {@link Runnable} to reload the current page.
 */
class ConnectionService$11 implements java.lang.Runnable {
    final ConnectionService connectionService;

    ConnectionService$11(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void run() {
        this.connectionService.currentWebView.setInitialScale(100);
        String page = this.connectionService.getCurrentRenderedData().getCurrentPage();
        // TODO use string constants
        this.connectionService.currentWebView.loadDataWithBaseURL("",
                page, "text/html", "UTF-8", null);
    }
}
