/*
 * Singleton that owns the one server connection and the page state built on top of it.
 * openConnection creates a ComHandler, trying a socket first and HTTP second, then sends an 'O'
 * login packet. load sends 'S' page requests or serves a page straight from the static cache.
 * Incoming packets reach messageReceived; 'P' pages are rendered to HTML and passed to
 * handleRenderedData, which updates the registry, the cache and the history, then queues a
 * PageRenderTask on the UI thread. requestType is shared by the send side and the progress and
 * termination callbacks, and decides which dialog is closed. init must be called before get
 * returns an instance.
 */
package com.teltetia.qeep.client.android.lib.network;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.teltetia.qeep.client.android.lib.ads.AdmobInterstitialHandler;
import com.teltetia.qeep.client.android.lib.ads.InterstitialHandler;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.incoming.IncomingAction;
import com.teltetia.qeep.client.android.lib.incoming.IncomingTask;
import com.teltetia.qeep.client.android.lib.incoming.RemoveOfflineTask;
import com.teltetia.qeep.client.android.lib.incoming.ToastTask;
import com.teltetia.qeep.client.android.lib.incoming.VibrationTask;
import com.teltetia.qeep.client.android.lib.rendering.JclRenderer;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The app's one connection to the server: opens it through {@link ComHandler}, sends page requests,
 * renders the pages that arrive and keeps the history of the shown pages.
 */
public class ConnectionService implements MessageHandler {

    /**
     * Package-visible so that AnalyticsTrackTask logs through the same logger.
     */
    static final Logger LOGGER = new Logger(ConnectionService.class);

    /**
     * Passed to both the socket connect and the HTTP fallback, so a failed start can take up to
     * twice this long.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * 60000 ms, so disconnectTask runs one minute after requestDisconnect.
     */
    private static final long DISCONNECT_DELAY_MS = 60000L;

    /**
     * Set by the first init; get returns null until then.
     */
    private static ConnectionService instance;

    /**
     * Replaced on every later init, so tasks queued from now on use the newest activity.
     */
    AbstractQeepActivity context;
    WebView currentWebView;
    /**
     * Created lazily by AnalyticsTrackTask and reused for every later hit.
     */
    Tracker gaTracker;

    /**
     * Assigned only after a successful connect and login, under connectLock. Readers outside the
     * lock copy it to a local first.
     */
    private ComHandler comHandler;
    /**
     * Makes openConnection single-entry, so two threads cannot both build and install a handler.
     */
    private final Object connectLock = new Object();
    /**
     * Runs disconnectTask on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by requestDisconnect. It also decides whether a lost or failed connection shows the
     * connection error dialog.
     */
    private boolean connectionRequired = true;
    /**
     * Checks the flag again when it fires, so setConnectionRequired(true) during the delay
     * prevents the close. close runs on a new thread because it sends a packet.
     */
    private final Runnable disconnectTask = () -> {
        if (!connectionRequired) {
            new Thread(this::close).start();
        }
    };

    /**
     * The page on screen; it starts as an empty placeholder with the activity's default background
     * color.
     */
    private RenderedData currentRenderedData;
    /**
     * Form data gathered for the next request. load and processAction take it and put a fresh
     * instance in its place, so it is sent only once.
     */
    private PostData postData = new PostData();
    private ContextData contextData = new ContextData();
    private final StaticPageCache staticPageCache = new StaticPageCache();
    /**
     * Set when a request goes out; cleared when a page is handled or the connection ends.
     */
    private String currentLoadingUrl;
    /**
     * 'S' for a page request and 'U' for a photo upload. notifyProgress reads it to pick the
     * dialog to close, then resets it to 'S'.
     */
    private char requestType = 'S';

    /**
     * Pushed and popped together with historyScrollY, so each scroll offset belongs to the page at
     * the same depth.
     */
    private final Stack<RenderedData> history = new Stack<RenderedData>();
    private final Stack<Integer> historyScrollY = new Stack<Integer>();
    /**
     * Parallel to savedFormPages. This stack is handed out by getLastSavedFormWebview, so
     * savedFormPages can end up longer, which the trimming loops correct.
     */
    private final Stack<WebView> savedForms = new Stack<WebView>();
    private final Stack<RenderedData> savedFormPages = new Stack<RenderedData>();
    /**
     * Set by goBack just before loading a fixed back URL; handleRenderedData reads and clears it
     * for the next page.
     */
    private boolean fixedBack;
    private boolean ignoreWebviewHistory;
    private boolean lastViewSwiped;
    /**
     * Offset to restore: taken from historyScrollY on going back, zeroed for a new page, and used
     * once by mimicScrolly.
     */
    private int scrollY;

    /**
     * A queued action as a JSON string: setPostMedia puts a postMedia URL in it, sendQueuedAction
     * may add a BITMAP, and processAction consumes it.
     */
    private String nextAction;
    private InterstitialHandler interstitialHandler;
    /**
     * Time in milliseconds of the last 'N' packet.
     */
    private long notificationTimeStamp;

    /**
     * Private, so the only instance is the one init creates.
     */
    private ConnectionService(AbstractQeepActivity activity) {
        context = activity;
        currentWebView = activity.getWebView();
        currentRenderedData = new RenderedData(activity.getDefaultBackgroundColor(), true);
        // Created with the service, so that its preload comes before a page asks for the interstitial.
        interstitialHandler = new AdmobInterstitialHandler(activity);
    }

