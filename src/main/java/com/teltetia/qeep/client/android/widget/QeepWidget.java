/*
 * Runs a home-screen app widget. The provider callbacks pass refreshes to UpdateService, record in
 * Registry whether the widget is on, and tie a screen on/off receiver to the widget's enabled
 * lifetime. buildUpdate and buildFallbackUpdate build the RemoteViews whose buttons either open
 * MainActivity, with a "url" extra when data is present, or send paging actions back to
 * UpdateService. Static fields hold state shared across calls: the receiver registered in
 * onEnabled and released in onDisabled, and the page index that decides whether the previous
 * button is live. Each click target has its own action string, because the action is what tells
 * the PendingIntents apart.
 */
package com.teltetia.qeep.client.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.metaapp.MainActivity;
import com.teltetia.qeep.client.android.metaapp.R;

import java.util.ArrayList;
import java.util.List;

public class QeepWidget extends AppWidgetProvider {
    
    /**
     * These strings are the Intent actions of the click targets, so each one identifies one
     * button's PendingIntent. Giving two targets the same string would make them share one
     * PendingIntent and its extras.
     */
    public static final String ACTION_WIDGET_HOME = "HomeActivity";
    public static final String ACTION_WIDGET_MESSAGE = "MessageActivity";
    public static final String ACTION_WIDGET_PHOTO = "PhotoActivity";
    public static final String ACTION_WIDGET_NEXT = "ShowNextMessage";
    public static final String ACTION_WIDGET_PREV = "ShowPreviousMessage";
    public static final String ACTION_WIDGET_QEEP_MESSAGE = "QeepMessageActivity";
    public static final String ACTION_WIDGET_PIC1 = "PicButton1";
    public static final String ACTION_WIDGET_PIC2 = "PicButton2";
    public static final String ACTION_WIDGET_PIC3 = "PicButton3";
    public static final String ACTION_WIDGET_BG_MESSAGE1 = "BackgroundMessage1";
    public static final String ACTION_WIDGET_BG_MESSAGE2 = "BackgroundMessage2";
    public static final String ACTION_WIDGET_BG_MESSAGE3 = "BackgroundMessage3";
    /**
     * Action that onUpdate sets on the UpdateService intent; unlike the button actions it is never
     * bound to a view here.
     */
    public static final String ACTION_UPDATE_ALL = "de.blm.UPDATE_ALL";
    
    private static final Logger LOGGER = new Logger(QeepWidget.class);
    public static boolean firstStart = true;
    
    protected static List widgetData = new ArrayList();
    /**
     * Zero-based page index. buildUpdate reads it only to decide whether prevButton gets a
     * handler, so any writer must set it before buildUpdate runs.
     */
    protected static int currentPage = 0;
	
	/**
	 * Static so that the receiver created in onEnabled is still reachable when onDisabled runs on
	 * a different provider instance. If the process restarted in between, it is null and nothing
	 * is unregistered.
	 */
	private static BroadcastReceiver mReceiver;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		if (appWidgetIds == null) {
			
			appWidgetManager.getAppWidgetIds(new ComponentName(context, QeepWidget.class));
			
		}
		
