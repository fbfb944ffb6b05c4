package com.teltetia.qeep.client.android.lib.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;

/**
 * for displaying url in Android WebView
 */
public class InternalUrlViewActivity extends Activity {


	static final Logger LOGGER = new Logger(InternalUrlViewActivity.class);

	private WebView contentView;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		WebView webView = new WebView(this);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);  
		webView.getSettings().setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.setInitialScale(100);
		}
		webView.getSettings().setDatabasePath(getApplication().getApplicationInfo().dataDir + "/databases/");
		// The Intent must carry a backgroundColor extra that Color.parseColor accepts, such as
		// "#FFFFFF". Missing extras or an unparsable value throws here and aborts onCreate.
		webView.setBackgroundColor(Color.parseColor((String) getIntent().getExtras().get("backgroundColor")));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
		});

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		String cachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(cachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean consumed = false;

				if (url.startsWith("qeep://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					intent.setClassName(InternalUrlViewActivity.this, Tools.getMainActivityClassName(InternalUrlViewActivity.this));
					startActivity(intent);
					finish();

					consumed = true;
				}

				return consumed;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				LOGGER.error("received ssl error: " + error.toString());
				// Cancelling refuses the page whose certificate failed, so the load stops rather
				// than going on.
				handler.cancel();
			}

		});
		// Returning false leaves every touch to the WebView's own handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		// Kept in a field so that onNewIntent and onKeyDown act on the same view created here.
		contentView = webView;
		loadUrl(getIntent(), contentView);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadUrl(intent, contentView);
	}

	private void loadUrl(Intent intent, WebView webView) {
		// Reads the url extra. As with the background colour, the Intent must have extras or this
		// line throws.
		String url = (String) intent.getExtras().get(BundleKey.url.name());

		LOGGER.debug("loading url: " + url);
		// Runs on every load, so a new Intent re-attaches the same WebView before it loads the new
		// address.
		setContentView(webView);
		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (contentView.canGoBack()) {
				contentView.goBack();
			} else {
				ConnectionService.get().load("/im/openSocialWelcomeBack", null, null, false, false);
				finish();
			}
			// Back is always reported as handled, so the default Activity back behaviour never
			// runs.
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Sets fade-in and fade-out as the transition for the activity change that caused this
		// pause.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

}
