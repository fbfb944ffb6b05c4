/*
 * Answers feature questions from the running device's Android API level alone and keeps no state.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.os.Build;

public class FeatureConfig {

	/** Hardware acceleration exists from Honeycomb on. */
	public static boolean isHardwareAccelerationEnable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
