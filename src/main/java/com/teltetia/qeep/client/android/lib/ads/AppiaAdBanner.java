/*
 * Mediation custom-event banner for Appia whose shared settings live in static fields.
 * initStaticContext must run first to fill the site id, user agent, connectivity manager and
 * layout parameters. Each request then either runs AppiaInitTask on the UI thread, when no user
 * agent is stored yet, or starts AppiaFetchTask on a new background thread; parseResponse turns
 * the returned text into an HTML banner response.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AppiaAdBanner implements CustomEventBanner {
	static final Logger LOGGER = new Logger(AppiaAdBanner.class);
	static String siteId = null;
	static String userAgent = null;
	private static ConnectivityManager cm = null;
	static FrameLayout.LayoutParams adsParams = null;
	
	public static void initStaticContext(Context context) {
		// The site id is stored in metadata as an integer and kept here as its decimal string.
		siteId = String.valueOf(Tools.getPropertyFromMetaDataAsInt(context, "AD_SDK_APPIA_SITEID"));
		userAgent = Registry.get().get("userAgent", null);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        final float scale = context.getResources().getDisplayMetrics().density;
        final int width = context.getResources().getDisplayMetrics().widthPixels;
        // 53 dp converted to pixels; at density 2.0 this gives (int) 106.0 = 106 px.
        final int height = (int) (53.0f * scale);
		
		 adsParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, height, Gravity.CENTER_HORIZONTAL);		       

	}

	@Override
	public void requestBannerAd(	final CustomEventBannerListener listener, 
									final Activity activity, String label,
									String serverParameter, AdSize adSize,
									MediationAdRequest mediationAdRequest, Object customEventExtra) {

		// With no stored user agent, AppiaInitTask is posted to the UI thread; otherwise
		// AppiaFetchTask runs off the UI thread on its own thread.
		if (userAgent == null)
			activity.runOnUiThread(new AppiaInitTask(this, listener));
		else 
			new Thread(new AppiaFetchTask(this,activity, listener)).start();
			
	}

	final CustomEventBannerResponse parseResponse(String responseString) {
		// Checking the level first avoids building the concatenated string when debug logging is
		// off.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("appia response is "+responseString);
		return new CustomEventBannerResponse(
				"http://dummy/", "http://dummy/", null, CustomEventBannerResponse.Type.Html,
				responseString);

	}
	
	@Override
	public void destroy() {
			
	}

}
