/*
 * Builds the app's dialogs on demand through one shared instance: callers pass a Type and an
 * activity to one of three create overloads, which branch to private builders, and badge stories
 * have their own method. Most builders return a dialog that is not yet shown, while the loading
 * circle, progress bar and swipe hint types come from show calls. Button listeners call back into
 * the passed activity, the running Game, ConnectionService or the Registry, so each dialog's
 * effect lands there rather than in this class. Values such as the date of birth and the age range
 * travel through the activity's getters and setters.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.BadgeStory;
import com.teltetia.qeep.client.android.lib.core.NumberPicker;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.teltetia.qeep.client.android.lib.gaming.GameActivity;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog factory class to cope with multiple versions of android
 * 
 */
public class DialogFactory {

	private static final Logger LOGGER = new Logger(DialogFactory.class);

	/**
	 * Each value is handled by one create overload: NOTIF_EXIT_GAME_DIALOG by the overload taking
	 * extra text, BACK_BUTTON_EXIT_GAME_DIALOG by the plain GameActivity overload, and every other
	 * value by the AbstractQeepActivity overload; a value passed to an overload that does not
	 * handle it yields null.
	 */
	public static enum Type { LOADING_CIRCLE_DIALOG, PROGRESSBAR_DIALOG, DATEPICKER_DIALOG, CONNECTIONERROR_DIALOG, MAINTENANCE_DIALOG, RATING_DIALOG, NEWPHOTO_DIALOG, NEWPROFILEPHOTO_DIALOG, PICK_AGE_DIALOG, NOTIF_EXIT_GAME_DIALOG, BACK_BUTTON_EXIT_GAME_DIALOG, NO_SD_CARD_DIALOG, SWIPE_HINT_DIALOG, PHOTO_UPLOAD_FAILED, LEAVE_SOCIAL_GAMES_DIALOG };

	/**
	 * Holds the single instance, set lazily by get(); the class keeps no per-dialog state, so one
	 * instance serves every activity.
	 */
	private static DialogFactory dialogFactory;

	/**
	 * Method checks if the dialogFactory is already instantiated and acts as singleton<br>
	 * 
	 * @return the one and only instance of this class
	 */
	public static DialogFactory get() {
		// Created on the first call and reused afterwards; the private constructor keeps other
		// classes from making more.
		if (dialogFactory == null) {
			dialogFactory = new DialogFactory();
		}
		return dialogFactory;
	}

	/**
	 * private default constructor to enforce singleton method.
	 */
	private DialogFactory() {
		super();
	}