    /**
     * Later calls only rebind the activity and its web view; the connection, history, caches and
     * queued data stay as they are.
     */
    public static void init(AbstractQeepActivity activity) {
        if (instance == null) {
            instance = new ConnectionService(activity);
        } else {
            instance.context = activity;
            instance.currentWebView = activity.getWebView();
        }
    }

    public static ConnectionService get() {
        return instance;
    }

    public AbstractQeepActivity getContext() {
        return context;
    }

    // ---- connection

    public void connect(String url) {
        // A null URL only opens the connection. If opening fails, nothing is loaded, and
        // openConnection has already queued the error dialog.
        if (openConnection() && url != null) {
            load(url, null, null, false, false);
        }
    }

    /**
     * Returns true at once while the current handler is alive. Otherwise it builds a new handler,
     * connects and logs in. An IOException queues the error dialog and returns false, and the
     * previous comHandler stays in place.
     */
    private boolean openConnection() {
        synchronized (connectLock) {
            if (isConnectionAlive()) {
                return true;
            }
            Registry registry = Registry.get();
            String host = registry.get("config.host", null);
            String userAgent = registry.get("userAgent", null);
            ComHandler ch = new ComHandler(this, registry.get("scrambleKey", "-1"), context, userAgent);
            try {
                try {
                    // Any exception from the socket attempt, including an unparsable config.port,
                    // falls through to the HTTP attempt on config.httpPort.
                    ch.socketConnect(host, Integer.parseInt(registry.get("config.port", ComHandler.DEFAULT_SOCKET_PORT)), CONNECT_TIMEOUT_SECONDS);
                } catch (Exception e) {
                    LOGGER.info("socket connection failed, trying http: " + e);
                    ch.httpConnect(host, Integer.parseInt(registry.get("config.httpPort", ComHandler.DEFAULT_HTTP_PORT)), CONNECT_TIMEOUT_SECONDS, false);
                }
                // Missing uid and key are sent as empty strings, a missing recruitment as "none"
                // and a null user agent as "".
                Map<String, String> props = new HashMap<String, String>();
                props.put("uid", registry.get("uid", ""));
                props.put("key", registry.get("key", ""));
                props.put("uuid", Tools.getUUID());
                props.put("recruitment", registry.get("recruitment", "none"));
                props.put("userAgent", userAgent != null ? userAgent : "");
                ch.sendMessage('O', "", props, null, false);
            } catch (IOException e) {
                LOGGER.error("cannot connect to " + host, e);
                // Never a maintenance dialog here; the connection error dialog is shown only while
                // connectionRequired is set, and otherwise the task only closes dialogs.
                context.runOnUiThread(new ConnectionErrorDialogTask(this, false, connectionRequired));
                return false;
            }
            // Installed only after the login packet went out, so other threads never see a
            // half-set-up handler.
            comHandler = ch;
        }
        // Reached only after a new connection, not when the old one was alive. Queued offline
        // messages are then sent on a background thread.
        OfflineMessageService offline = OfflineMessageService.get();
        if (offline != null && offline.getSize() > 0) {
            new Thread(offline::invokeBackgroundSending).start();
        }
        return true;
    }

    public boolean isConnectionAlive() {
        // The local copy keeps all three checks on the same handler even if openConnection swaps
        // it meanwhile.
        ComHandler ch = comHandler;
        return ch != null && ch.exception == null && ch.isConnectionAlive();
    }

    /**
     * Setting true during the disconnect delay keeps the connection open when disconnectTask
     * fires.
     */
    public void setConnectionRequired(boolean connectionRequired) {
        this.connectionRequired = connectionRequired;
    }

    public void requestDisconnect() {
        connectionRequired = false;
        // Removing first means repeated calls restart the one-minute delay instead of stacking
        // closes.
        handler.removeCallbacks(disconnectTask);
        handler.postDelayed(disconnectTask, DISCONNECT_DELAY_MS);
    }

    /**
     * Drops the pending close but leaves connectionRequired false until
     * setConnectionRequired(true).
     */
    public void cancelDisconnect() {
        handler.removeCallbacks(disconnectTask);
    }

    public void close() {
        // Sends the close packet, and an IOException is only logged. comHandler keeps its
        // reference either way.
        ComHandler ch = comHandler;
        if (ch != null) {
            try {
                ch.sendClosePacket();
            } catch (IOException e) {
                LOGGER.error("cannot send the close packet", e);
            }
        }
    }

    public void updateLocation(Location location) {
        // Sent only over a live connection; it never opens one. Latitude and longitude go as
        // decimal strings.
        if (isConnectionAlive()) {
            Map<String, String> props = new HashMap<String, String>();
            props.put("lat", String.valueOf(location.getLatitude()));
            props.put("lon", String.valueOf(location.getLongitude()));
            send('L', "", props, null, false);
        }
    }

    /** Settings the app changed, as an 'R' packet like those the server sends its own in. */
    public void sendSettings(Map<String, String> settings) {
        // Sent only over a live connection; the map goes as the packet's properties.
        if (isConnectionAlive()) {
            send('R', "", settings, null, false);
        }
    }

