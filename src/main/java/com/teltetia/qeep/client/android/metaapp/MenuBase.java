/*
 * Fills Android menus from fixed lists of string ids, using each id as both the item id and the
 * title, and puts a surrender item first while a game runs. onOptionsItemSelected acts directly on
 * the activity or the game for the settings, exit and surrender items. Every other item is mapped
 * by urlOf to a server page, which ConnectionService loads.
 */
package com.teltetia.qeep.client.android.metaapp;

import android.view.Menu;
import android.view.MenuItem;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;

/**
 * The options, overflow and chat menus. An item's id is its title's string id.
 */
public class MenuBase {

    /**
     * The options menu and the overflow menu share this list.
     */
    private static final int[] MAIN = { R.string.menu_home, R.string.menu_friendfeed, R.string.menu_myprofile,
            R.string.menu_search, R.string.menu_myaccount, R.string.menu_settings, R.string.menu_help,
            R.string.menu_exit };
    private static final int[] CHAT = { R.string.menu_delete_chat, R.string.menu_home };
    private static final int[] CHAT_MAIN = { R.string.menu_read_all, R.string.menu_delete_all,
            R.string.menu_create_qms, R.string.menu_home };

    public boolean onCreateOptionsMenu(Menu menu) {
        return add(menu, MAIN);
    }

    public boolean onCreateOverflowMenu(Menu menu) {
        return add(menu, MAIN);
    }

    public boolean onCreateChatOptionsMenu(Menu menu) {
        return add(menu, CHAT);
    }

    public boolean onCreateChatMainViewOptionsMenu(Menu menu) {
        return add(menu, CHAT_MAIN);
    }

    private boolean add(Menu menu, int[] items) {
        if (Game.hasRunningGame()) {
            // Order 0 places surrender before the list items, which start at order 1.
            menu.add(Menu.NONE, R.string.menu_surrender, 0, R.string.menu_surrender);
        }
        for (int i = 0; i < items.length; i++) {
            // Order i+1 keeps the array order in the menu; for example, in CHAT, delete chat gets
            // order 1 and home gets order 2.
            menu.add(Menu.NONE, items[i], i + 1, items[i]);
        }
        // Always returns true, so the menu is shown.
        return true;
    }

    public boolean onOptionsItemSelected(AbstractQeepActivity activity, MenuItem item) {
        final int id = item.getItemId();
        if (id == R.string.menu_settings) {
            activity.showSettingsDialog();
        } else if (id == R.string.menu_exit) {
            activity.finish();
            activity.endLifeCycle();
        } else if (id == R.string.menu_surrender) {
            // Surrender does nothing without a game instance; otherwise the game's context is cast
            // to GameActivity so that the game can be stopped.
            if (Game.instance != null) {
                ((GameActivity) Game.instance.getContext()).stopGame();
            }
        } else {
            final String url = urlOf(id);
            if (url == null) {
                // Ids without a page return false, which leaves the item unhandled for the caller.
                return false;
            }
            ConnectionService.get().loadShortCutUrl(url);
        }
        return true;
    }

    /** The page a menu item loads, or null. */
    static String urlOf(int id) {
        if (id == R.string.menu_home) {
            return "/im/qeepMain";
        } else if (id == R.string.menu_friendfeed) {
            return "/im/friendFeed";
        } else if (id == R.string.menu_myprofile) {
            return "/im/profile";
        } else if (id == R.string.menu_search) {
            return "/im/mainSearchForm";
        } else if (id == R.string.menu_myaccount) {
            return "/im/myAccount";
        } else if (id == R.string.menu_help) {
            return "/im/help";
        } else if (id == R.string.menu_read_all) {
            return "/im/chatMain?readAll=true";
        } else if (id == R.string.menu_delete_all) {
            return "/im/chatMain?deleteAll=true";
        } else if (id == R.string.menu_create_qms) {
            return "/im/qmsMain?newQms=true";
        } else if (id == R.string.menu_delete_chat) {
            // The delete-chat page is built from the target user name of the currently rendered
            // page, so this needs a ConnectionService with rendered data; for example, user "x"
            // gives "/im/chatMain?delete=x".
            return "/im/chatMain?delete=" + ConnectionService.get().getCurrentRenderedData().getTargetUserName();
        }
        return null;
    }
}
