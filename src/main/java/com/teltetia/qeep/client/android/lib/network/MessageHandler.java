/*
 * Callback contract a ComHandler connection uses to report transfer progress, each received packet
 * with its type, resource, properties and body, and its final termination.
 */
package com.teltetia.qeep.client.android.lib.network;

import java.util.Map;

/**
 * Receives what a {@link ComHandler} connection reports.
 */
public interface MessageHandler {

    /** type is null for transfer steps that belong to no single packet. */
    void notifyProgress(Character type, int percent, int current, int total);

    /** e is null when the client asked to close. */
    void notifyTerminated(Exception e);

    void messageReceived(char type, String resource, Map<String, String> props, byte[] data) throws Exception;
}
