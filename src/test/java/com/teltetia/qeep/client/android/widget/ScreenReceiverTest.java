/*
 * Calls ScreenReceiver directly: screen off starts nothing, while screen on starts UpdateService
 * with the ACTION_UPDATE_ALL action.
 */
package com.teltetia.qeep.client.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

    @Test
    public void screenOnRefreshesTheWidgetScreenOffDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        // Null means no service was started by the screen-off intent.
        assertNull(shadowOf(app).getNextStartedService());

        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(QeepWidget.ACTION_UPDATE_ALL, update.getAction());
    }
}
