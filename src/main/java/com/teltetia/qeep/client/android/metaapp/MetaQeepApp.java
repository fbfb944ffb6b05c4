/*
 * Application subclass that holds the last chat input in memory only, so the input lasts as long
 * as the process but is not persisted.
 */
package com.teltetia.qeep.client.android.metaapp;

import com.teltetia.qeep.client.android.lib.core.QeepApplication;

/**
 * The application of the meta app; keeps the unsent chat input while the chat is left.
 */
public class MetaQeepApp extends QeepApplication {

    private String lastChatInput;

    public String getLastChatInput() {
        return lastChatInput;
    }

    public void setLastChatInput(String lastChatInput) {
        this.lastChatInput = lastChatInput;
    }
}
