/*
 * Reuses MainActivity unchanged and supplies only its own class, the app_name2 label and the icon
 * for the desktop shortcut.
 */
package com.teltetia.qeep.client.android.gameapp;

import android.os.Bundle;

import com.teltetia.qeep.client.android.metaapp.MainActivity;

public class GameAppActivity extends MainActivity {


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
	public void installDesktopShortcut() {
		installDesktopShortcut(GameAppActivity.class, R.string.app_name2, R.drawable.icon);
	}
}
