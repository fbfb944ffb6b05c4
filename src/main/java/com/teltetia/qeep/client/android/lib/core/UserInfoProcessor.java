/*
 * Stores a chosen Google account name in the Registry and sends it to the server on a new thread;
 * only a successful send sets a second Registry flag to record it.
 */
package com.teltetia.qeep.client.android.lib.core;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;

/**
 * Records the Google account the user chose and tells the server with a reload of the current
 * page.
 */
public class UserInfoProcessor {

	private static final Logger LOGGER = new Logger(UserInfoProcessor.class);
	static final String KEY = "androidGoogleAccountName";

	private final String accountName;

	public UserInfoProcessor(AbstractQeepActivity activity, String accountName) {
		this.accountName = accountName;
	}

	public void process() {
		// A null account name means nothing is stored and nothing is sent.
		if (accountName == null) {
			return;
		}
		Registry.get().set(KEY, accountName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The Send flag stays unset when tellServer returns false, for example while no
				// page has been loaded yet.
				if (tellServer(KEY, accountName)) {
					Registry.get().set(KEY + "Send", true);
				}
			}
		}).start();
	}

	/**
	 * Reloads the current page with one more form field; false without a running connection.
	 * Not on the UI thread.
	 */
	public static boolean tellServer(String name, String value) {
		ConnectionService cs = ConnectionService.get();
		if (cs == null || cs.getCurrentRenderedData() == null || cs.getCurrentRenderedData().getUrl() == null) {
			LOGGER.info("not sent, no page: " + name);
			return false;
		}
		PostData postData = new PostData();
		postData.put(name, value);
		// Posts the field to the URL of the page now shown, so the server gets it with a reload of
		// that page; load's result is returned.
		return cs.load(cs.getCurrentRenderedData().getUrl(), null, null, false, false, postData, false);
	}
}