	/**
	 * Every AlertDialog.Builder in this class comes from here, so a change to the builder setup
	 * reaches all the alert dialogs at once.
	 */
	private AlertDialog.Builder createAlertDialogBuilder(final Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * create a dialog dependent on its type
	 * 
	 * @param type
	 * @param activity
	 * @return the created dialog, or null if the type is not supported here
	 */
	public Dialog create(final Type type, final AbstractQeepActivity activity) {
		Dialog dialog = null;
		if (type == Type.LOADING_CIRCLE_DIALOG) {
			// Empty title and message; whether the circle is light follows the activity's
			// isUseLightLoadingCircle flag, and the caller gets it already on screen.
			dialog = LoadingCircle.show(activity, "", "", true, true, activity.isUseLightLoadingCircle());

		} else if (type == Type.PROGRESSBAR_DIALOG) {
			// The two false arguments make the progress dialog neither indeterminate nor
			// cancelable, so the user cannot dismiss it with the back key.
			dialog = ProgressDialog.show(activity, null, activity.getText(R.string.dialog_newphotodialog_progress), false, false);

		} else if (type == Type.DATEPICKER_DIALOG) {
			dialog = createDatePicker(activity);

		} else if (type == Type.CONNECTIONERROR_DIALOG) {
			dialog = createConnectionErrorDialog(activity);

		} else if (type == Type.MAINTENANCE_DIALOG) {
			dialog = createMaintenanceDialog(activity);

		} else if (type == Type.RATING_DIALOG) {
			dialog = createRatingDialog(activity);

		} else if (type == Type.NEWPHOTO_DIALOG) {
			// Both photo types share one builder; the flag only adds the photoblog entry for
			// profile photos.
			dialog = createNewPhotoDialog(activity, false);
		} else if (type == Type.NEWPROFILEPHOTO_DIALOG) {
			dialog = createNewPhotoDialog(activity, true);
			
		} else if (type == Type.PICK_AGE_DIALOG) {
			dialog = createAgePickerDialog(activity);
		} else if (type == Type.NO_SD_CARD_DIALOG) {
			dialog = createNoSDCardDialog(activity);
		} else if (type == Type.PHOTO_UPLOAD_FAILED) {
			dialog = createPhotoUploadFailedDialog(activity);
		} else if (type == Type.SWIPE_HINT_DIALOG) {
			dialog = SwipeHint.show(activity, "", "", true, true, null);
		} else if (type == Type.LEAVE_SOCIAL_GAMES_DIALOG) {
			dialog = createLeaveSocialGamesDialog(activity);
		}
		// Null for the two exit-game types, which only the GameActivity overloads handle.
		return dialog;
	}

	/**
	 * create a dialog dependent on its type
	 * 
	 * @param type
	 * @param activity
	 * @param extraText
	 * @return the created dialog, or null if the type is not supported here
	 */
	public Dialog create(final Type type, final GameActivity activity, final String extraText) {

		// Only the notification exit dialog uses the extra text, which decides what its yes button
		// does.
		if (type == Type.NOTIF_EXIT_GAME_DIALOG) {
			return createNotifExitGameDialog(activity, extraText);
		}
		return null;
	}

	/**
	 * Creates the dialog that shows a badge story
	 * 
	 * @param activity
	 * @param badgeStory
	 */
	public Dialog createBadgeStoryDialog(final Activity activity, BadgeStory badgeStory) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.badge_story_dialog, null);
		TextView textTop = dialogView.findViewById(R.id.text_top);
		textTop.setText(R.string.dialog_badge_story_toptext);
		TextView textBottom = dialogView.findViewById(R.id.text_bottom);
		textBottom.setText(R.string.dialog_badge_story_bottomtext);
		ImageView badgeImage = dialogView.findViewById(R.id.badge_image);

		AlertDialog.Builder builder = createAlertDialogBuilder(activity);

