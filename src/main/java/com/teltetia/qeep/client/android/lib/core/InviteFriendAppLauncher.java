package com.teltetia.qeep.client.android.lib.core;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltetia.qeep.client.android.lib.utils.DialogFactory;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.facebook.widget.FacebookDialog;

import java.util.List;
import java.util.Map;

/**
 * Helper class encapsulating the target app creating and sharing logic for the
 * different apps.
 */
public class InviteFriendAppLauncher {

	public static final String APPTYPE_KEY = "friend-invite-apptype";
	public static final String NOAPP_KEY = "friend-invite-noapp";
	public static final String MESSAGE_KEY = "friend-invite-message";
	public static final String SUBJECT_KEY = "friend-invite-subject";
	public static final String FACEBOOK_LINK_KEY = "friend-invite-fb-link";
	public static final String FACEBOOK_ICON_URL_KEY = "friend-invite-fb-icon-url";

	/**
	 * Lists all the apps which can be used to send an invite message
	 */
	public enum AppType {
		SMS, WHATSAPP, FACEBOOK, GMAIL
	}

	/**
	 * Will start the app represented by the provided appType and populate the
	 * message contained in messageData.
	 * 
	 * @param activity
	 *            - Activity that calls the launcher
	 * @param appType
	 *            - Type of the app to be started
	 * @param messageData
	 *            - Map containing key-value pairs of the message data.
	 */
	public static void launch(AbstractQeepActivity activity, AppType appType, Map<String, String> messageData) {

		switch (appType) {
		case WHATSAPP:
			launchWhatsApp(activity, messageData);
			break;
		case SMS:
			launchSMSApp(activity, messageData);
			break;
		case GMAIL:
			launchGMailApp(activity, messageData);
			break;
		case FACEBOOK:
			launchFacebookApp(activity, messageData);
			break;
		// All four constants are handled above. A null appType throws at the switch.
		default:
			// Do nothing
			break;
		}
	}

	/**
	 * Will start GMail app if available and populate the message contained in
	 * messageData.
	 * 
	 * If GMail or GoogleMail is not installed, a notification toast will be
	 * displayed.
	 * 
	 * @param activity
	 *            - Activity that calls the launcher
	 * @param messageData
	 *            - Map containing key-value pairs of the message data.
	 */
	private static void launchGMailApp(AbstractQeepActivity activity, Map<String, String> messageData) {
		PackageManager pm = activity.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_SEND);
		// Type and text are added before the query, so only handlers accepting text/plain are
		// listed.
		intent = addDataToIntent(intent, messageData);

