/*
 * MainActivity variant for game pages that swaps the main layout for qeepgame and always reports
 * the QEEP_GAME layout. When a page is handled without a redirect, it opens GameActivity if a game
 * is open but not yet running.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.content.Intent;

import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;
import com.teltetia.qeep.client.android.lib.rendering.RenderedData;

/**
 * Shows the game pages (layout QEEP_GAME) and opens the game screen while their game runs: for the
 * page handed over on opening, for one arriving while in front (a new game) and for the page shown on
 * a later resume.
 */
public class QeepGameActivity extends MainActivity {

    @Override
    public void setContentView(int layoutResID) {
        // Only R.layout.main is replaced; any other layout id passes through unchanged.
        super.setContentView(layoutResID == R.layout.main ? R.layout.qeepgame : layoutResID);
    }

    @Override
    public boolean handleIntentRedirect(RenderedData data) {
        boolean redirected = super.handleIntentRedirect(data);
        if (!redirected && !Game.hasRunningGame() && Game.isOpen()) {
            // The start is posted to the UI thread, so the activity is started there whichever
            // thread calls this method.
            runOnUiThread(() -> startActivity(new Intent(this, GameActivity.class)));
        }
        return redirected;
    }

    @Override
    public LayoutType getCurrentLayout() {
        return LayoutType.QEEP_GAME;
    }
}
