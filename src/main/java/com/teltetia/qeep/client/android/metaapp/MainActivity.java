/*
 * Runs the standard Qeep screen: it starts location sending, crash-report data, cloud-messaging
 * registration and Facebook calls, then drives a pair of web views whose pages come from the
 * ConnectionService singleton. onResume decides how the app was started (a shared image, a qeep
 * link or a plain start) and either hands over to handleResumeAction or loads the matching page on
 * a worker thread. Photo, contact and account results from other activities are turned into queued
 * actions or registry values in onActivityResult. Key, option-menu and popup-menu events are
 * passed to ConnectionService or MenuBase, and the tab control is rebuilt on configuration
 * changes.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltetia.qeep.client.android.lib.core.ChatNaviControlInterface;
import com.teltetia.qeep.client.android.lib.core.FacebookConnector;
import com.teltetia.qeep.client.android.lib.core.TabControlInterface;
import com.teltetia.qeep.client.android.lib.core.UserInfoProcessor;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.FacebookReferralFetcher;
import com.teltetia.qeep.client.android.lib.utils.LocationSender;
import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.teltetia.qeep.client.android.lib.utils.ViewUtilities;
import com.facebook.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;

import org.acra.ACRA;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MainActivity extends AbstractMetaActivity {
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private ViewGroup adLayout;
    private TabControl tabControl;
    private ProgressDialog progressDialog;
    private boolean useLightLoadingCircle;

    static final Logger LOGGER = new Logger(MainActivity.class);
    MenuBase menuBase;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LOGGER.debug(LogTag.LIFECYCLE, "onCreate");
        super.onCreate(savedInstanceState);
        new LocationSender(this).start();
        ACRA.getErrorReporter().putCustomData("uid", Registry.get().get("uid", null));

        // PopupMenu only exists from Honeycomb on, so the overflow button that opens it is hidden
        // on older platforms; findViewById works here because super.onCreate has already run.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.findViewById(R.id.overflow_button).setVisibility(View.GONE);
        }
        ViewUtilities.addAutoHideListenerAdsSoftKeyboard(this, this.findViewById(R.id.content), false);
        this.registerCloudMessaging();
        FacebookConnector.facebookSilentRequest(savedInstanceState, this);
        // A failure while fetching the referral is reported and then swallowed, so onCreate still
        // completes.
        try {
            new FacebookReferralFetcher().fetchOnce(this);
        } catch (final Exception e) {
            Tools.sendException("(error-during-facebook-referral-fetch)", e, null);
        }
    }

    @Override
    protected void initializeView() {
        this.setTheme(R.style.Theme_QeepTheme);
        this.setContentView(R.layout.main);

        this.adLayout = (ViewGroup) this.findViewById(R.id.ads_layout);
        this.setTextView((TextView) this.findViewById(R.id.textview));
        this.setFlipper((ViewFlipper) this.findViewById(R.id.viewflipper));
        this.setLogoView((ImageView) this.findViewById(R.id.logoview));
        this.setStatusbarLayout((LinearLayout) this.findViewById(R.id.statusbarlayout));
        this.setContentViewRef( this.findViewById(R.id.content));

        // Of the flipper's two children, the one on display becomes the foreground web view and
        // the other becomes the background view, e.g. displayed child 0 gives background child 1.
        final int currentPosition = this.getFlipper().getDisplayedChild();
        this.setWebView((WebView) this.getFlipper().getChildAt(currentPosition));
        final int nextPosition = (currentPosition == 0) ? 1 : 0;
        this.setBackgroundWebView((WebView) this.getFlipper().getChildAt(nextPosition));

        // The default color is stored as hex digits without the '#', which is added here.
        final int color = Color.parseColor("#" + this.getDefaultBackgroundColor());

        this.initWebView(this.getWebView(), color);
        this.initWebView(this.getBackgroundWebView(), color);

        // tab control
        this.tabControl = new TabControl(this);
        this.tabControl.initTabs(LayoutType.QEEP_STANDARD);

        this.menuBase = new MenuBase();

    }

    @Override
    public void onResume() {
        LOGGER.debug(LogTag.LIFECYCLE, "onResume");
        super.onResume();
        // Any loading circle still left from before the activity went into the background is
        // dropped before the new page is set up.
        this.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
        if (this.tabControl != null) {
            this.tabControl.refreshTabNavigation();
        }

        final boolean isSendAction = "android.intent.action.SEND".equals(this.getIntent().getAction());
        // A link counts only for a VIEW intent whose data uses the qeep scheme and has a path;
        // other VIEW intents fall through to the plain resume.
        final boolean qeepLinkIntent = "android.intent.action.VIEW".equals(this.getIntent().getAction()) && this.getIntent().getData() != null && this.getIntent().getData().getPath() != null
                && "qeep".equals(this.getIntent().getData().getScheme());

        // For a shared image with nothing queued there is nothing to send, so the action is
        // cleared and the start continues like an ordinal resume.
        if(isSendAction && ConnectionService.get().nextAction() == null) {
            // no photo is queued for the shared image: the start goes on as any other
            this.getIntent().setAction(null);
            this.handleResumeAction();
        } else if(isSendAction) {
            // With a queued action, the rendered content is cleared and the action is sent from a
            // worker thread to keep the network off the UI thread. handleResumeAction is not
            // called in this branch, and the intent action is nulled so a later resume does not
            // send it again.
            ConnectionService.get().clearCurrentRenderedDataContent();
            new Thread(new Runnable() {
                public void run(){
                    try {
                        ConnectionService.get().sendQueuedAction("handle send intent");
                    } catch (Exception e) {
                        LOGGER.error("cant handle action send intent. ignore action", e);
                    }
                }
            }).start();
            this.getIntent().setAction(null);
        } else if(qeepLinkIntent){
            // Links whose text contains newfacebookuser are not loaded as pages; they get the
            // plain resume and keep their intent action.
            if(!this.getIntent().getData().toString().contains("newfacebookuser")){
                this.handleQeepMobiLinkIntent(this.getIntent().getData());
                this.getIntent().setAction(null);
            } else{
                this.handleResumeAction();
            }
        } else {
            this.handleResumeAction();
        }

        if(Game.hasRunningGame()) {
            ConnectionService.get().playGame();
        }

        // Turns off any keep-screen-on flag set on the content view while a page was shown, each
        // time the activity resumes.
        this.getContentView().setKeepScreenOn(false);

        AppEventsLogger.activateApp(this, this.getResources().getString(R.string.facebook_app_id)); 
        // Cleared last, so every step above still sees whether this instance was just created.
        this.newCreated = false;
    }

    @Override
    public void onStop() {
        LOGGER.debug(LogTag.LIFECYCLE, "onStop");
        super.onStop();
    }
    
    @Override
    public void onPause() {
    	LOGGER.debug(LogTag.LIFECYCLE, "onPause");
    	super.onPause();
    	// Each pause asks ConnectionService to disconnect.
    	ConnectionService.get().requestDisconnect();
    }

    @Override
    public void onDestroy() {
    	LOGGER.debug(LogTag.LIFECYCLE, "onDestroy");
        super.onDestroy();
        this.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
        this.removeDialog(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal());

        if(this.tabControl != null){
            // The tab drawable is released explicitly when the activity goes away; tabControl can
            // be null if initializeView never ran.
            this.tabControl.getTabDrawable().destroy();
        }

        this.removeCurrentAdvertising(true);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOGGER.debug(LogTag.LIFECYCLE, "on configuration changed (e.g. orientation). tabControl is "+this.tabControl);
        if (this.tabControl != null) {
            // initTabs rebuilds the tabs for the new configuration, so the selected index is read
            // first and put back afterwards; without this the selection would be lost, e.g. on
            // rotation.
            final int currentTab = this.tabControl.getCurrentTab();
            LOGGER.debug("currentTab = "+currentTab);
            this.tabControl.initTabs(LayoutType.QEEP_STANDARD);
            this.tabControl.setCurrentTab(currentTab);
        }
    }

    private void handleQeepMobiLinkIntent(final Uri uri){
        // The load runs on its own thread so no network work happens on the UI thread.
        new Thread(new Runnable(){
            public void run() {
                String query = uri.getQuery();
                LOGGER.error("facebook: " + uri.getQuery());

                // externalLink=true is always appended, e.g. path /im/profile with query id=5
                // loads /im/profile?id=5&externalLink=true, and a link without a query loads
                // /im/profile?externalLink=true.
                if(query != null){
                    query = "?" + query + "&externalLink=true";
                } else {
                    query = "?externalLink=true";
                }

                String isExitOpenSocial = uri.getQueryParameter("isExitOpenSocial");
                boolean isExit = false;
                if(!TextUtils.isEmpty(isExitOpenSocial)) {
                    try {
                        // Boolean.valueOf gives true only for the text true in any letter case;
                        // every other value leaves isExit false.
                        isExit = Boolean.valueOf(isExitOpenSocial);
                    } catch (Exception e) {
                        LOGGER.error("cannot parse isExitOpenSocial value", e);
                        Tools.sendException("cannot parse isExitOpenSocial value", e, "");
                    }
                }

                // An exit link ignores its own path and query and always opens the welcome-back
                // page; only the other branch clears the rendered content before loading.
                if (isExit) {
                    ConnectionService.get().load("/im/openSocialWelcomeBack", null, null, false, false);
                } else {
                    ConnectionService.get().clearCurrentRenderedDataContent();
                    ConnectionService.get().load(uri.getPath() + query, null, null, false, false);
                }
            }
        }).start();
    }

    private void registerCloudMessaging() {
        try {
            // checkDevice and checkManifest throw when the device or manifest cannot use cloud
            // messaging; the catch below logs this and startup goes on without push.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            // Registration is requested only while no registration id is held;
            // GCMRegistrar.register returns at once and completes on its own.
            if (regId.equals("")) {
                LOGGER.info("registering for google cloud messaging...");
                GCMRegistrar.register(this, GCM_SENDER_ID);
            }
        } catch (final Exception e) {
            LOGGER.error("couldn't register for google cloud messaging, ex: " + e, e);
        }
    }

    @Override
    public ViewGroup getAdLayout() {
        return this.adLayout;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LOGGER.debug("requestCode: " + requestCode + ", resultCode= " + resultCode);
        if(requestCode == Actions.SHOOT_PHOTO.ordinal() && resultCode == Activity.RESULT_OK) {
            // The photo is encoded and sent on a worker thread. The queued action, or an empty
            // object when none is queued, gets the photo as Base64 under BITMAP and is stored back
            // as the next action before processAction is called. Any failure, such as a missing
            // data extra, is logged and the action is dropped.
            new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject;
                        final String action = ConnectionService.get().nextAction();
                        if ((action == null) || (action.length() == 0)) {
                            jsonObject = new JSONObject();
                        } else {
                            jsonObject = (JSONObject) JSONValue.parse(action);
                        }
                        jsonObject.put("BITMAP", Base64.encodeToString(Tools.bitmapToByteArray((Bitmap) intent.getExtras().get("data")), Base64.DEFAULT));
                        ConnectionService.get().setNextAction(jsonObject.toJSONString());
                        ConnectionService.get().processAction(action, "photo shot");
                    } catch (final Exception e) {
                        LOGGER.error("cant handle action send intent. ignore action", e);
                    }
                }
            }).start();
        } else if(requestCode == Actions.GET_TELEPHONE_NUMBER.ordinal()) {
            // The tag is updated whatever the result code, so a cancelled pick writes an empty
            // string into #phonenumber. A row whose number is null yields null from
            // filterTelephoneNumber.
            String filteredPhoneNumber = "";
            if(resultCode == Activity.RESULT_OK){
                final Uri contactData = intent.getData();
                // The picked contact is queried only for the contacts data column data1, which
                // holds the number; just the first row is read, and the cursor is closed on every
                // path that opened it.
                final Cursor cursor =  this.getContentResolver().query(contactData, new String[]{ "data1" }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                    filteredPhoneNumber = this.filterTelephoneNumber(phoneNumber);
                    LOGGER.debug("telephonenumber is " + filteredPhoneNumber);
                }
                if(cursor != null){
                    cursor.close();
                }
            }

            ConnectionService.get().applyTextForTag("#phonenumber", filteredPhoneNumber);
        } else if (requestCode == Actions.PICK_PHOTO.ordinal() && resultCode == Activity.RESULT_OK) {
            new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject;
                        final String action = ConnectionService.get().nextAction();
                        if ((action == null) || (action.length() == 0)) {
                            jsonObject = new JSONObject();
                        } else {
                            jsonObject = (JSONObject) JSONValue.parse(action);
                        }
                        // The picked image is opened read-only through the content resolver and
                        // decoded at full size. The descriptor is closed before encoding, and then
                        // the same queue-and-process path as for a shot photo follows.
                        final ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(intent.getData(), "r");
                        final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
                        descriptor.close();
                        jsonObject.put("BITMAP", Base64.encodeToString(Tools.bitmapToByteArray(bitmap), Base64.DEFAULT));
                        ConnectionService.get().setNextAction(jsonObject.toJSONString());
                        ConnectionService.get().processAction(action, "photo pick");
                    } catch (final Exception e) {
                        LOGGER.error("cant handle action send intent. ignore action", e);
                    }
                }
            }).start();
        } else if(requestCode == Actions.GET_USER_INFO.ordinal() && resultCode == Activity.RESULT_OK) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getUsersAddress with " + resultCode + ", " + intent.getStringExtra("authAccount"));
            }
            // UserInfoProcessor gets the account name chosen by the user from the authAccount
            // extra.
            new UserInfoProcessor(this, intent.getStringExtra("authAccount")).process();
        } else if(requestCode == Actions.GET_USER_INFO.ordinal() && resultCode == Activity.RESULT_CANCELED) {
            // On cancel the registry flag androidGoogleAccountNameSend is set to true even though
            // no account was chosen.
            Registry.get().set("androidGoogleAccountNameSend", true);
        }
        // Runs after every result, known or not, so the web view gets focus back when control
        // returns from the other activity.
        this.getWebView().requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Keeps only digits after turning a leading plus into 00, e.g. " +49 (30) 123-45 " becomes
     * 00493012345. A null input returns null, and an input with no digits returns an empty string.
     */
    private String filterTelephoneNumber(final String phoneNumber) {
        String filteredPhoneNumber = null;
        if (phoneNumber != null) {
            final String trimmedPhoneNumber = phoneNumber.trim();
            String prefixedTrimmedPhoneNumber = trimmedPhoneNumber;
            if (trimmedPhoneNumber.length() > 0 && trimmedPhoneNumber.charAt(0) == '+') {
                prefixedTrimmedPhoneNumber = "00" + trimmedPhoneNumber.substring(1);
            }
            final char[] characterArray = prefixedTrimmedPhoneNumber.toCharArray();
            final StringBuilder sb = new StringBuilder();
            for (final char currentChar : characterArray) {
                if (Character.isDigit(currentChar)) {
                    sb.append(currentChar);
                }
            }
            filteredPhoneNumber = sb.toString();
        }
        return filteredPhoneNumber;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed = true;
        final boolean canGoBack = ConnectionService.get().canGoBack();
        // Back with history steps back inside the app and is consumed, so the activity stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack) {
            ConnectionService.get().goBack();
        } else if((keyCode == KeyEvent.KEYCODE_BACK) && !canGoBack){
            // With no history left, the connection is closed on a worker thread and the current
            // page is reset. Back then goes to the default handler, which ends the activity.
            new Thread(new Runnable() {
                public void run() {
                    ConnectionService.get().close();
                }
            }).start();
            ConnectionService.get().getCurrentRenderedData().setCurrentPage(null, null);
            consumed = super.onKeyDown(keyCode, event);
        } else if(keyCode == KeyEvent.KEYCODE_SEARCH){
            ConnectionService.get().loadShortCutUrl("/im/mainSearchForm");
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    public void showOverflowMenu(View button) {
        PopupMenu pMenu = new PopupMenu(this, button);
        // The chat main page always gets its own menu. Other pages get the overflow menu only when
        // tabs are shown or the status bar is hidden, otherwise the popup opens with no items.
        if ("chatMain".equals(ConnectionService.get().getCurrentRenderedData().getPageName())) {
            menuBase.onCreateChatMainViewOptionsMenu(pMenu.getMenu());	    
        } else if (this.tabControl.isTabsVisible() || !this.tabControl.isStatusVisible()) {
            menuBase.onCreateOverflowMenu(pMenu.getMenu());
        }
        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menuBase.onOptionsItemSelected(MainActivity.this, item);
            }
        });
        pMenu.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean showMenu = false;
        if (!this.showOptionMenu()) {
            showMenu = false;
        } else if ("chatMain".equals(ConnectionService.get().getCurrentRenderedData().getPageName())) {
            // The menu object is kept between showings, so it is cleared before MenuBase adds
            // items again.
            menu.clear();
            return menuBase.onCreateChatMainViewOptionsMenu(menu);
        } else if (this.tabControl.isTabsVisible() || !this.tabControl.isStatusVisible()) {
            menu.clear();
            showMenu = menuBase.onCreateOptionsMenu(menu);
        } else { // !this.tabControl.isTabsVisible() && this.tabControl.isStatusVisible()
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getContentView().getWindowToken(), 0);
            showMenu = false;
        }
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuBase.onOptionsItemSelected(this, item);
    }

    @Override
    public void installDesktopShortcut() {
    }

    @Override
    public TabControlInterface getTabControlInterface() {
        return this.tabControl;
    }

    @Override
    public ChatNaviControlInterface getChatNaviControlInterface() {
        return null;
    }

    @Override
    public void showSettingsDialog() {
        // do nothing
    }

    @Override
    public void switchChatLayout(final int mode, final int visibility) {
    }

    @Override
    public String getDefaultBackgroundColor() {
        // Hex digits without the '#'; initializeView adds the prefix before parsing.
        return "EBFFB9";
    }

    @Override
    public void showNewMessageHint() {
    // do nothing
    }

    @Override
    public void hideNewMessageHint() {
    // do nothing
    }

    @Override
    public ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    public void setProgressDialog(final ProgressDialog progressDialog) {
        // The only way to give this activity a progress dialog; getProgressDialog returns null
        // until it has been called.
        this.progressDialog = progressDialog;
    }

    @Override
    public boolean isUseLightLoadingCircle() {
        // False until setUseLightLoadingCircle is called.
        return this.useLightLoadingCircle;
    }

    @Override
    public void setUseLightLoadingCircle(final boolean useLightLoadingCircle) {
        this.useLightLoadingCircle = useLightLoadingCircle;
    }

    @Override
    public LayoutType getCurrentLayout() {
        return LayoutType.QEEP_STANDARD;
    }
}
