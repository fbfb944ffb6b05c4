/*
 * Base class for the app's activities, where a pair of WebViews in a ViewFlipper shows pages that
 * ConnectionService loads. A page is loaded into the hidden background WebView; the progress
 * callback in initWebView then swaps it in front through activateWebView and switchViews, and the
 * two references trade places. ConnectionService, Registry and LocalStorage are shared singletons:
 * onCreate and onResume initialise them before pages, gestures or ads use them. The class also
 * runs the Facebook lifecycle helper and one banner ad (AdMob, or MoPub as a fallback), and starts
 * other activities when a page needs a different layout.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.ads.AdViewFactory;
import com.teltetia.qeep.client.android.lib.ads.AdmobBannerAdListener;
import com.teltetia.qeep.client.android.lib.ads.AppiaAdBanner;
import com.teltetia.qeep.client.android.lib.ads.BuzzcityAdBanner;
import com.teltetia.qeep.client.android.lib.ads.InneractiveAdBanner;
import com.teltetia.qeep.client.android.lib.ads.MojivaAdBanner;
import com.teltetia.qeep.client.android.lib.ads.MoPubBannerAdListener;
import com.teltetia.qeep.client.android.lib.ads.NexageAdBannerAPILevel8;
import com.teltetia.qeep.client.android.lib.ads.SmaatoAdBanner;
import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.JsBridge;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.tracker.GoogleTagEventHandler;
import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.CallerJavaScriptInterface;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.LocalStorage;
import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.MediaGallery;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdRequest.Builder;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.AccountPicker;
import com.mopub.mobileads.MoPubView;
import com.supersonicads.sdk.SSAPublisher;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Abstract implementation of all Activities in Qeep.
 * 
 */
public abstract class AbstractQeepActivity extends Activity {
	
	/**
	 * Shared by this class and the anonymous listeners it creates, which log through LOGGER from
	 * worker threads.
	 */
	static final Logger LOGGER = new Logger(AbstractQeepActivity.class);
	private ViewFlipper flipper;
	/**
	 * Lazily captures the text between "/im/?" and the first "#" that follows; for
	 * "/im/?a=1&b=2#top", group 1 is "a=1&b=2".
	 */
	public static final Pattern KITKAT_PARAMS_PATTERN = Pattern.compile("/im/\\?(.*?)#");
	
	//other vars
	private String datePickerData;
	/**
	 * The banner now attached to the ad layout, either admobAdView or moPubView; the lifecycle
	 * callbacks pause, resume and destroy it only when it is an AdView.
	 */
	private View currentAdView;
	private Location currentLocation;
	private CountDownTimer countdownTimer;
	private UiLifecycleHelper uiHelper;
	private boolean playServicesAvailable;
	private TextView textView;
	private LinearLayout statusbarLayout;
	private ImageView logoView;
	
	//ads
	private AdView admobAdView;
	private MoPubView moPubView;
	/**
	 * While true, setAdVisible refuses to show the ad layout; suppressBannerAd and allowBannerAd
	 * switch it.
	 */
	private boolean suppressBannerAd;
	
	//sponsorPayInit
	boolean sponsorPayInit;
	
	/**
	 * Supersonic publisher forwarded through onResume, onPause and onDestroy; every call on it is
	 * wrapped so that an exception is reported and never escapes the lifecycle method.
	 */
	SSAPublisher mSSAPublisher; 
	
	/**
	 * Notified once from onDestroy, after the Facebook helper has been destroyed and before the
	 * ads and media are released.
	 */
	private ActivityEventListener activityEventListener;
	
	/**
	 * Hooks that each concrete activity supplies for its own layout: tab and status bar control,
	 * chat navigation, the loading dialog, the default background colour as a hex string without
	 * "#", and purchases.
	 */
	public abstract TabControlInterface getTabControlInterface();
	public abstract ChatNaviControlInterface getChatNaviControlInterface();
	public abstract LayoutType getCurrentLayout();
	public abstract void switchChatLayout(int mode, int state);
	public abstract String getDefaultBackgroundColor();
	public abstract ProgressDialog getProgressDialog();
	public abstract void hideNewMessageHint();
	public abstract void installDesktopShortcut();
	public abstract void showNewMessageHint();
	public abstract boolean isUseLightLoadingCircle();
	public abstract void setUseLightLoadingCircle(boolean useLightLoadingCircle);
	public abstract boolean isActive();
	public abstract void showSettingsDialog();
	public abstract void requestPurchase(String itemId, String payload);
	
	/**
	 * Starts a fresh page load. The cached page content is cleared first so that nothing from the
	 * previous page shows while the new one loads; a null url falls back to the start path stored
	 * in the Registry.
	 */
	protected void connectQeep(String url, boolean requestingDialog){
		
		ConnectionService.get().clearCurrentRenderedDataContent();
		
		if(url == null){
			url = Registry.get().getStartpath();
		}
		connect(url, null, requestingDialog);
	}
	
