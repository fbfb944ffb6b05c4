/*
 * Runs the handler's socketSendLoop on a thread named SocketSenderThread; any exception that
 * escapes ends this thread uncaught.
 */
package com.teltetia.qeep.client.android.lib.network;

/**
 * Sends the queued packets and pings of a socket {@link ComHandler}.
 */
class SocketSenderThread extends Thread {

    private final ComHandler handler;

    SocketSenderThread(ComHandler handler) {
        super("SocketSenderThread");
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.socketSendLoop();
    }
}
