/*
 * Reads packets from the handler's input stream until a termination request is sent or an error is
 * recorded. The first failure that the client did not ask for is logged, stored in
 * handler.exception and reported once through notifyTerminated. Later failures, and those after a
 * client close request, are dropped.
 */
package com.teltetia.qeep.client.android.lib.network;

/**
 * Reads the server packets of a socket {@link ComHandler} until the connection ends.
 */
class SocketReceiverThread extends Thread {

    private final ComHandler handler;

    SocketReceiverThread(ComHandler handler) {
        super("SocketReceiverThread");
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            while (!handler.terminationRequestSent && handler.exception == null) {
                handler.receivePacket(handler.inputStream);
            }
        } catch (Exception e) {
            if (!handler.clientTerminationRequest && handler.exception == null) {
                ComHandler.LOGGER.info(e.getMessage(), e);
                handler.exception = e;
                handler.messageHandler.notifyTerminated(e);
            }
        }
    }
}
