/*
 * Drives the home-screen widget through Robolectric's AppWidgetManager shadow. inbox() registers a
 * receiver and a sender, queues notes from the sender, waits until the queue is empty and logs the
 * receiver in. Each widget action starts UpdateService. runService picks that start, runs the
 * service once and keeps the resulting views in widget for text and click. A Next or Prev click
 * only shows at the next service run, and waitForUpdate waits until that run has stopped itself.
 */
package com.teltetia.qeep.client.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.core.OfflineMessage;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.metaapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget against the server's inbox info. */
public class QeepWidgetTest extends AppHarness {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * id is the widget whose views are read; widget is replaced at every runService, so text and
     * click always see the latest update.
     */
    private int id;
    private View widget;

    @Test
    public void widgetPagesThroughTheLatestMessagesAndItsButtonsOpenThem() throws Exception {
        String[] users = inbox(4);
        String me = users[0], from = users[1];

        new QeepWidget().onEnabled(app);
        id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QeepWidget.class, R.layout.qeep_widget);
        runService();
        // The newest note comes first: note 4 in row 1, note 2 in row 3.
        waitFor("first page", () -> "note 2".equals(text(R.id.headlineTextView3))
                && !text(R.id.friendsTextView1).isEmpty());
        assertEquals(from, text(R.id.authorTextView1));
        assertEquals("note 4", text(R.id.headlineTextView1));
        // The count covers all four unread notes and names the receiver.
        assertEquals("4 new messages for " + me, text(R.id.friendsTextView1));

        // Each button starts an activity whose url extra names the page to open. The first row
        // opens a chat with its author, the picture opens the author's profile, and the message
        // button opens the inbox.
        click(R.id.relativeLayout2);
        assertEquals("/im/chat?with=" + from, started().getStringExtra("url"));
        click(R.id.picButton1);
        assertEquals("/im/profile?user=" + from, started().getStringExtra("url"));
        click(R.id.messageButton);
        assertEquals("/im/inboxQMS", started().getStringExtra("url"));

        // The second page holds only note 1, so row 2 is empty.
        click(R.id.nextButton);
        waitForUpdate(runService());
        assertEquals("note 1", text(R.id.headlineTextView1));
        assertEquals("", text(R.id.headlineTextView2));
        click(R.id.prevButton);
        runService();
        assertEquals("note 4", text(R.id.headlineTextView1));

        // all read: a refresh keeps the first page, and Next past the last page stays on it
        cs.loadShortCutUrl("/im/chat?with=" + from);
        waitForStarted(activity);
        new QeepWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        waitForUpdate(runService());
        // Two Next clicks check that paging beyond the last page keeps note 1 shown.
        for (int past = 0; past < 2; past++) {
            click(R.id.nextButton);
            waitForUpdate(runService());
            assertEquals("note 1", text(R.id.headlineTextView1));
        }
    }

    /** Two widgets, paged on the first: a check counts the messages since the last, Next past the end steps back once. */
    @Test
    public void twoWidgetsCountNewMessagesSinceTheLastCheckAndStepBackOnePage() throws Exception {
        inbox(3);
        Thread.sleep(1000);
        // Two widgets are created, but only the first one's id is kept, so its views are the ones
        // read.
        id = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(QeepWidget.class, R.layout.qeep_widget, 2)[0];
        waitForUpdate(runService());
        assertTrue(text(R.id.friendsTextView1).startsWith("3 new messages"));
        click(R.id.nextButton);
        waitForUpdate(runService());
        click(R.id.nextButton);
        runService();
        click(R.id.nextButton);
        waitForUpdate(runService());
        // After three Next clicks, the static currentPage, shared by all widgets, ends at 1.
        assertEquals(1, QeepWidget.currentPage);
    }

    /** The last widget removed: a new provider instance unregisters the screen receiver. */
    @Test
    public void lastWidgetRemovedUnregistersTheScreenReceiver() {
        // The receiver registered by one instance is unregistered by another, so a later screen-on
        // broadcast starts no update.
        new QeepWidget().onEnabled(app);
        new QeepWidget().onDisabled(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Logs in a user with notes 1..n from another in the inbox; returns both nicknames. */
    private String[] inbox(int notes) throws Exception {
        start(null);
        String me = register("wb");
        String from = register("wa");
        for (int i = 1; i <= notes; i++) {
            // The message id is built from the note's number and the sender's nick; each note is
            // posted to the receiver's chat.
            OfflineMessageService.get().addToQueue(new OfflineMessage("w" + i + from, "note " + i, "/im/chatPost?with=" + me, me));
        }
        OfflineMessageService.get().invokeBackgroundSending();
        waitFor("messages sent", () -> OfflineMessageService.get().getSize() == 0);
        // Logs in as the receiver, because the sender was registered last.
        cs.setPostData(form("/navigation/login", "nickname", me, "password", "pw"));
        cs.loadShortCutUrl("/navigation/login");
        waitFor("login", () -> rendered("Hello " + me));
        return new String[] {me, from};
    }

    /** Runs the widget's update the system was asked for (the billing library's bind comes first). */
    private UpdateService runService() {
        Intent intent;
        // Skips started services with no component, such as the billing bind, until the widget's
        // own intent.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null);
        // startCommand(0, 1) delivers the intent once with start id 1; the views are read at once,
        // so the worker may not have finished yet.
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        return service;
    }

    /** Waits until the update's worker has fetched and shown its page and stopped the service. */
    private static void waitForUpdate(UpdateService service) throws InterruptedException {
        waitFor("widget update", () -> shadowOf(service).isStoppedBySelf());
    }

    private String text(int id) {
        // String.valueOf turns the CharSequence into a String; an empty TextView gives "".
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    private void click(int id) {
        widget.findViewById(id).performClick();
        // Idling runs whatever the click posted before the next check.
        idle();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }
}
