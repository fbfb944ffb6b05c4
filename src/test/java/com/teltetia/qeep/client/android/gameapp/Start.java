/*
 * Runs the app interactively from a main method by running its own Robolectric test through
 * JUnitCore. The test loop advances the main looper in 100 ms steps and reports finished page
 * loads to WebView clients. It opens each activity the app starts, routing an immediate result
 * back to the screen that asked for it. It prints the visible screen as text whenever that text
 * changes. The loop ends when the front activity finishes or the time limit passes.
 */
package com.teltetia.qeep.client.android.gameapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import playstore.PlayStore;
import stubserver.StubServer;

/**
 * The start: plays the host's part. Starts the server stand-in on the ports of config.properties, opens
 * GameAppActivity as the launcher does (Robolectric creates GameApplication from the manifest) on a host with the Play
 * Store stand-in installed, runs the main looper and prints what the screen shows until the app finishes or the given
 * seconds have passed.
 * Usage: mvn -q test-compile exec:exec@start [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// The first argument becomes the seconds system property that run() reads.
		if (args.length > 0) {
			System.setProperty("seconds", args[0]);
		}
		// Running through JUnitCore gives run() the Robolectric environment; failures are only
		// printed.
		for (Failure failure : new JUnitCore().run(Start.class).getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exits with status 0 whether or not the run failed, which also ends any threads still
		// running.
		System.exit(0);
	}

	/**
	 * Last printed screen text, so unchanged screens are not printed again.
	 */
	private String shown = "";
	/**
	 * Identity-keyed, so each WebView is tracked by instance together with the last load object
	 * seen for it.
	 */
	private final Map<View, Object> loaded = new IdentityHashMap<>();

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer(5190, 8080);
		Application app = RuntimeEnvironment.getApplication();
		PlayStore.install(app);
		// sent is the last IntentSender request already seen; pending is one still waiting for a
		// result.
		ShadowActivity.IntentSenderRequest sent = null, pending = null;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GameAppActivity.class);
		ActivityController<? extends Activity> front = Robolectric.buildActivity(GameAppActivity.class, launch).setup();
		// Defaults to 30 seconds; -Dseconds=5 gives a 5000 ms limit.
		long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "30"));
		while (System.currentTimeMillis() < end && !front.get().isFinishing()) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			finishLoads(front.get().getWindow().getDecorView());
			// Real time for network threads, since idleFor advances only the looper's clock.
			Thread.sleep(100);
			ShadowActivity.IntentSenderRequest sender = Shadows.shadowOf(front.get()).getLastIntentSenderRequest();
			// Compared by identity, so the same request is picked up only once.
			if (sender != null && sender != sent) {
				sent = pending = sender; // Robolectric has sent it already: the screen it opens answers this request
			}
			Intent next = Shadows.shadowOf(app).getNextStartedActivity();
			// Only intents with an explicit component are opened; getNextStartedActivity has
			// already removed the others from the queue.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> opened = Robolectric.buildActivity(screenClass, next).setup();
				// An opened screen that finishes at once while a request is pending answers that
				// request. Any other opened screen becomes the front, and the previous one is
				// paused and stopped but not destroyed.
				if (pending != null && opened.get().isFinishing()) {
					// a screen that answers at once, such as the store's buy screen: its result goes to the one that asked
					Shadows.shadowOf(front.get()).callOnActivityResult(pending.requestCode,
							Shadows.shadowOf(opened.get()).getResultCode(), Shadows.shadowOf(opened.get()).getResultIntent());
					pending = null;
				} else {
					front.pause().stop();
					front = opened;
				}
			}
			show(front.get());
		}
		System.out.println("END: " + (front.get().isFinishing() ? "the app finished" : "time is up"));
		server.stop();
	}

	/** The web engine's part: a page handed to a WebView has loaded, so its clients hear so. */
	private void finishLoads(View view) {
		if (view instanceof WebView) {
			ShadowWebView web = Shadows.shadowOf((WebView) view);
			ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
			// put returns the previous load for this view, so a load is reported only the first
			// time it is seen.
			if (page != null && loaded.put(view, page) != page) {
				if (web.getWebChromeClient() != null) {
					// Progress 100 is reported before onPageFinished, as a finished load would.
					web.getWebChromeClient().onProgressChanged((WebView) view, 100);
				}
				if (web.getWebViewClient() != null) {
					web.getWebViewClient().onPageFinished((WebView) view, page.baseUrl);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishLoads(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private void show(Activity activity) {
		StringBuilder screen = new StringBuilder("SCREEN: " + activity.getClass().getSimpleName());
		if (activity instanceof AbstractQeepActivity) {
			WebView web = ((AbstractQeepActivity) activity).getWebView();
			ShadowWebView.LoadDataWithBaseURL page = web == null ? null : Shadows.shadowOf(web).getLastLoadDataWithBaseURL();
			if (page != null) {
				// Drops script, style and head blocks, then tags and #word:...# markers, then
				// collapses whitespace: "<p>Hi <b>you</b></p>" becomes "Hi you".
				screen.append("\nPAGE: ").append(page.data.replaceAll("(?s)<(script|style|head)[^>]*>.*?</\\1>", " ")
						.replaceAll("<[^>]*>", " ").replaceAll("#[a-z]+:[^#]*#", " ").replaceAll("\\s+", " ").trim());
			}
		}
		// Only the most recent dialog is checked, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("\nDIALOG: ").append(dialog.getClass().getSimpleName());
			if (dialog instanceof AlertDialog) {
				screen.append(" ").append(Shadows.shadowOf((AlertDialog) dialog).getTitle()).append(": ")
						.append(Shadows.shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null) {
			screen.append("\nTOAST: ").append(ShadowToast.getTextOfLatestToast());
		}
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		for (StatusBarNotification notification : notifications.getActiveNotifications()) {
			// Prints each active notification's title extra.
			screen.append("\nNOTIFICATION: ").append(notification.getNotification().extras.getCharSequence("android.title"));
		}
		if (!screen.toString().equals(shown)) {
			shown = screen.toString();
			System.out.println(shown);
		}
	}
}
