/*
 * A value object for one earned badge: title, image URL, link URL and description are fixed at
 * construction and only read through getters, and nothing here checks them for null.
 */
package com.teltetia.qeep.client.android.lib.core;

/**
 * A badge the user earned, to be shown and shared.
 */
public class BadgeStory {

	private final String title;
	private final String imageUrl;
	private final String linkingUrl;
	private final String description;

	public BadgeStory(String title, String imageUrl, String linkingUrl, String description) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.linkingUrl = linkingUrl;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkingUrl() {
		return linkingUrl;
	}

	public String getDescription() {
		return description;
	}
}
