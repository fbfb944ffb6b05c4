/*
 * Singleton over a private SharedPreferences file named "registry" that stores every value as a
 * string. Booleans and longs are written with String.valueOf and parsed back when read. set
 * records the key in a pending set, while setFromLobby writes the value without recording it.
 * commitToLobby sends the current value of each recorded key to the ConnectionService and then
 * clears the set. get() returns null until init or get(Context) has run.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's persisted settings: client values (uid, key, config.*, ...) and the settings the
 * server sends. Values are strings and survive restarts.
 */
public class Registry {
	private static final String PREFS = "registry";
	private static final String DEFAULT_STARTPATH = "/im/qeepMain";
	/**
	 * Set once by init under the class lock; get() reads it without taking the lock.
	 */
	private static Registry instance;

	private final SharedPreferences prefs;
	/** Keys the app set since the last commitToLobby; the settings the server sent are not among them. */
	private final Set<String> changed = ConcurrentHashMap.newKeySet();

	private Registry(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Creates the registry once; later calls keep it. */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new Registry(context);
		}
	}

	/** The registry, or null before {@link #init(Context)}. */
	public static Registry get() {
		return instance;
	}

	/**
	 * Initialises the registry on first use, so callers that pass a context never receive null.
	 */
	public static Registry get(Context context) {
		init(context);
		return instance;
	}

	/** The stored value, or {@code def} itself when the key is absent. */
	public String get(String key, String def) {
		String value = prefs.getString(key, null);
		return value == null ? def : value;
	}

	public boolean getBoolean(String key, boolean def) {
		String value = prefs.getString(key, null);
		// Any stored text other than "true", ignoring case, parses as false; for example "yes"
		// gives false, not def.
		return value == null ? def : Boolean.parseBoolean(value);
	}

	/** Stores the value; null removes the key. */
	public void set(String key, String value) {
		setFromLobby(key, value);
		// The key is recorded even when the value is null, so commitToLobby later sends it with
		// its fallback value.
		changed.add(key);
	}

	/** Stores a setting the server (the lobby) sent, which commitToLobby does not send back. */
	public void setFromLobby(String key, String value) {
		if (value == null) {
			// apply writes to disk asynchronously, but get sees the new value at once.
			prefs.edit().remove(key).apply();
		} else {
			prefs.edit().putString(key, value).apply();
		}
	}

	public void set(String key, boolean value) {
		set(key, String.valueOf(value));
	}

	public void set(String key, long value) {
		set(key, String.valueOf(value));
	}

	/** The page the app opens after login: the server's "startpath" setting. */
	public String getStartpath() {
		// Falls back to "/im/qeepMain" when the server has not sent a startpath.
		return get("startpath", DEFAULT_STARTPATH);
	}

	/** Writes pending changes through at once and sends the settings the app changed to the server (the lobby). */
	public void commitToLobby() {
		prefs.edit().commit();
		Map<String, String> settings = new HashMap<String, String>();
		for (String key : changed) {
			// Values are read at send time, so if one key was set several times, only its last
			// value is sent.
			settings.put(key, get(key, ""));
		}
		// The set is cleared before sending, so if there is no ConnectionService yet, these
		// settings are dropped and not sent later.
		changed.clear();
		if (ConnectionService.get() != null) {
			ConnectionService.get().sendSettings(settings);
		}
	}
}
