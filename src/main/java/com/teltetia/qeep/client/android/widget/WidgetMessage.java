/*
 * One widget message row, filled field by field by WidgetDataFetcher.parse from one message
 * element.
 */
package com.teltetia.qeep.client.android.widget;

import android.graphics.Bitmap;

public class WidgetMessage {
    public long messageID;
    public String messageHeadline;
    public String messageAuthor;
    public String messageDate;
    public boolean isMessageUnread;
    public Bitmap image;
    public String messageLink;
    public String imageLink;
}
