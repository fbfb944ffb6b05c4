/*
 * Application-wide singleton created once by init; it keeps the application context rather than
 * the context passed in, so no activity is held.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;

/**
 * Holds the application context for photo and gallery handling.
 */
public class MediaGallery {

	private static MediaGallery instance;

	private final Context context;

	private MediaGallery(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new MediaGallery(context);
		}
	}
}
