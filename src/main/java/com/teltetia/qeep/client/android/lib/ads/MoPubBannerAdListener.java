/*
 * Follows one MoPub banner and reflects its latest outcome on the activity: a loaded banner makes
 * the ad area visible, and a failed one hides it and logs the error code. isAdActive reports that
 * same outcome to callers.
 */
package com.teltetia.qeep.client.android.lib.ads;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * Records whether a MoPub banner is loaded and shows or hides the ad layout with it.
 */
public class MoPubBannerAdListener implements MoPubView.BannerAdListener {
	private static final Logger LOGGER = new Logger(MoPubBannerAdListener.class);
	private final AbstractQeepActivity context;
	/**
	 * False until the first onBannerLoaded; each later load or failure overwrites it.
	 */
	private boolean adActive;

	public MoPubBannerAdListener(AbstractQeepActivity context) {
		this.context = context;
	}

	@Override
	public void onBannerLoaded(MoPubView banner) {
		adActive = true;
		context.setAdVisible(true);
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		LOGGER.info("no mopub ad: " + errorCode);
		adActive = false;
		context.setAdVisible(false);
	}

	/**
	 * Clicks, expansion and collapse leave both the flag and the ad area's visibility unchanged.
	 */
	@Override
	public void onBannerClicked(MoPubView banner) {
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}

	public boolean isAdActive() {
		return adActive;
	}
}
