/*
 * Declares operations for showing, hiding and updating tabs, the status text, the logo bar and
 * navigation; implementers supply all behavior.
 */
package com.teltetia.qeep.client.android.lib.core;

public interface TabControlInterface {
	
    void switchTabs(boolean visible);


    void setStatusText(String text, boolean showLogo);
	
    void setCurrentTab(int clientTab);
	
    int getClientTab(int serverTab);
	
    void setNewContentIndicator(final int clientTab);
	
    boolean isStatusVisible();
	
    boolean isTabsVisible();
	
    void refreshTabNavigation();

    void showLogoBar(boolean show);

    void setClickableLogoBar(boolean clickable);

    void repaintNavigation();
}
