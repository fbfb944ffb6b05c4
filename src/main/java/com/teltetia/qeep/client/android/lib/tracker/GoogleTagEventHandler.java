/*
 * Bridges app events to the Tag Manager data layer and runs URL callbacks that tags trigger. A
 * single shared instance waits for notifyContainerOpened to hand it a container, and until then
 * notifyEvent only sets flags for install or registration, which are replayed once the container
 * arrives. Opening the container registers a function-call callback, marks a debug device by
 * matching the device id against a container string, consults the Registry for a cached server
 * answer about the advertising id, and pushes app-wide data. Each event is pushed at most once per
 * recruitment value, tracked by a Registry flag. The callback fills placeholders in a
 * container-supplied URL and fetches it with an HTTP GET off the main thread.
 */
package com.teltetia.qeep.client.android.lib.tracker;

import android.content.Context;

import com.teltetia.qeep.client.android.lib.utils.LogTag;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.teltetia.qeep.client.android.rest.RestApiClient;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class GoogleTagEventHandler {
    /**
     * The two events the handler can push; each name becomes the pushed event value and part of
     * the Registry key that stops repeat pushes.
     */
    public enum EventType {
        APP_INSTALL, APP_REGISTRATION
    }

    private static final Logger LOGGER = new Logger(GoogleTagEventHandler.class);
    /**
     * Public and assignable, so get() recreates the instance only if something has set this field
     * to null.
     */
    public static GoogleTagEventHandler instance = new GoogleTagEventHandler();

    /**
     * Function name under which the container's function-call tags reach CustomTagCallback.
     */
    private static final String CALLBACK_FUNCTION_NAME = "URLCALLBACK";
    private static final String IS_DEVICE_KNOWN = "isDeviceKnown";
    private static final String FUNCTION_ARGUMENT_KEY_URL = "URL";
    private static final String INSTALL_ID_MACRO = "install id";
    private static final String RECRUITMENT_MACRO = "recruitment";
    private static final String QEEP_APP_NAME_MACRO = "qeep app name";
    private static final String USER_AGENT_MACRO = "user agent";
    private static final String REFERRER_MACRO = "referrer";
    private static final String ADVERTISING_ID_MACRO = "advertising id";
    private static final String DEBUG_DEVICE_IDS_MACRO = "debug device ids";
    private static final String DEVICE_ID_MACRO = "device id";
    private static final String QEEP_UID_MACRO = "qeep uid";
    private static final String EVENT_MACRO = "event";
    /**
     * Registry key caching the server's answer about the advertising id as the string "true" or
     * "false".
     */
    private static final String REGISTRY_IS_DEVICE_KNOWN = "tagManager.isDeviceKnown";

    /**
     * Null until notifyContainerOpened stores it; notifyEvent uses null to decide whether to defer
     * an event instead of pushing it.
     */
    private Container container;


    /**
     * Deferred-event flags set by notifyEvent while no container exists and cleared in
     * notifyContainerOpened after the matching push.
     */
    private boolean installTrackerToBeFired;
    private boolean registrationTrackerToBeFired;
    /**
     * Set only when the container's debug device list contains this device id; it enables the
     * extra info logging and is not reset afterwards.
     */
    private boolean isDebugDevice;

    private GoogleTagEventHandler(){}

    public static GoogleTagEventHandler get() {
        if (instance == null) {
            instance = new GoogleTagEventHandler();
        }
        return instance;
    }

    /**
     * Synchronized together with notifyEvent, so a deferred flag cannot be set between being
     * checked here and being cleared.
     */
    public synchronized void notifyContainerOpened(Container container, Context context, String advertisingId) {
        try {
            container.registerFunctionCallTagCallback(CALLBACK_FUNCTION_NAME, new CustomTagCallback());
            this.container = container;

            String debugDevices = container.getString(DEBUG_DEVICE_IDS_MACRO);
            String deviceId     = container.getString(DEVICE_ID_MACRO);

            // contains is a substring test on the whole list string, so the device id matches
            // wherever it appears in it; both values must be non-empty.
            if((debugDevices != null && !debugDevices.equals("")) && (deviceId != null && !deviceId.equals("")) && debugDevices.contains(deviceId)) {
                isDebugDevice = true;
            }

            Registry r = getRegistry(context);

            if (r.get(REGISTRY_IS_DEVICE_KNOWN, "") == "") {
                // The stored value is "true" only when the server call returns true; a false
                // result or an exception stores "false".
                r.set(REGISTRY_IS_DEVICE_KNOWN, String.valueOf(!notifyServerAboutAdvertisingId(advertisingId)));
            }

            // The fallback "true" is used only if no value is stored under the key.
            pushCustomData(context, advertisingId, r.get(REGISTRY_IS_DEVICE_KNOWN, "true"));

            // Deferred events are replayed after pushCustomData, so the data layer already holds
            // app name, install id and advertising id when the event arrives.
            if (installTrackerToBeFired) {
                pushEventData(context, EventType.APP_INSTALL);
                installTrackerToBeFired = false;
            }

            if (registrationTrackerToBeFired) {
                pushEventData(context, EventType.APP_REGISTRATION);
                registrationTrackerToBeFired = false;
            }
        }
        catch (Exception e) {
            // Any exception above skips the remaining steps, including deferred pushes, and leaves
            // their flags set.
            LOGGER.error(LogTag.GOOGLETAG, "cannot open google tag container", e);
            Tools.sendException("cannot open google tag container", e, "");
        }
    }

    /**
     * Pushes at once when a container exists; otherwise only remembers the event type, so repeated
     * calls before opening collapse into one deferred push.
     */
    public synchronized void notifyEvent(Context context, EventType eventType) {
        try {
            if (container == null) {
                if (eventType == EventType.APP_INSTALL) {
                    installTrackerToBeFired = true;
                }
                else if (eventType == EventType.APP_REGISTRATION) {
                    registrationTrackerToBeFired = true;
                }
            }
            else {
                pushEventData(context, eventType);
            }
        }
        catch (Exception e) {
            LOGGER.error(LogTag.GOOGLETAG, "cannot notify custom event", e);
            Tools.sendException("cannot notify custom event", e, "");
        }

    }

    /**
     * Pushes four separate key/value entries; the install id comes from Tools.getUUID on each
     * call.
     */
    private void pushCustomData(Context context, String advertisingId, String isDeviceKnown) {
        DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
        dataLayer.push(QEEP_APP_NAME_MACRO, Tools.getQeepAppName(context));
        dataLayer.push(INSTALL_ID_MACRO, Tools.getUUID());
        dataLayer.push(ADVERTISING_ID_MACRO, advertisingId);
        dataLayer.push(IS_DEVICE_KNOWN, isDeviceKnown);
    }

    /**
     * Initialises the Registry with the given context when no instance exists yet, then returns
     * it.
     */
    private Registry getRegistry(Context context) {
        Registry r = Registry.get();
        if (r == null) {
            Registry.init(context);
            r = Registry.get();
        }
        return r;
    }

    private void pushEventData(Context context, EventType eventType) {
        Registry r = getRegistry(context);
        // An absent recruitment gives an empty string, so the key becomes "-APP_INSTALL";
        // recruitment "abc" gives "ABC-APP_INSTALL".
        String recruitment = r.get(RECRUITMENT_MACRO, "").toUpperCase();
        String key = recruitment + "-" + eventType.name();
        // Each event fires at most once per recruitment value; a changed recruitment lets the same
        // event fire again.
        boolean isAlreadyPushed = r.getBoolean(key, false);
        if(!isAlreadyPushed) {
            if (isDebugDevice) LOGGER.info(LogTag.GOOGLETAG, "push recruitment " + recruitment + " on " + eventType.name());
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            // mapOf takes alternating keys and values, giving {event, recruitment}; one more entry
            // is added depending on the event type.
            Map<String, Object> map = DataLayer.mapOf(EVENT_MACRO, eventType.name(), RECRUITMENT_MACRO, recruitment);
            if (eventType == EventType.APP_INSTALL) {
                // transmit referrer if event is install event
                map.put(REFERRER_MACRO, r.get("androidReferrer", ""));
            }
            else if (eventType == EventType.APP_REGISTRATION) {
                // transmit qeep uid
                map.put(QEEP_UID_MACRO, r.get("uid", ""));
            }
            dataLayer.push(map);
            // Marked as pushed only after push returned, so an exception before this point leaves
            // the flag unset and a later call tries again.
            r.set(key, true);
        }
        else {
            if (isDebugDevice) LOGGER.info(LogTag.GOOGLETAG, "recruitment " + recruitment + " is already fired on " + eventType.name());
        }
    }

    /**
     * Handles the container's function-call tag; the work ends in a blocking HTTP request, so
     * calls on the main thread are moved to a new thread.
     */
    private class CustomTagCallback implements Container.FunctionCallTagCallback {
        @Override
        public void execute(final String tagName, final Map<String, Object> parameters) {
            if (Tools.isMainThread()) {
                // do processing in new thread
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processCallback(tagName, parameters);
                    }
                });
                t.start();
            }
            else {
                processCallback(tagName, parameters);
            }

        }
    }

    /**
     * Builds the callback URL from the URL parameter: every other parameter name is a placeholder
     * replaced in the URL by its encoded value. A value "#referrer=name" is looked up as name=...
     * in the install referrer instead, falling back to the "<placeholder>-DEFAULT" parameter, then
     * to an empty string.
     */
    final void processCallback(String tagName, Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            if(isDebugDevice) LOGGER.info(LogTag.GOOGLETAG, "no parameter in URLCALLBACK function name");
            return;
        }
        Registry r = Registry.get();
        String referrer = r.get("androidReferrer", "");
        String url = (String) parameters.get(FUNCTION_ARGUMENT_KEY_URL);

        if (isDebugDevice) LOGGER.info(LogTag.GOOGLETAG, "url is " + url + "\nreferrer is " + referrer);

        if (url != null ) {
            // a referrer without '&' is still URL-encoded
            if(!referrer.contains("&")) {

                try {
                    // On a decoding error the raw referrer is kept and used as is.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                }
                catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    LOGGER.error(LogTag.GOOGLETAG, "couldn't decode referrer", e);
                }
            }

            for (String placeholder : parameters.keySet()) {
                if(FUNCTION_ARGUMENT_KEY_URL.equals(placeholder) || placeholder.contains("-DEFAULT")) {
                    // skip the url itself and default values
                    continue;
                }
                // Non-referrer values are encoded and inserted literally.
                String key = (String)parameters.get(placeholder);
                String encodedParameter;

                if(key.startsWith("#referrer=")) {
                    String simpleKey = key.replace("#referrer=", "");
                    // Example: key "#referrer=utm_source" with referrer
                    // "utm_source=ads&utm_medium=cpc" yields "ads"; the '&' appended to the
                    // referrer lets the lazy group also end at the last pair.
                    Pattern p = Pattern.compile("(?:^|&)" + simpleKey + "=(.*?)&");
                    Matcher m = p.matcher(referrer + "&");
                    if (m.find()) {
                        String value = m.group(1);
                        encodedParameter = encodeValue(value);
                    }
                    else {
                        // Default values live under the placeholder name plus "-DEFAULT", the same
                        // keys the loop skips.
                        String defaultParameterValue = (String)parameters.get(placeholder + "-DEFAULT");
                        if (defaultParameterValue != null) {
                            encodedParameter = encodeValue(defaultParameterValue);
                        }
                        else {
                            encodedParameter = "";
                            if (isDebugDevice) {
                                LOGGER.info(LogTag.GOOGLETAG, "no referrer value found and no default defined, sending empty for placeholder " + placeholder);
                            }
                        }
                    }
                }
                else {
                    encodedParameter = encodeValue(key);
                }

                // String.replace swaps every occurrence: URL "x?s=SRC" with placeholder "SRC" and
                // value "a b" becomes "x?s=a+b".
                url = url.replace(placeholder, encodedParameter);
            }

            // A null response means the URI could not be parsed or the request failed; both are
            // only logged.
            HttpResponse response = runHTTPClient(url);

            LOGGER.info(LogTag.GOOGLETAG, "callback status=" +  (response == null ? "response is null": response.getStatusLine()));
        }
    }

    /**
     * Creates a fresh client per call, allows circular redirects and sets a 20000 ms connect
     * timeout before executing, then shuts the connection manager down once the response is back.
     */
    private HttpResponse runHTTPClient(String callBackUrl) {
        HttpResponse response = null;

        try {
            URI url = new URI(callBackUrl);
            if (isDebugDevice) LOGGER.info(LogTag.GOOGLETAG, "callBackUrl: " + callBackUrl);
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
            HttpGet get = new HttpGet();
            get.setURI(url);
            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            response = httpClient.execute(get);
            httpClient.getConnectionManager().shutdown();
        }
        catch (IOException e) {
            LOGGER.error(LogTag.GOOGLETAG, "", e);
        }
        catch (Exception e) {
            LOGGER.error(LogTag.GOOGLETAG, "couldn't call install tracker", e);
        }

        return response;
    }

    /**
     * Form-encodes with UTF-8, turning spaces into '+'; if the charset is unsupported the value is
     * returned unencoded.
     */
    private String encodeValue(String value){
        String encodedParameter = value;
        try {
            encodedParameter = URLEncoder.encode(encodedParameter, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            LOGGER.error(LogTag.GOOGLETAG, "couldn't encode input value", e);
        }
        return encodedParameter;
    }

    /**
     * The result is the inverse of the server answer: true unless notifyAdvertisingId returned
     * true, including when it throws.
     */
    private boolean notifyServerAboutAdvertisingId(String advertisingId) {
        boolean deviceUnknown = true;
        RestApiClient api = RestApiClient.get();
        try {
            boolean result = api.notifyAdvertisingId(advertisingId);
            if (result) {
                deviceUnknown = false;
            }
        }
        catch (Exception e) {
            LOGGER.error("error during advertising id check: " + deviceUnknown + ", ex: " + e, e);
        }

        return deviceUnknown;
    }
}
