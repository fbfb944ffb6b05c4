/*
 * A queued outgoing chat message: id, text, post URL and recipient are fixed, and only the send
 * count can change after construction.
 */
package com.teltetia.qeep.client.android.lib.core;

/**
 * A chat message waiting to be sent; sendCount 0 means not sent yet.
 */
public class OfflineMessage {

	private final String uuid;
	private final String text;
	private final String postUrl;
	private final String targetUser;
	/**
	 * The four-argument constructor starts this at 0, and the five-argument one starts it at any
	 * given count.
	 */
	private int sendCount;

	public OfflineMessage(String uuid, String text, String postUrl, String targetUser) {
		this(uuid, text, postUrl, targetUser, 0);
	}

	public OfflineMessage(String uuid, String text, String postUrl, String targetUser, int sendCount) {
		this.uuid = uuid;
		this.text = text;
		this.postUrl = postUrl;
		this.targetUser = targetUser;
		this.sendCount = sendCount;
	}

	public String getUuid() {
		return uuid;
	}

	public String getText() {
		return text;
	}

	public String getPostUrl() {
		return postUrl;
	}

	public String getTargetUser() {
		return targetUser;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}
}
