/*
 * Implementations receive the activity and the location through setters and decide, for each
 * timestamp passed in, whether a full-screen ad is shown.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.location.Location;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

/**
 * Shows full-screen ads between pages.
 */
public interface InterstitialHandler {
	void displayAdIfAvailable(String timestamp);

	void updateLocation(Location location);

	void setContext(AbstractQeepActivity context);
}
