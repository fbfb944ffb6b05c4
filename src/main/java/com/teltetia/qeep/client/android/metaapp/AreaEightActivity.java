/*
 * Concrete activity for the AREAEIGHT layout. It builds its screen from the areaeight layout,
 * wires two web views held in a flipper, a tab control and an options menu, and sends tab clicks
 * and back presses through ConnectionService. Several interface hooks return null or false or have
 * empty bodies, including ads, chat navigation, the progress dialog, the logo and purchases.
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

public class AreaEightActivity extends AbstractMetaActivity {
	private final static Logger LOGGER = new Logger(AreaEightActivity.class);

	private TabControl tabControl;

	private MenuBase menuBase;	

	@Override
	protected void initializeView() {
		super.setContentView(R.layout.areaeight);
		this.setFlipper((ViewFlipper) findViewById(R.id.areaeight_viewflipper));
		this.setTextView((TextView) findViewById(R.id.areaeight_textview));
		this.setStatusbarLayout((LinearLayout) findViewById(R.id.areaeight_statusbarlayout));
		this.setContentViewRef(findViewById(R.id.areaeight_content));

		// The flipper's displayed child becomes the foreground web view. The background web view
		// is child 1 when child 0 is displayed, and child 0 otherwise.
		int displayedChild = this.getFlipper().getDisplayedChild();
		this.setWebView((WebView) this.getFlipper().getChildAt(displayedChild));
		this.setBackgroundWebView((WebView) this.getFlipper().getChildAt(
				displayedChild == 0 ? 1 : 0));

		// Color.parseColor needs the leading "#", so it is prepended to the bare hex string; both
		// web views get the same color.
		int color = Color.parseColor("#"
				+ getDefaultBackgroundColor());

		initWebView(this.getWebView(), color);
		initWebView(this.getBackgroundWebView(), color);

		this.tabControl = new TabControl(this);
		this.tabControl.initTabs(LayoutType.AREAEIGHT);

		this.menuBase = new MenuBase();

	}

	@Override
	protected void onResume() {
		LOGGER.info(LogTag.LIFECYCLE, "onResume");
		super.onResume();

		// Runs while newCreated is still true on the first resume after onCreate. It is cleared
		// afterwards, so later resumes take the non-new branch.
		this.handleResumeAction();
		newCreated = false;
	}
	
	/**
	 * The clicked view's index among the areaeight_tabs children picks the shortcut, 0 to 4. A
	 * view outside that layout gives -1 and hits the default, so nothing loads.
	 */
	public void onClick(View v) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.areaeight_tabs);
        int position = linearLayout.indexOfChild(v);
        switch (position) {
        case 0:
            ConnectionService.get().loadShortCutUrl("/im/areaEightTasksMain");
            break;
        case 1:
            ConnectionService.get().loadShortCutUrl("/im/areaEightFightMain");
            break;
        case 2:
            ConnectionService.get().loadShortCutUrl("/im/areaEightMissionMain");
            break;
        case 3:
            ConnectionService.get().loadShortCutUrl("/im/areaEightWarehouseMain");
            break;
        case 4:
            ConnectionService.get().loadShortCutUrl("/im/areaEightAlliance");
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back one page when possible. If the page then current is not an AREAEIGHT layout,
        // handleIntentRedirect can hand it to another screen. The default back handling is never
        // called here.
        if ( ConnectionService.get().canGoBack() ) {
            ConnectionService.get().goBack();
        }
        if  (ConnectionService.get().getCurrentRenderedData().getLayoutType() != LayoutType.AREAEIGHT) {
            handleIntentRedirect(ConnectionService.get().getCurrentRenderedData());
        }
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
	public String getDefaultBackgroundColor() {
		return "303030";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false suppresses the menu. Otherwise the menu is cleared and rebuilt each time
		// before it is shown.
		if( ! this.showOptionMenu() )
			return false;
		
		menu.clear();
		return this.menuBase.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuBase.onOptionsItemSelected(this, item);
    }

    @Override
    public void switchChatLayout(int mode, int visibility) {

    }

    @Override
    public LayoutType getCurrentLayout() {
        return LayoutType.AREAEIGHT;
    }
    
    @Override
    public ProgressDialog getProgressDialog() {
        return null;
    }

    /**
     * Ad visibility requests are ignored and isAdVisible always returns false, so keyboard-driven
     * ad toggling has no effect here.
     */
    @Override
    public void setAdVisible(boolean visible) {
    }

    @Override
    public boolean isAdVisible() {
        return false;
    }
    
    /**
     * Loads the main area view whichever view was clicked.
     */
    public void loadAreaEightMain(View view) {
        ConnectionService.get().loadShortCutUrl("/im/areaEightMainView");
    }
    
    @Override
    public void installDesktopShortcut() {
    }

    @Override
    public ImageView getLogoView() {
        return null;
    }

    @Override
    public boolean isUseLightLoadingCircle() {
        return true;
    }

    @Override
    public void setUseLightLoadingCircle(boolean useLightLoadingCircle) {
    }

    @Override
    public void showNewMessageHint() {
    }

    @Override
    public void hideNewMessageHint() {
    }

    @Override
    public void showSettingsDialog() {
    }

    /**
     * Overrides the base routing with an empty body, so purchase requests show no dialog here and
     * start no billing or PayPal flow.
     */
    @Override
    public void requestPurchase(String productsJSON, String billingUrlRefCurrent) {
    }
}
