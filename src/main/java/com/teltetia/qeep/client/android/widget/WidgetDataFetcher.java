/*
 * Fetches an inbox summary for the widget and turns the XML reply into a WidgetData. searchRequest
 * builds a GET URL from the registry host and port, the caller's query, an optional hash of uid
 * and key, and the last-check time, then sends it with 10-second timeouts. parse reads the status
 * text and link, the no-new-messages flag, up to data.messages.length WidgetMessage entries and a
 * paging token. While parsing, it downloads each message icon through loadBitmap. The last-check
 * time is shared with ConnectionService whenever one exists.
 */
package com.teltetia.qeep.client.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WidgetDataFetcher {

    private static final Logger LOGGER = new Logger(WidgetDataFetcher.class);

    /**
     * Epoch milliseconds sent as the ts parameter; it starts at zero, so the first request without
     * a ConnectionService asks from the epoch.
     */
    private long lastCheckedTs;

    /**
     * Result of the latest search; getWidgetData resets it to an empty WidgetData before every
     * search.
     */
    private WidgetData data;

    /**
     * Only its relation to 1.0 matters: loadBitmap picks one of three decoding paths from it.
     */
    private double scaleFactor;

    protected WidgetDataFetcher(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * get the inboxInfo data, or null if the request failed
     */
    public WidgetData getWidgetData(String parameters) {

        LOGGER.debug("getWidgetData with parameters: " + parameters);
        data = new WidgetData();

        try {
            data = searchRequest(parameters);
        } catch (Exception ex) {
            LOGGER.error("exception during search, " + ex.getMessage(), ex);
            return null;
        }

        return data;
    }

    /**
     * search for qms
     */
    private WidgetData searchRequest(String query) throws URISyntaxException {

        String host = Registry.get().get("config.host", null);
        int port = Integer.parseInt(Registry.get().get("config.httpPort", null));
        String searchUrl = "";

        // Hosts starting with "jcs." get HTTPS on the default port and the configured port is
        // ignored; every other host gets plain HTTP with the port.
        if (host.startsWith("jcs.")) {
            searchUrl = "https://" + host + "/Joca-JCL-Handler/httpHandler/getInboxInfo.do" + "?";
        } else {
            searchUrl = "http://" + host + ":" + port + "/Joca-JCL-Handler/httpHandler/getInboxInfo.do" + "?";
        }

        // The query is appended raw after "?", so it must carry no leading "?" and no characters
        // the URI constructor rejects, or a URISyntaxException ends the search.
        searchUrl += query;

        String key = Registry.get().get("key", null);
        if (key != null) {
            try {
                // The p parameter is sent only when a key is stored; if MD5 is unavailable, the
                // error is logged and the request goes out without p.
                searchUrl += "&p=" + getMD5Hash(Registry.get().get("uid", null) + "_" + key);

            } catch (NoSuchAlgorithmException e) {
                LOGGER.error("exception during search, " + e.getMessage(), e);
            }
        }

        searchUrl += "&ts=";

        // Locale.US keeps day and month names in English whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        // The previous check time is read before the new one is stored, and it is stored before
        // the request is sent, so even a request that fails moves the next window forward.
        String lastcheck = format.format(new Date(getLastCheckedTs()));
        setLastCheckedTs(System.currentTimeMillis());
        LOGGER.info("checking for new qms since " + lastcheck + "...");
        // Encoding turns the spaces, commas, colons and plus sign of the formatted time into
        // URL-safe form, so the URI constructor accepts it.
        URI uri = new URI(searchUrl + URLEncoder.encode(lastcheck));
        LOGGER.debug("url for checking new qms: " + uri.toString());
        HttpResponse response;
        try {

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
            HttpConnectionParams.setSoTimeout(params, 10 * 1000);
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpClient client = new DefaultHttpClient(params);

            HttpGet method = new HttpGet();
            method.setURI(uri);
            response = client.execute(method);
            // Only a 200 body is parsed; any other status leaves data as it was.
            if (response.getStatusLine().getStatusCode() == 200) {
                data = parse(response.getEntity().getContent());
            }
            client.getConnectionManager().shutdown();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
        return data;

    }

    /**
     * Parses the response stream.
     */
    protected WidgetData parse(InputStream response) {
        NodeList messages;
        WidgetData data = new WidgetData();

        LOGGER.debug("Parsing...");

        try {
            Document doc = null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Where the parser supports this feature, documents that contain a DOCTYPE are
                // rejected; otherwise parsing goes ahead without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(response);

            if (doc.getDocumentElement().getNodeName().equals("error")) {
                data = null;
            } else {
                // Only the first statusInfo element is read, and its uid is only logged.
                Node status = doc.getElementsByTagName("statusInfo").item(0);
                if (status.getNodeType() == Node.ELEMENT_NODE) {

                    Element elementStatus = (Element) status;

                    Element uid = (Element) elementStatus.getElementsByTagName("uid").item(0);
                    NodeList elements = uid.getChildNodes();
                    LOGGER.debug("uid : " + (elements.item(0)).getNodeValue());

                    // <statusText>
                    NodeList statusTexts = elementStatus.getElementsByTagName("statusText");
                    // A missing statusText gives an empty message, while a missing statusLink
                    // leaves statusMessageUrl at its default.
                    if (statusTexts != null && 0 < statusTexts.getLength()) {
                        Element statusText = (Element) statusTexts.item(0);
                        NodeList textList = statusText.getChildNodes();
                        LOGGER.debug("statusText : " + (textList.item(0)).getNodeValue());
                        data.statusMessage = ((textList.item(0)).getNodeValue());
                    } else {
                        data.statusMessage = "";
                    }

                    NodeList statusLinks = elementStatus.getElementsByTagName("statusLink");
                    if (statusLinks != null && 0 < statusLinks.getLength()) {
                        Element statusLink = (Element) statusLinks.item(0);
                        NodeList textList = statusLink.getChildNodes();
                        LOGGER.debug("statusLink : " + (textList.item(0)).getNodeValue());
                        data.statusMessageUrl = ((textList.item(0)).getNodeValue());
                    }

                }

                NodeList nodeList = doc.getElementsByTagName("noNewMessages");
                // The mere presence of the element sets the flag; its content is ignored.
                if (nodeList.getLength() > 0) {
                    data.noNewMessages = true;
                } else {
                    data.noNewMessages = false;
                }

                messages = doc.getElementsByTagName("message");
                // Bounded by both the XML count and the fixed array: with 7 messages and an array
                // of 5, only the first 5 are kept, and a slot whose node is not an element keeps
                // its default.
                for (int i = 0; i < messages.getLength() && i < data.messages.length; i++) {
                    WidgetMessage msg = new WidgetMessage();
                    Node message = messages.item(i);
                    if (message.getNodeType() == Node.ELEMENT_NODE) {

                        Element element = (Element) message;

                        // Each field is the first child of the first matching tag. An absent or
                        // empty tag throws, which the outer catch turns into returning the
                        // messages parsed so far.
                        Element id = (Element) element.getElementsByTagName("id").item(0);
                        NodeList elements = id.getChildNodes();
                        LOGGER.debug("id : " + (elements.item(0)).getNodeValue());
                        msg.messageID = Long.parseLong((elements.item(0)).getNodeValue());

                        Element sender = (Element) element.getElementsByTagName("senderName").item(0);
                        NodeList elements2 = sender.getChildNodes();
                        LOGGER.debug("senderName : " + (elements2.item(0)).getNodeValue());
                        msg.messageAuthor = ((elements2.item(0))).getNodeValue();

                        Element text = (Element) element.getElementsByTagName("text").item(0);
                        elements2 = text.getChildNodes();
                        LOGGER.debug("text : " + (elements2.item(0)).getNodeValue());
                        msg.messageHeadline = ((elements2.item(0))).getNodeValue();

                        Element link = (Element) element.getElementsByTagName("link").item(0);
                        elements2 = link.getChildNodes();
                        LOGGER.debug("link : " + (elements2.item(0)).getNodeValue());
                        msg.messageLink = ((elements2.item(0))).getNodeValue();

                        Element icon = (Element) element.getElementsByTagName("icon").item(0);
                        elements2 = icon.getChildNodes();
                        LOGGER.debug("icon : " + (elements2.item(0)).getNodeValue());
                        // The icon value is a URL that is downloaded synchronously here, so every
                        // message costs one more HTTP request.
                        msg.image = loadBitmap(((elements2.item(0))).getNodeValue());

                        Element iconLink = (Element) element.getElementsByTagName("iconLink").item(0);
                        elements2 = iconLink.getChildNodes();
                        LOGGER.debug("iconLink : " + (elements2.item(0)).getNodeValue());
                        msg.imageLink = ((elements2.item(0))).getNodeValue();

                        Element unread = (Element) element.getElementsByTagName("unread").item(0);
                        elements2 = unread.getChildNodes();
                        LOGGER.debug("unread : " + (elements2.item(0)).getNodeValue());
                        // Anything other than "true", in any case, reads as false.
                        msg.isMessageUnread = Boolean.parseBoolean(((elements2.item(0))).getNodeValue());

                        Element date = (Element) element.getElementsByTagName("date").item(0);
                        elements2 = date.getChildNodes();
                        LOGGER.debug("date : " + (elements2.item(0)).getNodeValue());

                        // formatDate returns null when the date cannot be parsed, so messageDate
                        // may be null.
                        msg.messageDate = formatDate((elements2.item(0)).getNodeValue());

                        data.messages[i] = msg;
                    }
                }

                applyPagingToken(data, doc);
            }
        } catch (Exception e) {
            LOGGER.error("error while parsing:" + e.toString(), e);
        }

        return data;
    }

    /**
     * Builds the token from the direct children of the first statusInfo named a, b, oa or ob, in
     * document order and with values not encoded; for example, <a>3</a><b>10</b> gives
     * "&a=3&b=10". The leading "&" lets the token be appended to a query, and other children are
     * skipped.
     */
    private static void applyPagingToken(WidgetData data, Document doc) {
        Node status = doc.getElementsByTagName("statusInfo").item(0);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < status.getChildNodes().getLength(); i++) {
            Node pageTag = status.getChildNodes().item(i);

            if (pageTag.getNodeName().equals("a")) {
                buffer.append("&").append("a=");
                buffer.append(pageTag.getFirstChild().getNodeValue());
            } else if (pageTag.getNodeName().equals("b")) {
                buffer.append("&").append("b=");
                buffer.append(pageTag.getFirstChild().getNodeValue());
            } else if (pageTag.getNodeName().equals("oa")) {
                buffer.append("&").append("oa=");
                buffer.append(pageTag.getFirstChild().getNodeValue());
            } else if (pageTag.getNodeName().equals("ob")) {
                buffer.append("&").append("ob=");
                buffer.append(pageTag.getFirstChild().getNodeValue());
            }
        }
        data.pagingToken = buffer.toString();
    }

    /**
     * Parses the server date in US format with a zone name and reprints it in the device's default
     * time zone as day.month plus a 24-hour time, for example "05.03. - 14:07". Returns null when
     * parsing fails.
     */
    private static String formatDate(String date) {
        Date parsedDate = null;
        SimpleDateFormat dateFormat;
        String formatedDate = null;
        try {
            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss zzz", Locale.US);
            parsedDate = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("dd.MM. - HH:mm");
            formatedDate = dateFormat.format(parsedDate);
        } catch (ParseException e) {
            LOGGER.error("exception during date format, " + e.getMessage(), e);
        }
        return formatedDate;
    }

    /**
     * Keeps the later of the local value and the service's notification time, so a newer
     * notification moves the window forward.
     */
    public long getLastCheckedTs() {
        if (ConnectionService.get() != null) {
            if (ConnectionService.get().getNotificationTimeStamp() > lastCheckedTs) {
                lastCheckedTs = ConnectionService.get().getNotificationTimeStamp();
            }
        }

        return lastCheckedTs;
    }

    /**
     * Writes the value to both places, so later reads agree.
     */
    public void setLastCheckedTs(long lastCheckedTs) {
        if (ConnectionService.get() != null) {
            ConnectionService.get().setNotificationTimeStamp(lastCheckedTs);
        }
        this.lastCheckedTs = lastCheckedTs;
    }

    /**
     * Returns null on a non-200 status or on any exception; the stream is closed in finally
     * whatever happens.
     */
    private Bitmap loadBitmap(String link) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = null;

        InputStream inputStream = null;
        try {
            options = new BitmapFactory.Options();

            LOGGER.debug("scaling with scaleFactor " + scaleFactor);

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(link);

            HttpResponse httpResponse;

            httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                inputStream = httpResponse.getEntity().getContent();

                if (scaleFactor == 1.0D) { // mdpi
                    // Decoding the source as 240 dpi for a 160 dpi target shrinks it to two
                    // thirds, so a 66-pixel icon becomes 44 pixels.
                    options.inDensity = 240;
                    options.inTargetDensity = 160;
                    options.inScaled = true;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                } else if (scaleFactor > 1.0) { // > than mdpi - don't scale
                    bitmap = BitmapFactory.decodeStream(inputStream, null, null);

                } else if (scaleFactor < 1.0) { // < than mdpi - scale the bitmap down
                    bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                    // Forces 22x22 whatever the source size, so non-square icons are distorted.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 22, 22, true);
                }
                LOGGER.debug("width is " + bitmap.getWidth());
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception ex) {
            LOGGER.error("exception during image processing, " + ex.getMessage(), ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LOGGER.error("exception during image processing, " + ex.getMessage(), ex);
                }
            }
        }

        return bitmap;
    }

    /**
     * Uses the platform default charset for the bytes. Signum 1 keeps the digest non-negative, and
     * %032X pads it to 32 uppercase hex digits, so leading zero bytes survive: a digest starting
     * 0x0A prints as "0A…".
     */
    public static String getMD5Hash(String input) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] bytes = input.getBytes();
        md5.update(bytes, 0, bytes.length);
        BigInteger hash = new BigInteger(1, md5.digest());
        return String.format("%1$032X", hash);
    }
}
