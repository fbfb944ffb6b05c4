/*
 * Shows a one-to-one chat page in one of two WebViews, with a text input, a send button, a
 * new-message hint, tabs and an options menu. Page content comes through ConnectionService:
 * onResume hands over a RenderedData passed in the intent, re-renders the current one, or loads a
 * URL from the intent. Sending puts an OfflineMessage on a queue from a worker thread.
 * updateSendingUIs then disables the send button and shows a pending snippet while that queue is
 * not empty. Unsent input text is kept in the application between onPause and the next onResume.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.ChatNaviControlInterface;
import com.teltetia.qeep.client.android.lib.core.OfflineMessage;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.lib.core.QeepVibrator;
import com.teltetia.qeep.client.android.lib.core.TabControlInterface;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.ContextData;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.teltetia.qeep.client.android.lib.utils.ViewUtilities;

import java.util.UUID;

/**
 * This class displays the private chat.
 */
public class ChatActivity extends AbstractQeepActivity {

    private static final Logger LOGGER = new Logger(ChatActivity.class);

    /**
     * Bound in initializeChatViews and read through getChatTextInputField; it stays null until
     * then.
     */
    EditText chatTextInputField;

    private ChatNaviControl chatNaviControl;

    private View chatMaskLayout;

    private View messageHintLayout;

    private Button chatSendButton;

    private TabControl tabControl;

    private MenuBase menuBase;

    /**
     * True from the end of onResume until the start of onPause; returned by isActive().
     */
    private boolean isActive;

