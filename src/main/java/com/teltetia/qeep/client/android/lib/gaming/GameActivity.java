/*
 * Hosts a single full-screen Game view in portrait mode and ties the game's life to the shared
 * ConnectionService. onCreate builds the view, makes it its own touch listener and publishes it
 * through the static Game.instance. onResume then does one of three things: it restarts the view's
 * refresh task, cancels the game when the connection is gone, or returns to the main activity when
 * no service exists. onPause asks the service to disconnect, and onDestroy cancels and releases
 * the game through Game's static methods. The back key, the surrender menu item and dialogs go
 * through stopGame and DialogFactory, and each dialog id is a Type ordinal.
 */
package com.teltetia.qeep.client.android.lib.gaming;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory.Type;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;

public class GameActivity extends Activity {

    private static final Logger LOGGER = new Logger(GameActivity.class);

    private Game gameView;

    /**
     * Set true at the end of onResume and false in onPause, so isActive reports whether the
     * activity is in the foreground.
     */
    private boolean active;

    /**
     * Id of the surrender menu item, matched in onOptionsItemSelected.
     */
    private static final int MENU_GIVEUP = 5;

    /**
     * Passed to DialogFactory only when the NOTIF_EXIT_GAME_DIALOG dialog is created, so set it
     * before that dialog is shown.
     */
    private String exitDialogData;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LOGGER.debug("creating game activity");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.gameView = new Game(this);
        // The view handles its own touch events.
        gameView.setOnTouchListener(gameView);

        // Stored statically so that onPause and Game's static methods can reach the current game
        // view.
        Game.instance = this.gameView;

        this.setContentView(this.gameView);

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {

        LOGGER.debug("resuming game activity");

        super.onResume();

        // Without a service instance the game cannot continue, so the else branch sends the user
        // back to the main activity.
        if (ConnectionService.get() != null) {

            // Undoes any disconnect requested by onPause before the connection is marked as needed
            // again.
            ConnectionService.get().cancelDisconnect();
            ConnectionService.get().setConnectionRequired(true);
            if (ConnectionService.get().isConnectionAlive()) {

                LOGGER.debug("starting refresh task...");
                this.gameView.startRefreshTask();

            } else {
                LOGGER.debug("cancel running game...");

                // cancelGame runs on a separate thread, so onResume returns without waiting for
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        gameView.cancelGame();
                    }
                }).start();

            }

        } else {

            LOGGER.debug("bringing main activity back to front, as the game is dead anyway...");
            final Intent mainActivity = new Intent()
                    .setClassName(this, Tools.getMainActivityClassName(this));
            // The extra is the string "false" under the introAnimation key, not a boolean.
            mainActivity.putExtra(BundleKey.introAnimation.name(), "false");
            startActivity(mainActivity);

        }

        active = true;

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        LOGGER.debug("onPause game activity");
        super.onPause();

        if (ConnectionService.get() != null) {
            ConnectionService.get().requestDisconnect();
        }

        // Refresh is switched off only when no game exists or the game is over; a running game
        // keeps its refreshActive value.
        if (Game.instance == null || Game.instance.isGameOver()) {
            this.gameView.refreshActive = false;
        }

        active = false;
    }

    public boolean isActive() {
        return active;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        LOGGER.debug("destroy game activity");

        // The running game is cancelled before the game view is finished.
        Game.cancelRunningGame();
        
        Game.finishGameView();
    

    }

    /**
     * Create the menu items for this activity.
     *
     * @param menu
     * @return true if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.CATEGORY_SYSTEM, MENU_GIVEUP, 0, R.string.menu_surrender)
                .setIcon(R.drawable.ic_menu_home);
        return true;
    }

    /**
     * Update the menu items for this activity.
     *
     * @param menu
     * @return true if successful
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt every time the menu is shown, so the menu always holds only the surrender item.
        menu.clear();
        menu.add(Menu.CATEGORY_SYSTEM, MENU_GIVEUP, 0, R.string.menu_surrender)
                .setIcon(R.drawable.ic_menu_home);
        return true;
    }

    /**
     * Handle a user selecting a menu option.
     *
     * @param item the item that was selected
     * @return true if event handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;
        switch (item.getItemId()) {
            case MENU_GIVEUP:
                stopGame();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back never leaves directly; it shows the exit dialog, whose id is the Type
                // ordinal that onCreateDialog maps back through Type.values().
                this.showDialog(Type.BACK_BUTTON_EXIT_GAME_DIALOG.ordinal());
                processed = true;
                break;
            default:
                // Other keys go to the game view, and its return value tells Android whether the
                // key was consumed.
                processed = this.gameView.keyPressed(keyCode);
        }
        return processed;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // While the activity is finishing, no factory dialog is built and the superclass default
        // is returned.
        if (!this.isFinishing()) {
            if (id == Type.NOTIF_EXIT_GAME_DIALOG.ordinal()) {

                dialog = DialogFactory.get().create(Type.values()[id],
                        this, this.getExitDialogData());

            } else {
                dialog = DialogFactory.get().create(Type.values()[id], this);
            }

        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Gives up a running game and closes the game screen.
     */
    public void stopGame() {
        // On a worker thread, the game is cancelled only if a board exists and is not already
        // over, and the activity then finishes in either case.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (gameView.board != null && !gameView.board.isGameOver())
                    gameView.cancelGame();
                finish();
            }

        }).start();
    }

    public String getExitDialogData() {
        return exitDialogData;
    }

    public void setExitDialogData(String exitDialogData) {
        this.exitDialogData = exitDialogData;
    }

}
