/*
 * Fetches a banner from Smaato's ad API over plain HTTP and serves it as an AdMob custom event
 * banner. initStaticContext must run first: it fills the static fields that every instance shares,
 * such as the publisher id, URL-encoded device strings, user agent, connectivity manager and
 * layout params. requestBannerAd fails at once while userAgent is null. Otherwise a worker thread
 * builds the query, downloads the XML, runs parseResponse and fires the beacons. It then switches
 * to the UI thread to build an image or text view and report the result to the mediation listener.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
 * Class for displaying smaato ads inside google ads.
 */
public class SmaatoAdBannerV2 implements CustomEventBanner {
    /**
     * Banner size in dp, converted to pixels for the device before Picasso resizes the image.
     */
    private static final int AD_BANNER_WIDTH_DP = 320;

	private static final int AD_BANNER_HEIGHT_DP = 50;

	static final Logger LOGGER = new Logger(SmaatoAdBannerV2.class);

	/**
	 * Read from the manifest meta-data as an int and kept as text for the query string.
	 */
	static String publisherId = null;

	/**
	 * Read from Registry; while it is null, every banner request fails without any network call.
	 */
	static String userAgent = null;

	/**
	 * Filled in later by a background thread, so an early request sends the literal text "null"
	 * through string concatenation.
	 */
	static String advertisingId;

	/**
	 * Read from Registry; a missing value is also written into the query as "null".
	 */
	static String gender, age;

	static ConnectivityManager cm = null;

    /**
     * The third argument is the gravity; the same params are used for the image and for its
     * container.
     */
    static FrameLayout.LayoutParams adsParams = null;

    /**
     * Build values are URL-encoded once here because they go into the query string unchanged.
     */
    static String osversion, deviceModel, deviceBrand;
    /**
     * Persistent per-install id sent as fattributionid.
     */
    static String fattributionid;

	/**
	 * Must run before requestBannerAd, because that method reads these statics without checking
	 * most of them. UnsupportedEncodingException comes only from URLEncoder.
	 */
	public static void initStaticContext(Context context) throws UnsupportedEncodingException {
		publisherId =  String.valueOf(Tools.getPropertyFromMetaDataAsInt(context, "AD_SDK_SMAATO_PUBID")); 

		// The first call generates a UUID and stores it under "uuid", and later calls read the
		// same value back, so the id stays stable.
		fattributionid = Registry.get().get("uuid", null);
		if (fattributionid == null) {
			fattributionid = UUID.randomUUID().toString();
			Registry.get().set("uuid", fattributionid);
		}

		// Fetching the advertising id runs off the calling thread, so this method returns before
		// advertisingId is set.
		new Thread(new Runnable() {

			@Override
			public void run() {
				advertisingId = Tools.retrieveAdvertisingID(context);
			}
		}).start();

		age = Registry.get().get("age", null);
		gender = Registry.get().get("gender", null);
		if (gender != null) {
			gender = gender.toLowerCase();
		}
		
		osversion = android.os.Build.VERSION.RELEASE;
		if (osversion != null) {
			osversion = URLEncoder.encode(osversion, "UTF-8");
		}
		deviceModel = android.os.Build.MODEL;
		if (deviceModel != null) {
			deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
		}
		deviceBrand = android.os.Build.BRAND;
		if (deviceBrand != null) {
			deviceBrand = URLEncoder.encode(deviceBrand, "UTF-8");
		}
		
		userAgent = Registry.get().get("userAgent", null);

		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
		
    }

