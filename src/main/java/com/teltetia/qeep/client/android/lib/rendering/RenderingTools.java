/*
 * Escapes the three HTML markup characters in text for an HTML text node, and passes a null input
 * back as null.
 */
package com.teltetia.qeep.client.android.lib.rendering;

public class RenderingTools {

    /** Escapes the characters that would end or start markup in an HTML text node. */
    public static String htmlEscape(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so the ampersands of the later "&lt;" and "&gt;" are not
        // escaped again; for example "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
