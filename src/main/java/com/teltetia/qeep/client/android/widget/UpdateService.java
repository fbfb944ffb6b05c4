/*
 * Keeps a home-screen widget showing up to three messages and a status line, and reschedules
 * itself every five minutes through an alarm. onStart checks the registry flag, the screen state
 * and the intent action (update all, next page, previous page). It either redraws a cached page at
 * once or queues widget ids and starts the background run(). run() fetches the current page, then
 * drains the static id queue, building RemoteViews for each id and choosing message rows or an
 * error text. The page list and currentPage are statics on QeepWidget shared by the main thread
 * and the worker, while sLock guards the id queue and the running flag.
 */
package com.teltetia.qeep.client.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.teltetia.qeep.client.android.metaapp.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {

	private static final Logger LOGGER = new Logger(UpdateService.class);
	/**
	 * 5 * 60 * 1000 = 300000 ms, the delay addAlarm adds to the current time.
	 */
	private static final long UPDATE_INTERVAL = 5 * 60 * 1000; // five minutes
	/**
	 * Static, so the queue and the running flag are shared by every service instance and thread
	 * that touches them.
	 */
	private static Object sLock = new Object();
	/**
	 * Set true by onStart just before starting a worker and cleared by hasMoreUpdates once the
	 * queue is empty, both under sLock, so onStart starts a worker only while it is false.
	 */
	private static boolean sThreadRunning = false;
	/**
	 * Holds boxed Integer widget ids in arrival order; duplicates are kept, so an id queued twice
	 * is redrawn twice.
	 */
	private static Queue sAppWidgetIds = new LinkedList();
	private int orientation;
	/**
	 * Query fragment sent to the fetcher: onStart resets it to "&c=2" (landscape) or "&c=3",
	 * next-page appends a paging token, and run prefixes the uid, giving for example "uid=u1&c=3".
	 */
	private String parameters = "&c=" + 3;
	private String uid;
	/**
	 * Screen density from onCreate, handed to each WidgetDataFetcher.
	 */
	private double scaleFactor = 1.0;

	/**
	 * Only queues ids and starts no worker; a null array throws a NullPointerException from the
	 * for-each.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	/**
	 * Emptiness check and flag reset happen in one lock, so an onStart that sees the flag cleared
	 * can start a fresh worker.
	 */
	private static boolean hasMoreUpdates() {
		boolean keepRunning = false;
		synchronized (sLock) {
			if (!sAppWidgetIds.isEmpty())
				keepRunning = true;
			if (!keepRunning)
				sThreadRunning = false;
			return keepRunning;
		}
	}

	/**
	 * Returns 0 on an empty queue; run calls it only after hasMoreUpdates returned true.
	 */
	private static int getNextUpdate() {
		synchronized (sLock) {
			if (sAppWidgetIds.peek() == null)
				return 0;
			return (Integer) sAppWidgetIds.poll();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		scaleFactor = Tools.getScreenDensity(windowManager);
		orientation = getResources().getConfiguration().orientation;
		LOGGER.debug("onCreate with orientation " + orientation);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOGGER.debug("onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Cleared only when a cached page is shown directly, which is the one path that skips the
		// worker.
		boolean startWorkerThread = true;
		super.onStart(intent, startId);

		Registry.init(getApplicationContext());
		// A missing key defaults to "false", so the widget stays off until the registry holds
		// exactly "true".
		if (!"true".equals(Registry.get().get("widgetEnabled", "false"))) {
			stopSelf();
			return;
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("starting with intent " + intent + ", extras="
					+ (intent != null ? intent.getExtras() : "null"));

		// Reassigned on every start, which also drops the uid prefix and any paging token left on
		// this instance by an earlier run.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			parameters = "&c=" + 2;
		} else {
			parameters = "&c=" + 3;
		}
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean screenOn = powerManager.isScreenOn();
		List widgetData = QeepWidget.widgetData;
		
		// Is the screen on? Yes - Update the Widget
		// Otherwise we receive already the next UPDATE_INTERVAL now
		if (!screenOn) {
			LOGGER.debug("Screen is off, no update of the widget.");
			stopSelf(); // Terminate the widget process
		} else {
			LOGGER.debug("Screen is on, so update of the widget now.");

			// Actions are only handled while no worker is running; otherwise control falls through
			// to the thread check below, which only logs.
			if (intent != null && intent.getAction() != null
					&& !sThreadRunning) {
				// An empty page list is treated like update-all, so next or previous with nothing
				// cached reinitializes the widget.
				if (QeepWidget.ACTION_UPDATE_ALL.equals(intent.getAction())
						|| (widgetData.size() == 0)) {
					LOGGER.debug("Requested UPDATE_ALL action");
					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(this);
					RemoteViews updateViews = QeepWidget
							.buildFallbackUpdate(getApplicationContext());
					// Shows the initialize text on every widget at once while the worker fetches
					// the first page.
					showErrorMessage(updateViews,
							getApplicationContext().getString(
									R.string.initialize));
					appWidgetManager.updateAppWidget(appWidgetManager
							.getAppWidgetIds(new ComponentName(this,
									QeepWidget.class)), updateViews);
					// Reset the Widget data
					QeepWidget.currentPage = 0;
					// Emptied so that run, with currentPage 0 and size 0, appends the fresh page
					// at index 0.
					widgetData.clear();

					requestUpdate(appWidgetManager.getAppWidgetIds(new ComponentName(
							this, QeepWidget.class)));
				} else if (QeepWidget.ACTION_WIDGET_NEXT.equals(intent.getAction())) {
					// The pending refresh is cancelled while the user pages; only a worker run
					// adds it again.
					cancelAlarm();
					// Append the paging token of the last loaded page
					WidgetData currentData = (WidgetData) widgetData
							.get(widgetData.size()-1);
					if (currentData.pagingToken != null)
						parameters += currentData.pagingToken;

					// Load the next page
					QeepWidget.currentPage++;
					
					// Example: two pages cached and currentPage going from 1 to 2 gives size 2,
					// not greater than 2, so the ids are queued and the worker fetches page 2,
					// appending it at index 2.
					if (widgetData.size() > QeepWidget.currentPage) {
						currentData = (WidgetData) widgetData
								.get(QeepWidget.currentPage);
						startWorkerThread = false;
						displayPage(currentData);
					} else {
						// We're not using the display function here, because we
						// want to wait for the data from QEEP, since there
						// isn't
						// any data now
						int[] widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(
								new ComponentName(this, QeepWidget.class));
						requestUpdate(widgetIds);
					}
				} else if (QeepWidget.ACTION_WIDGET_PREV.equals(intent.getAction())) {
					// At page 0 nothing changes and startWorkerThread stays true, so a worker
					// still runs a fetch and schedules the next alarm.
					if (QeepWidget.currentPage > 0) {
						cancelAlarm();

						if (QeepWidget.currentPage > 0) {
							// Load the previous page
							QeepWidget.currentPage--;
							WidgetData currentData = (WidgetData) widgetData
									.get(QeepWidget.currentPage);
							startWorkerThread = false;
							displayPage(currentData);
						} 
					}
				}
			}
			if (startWorkerThread) {
				// Checking and setting the flag inside sLock stops two starts from both launching
				// a thread.
				synchronized (sLock) {
					if (!sThreadRunning) {
						sThreadRunning = true;
						new Thread(this).start();
					} else {
						LOGGER.debug("Thread is running");
					}
				}
			}
		}
	}

	/**
	 * Redraws a cached page on every widget of the QeepWidget provider without any network access.
	 */
	private void displayPage(WidgetData currentData) {
		// Load the existing Data
		RemoteViews updateViews = QeepWidget.buildUpdate(
				getApplicationContext(), currentData);
		displayData(updateViews, currentData);
		// Display the Data
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(UpdateService.this);
		appWidgetManager.updateAppWidget(appWidgetManager
				.getAppWidgetIds(new ComponentName(UpdateService.this,
						QeepWidget.class)), updateViews);
	}

	public void run() {
		LOGGER.debug("Processing thread started");

		// Initialize the Processing
		boolean signedIn = true;
		final AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);

		// The uid is cached on the instance after the first registry read.
		if (this.uid == null) {
			Registry.init(getApplicationContext());
			uid = Registry.get().get("uid", null);
		}

		signedIn = uid != null;

		// Update our content from a background thread
		if (signedIn
				&& Tools.waitNetworkConnection(getApplicationContext(), 60)) {
			try {
				WidgetDataFetcher widgetDataFetcher = new WidgetDataFetcher(
						scaleFactor);

				List widgetData = QeepWidget.widgetData;
				parameters = "uid=" + uid + parameters;
				// A size at or below currentPage appends, so the new page lands at index
				// currentPage only when size equals currentPage; otherwise the existing page is
				// replaced.
				if (widgetData.size() <= QeepWidget.currentPage) {
					widgetData.add(widgetDataFetcher.getWidgetData(parameters));
				} else {
					widgetData.set(QeepWidget.currentPage, widgetDataFetcher
							.getWidgetData(parameters));
				}
			} catch (Exception e) {
				// The page list is left as it was, so the loop shows the old page or the fallback
				// layout.
				LOGGER.error("Problem fetching widget data", e);
			}
		}

		// The page fetched above: a page without new messages steps back from it once, not per widget.
		final int fetchedPage = QeepWidget.currentPage;
		// loop refreshing all pending updates
		while (hasMoreUpdates()) {
			LOGGER.debug("Process next update and eventually refresh the GUI");
			int appWidgetId = getNextUpdate();
			List widgetData = QeepWidget.widgetData;
			RemoteViews updateViews = null;
			
			// Without a page at currentPage, or when buildUpdate throws, the fallback layout is
			// used instead.
			if (widgetData != null && widgetData.size() > QeepWidget.currentPage) {
				try {
					updateViews = QeepWidget.buildUpdate(UpdateService.this,
							(WidgetData) widgetData.get(QeepWidget.currentPage));
				} catch (Exception e) {
					LOGGER.error("could not build the update views:", e);
					updateViews = QeepWidget
							.buildFallbackUpdate(UpdateService.this);
				}
			} else {
				updateViews = QeepWidget
						.buildFallbackUpdate(UpdateService.this);
			}

			// Hidden first so that only the error branches below make the error text visible
			// again.
			updateViews.setViewVisibility(R.id.errorTextView, View.INVISIBLE);
			// Message rows are shown only for a present current page whose first slot holds a
			// message while signed in.
			if (widgetData != null && widgetData.size() > QeepWidget.currentPage && widgetData.get(QeepWidget.currentPage) != null && signedIn
					&& updateViews != null && ((WidgetData) widgetData.get(QeepWidget.currentPage)).messages[0] != null) {
				setMessagesVisible(updateViews, true);
				WidgetData currentData = (WidgetData) widgetData
						.get(QeepWidget.currentPage);

				// Don't display the message data, if no new messages data is
				// available!
				if (!currentData.noNewMessages) {
					displayData(updateViews, currentData);
				} else {
					// We have a problem, because there were no new messages and
					// currentPage is already increased. Decrease the page to
					// display the previous one!
					QeepWidget.currentPage = Math.max(0, fetchedPage - 1);
				}
			} else if (!signedIn) {
				LOGGER.error("authentication error");
				setMessagesVisible(updateViews, false);
				showErrorMessage(
						updateViews,
						getApplicationContext().getString(
								R.string.authentication));
			} else if (widgetData == null && QeepWidget.firstStart) {
				LOGGER.error("communication error");
				setMessagesVisible(updateViews, false);
				showErrorMessage(
						updateViews,
						getApplicationContext().getString(
								R.string.communication));
			} else if (widgetData != null && widgetData.size() > 0 &&
					(widgetData.get(0) == null || ((WidgetData) widgetData.get(0)).messages[0] == null)) {
				setMessagesVisible(updateViews, false);
				showErrorMessage(
						updateViews,
						getApplicationContext().getString(
								R.string.empty_inbox));
			} else {
				setMessagesVisible(updateViews, false);
			}

			// Refresh the Views when needed
			if (updateViews != null) {
				LOGGER.debug("update app widget");
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			}
		}

		// Add the Alarm for the next Request
		addAlarm();

		// Terminate the widget process
		stopSelf();
		QeepWidget.firstStart = false;
		LOGGER.debug("Processing thread finished");
	}

	/**
	 * Fills three fixed slots, so messages must have at least three entries. A null slot clears
	 * its texts and hides its picture, while a slot without an image leaves the picture visibility
	 * as buildUpdate set it.
	 */
	private void displayData(RemoteViews updateViews, WidgetData currentData) {
		if (currentData.messages[0] != null) {
			updateViews.setTextViewText(R.id.authorTextView1,
					currentData.messages[0].messageAuthor);
			updateViews.setTextViewText(R.id.headlineTextView1,
					currentData.messages[0].messageHeadline);
			updateViews.setTextViewText(R.id.dateTextView1,
					currentData.messages[0].messageDate);
			if (currentData.messages[0].image != null) {
				updateViews.setViewVisibility(R.id.picButton1, View.VISIBLE);
				updateViews.setImageViewBitmap(R.id.picButton1,
						currentData.messages[0].image);
			}
		} else {
			updateViews.setTextViewText(R.id.authorTextView1, "");
			updateViews.setTextViewText(R.id.headlineTextView1, "");
			updateViews.setTextViewText(R.id.dateTextView1, "");
			updateViews.setViewVisibility(R.id.picButton1, View.INVISIBLE);
		}

		if (currentData.messages[1] != null) {
			updateViews.setTextViewText(R.id.authorTextView2,
					currentData.messages[1].messageAuthor);
			updateViews.setTextViewText(R.id.headlineTextView2,
					currentData.messages[1].messageHeadline);
			updateViews.setTextViewText(R.id.dateTextView2,
					currentData.messages[1].messageDate);
			if (currentData.messages[1].image != null) {
				updateViews.setViewVisibility(R.id.picButton2, View.VISIBLE);
				updateViews.setImageViewBitmap(R.id.picButton2,
						currentData.messages[1].image);
			}
		} else {
			updateViews.setTextViewText(R.id.authorTextView2, "");
			updateViews.setTextViewText(R.id.headlineTextView2, "");
			updateViews.setTextViewText(R.id.dateTextView2, "");
			updateViews.setViewVisibility(R.id.picButton2, View.INVISIBLE);
		}

		if (currentData.messages[2] != null) {
			updateViews.setTextViewText(R.id.authorTextView3,
					currentData.messages[2].messageAuthor);
			updateViews.setTextViewText(R.id.headlineTextView3,
					currentData.messages[2].messageHeadline);
			updateViews.setTextViewText(R.id.dateTextView3,
					currentData.messages[2].messageDate);
			if (currentData.messages[2].image != null) {
				updateViews.setViewVisibility(R.id.picButton3, View.VISIBLE);
				updateViews.setImageViewBitmap(R.id.picButton3,
						currentData.messages[2].image);
			}
		} else {
			updateViews.setTextViewText(R.id.authorTextView3, "");
			updateViews.setTextViewText(R.id.headlineTextView3, "");
			updateViews.setTextViewText(R.id.dateTextView3, "");
			updateViews.setViewVisibility(R.id.picButton3, View.INVISIBLE);
		}

		// statusMessage must be non-null. Split drops trailing empty strings: "a\nb" puts "a" in
		// friendsTextView2 and "b" in friendsTextView1, while "a\n" has length 1 and the whole
		// "a\n" goes to friendsTextView1; three or more lines leave both views as built.
		String statusMessage[] = currentData.statusMessage.split("\n");
		if (statusMessage != null && statusMessage.length == 1) {
			updateViews.setTextViewText(R.id.friendsTextView2, "");
			updateViews.setTextViewText(R.id.friendsTextView1,
					currentData.statusMessage);
		} else if (statusMessage != null && statusMessage.length == 2) {
			updateViews.setTextViewText(R.id.friendsTextView2,
					statusMessage[0]);
			updateViews.setTextViewText(R.id.friendsTextView1,
					statusMessage[1]);
		}

		setTextColor(updateViews, currentData);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		
		Intent intent = new Intent(QeepWidget.ACTION_UPDATE_ALL);
		intent.setClass(getApplicationContext(), UpdateService.class);
		PendingIntent pendingIntent = PendingIntent.getService(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		try {
			pendingIntent.send();
		} catch (CanceledException e) {
			LOGGER.error("couldn't send pending intent " + intent);
		}
	}

	/**
	 * Time keeps whole seconds, so timeForUpdate is at most now plus 300000 ms and the logged
	 * minutesLeft usually comes out as 4 through integer division.
	 */
	private void addAlarm() {
		// Get the time for our next update
		Time time = new Time();
		time.set(System.currentTimeMillis() + UPDATE_INTERVAL);
		long timeForUpdate = time.toMillis(false);

		long minutesLeft = (timeForUpdate - System.currentTimeMillis()) / 60000;
		LOGGER.debug("Requesting next update at " + timeForUpdate + ", in "
				+ minutesLeft + " min");

		// Request an update from the widget
		Intent intent = new Intent(QeepWidget.ACTION_UPDATE_ALL);
		intent.setClass(this, UpdateService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake a sleeping device; request code 0 with FLAG_CANCEL_CURRENT replaces
		// any earlier pending intent built from the same action and class.
		alarmManager.set(AlarmManager.RTC, timeForUpdate, pendingIntent);
	}

	/**
	 * Builds an intent with the same action, class and request code as addAlarm, so the
	 * PendingIntent matches and cancel removes that alarm.
	 */
	private void cancelAlarm() {
		// Cancel the alarm for the next update
		Intent intent = new Intent(QeepWidget.ACTION_UPDATE_ALL);
		intent.setClass(this, UpdateService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * INVISIBLE keeps the hidden rows' space in the layout, unlike GONE.
	 */
	private void setMessagesVisible(RemoteViews updateViews, boolean visible) {
		int visibilityCode = View.VISIBLE;
		if (!visible) {
			visibilityCode = View.INVISIBLE;
		}
		updateViews.setViewVisibility(R.id.baselinie2, visibilityCode);
		updateViews.setViewVisibility(R.id.relativeLayout3, visibilityCode);
		updateViews.setViewVisibility(R.id.baselinie1, visibilityCode);
		updateViews.setViewVisibility(R.id.relativeLayout2, visibilityCode);
		updateViews.setViewVisibility(R.id.relativeLayout4, visibilityCode);
	}

	/**
	 * Hides the message rows first so the error text is not drawn over them.
	 */
	private void showErrorMessage(RemoteViews updateViews, String message) {
		setMessagesVisible(updateViews, false);
		updateViews.setViewVisibility(R.id.errorTextView, View.VISIBLE);
		updateViews.setTextViewText(R.id.errorTextView, message);
	}

	/**
	 * Colours each present slot by its unread flag; null slots keep the colours from buildUpdate.
	 */
	private void setTextColor(RemoteViews updateViews, WidgetData currentData) {
		int unreadColor = getApplicationContext().getResources().getColor(
				R.color.message_text_unread);
		int readColor = getApplicationContext().getResources().getColor(
				R.color.message_text_read);

		if (currentData.messages[0] != null) {
			if (currentData.messages[0].isMessageUnread) {
				updateViews.setTextColor(R.id.authorTextView1, unreadColor);
				updateViews.setTextColor(R.id.dateTextView1, unreadColor);
				updateViews.setTextColor(R.id.headlineTextView1, unreadColor);
			} else {
				updateViews.setTextColor(R.id.authorTextView1, readColor);
				updateViews.setTextColor(R.id.dateTextView1, readColor);
				updateViews.setTextColor(R.id.headlineTextView1, readColor);
			}
		}

		if (currentData.messages[1] != null) {
			if (currentData.messages[1].isMessageUnread) {
				updateViews.setTextColor(R.id.authorTextView2, unreadColor);
				updateViews.setTextColor(R.id.dateTextView2, unreadColor);
				updateViews.setTextColor(R.id.headlineTextView2, unreadColor);
			} else {
				updateViews.setTextColor(R.id.authorTextView2, readColor);
				updateViews.setTextColor(R.id.dateTextView2, readColor);
				updateViews.setTextColor(R.id.headlineTextView2, readColor);
			}
		}

		if (currentData.messages[2] != null) {
			if (currentData.messages[2].isMessageUnread) {
				updateViews.setTextColor(R.id.authorTextView3, unreadColor);
				updateViews.setTextColor(R.id.dateTextView3, unreadColor);
				updateViews.setTextColor(R.id.headlineTextView3, unreadColor);
			} else {
				updateViews.setTextColor(R.id.authorTextView3, readColor);
				updateViews.setTextColor(R.id.dateTextView3, readColor);
				updateViews.setTextColor(R.id.headlineTextView3, readColor);
			}
		}
	}
}
