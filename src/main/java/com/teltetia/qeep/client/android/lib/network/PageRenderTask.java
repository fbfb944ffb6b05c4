/*
 * Applies one rendered page to the screen, reading and changing the state of its ConnectionService
 * and that service's activity context. It first decides whether a back step can reveal a saved
 * form WebView, or whether the visible form view must be saved. It then updates the tabs, the chat
 * bar, the background and advertising colours, and the WebViews when fading. Next it loads the
 * HTML or reveals the saved form, and last it picks the ad mode. It touches views throughout, so
 * Android requires it to run on the UI thread. The order matters: currentWebView must be chosen
 * before content is loaded into it.
 */
package com.teltetia.qeep.client.android.lib.network;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

/**
 * {@link Runnable} to render the new page.
 */
class PageRenderTask implements Runnable {
    final ConnectionService connectionService;
    /**
     * When true, the page goes into a newly added background WebView, not the visible one, unless
     * a saved form is being restored.
     */
    final boolean fade;
    final RenderedData page;
    /**
     * True for a back navigation; it allows restoring a saved form view and stops the current one
     * from being saved.
     */
    final boolean isBack;
    /**
     * Set for a back step to a fixed back URL; it prevents restoring the saved form view.
     */
    final boolean isFixedBack;
    /**
     * Allows this render to switch tab visibility and to select the page's tab.
     */
    final boolean setTab;

    PageRenderTask(ConnectionService connectionService, RenderedData page, boolean isBack, boolean isFixedBack, boolean setTab, boolean fade) {
        this.connectionService = connectionService;
        this.page = page;
        this.isBack = isBack;
        this.isFixedBack = isFixedBack;
        this.setTab = setTab;
        this.fade = fade;
    }

