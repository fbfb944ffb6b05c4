package com.teltetia.qeep.client.android.metaapp;

import android.content.Intent;

import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;

/**
 * Shows the game pages (layout QEEP_GAME) and opens the game screen while their game runs.
 */
public class QeepGameActivity extends MainActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID == R.layout.main ? R.layout.qeepgame : layoutResID);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Game.hasRunningGame() && Game.isOpen()) {
            startActivity(new Intent(this, GameActivity.class));
        }
    }

    @Override
    public LayoutType getCurrentLayout() {
        return LayoutType.QEEP_GAME;
    }
}
