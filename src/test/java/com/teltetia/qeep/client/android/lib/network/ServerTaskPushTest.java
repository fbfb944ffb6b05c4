/*
 * A task the server pushes with type 'T' and task "toast" must end up as a toast showing the
 * pushed popupText, once the app is started and a user registered.
 */
package com.teltetia.qeep.client.android.lib.network;

import static org.junit.Assert.assertTrue;

import com.teltetia.qeep.client.android.AppHarness;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A task the server pushes over the connection reaches the user. */
public class ServerTaskPushTest extends AppHarness {

    @Test
    public void pushedToastIsShown() throws Exception {
        start(null);
        String nick = register("task");
        assertTrue(server.push(nick, 'T', Map.of("task", "toast", "popupText", "hello " + nick, "popupDuration", "1500")));
        // The toast text carries the fresh nick, so a toast left from another user cannot satisfy
        // this wait.
        waitFor("toast", () -> ("hello " + nick).equals(ShadowToast.getTextOfLatestToast()));
    }
}