	/**
	 * Configures a WebView for server pages: JavaScript on, file access, zoom, DOM storage, form
	 * and password saving off, the cache used before the network, and two JavaScript bridges named
	 * "jsbridge" and "caller". It also installs the progress handler that brings a finished
	 * background page to the front, and a gesture detector that turns a pull at the top or bottom
	 * of the page into a load request. Both addNewBackgroundWebView and recreateWebView run every
	 * new WebView through this method.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView(final WebView webView, int backgroundColor){
		
		webView.setBackgroundColor(backgroundColor);
		webView.setWebViewClient(new QeepWebViewClient(this));
		
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setAllowFileAccess(false);
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setDatabaseEnabled(false);
		
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setAppCacheEnabled(false);
		
		//hide scrollbars
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    webView.setScrollbarFadingEnabled(true);
	    
	    //disable zoomed out view
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
	    	// A scale of 100 percent keeps older WebViews from opening a page zoomed out; from
	    	// KitKat on, no initial scale is set.
	    	webView.setInitialScale(100);
	    }
	    
	    registerForContextMenu(webView);
	    
	    // Distance in pixels that counts as "at the top" or "near the bottom": 50
	    // density-independent pixels, so 100 px on a screen with density 2.
	    final double scaledThreshold = 50.0 * Tools.getScreenDensity(this);
	    
	    webView.addJavascriptInterface(new JsBridge(), "jsbridge");
	    webView.addJavascriptInterface(new CallerJavaScriptInterface(this), "caller");
			
		// Decides when a loading page may replace the visible one. While no rendered data exists,
		// or once progress passes that data's getProgressDisplay value, the view is activated.
		// Otherwise the loading circle is shown.
		webView.setWebChromeClient(new WebChromeClient(){
			
			//add default loading circle
			@Override
			public void onProgressChanged(WebView view, int progress){
				
				AbstractQeepActivity.LOGGER.debug("webview-progress: " + progress);
				
				//do not show loading circle for default navigation page
				if(ConnectionService.get().getCurrentRenderedData() == null || progress > ConnectionService.get().getCurrentRenderedData().getProgressDisplay()){
					String currentUrl = "";
					if(ConnectionService.get().getCurrentRenderedData() != null){
						currentUrl = ConnectionService.get().getCurrentRenderedData().getUrl();
					}
					LOGGER.debug("current url is \"" + currentUrl + "\"");
					
					// Pages under "/navigation" never trigger the swap here. With no rendered data
					// the url stays "" and the view is activated.
					if(currentUrl == null || !currentUrl.startsWith("/navigation")){
						if(activateWebView(view)){
							//tracking
							ConnectionService.get().showSwipeIfNecessary();
						}
					}
				} else {
					// Progress is still at or below the display threshold, so the loading circle
					// stays up until a later callback activates the view.
					AbstractQeepActivity.this.showDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
				}
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result){
				LOGGER.error("js: " + message);
				// Returning false leaves the alert to the WebView's default handling after the
				// message is logged as an error.
				return false;
			}
		});
		
		GestureDetector.SimpleOnGestureListener pullToLoadListener = new GestureDetector.SimpleOnGestureListener(){

			// Event time of the gesture start last evaluated. onScroll receives the same first
			// (down) event for the whole gesture, so the 500 ms check below lets each gesture
			// trigger at most one pull, and a new gesture only counts if it starts more than 500
			// ms after the last one counted.
			long lastScrollCheck = 0L;
			private static final long SCROLL_THRESHOLD = 500L;
			
			@Override
			public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY){
				
				long eventTime = first.getEventTime();
				
				if(lastScrollCheck + SCROLL_THRESHOLD < eventTime){
				
					lastScrollCheck = eventTime;
					
					float lengthY = second.getY() - first.getY();
					
					// A positive difference means the finger moved down the screen, which is a
					// pull at the top of the page; zero or negative is treated as a pull at the
					// bottom.
					if(lengthY > 0){
						//pull down
	
						new Thread(new Runnable() {
							public void run() {
								int counter = 0;
								
								// Polls every 100 ms, for at most 20 times (about 2 s), until the
								// page's fling has settled at the top, given as scrollY at or
								// below the threshold.
								while(webView.getScrollY() > scaledThreshold && counter < 20){
									// wait
									Tools.sleep(100);
									counter++;
								}
								
								final int currentY = webView.getScrollY();
								LOGGER.debug("onScroll current Y: " + currentY + ", waited: " + counter*100 + "ms");
								
								// If the page never reached the top within the wait, the pull is
								// dropped and no load is made.
								if(currentY <= scaledThreshold){
									synchronized (AbstractQeepActivity.this) {
										// Locking the activity makes the pull-down and pull-up
										// threads check the loading url and start the load one at
										// a time, so two pulls cannot start the same url twice.
										final String currentUrl = ConnectionService.get().getCurrentRenderedData().getPullDownToLoadUrl();
										if(currentUrl != null && !currentUrl.equals(ConnectionService.get().getCurrentLoadingUrl())){
											LOGGER.debug("pulling down and url is " + currentUrl);
											ConnectionService.get().load(currentUrl, null, null, true, false);
										}
									}
								}
							}
						}).start();
						
					} else {
						// pull up
						final int contentHeight = (int) (webView.getContentHeight() * webView.getScale());

						//wait until the view reaches the bottom
						new Thread(new Runnable(){
							// contentHeight was measured on the UI thread before this thread
							// started; this thread only polls scroll position and view height, for
							// at most 20 checks of 100 ms like the pull-down case.
							public void run(){
								
								int counter = 0;
								
								while(!isWebViewNearBottomNonUIThreadSafe(scaledThreshold, contentHeight) && counter < 20){
									// wait
									Tools.sleep(100);
									counter++;
								}
								
								
								if(isWebViewNearBottomNonUIThreadSafe(scaledThreshold, contentHeight)){
									synchronized (AbstractQeepActivity.this) {
										final String currentUrl = ConnectionService.get().getCurrentRenderedData().getPullUpToLoadUrl();
										final String loadingUrl = ConnectionService.get().getCurrentLoadingUrl();
										if(currentUrl != null && !currentUrl.equals(loadingUrl)){
											// The pull-up page is requested as a snippet, sending
											// a form post where "selected" names the "submit"
											// field and that field carries the url itself.
											final PostData postData = new PostData();
											postData.put("loadSnippet", "true");
											postData.put("selected", "submit");
											postData.put("submit", currentUrl);
											ConnectionService.get().load(currentUrl, null, null, true, false, postData, true);
										}
									}
								}
							}
						}).start();
						
					}
					
				}
				
				// Always consumes the scroll, whether or not a pull was started.
				return true;
				
			}
		}; 
		
		// The WebViewSwipeListener gets this detector so that the pull gestures are recognised on
		// the page's touch events.
		GestureDetector gestureDetector = new GestureDetector(AbstractQeepActivity.this, pullToLoadListener);
		
		webView.setOnTouchListener(new WebViewSwipeListener(this, gestureDetector));
		
		registerForContextMenu(webView);
	}

	/**
	 * Requests a url on a new thread so the network work stays off the caller's thread. With
	 * hideCurrentView, the visible WebView is first painted in the default background colour on
	 * the UI thread, unless the activity is finishing; the same flag is passed on to
	 * ConnectionService.load.
	 */
	public void connect(final String url, final byte[] outData, final boolean hideCurrentView){
		
		if(!isFinishing()){
			if(hideCurrentView){
				runOnUiThread(new Runnable() {
					public void run(){
						getWebView().setBackgroundColor(Color.parseColor("#" + AbstractQeepActivity.this.getDefaultBackgroundColor()));
					}
				});
			}
		}
		
		LOGGER.debug("lifecycle: connection is not alive");
		
		Runnable connectTask = new Runnable() {
			public void run() {
				ConnectionService.get().load(url, null, outData, hideCurrentView, false);
			}
		};
		new Thread(connectTask, "ConnectionTesterThread").start();
	}

