/*
 * A touch listener for the main WebView that passes events to a gesture detector and turns
 * horizontal swipes into navigation, using the targets in the current page's data. A right swipe
 * goes back or loads a shortcut URL. A left swipe goes back or flips to the background WebView and
 * loads the target into it on a new thread.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.utils.SwipeDetectorAdapter;

class WebViewSwipeListener extends SwipeDetectorAdapter {
   final AbstractQeepActivity activity;
   final GestureDetector gestureDetector;

   WebViewSwipeListener(AbstractQeepActivity activity, GestureDetector gestureDetector) {
      this.activity = activity;
      this.gestureDetector = gestureDetector;
   }

   public boolean onTouch(View view, MotionEvent event) {
      // Every event goes to the gesture detector first; the adapter's own onTouch then supplies
      // the return value.
      this.gestureDetector.onTouchEvent(event);
      switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_UP:
            if(!view.hasFocus()) {
               view.requestFocus();
               view.invalidate();
            }
            break;
         case MotionEvent.ACTION_MOVE:
            // webview is near bottom --> hide notification
            if(this.activity.getCurrentLayout() == LayoutType.CHAT && this.activity.isWebViewNearBottom(0.0D)) {
               this.activity.hideNewMessageHint();
            }
            break;
         default:
            break;
      }
      return super.onTouch(view, event);
   }

   public boolean onLeftToRightSwipe() {
      super.onLeftToRightSwipe();
      final String swipeRightUrl = ConnectionService.get().getCurrentRenderedData().getSwipeRightUrl();
      if(swipeRightUrl != null) {
         // Both swipes set ignoreWebviewHistory before navigating; a /im/goBack target acts only
         // when there is history, and otherwise the swipe does nothing.
         ConnectionService.get().setIgnoreWebviewHistory(true);
         if(swipeRightUrl.contains("/im/goBack")) {
            if(ConnectionService.get().canGoBack()) {
               ConnectionService.get().setLastViewSwiped(true);
               ConnectionService.get().goBack();
            }
         } else {
            // lastViewSwiped is set before the load and cleared again by
            // QeepWebViewClient.onPageFinished.
            ConnectionService.get().setLastViewSwiped(true);
            ConnectionService.get().loadShortCutUrl(swipeRightUrl);
         }
      }

      // Returns false for every swipe, whatever was done.
      return false;
   }

   public boolean onRightToLeftSwipe() {
      super.onRightToLeftSwipe();
      final String swipeLeftUrl = ConnectionService.get().getCurrentRenderedData().getSwipeLeftUrl();
      if(swipeLeftUrl != null) {
         ConnectionService.get().setIgnoreWebviewHistory(true);
         if(swipeLeftUrl.contains("/im/goBack")) {
            if(ConnectionService.get().canGoBack()) {
               ConnectionService.get().setLastViewSwiped(true);
               ConnectionService.get().goBack();
            }
         } else {
            // The two WebViews swap roles: the background one becomes current and is cleared, the
            // old one moves to the background, and the flipper slides left to the next child
            // before the page loads.
            WebView backgroundWebView = this.activity.getBackgroundWebView();
            this.activity.setBackgroundWebView(this.activity.webView);
            this.activity.webView = backgroundWebView;
            this.activity.webView.clearView();
            this.activity.getFlipper().setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_left));
            this.activity.getFlipper().showNext();
            (new Thread(new Runnable() {
               public void run() {
                  // The page arrives in the WebView just swapped in; unlike the right swipe, this
                  // path does not set lastViewSwiped.
                  ConnectionService.get().load(swipeLeftUrl, null, null, true, true);
               }
            })).start();
         }
      }

      return false;
   }
}
