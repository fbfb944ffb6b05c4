/*
 * Runs the handler's httpLoop on its own thread named HttpThread, which ends when that loop
 * returns.
 */
package com.teltetia.qeep.client.android.lib.network;

/**
 * Runs the HTTP polling loop of a {@link ComHandler}.
 */
class HttpThread implements Runnable {

    private final ComHandler handler;
    final Thread thread = new Thread(this, "HttpThread");

    HttpThread(ComHandler handler) {
        this.handler = handler;
    }

    /**
     * The Thread object is created only once, so a second call throws IllegalThreadStateException.
     */
    void start() {
        thread.start();
    }

    @Override
    public void run() {
        handler.httpLoop();
    }
}
