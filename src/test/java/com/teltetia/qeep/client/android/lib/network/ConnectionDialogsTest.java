/*
 * Checks the dialogs that the connection raises, after setUp has registered a fresh user. Dialogs
 * are found on the activity's shadow by the ordinal of their DialogFactory.Type, which serves as
 * the dialog id. waitForDialog polls until that dialog is showing. reconnect disconnects and then
 * calls connect on its own thread while the test waits for isConnectionAlive.
 */
package com.teltetia.qeep.client.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import org.junit.Before;
import org.junit.Test;

/** The dialogs the connection raises: connection lost (and recovery) and the rating prompt. */
public class ConnectionDialogsTest extends AppHarness {

    private String nick;

    @Before
    public void setUp() throws Exception {
        start(null);
        nick = register("rita");
    }

    @Test
    public void lostConnectionDialogContinueReloadsThePage() throws Exception {
        // This is the object last given to loadDataWithBaseURL. After Continue, a reload must pass
        // a different object, which is compared by reference.
        Object shown = shadowOf(currentWebView()).getLastLoadDataWithBaseURL();
        server.dropConnections();
        AlertDialog error = waitForDialog(DialogFactory.Type.CONNECTIONERROR_DIALOG);
        // The positive button is expected to reload the current page and open a new connection.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("page again", () -> shadowOf(currentWebView()).getLastLoadDataWithBaseURL() != shown && rendered("Hello " + nick));
        waitFor("connection again", cs::isConnectionAlive);
    }

    @Test
    public void lostConnectionInBackgroundIsQuietAndExitEndsTheApp() throws Exception {
        // After requestDisconnect, a dropped connection must pass quietly without the error
        // dialog.
        cs.requestDisconnect();
        server.dropConnections();
        waitFor("lost", () -> !cs.isConnectionAlive());
        assertNull(dialog(DialogFactory.Type.CONNECTIONERROR_DIALOG));

        // Once the connection is required again, the next drop raises the dialog, and its negative
        // button is expected to finish the activity.
        cs.setConnectionRequired(true);
        new Thread(() -> cs.connect(null)).start();
        waitFor("connection", cs::isConnectionAlive);
        server.dropConnections();
        waitForDialog(DialogFactory.Type.CONNECTIONERROR_DIALOG).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningUserIsAskedForRatingAndSentToTheMarket() throws Exception {
        // After two more connections the rating dialog is expected. Its negative button opens the
        // store page for this package.
        reconnect();
        reconnect();
        AlertDialog rating = waitForDialog(DialogFactory.Type.RATING_DIALOG);
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
    }

    @Test
    public void ratingLaterWaitsTheServersDelayAndTellsTheServer() throws Exception {
        // The delay is given in days. With "5", showRatingPopupStartingWith should be about now
        // plus 5 days, so the difference rounded to hours is 120.
        Registry.get().set("client.rating.popup.delay", "5");
        cs.rateApp();
        AlertDialog rating = waitForDialog(DialogFactory.Type.RATING_DIALOG);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 3.6e6 ms make an hour. Rounding absorbs the few milliseconds between the click and this
        // line.
        long hours = Math.round((Long.parseLong(Registry.get().get("showRatingPopupStartingWith", "0")) - System.currentTimeMillis()) / 3.6e6);
        assertEquals(5 * 24, hours);
        // Choosing later must not open the store.
        assertNull(shadowOf(activity).getNextStartedActivity());

        reconnect();
        // Clearing loggedIn lets the wait below tell when the second connection's settings
        // arrived. By then androidShowRatingDialog must be absent.
        Registry.get().set("loggedIn", null);
        reconnect();
        waitFor("settings of the second opening", () -> Registry.get().get("loggedIn", null) != null);
        assertNull(Registry.get().get("androidShowRatingDialog", null));
    }

    private void reconnect() throws Exception {
        disconnect();
        new Thread(() -> cs.connect(null)).start();
        waitFor("connection", cs::isConnectionAlive);
    }

    private AlertDialog waitForDialog(DialogFactory.Type type) throws Exception {
        waitFor(type.name(), () -> dialog(type) != null && dialog(type).isShowing());
        return dialog(type);
    }

    private AlertDialog dialog(DialogFactory.Type type) {
        // Dialog ids are the ordinals of the types, so reordering DialogFactory.Type changes the
        // ids.
        return (AlertDialog) shadowOf(activity).getDialogById(type.ordinal());
    }
}
