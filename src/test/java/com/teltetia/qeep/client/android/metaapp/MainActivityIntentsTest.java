package com.teltetia.qeep.client.android.metaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the main screen gets from other apps: a photo shot, a shared image, a qeep:// link, a contact's number. */
public class MainActivityIntentsTest extends AppHarness {

    /**
     * The nickname registered in setUp; each test matches the server's pages against it.
     */
    private String nick;

    @Before
    public void setUp() throws Exception {
        start(null);
        nick = register("pia");
    }

    @Test
    public void newPhotoShotIsUploadedWithProgress() throws Exception {
        newPhotoOnProfile();
        // Item 0 starts the camera for a result, so its reply can be routed back through the
        // activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shoot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());

        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera's reply carries the bitmap as the data extra; a 40 by 30 bitmap is enough,
        // and the server sees the upload as JPEG.
        shadowOf(activity).receiveResult(shoot, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor("upload", () -> rendered("Photo uploaded by " + nick));
        assertTrue(rendered("format JPEG"));
        // A progress dialog was shown during the upload, but once the upload is done none is left
        // registered under PROGRESSBAR_DIALOG.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(null, shadowOf(activity).getDialogById(DialogFactory.Type.PROGRESSBAR_DIALOG.ordinal()));
    }

    @Test
    public void photoPickedFromTheGalleryIsUploaded() throws Exception {
        newPhotoOnProfile();
        // Item 1 starts a chooser. Its answer is a file URI, and even a PNG source reaches the
        // server as JPEG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File png = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor("upload", () -> rendered("Photo uploaded by " + nick));
        assertTrue(rendered("format JPEG"));
    }

    @Test
    public void uploadWithoutConnectionShowsUploadFailed() throws Exception {
        newPhotoOnProfile();
        // Disconnecting and setting both ports to 1 keeps the upload from reaching the server.
        // Calling onActivityResult with SHOOT_PHOTO's ordinal skips the camera.
        disconnect();
        Registry.get().set("config.port", "1");
        Registry.get().set("config.httpPort", "1");
        activity.onActivityResult(Actions.SHOOT_PHOTO.ordinal(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // On failure the upload-failed dialog appears and no progress dialog remains.
        waitFor("failure dialog", () -> dialog(DialogFactory.Type.PHOTO_UPLOAD_FAILED) != null);
        assertEquals(null, dialog(DialogFactory.Type.PROGRESSBAR_DIALOG));
    }

    @Test
    public void sharedImageIsUploadedToTheQueuedPhotoTarget() throws Exception {
        newPhotoOnProfile();
        File png = File.createTempFile("shared", ".png");
        // Nine bytes are written, matching the 9 bytes and PNG format the page must report; the
        // shared file reaches the server unchanged, unlike the gallery pick.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0});
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        // A second GameAppActivity built from the share intent uploads to the target queued by the
        // earlier New photo press.
        Robolectric.buildActivity(GameAppActivity.class, send).setup();
        waitFor("upload", () -> rendered("Photo uploaded by " + nick + ", 9 bytes, format PNG."));
    }

    @Test
    public void sharedImageWithNoPhotoQueuedOnColdStartEndsOnTheStartPage() throws Exception {
        // The disconnect and the reset give a cold start with a share intent and no queued photo
        // target. The URI is never read for the expected result: the app must simply show the
        // start page for the still logged-in user.
        disconnect();
        resetApp();
        start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/images/1")));
        waitFor("start page", () -> rendered("Hello " + nick + ", you are member #"));
    }

    @Test
    public void deepLinkOpensItsPage() throws Exception {
        Robolectric.buildActivity(GameAppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qeep://qeep.mobi/im/profile?user=" + nick)))
                .setup();
        waitFor("linked profile", () -> rendered(nick + ", member #"));
        assertEquals("/im/profile?user=" + nick + "&externalLink=true", cs.getCurrentRenderedData().getUrl());

        // With isExitOpenSocial=true the path, here x, does not matter; the welcome-back page
        // follows.
        Robolectric.buildActivity(GameAppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qeep://qeep.mobi/im/x?isExitOpenSocial=true")))
                .setup();
        waitFor("welcome back", () -> rendered("Welcome back from the social game"));
    }

    @Test
    public void contactPhoneNumberGoesIntoTheForm() throws Exception {
        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        RoboCursor cursor = new RoboCursor();
        // The contact row has a single data1 column holding the raw number the app reads through
        // the content resolver.
        cursor.setColumnNames(List.of("data1"));
        cursor.setResults(new Object[][] {{" +49 (170) 123-45 "}});
        shadowOf(activity.getContentResolver()).setCursor(contact, cursor);
        activity.onActivityResult(Actions.GET_TELEPHONE_NUMBER.ordinal(), Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        // Worked example: " +49 (170) 123-45 " becomes 004917012345. The plus turns into 00, and
        // the spaces, brackets and dash are dropped. The value is set on #phonenumber through a
        // javascript: URL.
        assertEquals("javascript:document.querySelector('#phonenumber').value='004917012345';",
                shadowOf(currentWebView()).getLastLoadedUrl());

        // A cancelled pick with null data still writes the field, as the empty string.
        activity.onActivityResult(Actions.GET_TELEPHONE_NUMBER.ordinal(), Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(shadowOf(currentWebView()).getLastLoadedUrl().endsWith("value='';"));
    }

    /** The own profile page's "New photo" button, as its script calls the bridge. */
    private void newPhotoOnProfile() throws Exception {
        follow("/im/profile");
        waitFor("profile", () -> rendered("New photo"));
        press("New photo");
        idle();
        assertTrue(dialog(DialogFactory.Type.NEWPHOTO_DIALOG).isShowing());
    }

    /**
     * Dialogs are registered under the ordinal of their DialogFactory type; null when none is
     * registered.
     */
    private Dialog dialog(DialogFactory.Type type) {
        return shadowOf(activity).getDialogById(type.ordinal());
    }
}