    /**
     * Expects comHandler to be set; callers check isConnectionAlive or openConnection first.
     * Returns false, after logging, on an IOException.
     */
    private boolean send(char type, String path, Map<String, String> props, byte[] data, boolean reportProgress) {
        try {
            comHandler.sendMessage(type, path, props, data, reportProgress);
            return true;
        } catch (IOException e) {
            LOGGER.error("cannot send " + type + " " + path, e);
            return false;
        }
    }

    // ---- MessageHandler

    @Override
    public void notifyProgress(Character type, int percent, int current, int total) {
        // A null type updates the progress dialog's bar with the given percent.
        if (type == null && context.getProgressDialog() != null) {
            context.getProgressDialog().setProgress(percent);
        }
        // Checking for null before comparing avoids unboxing a null Character. A fully received
        // page closes the dialog that matches requestType.
        if (percent == ComHandler.PROGRESS_RECEIVED && type != null && type == 'P') {
            context.runOnUiThread(new RemoveLoadingDialogTask(this, requestType));
            requestType = 'S';
        }
    }

    @Override
    public void notifyTerminated(Exception e) {
        // A null exception returns without doing anything.
        if (e == null) {
            return;
        }
        LOGGER.info("connection terminated: " + e);
        currentLoadingUrl = null;
        // An upload in flight when the connection drops is reported as failed, which also resets
        // requestType.
        if (requestType == 'U') {
            photoUploadFailed();
        }
        // An exception message "M" shows the maintenance dialog; any other shows the connection
        // error only while connectionRequired is set.
        boolean maintenance = "M".equals(e.getMessage());
        context.runOnUiThread(new ConnectionErrorDialogTask(this, maintenance, !maintenance && connectionRequired));
    }

    @Override
    public void messageReceived(char type, String resource, Map<String, String> props, byte[] data) throws Exception {
        // 'R' stores settings, 'P' renders a page, 'N' marks new content and 'T' runs a pushed
        // task. Other types are logged and dropped.
        switch (type) {
            case 'R':
                copyToRegistry(props);
                break;
            case 'P':
                handleRenderedData(new JclRenderer(data, resource, context.getPackageName()).renderWbxmlToHtml());
                break;
            case 'N':
                // Records the time and removes from the static cache the pages that the cache
                // lists as expiring on notifications.
                notificationTimeStamp = System.currentTimeMillis();
                staticPageCache.expirePages(staticPageCache.getDefaultNotificationExpires());
                // A comma-separated list of tab indices, for example "1,3" marks tabs 1 and 3. It
                // is ignored when the activity has no tab control.
                String tabs = props.get("tabs");
                if (tabs != null && context.getTabControlInterface() != null) {
                    context.runOnUiThread(new NewContentIndicatorTask(this, tabs.split(",")));
                }
                break;
            case 'T':
                String task = props.get("task");
                // An unknown or missing task name gives null and the packet is ignored. Actions
                // run directly on the thread delivering the packet, in list order.
                IncomingTask incomingTask = "removeOffline".equals(task) ? new RemoveOfflineTask(context, props)
                        : "toast".equals(task) ? new ToastTask(context, props)
                        : "vibration".equals(task) ? new VibrationTask(context, props) : null;
                if (incomingTask != null) {
                    for (IncomingAction action : incomingTask.getActions()) {
                        action.act();
                    }
                }
                break;
            default:
                LOGGER.debug("ignoring packet " + type + " " + resource);
        }
    }

    /**
     * Every entry is stored with setFromLobby. Because handleRenderedData also calls this, page
     * properties can trigger the same effects as an 'R' packet.
     */
    private void copyToRegistry(Map<String, String> props) {
        for (Map.Entry<String, String> entry : props.entrySet()) {
            Registry.get().setFromLobby(entry.getKey(), entry.getValue());
        }
        // Starts the rating dialog, which appears after a two-second pause.
        if ("true".equals(props.get("androidShowRatingDialog"))) {
            new RateAppCallback(this).onPropertyRefreshed();
        }
        String clearCache = props.get("androidClearCache");
        if (clearCache != null) {
            // "all" clears the main and the background web view caches; any other value clears the
            // main one only.
            context.runOnUiThread("all".equals(clearCache) ? new ClearAllWebViewCachesTask(this) : new ClearWebViewCacheTask(this));
        }
    }

    // ---- loading

    public void load(String url, String query, byte[] data, boolean hideCurrentView, boolean bypassCache) {
        // Uses the pending form data and no pull-up.
        load(url, query, data, hideCurrentView, bypassCache, null, false);
    }

    /**
     * Returns false for a null URL or a failed connection. It returns true once the request is
     * sent, served from the cache, or handed to a background thread; in that last case the result
     * is not yet known.
     */
    public boolean load(final String url, final String query, final byte[] data, final boolean hideCurrentView,
            final boolean bypassCache, final PostData postData, final boolean pullUp) {
        if (url == null) {
            return false;
        }
        // Network calls must not run on the main thread, so the same call is repeated on a new
        // thread.
        if (Tools.isMainThread()) {
            new Thread(() -> load(url, query, data, hideCurrentView, bypassCache, postData, pullUp)).start();
            return true;
        }
        // Form data the caller passes wins; otherwise the pending data is taken and replaced, so
        // it goes out with this request only.
        PostData post = postData;
        if (post == null) {
            post = this.postData;
            this.postData = new PostData();
        }
        // The cache serves only plain requests, with no form data, no query and no bypass. A hit
        // goes through handleRenderedData just like a page from the server.
        if (!post.hasData() && query == null && !bypassCache && staticPageCache.hasPage(url)) {
            handleRenderedData(staticPageCache.getPage(url));
            return true;
        }
        // Any request carrying form data empties the whole static cache.
        if (post.hasData()) {
            staticPageCache.expireAllPages();
        }
        if (!openConnection()) {
            return false;
        }
        currentLoadingUrl = url;
        // Marks a page request, so its arrival closes the loading circle.
        requestType = 'S';
        // "/a" with query "y=2" gives "/a?y=2"; "/a?x=1" with "y=2" gives "/a?x=1&y=2".
        String path = query == null ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query;
        return send('S', path, post.getProps(), data, true);
    }

