/*
 * Drives the CallerJavaScriptInterface object that the page's WebView exposes under the name
 * "caller", calling it the way page scripts do. A page load can bring a new bridge, so the caller
 * field is read again from the current WebView after start-up and after every open. The tests
 * cover sharing a downloaded photo through a chooser, a toast when the download fails, and the
 * spin page's button sound and vibration, checked on the Robolectric shadows.
 */
package com.teltetia.qeep.client.android.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.lib.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What pages ask of the app through the "caller" bridge: sharing a profile photo, the lucky wheel's sound and vibration. */
public class CallerJavaScriptInterfaceTest extends AppHarness {

    private CallerJavaScriptInterface caller;
    private String nick;

    @Before
    public void setUp() throws Exception {
        start(null);
        nick = register("sam");
        caller = (CallerJavaScriptInterface) shadowOf(currentWebView()).getJavascriptInterface("caller");
    }

    @Test
    public void sharedPhotoIsDownloadedAndOfferedToOtherApps() throws Exception {
        // The shared bytes are compared with a fresh download of the same URL, so the avatar
        // served for this nick must not change between requests.
        String photo = "http://127.0.0.1:8080/static_res/avatar.png?user=" + nick;
        open("/im/profile", "Share photo");
        // Storage must read as mounted when the button is pressed; the Uri checked below points at
        // a local file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        press("Share photo");
        Intent chooser = waitForStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream extra is a file Uri, so its path opens the saved copy directly.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(new URL(photo).openStream().readAllBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void photoThatCannotBeDownloadedGivesAToast() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback address, so this download fails.
        caller.sharePhoto("http://127.0.0.1:1/photo.jpg");
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.cannot_download_photo), ShadowToast.getTextOfLatestToast());
        // A failed download must start no chooser at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void luckyWheelPlaysItsSoundAndVibrates() throws Exception {
        String spin = "href=\"/im/spin?go=true\" onclick=\"caller.playSpinButtonSound();caller.vibrate(300)\"";
        // The spin page is reached through the account page's link, because each open follows a
        // link on the page currently shown.
        open("/im/myAccount", "href=\"/im/spin\"");
        open("/im/spin", spin);
        // These calls come before the sound pool reports its resource loaded.
        caller.playSpinButtonSound();
        caller.vibrate(300);
        // soundPool is static and private, so it is read by reflection with a null receiver; this
        // lets the shadow be told that the button sound finished loading.
        Field field = CallerJavaScriptInterface.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(null);
        shadowOf(pool).notifyResourceLoaded(R.raw.buttonsound, true);
        open("/im/spin?go=true", "The wheel stopped at");
        // The reloaded spin page still has the same link with its onclick bridge calls.
        assertTrue(rendered(spin));
        caller.playSpinButtonSound();
        // Two playbacks are recorded: one from the call before the load notice and one from the
        // call after the reload.
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.buttonsound).size());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow keeps the length of the last one-shot vibration, which is 300 ms from the
        // earlier call.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // With repeat index -1 the pattern plays once: wait 0, vibrate 100, pause 50, vibrate 100
        // ms.
        caller.vibrate(new long[] {0, 100, 50, 100}, -1);
        assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(vibrator).getPattern());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    /** Follows a link of the current page; once the page shown has the given html, its caller bridge is the page's. */
    private void open(String url, String html) throws Exception {
        follow(url);
        waitFor(url, () -> rendered(html));
        // Read after the page is shown, since the WebView may hold a different bridge for the new
        // page.
        caller = (CallerJavaScriptInterface) shadowOf(currentWebView()).getJavascriptInterface("caller");
    }
}
