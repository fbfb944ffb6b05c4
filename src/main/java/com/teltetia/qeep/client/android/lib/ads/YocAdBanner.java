/*
 * Plugs a banner ad source into the Google Ads mediation layer as a custom event and parses that
 * source's XML ad responses. initStaticContext caches the ad space id, user agent, age, gender,
 * device ANDROID_ID and layout params in static fields shared by all instances. requestBannerAd
 * fails at once when no user agent was cached. Otherwise it reports failure to the listener from a
 * new thread. parseResponse turns an HTTP response body into a click URL and image URL pair.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;

public class YocAdBanner implements CustomEventBanner {

    static final Logger LOGGER = new Logger(YocAdBanner.class);

    static String adSpaceId = null;
    static String userAgent = null;
    static String ownId = null;
    static String age = null;
    static String gender = null;
    static FrameLayout.LayoutParams adsParams = null;

    public static void initStaticContext(Context context) {
        // String.valueOf turns a missing meta-data value into the text "null" instead of a null
        // reference, so adSpaceId is never null after init.
        adSpaceId = String.valueOf(Tools.getPropertyFromMetaData(context, "AD_SDK_YOC_ID"));
        userAgent = Registry.get().get("userAgent", null);
        age = Registry.get().get("age", null);
        gender = Registry.get().get("gender", null);
        ownId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        float density = context.getResources().getDisplayMetrics().density;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Height is 50 density-independent pixels here, not 53. For example, density 1.5 gives 75
        // pixels.
        int height = (int) (density * 50f);
        adsParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity,
            String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra) {

        // If init never ran or the Registry had no user agent, the failure is reported
        // synchronously on the calling thread.
        if (userAgent == null) {
            listener.onFailedToReceiveAd();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                listener.onFailedToReceiveAd();
            }
        }).start();

    }

    /**
     * Any exception from reading the entity or parsing the XML propagates to the caller.
     */
    final CustomEventBannerResponse parseResponse(HttpResponse response) throws Exception {

        String responseAsString = EntityUtils.toString(response.getEntity());

        // The check avoids building the concatenated string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("response is " + responseAsString);
        }

        Document doc = CustomEventUtils.getXMLfromString(responseAsString);

        String imgUrl = null;
        String clickUrl = null;

        boolean error = false;
        // Any empty element marks the response as having no ad, and both URLs then stay null.
        NodeList emptyTags = doc.getElementsByTagName("empty");
        if (emptyTags != null && emptyTags.getLength() != 0) {
            error = true;
        }

        if (!error) {
            NodeList images = doc.getElementsByTagName("image_url");
            if (images.getLength() > 0) {
                // Only the first matching element is used, and a missing tag leaves that URL null.
                imgUrl = images.item(0).getChildNodes().item(0).getNodeValue();
            }
            NodeList clickUrls = doc.getElementsByTagName("image_clickurl");
            if (clickUrls.getLength() > 0) {
                clickUrl = clickUrls.item(0).getChildNodes().item(0).getNodeValue();
            }
        }
        // Either field may be null, either because the response was empty or because its tag was
        // absent.
        return new CustomEventBannerResponse(clickUrl, imgUrl);
    }

    @Override
    public void destroy() {}
}
