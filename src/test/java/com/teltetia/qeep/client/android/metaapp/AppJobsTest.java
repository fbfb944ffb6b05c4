/*
 * Runs the main activity for whole user flows against the test server. These cover switching tabs
 * by touches on the tab bar, options menu items, a push message turned into a notification, a game
 * started from a page and how it ends, the badge story dialog, and the date and age pickers
 * writing into the page. setUp starts the app; most tests then register a user and wait on
 * rendered HTML, Registry keys or started Intents. Game progress is followed through the Registry
 * keys gameState and gameBoard and through the board held in Game.instance.
 */
package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.core.BadgeStory;
import com.teltetia.qeep.client.android.lib.core.NumberPicker;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.StoriesGalleryActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tabs, menus, push, game and pickers of the app against the stand-in server. */
public class AppJobsTest extends AppHarness {

    @Before
    public void setUp() {
        start(null);
    }

    @Test
    public void tabsSwitchPagesAndShowNewContent() throws Exception {
        String amy = register("amy");
        String nick = register("tab");
        TabControl tabs = (TabControl) activity.getTabControlInterface();
        // The app opens on tab 1.
        waitFor("start tab", () -> tabs.getCurrentTab() == 1);
        // Tabs are chosen by x position: 0.9 of the width hits the messages tab (3), and 0.5 hits
        // the games tab (2).
        tap(activity.findViewById(R.id.tab_navigation), 0.9f);
        waitFor("messages tab", () -> rendered("No messages yet."));

        tap(activity.findViewById(R.id.tab_navigation), 0.5f);
        waitFor("games tab", () -> "/im/gameMain".equals(cs.getCurrentRenderedData().getUrl()));
        assertEquals(2, tabs.getCurrentTab());

        server.say(amy, nick, "hi");
        // badges is indexed from zero, so badges[2] belongs to tab 3, the messages tab; it lights
        // up while the games tab is shown.
        waitFor("badge", () -> tabs.getTabDrawable().badges[2]);
        tap(activity.findViewById(R.id.tab_navigation), 0.9f);
        waitFor("new message on the messages tab", () -> rendered(amy + "</a> (new): hi"));
        assertEquals(3, tabs.getCurrentTab());
        // Opening the messages tab clears its badge.
        assertFalse(tabs.getTabDrawable().badges[2]);

        // the chat page's androidStaticPageCacheExpire takes the inbox, with its (new) mark, out of the cache
        follow("/im/chat?with=" + amy);
        // The chat link starts ChatActivity, and the main activity stays in place for the next
        // tap.
        assertEquals(ChatActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        tap(activity.findViewById(R.id.tab_navigation), 0.9f);
        waitFor("read message", () -> rendered(amy + "</a>: hi"));
    }

    @Test
    public void menuItemsLoadTheirPages() throws Exception {
        String nick = register("tab");
        // items and shown run in parallel: each menu entry and the text that must appear after
        // selecting it, in that order.
        int[] items = {R.string.menu_myprofile, R.string.menu_friendfeed, R.string.menu_search, R.string.menu_myaccount, R.string.menu_help};
        String[] shown = {nick + ", member #", "Friend feed of " + nick, "Search members", "My account: " + nick, "Help for " + nick};
        for (int i = 0; i < items.length; i++) {
            // onOptionsItemSelected answers true for items it handles.
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(items[i])));
            String text = shown[i];
            waitFor(text, () -> rendered(text));
        }
        // An id that is not a menu item is not handled.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.string.ok)));
    }

    @Test
    public void pushMessageBecomesNotificationOpeningItsUrl() throws Exception {
        register("tab");
        // The push carries its type, popup text and target URL as string extras keyed by BundleKey
        // names.
        Intent push = new Intent().putExtra(BundleKey.notificationType.name(), "QmsReceived")
                .putExtra(BundleKey.popup.name(), "news").putExtra(BundleKey.url.name(), "/im/chatMain");
        // onMessage is called directly, with the activity as its context.
        new GCMIntentService().onMessage(activity, push);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's PendingIntent holds the Intent that would open the app; its url extra
        // names the page.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("/im/chatMain", open.getStringExtra(BundleKey.url.name()));

        // Launching the game app activity with that Intent must load the URL it carries.
        Robolectric.buildActivity(GameAppActivity.class, open).setup();
        waitFor("chat overview", () -> "/im/chatMain".equals(cs.getCurrentRenderedData().getUrl()));
    }

    @Test
    public void gameMoveAnsweredByServerGivingUpEndsItAndNewGameOpensTheGameScreen() throws Exception {
        register("tab");
        // Loading /im/gamePlay puts yourTurn into gameState and starts QeepGameActivity, which in
        // turn starts GameActivity. Robolectric does not launch started activities, so each step
        // is built by hand from the started Intent.
        cs.loadShortCutUrl("/im/gamePlay");
        waitFor("game page", () -> "yourTurn".equals(Registry.get().get("gameState", null)));
        Intent next = waitForStarted(activity);
        assertEquals(QeepGameActivity.class.getName(), next.getComponent().getClassName());
        QeepGameActivity gamePages = Robolectric.buildActivity(QeepGameActivity.class, next).setup().get();
        Intent gameIntent = waitForStarted(gamePages);
        assertEquals(GameActivity.class.getName(), gameIntent.getComponent().getClassName());
        GameActivity gameActivity = Robolectric.buildActivity(GameActivity.class, gameIntent).setup().get();
        assertTrue(Game.hasRunningGame());

        // DPAD center places the player's X; the server answers with its own move.
        assertTrue(gameActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null));
        // The board is all dots except exactly one X and one or two O's next to it, and an O must
        // be present, which means the server has moved.
        waitFor("answer", () -> Registry.get().get("gameBoard", "").matches("\\.*O?\\.*X\\.*O?\\.*")
                && Registry.get().get("gameBoard", "").contains("O"));
        // A simulated second passes so the answer reaches the game on the main looper before the
        // board is compared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The board inside Game.instance, read by reflection, must match the Registry copy cell
        // for cell.
        assertEquals(Registry.get().get("gameBoard", ""), new String(boardOf(Game.instance)));
        assertEquals("Your turn", Game.instance.getGameFrame().getStatus());

        // stopGame gives up the game: the server records it as cancelled, no game stays running,
        // and the game screen finishes.
        gameActivity.stopGame();
        waitFor("given up", () -> "cancelled".equals(Registry.get().get("gameState", null)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Game.hasRunningGame());
        waitFor("game screen closed", gameActivity::isFinishing);

        follow("/im/gamePlay");
        // A new game request after the old one has ended starts GameActivity again from the game
        // pages activity.
        assertEquals(GameActivity.class.getName(), waitForStarted(gamePages).getComponent().getClassName());
    }

    @Test
    public void backDialogOnAFinishedGameYesLeavesNoStays() throws Exception {
        register("tab");
        cs.loadShortCutUrl("/im/gamePlay");
        waitFor("game page", () -> "yourTurn".equals(Registry.get().get("gameState", null)));
        QeepGameActivity gamePages = Robolectric.buildActivity(QeepGameActivity.class, waitForStarted(activity)).setup().get();
        GameActivity gameActivity = Robolectric.buildActivity(GameActivity.class, waitForStarted(gamePages)).setup().get();
        // The game is ended without going through the screen, which leaves it showing the
        // finished-game frame.
        Game.cancelRunningGame();
        waitFor("given up", () -> "cancelled".equals(Registry.get().get("gameState", null)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Weiter", Game.instance.getGameFrame().getRightButtonLabel());

        // On a finished game, back asks first: the negative button keeps the screen and the
        // positive button, on a second back, finishes it.
        gameActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle lets the click's handling run before isFinishing is read.
        idle();
        assertFalse(gameActivity.isFinishing());
        gameActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(gameActivity.isFinishing());
    }

    @Test
    public void badgeStoryDialogOpensTheStoriesGallery() throws Exception {
        AlertDialog dialog = (AlertDialog) DialogFactory.get().createBadgeStoryDialog(activity,
                new BadgeStory("Chatterbox", "http://127.0.0.1:8080/static_res/avatar.png?user=x", "/im/badges", "100 messages"));
        dialog.show();
        assertEquals("Chatterbox", shadowOf(dialog).getTitle().toString());
        // This dialog's negative button opens the stories gallery.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(StoriesGalleryActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
    }

    @Test
    public void accountPagesDatePickerWritesTheBirthDateIntoTheForm() throws Exception {
        register("tab");
        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_myaccount));
        // Both the birthdate field and the button calling caller.pickDate must be on the page
        // before it is pressed.
        waitFor("account page", () -> rendered("id=\"birthdate\"") && rendered("onclick=\"caller.pickDate()\""));
        DatePickerDialog picker = pickDate();
        // DatePicker months count from 0, so 6 is July, which gives 1985-07-03.
        picker.updateDate(1985, 6, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1985-07-03", activity.getDatePickerData());
        // The date is written into the page by a javascript: URL that sets #birthdate.
        assertTrue(lastScript().contains("#birthdate") && lastScript().contains("1985-07-03"));

        picker = pickDate();
        // 1 January 1900 clears the field instead: the stored date becomes null and the script
        // sets an empty value.
        picker.updateDate(1900, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.getDatePickerData());
        assertTrue(lastScript().endsWith("value='';"));
    }

    /** The page's "pick the birth date" button: its call to the caller bridge, and the picker that opens. */
    private static DatePickerDialog pickDate() throws Exception {
        press("Pick the birth date");
        idle();
        return (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void agePickerWritesRangeUnlessMinAboveMax() throws Exception {
        // Min 30 above max 20: the positive button writes no #age field.
        AlertDialog dialog = agePicker(30, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() != dialog);
        // lastScript is null when no script has run yet.
        assertTrue(lastScript() == null || !lastScript().contains("#age"));

        agePicker(20, 30).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With min 20 and max 30 the range is written, and #ageMax gets '30'.
        assertTrue(lastScript().contains("#ageMax") && lastScript().contains("'30'"));
    }

    private AlertDialog agePicker(int min, int max) {
        // The dialog is removed first so that showDialog builds a fresh one and does not reuse the
        // dialog from an earlier call.
        activity.removeDialog(DialogFactory.Type.PICK_AGE_DIALOG.ordinal());
        activity.showDialog(DialogFactory.Type.PICK_AGE_DIALOG.ordinal());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.pref_num_picker1)).setValue(min);
        ((NumberPicker) dialog.findViewById(R.id.pref_num_picker2)).setValue(max);
        return dialog;
    }

    /** The last script run in the WebView the connection shows its pages in. */
    private String lastScript() throws Exception {
        // Scripts reach the page as loaded javascript: URLs, so the last loaded URL is the last
        // script.
        return shadowOf(currentWebView()).getLastLoadedUrl();
    }

    /**
     * Reads Game's private board field, then that object's private cells string, both by
     * reflection, and returns it as chars.
     */
    private static char[] boardOf(Game game) throws Exception {
        Field boardField = Game.class.getDeclaredField("board");
        boardField.setAccessible(true);
        Object board = boardField.get(game);
        Field cells = board.getClass().getDeclaredField("cells");
        cells.setAccessible(true);
        return ((String) cells.get(board)).toCharArray();
    }

    private static void tap(View view, float fraction) {
        // The touch lands at that fraction of the view's width, 5 px from the top, with down and
        // up both at time 0.
        float x = view.getWidth() * fraction;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }
}
