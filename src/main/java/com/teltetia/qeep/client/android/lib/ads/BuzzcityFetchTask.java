/*
 * Downloads the Buzzcity banner image from BuzzcityAdBanner.FETCH_URL with the cached user agent
 * on the calling thread, then switches to the UI thread to report either a failure or a clickable
 * ImageView. A click tells the mediation listener about the click and the exit from the app, then
 * opens CLICK_URL in an external viewer.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Fetches a Buzzcity image banner on its own thread and hands it to mediation on the UI thread;
 * a click opens the Buzzcity click URL.
 */
class BuzzcityFetchTask implements Runnable {
	final BuzzcityAdBanner banner;
	final Activity activity;
	final CustomEventBannerListener listener;

	BuzzcityFetchTask(BuzzcityAdBanner banner, Activity activity, CustomEventBannerListener listener) {
		this.banner = banner;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			bitmap = CustomEventUtils.getBitmapFromURL(BuzzcityAdBanner.FETCH_URL, BuzzcityAdBanner.userAgent);
		} catch (Exception e) {
			banner.LOGGER.error("couldn't fetch buzzcity ad: " + e, e);
		}
		final Bitmap image = bitmap;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image == null) {
					listener.onFailedToReceiveAd();
					return;
				}
				ImageView view = new ImageView(activity);
				view.setImageBitmap(image);
				view.setLayoutParams(BuzzcityAdBanner.adsParams);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is told before the intent starts, so mediation records the
						// click even though the activity is then left.
						listener.onClick();
						listener.onLeaveApplication();
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuzzcityAdBanner.CLICK_URL)));
					}
				});
				listener.onReceivedAd(view);
			}
		});
	}
}