	WebView webView;
	
	/**
	 * Swaps the roles of the two WebViews: the background one becomes the current one and the
	 * flipper moves to its next child, so this assumes the flipper holds exactly these two views.
	 * The status text, logo bar and its clickability are then updated from the current rendered
	 * data, which must not be null here.
	 */
	public void switchViews(){
		WebView temp = getBackgroundWebView();
		setBackgroundWebView(this.webView);
		this.webView = temp;
		getFlipper().showNext();
		RenderedData data = ConnectionService.get().getCurrentRenderedData();
		getTabControlInterface().setStatusText(
				data.getStatusText() != null ? data.getStatusText() : null,
				data.isShowLogo());
		getTabControlInterface().showLogoBar(data.isShowLogoBar());
		getTabControlInterface().setClickableLogoBar(data.isClickableLogoBar());
	}
	
	/**
	 * just call connect without any new data
	 */
	public void silentConnect(){
		LOGGER.debug("lifecycle: connection is not alive");
		
		Runnable connectTask = new Runnable() {
			public void run() {
				// Waits one second before checking, so a connection opened by a load already in
				// progress has time to come up; it only connects if none is alive by then.
				Tools.sleep(1000);
				if(!ConnectionService.get().isConnectionAlive()){
					ConnectionService.get().connect(null);
				}
			}
		};
		new Thread(connectTask, "SilentConnectionThread").start();
	}
	
	/**
	 * @return the webView
	 */
	public WebView getWebView() {
		return webView;
	}
	/**
	 * @param webView the webView to set
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	
	private WebView backgroundWebView;
	
	/**
	 * @return the backgroundWebView
	 */
	public WebView getBackgroundWebView() {
		return backgroundWebView;
	}
	
	/**
	 * @param backgroundWebView the backgroundWebView to set
	 */
	public void setBackgroundWebView(WebView backgroundWebView) {
		this.backgroundWebView = backgroundWebView;
	}
	
	private View contentView;
	
	/**
	 * @return the contentView
	 */
	public View getContentView() {
		return contentView;
	}
	
	/**
	 * @param contentView the contentView to set
	 */
	public void setContentViewRef(View contentView) {
		this.contentView = contentView;
	}
	
	/**
	 * Builds the menu from ConnectionService's context data, a comma-separated list whose first
	 * entry is the header and whose other entries are "label_url" pairs. For
	 * "Friends,Open_/im/a,Block_/im/b" the header is "Friends" and picking "Open" loads "/im/a".
	 * Entries that do not split into exactly two parts on "_" are skipped, and no menu is built
	 * when the data is null.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){

		super.onCreateContextMenu(menu, v, menuInfo);
		String extraData = ConnectionService.get().getContextData().getData();
		if (extraData != null) {
			String[] data = extraData.split(",");
			menu.setHeaderTitle(data[0]);
			for (int i = 1; i < data.length; i++) {
				String[] item = data[i].split("_");
				if(item.length == 2){
					final String[] itemFinal = item;
					MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, item[0]);
					menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
						public boolean onMenuItemClick(MenuItem item) {
							if(itemFinal.length == 2){
								// Returning false lets the normal menu item handling continue
								// after the load has been started.
								ConnectionService.get().load(itemFinal[1], null, null, false, true);
							}
							return false;
						}
					});
				}
			}
		}
	}
	
	/**
	 * @return the datePickerData
	 */
	public String getDatePickerData() {
		return datePickerData;
	}
	
	/**
	 * @param datePickerData the datePickerData to set
	 */
	public void setDatePickerData(String datePickerData) {
		this.datePickerData = datePickerData;
	}
	
	/**
	 * Writes the picked date (yyyy-MM-dd, null clears it) into the birth date field of the form.
	 */
	public void setDatePickerDialogData(String date) {
		setDatePickerData(date);
		ConnectionService.get().applyTextForTag("#birthdate", date == null ? "" : date);
	}
	
	public void setDatePickerDialogData(String month, String day, String year) {
		// Zero-pads month and day, so month "3", day "7", year "1990" give "1990-03-07"; a
		// non-numeric month or day throws NumberFormatException from parseInt.
		setDatePickerDialogData(String.format("%s-%02d-%02d", year, Integer.parseInt(month), Integer.parseInt(day)));
	}
	
	/**
	 * Writes both bounds into the page fields tagged "#ageMin" and "#ageMax" as given, without
	 * checking them.
	 */
	public void setAgeMinMax(String ageMin, String ageMax) {
		ConnectionService.get().applyTextForTag("#ageMin", ageMin);
		ConnectionService.get().applyTextForTag("#ageMax", ageMax);
	}
	
	public void showAlertDialog(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}
	
	/**
	 * Reconnects and reloads the page that was shown when the connection broke.
	 */
	public void recoverFromConnectionError() {
		RenderedData data = ConnectionService.get().getCurrentRenderedData();
		connectQeep(data != null ? data.getUrl() : null, false);
		// a page from the static cache opens no connection
		silentConnect();
	}
	
	/**
	 * Shuts the connection, as Back on the first page does.
	 */
	public void endLifeCycle() {
		// Closing runs on its own thread so that any network shutdown in ConnectionService.close
		// stays off the caller's thread.
		new Thread(new Runnable() {
			public void run() {
				ConnectionService.get().close();
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The Facebook helper must see every activity result so that pending share dialogs can
		// complete; errors are only logged.
		getUiHelper().onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
		    @Override
		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		    	LOGGER.error(String.format("Error: %s", error.toString()));
		    }

		    @Override
		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		    	LOGGER.debug("Success!");
		    }
		});
		
