/*
 * Exposes public methods, each flagged as unused within Java, that hand requests from outside code
 * to native features: date picking, Facebook and Google+ sign-in, start pages, photo upload and
 * sharing, vibration, a button sound and page history. Work that touches dialogs or pickers is
 * posted to the activity's UI thread. The sound pool is static and shared by all instances,
 * created on first use and freed through releaseSoundPool.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.FacebookConnector;
import com.teltetia.qeep.client.android.lib.core.GPlusLoginService;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.StaticStartPages;

public class CallerJavaScriptInterface {

    private static final Logger LOGGER = new Logger(CallerJavaScriptInterface.class);

    final AbstractQeepActivity context;
    /**
     * Null when the device offers no vibrator service; both vibrate methods check for it.
     */
    private final Vibrator vibrator;

    /**
     * Shared by all instances; created by playSpinButtonSound and released by releaseSoundPool.
     */
    private static SoundPool soundPool;
    /**
     * Sample id of the button sound; -1 until the first load call returns.
     */
    static int spinButtonSound = -1;

    public CallerJavaScriptInterface(AbstractQeepActivity context) {
        this.context = context;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Nulling the field lets the next playSpinButtonSound build and load a new pool.
     */
    public static void releaseSoundPool() {
        if(soundPool!=null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @SuppressWarnings("unused")
    public void pickDate() {
        // The picker is posted to the UI thread through runOnUiThread.
        context.runOnUiThread(new DatePickerRunnable(this));
    }

    /**
     * receives the date the user selected in the date picker, sent back from the javascript
     */
    @SuppressWarnings("unused")
    public void saveDatePickerData(String data) {
        context.setDatePickerData(data);
    }

    @SuppressWarnings("unused")
    public void facebookLogin() {
        final FacebookConnector connector = new FacebookConnector();
        connector.ssoLogin(context);
    }

    @SuppressWarnings("unused")
    public void gPlusLogin() {
        GPlusLoginService gPlusLoginService = GPlusLoginService.getInstance(context);
        gPlusLoginService.login();
    }

    @SuppressWarnings("unused")
    public void loadLoginPage() {
        StaticStartPages.loadLoginPage(context);
    }

    @SuppressWarnings("unused")
    public void loadRegisterPage() {
        StaticStartPages.loadRegisterPage(context);
    }

    @SuppressWarnings("unused")
    public void newPhoto(final String postUrl) {
        // Records the upload target, then shows the profile-photo dialog when postUrl equals the
        // configured profile photo URL and the general photo dialog otherwise.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionService.get().setPostMedia(postUrl);
                final String profilePhotoUrl = Tools.getUrlForKey(R.string.profile_photo_post_url, context);
                if(postUrl.equals(profilePhotoUrl))
                    context.showDialog(DialogFactory.Type.NEWPROFILEPHOTO_DIALOG.ordinal());
                else
                    context.showDialog(DialogFactory.Type.NEWPHOTO_DIALOG.ordinal());
            }
        });
    }

    @SuppressWarnings("unused")
    public void sharePhoto(String url) {
        try{
            // Download and sharing run inside the task; only failures while creating or starting
            // it are caught here.
            new DownloadSharePhotoTask(url, context).execute();
        } catch (Exception e) {
            LOGGER.error("cannot share photo: " + e, e);
            Tools.sendException("cannot share photo", e, null);
            
        }
    }

    @SuppressWarnings("unused")
    public void vibrate(long milliseconds) {
        // only enable vibrate if device supports the vibrator hardware module
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    @SuppressWarnings("unused")
    public void vibrate(long[] pattern ,int repeat) {
        if (vibrator != null) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    @SuppressWarnings("unused")
    public void playSpinButtonSound() {
        if(soundPool==null) {
            // At most two simultaneous streams, on the music stream.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            // The first call only starts loading, so the listener plays the sound when loading
            // completes; without it the first press would stay silent.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(spinButtonSound, 1, 1, 0, 0, 1f);
                }
            });
            spinButtonSound = soundPool.load(context.getApplicationContext(), R.raw.buttonsound, 1);
        }
        else {
            // Later calls play at full volume on both channels, priority 0, no loop, normal rate.
            soundPool.play(spinButtonSound, 1, 1, 0, 0, 1f);
        }
    }

    @SuppressWarnings("unused")
    public void updateContentInHistory(String url) {
        // Keeps the current page key and passes it to setCurrentPage together with the given url.
        String currentPage = ConnectionService.get().getCurrentRenderedData().getCurrentPageKey();
        ConnectionService.get().getCurrentRenderedData().setCurrentPage(url, currentPage);
    }

}