    public void loadShortCutUrl(String url) {
        loadShortCutUrl(url, false);
    }

    /** bypassCache asks the server even for a page in the static cache, whose copy the answer replaces. */
    public void loadShortCutUrl(String url, boolean bypassCache) {
        // The circle is closed later by RemoveLoadingDialogTask once the page has arrived as an
        // 'S' request.
        context.runOnUiThread(() -> context.showDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal()));
        load(url, null, null, true, bypassCache);
    }

    public String getCurrentLoadingUrl() {
        return currentLoadingUrl;
    }

    /**
     * Settings are copied and cache entries expired first, so even snippets and redirects apply
     * them. Then exactly one of these runs: snippet, redirect, no content or intent redirect,
     * silent reload, or normal page. Every early return leaves the history untouched.
     */
    public void handleRenderedData(RenderedData page) {
        currentLoadingUrl = null;
        copyToRegistry(page.getProperties());
        if (page.getStaticPageCacheExpireRule() != null) {
            // the pages (comma-separated URLs) this page makes stale leave the cache
            staticPageCache.expirePages(page.getStaticPageCacheExpireRule().split(","));
        }
        // The server confirmed the offline message with this token, so it leaves the offline queue
        // and the chat send button is enabled again.
        String token = page.getOfflineMessageToken();
        if (token != null && OfflineMessageService.get() != null) {
            OfflineMessageService.get().remove(token);
            context.runOnUiThread(new EnableChatSendButtonTask(this));
        }
        // Snippets are added into the shown page by JavaScript; currentRenderedData and the
        // history stay unchanged.
        if (page.getPageSnippet() != null) {
            context.runOnUiThread(new AddSnippetTask(this, page, snippetText(page), page.isSnippetOverload()));
            return;
        }
        if (page.getRedirect() != null) {
            // Returns before fixedBack is read, so a pending fixed-back flag carries over to the
            // redirect target.
            load(page.getRedirect(), null, null, true, false);
            return;
        }
        // Nothing is rendered when there is no HTML or when the activity handles the page as an
        // intent.
        if (page.getCurrentPage() == null || context.handleIntentRedirect(page)) {
            return;
        }
        // Only a page with the same URL as the shown one is reloaded in place: no history push, no
        // scroll reset and no tracking.
        if (page.isSilentReload() && page.getUrl() != null && page.getUrl().equals(currentRenderedData.getUrl())) {
            currentRenderedData = page;
            context.runOnUiThread(new SilentReloadTask(this));
            return;
        }
        // Read once and cleared. A normal page pushes the shown one onto the history and scrolls
        // to the top; a fixed-back page does neither and is rendered as a back step.
        boolean back = fixedBack;
        fixedBack = false;
        if (!back) {
            pushToHistoryStack(currentRenderedData);
            scrollY = 0;
        }
        currentRenderedData = page;
        // the page's rule ("true" or "false") decides whether it is cached, else the cache's default pages
        String cacheRule = page.getStaticPageCacheRule();
        // && binds first: "true" always caches, "false" never does, and any other value, including
        // null, caches only the cache's default pages.
        if ("true".equals(cacheRule) || !"false".equals(cacheRule) && staticPageCache.isDefaultStaticCachePage(page.getUrl())) {
            staticPageCache.addPage(page.getUrl(), page);
        }
        track(page.getUrl());
        render(page, true, true, back, back);
        // Queued after the render task, so the interstitial follows the new page.
        if (page.isShowInterstitial()) {
            context.runOnUiThread(this::showInterstitial);
        }
    }

    /** The interstitial a page asks for (androidShowInterstitialV2); one handler, moved to the current activity. */
    private void showInterstitial() {
        // Rebound first, because init may have moved the service to a new activity since the last
        // display.
        interstitialHandler.setContext(context);
        interstitialHandler.displayAdIfAvailable(String.valueOf(System.currentTimeMillis()));
    }

    /** The snippet's html without its html element, as the text of a JavaScript string literal. */
    private static String snippetText(RenderedData page) {
        // A page with no HTML gives an empty snippet.
        String html = page.getCurrentPage() != null ? page.getCurrentPage() : "";
        int start = html.indexOf("<html>");
        int end = html.lastIndexOf("</html>");
        // For "<html><p>a</p></html>", start+6 skips the six characters of "<html>" and gives
        // "<p>a</p>". If a tag is missing or out of order, the text is kept whole; an "<html" tag
        // with attributes is not matched.
        if (start >= 0 && end > start) {
            html = html.substring(start + 6, end);
        }
        return escapeJs(html);
    }

    private static String escapeJs(String text) {
        // Backslashes are doubled first so that the ones added for quotes are not doubled again.
        // CR is dropped and LF becomes backslash-n. Double quotes stay, so callers must wrap the
        // result in single quotes.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
    }

    public boolean isPseudoContent(RenderedData page) {
        // Pages without HTML count as pseudo content and are never pushed onto the history.
        return page.isPseudoContent() || page.getCurrentPage() == null;
    }

    public RenderedData getCurrentRenderedData() {
        return currentRenderedData;
    }

    public void setCurrentRenderedData(RenderedData currentRenderedData) {
        this.currentRenderedData = currentRenderedData;
    }

    public void clearCurrentRenderedDataContent() {
        // The same empty placeholder the constructor starts with.
        currentRenderedData = new RenderedData(context.getDefaultBackgroundColor(), true);
    }

    public void updateGui(RenderedData page, boolean setTab, boolean fade, boolean isBack) {
        // Never flagged as a fixed back step.
        render(page, setTab, fade, isBack, false);
    }

    private void render(RenderedData page, boolean setTab, boolean fade, boolean isBack, boolean isFixedBack) {
        // Rendering always happens on the UI thread through a PageRenderTask.
        context.runOnUiThread(new PageRenderTask(this, page, isBack, isFixedBack, setTab, fade));
    }

    public void setCurrentWebView(WebView webView) {
        currentWebView = webView;
    }

    public void cleanWebView(WebView webView, boolean saveForm) {
        // A web view whose form is kept retains its content; any other is blanked with an empty
        // document at "/clearPage".
        if (!saveForm) {
            webView.loadDataWithBaseURL("/clearPage", "", "text/html", "UTF-8", "/clearPage");
        }
    }

    public void showSwipeIfNecessary() {
        RenderedData page = currentRenderedData;
        // Needs a swipe URL on the shown page, no forced hiding and no swipe on the last view.
        // Once swipeHintShown is stored as true, the hint never shows again.
        if (!lastViewSwiped && !page.isForceHideSwipeArrow()
                && (page.getSwipeLeftUrl() != null || page.getSwipeRightUrl() != null)
                && !Registry.get().getBoolean("swipeHintShown", false)) {
            Registry.get().set("swipeHintShown", true);
            // Runs on its own thread because the task sleeps between showing and removing the
            // hint.
            new Thread(new SwipeHintTask(this)).start();
        }
    }

    public int getScrollY() {
        return scrollY;
    }

    public void mimicScrolly() {
        // Zeroed after use, so the saved offset is applied only once.
        currentWebView.scrollTo(0, scrollY);
        scrollY = 0;
    }

    public Vibrator getVibrator() {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    // ---- history

    public void pushToHistoryStack(RenderedData page) {
        // Null and pseudo pages are skipped. The scroll offset recorded is the activity's current
        // web view position, or 0 without one.
        if (page != null && !isPseudoContent(page)) {
            history.push(page);
            historyScrollY.push(context.getWebView() != null ? context.getWebView().getScrollY() : 0);
        }
    }

    public boolean canGoBack() {
        // Back is possible through the history or through the shown page's forced or fixed back
        // URL.
        return !history.isEmpty() || currentRenderedData.getForcedBackUrl() != null
                || currentRenderedData.getFixedBackUrl() != null;
    }

    public void goBack() {
        RenderedData page = currentRenderedData;
        // A forced URL is loaded like a new page, so the shown page is pushed onto the history.
        if (page.getForcedBackUrl() != null) {
            new Thread(new ForcedBackLoadTask(this, page.getForcedBackUrl())).start();
        } else if (page.getFixedBackUrl() != null) {
            // A fixed URL is loaded with fixedBack set, so the shown page is not pushed and the
            // result renders as a back step.
            fixedBack = true;
            load(page.getFixedBackUrl(), null, null, true, false);
        } else if (!history.isEmpty()) {
            // Page and scroll offset are popped together to keep both stacks the same length.
            RenderedData previous = history.pop();
            scrollY = historyScrollY.pop();
            // Undoes pops made on savedForms from outside, so the two stacks line up again.
            while (savedFormPages.size() > savedForms.size()) {
                savedFormPages.pop();
            }
            // Drops saved forms whose page is neither the one returned to nor still in the
            // history, including entries saved with a null page. It stops at the first form that
            // can still be returned to.
            while (!savedFormPages.isEmpty() && savedFormPages.peek() != previous && !history.contains(savedFormPages.peek())) {
                savedForms.pop();
                savedFormPages.pop();
            }
            currentRenderedData = previous;
            // Served from memory without a request, rendered with tab update and fade as a back
            // step.
            updateGui(previous, true, true, true);
        }
    }

    /** A finished page load clears the swipe, and with it the swipe's "keep no form" flag. */
    public void setLastViewSwiped(boolean lastViewSwiped) {
        this.lastViewSwiped = lastViewSwiped;
        // Becomes false whenever false is passed; passing true leaves it unchanged.
        ignoreWebviewHistory &= lastViewSwiped;
    }

    public void setIgnoreWebviewHistory(boolean ignoreWebviewHistory) {
        this.ignoreWebviewHistory = ignoreWebviewHistory;
    }

    public boolean isIgnoreWebviewHistory() {
        return ignoreWebviewHistory;
    }

    public boolean canBackToFormPage() {
        // Trimmed first, so when savedForms is not empty savedFormPages has an entry to peek at.
        while (savedFormPages.size() > savedForms.size()) {
            savedFormPages.pop();
        }
        // True when the newest saved form belongs to the page now shown, for example right after
        // goBack popped that page.
        return !savedForms.isEmpty() && savedFormPages.peek() == currentRenderedData;
    }

    public void pushToSavedFormStack(WebView webView) {
        // Realigns both stacks before pushing so the new pair sits at the same depth.
        while (savedFormPages.size() > savedForms.size()) {
            savedFormPages.pop();
        }
        savedForms.push(webView);
        // Tagged with the top of the history, or null when it is empty; that tag is what
        // canBackToFormPage later compares with the shown page.
        savedFormPages.push(history.isEmpty() ? null : history.peek());
    }

    public Stack<WebView> getLastSavedFormWebview() {
        // Returns the live stack; callers that pop it make savedFormPages longer, which the
        // trimming loops repair.
        return savedForms;
    }

    // ---- forms and actions

    public PostData getPostData() {
        return postData;
    }

    public void setPostData(PostData postData) {
        this.postData = postData;
    }

    public ContextData getContextData() {
        return contextData;
    }

    public void setContextData(ContextData contextData) {
        this.contextData = contextData;
    }

    public void applyTextForTag(final String selector, final String text) {
        // Sets the value of the first element matching the CSS selector. Both strings are escaped
        // for the single-quoted literals in the javascript: URL.
        context.runOnUiThread(() -> currentWebView.loadUrl("javascript:document.querySelector('" + escapeJs(selector)
                + "').value='" + escapeJs(text) + "';"));
    }

    public void loadSnippetJS(WebView webView, String javascriptUrl, boolean isPullDownSnippet) {
        // Only the script's length is logged, not its content.
        LOGGER.debug((isPullDownSnippet ? "pull-down snippet " : "snippet ") + javascriptUrl.length() + " chars");
        webView.loadUrl(javascriptUrl);
    }

    public String nextAction() {
        return nextAction;
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
    }

    @SuppressWarnings("unchecked")
    public void setPostMedia(String postUrl) {
        // Replaces any queued action with one holding only the postMedia URL.
        JSONObject action = new JSONObject();
        action.put("postMedia", postUrl);
        nextAction = action.toJSONString();
    }

    public void shootPhoto() {
        // The photo comes back to the activity under the SHOOT_PHOTO request code.
        context.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Actions.SHOOT_PHOTO.ordinal());
    }

    /** Runs the queued action; the image a share intent brings becomes its photo. */
    @SuppressWarnings("unchecked")
    public void sendQueuedAction(String reason) {
        // An image shared into the app comes as the stream extra of the activity's intent.
        Uri shared = context.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        Object queued = nextAction != null ? JSONValue.parse(nextAction) : null;
        // The image is attached only when a stream is present and the queued action parses as a
        // JSON object. A read failure is logged and the action still runs without it.
        if (shared != null && queued instanceof JSONObject) {
            try {
                byte[] image = Tools.readData(context.getContentResolver().openInputStream(shared));
                ((JSONObject) queued).put("BITMAP", Base64.encodeToString(image, Base64.DEFAULT));
                // Serialized again so that processAction, which reads the field, sees the BITMAP.
                nextAction = ((JSONObject) queued).toJSONString();
            } catch (IOException e) {
                LOGGER.error("cannot read the shared image " + shared, e);
            }
        }
        processAction(nextAction, reason);
    }

    /** Uploads the photo of the queued action (its BITMAP, a base64 JPEG) to the action's postMedia URL. */
    public void processAction(String action, String reason) {
        LOGGER.debug("processing " + action + " for " + reason);
        // The action argument is only logged; the queued field is what gets parsed.
        Object queued = nextAction != null ? JSONValue.parse(nextAction) : null;
        if (!(queued instanceof Map)) {
            return;
        }
        String postUrl = (String) ((Map<?, ?>) queued).get("postMedia");
        String photo = (String) ((Map<?, ?>) queued).get("BITMAP");
        // Without both postMedia and BITMAP, the queued action stays queued for a later call.
        if (postUrl == null || photo == null) {
            return;
        }
        // Cleared before sending so the same photo is not uploaded twice.
        nextAction = null;
        context.runOnUiThread(() -> context.showDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal()));
        // Pending form data goes with the upload and is replaced by a fresh instance.
        PostData post = this.postData;
        this.postData = new PostData();
        if (!openConnection()) {
            photoUploadFailed();
            return;
        }
        currentLoadingUrl = postUrl;
        // 'U' makes the arrival close the progress bar, and a dropped connection report the upload
        // as failed.
        requestType = 'U';
        // The base64 JPEG goes out as raw bytes; a failed send shows the failure dialog.
        if (!send('U', postUrl, post.getProps(), Base64.decode(photo, Base64.DEFAULT), true)) {
            photoUploadFailed();
        }
    }

    private void photoUploadFailed() {
        // Resets to 'S' so the next arrival closes the loading circle.
        requestType = 'S';
        context.runOnUiThread(() -> {
            context.removeDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal());
            context.showDialog(DialogFactory.Type.PHOTO_UPLOAD_FAILED.ordinal());
        });
    }

    // ---- other

    public void showDialog(final int id) {
        context.runOnUiThread(() -> context.showDialog(id));
    }

    public void rateApp() {
        // On its own thread because the task sleeps before showing the dialog.
        new Thread(new RatingDialogTask(this)).start();
    }

    public void playGame() {
        // The game ping interval is set only if a handler exists; the game activity starts either
        // way.
        if (comHandler != null) {
            comHandler.setPingTimeInterval(ComHandler.PING_TIME_GAME);
        }
        // An already running game activity is brought to the front instead of started again.
        context.startActivity(new Intent(context, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public void track(String url) {
        // Each page view is sent on a new thread.
        new Thread(new AnalyticsTrackTask(this, url)).start();
    }

    public long getNotificationTimeStamp() {
        return notificationTimeStamp;
    }

    public void setNotificationTimeStamp(long notificationTimeStamp) {
        this.notificationTimeStamp = notificationTimeStamp;
    }

    /**
     * {@link Runnable} to remove the progress bar and show a maintenance or connection error dialog if needed.
     */
    static class ConnectionErrorDialogTask implements Runnable {
        final ConnectionService connectionService;
        final boolean isMaintenance;
        final boolean displayConnectionError;

        ConnectionErrorDialogTask(ConnectionService connectionService, boolean isMaintenance, boolean displayConnectionError) {
            this.connectionService = connectionService;
            this.isMaintenance = isMaintenance;
            this.displayConnectionError = displayConnectionError;
        }

        @Override
        public void run() {
            // Every dialog step is skipped once the activity is finishing. The progress bar is
            // closed in all other cases.
            if (!this.connectionService.context.isFinishing()) {
                this.connectionService.context.removeDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal());
            }
            // Maintenance wins over a connection error; with neither, only the loading circle is
            // closed.
            if (this.isMaintenance && !this.connectionService.context.isFinishing()) {
                this.connectionService.context.showDialog(DialogFactory.Type.MAINTENANCE_DIALOG.ordinal());
            } else if (this.displayConnectionError && !this.connectionService.context.isFinishing()) {
                this.connectionService.context.showDialog(DialogFactory.Type.CONNECTIONERROR_DIALOG.ordinal());
            } else if (!this.connectionService.context.isFinishing()) {
                this.connectionService.context.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
            }
        }
    }

    /**
     * {@link Runnable} to remove the loading circle or the loading-progress-bar.
     */
    static class RemoveLoadingDialogTask implements Runnable {
        final ConnectionService connectionService;
        final Character type;

        RemoveLoadingDialogTask(ConnectionService connectionService, Character type) {
            this.connectionService = connectionService;
            this.type = type;
        }

        @Override
        public void run() {
            // 'S' closes the loading circle; 'U' or null closes the progress bar.
            if (this.type != null && this.type.charValue() == 'S') {
                this.connectionService.context.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
            } else {
                this.connectionService.context.removeDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal());
            }
        }
    }

    /**
     * {@link Runnable} to load the forced back URL.
     */
    static class ForcedBackLoadTask implements Runnable {
        final ConnectionService connectionService;
        final String forcedBackUrl;

        ForcedBackLoadTask(ConnectionService connectionService, String forcedBackUrl) {
            this.connectionService = connectionService;
            this.forcedBackUrl = forcedBackUrl;
        }

        @Override
        public void run() {
            // fixedBack is not set, so the shown page is pushed onto the history as on a normal
            // load.
            this.connectionService.load(this.forcedBackUrl, null, null, false, false);
        }
    }

    /**
     * {@link Runnable} to reload the current page.
     */
    static class SilentReloadTask implements Runnable {
        final ConnectionService connectionService;

        SilentReloadTask(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void run() {
            // Resets the zoom to 100 percent, then reloads the stored HTML with an empty base URL
            // and no history URL.
            this.connectionService.currentWebView.setInitialScale(100);
            String page = this.connectionService.getCurrentRenderedData().getCurrentPage();
            // TODO use string constants
            this.connectionService.currentWebView.loadDataWithBaseURL("",
                    page, "text/html", "UTF-8", null);
        }
    }

    /**
     * {@link Runnable} to re-enable the chat-send-button.
     */
    static class EnableChatSendButtonTask implements Runnable {
        final ConnectionService connectionService;

        EnableChatSendButtonTask(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void run() {
            // Turns the chat send button back on.
            this.connectionService.context.updateChatSendButton(true);
        }
    }

    /**
     * {@link Runnable} to add more messages to the chat-dialog.
     */
    static class AddSnippetTask implements Runnable {
        final ConnectionService connectionService;
        /**
         * Already escaped for a single-quoted JavaScript literal.
         */
        final String text;
        final RenderedData nextPage;
        final boolean isSnippetOverload;

        AddSnippetTask(ConnectionService connectionService, RenderedData nextPage, String text, boolean isSnippetOverload) {
            this.connectionService = connectionService;
            this.nextPage = nextPage;
            this.text = text;
            this.isSnippetOverload = isSnippetOverload;
        }

        @Override
        public void run() {
            String script;
            // "before" puts older content on top. The next pull-down URL is stored on the shown
            // page, and a null URL tells the script that nothing more can be loaded.
            boolean isPullDownSnippet = "before".equals(this.nextPage.getPageSnippet());
            if (isPullDownSnippet) {
                String pullDownToLoadUrl = this.nextPage.getPullDownToLoadUrl();
                this.connectionService.getCurrentRenderedData().setPullDownToLoadUrl(pullDownToLoadUrl);
                boolean noMoreToLoad = pullDownToLoadUrl == null;
                script = "javascript:loadPullDownSnippet('" + this.text + "', '" + String.valueOf(noMoreToLoad) + "')";
                this.connectionService.loadSnippetJS(this.connectionService.context.getWebView(), script, isPullDownSnippet);
            } else if ("afterNoChat".equals(this.nextPage.getPageSnippet())) {
                // "afterNoChat" adds content at the bottom and stores the next pull-up URL on the
                // shown page.
                String pullUpToLoadUrl = this.nextPage.getPullUpToLoadUrl();
                this.connectionService.getCurrentRenderedData().setPullUpToLoadUrl(pullUpToLoadUrl);
                script = "javascript:loadPullUpNoChatSnippet('" + this.text + "');";
                this.connectionService.loadSnippetJS(this.connectionService.context.getWebView(), script, isPullDownSnippet);
            } else {
                // An overloaded snippet is not appended. Otherwise scrollToEnd is added to the
                // same script only if the view was near the bottom before the append.
                if (!this.isSnippetOverload) {
                    String addText = "javascript:loadPullUpSnippet('" + this.text + "');";
                    String scrollToEndJS = this.connectionService.getContext().isWebViewNearBottom(0) ? "scrollToEnd()" : "";
                    this.connectionService.loadSnippetJS(this.connectionService.context.getWebView(), addText + scrollToEndJS, isPullDownSnippet);
                }
                // show hint unless it is an own message or the webView is scrolled down
                if (!this.nextPage.isMyOwnChatMessage()
                        && (!this.connectionService.context.isWebViewNearBottom(0) || this.connectionService.getCurrentRenderedData().isSnippetOverload())) {
                    this.connectionService.context.showNewMessageHint();
                }
            }
            this.connectionService.context.removeDialog(0);
        }
    }

    /**
     * Shows a "swipe help" hint dialog.
     * This is called during the loading circle...
     */
    static class SwipeHintTask implements Runnable {
        final ConnectionService connectionService;

        SwipeHintTask(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void run() {
            // sleep to show dialog shortly after loading circle
            Tools.sleep(1000L);
            // show hint (dialog)
            connectionService.context.runOnUiThread(new ShowSwipeHintTask(this));
            // sleep to remove the dialog two seconds later
            Tools.sleep(2000L);
            connectionService.context.runOnUiThread(new RemoveSwipeHintTask(this));
        }

        static class ShowSwipeHintTask implements Runnable {
            final SwipeHintTask parent;

            ShowSwipeHintTask(SwipeHintTask parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                this.parent.connectionService.context.showDialog(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal());
            }
        }

        static class RemoveSwipeHintTask implements Runnable {
            final SwipeHintTask parent;

            RemoveSwipeHintTask(SwipeHintTask parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                this.parent.connectionService.context.removeDialog(DialogFactory.Type.SWIPE_HINT_DIALOG.ordinal());
                // After the hint is removed, the web view is redrawn and its layout requested
                // again.
                this.parent.connectionService.currentWebView.invalidate();
                this.parent.connectionService.currentWebView.forceLayout();
            }
        }
    }

    static class ClearAllWebViewCachesTask implements Runnable {
        final ConnectionService connectionService;

        ClearAllWebViewCachesTask(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void run() {
            // clearCache(true) also deletes the disk files; here for both the main and the
            // background web view.
            this.connectionService.context.getWebView().clearCache(true);
            this.connectionService.context.getBackgroundWebView().clearCache(true);
        }
    }

    static class ClearWebViewCacheTask implements Runnable {
        final ConnectionService connectionService;

        ClearWebViewCacheTask(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void run() {
            // Only the main web view's cache, disk files included.
            this.connectionService.context.getWebView().clearCache(true);
        }
    }

    static class NewContentIndicatorTask implements Runnable {
        final ConnectionService connectionService;
        final String[] tokens;

        NewContentIndicatorTask(ConnectionService connectionService, String[] tokens) {
            this.connectionService = connectionService;
            this.tokens = tokens;
        }

        @Override
        public void run() {
            // Each token is parsed as a tab index; a non-numeric token throws
            // NumberFormatException on the UI thread.
            for (int i = 0; i < this.tokens.length; i++) {
                this.connectionService.getContext().getTabControlInterface()
                        .setNewContentIndicator(Integer.parseInt(this.tokens[i]));
            }
        }
    }

    static class RateAppCallback implements OnPropertyRefreshedCallback {
        final ConnectionService connectionService;

        RateAppCallback(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void onPropertyRefreshed() {
            // Starts the delayed rating dialog.
            this.connectionService.rateApp();
        }
    }

    /**
     * {@link Runnable} showing a dialog to rate the app.
     */
    static class RatingDialogTask implements Runnable {

        final ConnectionService connectionService;

        RatingDialogTask(ConnectionService connectionService) {
            this.connectionService = connectionService;
        }

        @Override
        public void run() {
            // sleep for a moment
            Tools.sleep(2 * 1000L);
            // After the pause, the loading circle is closed and the rating dialog is queued for
            // the UI thread.
            connectionService.getContext().removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
            connectionService.showDialog(DialogFactory.Type.RATING_DIALOG.ordinal());
        }
    }

    /**
     * Called once a property requesting it has been stored.
     */
    interface OnPropertyRefreshedCallback {
        void onPropertyRefreshed();
    }
}
