/*
 * Computes an MD5 sum by delegating to WidgetDataFetcher.getMD5Hash, and passes its
 * NoSuchAlgorithmException on to the caller.
 */
package com.teltetia.qeep.client.android.lib.utils;

import java.security.NoSuchAlgorithmException;

import com.teltetia.qeep.client.android.widget.WidgetDataFetcher;

public class Md5Sum {

	/** MD5 of the text as 32 uppercase hex digits. */
	public static String computeSum(String text) throws NoSuchAlgorithmException {
		return WidgetDataFetcher.getMD5Hash(text);
	}
}
