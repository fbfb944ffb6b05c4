package com.teltetia.qeep.client.android.lib.network;

/**
 * {@link Runnable} to re-enable the chat-send-button.
 */
class ConnectionService$12 implements java.lang.Runnable {
    final ConnectionService connectionService;

    ConnectionService$12(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void run() {
        this.connectionService.context.updateChatSendButton(true);
    }
}