		// The skip label sits on the positive button and only cancels; the ok label sits on the
		// negative button and opens the stories gallery.
		builder.setTitle(badgeStory.getTitle()).setView(dialogView).setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialogInterface, int whichButton) {
		    	Intent intent = new Intent(activity, StoriesGalleryActivity.class);
		        activity.startActivity(intent);
		    }
		});
		AlertDialog dialog = builder.create();
		// Picasso fetches the image asynchronously and fills the ImageView later, so the dialog
		// can be returned and shown before the badge image arrives.
		Picasso.with(activity).load(badgeStory.getImageUrl()).into(badgeImage);
		return dialog;
	}

	/**
	 * create a dialog dependent on its type
	 * 
	 * @param type
	 * @param activity
	 * @return the created dialog, or null if the type is not supported here
	 */
	public Dialog create(final Type type, final GameActivity activity) {

		if (type == Type.BACK_BUTTON_EXIT_GAME_DIALOG) {
			return createBackButtonExitGameDialog(activity);
		}

		return null;
	}

	private Dialog createDatePicker(final AbstractQeepActivity activity) {
		// Stays null when no date is stored, the string cannot be parsed or it is the 1900-01-01
		// marker, and the picker then opens on today's date.
		Date theDateTime = null;

		String qeeperDob = activity.getDatePickerData();

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		if (qeeperDob != null) {
			try {
				theDateTime = df.parse(qeeperDob);
				Date earlierDate = df.parse("1900-01-01");
				// Being neither after nor before the marker is an equality test on the two
				// instants.
				if (!(earlierDate.after(theDateTime) || earlierDate.before(theDateTime))) {
					theDateTime = null; // 1900-01-01 stands for an unset date
				}
			} catch (final ParseException e) {
				LOGGER.error("Cannot parse the date string " + e, e);
			}
		}

		final Calendar c = Calendar.getInstance();
		if (theDateTime != null) {
			c.setTime(theDateTime);
		}
		// Calendar months run 0 to 11, which is what DatePickerDialog expects; for "1985-07-04"
		// this gives year 1985, month 6, day 4.
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);

		final DatePickerDialog.OnDateSetListener dateOnSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
				
				// Choosing the year 1900 clears the stored date whatever the month and day,
				// matching the marker read above.
				if ("1900".equals(String.valueOf(year)))
					activity.setDatePickerDialogData(null);
				else
					{
					// Adding 1 turns the zero-based month back into a calendar month, so 4 July
					// 1985 is passed as "7", "4", "1985" in month, day, year order.
					activity.setDatePickerDialogData(String.valueOf(month + 1), String.valueOf(day), String.valueOf(year));
					}
			}
		};
		
		int themeId = AlertDialog.THEME_TRADITIONAL;
		// API levels above 19 get the device default light theme, 14 to 19 the Holo light theme,
		// and anything older the traditional theme.
		if(Build.VERSION.SDK_INT > 19){
			themeId = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		}else if(Build.VERSION.SDK_INT >= 14){
			themeId = AlertDialog.THEME_HOLO_LIGHT;
		}
		
		return new DatePickerDialog(activity, themeId, dateOnSetListener, year, month, day);
	}

	/**
	 * creates a "select picture where from" list dialog and starts the corresponding action
	 * 
	 * @param activity
	 * @param isProfilePhoto if profile pic must be uploaded
	 * @return
	 */
	private Dialog createNewPhotoDialog(final AbstractQeepActivity activity, final boolean isProfilePhoto) {
		AlertDialog.Builder alertDialog = createAlertDialogBuilder(activity);

		CharSequence[] items;
		// Item order matters: the click listener maps positions 0, 1 and 2 to camera, gallery and
		// photoblog, and position 2 exists only for profile photos.
		if (isProfilePhoto) {
			items = new CharSequence[] { activity.getString(R.string.dialog_newphotodialog_take), 
					activity.getString(R.string.dialog_newphotodialog_gallery),
					activity.getString(R.string.dialog_newphotodialog_photoblog)
					};
		} else {
			items = new CharSequence[] { activity.getString(R.string.dialog_newphotodialog_take), 
					activity.getString(R.string.dialog_newphotodialog_gallery) };
		}

		alertDialog.setTitle(R.string.dialog_newphotodialog_newphoto);
		alertDialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				if (item == 0) {
					ConnectionService.get().shootPhoto();
				} else if (item == 1) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// The picked image comes back to the activity's onActivityResult with the
					// PICK_PHOTO ordinal as request code.
					activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), Actions.PICK_PHOTO.ordinal());
				} else if (item == 2)
				{
					// The photoblog URL is looked up by resource key and opened through the
					// connection service rather than through an Intent.
					String photoBlogUrl = Tools.getUrlForKey(R.string.my_photoblog, activity);
					ConnectionService.get().loadShortCutUrl(photoBlogUrl);
				}
			}
		});

		return alertDialog.create();
	}

	private Dialog createAgePickerDialog(final AbstractQeepActivity activity) {
		AlertDialog.Builder alertDialog = createAlertDialogBuilder(activity);

		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.number_picker_pref, null);
		final NumberPicker minAgePicker = view.findViewById(R.id.pref_num_picker1);
		minAgePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final NumberPicker maxAgePicker = view.findViewById(R.id.pref_num_picker2);
		maxAgePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		AlertDialog dialog = alertDialog.setTitle(R.string.registration_userAge)
				.setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						final String ageMin = String.valueOf(minAgePicker.getValue());
						final String ageMax = String.valueOf(maxAgePicker.getValue());
						// Equal ages pass, so 25 and 25 are stored; only a minimum above the
						// maximum, such as 30 and 20, shows the alert and skips setAgeMinMax.
						if (minAgePicker.getValue() > maxAgePicker.getValue()) {
							activity.showAlertDialog("Minimumalter mu√ü < Maximumalter sein!");
						} else {
							activity.setAgeMinMax(ageMin, ageMax);
						}
					}
				}).create();

		return dialog;
	}

	private Dialog createNotifExitGameDialog(final GameActivity activity, final String extraText) {

		return createAlertDialogBuilder(activity).setTitle(R.string.dialog_exit_game_title).setMessage(R.string.dialog_exit_game_body)
				.setPositiveButton(R.string.dialog_exit_game_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						// The exact string CallDoAbortInView routes to loadDoAbortGameView; any
						// other text, including null, stops the game instead.
						if ("CallDoAbortInView".equals(extraText)) {
							loadDoAbortGameView();
						}
						else{
							// just close the game reject
							activity.stopGame();
						}

					}

				}).setNegativeButton(R.string.dialog_exit_game_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						// user don't want to exit
					}

				}).create();
	}

	private Dialog createBackButtonExitGameDialog(final GameActivity activity) {

		// Unlike the notification variant, yes always goes through loadDoAbortGameView, and no
		// only closes the dialog.
		return createAlertDialogBuilder(activity).setTitle(R.string.dialog_exit_game_title).setMessage(R.string.dialog_exit_game_body)
				.setPositiveButton(R.string.dialog_exit_game_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						loadDoAbortGameView();
					}

				}).setNegativeButton(R.string.dialog_exit_game_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
					}

				}).create();
	}

	/**
	 * Triggers the command of the running game's right button if it is labelled "Weiter".
	 */
	final void loadDoAbortGameView() {
		// Does nothing unless a game instance with a frame exists and its right button is labelled
		// exactly "Weiter"; that label itself is then passed as the command.
		if (Game.instance != null && Game.instance.getGameFrame() != null) {
			final String rightBtnLabel = Game.instance.getGameFrame()
					.getRightButtonLabel();
			
			if (rightBtnLabel != null && rightBtnLabel.equals("Weiter")) {
				Game.instance.onCommandAction(rightBtnLabel);
			}
		}
	}

	/**
	 * This gives the user a dialog if a connection problem occurs
	 * 
	 * @param activity
	 * @return
	 */
	private Dialog createConnectionErrorDialog(final AbstractQeepActivity activity) {
		int messageId = R.string.connection_issue_text;

		// The message is chosen once, when the dialog is built, so a game that starts or ends
		// while it is open does not change the text.
		if (Game.hasRunningGame()) {
			messageId = R.string.connection_issue_game_text;
		}

		return createAlertDialogBuilder(activity).setTitle(R.string.connection_issue_title).setMessage(messageId).setPositiveButton(R.string.continue_cmd, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				activity.recoverFromConnectionError();
			}

		}).setNegativeButton(R.string.exit_cmd, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// Both exit paths here and the SD card restart call finish before endLifeCycle.
				activity.finish();
				activity.endLifeCycle();
			}
		}).create();
	}

	/**
	 * This gives the user a dialog if the sd card is not mounted or cannot be accessed
	 * 
	 * @param activity
	 * @return
	 */
	private Dialog createNoSDCardDialog(final AbstractQeepActivity activity) {
		return createAlertDialogBuilder(activity).setTitle(R.string.dialog_no_sd_card_header).setMessage(R.string.dialog_no_sd_card_body)
				.setPositiveButton(R.string.dialog_no_sd_card_ignore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						// do nothing
					}

				})
				.setNegativeButton(R.string.dialog_no_sd_card_restart, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						activity.finish();
						activity.endLifeCycle();
						// The restart launches the current activity's own class, so whichever
						// subclass showed the dialog restarts itself.
						Intent intent = new Intent(activity, activity.getClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}

				})
				.create();
	}
	
	private Dialog createPhotoUploadFailedDialog(final AbstractQeepActivity activity) {
		return createAlertDialogBuilder(activity).setTitle(R.string.dialog_photoupload_failed_title).setMessage(R.string.dialog_photoupload_failed_msg)
				.setPositiveButton(R.string.back_cmd, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						// do nothing
					}
				})
				.create();
	}

	/**
	 * @param activity
	 *            to be used
	 * @return
	 */
	private Dialog createMaintenanceDialog(final Activity activity) {
		// Offers only an exit button, which finishes the activity.
		return createAlertDialogBuilder(activity).setTitle(R.string.connection_issue_sorry).setMessage(R.string.connection_issue_maintenance_text).setNegativeButton(R.string.exit_cmd, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				activity.finish();
			}
		}).create();
	}

	/**
	 * @param activity
	 *            to be used
	 * @return
	 */
	private Dialog createRatingDialog(final Activity activity) {
		String message;
		Registry reg = Registry.get();
		// A registry text overrides the bundled one; either way it is a format string whose
		// placeholder receives the APP_NAME meta-data value.
		String oldPopupText = reg.get("client.rating.popup.text", null);
		if (oldPopupText != null) {
			message = String.format(oldPopupText, Tools.getPropertyFromMetaData(activity, "APP_NAME"));
		} else {
			message = String.format(activity.getString(R.string.rating_text), Tools.getPropertyFromMetaData(activity, "APP_NAME"));
		}
		// the "negative" label goes on the positive button and the "positive" label on the negative button
		return createAlertDialogBuilder(activity).setTitle(reg.get("client.rating.popup.title", activity.getString(R.string.rating_title))).setMessage(message).setPositiveButton(reg.get("client.rating.popup.negative", activity.getString(R.string.rating_no)), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Registry reg = Registry.get();
				// Declining postpones the popup: the delay in days defaults to "3" and must parse
				// as an integer, otherwise parseInt throws; with 3 it stores now plus three days
				// in milliseconds and commits the registry to the lobby.
				String delay = reg.get("client.rating.popup.delay", "3");
				Date date = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(delay));
				reg.set("showRatingPopupStartingWith", cal.getTimeInMillis());
				reg.commitToLobby();
			}
		}).setNegativeButton(reg.get("client.rating.popup.positive", activity.getString(R.string.rating_yes)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	        	// Opens the store page for this app's own package name through a market URI.
	        	intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
	        	activity.startActivity(intent);

			}
		}).create();
	}
	private Dialog createLeaveSocialGamesDialog(final AbstractQeepActivity activity){
		// The social games name fills the placeholder in both the title and the message.
		final String currentSocialGamesName = Tools.getCurrentSocialGamesName(activity);
		
		return createAlertDialogBuilder(activity)
				.setTitle(activity.getString(R.string.dialog_leave_social_games_title, currentSocialGamesName))
				.setMessage(activity.getString(R.string.dialog_leave_social_games,currentSocialGamesName))
				.setNegativeButton(R.string.continue_cmd, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The continue label sits on the negative button; it loads the game main screen,
				// records that the user left once and clears the stored registration timestamp,
				// while cancel only closes the dialog.
				activity.loadGameMain();
				Registry reg = Registry.get();
				reg.set("leaveSocialGamesOnce", true);
				
				// delete registrationTimestamp stored on client
				reg.set("registrationTs", null); 
			}
		})
		.setPositiveButton(R.string.cancel_cmd, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();
		
	}

}
