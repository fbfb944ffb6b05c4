package com.teltetia.qeep.client.android.lib.utils;

import android.app.Activity;

import com.facebook.AppLinkData;

import java.net.URLDecoder;

public class FacebookReferralFetcher  {
	static final Logger LOGGER = new Logger(FacebookReferralFetcher.class);

	/**
	 * This method ensures the deferred app link data is fetched only once in android installation's lifetime.
	 * 
	 * @param activity
	 */
	public void fetchOnce(Activity activity) {

		Registry reg = Registry.get();

		// Runs only while the flag is unset.
		if (!reg.getBoolean("facebookReferralFetch", false)) {
			// first time
			AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
				@Override
				public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
					LOGGER.debug(LogTag.FACEBOOK, "facebook: appLinkData=" + appLinkData);
					// The callback receives null when there is no deferred link.
					if(appLinkData!=null && appLinkData.getTargetUri()!=null){
						LOGGER.debug(LogTag.FACEBOOK, "appLinkData.getTargetUri=" + appLinkData.getTargetUri());
						setTokensFromReferrer(appLinkData.getTargetUri().toString());
					}
				}
			});
			// Set right after the request starts, not in the callback, so an empty or failed fetch
			// is never retried.
			reg.set("facebookReferralFetch", true);

		}
	}

	final void setTokensFromReferrer(final String referrerString) {
		try {
			String data;
			if (referrerString.contains("%")) {
				// Decodes only strings containing '%'. Decoding also turns '+' into a space.
				data = URLDecoder.decode(referrerString);
			} else {
				data = referrerString;
			}
			// Keeps the text between the first and second '?'. Without a '?', the index throws and
			// the catch below logs it. For example, "x?recruitment=abc&qeepertoken=t1" yields
			// recruitment "abc" and qeepertoken "t1".
			data = data.split("\\?")[1];
			String[] tokens = data.split("&");
			for (String token : tokens) {
				// This is a prefix match, so any key starting with "recruitment" is read. An empty
				// recruitment is stored as empty; a token without '=' throws and skips the rest.
				if (token.startsWith("recruitment")) {
					String[] parts = token.split("=", -1);
					final Registry reg = Registry.get();
					reg.set("recruitment", parts[1]);
					LOGGER.debug(LogTag.FACEBOOK, "setting recruitment " + parts[1]);
				}
				else if (token.startsWith("qeepertoken")) {
					String[] parts = token.split("=");
					final Registry reg = Registry.get();
					reg.set("qeepertoken", parts[1]);
				}
			}

		} catch (Exception e) {
			LOGGER.error(LogTag.FACEBOOK, "failed reading recruitment from referrer, " + e.getMessage(), e);
		}
	}
}
