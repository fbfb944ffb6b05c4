/*
 * Creates an unconnected socket and connects it to the host and port. It throws
 * SocketTimeoutException when the limit passes, and a timeout of zero means no limit.
 */
package com.teltetia.qeep.client.android.lib.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a socket connection within a time limit.
 */
class SocketConnector {

    static Socket open(String host, int port, int timeoutMs) throws IOException, InterruptedException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        return socket;
    }
}
