/*
 * Static helpers shared across the client: timestamps, stream and resource reading, screen
 * metrics, sound playback, toasts, notifications, meta-data lookups and package checks. Several of
 * them keep process-wide state in static fields: the cached screen width and density, and one
 * reused media player that releaseMediaPlayer tears down. The notification, identity and
 * authentication helpers read and write string values through Registry. Meta-data lookups feed the
 * main-activity and app-name helpers. The package-name checks decide whether the notification
 * suspension rule applies.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetia.qeep.client.android.lib.constants.BundleKey;
import com.teltetia.qeep.client.android.lib.core.NotificationFactory;
import com.teltetia.qeep.client.android.lib.core.NotificationFactory.NotificationType;
import com.teltetia.qeep.client.android.lib.gaming.Game;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.UUID;

import org.acra.ACRA;

public class Tools {
	
	/**
	 * Shared logger used by every helper here to report swallowed exceptions.
	 */
	static Logger LOGGER = new Logger(Tools.class);
	/**
	 * Cached display density; 0 means not yet read, and the first getScreenDensity call fills it
	 * for the rest of the process.
	 */
	private static double density = 0;
	/**
	 * Cached short side of the screen in pixels; 0 means not yet measured.
	 */
	private static int width = 0;
	/**
	 * Single player reused by playSound and reset before each sound; releaseMediaPlayer frees it
	 * and sets it back to null so the next sound creates a fresh one.
	 */
	private static MediaPlayer mediaPlayer = null;
	private static final String DATABASE_FILE = "webview.db";
	private static final String CACHE_DATABASE_FILE = "webviewCache.db";
	
	/**
	 * Fixed notification ID for user-initiated and received-message notifications; generated IDs
	 * start one above it.
	 */
	public static final int GENERAL_NOTIFICATION = 1;
		
	/**
	 * Builds a "year-month-day hour:minute" string from the local calendar with no zero padding,
	 * so a minute of 5 is appended as 5, not 05. The month is shifted by one because Calendar
	 * months are zero-based.
	 */
	public static String getLocalTimestamp()
	{
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		StringBuilder result = new StringBuilder();
		result.append(String.valueOf(year));
		result.append("-");
		result.append(month);
		result.append("-");
		result.append(day);
		result.append(" ");
		result.append(hour);
		result.append(":");
		result.append(minute);
		
		return result.toString();
	}
		
	/**
	 * Reads the whole stream in 4096-byte chunks into memory and closes the stream even when a
	 * read fails.
	 */
	public static byte[] readData(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		try {
			byte[] buffer = new byte[4096];
			// The loop body is empty: each pass writes the bytes just read, and it stops when read
			// returns 0 or -1. A null stream skips the loop entirely.
			for (int read = 0; is != null && (read = is.read(buffer)) > 0; baos.write(buffer, 0, read));
		} finally {
			if (is != null) {
				is.close();
			}
		}
		// The stream reference is never reassigned, so a null input gives null rather than an
		// empty array; baos is always non-null at this point.
		if (baos == null || is == null)
			return null;
		return baos.toByteArray();
	}
	
	/**
	 * Interruption is only logged, so the caller may wake early without noticing and the thread's
	 * interrupt flag is left cleared.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LOGGER.debug(e.getMessage(), e);
		}
	}
		
	/**
	 * Clamps to [min, max]; the max check runs first, so if min exceeds max the result is max for
	 * large values. Example: clipRange(15, 0, 10) is 10 and clipRange(-3, 0, 10) is 0.
	 */
	public static int clipRange(int value, int min, int max) {
		if (value > max) {
			return max;
		}
		return value < min ? min : value;
	}
	
	/**
	 * Plays raw audio bytes on the shared player; an empty soundName selects the lower volume of
	 * 0.705, any other name 0.89. Every failure is logged and swallowed, so the caller gets no
	 * signal that playback failed.
	 */
	public static void playSound(Context context, String soundName, byte[]data, String startSound) {
		
		LOGGER.debug("playing sound: "+soundName);
		
		if (mediaPlayer == null) {
			mediaPlayer= new MediaPlayer();
		}
		FileInputStream fis = null;
		try {
			// The bytes are written to a temp file in the cache directory because the player is
			// fed a file descriptor, not a byte array. The file is deleted once opened, and its
			// stream is closed once prepare and start have run.
			File audio = File.createTempFile("qeep", "sounds", context.getCacheDir());
			audio.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(audio);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
			fis = new FileInputStream(audio);
			// Deleting the file right after opening it keeps the cache directory clean, while the
			// open descriptor still lets the player read the data.
			audio.delete();
			// The reset is needed because the player is reused; without it setDataSource would
			// fail on a player that already has a source.
			mediaPlayer.reset();
			mediaPlayer.setOnErrorListener(new MediaPlayerErrorHandler());
			mediaPlayer.setDataSource(fis.getFD());
			if (soundName.equals("")) {
				mediaPlayer.setVolume(0.705f, 0.705f);
			} else {
				mediaPlayer.setVolume(0.89f, 0.89f);
			}
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			LOGGER.error(e.toString(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOGGER.error(e.toString(), e);
				}
			}
		}
	}
	
	/**
	 * Must be called before playSound is used again after teardown only in the sense that the next
	 * call rebuilds the player; calling it twice is harmless because of the null check.
	 */
	public static void releaseMediaPlayer() {
		LOGGER.error("releasing media player... ");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * The five density checks compare the cached density for exact equality, so a density between
	 * buckets, such as 1.3125, matches none of them.
	 */
	public static boolean isMdpi(Activity activity)
	{
		return getScreenDensity(activity) == 1.0d;
	}
		
	public static boolean isLdpi(Activity activity)
	{
		return getScreenDensity(activity) == 0.75d;
	}

	public static boolean isHdpi(Activity activity)
	{
		return getScreenDensity(activity) == 1.5d;
	}
	
	public static boolean isXhdpi(Activity activity)
	{
		return getScreenDensity(activity) == 2.0d;
	}

	public static boolean isXxhdpi(Activity activity)
	{
		return getScreenDensity(activity) == 3.0d;
	}
		
	/**
	 * Converts density-independent units to pixels and truncates; 10 dip at density 1.5 gives 15
	 * px, and 3 dip at density 1.33 gives 3 px.
	 */
	public static int dipToPixel(int dip, DisplayMetrics metrics)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}
	
	public static int getScreenWidth(Activity activity) {
		return getScreenWidth(activity.getWindowManager());
	}
	
	/**
	 * Measures once and caches the smaller of width and height, so the value stays the short side
	 * of the display in either orientation. Example: a 1080 × 1920 display yields 1080 whether
	 * held upright or sideways.
	 */
	public static int getScreenWidth(WindowManager windowManager)
	{
		if (width == 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			int screenHeight = metrics.heightPixels;
			int screenWidth = metrics.widthPixels;			
			width = screenHeight > screenWidth ? screenWidth : screenHeight;
		}
		return width;
	}

	/**
	 * Unlike getScreenWidth, these two read fresh metrics on every call, so they follow the
	 * current orientation.
	 */
	public static int getScreenWidthOrientationAware(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	public static int getScreenHeightOrientationAware(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	public static double getScreenDensity(Activity activity) {
		return getScreenDensity(activity.getWindowManager());
	}
	
	/**
	 * Only the first call's WindowManager is used; later calls return the cached value whatever
	 * manager they pass.
	 */
	public static double getScreenDensity(WindowManager windowManager)
	{
		
		if (density == 0.0d)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
		}
		return density;
	}

	/**
	 * Renders the full stack trace, including causes, into a string.
	 */
	public static String getStackTrace(Throwable e) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Posts to the UI thread so it may be called from any thread. With directly set, it removes
	 * managed dialog 0 and shows a toast of the given text; otherwise it only shows dialog 0, and
	 * text and length go unused.
	 */
	public static void popup(final Activity activity, final String text, final int length, final boolean directly) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (directly) {
					activity.removeDialog(0);
					Toast toast = Tools.prepareToast(activity, text, length);
					toast.show();
				} else {
					activity.showDialog(0);					
				}
			}
		});
	}
	
	/**
	 * Same toast as the direct branch of popup, but without touching dialog 0.
	 */
	public static void popupDurationExtended(final Activity activity, final String text, final int length) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Tools.prepareToast(activity, text, length);
				toast.show();
			}
		});
	}
	
	/**
	 * Toasts are centred while a game is running and keep the default position otherwise.
	 */
	static Toast prepareToast(Context context, String text, int length) {
		Toast toast = Toast.makeText(context, text, length);
		if (Game.hasRunningGame()) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		return toast;
	}
	
	/**
	 * Compresses to JPEG at quality 75. The bitmap is recycled in the finally block, so the caller
	 * must not use it after this call, even when compression throws.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			byte[] result = baos.toByteArray();
			baos.flush();
			return result;
		} finally {
			if ( bitmap != null ) {
				bitmap.recycle();
			}
			if(baos!=null)
				baos.close();
		}
	}
	
	public static int convertIPtoInt(String ip)
	{
		String[] arr = ip.split("\\.");
		int a1 = Integer.parseInt(arr[0]) << 24;
		int a2 = Integer.parseInt(arr[1]) << 16;
		int a3 = Integer.parseInt(arr[2]) << 8;
		int a4 = Integer.parseInt(arr[3]);
		return a1 + a2 + a3 + a4;
	}
	
	/**
	 * Polls until a network is connected or the counter runs out, then reports the final
	 * connection state. Each pass sleeps 500 ms, so secondsToWait of 10 allows ten polls of about
	 * five seconds in all.
	 */
	public static boolean waitNetworkConnection(Context context, int secondsToWait)
	{
		ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mgr.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
		{
			int waitCounter = 0; 
			// The loop also stops early when a network exists but reports itself unavailable,
			// since waiting would not help.
			while(waitCounter < secondsToWait && ( ni == null || ni.isAvailable() && ! ni.isConnected() ))
			{
				Tools.sleep(500);
				ni = mgr.getActiveNetworkInfo();
				waitCounter ++;
			}
		}
		
		return mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected();
		
	}
	
	/**
	 * Initializes and creates the webview database if not done already. If the creation fails (due to
	 * a faulty database file), the database will be deleted and recreated.  
	 */
	public static void initializeWebViewDatabase(Context context)
	{
		SQLiteDatabase db = null;

		try {
			try {
				db = context.openOrCreateDatabase(DATABASE_FILE, Context.MODE_PRIVATE, null);
			} catch (SQLiteException e) {
				// delete the database and try again
				boolean deleted = context.deleteDatabase(DATABASE_FILE);
				
				if (deleted)
					// try a second time after the database has been deleted
					db = context.openOrCreateDatabase(DATABASE_FILE, Context.MODE_PRIVATE, null);
			}
			
			if (db != null)
				db.close();
			
			// Reset so a failure opening the cache database cannot make the block below close the
			// first database a second time.
			db = null;
			
			try {
				db = context.openOrCreateDatabase(CACHE_DATABASE_FILE, Context.MODE_PRIVATE, null);
			} catch (SQLiteException e) {
				// delete the database and try again
				boolean deleted = context.deleteDatabase(CACHE_DATABASE_FILE);
				
				if (deleted)
					// try a second time after the database has been deleted
					db = context.openOrCreateDatabase(CACHE_DATABASE_FILE, Context.MODE_PRIVATE, null);
			}
			
			if (db != null)
				db.close();
			
		}
		catch(Exception e)
		{
			LOGGER.error("fatal exception during creation of web view database", e);
		}
		
	}

	/**
	 * Reads the main activity class name from the manifest meta-data; the result is null when the
	 * key is missing.
	 */
	public static String getMainActivityClassName(Context context)
	{
		return getPropertyFromMetaData(context, "MAIN_ACTIVITY");
	}
	
	/**
	 * Returns null when the package lookup fails or the key is absent.
	 */
	public static String getPropertyFromMetaData(Context context, String key)
	{
		PackageItemInfo appInfo = null;
		String valueFromMeta = null;
		try
		{
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data at all, which makes this
			// line throw NullPointerException; that exception is not caught here.
			valueFromMeta = appInfo.metaData.getString(key);
		}
		catch (NameNotFoundException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return valueFromMeta;
	}
	
	public static Integer getPropertyFromMetaDataAsInt(Context context, String key)
	{
		PackageItemInfo appInfo = null;
		Integer valueFromMeta = null;
		try
		{
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 for a missing key, so the result is null only when the
			// package lookup fails, and 0 otherwise when nothing is set.
			valueFromMeta = appInfo.metaData.getInt(key);
		}
		catch (NameNotFoundException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return valueFromMeta;
	}
	
	public static Long getPropertyFromMetaDataAsLong(Context context, String key)
	{
		PackageItemInfo appInfo = null;
		Long valueFromMeta = null;
		try
		{
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// As with the int variant, a missing key yields 0, not null.
			valueFromMeta = appInfo.metaData.getLong(key);
		}
		catch (NameNotFoundException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return valueFromMeta;
	}
	
	/**
	 * Sends a handled exception through ACRA with a message prefix. The old errorPath is removed
	 * first so a path from an earlier report does not stick to this one when path is null.
	 */
	public static void sendException(String message, Throwable e, String path)
	{
		ACRA.getErrorReporter().putCustomData("messagePrefix", "self generated report: "+message);
		ACRA.getErrorReporter().removeCustomData("errorPath");
		if (path != null)
		{
			ACRA.getErrorReporter().putCustomData("errorPath", path);
		}
		ACRA.getErrorReporter().handleException(e);
	}
	
	/**
	 * Install ping for the InMobi tracker; no InMobi library is in this build, so it is only logged.
	 */
	public static void notifyInmobi(Context context, String clientKey) {
		LOGGER.info("inmobi install ping skipped for " + clientKey);
	}

	/**
	 * Shows a notification built from the bundle. It is skipped when the bundle has no type, or
	 * when it names a target user that differs from the stored uid, which defaults to "0".
	 */
	public static void displayRichNotification(Context context, Bundle notificationData, boolean userInitiated)
	{
		int notificationIdent = Tools.GENERAL_NOTIFICATION;
		boolean displayNotification = true;

		if (notificationData.getString(BundleKey.notificationType.name()) == null) {
			displayNotification = false;
		}
		if (displayNotification && notificationData.containsKey(BundleKey.targetUserId.name())) {
			String targetId = notificationData.getString(BundleKey.targetUserId.name());
			String uid = Registry.get().get("uid", "0");
			displayNotification = uid.equals(targetId);
		}
		if (!displayNotification) {
			return;
		}
		
		NotificationFactory nf = new NotificationFactory(context);
		String typeName = notificationData.getString(BundleKey.notificationType.name());
		boolean isQmsReceived = NotificationType.QmsReceived.name().equals(typeName);
		Notification notification = nf.create(notificationData);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Shared-ID notifications replace each other, while generated IDs stack as separate
		// entries.
		if (userInitiated || isQmsReceived) {
			// if the user has initiated this notification display, we will always use the same
			// generic notification ID, which usually gets canceled when the user picks the notification message
			// we will also treat qms received notifications identical
			notificationIdent = Tools.GENERAL_NOTIFICATION;

		} else {
			// generate new unique notification ID
			notificationIdent = getNextNotificationIdent(context);
		}
		
		manager.notify(notificationIdent, notification);
		

	}
	
	/**
	 * Hands out increasing IDs persisted in Registry, starting at 2 on first use, and stores the
	 * next value before returning. Example: stored "7" returns 7 and saves "8".
	 */
	private static int getNextNotificationIdent(Context context) {
		if (Registry.get() == null) {
			Registry.init(context);
		}
		
		int generatedIdent = Integer.valueOf(Registry.get().get("nextNotificationIdent", String.valueOf((Tools.GENERAL_NOTIFICATION + 1))));
		
		Registry.get().set("nextNotificationIdent", String.valueOf(generatedIdent+1));

		return generatedIdent;
	}
	
	/**
	 * Only the social game packages can be suspended. For them, notifications stay suspended until
	 * 24 hours have passed since the stored registration time. With no stored time, nothing is
	 * suspended.
	 */
	public static boolean isSocialGamesNotificationSuspended(Context context) {
		boolean suspended = false;
		if (!isSocialGames(context)) {
			return suspended;
		}
		Registry reg = Registry.get();
		if (reg == null) {
			Registry.init(context);
			reg = Registry.get();
		}
		String ts = reg.get("registrationTs", null);
		suspended = ts != null && !elapsedFromRegistration24h(Long.valueOf(ts)); 
		return suspended;
	}
	
	/**
	 * The mark is registrationTs plus 86,400,000 ms; the comparison is strict, so the exact mark
	 * still counts as not elapsed.
	 */
	private static boolean elapsedFromRegistration24h(long registrationTs) {
		long now = System.currentTimeMillis();
		long mark = registrationTs + (1000l * 60l * 60l * 24l); // 24 hours
		return now > mark;
	}
		
	/**
	 * Falls back to 99999 when the package cannot be read or reports a non-positive version code,
	 * so callers comparing versions treat that case as a high version.
	 */
	public static int getVersionCode(Context context,String packageName){
	    int versionCode = 0;
	    try {
	        versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
	    } catch (Exception e) {
	        LOGGER.error("cannot retrieve version code", e);
	        return 99999;
	    }
	  if(versionCode <=0){
	      return 99999;
	  }
	    return versionCode;
	}
  
  /**
   * Existence check only: any NameNotFoundException means not installed, and other failures
   * propagate.
   */
  public static boolean isAppInstalled(Context ctx, String packageName) {
      boolean installed;
      PackageManager pm = ctx.getPackageManager();
      try {
          pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
          installed = true;
      } catch (NameNotFoundException e) {
          installed = false;
      }
      return installed;
  }
  
  /**
   * True when at least one activity can handle the intent; flags of 0 mean no match filtering is
   * applied.
   */
  public static boolean isIntentHandlerAvailable(Context ctx, Intent intent) {
	  return ctx.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
  }
  
  /**
   * Maps the three social game package names to display names; any other package gives null.
   */
  public static String getCurrentSocialGamesName(Context context) {
	  String name = null;
	  String appPackage = context.getPackageName();
	  if (appPackage.equals("com.teltetia.qeep.client.android.darkville")) {
		  name = "Darkville";
	  } else if (appPackage.equals("com.teltetia.qeep.client.android.areaeight")) {
		  name = "Area 8";
	  } else if (appPackage.equals("com.teltetia.qeep.client.android.dragontale")) {
		  name = "Dragon Tale";
	  }
	  return name;
  }
  
  /**
   * Returns a per-package sender ID string; unlike the name lookup above, an unknown package falls
   * to a default, so the result is never null.
   */
  public static String getNokiaSenderId(Context context) {
	  String senderId = null;
	  String appPackage = context.getPackageName();
	  if (appPackage.equals("com.teltetia.qeep.client.android.darkville")) {
		  senderId = "YOUR_DARKVILLE_NOKIA_SENDER_ID";
	  } else if (appPackage.equals("com.teltetia.qeep.client.android.areaeight")) {
		  senderId = "YOUR_AREAEIGHT_NOKIA_SENDER_ID";
	  } else if (appPackage.equals("com.teltetia.qeep.client.android.dragontale")) {
		  senderId = "YOUR_DRAGONTALE_NOKIA_SENDER_ID";
	  } else if (appPackage.equals("com.teltetia.qeep.client.android.gameapp")) {
		  senderId = "YOUR_GAMEAPP_NOKIA_SENDER_ID";
	  } else {
		  senderId = "YOUR_DEFAULT_NOKIA_SENDER_ID";
	  }
	  return senderId;
  }
  
  /**
   * Must list the same three packages as getCurrentSocialGamesName, since the suspension rule
   * depends on it.
   */
  public static boolean isSocialGames(Context context) {
	  String appPackage = context.getPackageName();
	  return appPackage.equals("com.teltetia.qeep.client.android.darkville") 
			   || appPackage.equals("com.teltetia.qeep.client.android.areaeight") 
			   || appPackage.equals("com.teltetia.qeep.client.android.dragontale");
  }
  
  /**
   * Matches substrings of the main activity class name in order, so the first match wins. A null
   * name or no match falls back to the same value as the first case.
   */
  public static String getQeepAppName(Context context) {
	  String mainActivityName = getMainActivityClassName(context);
	  if (mainActivityName != null && mainActivityName.contains(".QeepMainActivity")) {
		  return "qeep";
	  } else if (mainActivityName != null && mainActivityName.contains(".GameAppActivity")) {
		  return "qeepgameapp";
	  } else if (mainActivityName != null && mainActivityName.contains(".DarkVilleAppActivity")) {
		  return "qeepdarkville";
	  } else if (mainActivityName != null && mainActivityName.contains(".AreaEightAppActivity")) {
		  return "qeepareaeight";
	  } else if (mainActivityName != null && mainActivityName.contains(".DragonTaleAppActivity")) {
		  return "qeepdragontale";
	  } else if (mainActivityName != null && mainActivityName.contains(".Tictactoe")) {
		  return "tictactoe";
	  } else if (mainActivityName != null && mainActivityName.contains(".Crazy")) {
		  return "crazy8s";
	  }
	  return "qeep";
  }
  
  /**
   * Generates a random UUID once and persists it, so every later call returns the same value until
   * the Registry entry is removed.
   */
  public static String getUUID() {
	  String uuid = Registry.get().get("uuid", null);
	  if (uuid == null) {
		  uuid = UUID.randomUUID().toString();
		  Registry.get().set("uuid", uuid);
	  }
	  return uuid;
  }
  
  /**
   * True only on the thread that owns the main looper; a thread without a looper gets null from
   * myLooper and so reports false.
   */
  public static boolean isMainThread() {
	  return Looper.myLooper() == Looper.getMainLooper();
  }
  
  /**
   * Each of the three failures is swallowed and leaves info null, so callers see null instead of
   * an exception.
   */
  public static String retrieveAdvertisingID(Context context) {
	  String advertisingId = null;
	  Info info = null;
	  try {
		  info = AdvertisingIdClient.getAdvertisingIdInfo(context);
	  } catch (IOException e) {
		  // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
	  } catch (GooglePlayServicesNotAvailableException e) {
		  // Google Play services is not available entirely.
			
	  } catch (GooglePlayServicesRepairableException e) {
		  // Encountered a recoverable error connecting to Google Play services.
	  }
	  if (info != null) {
		  advertisingId = info.getId();
	  }
	  return advertisingId;
  }
  
  /**
   * Fills the ${userId} placeholder with the stored uid, or with an empty string when no uid is
   * stored.
   */
  public static String getUrlForKey(int resourceId, Context context) {
	  String url = context.getString(resourceId);
	  if (url != null && url.contains("${userId}")) {
		  url = url.replace("${userId}", Registry.get().get("uid", ""));
	  }
	  return url;
  }
  
  /**
   * The asset stream is closed by convertStreamToString; an IOException from opening the asset
   * propagates.
   */
  public static String loadAssetString(Context context, String path) throws IOException {
	  return convertStreamToString(context.getAssets().open(path));
  }
  
  public static String loadRawString(Context context, int resourceNameId) {
	  Resources resources = context.getResources();
	  InputStream is = resources.openRawResource(resourceNameId);
	  return convertStreamToString(is);
  }
  
  /**
   * Decodes as UTF-8 and joins lines with no separator, since readLine drops line endings, so
   * "a\nb" becomes "ab". It returns null on a read error and always closes the input stream.
   */
  public static String convertStreamToString(InputStream is) {
	    String result = null;
	    try {
	    	StringBuilder sb = new StringBuilder();
	        String line;
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        while ((line = reader.readLine()) != null) {
	          sb.append(line);
	        }
	        result = sb.toString();
	        reader.close();
	    } catch (IOException e) {
	        LOGGER.error("cannot convert stream to string", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
		        LOGGER.error("cannot convert stream to string", e);
			}
		}
	    return result;
  }
  
  public static boolean isGameApp(Context context) {
	  return "com.teltetia.qeep.client.android.gameapp".equals(context.getPackageName());
  }
  
  /**
   * getIdentifier returns 0 for an unknown name, and getString(0) then throws
   * Resources.NotFoundException.
   */
  public static String getStringResourceByName(Context context, String name) {
	  String packageName = context.getPackageName();
	  int resourceId = context.getResources().getIdentifier(name, "string", packageName);
	  return context.getString(resourceId);
  }
  
  /**
   * Authentication is judged only by a stored "key" value being present; it is not checked against
   * anything.
   */
  public static boolean isAuthenticated(Context context) {
	  return Registry.get().get("key", null) != null;
  }

}
