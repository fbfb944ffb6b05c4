/*
 * Page styles, chosen from an html element's androidClass attribute.
 */
package com.teltetia.qeep.client.android.lib.rendering;

public enum LayoutType {
    AREAEIGHT, DARKVILLE, QEEP_STANDARD, CHAT, DRAGONTALE, QEEP_GAME, OPENSOCIAL
}