		// The service intent carries only ACTION_UPDATE_ALL and no widget ids.
		Intent serviceIntent = new Intent(context, UpdateService.class);
		serviceIntent.setAction(ACTION_UPDATE_ALL);
		context.startService(serviceIntent);
		
	}
	
	@Override
	public void onEnabled(Context context) {
		
		LOGGER.debug("onEnabled");
		
        // init comes before get, so Registry has a context even when this broadcast is the first
        // code to run in the process.
        Registry.init(context);
        Registry.get().set("widgetEnabled", "true");
		
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        // The receiver is registered through the application context because a Context handed to a
        // broadcast receiver refuses registerReceiver.
        context.getApplicationContext().registerReceiver(mReceiver, filter);
        
	}
	
	@Override
	public void onDisabled(Context context) {
		
		LOGGER.debug("onDisabled");
		
		Registry.init(context);
		Registry.get().set("widgetEnabled", "false");
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. It is logged and not rethrown, so the "false" flag written above still
		// stands.
		try {
			
			if (mReceiver != null) {
				context.getApplicationContext().unregisterReceiver(mReceiver);
			}
			
		} catch (IllegalArgumentException e) {
			LOGGER.error("Could not unregister receiver. " + e);
		}
		
	}
	
	/**
	 * Binds every click target for one WidgetData snapshot. With wd null all buttons except
	 * textButton still get handlers, but no url extras are added. A non-null wd must have at least
	 * three slots in messages; a null slot only leaves that picture and message block without a
	 * url.
	 */
	public static RemoteViews buildUpdate(Context context, WidgetData wd) {
		
		// Same layout that buildFallbackUpdate inflates; the two methods differ only in which
		// targets they bind and which extras they set.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qeep_widget);
		
		// Click on the "Qeep" label opens MainActivity.
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction(ACTION_WIDGET_HOME);
        
        if (wd != null) {
        	activityIntent.putExtra("url", "/im/qeepMain");
        }
        
        // Every PendingIntent here uses request code 0, so the action string alone keeps them
        // apart; extras are not part of that identity. FLAG_UPDATE_CURRENT puts the new "url" extra
        // into any earlier one with the same action, which other widgets' buttons still hold.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.homeButton, pendingIntent);
        
		// Click on the "Texter" label opens MainActivity with the status message URL.
        Intent statustextIntent = new Intent(context, MainActivity.class);
        statustextIntent.setAction(ACTION_WIDGET_QEEP_MESSAGE);
        
        if (wd != null) {
        	statustextIntent.putExtra("url", wd.statusMessageUrl);
        }
        
        // Created even when it is about to be cancelled, since cancel needs the PendingIntent that
        // matches this action.
        PendingIntent pendingStatustextIntent = PendingIntent.getActivity(context, 0, statustextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Leave textButton without a click listener when there is no status message.
        if (wd == null || wd.statusMessageUrl == null) {
        	
        	// With no status URL the PendingIntent with this action is cancelled, also where an
        	// earlier update set it.
        	pendingStatustextIntent.cancel();
        	
        } else {
        	
        	views.setOnClickPendingIntent(R.id.textButton, pendingStatustextIntent);
        	
        }
        
        // Click on the "Brief" label opens MainActivity with the inbox URL.
        Intent messageIntent = new Intent(context, MainActivity.class);
        messageIntent.setAction(ACTION_WIDGET_MESSAGE);
        // Only the inbox intent sets FLAG_ACTIVITY_RESET_TASK_IF_NEEDED. When the tap brings an
        // existing MainActivity task to the front, that task can be reset to its root.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        if (wd != null) {
        	messageIntent.putExtra("url", "/im/inboxQMS");
        }
        
        PendingIntent pendingMessageIntent = PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.messageButton, pendingMessageIntent);
        
        // Click on the "Foto" label opens MainActivity with the new photo blog item URL.
        Intent photoIntent = new Intent(context, MainActivity.class);
        photoIntent.setAction(ACTION_WIDGET_PHOTO);
        
        if (wd != null) {
        	photoIntent.putExtra("url", "/im/newFotoBlogItem");
        }
        
        PendingIntent pendingPhotoIntent = PendingIntent.getActivity(context, 0, photoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.photoButton, pendingPhotoIntent);
        
        // The next two blocks provide the paging buttons.
        Intent backwardIntent = new Intent(context, UpdateService.class);
        backwardIntent.setAction(ACTION_WIDGET_PREV);
        PendingIntent pendingBackwardIntent = PendingIntent.getService(context, 0, backwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // On the first page there is no previous page to go to.
        if (currentPage > 0) {
        	views.setOnClickPendingIntent(R.id.prevButton, pendingBackwardIntent);
        }
        
        Intent forwardIntent = new Intent(context, UpdateService.class);
        forwardIntent.setAction(ACTION_WIDGET_NEXT);
        PendingIntent pendingForwardIntent = PendingIntent.getService(context, 0, forwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Unlike prevButton, nextButton gets its handler on every page; currentPage is not
        // checked.
        views.setOnClickPendingIntent(R.id.nextButton, pendingForwardIntent);
        
        // The couple of lines below represent clicking on the mini pictures.
        Intent pic1Intent = new Intent(context, MainActivity.class);
        // The picture and the message block for the same slot use different actions (PicButtonN vs
        // BackgroundMessageN). That way one can carry imageLink and the other messageLink without
        // one PendingIntent overwriting the other's extra.
        pic1Intent.setAction(ACTION_WIDGET_PIC1);
        
        // Example: with messages[1] null and messages[0] set, picButton1 gets a url but picButton2
        // gets a handler whose intent has no url extra.
        if (wd != null && wd.messages[0] != null) {
        	pic1Intent.putExtra("url", wd.messages[0].imageLink);
        }
        
        PendingIntent pendingPic1Intent = PendingIntent.getActivity(context, 0, pic1Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.picButton1, pendingPic1Intent);
        
        Intent pic2Intent = new Intent(context, MainActivity.class);
        pic2Intent.setAction(ACTION_WIDGET_PIC2);
        
        if (wd != null && wd.messages[1] != null) {
        	pic2Intent.putExtra("url", wd.messages[1].imageLink);
        }
        
        PendingIntent pendingPic2Intent = PendingIntent.getActivity(context, 0, pic2Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.picButton2, pendingPic2Intent);
        
        Intent pic3Intent = new Intent(context, MainActivity.class);
        pic3Intent.setAction(ACTION_WIDGET_PIC3);
        
        if (wd != null && wd.messages[2] != null) {
        	pic3Intent.putExtra("url", wd.messages[2].imageLink);
        }
        
        PendingIntent pendingPic3Intent = PendingIntent.getActivity(context, 0, pic3Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.picButton3, pendingPic3Intent);
        
        // The couple of lines below represent clicking on the message blocks.
        Intent msg1Intent = new Intent(context, MainActivity.class);
        msg1Intent.setAction(ACTION_WIDGET_BG_MESSAGE1);
        
        if (wd != null && wd.messages[0] != null) {
        	msg1Intent.putExtra("url", wd.messages[0].messageLink);
        }

        PendingIntent pendingMsg1Intent = PendingIntent.getActivity( context, 0, msg1Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // relativeLayout2, 3 and 4 are the blocks for messages[0], [1] and [2], in that order.
        views.setOnClickPendingIntent(R.id.relativeLayout2, pendingMsg1Intent);
        
        Intent msg2Intent = new Intent(context, MainActivity.class);
        msg2Intent.setAction(ACTION_WIDGET_BG_MESSAGE2);
        
        if (wd != null && wd.messages[1] != null) {
        	msg2Intent.putExtra("url", wd.messages[1].messageLink);
        }

        PendingIntent pendingMsg2Intent = PendingIntent.getActivity( context, 0, msg2Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.relativeLayout3, pendingMsg2Intent);
        
        Intent msg3Intent = new Intent(context, MainActivity.class);
        msg3Intent.setAction(ACTION_WIDGET_BG_MESSAGE3);
        
        if (wd != null && wd.messages[2] != null) {
        	msg3Intent.putExtra("url", wd.messages[2].messageLink);
        }
        
        PendingIntent pendingMsg3Intent = PendingIntent.getActivity( context, 0, msg3Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.relativeLayout4, pendingMsg3Intent);
		
		return views;
		
	}

    /**
     * Binds a layout with no data. Only home, message, photo and the two paging buttons get
     * handlers; textButton, the pictures and the message blocks get none.
     */
    public static RemoteViews buildFallbackUpdate(Context context) {
    	
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qeep_widget);
        
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction(ACTION_WIDGET_HOME);
        
        // With flags 0, getActivity returns any existing PendingIntent for this action unchanged.
        // A url extra stored there by an earlier buildUpdate therefore stays in it.
        PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, activityIntent, 0);
        views.setOnClickPendingIntent(R.id.homeButton, pendingIntent);
        
        Intent messageIntent = new Intent(context, MainActivity.class);
        messageIntent.setAction(ACTION_WIDGET_MESSAGE);
        PendingIntent pendingMessageIntent = PendingIntent.getActivity(context, 0, messageIntent, 0);
        views.setOnClickPendingIntent(R.id.messageButton, pendingMessageIntent);
        
        Intent photoIntent = new Intent(context, MainActivity.class);
        photoIntent.setAction(ACTION_WIDGET_PHOTO);
        PendingIntent pendingPhotoIntent = PendingIntent.getActivity(context, 0, photoIntent, 0);
        views.setOnClickPendingIntent(R.id.photoButton, pendingPhotoIntent);
        
        Intent backwardIntent = new Intent(context, UpdateService.class);
        backwardIntent.setAction(ACTION_WIDGET_PREV);
        // Here prevButton is bound whatever currentPage holds, unlike in buildUpdate.
        PendingIntent pendingBackwardIntent = PendingIntent.getService(context, 0, backwardIntent, 0);
        views.setOnClickPendingIntent(R.id.prevButton, pendingBackwardIntent);
        
        Intent forwardIntent = new Intent(context, UpdateService.class);
        forwardIntent.setAction(ACTION_WIDGET_NEXT);
        PendingIntent pendingForwardIntent = PendingIntent.getService(context, 0, forwardIntent, 0);
        views.setOnClickPendingIntent(R.id.nextButton, pendingForwardIntent);
        
        return views;
        
    }
	
}
