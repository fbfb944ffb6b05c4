/*
 * Decides what every link in the app's WebView does. Mail, map, phone, http and exit links go to
 * external apps; app-prefixed or relative paths become internal actions such as ConnectionService
 * loads, going back, exiting, offer walls or the settings dialog. Loads run on new threads and
 * post their UI work back with runOnUiThread. onPageFinished completes each page's UI work, and
 * SSL errors always cancel the load.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Process;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetia.qeep.client.android.lib.ads.SuperSonicManager;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.supersonicads.sdk.SSAFactory;

import java.util.regex.Matcher;

public class QeepWebViewClient extends WebViewClient {
   final AbstractQeepActivity activity;

   public QeepWebViewClient(AbstractQeepActivity activity) {
      this.activity = activity;
   }

   /**
    * Always returns true, so the WebView never loads a URL by itself and the branches below do all
    * the navigation.
    */
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      AbstractQeepActivity.LOGGER.debug("handling url " + url);
      if(!url.startsWith("mailto:") && !url.startsWith("geo:0,0?q=") && !url.startsWith("tel:")) {
         // The app's two prefixes are cut off by their exact lengths, 16 and 23 characters, which
         // leaves a path for the checks below.
         if(url.startsWith("qeep://qeep.mobi")) {
            url = url.substring(16);
         } else if(url.startsWith("app://community.example")) {
            url = url.substring(23);
         }

         // remove the query part for KitKat
         Matcher matcher = AbstractQeepActivity.KITKAT_PARAMS_PATTERN.matcher(url);
         // On KitKat and later, the text captured by group 1 of KITKAT_PARAMS_PATTERN is removed
         // together with its leading question mark before any routing.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && matcher.find()) {
            url = url.replaceAll("\\?" + matcher.group(1), "");
         }

         if(!url.startsWith("http://") && !url.startsWith("exit://")) {
            if(url.startsWith("int-http://")) {
               this.activity.displayUrlInInternalView(url.substring(4));
            } else if("/".equals(url)) {
               (new Thread(new Runnable() {
                  public void run() {
                     // A root path starts a five-second watchdog: if the page is below 100 percent
                     // progress by then, loading stops and the bundled connection error page is
                     // shown.
                     Tools.sleep(5000L);
                     activity.runOnUiThread(new Runnable() {
                        public void run() {
                           if(activity.getWebView().getProgress() < 100) {
                              activity.getWebView().stopLoading();
                              if(activity.getDefaultBackgroundColor().equalsIgnoreCase("02142A")) {
                                 activity.getWebView().setBackgroundColor(Color.parseColor("#02142A"));
                              }

                              activity.getWebView().loadUrl("file:///android_asset/connection_error.html");
                           }
                        }
                     });
                  }
               })).start();
            } else if(url.contains("/im/goBack")) {
               if(ConnectionService.get().canGoBack()) {
                  ConnectionService.get().goBack();
               }
            } else if(url.startsWith("/im/postdata")) {
               // A path starting with /im/postdata only hides the soft keyboard, and this branch
               // sends no request.
               InputMethodManager inputMethodManager = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
               inputMethodManager.hideSoftInputFromWindow(this.activity.getContentView().getWindowToken(), 0);
            } else if(!url.contains("/im") && !url.contains("/file") && !url.contains("/navigation") && (url.contains("/") || url.endsWith(".jcl"))) {
               // This group takes paths without /im, /file or /navigation that contain a slash or
               // end in .jcl; /client/exit kills the app's own process and then calls finish.
               if(url.equals("/client/exit")) {
                  Process.killProcess(Process.myPid());
                  this.activity.finish();
               } else if(url.endsWith(".jcl")) {
                  final String jclUrl;
                  // The leading slash is dropped so the .jcl name resolves against the directory
                  // of the page now shown.
                  if(url.startsWith("/")) {
                     jclUrl = url.substring(1);
                  } else {
                     jclUrl = url;
                  }

                  String currentUrl = ConnectionService.get().getCurrentRenderedData().getUrl();
                  // Keeps everything up to and including the last slash: a current URL ending in
                  // x/y/page gives x/y/, so game.jcl is loaded as x/y/game.jcl.
                  final String basePath = currentUrl.substring(0, currentUrl.lastIndexOf("/") + 1);
                  (new Thread(new Runnable() {
                     public void run() {
                        ConnectionService.get().load(basePath + jclUrl, null, null, false, false);
                     }
                  })).start();
               } else if(!url.startsWith("tapjoy://")) {
                  if(url.startsWith("sponsorpay://")) {
                     try {
                        if(!this.activity.sponsorPayInit) {
                           SponsorPay.start(String.valueOf(Tools.getPropertyFromMetaDataAsInt(this.activity, "SPONSORPAY_ID")), url.substring(13), Tools.getPropertyFromMetaData(this.activity, "SPONSORPAY_SECRET_KEY"), this.activity);
                           this.activity.sponsorPayInit = true;
                        }

                        this.activity.startActivity(SponsorPayPublisher.getIntentForOfferWallActivity(this.activity.getApplicationContext(), true));
                     } catch (RuntimeException e) {
                        AbstractQeepActivity.LOGGER.error("SponsorPay SDK Exception: " + e, e);
                     }
                  } else if(url.startsWith("supersonic://")) {
                     // The Supersonic publisher is created on first use and kept on the activity;
                     // if creation throws, the error is reported and logged, and no wall is shown.
                     if(this.activity.mSSAPublisher == null) {
                        try {
                           this.activity.mSSAPublisher = SSAFactory.getPublisherInstance(this.activity);
                        } catch (Exception e) {
                           Tools.sendException("cannot open supersonic offerwall", e, "");
                           AbstractQeepActivity.LOGGER.error("cannot open supersonic offerwall", e);
                        }
                     }

                     if(this.activity.mSSAPublisher != null) {
                        String productName = url.substring("supersonic://".length());
                        (new SuperSonicManager()).showSuperSonicWall(this.activity.mSSAPublisher, this.activity, productName);
                     }
                  } else if(url.startsWith("market://")) {
                     Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                     this.activity.startActivity(marketIntent);
                  } else if(url.startsWith("settings://")) {
                     this.activity.showSettingsDialog();
                  }
               }
            } else if(!"/im/postdata".equals(url) || ConnectionService.get().getPostData().hasData()) {
               // Any other path is loaded by ConnectionService on a new thread, after the loading
               // dialog has been posted to the UI thread.
               final String loadUrl = url;
               (new Thread(new Runnable() {
                  public void run() {
                     activity.runOnUiThread(new Runnable() {
                        public void run() {
                           activity.showDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
                        }
                     });
                     String loadUrlQueryParam = null;
                     if(activity.getCurrentLayout() == LayoutType.CHAT) {
                        loadUrlQueryParam = "fromLayout=" + activity.getCurrentLayout().name();
                     }

                     ConnectionService.get().load(loadUrl, loadUrlQueryParam, null, true, false);
                  }
               })).start();
            }
         } else {
            Intent externalViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("exit://", "http://")));
            this.activity.startActivity(externalViewIntent);
         }
      } else {
         this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }

      return true;
   }

   /**
    * Runs after each page load. Pages whose URL starts with /clearPage skip view activation,
    * scroll restore and dialog removal, but the vibration check, the navigation repaint and the
    * swipe flag reset still run.
    */
   public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if(url == null || !url.startsWith("/clearPage")) {
         if(this.activity.activateWebView(view)) {
            ConnectionService.get().showSwipeIfNecessary();
         }

         // When the new page is at the top but ConnectionService holds a scroll offset above 0,
         // mimicScrolly is posted to the UI thread from a new thread.
         if(view.getScrollY() == 0 && ConnectionService.get().getScrollY() > 0) {
            (new Thread(new Runnable() {
               public void run() {
                  activity.runOnUiThread(new Runnable() {
                     public void run() {
                        ConnectionService.get().mimicScrolly();
                     }
                  });
               }
            })).start();
         }

         // The loading circle shown before a load stays open until a page that is not a clear page
         // has finished.
         this.activity.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
      }

      // Vibrates on a new thread with the pattern wait 800 ms, on 100, off 400, on 100, played
      // once because the repeat index is -1.
      if(ConnectionService.get().getCurrentRenderedData().isDarkVilleFightVibration()) {
         final Vibrator vibrator = ConnectionService.get().getVibrator();
         (new Thread(new Runnable() {
            public void run() {
               vibrator.vibrate(new long[]{800L, 100L, 400L, 100L}, -1);
            }
         })).start();
      }

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         this.activity.getTabControlInterface().repaintNavigation();
      }

      // Reset after every page, so the flag that WebViewSwipeListener sets covers only one load.
      ConnectionService.get().setLastViewSwiped(false);
   }

   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      super.onReceivedSslError(view, handler, error);
      // Every SSL error is logged and the load is cancelled, so such a page is never shown.
      AbstractQeepActivity.LOGGER.error("received ssl error: " + error.toString());
      handler.cancel();
   }
}
