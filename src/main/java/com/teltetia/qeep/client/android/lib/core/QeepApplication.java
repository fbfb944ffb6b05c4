/*
 * Starts the application by initializing crash reporting, the registry, configuration and the
 * offline message queue with its saved messages. It then loads a Tag Manager container on a
 * background thread and installs a process-wide uncaught exception handler. That handler reports
 * and swallows exceptions from AdWorker threads, BadTokenException, and any exception whose stack
 * passes through Tag Manager classes, and hands everything else to the previous default handler.
 * The class also holds a small in-memory map of session states limited to short strings.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.app.Application;
import android.os.Build;
import android.view.WindowManager;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.tracker.GoogleTagEventHandler;
import com.teltetia.qeep.client.android.lib.utils.Config;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formKey = "",
        formUri = "https://crashreports.example/reports",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON
)
public class QeepApplication  extends Application {

    public static enum SessionKeys {
        SUPERSONIC_OW_STARTED,
        FB_EVENT_APP_ACTIVED,
        GS_SPLASH_SCREEN_STARTED
    };

    private static final String CONTAINER_ID = "GTM-XXXXXX";
    static final Logger LOGGER = new Logger(QeepApplication.class);

    private  boolean playServicesAvailable= false;
    /**
     * Kept in memory only, so states are lost when the process ends.
     */
    private final Map<String, String> sessionStates= new HashMap<String, String>();
    /**
     * Maximum length in characters for a state key or value; exactly 100 is still accepted.
     */
    private final int STATE_THRESHOLD = 100;

    @Override
    public void onCreate() {
        // Crash reporting is set up before anything else so that failures in the later startup
        // steps are reported.
        ACRA.init(this);
        super.onCreate();
        Registry.init(this);
        Config.apply(this);
        // init must come before loadOfflineMessages, since get() returns null until then.
        OfflineMessageService.init(this);
        OfflineMessageService.get().loadOfflineMessages();

        // initialize google tag
        new Thread(new Runnable() {
            @Override
            public void run() {
                // await blocks until the container is loaded, so this runs off the main thread;
                // the bundled raw resource is passed as the default container.
                try{
                    String adId = Tools.retrieveAdvertisingID(QeepApplication.this);
                    TagManager manager = TagManager.getInstance(QeepApplication.this);
                    PendingResult<ContainerHolder> pending = manager.loadContainerPreferFresh(CONTAINER_ID, R.raw.gtm_5jbftb);
                    ContainerHolder ct = pending.await();

                    if (ct.getContainer() != null) {
                        GoogleTagEventHandler.get().notifyContainerOpened(ct.getContainer(), QeepApplication.this, adId);
                    }else {
                        // With no container, the status code is reported when a status is present;
                        // otherwise nothing is reported.
                        Status status= ct.getStatus();
                        if (status != null) {
                            Tools.sendException("container is null, statusCode " + status.getStatusCode(), new Exception(), "");
                        }
                    }
                } catch(Exception e){
                    Tools.sendException("cannot open google tag container" , e, "");
                    LOGGER.error("cannot open google tag container", e);
                }
            }
        }).start();

        int currentapiVersion = Build.VERSION.SDK_INT;
        // True on every API level above FROYO (8); the setter can override it later.
        playServicesAvailable=  currentapiVersion > Build.VERSION_CODES.FROYO;

        // register uncaught exception handler for AdWorker thread of Google Admob play service
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the previous default handler, captured just before, so exceptions that match no
        // case below still reach it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Reporting without rethrowing keeps these cases away from the previous handler,
                // which would normally end the process.
                if (thread.getName().startsWith("AdWorker")) {
                    Tools.sendException("Admob", new RuntimeException("Admob-AdWorker throw Exception", ex), null);
                } else if (ex instanceof WindowManager.BadTokenException) {
                    //ignore
                    Tools.sendException("BadTokenException", new RuntimeException("BadTokenException ignored.", ex), null);
                } else {
                    if (defaultUncaughtExceptionHandler != null) {
                        StackTraceElement[] stacktrace = ex.getStackTrace();
                        // The Tag Manager check runs only when a previous handler exists; a match
                        // is reported and swallowed.
                        for (StackTraceElement element : stacktrace) {
                            if (element.getClassName().contains("com.google.android.gms.tagmanager")) {
                                Tools.sendException("TagManager", new RuntimeException("TagManager throw Exception", ex), null);
                                return;
                            }
                        }
                        defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                    } else {
                        // With no previous handler, the exception is wrapped and thrown from this
                        // handler itself.
                        throw new RuntimeException("No default uncaught exception handler.", ex);
                    }
                }
            }
        });
    }

    public  boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }


    public void setPlayServicesAvailable(boolean playServicesAvailable) {
        this.playServicesAvailable = playServicesAvailable;
    }


    public String getState(final String key) {
        return sessionStates.get(key);
    }


    public void putState(final String key, final String value) {
        // A key or value longer than 100 characters is rejected; null keys and values pass the
        // check.
        if ((key != null && key.length() >STATE_THRESHOLD) || (value != null && value.length() > STATE_THRESHOLD)) {
            throw new IllegalArgumentException("the state to be stored is too large!");
        }
        sessionStates.put(key, value);
    }
}
