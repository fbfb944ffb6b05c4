/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.teltetia.qeep.client.android.lib.network;

public class ImageTooBigException extends Exception {

    public ImageTooBigException(String message) {
        super(message);
    }
}
