/*
 * Holds one parsed ad network answer in final fields; the shorter constructors set the missing
 * fields to null, and the two-argument one always uses type Image. isSuccess decides from these
 * fields whether the banner can be shown.
 */
package com.teltetia.qeep.client.android.lib.ads;

import java.util.Set;

/**
 * A banner parsed from an ad network response. It succeeded when it has a click target and the
 * content its type needs.
 */
public class CustomEventBannerResponse {
	public enum Type { Image, Html, Text }

	private final String clickUrl;
	private final String bannerUrl;
	private final Set<String> beacons;
	private final Type type;
	private final String adText;
	private final String html;

	public CustomEventBannerResponse(String clickUrl, String bannerUrl) {
		this(clickUrl, bannerUrl, null, Type.Image, null, null);
	}

	public CustomEventBannerResponse(String clickUrl, String bannerUrl, Set<String> beacons, Type type, String html) {
		this(clickUrl, bannerUrl, beacons, type, null, html);
	}

	public CustomEventBannerResponse(String clickUrl, String bannerUrl, Set<String> beacons, Type type,
			String adText, String html) {
		this.clickUrl = clickUrl;
		this.bannerUrl = bannerUrl;
		this.beacons = beacons;
		this.type = type;
		this.adText = adText;
		this.html = html;
	}

	/**
	 * Every type needs a click URL. Html then needs markup of non-zero length, Text needs any
	 * non-null text, even zero-length text, and Image needs a banner URL, so an Html response with
	 * zero-length markup fails.
	 */
	public boolean isSuccess() {
		if (clickUrl == null)
			return false;
		// Responses from the two-argument constructor always land in the default branch and are
		// judged on bannerUrl alone.
		switch (type) {
		case Html:
			return html != null && html.length() > 0;
		case Text:
			return adText != null;
		default:
			return bannerUrl != null;
		}
	}

	public Type getType() {
		return type;
	}

	public Set<String> getBeacons() {
		return beacons;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getAdText() {
		return adText;
	}

	public String getHtml() {
		return html;
	}
}
