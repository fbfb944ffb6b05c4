/*
 * Mediation custom-event banner for BuzzCity whose shared user agent and layout parameters are
 * static. initStaticContext must run before requests to fill them. Each request runs
 * BuzzcityInitTask on the UI thread when no user agent is stored, otherwise BuzzcityFetchTask on a
 * new background thread.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class BuzzcityAdBanner implements CustomEventBanner {
	private static final String PARTNER_ID = "YOUR_PARTNER_ID";
	/**
	 * Both URLs are built once at class load with PARTNER_ID as the partnerid parameter and the
	 * browser set to app_android.
	 */
	static final String CLICK_URL = "http://click.buzzcity.net/click.php?partnerid=" + PARTNER_ID + "&browser=app_android";
	static final String FETCH_URL = "http://ads.buzzcity.net/show.php?partnerid=" + PARTNER_ID + "&get=mweb&imgsize=5&browser=app_android";
	static String userAgent = null;
	static FrameLayout.LayoutParams adsParams = null;
	final Logger LOGGER = new Logger(BuzzcityAdBanner.class);
	
	
	public static void initStaticContext(Context context) {
		userAgent = Registry.get().get("userAgent", null);
		
        final float scale = context.getResources().getDisplayMetrics().density;
        final int width = context.getResources().getDisplayMetrics().widthPixels;
        // Full screen width by 50 dp; at density 1.5 the height is (int) 75.0 = 75 px.
        final int height = (int) (50.0f * scale);
		
		 adsParams = new FrameLayout.LayoutParams(
				width, height, Gravity.CENTER_HORIZONTAL);	
	}
		
	@Override
	public void requestBannerAd(	final CustomEventBannerListener listener, 
									final Activity activity, String label,
									String serverParameter, AdSize adSize,
									MediationAdRequest mediationAdRequest, Object customEventExtra) {		
		
		// The null check reads the static user agent, so it depends on initStaticContext having
		// run.
		if (userAgent == null)
			activity.runOnUiThread(new BuzzcityInitTask(this, listener));
		else 
			new Thread(new BuzzcityFetchTask(this,activity,listener)).start();
	}




	@Override
	public void destroy() {
	}
}
