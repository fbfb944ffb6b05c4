/*
 * Sends this device's advertising id to the server over plain HTTP, with the stored uid and key as
 * query parameters, and reports whether the server accepted it. The host and port come from the
 * Registry keys config.host and config.httpPort, and every parameter value is URL-encoded by enc
 * before it goes into the GET URL. Connection and read timeouts are each 10 seconds.
 */
package com.teltetia.qeep.client.android.rest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;

/**
 * Plain HTTP calls to the server's httpHandler.
 */
public class RestApiClient {

	private static final Logger LOGGER = new Logger(RestApiClient.class);
	private static final RestApiClient INSTANCE = new RestApiClient();

	public static RestApiClient get() {
		return INSTANCE;
	}

	/**
	 * Tells the server the advertising id of this device for the stored user.
	 *
	 * @return true when the server took it; a null id is not sent
	 */
	public boolean notifyAdvertisingId(String advertisingId) throws Exception {
		if (advertisingId == null) {
			return false;
		}
		Registry r = Registry.get();
		String url = "http://" + r.get("config.host", null) + ":" + r.get("config.httpPort", null)
				+ "/Joca-JCL-Handler/httpHandler/advertisingId.do?uid=" + enc(r.get("uid", ""))
				+ "&key=" + enc(r.get("key", "")) + "&advertisingId=" + enc(advertisingId);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Any status other than 200 gives false, with the code logged; I/O failures are not
			// caught here and reach the caller.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOGGER.info("advertising id refused: " + con.getResponseCode());
				return false;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line = in.readLine();
			in.close();
			// Only the first line of the body counts, trimmed: "OK\n" or " OK " gives true, while
			// "OK, queued" or an empty body gives false.
			return line != null && "OK".equals(line.trim());
		} finally {
			// Runs on every path, including the early false and any exception thrown after the
			// connection was opened.
			con.disconnect();
		}
	}

	private static String enc(String value) throws Exception {
		// A null value is encoded as an empty string. UTF-8 form encoding turns "a b&c" into
		// "a+b%26c".
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