		// The Google+ login service is given the same result afterwards and picks out the requests
		// it started.
		GPlusLoginService.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens the Google account picker, limited to "com.google" accounts, only when no account name
	 * is stored under "androidGoogleAccountName"; the result comes back under the GET_USER_INFO
	 * ordinal. Any failure is logged and nothing else happens.
	 */
	public void requestUserInfo() {
		
		try {
			String gUserAccountName = Registry.get().get("androidGoogleAccountName", null);
			
			if(gUserAccountName == null){
				Intent intent = AccountPicker.newChooseAccountIntent(null, null, 
						new String[]{"com.google"}, false, null, null, null, null);
				startActivityForResult(intent, Actions.GET_USER_INFO.ordinal());
			}
		}
		catch (Exception e) {
			LOGGER.error("couldn't query user info: " + e, e);
		}
	}
	
	/**
	 * @return the current adview
	 */
	public View getCurrentAdView() {
		return currentAdView;
	}
	
	/**
	 * @param currentAdView the currentAdView to set
	 */
	public void setCurrentAdView(View currentAdView) {
		LOGGER.info("lifecycle: set adview");
		this.currentAdView = currentAdView;
	}
	
	/**
	 * The old options menu is only used below Ice Cream Sandwich, and then only when the current
	 * page asks for it; the current rendered data must not be null.
	 */
	protected boolean showOptionMenu(){
		RenderedData rd = ConnectionService.get().getCurrentRenderedData();
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && rd.isShowOptionMenu());
	}
	
	public Location getCurrentLocation() {
		return currentLocation;
	}
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}
	
	public CountDownTimer getCountdownTimer() {
		return countdownTimer;
	}
	public void setCountdownTimer(CountDownTimer countdownTimer) {
		this.countdownTimer = countdownTimer;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every activity built on this class runs in portrait only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The session callback is empty; the helper is still needed so that the lifecycle and
		// onActivityResult calls below can be forwarded to it.
		uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				
			}
		});
		
		// Any error restoring the Facebook state is swallowed so that the activity still starts.
		try{
			getUiHelper().onCreate(savedInstanceState);
		} catch(Throwable t){
			//do nothing
		}

		
		QeepApplication app = (QeepApplication)getApplication();
		
		// The app activation event is sent once per application state: the flag stored in
		// QeepApplication stops the other activities from sending it again.
		if(!"true".equals(app.getState(QeepApplication.SessionKeys.FB_EVENT_APP_ACTIVED.name()))){
			FacebookConnector facebookConnector = new FacebookConnector();
			facebookConnector.triggerAppEventAsync(getUiHelper(), "fb_mobile_activate_app");
			app.putState(QeepApplication.SessionKeys.FB_EVENT_APP_ACTIVED.name(), "true");
		}
		
		//speedup hardware
		if(FeatureConfig.isHardwareAccelerationEnable()){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,    
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);        
		}


		
		//initialize database
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			// Before Gingerbread the WebView database is prepared explicitly before any WebView is
			// created.
			Tools.initializeWebViewDatabase(AbstractQeepActivity.this);
		}
		
		// Registry and LocalStorage are initialised here because later steps such as the install
		// event and the ad setup read from them.
		Registry.init(this);
		
		LocalStorage.init(this);
		
		//start GA handler
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread so that the install tracking event does not hold up
				// onCreate.
				GoogleTagEventHandler.get().notifyEvent(AbstractQeepActivity.this, GoogleTagEventHandler.EventType.APP_INSTALL);
			}
		}).start();
		
	}
	
	@Override
	public void onNewIntent(Intent intent){
		LOGGER.info(LogTag.LIFECYCLE, "onNewIntent");
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the new one and not the one
		// the activity was started with.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		
		LOGGER.debug("lifecycle: resuming main activity");
		
		super.onResume();
		getUiHelper().onResume();
		
		playServicesAvailable = ((QeepApplication) getApplication()).isPlayServicesAvailable();
		
		//replace advertising, if play services got available in the meantime
		if (playServicesAvailable && admobAdView == null && moPubView != null) {
			// Play services became available while MoPub was shown: the MoPub banner is removed
			// and all ad fields are reset, so the next activateAdvertising call picks AdMob.
			removeCurrentAdvertising(true);
		}
		
		// Only an AdMob view is resumed here; it is then asked for a fresh ad with the current
		// targeting.
		if(getCurrentAdView() != null && getCurrentAdView() instanceof AdView){
			LOGGER.info("lifecycle: resume ad");
			((AdView)getCurrentAdView()).resume();
			initAdView();
		}
		
		// ConnectionService is initialised again on each resume with this activity, a pending
		// disconnect is cancelled, and the connection is marked as required.
		ConnectionService.init(this);
		ConnectionService.get().cancelDisconnect();
		ConnectionService.get().setConnectionRequired(true);
		
		if(mSSAPublisher != null){
			try{
				mSSAPublisher.onResume(AbstractQeepActivity.this);
			} catch(Exception e){
				Tools.sendException("(supersonic-resume)", e, null);
			}
		}
	}
	
	@Override
	protected void onPause() {
		
		LOGGER.debug("lifecycle: pausing main activity");
		
		super.onPause();
		getUiHelper().onPause();
		
		// Vibration started for a DarkVille fight page is stopped while the activity is not in
		// front.
		if(ConnectionService.get() != null && ConnectionService.get().getCurrentRenderedData() != null){
			if(ConnectionService.get().getCurrentRenderedData().isDarkVilleFightVibration()){
				ConnectionService.get().getVibrator().cancel();
			}
		}
		
		
		if(getCurrentAdView() != null && getCurrentAdView() instanceof AdView){
			LOGGER.info("lifecycle: pause ad");
			((AdView)getCurrentAdView()).pause();
		}
		
		if(mSSAPublisher != null){
			try{
				mSSAPublisher.onPause(AbstractQeepActivity.this);
			} catch(Exception e){
				Tools.sendException("(supersonic-pause)", e, null);
			}
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    try{
	    	getUiHelper().onSaveInstanceState(outState);
	    } catch(Throwable t){
	    	//do nothing
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getUiHelper().onDestroy();
		
		// Clean-up runs in this order: Facebook helper, the listener, the ad views, the Supersonic
		// publisher, then media. A failure in the last two steps is caught and logged or reported
		// without stopping the rest.
		if(activityEventListener != null){
			activityEventListener.onDestroy();
		}
		
		if(getCurrentAdView() != null && getCurrentAdView() instanceof AdView){
			LOGGER.info("lifecycle: destroy ad");
			((AdView)getCurrentAdView()).destroy();
		}
		
		if(moPubView != null){
			moPubView.destroy();
		}
		
		if(mSSAPublisher != null){
			try{
				mSSAPublisher.release(AbstractQeepActivity.this);
				mSSAPublisher = null;
			} catch(Exception e){
				Tools.sendException("(supersonic-destroy)", e, null);
			}
		}
		
		try{
			Tools.releaseMediaPlayer();
			CallerJavaScriptInterface.releaseSoundPool();
		} catch(Exception e){
			LOGGER.error("error during releasing media player: " + e, e);
		}
		
	}
	
	/**
	 * @return the flipper
	 */
	public ViewFlipper getFlipper() {
		return flipper;
	}

	/**
	 * @param flipper the flipper to set
	 */
	public void setFlipper(ViewFlipper flipper) {
		this.flipper = flipper;
	}
	
	/**
	 * The id is the ordinal of a DialogFactory.Type, as used by every showDialog call in this
	 * class; while the activity is finishing, the framework default is returned instead.
	 */
	@Override
	public Dialog onCreateDialog(int id){
		
		if(!isFinishing()){
			DialogFactory df = DialogFactory.get();
			return df.create(DialogFactory.Type.values()[id], this);
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Switches to the given webview, if it is not the current one.
	 * 
	 * @return true, if the views were switched
	 */
	final boolean activateWebView(WebView view){
		// Synchronised on the view, so two progress callbacks for the same WebView cannot both
		// switch. When the view is not already current, the views are swapped, the loading circle
		// is removed and the new page gets focus; returns false when it was already current.
		boolean switched = false;
		synchronized (view) {
			if(getWebView() != view){
				switchViews();
				switched = true;
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
				view.requestFocus();
			}
			return switched;
		}
	}
	
	/**
     * Call this method after initialized is done
     */
    protected void initializeBackend(){
    	//register singletons
    	LocalStorage.init(this);
		// ConnectionService and MediaGallery are bound to this activity, while LocalStorage is
		// initialised again as in onCreate.
		ConnectionService.init(AbstractQeepActivity.this);
		MediaGallery.init(AbstractQeepActivity.this);
    }
	
    /**
     * Store userAgent in Registry for standard user agent usage,
     * if it is not set yet.
     */
    protected void storeUserAgentInRegistry(WebView webView){
    	//set user agent
		if(webView.getSettings() != null &&	Registry.get().get("userAgent", null) == null){
			// Only the first WebView's user agent is stored; later calls leave an existing value
			// alone.
			Registry.get().set("userAgent", webView.getSettings().getUserAgentString());
		}
    }
	
    /**
     * Opens the url in InternalUrlViewActivity with the current default background colour, using a
     * fade transition.
     */
    public void displayUrlInInternalView(String url){
    	Intent intent = new Intent().setClass(AbstractQeepActivity.this, InternalUrlViewActivity.class);
    	intent.putExtra("url", url);
		intent.putExtra("backgroundColor", "#" + this.getDefaultBackgroundColor());
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    /**
     * Asks the launcher to add a home screen shortcut. The shortcut's intent uses NEW_TASK and
     * CLEAR_TOP so that tapping it brings up the given activity at the top of its task, not a
     * second copy on a stack.
     */
    public void installDesktopShortcut(Class<?> activityClass, int applicationNameResId, int iconResId){
    	Intent shortcutIntent = new Intent().setClassName(AbstractQeepActivity.this, activityClass.getName());
    	shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	Intent intent = new Intent();
    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getText(applicationNameResId));
    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(AbstractQeepActivity.this, iconResId));
    	intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    	sendBroadcast(intent);    	
    }	
	
	/**
	 * Creates at most one banner. With play services, AdMob is used; otherwise MoPub is used when
	 * the Registry fallback setting is "mopub", which is also the default. Nothing happens if a
	 * banner of either kind already exists. Errors are logged and reported, not thrown.
	 */
	public void activateAdvertising() {
		
		try {
			String fallback = Registry.get().get("androidAdmobAdFallback", "mopub");
			LOGGER.debug("fallback config for ad requests is: " + fallback);
	    	
	        if (playServicesAvailable && admobAdView == null && moPubView == null) {    	//init admob
				LOGGER.info("using admob for ad requests.");
				
				RelativeLayout.LayoutParams layoutParams;
			    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			    
			    // The six banner network classes are handed a static context before the AdMob view
			    // is created, because AdMob mediation may load them.
			    BuzzcityAdBanner.initStaticContext(AbstractQeepActivity.this);
			    NexageAdBannerAPILevel8.initStaticContext(AbstractQeepActivity.this);
			    SmaatoAdBanner.initStaticContext(AbstractQeepActivity.this);
			    AppiaAdBanner.initStaticContext(AbstractQeepActivity.this);
			    InneractiveAdBanner.initStaticContext(AbstractQeepActivity.this);
			    MojivaAdBanner.initStaticContext(AbstractQeepActivity.this);
			    
			    admobAdView = new AdView(this);			    
			    admobAdView.setAdSize(AdSize.BANNER);	       
			    admobAdView.setAdUnitId(getString(R.string.abmob_mediation_id));
			    AdmobBannerAdListener listener = new AdmobBannerAdListener(AbstractQeepActivity.this, admobAdView);
			    admobAdView.setAdListener(listener);
			    
			    int backgroundColor = Color.parseColor("#" + getDefaultBackgroundColor());
			    
			    // For the default background "ebffb9", the ad view and the layout use "e7ff9d";
			    // every other colour is used as it is.
			    if(getDefaultBackgroundColor().equalsIgnoreCase("ebffb9")){
			    	backgroundColor =  Color.parseColor("#e7ff9d");
			    }
			    admobAdView.setBackgroundColor(backgroundColor);
			    getAdLayout().addView(admobAdView, layoutParams);
			    getAdLayout().setBackgroundColor(backgroundColor);
					    
			    this.setCurrentAdView(admobAdView);
					    
			    // request ad
			    initAdView();
			} else if("mopub".equals(fallback) && moPubView == null && admobAdView == null){
				//if no play services are available, show mopub instead
				//init moPubView
				LOGGER.info("using mopub for ad requests.");
				RelativeLayout.LayoutParams layoutParams;
			    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			    
			    int backgroundColor = Color.parseColor("#" + getDefaultBackgroundColor());
			    
			    if(getDefaultBackgroundColor().equalsIgnoreCase("ebffb9")){
			    	backgroundColor =  Color.parseColor("#e7ff9d");
			    }
			    
			    // AdViewFactory builds the MoPub view; it is coloured and added to the ad layout
			    // the same way as the AdMob one.
			    AdViewFactory factory = new AdViewFactory(this);
			    moPubView = factory.createMoPubAdView();
				moPubView.setBackgroundColor(backgroundColor);
				getAdLayout().addView(moPubView, layoutParams);
				getAdLayout().setBackgroundColor(backgroundColor);

				this.setCurrentAdView(moPubView);
				// request ad
			    initAdView();
			}
		} 
		
		catch(Exception ex){
			LOGGER.error(ex.toString(), ex);
			Tools.sendException("(error initializing advertising)", ex, null);
		}
	}

	/**
	 * Starts an ad request for whichever banner exists, AdMob first, using the stored gender, age
	 * and last known location for targeting; with neither banner it does nothing.
	 */
	private void initAdView() {
		if (admobAdView != null) {
			AdRequest.Builder builder = new AdRequest.Builder();
		    
			String gender = Registry.get().get("gender", null);
			if(gender != null){
				// "M" maps to male; any other stored value maps to female.
				builder.setGender("M".equals(gender) ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE );
			}
			
			String age = Registry.get().get("age", null);
			if(age != null){
				Calendar cal = Calendar.getInstance();
				// The birthday is derived from the age as today minus that many years: age "25"
				// gives the current date 25 years back. A non-numeric age throws
				// NumberFormatException.
				cal.add(Calendar.YEAR, -1 * Integer.valueOf(age));
				builder.setBirthday(cal.getTime());
			}
			
			if (getCurrentLocation() != null) {
				builder.setLocation(getCurrentLocation());
			}
		    admobAdView.loadAd(builder.build());
			
		} else if(moPubView != null){
			
			// Builds MoPub keywords: age 25 and gender "M" give "m_age:25,m_gender:m"; with only
			// an age the keyword keeps its trailing comma, as in "m_age:25,".
			String customKeywords = null;
			
			String age = Registry.get().get("age", null);
			if(age != null){
				customKeywords = "m_age:" + Integer.valueOf(age) + ",";
			}
			
			String gender = Registry.get().get("gender", null);
			if(gender != null){
				if(customKeywords == null){
					customKeywords = "m_gender:" + gender.toLowerCase();
				} else {
					customKeywords += "m_gender:" + gender.toLowerCase();
				}
			}
			
			if(customKeywords != null){
				moPubView.setKeywords(customKeywords);
			}
			
			if (getCurrentLocation() != null) {
				moPubView.setLocation(getCurrentLocation());
			}
			moPubView.setBannerAdListener(new MoPubBannerAdListener(AbstractQeepActivity.this));
			moPubView.loadAd();		
		}
	}
	
	/**
	 * @return true, if the view is visible
	 */
	public boolean isAdVisible(){
		
		// Reads the visibility of getAdLayout, so it needs a subclass that returns a non-null
		// layout.
		return getAdLayout().getVisibility() == View.VISIBLE;
	}
	/**
	 * show or hide the ad layout, if an ad is active
	 */
	public void setAdVisible(boolean visible) {
		
		// While suppressed, only hiding is allowed; a request to show is ignored.
		if (suppressBannerAd && visible){
			return;
		}
		
		// Acts only when the requested state differs from the current one. Showing also needs the
		// banner's listener to report a loaded ad, or the layout stays GONE.
		if(visible != (getAdLayout().getVisibility() == View.VISIBLE)){
			if (admobAdView != null) {
				
				boolean currentAdActive = false;
				if (getCurrentAdView() != null) {
					// Assumes the current ad view is the AdMob view with an AdmobBannerAdListener
					// attached, which activateAdvertising sets up.
					currentAdActive = ((AdmobBannerAdListener)((AdView)getCurrentAdView()).getAdListener()).isAdActive();
				}
				
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("ads: setVisible: " + visible + ", adAvailable: " + currentAdActive);
				}
				
				getAdLayout().setVisibility((visible && currentAdActive) ? View.VISIBLE : View.GONE);
			} else if (moPubView != null) {
				boolean isAdActive = ((MoPubBannerAdListener) moPubView.getBannerAdListener()).isAdActive();
				getAdLayout().setVisibility((visible && isAdActive) ? View.VISIBLE : View.GONE);
			}
		}
		
	}
	
	/**
	 * Colours the banner and its container separately; it does nothing without a current ad view
	 * or an ad layout.
	 */
	public void setAdvertisingBackgroundColor(int adLayoutBackgroundColor, int adContainerBackgroundColor) {
		if(getCurrentAdView() != null){
			if(getAdLayout() != null){
				getCurrentAdView().setBackgroundColor(adLayoutBackgroundColor);
				getAdLayout().setBackgroundColor(adContainerBackgroundColor);
			}
		}
	}
	
	/**
	 * Suppress the banner ad.
	 */
	public void suppressBannerAd() {
		suppressBannerAd = true;
		setAdVisible(false);		
	}

	/**
	 * Enable the banner ad.
	 */
	public void allowBannerAd(){
		// Clears the suppression, tries to show the layout and then asks for a new ad if the AdMob
		// layout or view is still not visible.
		suppressBannerAd = false;
		setAdVisible(true);
		refreshAdDisplayIfNeeded();
	}
	
	/**
	 * Request a new ad if the ad or its layout is invisible
	 */
	public void refreshAdDisplayIfNeeded(){
		// Only AdMob banners are refreshed here; a MoPub banner is left to its own refresh.
		if (admobAdView != null && (getAdLayout().getVisibility() != View.VISIBLE || admobAdView.getVisibility() != View.VISIBLE)) { 
			initAdView();
		}
	}
	
	/**
	 * Returns null in this class; removeCurrentAdvertising and setAdvertisingBackgroundColor check
	 * for null, while the other ad methods call it without a check.
	 */
	public ViewGroup getAdLayout(){
		return null;
	}
	
	/**
	 * Stores the location for later ad targeting and passes it to ConnectionService when one
	 * exists.
	 */
	public void onLocationChanged(Location location){
		//write new location to ConnectionService
		setCurrentLocation(location);
		ConnectionService connectionService = ConnectionService.get();
		if (connectionService != null) {
			connectionService.updateLocation(location);
		}
	}
	public void updateSendingUIs(){
		// dummy
	}
	
	public void updateChatSendButton(boolean enabled){
		// dummy
	}
	
	/**
	 * set new background webview and add it to the viewflipper
	 * 
	 * @param backgroundColor - the background color of the new webview
	 * @return the webview 
	 */
	public WebView addNewBackgroundWebView(int backgroundColor){
		// Replaces the old background WebView with a new one that starts INVISIBLE, so a page
		// loading into it cannot show through the flipper.
		getFlipper().removeView(getBackgroundWebView());
		final WebView backgroundWebview = new WebView(this) {
			@Override
			public void invalidate() {
				super.invalidate();
				
				// Once the hidden view redraws, it is made visible 50 ms later on the UI thread,
				// so it is ready by the time switchViews flips to it.
				if(getVisibility() == View.INVISIBLE){
					new Thread(new Runnable() {
						@Override
						public void run() {
							Tools.sleep(50);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setVisibility(View.VISIBLE);
								}
							});
						}
					}).start();
				}
			}
		};
		
		initWebView(backgroundWebview, backgroundColor);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.FILL);
		
		backgroundWebview.setLayoutParams(lp);
		setBackgroundWebView(backgroundWebview);
		getFlipper().addView(backgroundWebview, lp);
		
		backgroundWebview.setVisibility(View.INVISIBLE);
		
		// From KitKat on, the navigation is repainted after a WebView has been added to the
		// flipper.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getTabControlInterface().repaintNavigation();
		}
		
		return backgroundWebview;
		
	}
	
	/**
	 * Brings back the most recently saved form WebView: it is popped from ConnectionService's
	 * stack, added to the flipper if it is not there yet, shown, and made current. The flipper is
	 * treated as holding two children, the other index becoming the background view. The stack
	 * must not be empty.
	 */
	public void showSavedFormWebview() {
		getFlipper().removeView(getBackgroundWebView());
		
		WebView webview = ConnectionService.get().getLastSavedFormWebview().pop();
		webview.setPadding(0, 0, 0, 0);
		
		int displayed = isWebviewInFlipper(webview, getFlipper());
		if(displayed == -1) {
			getFlipper().addView(webview);
			displayed = isWebviewInFlipper(webview, getFlipper());
		}

		getFlipper().setDisplayedChild(displayed);
		AbstractQeepActivity.this.setWebView(webview);
		// With two children, index 0 shown means the background is 1 and the other way round.
		int background = displayed == 0 ? 1 : 0;
		setBackgroundWebView((WebView) getFlipper().getChildAt(background));
		
		RenderedData data = ConnectionService.get().getCurrentRenderedData();
		getTabControlInterface().setStatusText(
				data.getStatusText() != null ? data.getStatusText() : null,
				data.isShowLogo());
	}
	
	/**
	 * Replaces a WebView that is in the flipper with a freshly initialised one, shows it and makes
	 * it current; a view not found in the flipper leaves everything unchanged.
	 */
	public void recreateWebView(WebView originWebView, int backgroundColor) {
		ViewFlipper flipper = getFlipper();
		int displayed = this.isWebviewInFlipper(originWebView, flipper);
		
		if(displayed != -1) {
			flipper.removeView(originWebView);
			WebView webview = new WebView(this);
			webview.setPadding(0, 0, 0, 0);
			initWebView(webview, backgroundColor);
			
			flipper.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			displayed = isWebviewInFlipper(webview, flipper);
			flipper.setDisplayedChild(displayed);
			
			AbstractQeepActivity.this.setWebView(webview);

			int background = displayed == 0 ? 1 : 0;
			setBackgroundWebView((WebView) flipper.getChildAt(background));
		}
	}
	
	/**
	 * Returns the child index of the WebView in the flipper, or -1 when it is not a child.
	 */
	private int isWebviewInFlipper(WebView webView, ViewFlipper flipper) {
		for(int i=0; i<flipper.getChildCount(); i++) {
			View child = flipper.getChildAt(i);
			if(child.equals(webView)) return i;
		}
		return -1;
	}
	
	/**
	 * Detaches the banner from the ad layout. With reset, all ad references are also cleared, so
	 * activateAdvertising will create a new banner; without reset they are kept.
	 */
	public void removeCurrentAdvertising(boolean reset) {
		if(getCurrentAdView() != null && getAdLayout() != null){
			getAdLayout().removeView(getCurrentAdView());
			if(reset){
				setCurrentAdView(null);
				admobAdView = null;
				moPubView = null;
			}
		}
	}
	
	public void qeepIconOnclick(View v) {
		// In the social games variant, the leave dialog is shown until the Registry flag
		// "leaveSocialGamesOnce" is set; after that, or in other variants, the game main page
		// opens directly.
		if(!Registry.get().getBoolean("leaveSocialGamesOnce", false) && Tools.isSocialGames(AbstractQeepActivity.this)){
			showDialog(DialogFactory.Type.LEAVE_SOCIAL_GAMES_DIALOG.ordinal());
		} else {
			loadGameMain();
		}
	}
	
	/**
	 * Opens the game main page in the main activity and finishes this one.
	 */
	public void loadGameMain() {
		// Starts the main activity at "/im/gameMain" without the intro animation and finishes this
		// one, so Back does not return here.
		Intent intent = new Intent().setClassName(AbstractQeepActivity.this, Tools.getMainActivityClassName(this));
		intent.putExtra("url", "/im/gameMain");
		intent.putExtra(BundleKey.introAnimation.name(), "false");
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}
	
	/**
	 * @return the textView
	 */
	public TextView getTextView() {
		return textView;
	}
	
	/**
	 * @param textView the textView to set
	 */
	protected void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	/**
	 * @return the statusbarLayout
	 */
	public LinearLayout getStatusbarLayout() {
		return statusbarLayout;
	}
	
	/**
	 * @param statusbarLayout the statusbarLayout to set
	 */
	protected void setStatusbarLayout(LinearLayout statusbarLayout) {
		this.statusbarLayout = statusbarLayout;
	}
	
	/**
	 * @return the logoView
	 */
	public ImageView getLogoView() {
		return logoView;
	}
	
	/**
	 * @param logoView the logoView to set
	 */
	protected void setLogoView(ImageView logoView) {
		this.logoView = logoView;
	}
	
	/**
	 * @param url - the url
	 */
	protected void handleUrl(String url){
		// Hands the url to ConnectionService's shortcut handling.
		ConnectionService.get().loadShortCutUrl(url);
	}
	
	/**
	 * Compares positions the caller passes in or that views keep, without touching layout, which
	 * is why the pull-up thread can call it. Near the bottom means scrollY is at least
	 * contentHeight - viewHeight - threshold: with content 2000, view 800 and threshold 100, that
	 * is 1100 before KitKat and 1095 from KitKat on.
	 */
	public boolean isWebViewNearBottomNonUIThreadSafe(double threshold, int contentHeight){
		int currentY = getWebView().getScrollY();
		int viewHeight = getWebView().getHeight();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// tolerate 5 more pixels for API >= 19
			return currentY >= (contentHeight - 5) - viewHeight - threshold;
		} else {
			return currentY >= contentHeight - viewHeight - threshold;
		}
	}
	
	/**
	 * Check if the used WebView is near to bottom.
	 * 
	 * This method should only be called in the UI thread.
	 * 
	 * @param threshold to tolerate
	 * @return the result
	 */
	public boolean isWebViewNearBottom(double threshold) {
		// The content height is scaled to pixels here on the UI thread and then checked as above.
		int contentHeight = (int) (getWebView().getContentHeight() * getWebView().getScale());
		return isWebViewNearBottomNonUIThreadSafe(threshold, contentHeight);
	}
	
	private void fireIntentForClass(final String clazzName, final RenderedData data){
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent().setClassName(AbstractQeepActivity.this, clazzName);
				// The page's rendered data goes to the new activity as the "nextPage" extra, and
				// the transition is a fade.
				intent.putExtra("nextPage", data);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Redirects to the activity of the layout of the given data.
	 * 
	 * @param data to check
	 * @return true, if a redirect was handled
	 */
	public boolean handleIntentRedirect(RenderedData data){
		
		// Each layout type has its own activity. When the current activity already has that
		// layout, false is returned and the caller renders the page itself. Otherwise the matching
		// activity is started with the data and the loading circle is removed. Unknown types also
		// return false.
		if (data.getLayoutType() == LayoutType.DARKVILLE) {
			if(getCurrentLayout() != LayoutType.DARKVILLE){
				fireIntentForClass("com.teltetia.qeep.client.android.metaapp.DarkVilleActivity", data);
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
			} else {
				return false;
			}
		} 
		
		else if (data.getLayoutType() == LayoutType.AREAEIGHT) {
			if(getCurrentLayout() != LayoutType.AREAEIGHT){
				fireIntentForClass("com.teltetia.qeep.client.android.metaapp.AreaEightActivity", data);
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
			} else {
				return false;
			}
		} 
		
		else if (data.getLayoutType() == LayoutType.DRAGONTALE) {
			if(getCurrentLayout() != LayoutType.DRAGONTALE){
				fireIntentForClass("com.teltetia.qeep.client.android.metaapp.DragonTaleActivity", data);
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
			} else {
				return false;
			}
		} 
		
		else if (data.getLayoutType() == LayoutType.CHAT){
			if(getCurrentLayout() != LayoutType.CHAT){
				fireIntentForClass("com.teltetia.qeep.client.android.metaapp.ChatActivity", data);
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
			} else {
				return false;
			}
		} 
		
		else if (data.getLayoutType() == LayoutType.QEEP_STANDARD) {
			
			if(getCurrentLayout() != LayoutType.QEEP_STANDARD){
				fireIntentForClass(Tools.getMainActivityClassName(this), data);
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
			} else {
				return false;
			}
		} else if (data.getLayoutType() == LayoutType.QEEP_GAME) {
			if (getCurrentLayout() != LayoutType.QEEP_GAME) {
				fireIntentForClass("com.teltetia.qeep.client.android.metaapp.QeepGameActivity", data);
				removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
			} else {
				return false;
			}
		} else if (data.getLayoutType() == LayoutType.OPENSOCIAL) {
			// Outside the chat activity, the current page is cleared and redrawn before the open
			// social page is shown.
			if(!getClass().getName().endsWith("ChatActivity")){
				ConnectionService.get().clearCurrentRenderedDataContent();
				ConnectionService.get().updateGui(ConnectionService.get().getCurrentRenderedData(), false, false, false);
			}
			// Open social pages always open in the internal url view and count as handled,
			// whatever the current layout.
			displayUrlInInternalView(data.getOpenSocialUrl());
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Lets other objects hook into this activity's destruction; only one listener is kept.
	 */
	public interface ActivityEventListener {
		void onDestroy();
	}
	
	public void setActivityEventListener(ActivityEventListener activityEventListener) {
		this.activityEventListener = activityEventListener;
	}
	
	/**
	 * @return the uiHelper
	 */
	public UiLifecycleHelper getUiHelper() {
		// Null until onCreate has run, and the lifecycle callbacks call it without a check.
		return uiHelper;
	}
}
