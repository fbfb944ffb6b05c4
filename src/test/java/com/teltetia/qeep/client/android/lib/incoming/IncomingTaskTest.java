/*
 * Runs incoming server tasks directly against a ChatActivity under Robolectric. Each task is built
 * from a map of string parameters. run acts on its actions in order and then drains the main
 * looper, so toasts and other UI effects have happened before the asserts. setUp binds
 * OfflineMessageService to the new activity before any test queues messages.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.teltetia.qeep.client.android.lib.core.OfflineMessage;
import com.teltetia.qeep.client.android.lib.core.OfflineMessageService;
import com.teltetia.qeep.client.android.metaapp.ChatActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncomingTaskTest {
    private ChatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        OfflineMessageService.init(activity);
    }

    /**
     * Reads the varargs as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void run(IncomingTask task) {
        for (IncomingAction action : task.getActions()) {
            action.act();
        }
        // Actions may post work to the main thread; idling runs it so its effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeOfflineClearsTheReceiversQueueAndShowsTheText() {
        OfflineMessageService service = OfflineMessageService.get();
        service.addToQueue(new OfflineMessage("1", "hi", "/im/chatPost?with=bob", "bob"));
        service.addToQueue(new OfflineMessage("2", "hey", "/im/chatPost?with=eve", "eve"));
        service.addToQueue(new OfflineMessage("3", "there?", "/im/chatPost?with=bob", "bob"));

        // Only bob's two messages are expected to be removed, leaving eve's alone at the head of
        // the queue. The popup text is expected as a toast.
        run(new RemoveOfflineTask(activity, params("receiverUserName", "bob", "popupText", "bob got it", "popupDuration", "3000")));

        assertEquals(1, service.getSize());
        assertEquals("eve", service.blockPeek().getTargetUser());
        assertEquals("bob got it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrationTaskVibratesForTheGivenTime() {
        run(new VibrationTask(activity, params("vibrationTime", "300")));
        // The duration is passed as the string "300" and read back from the shadow vibrator in
        // milliseconds.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
