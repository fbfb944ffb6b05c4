/*
 * Fetches Smaato banner ads for AdMob custom-event mediation over HTTP and shows them as image or
 * text banners. initStaticContext must run first, because it caches device, user and connectivity
 * data in static fields that every request reads. requestBannerAd builds the query from those
 * fields, the server parameter and the request location. It performs the GET and XML parsing on a
 * worker thread, calls any beacon URLs, and then switches to the UI thread to build the view and
 * report to the listener. parseResponse turns the XML into a CustomEventBannerResponse, and
 * applyOnClickListener makes the produced views open the click target.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teltetia.qeep.client.android.lib.ads.CustomEventBannerResponse.Type;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Smaato Advertisement Banner implementation.
 */
public class SmaatoAdBanner implements CustomEventBanner {

    private static final int AD_BANNER_HEIGHT_DP = 50;

    private static final int AD_BANNER_WIDTH_DP = 320;

    /**
     * Filled in asynchronously by the thread started in initStaticContext, so requests made before
     * that thread finishes see null.
     */
    static String advertisingId;

    static String age;

    /**
     * A random UUID persisted under "uuid" in the Registry, so it stays the same across launches
     * once stored.
     */
    static String fattributionid;

    static String gender;

    static final Logger LOGGER = new Logger(SmaatoAdBanner.class);

    private static String publisherId = null;

    /**
     * Read from the Registry; while it is null, every banner request fails immediately.
     */
    static String userAgent = null;

    static ConnectivityManager cm = null;

    /**
     * Full width, content height, centred horizontally; applied to both the image frame and its
     * ImageView.
     */
    static FrameLayout.LayoutParams adsParams = null;

    /**
     * These device strings are URL-encoded once at initialisation, because they are pasted
     * straight into every request query.
     */
    static String osversion;
    static String deviceModel;
    static String deviceBrand;

    /**
     * Default constructor for the outer class {@link SmaatoAdBanner}.
     */
    public SmaatoAdBanner() {
    }

