/*
 * Holds one widget page: three message slots, status text and URL, paging token, no-new-messages
 * flag.
 */
package com.teltetia.qeep.client.android.widget;

public class WidgetData {
	public WidgetMessage[] messages = new WidgetMessage[3];
	public String statusMessage;
	public String statusMessageUrl;
	public String pagingToken;
	public boolean noNewMessages;

	WidgetData() {
	}
}
