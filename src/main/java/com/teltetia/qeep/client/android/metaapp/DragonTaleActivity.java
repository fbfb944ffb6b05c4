/*
 * Hosts the Dragon Tale screen: it binds the shared activity machinery to the Dragon Tale layout,
 * then routes tab clicks, the main button and the back key to server pages through the
 * ConnectionService singleton. initializeView wires the flipper, the two web views, the status bar
 * and the tabs. After that, every navigation is a URL load or a history step on ConnectionService.
 * Most of the meta-activity interface is answered with fixed values or empty bodies, because this
 * screen has no ads, logo, chat navigation, purchases or progress dialog.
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

public class DragonTaleActivity extends AbstractMetaActivity {
	private TabControl tabControl; 
	private MenuBase menuBase;

	@Override
	protected void initializeView() {
		setContentView(R.layout.dragontale);

		setFlipper((ViewFlipper) findViewById(R.id.dragontale_viewflipper));
		setTextView((TextView) findViewById(R.id.dragontale_textview));
		setStatusbarLayout((LinearLayout) findViewById(R.id.dragontale_statusbarlayout));
		setContentViewRef(findViewById(R.id.dragontale_content));
		
		// The flipper is treated as holding two web views: the one on display becomes the
		// foreground view and the other becomes the background view, e.g. displayed child 1 gives
		// foreground 1 and background 0.
		int currentPosition = getFlipper().getDisplayedChild();
		setWebView((WebView) getFlipper().getChildAt(currentPosition));
		int nextPosition = (currentPosition == 0) ? 1 : 0;
		setBackgroundWebView((WebView) getFlipper().getChildAt(nextPosition));

		// getDefaultBackgroundColor returns hex digits without the '#', so the prefix is added
		// here before Color.parseColor; both web views get the same color.
		int color = Color.parseColor("#"+getDefaultBackgroundColor());
		
		initWebView(getWebView(), color);
		initWebView(getBackgroundWebView(), color);
		
		tabControl = new TabControl(this);
		tabControl.initTabs(LayoutType.DRAGONTALE);

		menuBase = new MenuBase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleResumeAction();
		// The flag is cleared only after handleResumeAction has run, so that call still sees the
		// value from before this resume.
		newCreated = false;
	}
	
	public void onClick(View currentView) {
		LinearLayout tabs = (LinearLayout) findViewById(R.id.dragontale_tabs);
		// Tabs are told apart by their position inside the tab layout, so reordering the layout's
		// children changes which page each tab opens; a view outside the layout gives -1 and falls
		// to the default branch, which does nothing.
		int index = tabs.indexOfChild(currentView);
		switch (index) {
		case 0:
			ConnectionService.get().loadShortCutUrl("/im/dragonTaleTasksMain");
			break;
		case 1:
			ConnectionService.get().loadShortCutUrl("/im/dragonTaleFightMain");
			break;
		case 2:
			ConnectionService.get().loadShortCutUrl("/im/dragonTaleQuestMain");
			break;
		case 3:
			ConnectionService.get().loadShortCutUrl("/im/dragonTaleOldTraderMain");
			break;
		case 4:
			ConnectionService.get().loadShortCutUrl("/im/dragonTaleMagicMarket");
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed(){
		// The history step runs first, so the layout check below looks at the page that is current
		// after going back; super.onBackPressed is never called, so back never finishes this
		// activity here.
		if(ConnectionService.get().canGoBack()){
			ConnectionService.get().goBack();
		}
		// If the page now shown belongs to another layout, control is handed to
		// handleIntentRedirect so that a matching screen can display it.
		if(ConnectionService.get().getCurrentRenderedData().getLayoutType() != LayoutType.DRAGONTALE){
			handleIntentRedirect(ConnectionService.get().getCurrentRenderedData());
		}
		
	}

	@Override
	public void installDesktopShortcut() {
	}

	@Override
	public TabControlInterface getTabControlInterface() {
		return tabControl;
	}

	@Override
	public ChatNaviControlInterface getChatNaviControlInterface() {
		return null;
	}

	@Override
	public boolean isUseLightLoadingCircle() {
		return true;
	}

	/**
	 * The value is fixed: isUseLightLoadingCircle always answers true whatever is passed here.
	 */
	@Override
	public void setUseLightLoadingCircle(boolean useLightLoadingCircle) {
		//ignore
	}
	
	@Override
	public String getDefaultBackgroundColor() {
		return "cccccc";
	}

	@Override
	public void showSettingsDialog() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!showOptionMenu()) {
			return false;
		} else {
			// onPrepareOptionsMenu runs each time before the menu is shown, so the old items are
			// cleared before MenuBase adds its items again; without this they would pile up.
			menu.clear();
			return menuBase.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public void switchChatLayout(int mode, int visibility) {
	}
	
	public void loadDragonTaleMain(View v){
		ConnectionService.get().loadShortCutUrl("/im/dragonTaleMainView");
	}


	@Override
	public ImageView getLogoView() {
		return null;
	}

	@Override
	public void requestPurchase(final String productsJson, final String billingUrlRefCurrent) {
	}

	@Override
	public void showNewMessageHint() {
	
	}

	@Override
	public void hideNewMessageHint() {
	
	}

	@Override
	public boolean isAdVisible() {
		return false;
	}

	@Override
	public void setAdVisible(boolean adIsVisible) {
	}
	
	@Override
	public LayoutType getCurrentLayout() {
		return LayoutType.DRAGONTALE;
	}
	
	@Override
	public ProgressDialog getProgressDialog() {
		return null;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return menuBase.onOptionsItemSelected(this, item);
    }
}