    /**
     * Returned by getAdLayout; hidden at creation unless the registry value
     * androidAdmobMediationActive parses as true.
     */
    private ViewGroup adLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.chat);

        setTextView((TextView) findViewById(R.id.textview));
        setFlipper((ViewFlipper) findViewById(R.id.chat_viewflipper));
        setLogoView((ImageView) findViewById(R.id.logoview));
        setStatusbarLayout((LinearLayout) findViewById(R.id.statusbarlayout));
        setContentViewRef(findViewById(R.id.chat_content));

        // The flipper's displayed child becomes the foreground WebView and the other of its first
        // two children the background one (displayed 0 gives background 1, anything else gives 0).
        final int index = getFlipper().getDisplayedChild();
        setWebView((WebView) getFlipper().getChildAt(index));
        setBackgroundWebView((WebView) getFlipper().getChildAt(index == 0 ? 1
            : 0));

        // The color is stored as hex without '#', so one is prepended: "EBFFB9" becomes "#EBFFB9"
        // for Color.parseColor.
        final int color = Color.parseColor("#" + getDefaultBackgroundColor());

        initWebView(getWebView(), color);
        initWebView(getBackgroundWebView(), color);

        adLayout = (ViewGroup) findViewById(R.id.chat_ads_layout);
        // parseBoolean is true only for "true" in any case; a missing key falls back to "false",
        // so the ads stay hidden.
        if (!Boolean.parseBoolean(Registry.get().get("androidAdmobMediationActive", "false"))) {
            adLayout.setVisibility(View.GONE);
        }

        tabControl = new TabControl(this);
        tabControl.initTabs(LayoutType.CHAT);
        menuBase = new MenuBase();

        // Must run before setChatInputTextSuggestion, which dereferences the input field that this
        // call binds.
        initializeChatViews();

        setChatInputTextSuggestion(getResources().getConfiguration());

        ViewUtilities.addAutoHideListenerAdsSoftKeyboard(this,
            findViewById(R.id.chat_content), true);

    }

    @Override
    protected void onResume() {

        super.onResume();
        MetaQeepApp metaQeepApp = (MetaQeepApp) getApplication();

        // Restores text saved by onPause and then clears it, so it is restored only once.
        final String lastChatInput = metaQeepApp.getLastChatInput();
        if (lastChatInput != null) {
            getChatTextInputField().setText(lastChatInput);
            metaQeepApp.setLastChatInput(null);
        }

        // A page passed as "nextPage" takes priority and is removed from the intent so a later
        // resume does not handle it again. Otherwise the current page is re-rendered, or, failing
        // that, a "url" extra is loaded.
        if (getIntent().getSerializableExtra("nextPage") != null) {
            final RenderedData renderedData = (RenderedData) getIntent()
                .getSerializableExtra("nextPage");
            getIntent().removeExtra("nextPage");
            // Removing the managed dialog first discards any cached instance, so showDialog builds
            // a fresh loading circle.
            removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
            showDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());

            ConnectionService.get().handleRenderedData(renderedData);
        } else if (ConnectionService.get().getCurrentRenderedData() != null) {
            ConnectionService.get().updateGui(
                ConnectionService.get().getCurrentRenderedData(), true, false,
                false);
        } else if (getIntent().getStringExtra("url") != null) {
            handleUrl(getIntent().getStringExtra("url"));
        }
        updateSendingUIs();
        getWebView().requestFocus();
        isActive = true;
    }

    @Override
    protected void onPause() {

        // Cleared before super.onPause so isActive() already reads false while the base class
        // pauses.
        isActive = false;
        super.onPause();

        final Editable editable = getChatTextInputField().getText();
        if (editable != null) {
            final String input = editable.toString();
            // Whitespace-only input is not saved, so nothing is restored for it on the next
            // resume.
            if (input != null && !input.trim().equals("")) {
                final MetaQeepApp metaQeepApp = (MetaQeepApp) getApplication();
                metaQeepApp.setLastChatInput(input);
            }
        }
    }

    private void initializeChatViews() {

        chatMaskLayout = findViewById(R.id.chat_mask_layout);
        messageHintLayout = findViewById(R.id.new_message_hint_layout);

        chatSendButton = (Button) findViewById(R.id.chat_mask_button);
        chatTextInputField = (EditText) findViewById(R.id.chat_mask_text_field);

        // Focusing the input or the send button scrolls the page to its end, but only when
        // isWebViewNearBottom(0.0) holds. This calls the page's scrollToEnd script and then
        // invalidates the view to force a redraw.
        getChatTextInputField().setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    if (hasFocus
                        && isWebViewNearBottom(0.0)) {
                        getWebView().loadUrl("javascript:scrollToEnd()");
                        getWebView().invalidate();
                    }
                }
            });

        chatSendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus && isWebViewNearBottom(0.0)) {
                    getWebView().loadUrl("javascript:scrollToEnd()");
                    getWebView().invalidate();
                }
            }
        });

        // ChatNaviControl looks up its views in this activity, so it must be created after
        // setContentView.
        chatNaviControl = new ChatNaviControl(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        return menuBase.onOptionsItemSelected(this, item);

    }

    @Override
    public void onBackPressed() {

        // Goes back first, then checks the page that is now current. If its layout is not CHAT,
        // the page is passed to handleIntentRedirect to be shown elsewhere.
        if (ConnectionService.get().canGoBack()) {
            ConnectionService.get().goBack();
        }

        if (ConnectionService.get().getCurrentRenderedData().getLayoutType() != LayoutType.CHAT) {
            handleIntentRedirect(ConnectionService.get()
                .getCurrentRenderedData());
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Returning false suppresses the menu; otherwise it is cleared and rebuilt with the chat
        // entries on every opening.
        if (!showOptionMenu()) {
            return false;
        } else {
            menu.clear();
            return menuBase.onCreateChatOptionsMenu(menu);
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // A hardware keyboard can be attached or opened at runtime, so the input type is
        // re-applied on each change.
        setChatInputTextSuggestion(newConfig);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activateAdvertising() {
        // Here only the exact string "true" enables ads, and a missing key defaults to enabled,
        // unlike the "false" default used in onCreate.
        if ("true".equals(Registry.get()
            .get("androidAdmobMediationChatActive", "true"))) {
            super.activateAdvertising();
        } else {
            if (getCurrentAdView() != null) {
                // if an ad is visible, just hide it.
                getCurrentAdView().setVisibility(View.GONE);
            }
        }

    }

    @Override
    public ViewGroup getAdLayout() {

        return adLayout;
    }

    /**
     * Sets the correct inputtype according to the keyboard if attached or not.
     *
     * @param newConfig The {@link Configuration}
     */
    private void setChatInputTextSuggestion(final Configuration newConfig) {

        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed. Suggestions are then turned
        // off; otherwise the field stays multi-line with suggestions.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            getChatTextInputField().setInputType(
                InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        } else {
            getChatTextInputField().setInputType(
                InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

    }

    /**
     * Sends a message in the chat.
     *
     * @param v The {@link View}.
     */
    public void sendChatMsg(final View v) {

        // Text, post URL and target user are read on the UI thread before the worker starts, so
        // the message goes to the conversation shown at tap time.
        final String text = getChatTextInputField().getText().toString();
        final String postInputDataUrl = ConnectionService.get()
            .getCurrentRenderedData().getPostInputDataUrl();
        final String targetUserName = ConnectionService.get()
            .getCurrentRenderedData().getTargetUserName();

        // Nothing is sent without a post URL or with empty input; whitespace-only text still
        // counts as input. The new-message hint is hidden either way.
        if (postInputDataUrl != null && !"".equals(text)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A random UUID identifies the message; updateOfflineIndicator later passes it
                    // to showOfflineSnippet.
                    final String msgId = UUID.randomUUID().toString();
                    final OfflineMessage msg = new OfflineMessage(msgId, text,
                        postInputDataUrl, targetUserName);

                    // Queued before the UI refresh is posted, so updateSendingUIs can count this
                    // message and disable sending.
                    OfflineMessageService.get().addToQueue(msg);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getChatTextInputField().getText().clear();
                            updateSendingUIs();
                            getWebView().loadUrl(
                                "javascript:scrollToEnd();");
                        }
                    });

                    OfflineMessageService.get().invokeBackgroundSending();

                    // Starts a connection when none is alive, so the queued message has a way out.
                    if (!ConnectionService.get().isConnectionAlive()) {
                        ConnectionService.get().connect(null);
                    }

                }
            }).start();
        }
        hideNewMessageHint();
    }

    /**
     * Opens the chat overview.
     *
     * @param view {@link View}.
     */
    public void goToChatOverView(final View view) {

        QeepVibrator.vibrateGently(this);
        // Opens the main activity at the chat overview path passed as the "url" extra, with the
        // intro animation turned off and a fade transition.
        final Intent intent = new Intent().setClassName(this,
            Tools.getMainActivityClassName(this));
        intent.putExtra("url", "/im/chatMain?showInterstitial=true");
        intent.putExtra(BundleKey.introAnimation.name(), "false");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
            android.R.anim.fade_out);

    }

    /**
     * Listener for the click event on new message hint.
     */
    public void newMsgHintClick(final View view) {

        final RenderedData currentRenderedData = ConnectionService.get()
            .getCurrentRenderedData();

        if (currentRenderedData != null) {

            // Normally the hint scrolls the page to its end. When the current page reports snippet
            // overload, its URL is reloaded through loadShortCutUrl instead.
            if (!currentRenderedData.isSnippetOverload()) {
                getWebView().loadUrl("javascript:scrollToEnd()");
                getWebView().invalidate();
            } else {
                ConnectionService.get().loadShortCutUrl(
                    currentRenderedData.getUrl());
            }

        }
        // The hint is hidden even when there is no current page.
        messageHintLayout.setVisibility(View.GONE);
    }

    @Override
    public ChatNaviControlInterface getChatNaviControlInterface() {

        return chatNaviControl;
    }

    @Override
    public void switchChatLayout(final int mode, final int visibility) {

        // The mode argument is ignored; only the chat mask's visibility changes, and the context
        // data is reset to a fresh ContextData.
        chatMaskLayout.setVisibility(visibility);
        ConnectionService.get().setContextData(new ContextData());
    }

    @Override
    public void showNewMessageHint() {

        messageHintLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void hideNewMessageHint() {

        messageHintLayout.setVisibility(View.GONE);

    }

    @Override
    public ProgressDialog getProgressDialog() {

        return null;
    }

    @Override
    public boolean isUseLightLoadingCircle() {

        return false;
    }

    @Override
    public void setUseLightLoadingCircle(final boolean useLightLoadingCircle) {

    }

    @Override
    public void installDesktopShortcut() {

    }

    @Override
    public TabControlInterface getTabControlInterface() {

        return tabControl;
    }

    @Override
    public String getDefaultBackgroundColor() {
        // Hex without '#'; see onCreate.
        return "EBFFB9";
    }

    @Override
    public void requestPurchase(String productsJson, String billingUrlRefCurrent) {

    }

    @Override
    public void showSettingsDialog() {
        return;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }


    @Override
    public LayoutType getCurrentLayout() {

        return LayoutType.CHAT;
    }

    /**
     * Returns the {@link EditText} of the chat input field.
     *
     * @return The {@link EditText} of the chat input field.
     */
    public EditText getChatTextInputField() {
        return chatTextInputField;
    }

    /**
     * Updates the chat send button and offline messages indicator.
     */
    @Override
    public void updateSendingUIs() {
        // Enabled only when the offline queue is empty; one pending message gives size 1, which
        // disables sending and shows the snippet.
        final boolean enabled = OfflineMessageService.get().getSize() < 1;
        updateChatSendButton(enabled);
        updateOfflineIndicator(enabled);
    }

    /**
     * Enables or disables the send button of the chat.
     *
     * @param enabled <b>true</b>, enables the button, otherwise
     *                disables it.
     */
    @Override
    public void updateChatSendButton(boolean enabled) {
        // Clickability is switched together with the text color, so a disabled button both ignores
        // taps and looks different.
        chatSendButton.setClickable(enabled);
        if (enabled) {
            chatSendButton.setTextColor(
                    Color.parseColor("#7D147D"));
        } else {
            chatSendButton.setTextColor(
                    Color.parseColor("#899a16"));
        }
    }

    private void updateOfflineIndicator(boolean enabled) {
        if (!enabled) {
            // The snippet is shown only when the head of the queue belongs to the user of the
            // current page; in every other case the page's removeOffline script clears it.
            String contextName = null;
            if (ConnectionService.get() != null
                    && ConnectionService.get().getCurrentRenderedData() != null)
                contextName =
                        ConnectionService.get().getCurrentRenderedData()
                                .getTargetUserName();

            OfflineMessage msg =
                    OfflineMessageService.get().blockPeek();

            if (contextName != null && msg != null && contextName.equals(msg.getTargetUser())) {
                // Builds a call to showOfflineSnippet(uuid, text, '') with the text escaped so
                // quotes or line breaks cannot end the script string.
                this.getWebView()
                        .loadUrl(
                                "javascript:showOfflineSnippet('"
                                        + msg.getUuid() + "','"
                                        + escapeJavaScript(msg.getText()) + "','')");
            } else {
                this.getWebView().loadUrl("javascript:removeOffline()");
            }

        } else {
            this.getWebView().loadUrl("javascript:removeOffline()");
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string.
     */
    private static String escapeJavaScript(String value) {
        // Backslashes are escaped first so those added for quotes and line breaks are not doubled
        // again: a\b becomes a\\b and it's becomes it\'s. Null input returns null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

}
