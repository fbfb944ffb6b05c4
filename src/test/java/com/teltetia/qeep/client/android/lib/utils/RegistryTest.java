/*
 * Checks the Registry key-value store. Values set through the singleton must survive a second
 * init, and Config.apply must write the connection settings into it under config.* keys.
 */
package com.teltetia.qeep.client.android.lib.utils;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

	@Test
	public void valuesSurviveInitAndAbsentKeysAnswerTheDefaultItself() {
		Context app = RuntimeEnvironment.getApplication();
		Registry.init(app);
		Registry.get().set("uid", "42");
		Registry.get().set("firstTimeStart", true);
		// A second init on the same context must keep the values already set.
		Registry.init(app);
		assertEquals("42", Registry.get(app).get("uid", null));
		assertTrue(Registry.get().getBoolean("firstTimeStart", false));
		// A new String object, so assertSame proves that get hands back the passed default itself
		// and not an equal copy.
		String def = new String("");
		assertSame(def, Registry.get().get("noSuchKey", def));
		// Once null is set, get answers null.
		Registry.get().set("uid", (String) null);
		assertNull(Registry.get().get("uid", null));
	}

	@Test
	public void configFileValuesAndDefaultsReachTheRegistry() {
		Config.apply(RuntimeEnvironment.getApplication());
		assertEquals("127.0.0.1", Registry.get().get("config.host", null));
		assertEquals("8080", Registry.get().get("config.httpPort", null));
		// The https port is checked as well as host and http port, since all three must reach the
		// Registry.
		assertEquals("443", Registry.get().get("config.httpsPort", null));
	}
}
