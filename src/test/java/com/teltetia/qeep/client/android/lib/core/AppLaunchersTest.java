/*
 * Checks what the app hands to other components. Pressing the profile page's button broadcasts a
 * launcher install-shortcut intent that opens GameAppActivity. InviteFriendAppLauncher sends
 * ACTION_SEND intents only to matching installed apps and shows the no-app toast otherwise.
 * installApp registers fake activities with a text/plain send filter so the package manager can
 * resolve them, and every test starts with the app running.
 */
package com.teltetia.qeep.client.android.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltetia.qeep.client.android.AppHarness;
import com.teltetia.qeep.client.android.gameapp.GameAppActivity;
import com.teltetia.qeep.client.android.lib.core.InviteFriendAppLauncher.AppType;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What the app hands to the launcher and to other apps: the desktop shortcut and a friend's invitation. */
public class AppLaunchersTest extends AppHarness {

    /**
     * Immutable; the message, subject and no-app texts are keyed by the launcher's own constants.
     */
    private static final Map<String, String> INVITE = Map.of(InviteFriendAppLauncher.MESSAGE_KEY, "Play with me!",
            InviteFriendAppLauncher.SUBJECT_KEY, "Invitation", InviteFriendAppLauncher.NOAPP_KEY, "No such app");

    @Before
    public void setUp() {
        start(null);
    }

    @Test
    public void desktopShortcutOpensTheApp() throws Exception {
        register("home");
        follow("/im/profile");
        waitFor("profile", () -> rendered("Add to home screen"));
        press("Add to home screen");
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The install broadcast is expected to be the last one sent.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Game App", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GameAppActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void inviteGoesToTheMessagingApp() {
        installApp("com.example.sms", "com.example.sms.Compose");
        InviteFriendAppLauncher.launch(activity, AppType.SMS, INVITE);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("Play with me!", sms.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteByMailOnlyThroughGmailElseToast() {
        // With no matching app installed, the no-app text is shown as a toast.
        InviteFriendAppLauncher.launch(activity, AppType.GMAIL, INVITE);
        idle();
        assertEquals("No such app", ShadowToast.getTextOfLatestToast());

        // A send handler in another package is not used; only the com.google.android.gm package is
        // picked.
        installApp("com.example.mail", "com.example.mail.GmailLookalike");
        installApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        InviteFriendAppLauncher.launch(activity, AppType.GMAIL, INVITE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("Invitation", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        InviteFriendAppLauncher.launch(activity, AppType.WHATSAPP, INVITE);
        // Nothing is registered for that app type, so no activity is started; the mail intent
        // above was already taken from the queue.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void installApp(String pkg, String activityName) {
        ComponentName name = new ComponentName(pkg, activityName);
        // The activity is registered along with an ACTION_SEND, DEFAULT and text/plain filter,
        // which is what the share intents resolve against.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a constant, so the checked exception is only wrapped.
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(name, filter);
    }
}
