/*
 * Content provider whose openFile serves links from URIs whose last path segment is an encoded
 * page link. The link is decoded and checked against the prefixes recorded by storePrefix. It is
 * then served from a cache file named after the encoded link. A missing cache file is first
 * downloaded by fetch into a .part file, which is renamed into place when complete.
 * Server-relative links are resolved against config.host and config.httpPort from the Registry.
 * getType derives the MIME type from the link's extension, and the query, insert, delete and
 * update operations do nothing.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Serves the static resources of server pages (content://&lt;package&gt;/&lt;URL encoded twice&gt;,
 * written by JclRenderer) from the app cache dir, fetching each from the server once.
 */
public class LocalFileContentProvider extends ContentProvider {

	private static final Logger LOGGER = new Logger(LocalFileContentProvider.class);
	/**
	 * Path markers that identify static resources; storePrefix records everything up to and
	 * including each marker it finds.
	 */
	private static final String[] MARKERS = {"/static_res/", "/cssBridge.do"};
	/**
	 * A copy-on-write set, so the iteration in openFile is not disturbed when storePrefix adds
	 * entries from another thread.
	 */
	private static final Set<String> PREFIXES = new CopyOnWriteArraySet<String>();

	/** Remembers the part of a rewritten link up to its static marker; only such links are served. */
	public static void storePrefix(String url) {
		for (String marker : MARKERS) {
			int i = url.indexOf(marker);
			if (i >= 0) {
				// For "/a/static_res/img/x.png" the stored prefix is "/a/static_res/"; a link that
				// holds both markers stores two prefixes.
				PREFIXES.add(url.substring(0, i + marker.length()));
			}
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String url;
		try {
			// getLastPathSegment already decodes the segment once, and this decodes it a second
			// time, which matches links that were encoded twice.
			url = URLDecoder.decode(uri.getLastPathSegment(), "UTF-8");
		} catch (Exception e) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		// A link is served only if it starts with one of the stored prefixes; the loop keeps
		// scanning after a match.
		boolean known = false;
		for (String prefix : PREFIXES) {
			known |= url.startsWith(prefix);
		}
		if (!known) {
			throw new FileNotFoundException(url);
		}
		File file;
		try {
			// The cache file name is the link URL-encoded again, so the slashes and colons in it
			// cannot form subdirectories.
			file = new File(getContext().getCacheDir(), URLEncoder.encode(url, "UTF-8"));
			if (!file.exists()) {
				fetch(url.startsWith("/") ? "http://" + Registry.get().get("config.host", null) + ":"
						+ Registry.get().get("config.httpPort", null) + url : url, file);
			}
		} catch (IOException e) {
			LOGGER.error("cannot fetch " + url, e);
			throw new FileNotFoundException(url);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private static void fetch(String url, File file) throws IOException {
		// Downloading into a .part file and renaming it only at the end keeps a half-written
		// download from passing the exists() check in openFile.
		File part = new File(file.getPath() + ".part");
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[8192];
			// Copies the stream in 8 KiB blocks until read signals the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		// A failed rename raises an IOException, which openFile turns into a
		// FileNotFoundException.
		if (!part.renameTo(file)) {
			throw new IOException("cannot store " + file);
		}
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type comes from the extension of the decoded link; for example a link ending in
		// ".css" maps to text/css, and an unknown extension gives null.
		String name = Uri.decode(uri.getLastPathSegment());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up, because the prefixes live in static state.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