    @Override
    public void run() {
        // The page colour is six hex digits without '#'; for example "ffffff" becomes "#FFFFFF",
        // opaque white. A malformed value makes Color.parseColor throw IllegalArgumentException
        // before any view is changed.
        int bgColor = Color.parseColor("#" + this.page.getBgColor().toUpperCase());
        // Outside the standard layout the page colour is replaced by the context default, which is
        // also prefixed with '#' and so must be bare hex too.
        if (this.connectionService.context.getCurrentLayout() != LayoutType.QEEP_STANDARD) {
            bgColor = Color.parseColor("#" + this.connectionService.context.getDefaultBackgroundColor());
        }
        // A back step restores the saved form only if the service allows it, the step is not a
        // fixed back and history is not being ignored; backToForm later skips loading HTML.
        boolean backToForm = this.isBack && this.connectionService.canBackToFormPage()
                && !this.isFixedBack && !this.connectionService.isIgnoreWebviewHistory();
        // A forward step saves the visible WebView unless the service's current rendered data has
        // a fixed back URL; it checks that object, not this.page.
        boolean saveForm = !this.isBack && this.connectionService.getCurrentRenderedData().getFixedBackUrl() == null
                && !this.connectionService.isIgnoreWebviewHistory();
        if (saveForm) {
            // Done before the view is cleaned or replaced further down.
            this.connectionService.pushToSavedFormStack(this.connectionService.context.getWebView());
        }
        // An empty ContextData has null data, so there is no long-press menu until the new page's
        // script sets one.
        this.connectionService.setContextData(new ContextData());
        // Pages that ignore tabs, and screens without tab control, leave the tabs alone and also
        // skip this early WebView background colour.
        if (!this.page.isIgnoreTabs() && this.connectionService.context.getTabControlInterface() != null) {
            this.connectionService.context.getWebView().setBackgroundColor(bgColor);
            // switch tabs if their visibility differs from the page's
            if (this.setTab && this.connectionService.context.getTabControlInterface().isTabsVisible() != this.page.isShowTabs()) {
                if (!this.isBack) {
                    // Only forward steps clean the web view here, passing saveForm on; a back step
                    // keeps its content.
                    this.connectionService.cleanWebView(this.connectionService.context.getWebView(), saveForm);
                }
                this.connectionService.context.getTabControlInterface().switchTabs(this.page.isShowTabs());

                String statusText = this.page.getStatusText() != null ? this.page.getStatusText() : null;
                // The status text and logo are refreshed only when tab visibility actually
                // changes.
                this.connectionService.context.getTabControlInterface().setStatusText(statusText, this.page.isShowLogo());
            }
        }
        // On every back step the logo bar follows the page flag, whatever setTab says.
        if (this.connectionService.context.getTabControlInterface() != null && this.isBack) {
            this.connectionService.context.getTabControlInterface().showLogoBar(this.page.isShowLogoBar());
        }
        if (this.connectionService.context.getCurrentLayout() == LayoutType.CHAT) {
            // The post input row is shown only when the page gives a post URL; a null URL gives
            // View.GONE.
            int postVisibility = this.page.getPostInputDataUrl() != null ? View.VISIBLE : View.GONE;
            this.connectionService.context.switchChatLayout(View.VISIBLE, postVisibility);
            this.connectionService.context.getChatNaviControlInterface().setFriendName(this.page.getTargetUserName());
            // System users get no status line at all.
            if (!this.page.isSystemUser()) {
                this.connectionService.context.getChatNaviControlInterface().setStatus(this.page.getSubStatus());
                this.connectionService.context.getChatNaviControlInterface().setStatusVisibility(View.VISIBLE);
            } else {
                this.connectionService.context.getChatNaviControlInterface().setStatusVisibility(View.GONE);
            }
            this.connectionService.context.getChatNaviControlInterface().setGiftButtonUrl(this.page.getGiftDonateUrl());
        }
        // bgColor is a signed ARGB int. Opaque white 0xFFFFFFFF is -1 and fails this test, while
        // opaque black 0xFF000000 is -16777216 and passes.
        this.connectionService.context.setUseLightLoadingCircle(bgColor < -13000000);
        // set background color
        this.connectionService.context.getContentView().setBackgroundColor(bgColor);

        // Case-insensitive test on the raw page colour; it applies even when a non-standard layout
        // replaced bgColor above.
        if ("ebffb9".equalsIgnoreCase(this.page.getBgColor())) {
            this.connectionService.context.setAdvertisingBackgroundColor(Color.parseColor("#e7ff9d"), Color.parseColor("#c3e62d"));
        } else {
            // In all other cases the ads use the effective background colour, with black as the
            // second colour.
            this.connectionService.context.setAdvertisingBackgroundColor(bgColor, Color.BLACK);
        }
        // prepare the web views when fading
        if (this.fade) {
            // A RuntimeException while preparing views is reported with the page URL and rethrown,
            // so the rest of the render never runs.
            try {
                // Saving or restoring a form recreates the current view with the background
                // colour; otherwise the current view is only cleaned, without saving.
                if (saveForm || backToForm) {
                    this.connectionService.getContext().recreateWebView(this.connectionService.currentWebView, bgColor);
                } else {
                    this.connectionService.cleanWebView(this.connectionService.currentWebView, false);
                }
                // A back step to a form keeps currentWebView here, because the saved view is
                // swapped in later.
                if (!backToForm) {
                    // create new backgroundWebView
                    this.connectionService.setCurrentWebView(this.connectionService.getContext().addNewBackgroundWebView(bgColor));
                }
            } catch (RuntimeException e) {
                Tools.sendException("(webview-error)", e, page.getUrl());
                throw e;
            }
        } else {
            // Without fading, content is loaded straight into the visible WebView.
            this.connectionService.setCurrentWebView(this.connectionService.getContext().getWebView());
        }
        // set current tab
        if (this.setTab && this.connectionService.context.getTabControlInterface() != null) {
            // A page without a tab defaults to 0; getClientTab converts the number before the tab
            // is selected.
            int tab = ((this.page.getCurrentTab() != null)
                    ? this.page.getCurrentTab() : 0);

            this.connectionService.context.getTabControlInterface().setCurrentTab(
                    this.connectionService.context.getTabControlInterface().getClientTab(tab)
            );
        }
        // Rendering
        long startTime = 0;
        // Timing is measured only when debug logging is on; otherwise startTime stays 0 and
        // nothing is logged.
        if (ConnectionService.LOGGER.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
        }

        // display/render content
        if (!backToForm) {
            // TODO use string constants
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // WebViews before KitKat get a fixed initial scale of 100 percent.
                this.connectionService.currentWebView.setInitialScale(100);
            }
            // Versions above JELLY_BEAN_MR2, that is KitKat and later, get a non-empty base URL,
            // while older ones get an empty string. The HTML is passed as a string in UTF-8 with
            // no history URL.
            this.connectionService.currentWebView.loadDataWithBaseURL((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) ? "app://community.example/" : "",
                    this.page.getCurrentPage(), "text/html", "UTF-8", null);

            // Device with Android < 4.0 or Nokia X
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || (Build.MODEL != null && Build.MODEL.startsWith("Nokia_X"))) {
                // These devices are zoomed out with ZoomDensity.FAR after loading.
                this.connectionService.currentWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            }

        } else {
            // browse back to the old form page by switching the webview
            this.connectionService.getContext().showSavedFormWebview();

            // Set new currentWebView
            this.connectionService.setCurrentWebView(this.connectionService.getContext().getWebView());
            // stop ignoring the webview history
            this.connectionService.setIgnoreWebviewHistory(false);
        }

        if (ConnectionService.LOGGER.isDebugEnabled()) {
            ConnectionService.LOGGER.debug("rendering took " + (System.currentTimeMillis() - startTime) + "ms");
        }

        // The registry value is a string; anything but "true" in any case counts as false, and a
        // missing entry defaults to "false".
        boolean admobMediationActive = Boolean.parseBoolean(Registry.get().get("androidAdmobMediationActive", "false"));
        if (admobMediationActive) {
            // The ad view is created at most once, only when none exists and a layout is there to
            // hold it.
            if (this.connectionService.context.getCurrentAdView() == null && this.connectionService.context.getAdLayout() != null) {
                this.connectionService.context.activateAdvertising();
            }
        }
        // With mediation on, each page either suppresses or allows the banner; with it off, any
        // current ad is removed.
        if (admobMediationActive && this.page.isAdOnPageDeactivated()) {
            this.connectionService.context.suppressBannerAd();
        } else if (admobMediationActive && !this.page.isAdOnPageDeactivated()) {
            this.connectionService.context.allowBannerAd();
        } else {
            this.connectionService.context.removeCurrentAdvertising(false);
        }
    }
}
