/*
 * Shows the dark ville section in one of two WebViews inside a flipper, with its own tabs and
 * options menu. The view is built in initializeView, an override of AbstractMetaActivity, and page
 * handling on resume is left to handleResumeAction. A tab row maps the position of each clicked
 * tab to a fixed shortcut path. Back navigation leaves this screen when the resulting page is not
 * a DARKVILLE layout. The chat, ad, purchase and logo overrides do nothing or return null or
 * false.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltetia.qeep.client.android.lib.core.ChatNaviControlInterface;
import com.teltetia.qeep.client.android.lib.core.TabControlInterface;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;

/**
 * The {@link Activity} of the Darkness.
 */
public class DarkVilleActivity extends AbstractMetaActivity
{

    /**
     * A {@link Logger} object for this class.
     */
    private static final Logger LOGGER = new Logger(DarkVilleActivity.class);

    /**
     * The {@link TabControl}.
     */
    private TabControl tabControl;

    /**
     * Builds the general options menu, not the chat variant, and handles item selections.
     */
    private MenuBase menuBase;


    @Override
    protected void initializeView()
    {
        setContentView(R.layout.darkville);
        setFlipper((ViewFlipper) findViewById(R.id.darkville_viewflipper));
        setTextView((TextView) findViewById(R.id.darkville_textview));

        setStatusbarLayout((LinearLayout) findViewById(R.id.darkville_statusbarlayout));
        setContentViewRef(findViewById(R.id.darkville_content));

        // The displayed child becomes the foreground WebView and the other of the first two the
        // background one.
        int displayedChild = getFlipper().getDisplayedChild();
        setWebView((WebView) getFlipper().getChildAt(displayedChild));
        setBackgroundWebView((WebView) getFlipper()
        .getChildAt(displayedChild == 0 ? 1 : 0));

        // "303030" becomes "#303030" before parsing.
        int color = Color.parseColor("#" + getDefaultBackgroundColor());

        initWebView(getWebView(), color);
        initWebView(getBackgroundWebView(), color);

        tabControl = new TabControl(this);
        tabControl.initTabs(LayoutType.DARKVILLE);
        menuBase = new MenuBase();
    }

    @Override
    protected void onResume()
    {
        LOGGER.debug(LogTag.LIFECYCLE, "onResume");
        super.onResume();
        // newCreated is cleared only after the base class has handled the resume, so that handling
        // can still see a freshly created activity.
        handleResumeAction();
        newCreated = false;
    }

    /**
     * Reacts on a click on one of the dark ville tabs
     *
     * @param v
     *            The {@link View} that has been clicked.
     */
    public void onClick(View v){
        // Position of the clicked view within the tab row; for example index 2 opens the mission
        // page. A view that is not a direct child gives -1, which falls to default and loads
        // nothing.
        int index = ((LinearLayout)findViewById(R.id.darkville_tabs)).indexOfChild(v);
        switch (index) {
        case 0:
            ConnectionService.get().loadShortCutUrl("/im/darkVilleTasksMain");
            break;
        case 1:
            ConnectionService.get().loadShortCutUrl("/im/darkVilleFightMain");
            break;
        case 2:
            ConnectionService.get().loadShortCutUrl("/im/darkVilleMissionMain");
            break;
        case 3:
            ConnectionService.get().loadShortCutUrl("/im/darkVilleDarkMartMain");
            break;
        case 4:
            ConnectionService.get().loadShortCutUrl("/im/darkVilleCouncil");
            break;
        default:
            break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Returning false suppresses the menu; otherwise it is rebuilt on every opening.
        if (!showOptionMenu()) {
            return false;
        } else {
            menu.clear();
            return menuBase.onCreateOptionsMenu(menu);
        }

    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        return menuBase.onOptionsItemSelected(this, item);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {

        // Goes back first, then hands the new current page to handleIntentRedirect when it is not
        // a DARKVILLE layout.
        if (ConnectionService.get().canGoBack()){
            ConnectionService.get().goBack();
        }

        if (ConnectionService.get().getCurrentRenderedData().getLayoutType() != LayoutType.DARKVILLE)
        {
            handleIntentRedirect(ConnectionService.get().getCurrentRenderedData());
        }

    }

    /**
     * Loads the main view of dark ville.
     *
     * @param v
     *            The {@link View}.
     */
    public void loadDarkVilleMain(final View v)
    {

        ConnectionService.get().loadShortCutUrl("/im/darkVilleMainView");

    }

    @Override
    public ProgressDialog getProgressDialog(){
        return null;
    }
    @Override
    public boolean isUseLightLoadingCircle(){
        // Always asks for the light loading circle; the setter below ignores its argument.
        return true;
    }
    @Override
    public void setUseLightLoadingCircle(boolean isUseLightLoadingCircle){
    }
    @Override
    public void installDesktopShortcut(){
    }

    @Override
    public TabControlInterface getTabControlInterface() {
        return tabControl;
    }

    @Override
    public String getDefaultBackgroundColor() {
        return "303030";
    }

    @Override
    public void showSettingsDialog() {
        return;
    }

    @Override
    public LayoutType getCurrentLayout() {
        return LayoutType.DARKVILLE;
    }

    /**
     * There is no chat on this screen, so the chat hooks do nothing.
     */
    @Override
    public void switchChatLayout(int mode, int visibility) {

    }

    @Override
    public void showNewMessageHint() {

    }

    @Override
    public void hideNewMessageHint() {

    }

    /**
     * There is no chat navigation here, so callers receive null.
     */
    @Override
    public ChatNaviControlInterface getChatNaviControlInterface() {

        return null;
    }

    @Override
    public void requestPurchase(String productsJson, String billingUrlRefCurrent) {

    }

    /**
     * Ads are always reported as hidden; the setter ignores its argument.
     */
    @Override
    public boolean isAdVisible() {

        return false;
    }

    @Override
    public void setAdVisible(boolean isAdVisible) {

    }

    /**
     * initializeView binds no logo view, so null is returned.
     */
    @Override
    public ImageView getLogoView() {

        return null;
    }
}
