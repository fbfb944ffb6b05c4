/*
 * Sends the advertising id to the server through the REST client and wraps the outcome in a
 * ConnectionResult. Any exception is logged at info level and turned into a failed result, so
 * callers never see it thrown.
 */
package com.teltetia.qeep.client.android.lib.tracker;

import com.teltetia.qeep.client.android.lib.network.ConnectionResult;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.rest.RestApiClient;

/**
 * Registers the device's advertising id with the server.
 */
public class AdHandler {

	private static final Logger LOGGER = new Logger(AdHandler.class);
	/**
	 * The single shared instance that get() hands out.
	 */
	private static final AdHandler INSTANCE = new AdHandler();

	public static AdHandler get() {
		return INSTANCE;
	}

	public ConnectionResult tryRegistration(String advertisingId) {
		try {
			return new ConnectionResult(RestApiClient.get().notifyAdvertisingId(advertisingId));
		} catch (Exception e) {
			LOGGER.info("advertising id not registered: " + e);
			return new ConnectionResult(false);
		}
	}
}