    /**
     * Init the static fields.
     * @param context
     *            the context
     * @throws UnsupportedEncodingException
     *             in no UTF-8 encoding available. unlikely to happen.
     */
    public static void initStaticContext(final Context context) throws UnsupportedEncodingException {
        // The publisher id is read as an int meta-data value and kept as its decimal string.
        publisherId = String.valueOf(Tools.getPropertyFromMetaDataAsInt(context, "AD_SDK_SMAATO_PUBID"));

        fattributionid = Registry.get().get("uuid", null);
        if (fattributionid == null) {
            fattributionid = UUID.randomUUID().toString();
            Registry.get().set("uuid", fattributionid);
        }

        // The advertising id is fetched off the calling thread, and this method returns without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                advertisingId = Tools.retrieveAdvertisingID(context);
            }
        }).start();

        age = Registry.get().get("age", null);
        gender = Registry.get().get("gender", null);
        // Gender is lower-cased for the query, while age is passed through exactly as stored.
        if (gender != null) {
            gender = gender.toLowerCase();
        }
        osversion = Build.VERSION.RELEASE;

        if (osversion != null) {
            osversion = URLEncoder.encode(osversion, "UTF-8");
        }

        deviceModel = Build.MODEL;

        if (deviceModel != null) {
            deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
        }

        deviceBrand = Build.BRAND;

        if (deviceBrand != null) {
            deviceBrand = URLEncoder.encode(deviceBrand, "UTF-8");
        }

        userAgent = Registry.get().get("userAgent", null);

        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.google.ads.mediation.customevent.CustomEventBanner#requestBannerAd(com.google.ads.mediation.customevent
     * .CustomEventBannerListener, android.app.Activity, java.lang.String, java.lang.String,
     * com.google.ads.AdSize, com.google.ads.mediation.MediationAdRequest, java.lang.Object)
     */
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, final String label,
            final String serverParameter, final AdSize adSize, final MediationAdRequest request,
            final Object customEventExtra) {
        // Without a user agent no request is made, and failure is reported synchronously on the
        // caller's thread.
        if (userAgent == null) {
            listener.onFailedToReceiveAd();
            return;
        }

        // The server parameter holds the publisher and the ad space separated by ";", so "123;456"
        // gives pub=123 and adspace=456. With fewer than two tokens, the later index throws inside
        // the worker and ends as a reported failure.
        final String[] tokens = serverParameter.split(";");
        // Network work runs on a new thread because Android disallows it on the main thread, and
        // every listener call is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xml = null;
                try {
                    String connection = "";
                    // The connection type is optional: any failure reading it, such as
                    // getActiveNetworkInfo returning null when there is no network, just leaves
                    // the parameter out. A type of "WIFI" becomes "&connection=wifi".
                    try {
                        if (cm != null) {
                            connection = "&connection=" + cm.getActiveNetworkInfo().getTypeName().toLowerCase();
                        }
                    } catch (final Exception e) {
                        LOGGER.debug("couldn't fetch connection info: " + e, e);
                    }

                    String locationinfo = "";
                    // Latitude and longitude are joined with a comma and URL-encoded, so 52.5 and
                    // 13.4 become "&gps=52.5%2C13.4".
                    if (request.getLocation() != null) {
                        locationinfo = "&gps="
                                + URLEncoder.encode(request.getLocation().getLatitude() + ","
                                        + request.getLocation().getLongitude(), "UTF-8");
                    }

                    // Values not yet known, such as an advertising id still being fetched or an
                    // unset age, are concatenated as the text "null".
                    final String adRequest = "http://soma.smaato.net/oapi/reqAd.jsp?pub=" + tokens[0] + "&adspace="
                            + tokens[1] + "&format=ALL&dimension=mma&height=54"
                            + "&modifyRM=true&beacon=true&response=XML&user=900&googleadid=" + advertisingId
                            + "&formatstrict=true&offline=false&gender=" + gender + "&age=" + age
                            + "&client=sdkandroid_3-2-0" + connection + locationinfo + "&osversion="
                            + osversion + "&devicemodel=" + deviceModel + "&devicebrand="
                            + deviceBrand + "&osname=android&fattributionid="
                            + fattributionid;

                    final URI uri = new URI(adRequest);

                    LOGGER.info("fetching smaato ad from  " + uri.toString());

                    final HttpClient httpclient = new DefaultHttpClient();
                    final HttpGet httpget = new HttpGet();
                    httpget.setHeader("User-Agent", userAgent);
                    httpget.setURI(uri);
                    // The connection manager is shut down even when execute or reading the body
                    // throws.
                    try {
                        final HttpResponse httpResponse = httpclient.execute(httpget);

                        xml = EntityUtils.toString(httpResponse.getEntity());
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }

                    final CustomEventBannerResponse response = parseResponse(xml);
                    // Both a non-success status and a RICHMEDIA ad end as a failure here, before
                    // any beacon is called.
                    if (!response.isSuccess() || response.getType() == Type.Html) {
                        LOGGER.info("didn't get a smaato ad.");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailedToReceiveAd();
                            }
                        });
                        return;
                    }

                    /* success */
                    if (response.getBeacons() != null) {
                        // Beacons are called on this worker thread before the view is built, so a
                        // slow beacon delays the ad.
                        processBeacons(response);
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runnable catches its own exceptions, since anything thrown on
                            // the UI thread would not reach the worker's catch below.
                            try {
                                if (response.getType() == Type.Image) {
                                    final ImageView bannerImage = new ImageView(activity);

                                    final FrameLayout frame = new FrameLayout(activity);
                                    frame.setLayoutParams(adsParams);
                                    // The ImageView sits inside a frame, and it is the frame that
                                    // is handed to the listener.
                                    frame.addView(bannerImage, adsParams);

                                    applyOnClickListener(activity, listener, bannerImage, response.getClickUrl());

                                    final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                                    final int width = Tools.dipToPixel(AD_BANNER_WIDTH_DP, metrics);
                                    final int height = Tools.dipToPixel(AD_BANNER_HEIGHT_DP, metrics);

                                    // Success is reported only once Picasso has loaded the image,
                                    // scaled to 320 × 50 dp in pixels for this screen; a failed
                                    // load reports failure instead.
                                    Picasso.with(activity).load(response.getBannerUrl()).resize(width, height).into(bannerImage, new Callback() {

                                        @Override
                                        public void onSuccess() {
                                            LOGGER.info("received smaato ad");
                                            listener.onReceivedAd(frame);
                                        }

                                        @Override
                                        public void onError() {
                                            LOGGER.info("failed to load smaato banner image");
                                            listener.onFailedToReceiveAd();
                                        }

                                    });
                                    // Returning here keeps an image ad from falling through to the
                                    // text path.
                                    return;
                                }
                                if (response.getType() == Type.Html) {
                                    if (response.getHtml() == null || response.getHtml().length() == 0) {
                                        LOGGER.info("failed to parse smaato richmedia ad");
                                        listener.onFailedToReceiveAd();
                                        return;
                                    }
                                    LOGGER.info("received smaato richmedia ad");

                                    final WebView webView = new WebView(activity);

                                    webView.getSettings().setJavaScriptEnabled(true);

                                    webView.loadData(response.getHtml(), "text/html", "UTF-8");
                                    listener.onReceivedAd(webView);
                                    return;
                                }

                                final String text = response.getAdText();
                                // Text ads with no text, or with more than 200 characters, are
                                // rejected.
                                if (text == null || text.length() > 200) {
                                    listener.onFailedToReceiveAd();
                                    return;
                                }
                                final CustomEventBannerTextView bannerView = new CustomEventBannerTextView(activity, text);
                                applyOnClickListener(activity, listener, bannerView, response.getClickUrl());
                                listener.onReceivedAd(bannerView);

                                LOGGER.info("received smaato text ad");
                            } catch (final Exception e) {
                                LOGGER.debug("couldn't fetch smaato ad " + e, e);
                                Tools.sendException("(failed to fetch smaato ad)", e, null);
                                listener.onFailedToReceiveAd();
                            }
                        }
                    });

                } catch (final Exception e) {
                    LOGGER.debug("couldn't fetch smaato ad " + e, e);
                    // The raw response is attached to the report; it is still null when the
                    // failure happened before the body was read.
                    Tools.sendException("(failed to fetch smaato ad)", e, xml);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailedToReceiveAd();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Makes the view open clickUrl with an ACTION_VIEW intent when tapped. Before opening it, the
     * listener is told of the click, the presented screen and leaving the application, in that
     * order. Any exception along the way, such as no activity able to open the URL, is logged and
     * not rethrown.
     */
    final void applyOnClickListener(final Activity activity, final CustomEventBannerListener listener,
            final View view, final String clickUrl) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    LOGGER.debug("clicked on smaato ad ");
                    listener.onClick();
                    listener.onPresentScreen();
                    listener.onLeaveApplication();

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    activity.startActivity(intent);
                } catch (final Exception e) {
                    LOGGER.error("smaato failed to execute click" + e, e);
                }
            }
        });
    }

    /**
     * Requests every beacon URL in turn with one shared client and the cached user agent,
     * consuming each body so the connection can be reused. The first failing beacon stops the rest
     * and is reported through Tools.sendException, but it never fails the ad. The client is shut
     * down in all cases.
     */
    final void processBeacons(final CustomEventBannerResponse response) {
        final HttpClient httpclient = new DefaultHttpClient();
        try {
            for (final String url : response.getBeacons()) {
                final HttpGet httpget = new HttpGet();
                httpget.setHeader("User-Agent", userAgent);
                httpget.setURI(new URI(url));
                final HttpResponse httpResponse = httpclient.execute(httpget);
                EntityUtils.consume(httpResponse.getEntity());

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("smaato called beacon: " + url + ", status= "
                            + String.valueOf(httpResponse.getStatusLine()));
                }
            }

        } catch (final Exception e) {
            Tools.sendException("(smaato-error-beacons)", e, null);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }


    /**
     * Reads only the first status element and the first ad element in the document. The status
     * counts as success only when its first child's value is exactly "success"; otherwise every
     * field stays null and the type stays Image. Within the ad, the type attribute selects Html
     * for RICHMEDIA, Text for TXT and Image for anything else. Known child elements fill the
     * fields from their first child's value.
     */
    final CustomEventBannerResponse parseResponse(final String xml) throws IOException,
            ParserConfigurationException,
            SAXException {
        LOGGER.debug("smaato response is " + xml);

        final Document doc = CustomEventUtils.getXMLfromString(xml);

        String clickUrl = null;
        String bannerUrl = null;
        String html = null;
        String adText = null;
        Type type;

        final Set<String> beacons = new HashSet<String>();
        type = Type.Image;

        /* parse out the response */
        final NodeList statusList = doc.getElementsByTagName("status");
        final boolean success = statusList.getLength() > 0 && statusList.item(0).hasChildNodes()
                && "success".equals(statusList.item(0).getChildNodes().item(0).getNodeValue());

        if (success) {
            final NodeList adList = doc.getElementsByTagName("ad");
            if (adList.getLength() > 0) {
                final Node ad = adList.item(0);

                // A missing type attribute makes getNamedItem return null, and the resulting
                // exception propagates to the caller's catch.
                final String adType = ad.getAttributes().getNamedItem("type").getNodeValue();
                if ("RICHMEDIA".equals(adType)) {
                    type = Type.Html;
                } else if ("TXT".equals(adType)) {
                    type = Type.Text;
                } else {
                    type = Type.Image;
                }

                final int childCount = ad.getChildNodes().getLength();
                // A repeated child element overwrites the value taken from an earlier one.
                for (int i = 0; i < childCount; i++) {
                    final Node n = ad.getChildNodes().item(i);
                    if ("link".equals(n.getNodeName())) {
                        if (n.hasChildNodes()) {
                            bannerUrl = n.getChildNodes().item(0).getNodeValue();
                        }
                    } else if ("adtext".equals(n.getNodeName())) {
                        if (n.hasChildNodes()) {
                            adText = n.getChildNodes().item(0).getNodeValue();
                        }
                    } else if ("action".equals(n.getNodeName())) {
                        // The click URL comes from the action element's target attribute, not from
                        // its text.
                        clickUrl = n.getAttributes().getNamedItem("target").getNodeValue();
                    } else if ("beacons".equals(n.getNodeName())) {
                        final NodeList beaconNodes = n.getChildNodes();
                        for (int j = 0; j < beaconNodes.getLength(); j++) {
                            // Beacon URLs go into a set, so a duplicate is called only once, and
                            // children without text are skipped.
                            if (beaconNodes.item(j).hasChildNodes()) {
                                beacons.add(beaconNodes.item(j).getChildNodes().item(0).getNodeValue());
                            }
                        }
                    } else if ("mediadata".equals(n.getNodeName())) {
                        // html
                        if (n.hasChildNodes()) {
                            html = n.getChildNodes().item(0).getNodeValue();
                        }
                    }
                }
            }
        }

        return new CustomEventBannerResponse(clickUrl, bannerUrl, beacons, type, adText, html);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.ads.mediation.customevent.CustomEventBanner#destroy()
     */
    @Override
    public void destroy() {
    }

}
