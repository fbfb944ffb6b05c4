/*
 * Builds Android notifications from Bundles whose notificationType, url, popup, sender, teaser and
 * icon entries decide the content. QmsReceived bundles are collected in a static list that all
 * instances share, guarded by synchronizing on that list. Once more than one is pending, they are
 * merged into a single inbox-style notification that points at /im/chatMain. Other types show
 * their popup text and a large icon fetched with Picasso. Every notification opens the main
 * activity with the chosen url, and clearPendingNotifications empties the shared list so the next
 * message starts a fresh group.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating Android- {@link Notification}s.
 */
public class NotificationFactory {

	private static final String LOAD_ICON_ERROR_MESSAGE = "cannot load notification icon";

	private static final String NOTIFICATION_TYPE_ERROR_MESSAGE = "unknown notification type";

	private static final Logger LOGGER = new Logger(NotificationFactory.class);

	private final Context context;

	/**
	 * Holds at most five recent QmsReceived bundles, oldest first. cleanupPendingNotifications
	 * trims it after each add.
	 */
	private static final List<Bundle> pendingNotifications = new ArrayList<Bundle>();

	/**
	 * Starts at a random value from 0 to 99 and is incremented for each notification, so each
	 * PendingIntent gets its own request code. FLAG_CANCEL_CURRENT therefore does not cancel an
	 * earlier notification's PendingIntent and its url extra.
	 */
	private static int pendingIntentCounter = (int) (Math.random() * 100);

	public enum NotificationType {

		SendFriendApproach(), SendFriendConfirm(),
		QmsReceived(), ReactivationMessage(), NewGiftReceived(),
		NewAdmirer(), InAppPopup();
	}

	public NotificationFactory(Context context) {
		this.context = context;
	}

	public static void clearPendingNotifications() {
		synchronized (pendingNotifications) {
			pendingNotifications.clear();
		}
	}

	/**
	 * Creates and returns an {@link Notification}, constructed from the given {@link Bundle}.
	 * 
	 * @param bundle
	 *            {@link Bundle} to construct the Android- {@link Notification} from.
	 * @return An Android- {@link Notification}.
	 */
	public Notification create(Bundle bundle) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notification_small_icon);

		builder.setWhen(System.currentTimeMillis());

		// Stays null when the bundle has no notificationType or an unknown one. valueOf throws for
		// an unknown name, the error is logged, and the bundle then takes the non-QMS branch.
		NotificationType type = null;
		String notificationType = bundle.getString(BundleKey.notificationType.name());

		if (notificationType != null) {
			try {
				type = NotificationType.valueOf(notificationType);
			} catch (IllegalArgumentException e) {
				LOGGER.error(NOTIFICATION_TYPE_ERROR_MESSAGE, e);
			}
		}

		String url;
		if (type == NotificationType.QmsReceived) {
			// The add, trim, size check and iteration all run under one lock, so concurrent create
			// calls see a consistent list.
			synchronized (pendingNotifications) {

				pendingNotifications.add(bundle);
				cleanupPendingNotifications();

				// Example: a second QmsReceived bundle makes the size 2. Both teasers become inbox
				// lines, the number shows 2, and the tap target becomes /im/chatMain instead of
				// either message's url. A sixth bundle evicts the oldest, so the count never
				// exceeds 5.
				if (pendingNotifications.size() > 1) {
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);

					builder.setContentTitle("qeep");
					builder.setLargeIcon(bitmap);

					NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
					style.setBigContentTitle("qeep");
					style.setSummaryText(context.getString(R.string.new_message));

					for (Bundle pendingNotification : pendingNotifications) {
						String teaserText = createQmsTeaserText(pendingNotification.getString(BundleKey.senderUsername.name()),
								pendingNotification.getString(BundleKey.teaserText.name()));
						// This is set once per entry, so the collapsed text ends up as the last,
						// newest teaser.
						builder.setContentText(Html.fromHtml(teaserText));
						style.addLine(Html.fromHtml(teaserText));
					}

					builder.setStyle(style);
					builder.setNumber(pendingNotifications.size());

					url = "/im/chatMain";
				} else {
					builder.setContentTitle("qeep");
					String teaser = createQmsTeaserText(bundle.getString(BundleKey.senderUsername.name()), bundle.getString(BundleKey.teaserText.name()));
					builder.setTicker(Html.fromHtml(teaser));
					builder.setContentText(Html.fromHtml(teaser));

					url = bundle.getString(BundleKey.url.name());
					setBigIcon(bundle, builder);
				}
			}
		} else {
			String popup = bundle.getString(BundleKey.popup.name());
			builder.setTicker(popup);
			builder.setContentText(popup);
			builder.setContentTitle("qeep");

			url = bundle.getString(BundleKey.url.name());
			setBigIcon(bundle, builder);
		}

		builder.setAutoCancel(true);

		Intent notificationIntent = new Intent().setClassName(context, Tools.getMainActivityClassName(context));
		notificationIntent.putExtra(BundleKey.introAnimation.name(), "false");
		// SINGLE_TOP hands the tap to an existing main activity on top instead of stacking a new
		// one. The url extra carries the url chosen above.
		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingIntentCounter++, notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(BundleKey.url.name(), url), PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(contentIntent);

		return builder.build();
	}

	private void cleanupPendingNotifications() {
		while (pendingNotifications.size() > 5) {
			// Drops the element at index 0, which is the oldest bundle.
			pendingNotifications.remove(pendingNotifications.get(0));
		}
	}

	private String createQmsTeaserText(String senderUsername, String text) {
		String teaserText;
		// Above API 10 the sender name is bold HTML, for example "<b>user1</b> hi"; older versions
		// get plain "user1: hi".
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			teaserText = "<b>" + senderUsername + "</b> " + text;
		} else {
			teaserText = senderUsername + ": " + text;
		}
		return teaserText;
	}

	private void setBigIcon(final Bundle bundle, NotificationCompat.Builder builder) {
		String largeIconUrl = bundle.getString(BundleKey.largeIconUrl.name());
		try {
			if (largeIconUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				double densityFactor = context.getResources().getDisplayMetrics().density;

				final int iconSize;
				// Maps display density to a square icon size in pixels, 64 per density unit: hdpi
				// 1.5 gives 96, xhdpi 2.0 gives 128, xxhdpi 3.0 gives 192, and ldpi 0.75 gives 48.
				// Any other density, such as 4.0, falls back to 64.
				if (densityFactor == 1.5) { // hdpi

					iconSize = 96;
				} else if (densityFactor == 2.0) { // xhdpi

					iconSize = 128;

				} else if (densityFactor == 3.0) { // xxhdpi

					iconSize = 192;
				} else if (densityFactor == 0.75) { // ldpi

					iconSize = 48;
				} else { // mdpi and all other densities

					iconSize = 64;
				}

				// Picasso's get() loads synchronously and refuses to run on the main thread, so
				// create must be called from a background thread. A load failure goes to the
				// IOException catch and leaves the builder without a large icon.
				Bitmap image = Picasso.with(context).load(largeIconUrl).resize(iconSize, iconSize).get();

				builder.setLargeIcon(image);
				builder.setSmallIcon(R.drawable.notification_small_icon);
			} else {
				// With no largeIconUrl, or below Honeycomb, the bundled notification icon is
				// loaded as the large icon instead.
				builder.setLargeIcon(Picasso.with(context).load(R.drawable.notification_icon).get());
			}
		} catch (IOException e) {
			LOGGER.error(LOAD_ICON_ERROR_MESSAGE, e);
		}
	}
}
