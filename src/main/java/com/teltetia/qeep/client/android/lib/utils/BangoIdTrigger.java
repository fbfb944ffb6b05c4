package com.teltetia.qeep.client.android.lib.utils;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides a facility to trigger a bango.net request for bango.id cookie.
 */
public class BangoIdTrigger {

    private static final String URL_PATTERN = "http://bango.net/id/?bango=YOUR_BANGO_ID&register=n&p=#uid#";

    private static final String URL_PATTERN_TEST = "http://bango.net/id/?bango=YOUR_BANGO_TEST_ID&register=n&p=#uid#";

    /**
     * Id of the user.
     */
    String uid;

    /**
     * Shall test request be triggered?
     */
    boolean useTest;

    /**
     * User agent to be used during request.
     */
    String userAgent;

    /**
     * Repository fir error and debug messages.
     */
    final static Logger LOGGER = new Logger(BangoIdTrigger.class);


    /**
     * Constructor.
     * 
     * @param uid Id of the user.
     * @param useTest Shall test request be triggered?
     * @param userAgent User agent to be used during request.
     */
    public BangoIdTrigger(String uid, boolean useTest, String userAgent) {
        this.uid = uid;
        this.useTest = useTest;
        this.userAgent = userAgent;
    }


    /**
     * The actual trigger execution of the request which is executed in separate thread.
     */
    public void invoke() {
        // With a null uid no request is made and only an info line is logged.
        if (uid != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // Any failure, including a malformed uri or a network error, is only logged
                    // and never reaches the caller.
                    try {
                        // url
                        URI uri = new URI((useTest ? URL_PATTERN_TEST : URL_PATTERN).replace("#uid#", uid));

                        // call
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("fetching bango id from " + uri.toString());
                        }
                        HttpClient httpClient = new DefaultHttpClient();
                        // Lets the request follow redirects that return to an already visited
                        // location.
                        httpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
                        HttpGet httpGet = new HttpGet();
                        // The caller's user agent is sent instead of the client library's default.
                        httpGet.setHeader("User-Agent", userAgent);
                        httpGet.setURI(uri);
                        HttpResponse response = httpClient.execute(httpGet);

                        // log
                        LOGGER.info("triggering bango id request finished, status=" + response.getStatusLine()
                            .getReasonPhrase());
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception e) {
                        LOGGER.error("couldn't call bango for bango id, " + e.getMessage(), e);
                    }
                }
            };

            // start async
            Thread bangoThread = new Thread(runnable);
            bangoThread.start();
        } else {
            LOGGER.info("not running bango trigger as uid is null");
        }
    }
}