	/**
	 * Called by the mediation layer; the actual work happens on a new thread so no network I/O
	 * runs on the caller's thread.
	 */
	@Override
	public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity,
			String label, final String serverParameter, final AdSize adSize, final MediationAdRequest request, final Object customEventExtra) {
		if (userAgent == null) {
			listener.onFailedToReceiveAd();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				String data = null;
				try {
					String connection = "";
					try {
						if (cm != null) {
							// Produces, for example, "&connection=wifi". With no active network,
							// getActiveNetworkInfo returns null; the resulting exception is caught
							// and the parameter is left out.
							connection = "&connection=" + cm.getActiveNetworkInfo().getTypeName().toLowerCase();
						}

					} catch (Exception e) {
						LOGGER.debug("couldn't fetch connection info: " + e, e);
					}
					
					String latlong = "";
					if (request.getLocation() != null) {
						// Latitude and longitude are joined with a comma and then encoded, so
						// "52.5,13.4" becomes "52.5%2C13.4".
						latlong = "&gps=" + URLEncoder.encode(request.getLocation().getLatitude()
						        + "," + request.getLocation().getLongitude(), "UTF-8"); 
					} 

					// serverParameter is the adspace id and is inserted without encoding; the
					// other values are either pre-encoded or fixed.
					String uri = "https://soma.smaato.net/oapi/reqAd.jsp?" + "pub=" + publisherId
					        + "&adspace=" + serverParameter + "&format=ALL&dimension=mma&height=54&modifyRM=true&beacon=true"
					        + "&response=XML" + "&user=" + 900 + "&googleadid=" + advertisingId + "&formatstrict=true&offline=false"
					        + "&gender=" + gender + "&age=" + age + "&client=sdkandroid_3-2-0" + connection + latlong
					        + "&osversion=" + osversion + "&devicemodel=" + deviceModel + "&devicebrand=" + deviceBrand
							+ "&osname=android&fattributionid=" + fattributionid;
					
				    // If a part contains characters a URI can't hold, URISyntaxException is thrown
				    // here and reported by the outer catch.
				    URI dest = new URI(uri);

					LOGGER.info("fetching smaato ad from  " + dest.toString());
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					get.setHeader("User-Agent", userAgent);
					get.setURI(dest);
					// The finally block shuts down the connection manager even when the request or
					// the body read throws.
					try {
						HttpResponse response = client.execute(get);
						data = EntityUtils.toString(response.getEntity());
					} finally {
						client.getConnectionManager().shutdown();
					}
					final CustomEventBannerResponse response = parseResponse(data);
					
					// Only a successful response of Image or Text type goes on; everything else is
					// reported as a failure on the UI thread.
					if (!response.isSuccess() || response.getType() == CustomEventBannerResponse.Type.Html) {
						LOGGER.info("didn't get a smaato ad.");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onFailedToReceiveAd();
							}
						});
						return;
					}
					
					// Beacons are fired on this worker thread before the view is built.
					if (response.getBeacons() != null) {
						processBeacons(response);
					}
					
					// Views must be created on the UI thread, so view construction and listener
					// calls move there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (response.getType() == CustomEventBannerResponse.Type.Image) {
									ImageView bannerImage = new ImageView(activity);

									// The container, not the ImageView, is what the listener
									// receives.
									final FrameLayout layout = new FrameLayout(activity);
									layout.setLayoutParams(adsParams);
									layout.addView(bannerImage, adsParams);
									
									applyOnClickListener(activity, listener, bannerImage, response.getClickUrl());

							        //Convert Dip to Pixels.
							        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
							        int width=Tools.dipToPixel(AD_BANNER_WIDTH_DP,metrics);
							        int height=Tools.dipToPixel(AD_BANNER_HEIGHT_DP,metrics);
							        
									// onReceivedAd is called only after Picasso has loaded the
									// image, so the listener never gets an empty banner.
									Picasso.with(activity).load(response.getBannerUrl()).resize(width, height).into(bannerImage, new Callback() {
					                    @Override public void onSuccess() {
											LOGGER.info("received smaato ad");
					                        listener.onReceivedAd(layout);
					                    }
										@Override
										public void onError() {
											LOGGER.info("failed to load smaato banner image");
					                        listener.onFailedToReceiveAd();
										}
					                });

								} else if (response.getType() == CustomEventBannerResponse.Type.Html) {
									if (response.getHtml() == null || response.getHtml().length() == 0) {
										LOGGER.info("failed to parse smaato richmedia ad");
										listener.onFailedToReceiveAd();
									} else {
										LOGGER.info("received smaato richmedia ad");

										WebView webView = new WebView(activity);
										webView.getSettings().setJavaScriptEnabled(true);
										
										webView.loadData(response.getHtml(), "text/html", "UTF-8");
										listener.onReceivedAd(webView);
									}

								} else {
									final String text = response.getAdText();
									// A missing text, or one longer than 200 characters, is
									// reported as a failure; for example, 201 characters fails.
									if (text == null || text.length() > 200) {
										listener.onFailedToReceiveAd();
									} else {
										CustomEventBannerTextView bannerView = new CustomEventBannerTextView(activity, text);
										
										applyOnClickListener(activity, listener, bannerView, response.getClickUrl());
										
										listener.onReceivedAd(bannerView);

										LOGGER.info("received smaato text ad");
									}
								}
							} catch (Exception e) {
								// Errors while building views are reported without the raw
								// response.
								LOGGER.debug("couldn't fetch smaato ad " + e, e);
								Tools.sendException("(failed to fetch smaato ad)", e, null);
								listener.onFailedToReceiveAd();
							}
						}
					});

				} catch (Exception e) {
					// Covers URI, HTTP and XML errors; data holds the raw response, or null if the
					// download itself failed.
					LOGGER.debug("couldn't fetch smaato ad " + e, e);
					Tools.sendException("(failed to fetch smaato ad)", e, data);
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
	 * Nothing is held between requests: clients and views are local to each call.
	 */
	@Override
	public void destroy() {
	}

	/**
	 * A click reports onClick, onPresentScreen and onLeaveApplication in that order, then opens
	 * clickUrl in a viewer. If opening fails, for example because no app handles the URL, the
	 * error is only logged and the listener has already been told.
	 */
	final void applyOnClickListener(final Activity activity, final CustomEventBannerListener listener, View bannerView, final String clickUrl) {
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					LOGGER.debug("clicked on smaato ad " );
					listener.onClick();
					listener.onPresentScreen();
					listener.onLeaveApplication();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			        activity.startActivity(i);
				} catch(Exception e) {
				    LOGGER.error("smaato failed to execute click" + e, e);
				}
			}
		});
	}

	/**
	 * One client is shared by all beacons. Each body is consumed so the connection can be reused.
	 * The loop is inside the try, so the first failing beacon stops the remaining ones.
	 */
	final void processBeacons(final CustomEventBannerResponse response) {
		HttpClient client = new DefaultHttpClient();
		try {
			for (String beacon : response.getBeacons()) {
				HttpGet get = new HttpGet();
				get.setHeader("User-Agent", userAgent);
				get.setURI(new URI(beacon));
				HttpResponse smaatoResponse = client.execute(get);
				EntityUtils.consume(smaatoResponse.getEntity());
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("smaato called beacon: " + beacon + ", status= " + smaatoResponse.getStatusLine());
				}
			}
		} catch (Exception e) {
			Tools.sendException("(smaato-error-beacons)", e, null);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads the <status> text; only "success" causes the first <ad> element to be read. Otherwise
	 * the result has the Image type, null fields and no beacons. A missing type or target
	 * attribute makes getNamedItem return null, which leads to a NullPointerException that
	 * propagates to the caller.
	 */
	final CustomEventBannerResponse parseResponse(String response) throws IOException, ParserConfigurationException, SAXException {
		LOGGER.debug("smaato response is " + response);
        Document doc = CustomEventUtils.getXMLfromString(response);

		Set<String> beacons = new HashSet<String>();
        String clickUrl = null;
        String bannerUrl = null;
        String adtext = null;
        String html = null;
        CustomEventBannerResponse.Type type = CustomEventBannerResponse.Type.Image;
        		
        boolean success = false;
        NodeList statusList = doc.getElementsByTagName("status");
        if (statusList.getLength() > 0 && statusList.item(0).hasChildNodes()) {
            // The status value is the first child node's text.
            String status = statusList.item(0).getChildNodes().item(0).getNodeValue();
            if ("success".equals(status)) {
            	success = true;
            }
        }
        
        if (success) {
	        NodeList adList = doc.getElementsByTagName("ad");
	        if (adList.getLength() > 0) {
				Node adNode = adList.item(0);
	        	String adtype = adNode.getAttributes().getNamedItem("type").getNodeValue();
				// RICHMEDIA maps to Html, TXT to Text, and any other value to Image.
				if ("RICHMEDIA".equals(adtype)) {
					type = CustomEventBannerResponse.Type.Html;
				} else if ("TXT".equals(adtype)) {
					type = CustomEventBannerResponse.Type.Text;
	        	} else {
	        		type = CustomEventBannerResponse.Type.Image;
	        	}
	        	
	        	// Only direct children of <ad> are scanned; if an element name repeats, the last
	        	// one wins.
	        	for (int j = 0; j < adNode.getChildNodes().getLength(); j++) {
	        		Node subnode = adNode.getChildNodes().item(j);
	        		if ("link".equals(subnode.getNodeName())) {
	        			if (subnode.hasChildNodes()) {
	        				bannerUrl = subnode.getChildNodes().item(0).getNodeValue();
	        			}
	        		} else if ("adtext".equals(subnode.getNodeName())) {
	        			if (subnode.hasChildNodes()) {
	        				adtext = subnode.getChildNodes().item(0).getNodeValue();
	        			}
	        		} else if ("action".equals(subnode.getNodeName())) {
	        			// The click URL comes from the target attribute, not from element text.
	        			clickUrl = subnode.getAttributes().getNamedItem("target").getNodeValue();
	        		} else if ("beacons".equals(subnode.getNodeName())) {
	        			NodeList beaconNodes = subnode.getChildNodes();
	                	for (int k = 0; k < beaconNodes.getLength(); k++) {
	                		// Every child of beacons with content is read as one URL; whitespace
	                		// between the tags and empty beacons are skipped. Duplicate URLs
	                		// collapse in the set.
	                		if (beaconNodes.item(k).hasChildNodes()) {
	                			String beacon = beaconNodes.item(k).getChildNodes().item(0).getNodeValue();
	                			beacons.add(beacon);
	                		}
	                	}
	        		} else if ("mediadata".equals(subnode.getNodeName())) {
	        			if (subnode.hasChildNodes()) {
	        				html = subnode.getChildNodes().item(0).getNodeValue();
	        			}
	        		}
	        	}
	        }
        }
		return new CustomEventBannerResponse(clickUrl, bannerUrl, beacons, type, adtext, html);
	}
}
