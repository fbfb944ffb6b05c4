/*
 * Creates a MoPub banner view for the stored activity and sets its ad unit id from the
 * AD_SDK_MOPUB_ID meta-data property; every call builds a new view, and nothing here loads it.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;

import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.mopub.mobileads.MoPubView;

/**
 * Builds the MoPub banner used when Play services are unavailable.
 */
public class AdViewFactory {
	private final Activity activity;

	public AdViewFactory(Activity activity) {
		this.activity = activity;
	}

	public MoPubView createMoPubAdView() {
		MoPubView view = new MoPubView(activity);
		view.setAdUnitId(Tools.getPropertyFromMetaData(activity, "AD_SDK_MOPUB_ID"));
		return view;
	}
}
