/*
 * Callers push the partner's name, the status text and its visibility, and the gift button's image
 * URL into the chat header through these setters.
 */
package com.teltetia.qeep.client.android.lib.core;

/**
 * The chat header: partner name, status line and gift button.
 */
public interface ChatNaviControlInterface {

	void setFriendName(String friendName);

	void setStatus(String status);

	void setGiftButtonUrl(String url);

	void setStatusVisibility(int visibility);
}