		//Get list of packages that can handle the send Intent
		List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);

		//only allow official GMail and not any third party client that might claim to handle GMail Intents.
		ResolveInfo gmailPackage = null;
		for (ResolveInfo pack : packages) {
			// Only an activity whose package ends in ".gm" and whose class name contains "gmail"
			// or "googlemail", ignoring case, is accepted. The first match wins, and every other
			// ACTION_SEND handler is skipped.
			if (pack.activityInfo.packageName.endsWith(".gm")) {
				if (pack.activityInfo.name.toLowerCase().contains("gmail") || pack.activityInfo.name.toLowerCase().contains("googlemail")) {
					gmailPackage = pack;
					break;
				}
			}
		}

		if (gmailPackage != null) {
			intent.setClassName(gmailPackage.activityInfo.packageName, gmailPackage.activityInfo.name);

			//add the subject to the mail-invite if there is one
			String subject = messageData.get(SUBJECT_KEY);
			// Only the Gmail path adds a subject, and only when it is non-empty.
			if (!TextUtils.isEmpty(subject)) {
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}

			activity.startActivity(intent);
		} else {
			notifyNoApp(activity, messageData);
		}
	}

	/**
	 * Will start Whatsapp if available and populate the message contained in
	 * messageData.
	 * 
	 * If Whatsapp is not installed, a notification toast will be displayed.
	 * 
	 * @param activity
	 *            - Activity that calls the launcher
	 * @param messageData
	 *            - Map containing key-value pairs of the message data.
	 */
	private static void launchWhatsApp(AbstractQeepActivity activity, Map<String, String> messageData) {
		// start Whatsapp if possible
		if (Tools.isAppInstalled(activity, "com.whatsapp")) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent = addDataToIntent(sendIntent, messageData);
			
			sendIntent.setPackage("com.whatsapp");

			// setPackage limits the chooser to WhatsApp's own activities. The null title leaves
			// the chooser's default heading.
			activity.startActivity(Intent.createChooser(sendIntent, null));
		} else {
			notifyNoApp(activity, messageData);
		}
	}

	/**
	 * Will start the preferred SMS app if available and populate the message
	 * contained in messageData.
	 * 
	 * If no SMS application available, a notification toast will be displayed.
	 * 
	 * @param activity
	 *            - Activity that calls the launcher
	 * @param messageData
	 *            - Map containing key-value pairs of the message data.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void launchSMSApp(AbstractQeepActivity activity, Map<String, String> messageData) {
		
		String textMessage = messageData.get(MESSAGE_KEY);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultApplication = Telephony.Sms.getDefaultSmsPackage(activity);
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent = addDataToIntent(sendIntent, messageData);
			
			// With no default SMS app, the intent stays open to any ACTION_SEND handler.
			if (defaultApplication != null) {
				sendIntent.setPackage(defaultApplication);
			}
			
			// The handler is checked first because startActivity throws ActivityNotFoundException
			// when nothing can handle the intent.
			if(Tools.isIntentHandlerAvailable(activity, sendIntent)){
				activity.startActivity(sendIntent);
			} else {
				notifyNoApp(activity, messageData);
			}
		} else {

			//before KitKat there is no default SMS package, so use the sms: scheme
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// Before KitKat the text goes in the "sms_body" extra of an sms: VIEW intent. If
			// MESSAGE_KEY is absent, that extra is null.
			sendIntent.setData(Uri.parse("sms:"));
			sendIntent.putExtra("sms_body",textMessage);

			if(Tools.isIntentHandlerAvailable(activity, sendIntent)){
				activity.startActivity(sendIntent);
			} else {
				notifyNoApp(activity, messageData);
			}
		}
	}

	/**
	 * Will start FacebookApp if available and present a FacebookDialog.
	 * 
	 * If no application available, a notification toast will be displayed.
	 * 
	 * @param activity
	 *            - Activity that calls the launcher
	 * @param messageData
	 *            - Map containing key-value pairs of the message data.
	 */
	private static void launchFacebookApp(AbstractQeepActivity activity, Map<String, String> messageData) {

		// start Facebook if possible
		if (Tools.isAppInstalled(activity, FacebookConnector.FACEBOOK_PACKAGENAME)) {
			
			boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
			
			if (canPresentShareDialog) {

				String imageUrl = messageData.get(FACEBOOK_ICON_URL_KEY);
				String link = messageData.get(FACEBOOK_LINK_KEY);

				// The link is used both as the description and as the shared link.
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity).setPicture(imageUrl).setDescription(link).setLink(link).build();

				shareDialog.present();
			} else {
				notifyNoApp(activity, messageData);
			}
		} else {
			notifyNoApp(activity, messageData);
		}
	}

	/**
	 * Will notify the user that the app he chose to send the message cannot be
	 * run because it "isn't installed". The toast message is provided through
	 * the messageData map.
	 * 
	 * @param activity
	 *            - Calling activity
	 * @param messageData
	 *            - Map containing message data, especially the notification
	 *            text
	 */
	private static void notifyNoApp(AbstractQeepActivity activity, Map<String, String> messageData) {
		final String noAppWarning = messageData.get(NOAPP_KEY);
		// Without NOAPP_KEY nothing happens: no toast is shown and the loading dialog is not
		// removed.
		if (noAppWarning != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(activity, noAppWarning, Toast.LENGTH_SHORT).show();
					// The loading dialog must have been shown under this same ordinal id for
					// removal to take effect.
					activity.removeDialog(DialogFactory.Type.LOADING_CIRCLE_DIALOG.ordinal());
				}
			});
		}
	}

	/**
	 * Adds necessary data to an Intent object which launches the target app.
	 * All apps will receive the message body after this method.
	 * 
	 * @param intent
	 *            - The intent object
	 * @param messageData
	 *            - Map containing data that is too be added to the intent.
	 * @return The intent with the data added
	 */
	private static Intent addDataToIntent(Intent intent, Map<String, String> messageData) {
		intent.setType("text/plain");

		String message = messageData.get(MESSAGE_KEY);
		// A missing or empty message adds no EXTRA_TEXT, but the type is still text/plain.
		if (!TextUtils.isEmpty(message)) {
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		}
		return intent;
	}
}
