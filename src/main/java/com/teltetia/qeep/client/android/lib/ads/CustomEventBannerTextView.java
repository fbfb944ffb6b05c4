/*
 * A plain TextView that shows the given ad text centred both horizontally and vertically in
 * whatever space its parent gives it.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text ad, centred in the banner space.
 */
public class CustomEventBannerTextView extends TextView {
	public CustomEventBannerTextView(Activity activity, String text) {
		super(activity);
		setText(text);
		setGravity(Gravity.CENTER);
	}
}
