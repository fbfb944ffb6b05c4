/*
 * Singleton created by init from the application context. createCacheElem returns a file in the
 * app's external cache directory, creating the file when it is absent. It also makes the file
 * world-readable so that other apps it is shared with can open it.
 */
package com.teltetia.qeep.client.android.lib.utils;

import java.io.File;
import java.io.IOException;

import android.content.Context;

/**
 * Cache files on external storage, readable by the apps a file is shared with.
 */
public class LocalStorage {

	private static LocalStorage instance;

	private final Context context;

	private LocalStorage(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new LocalStorage(context);
		}
	}

	/**
	 * Returns null until init has run.
	 */
	public static LocalStorage get() {
		return instance;
	}

	public File createCacheElem(String name) throws IOException {
		File dir = context.getExternalCacheDir();
		// A null directory means external storage is unavailable, and this is reported as an
		// IOException.
		if (dir == null) {
			throw new IOException("no external cache directory");
		}
		File file = new File(dir, name);
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("cannot create " + file);
		}
		// Passing false for ownerOnly makes the file readable by everyone, not just the owner.
		file.setReadable(true, false);
		return file;
	}
}
