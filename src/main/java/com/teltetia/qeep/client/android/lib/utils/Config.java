/*
 * Loads optional overrides from the config.properties asset and copies server host and ports into
 * the Registry, using built-in defaults for missing keys or when the asset cannot be read. It can
 * also set the crash report URI and an initial recruitment value. apply is the only entry point
 * and initialises the Registry itself.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;

import org.acra.ACRA;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
	private static final String HOST = "app-server.example";
        private static final String PORT = "5190";
        private static final String HTTP_PORT = "80";
        private static final String HTTPS_PORT = "443";
	private static final String RECRUITMENT = "none";
	private static final Logger LOGGER = new Logger(Config.class);

	private Properties configs;

	/**
	 * An IOException, including a missing asset, leaves the properties empty so every key falls
	 * back to its default.
	 */
	private Config(Context context) {
		configs = new Properties();
		try {
			loadConfiguration(context);
		} catch (IOException e) {
			LOGGER.warn("couldn't load configuration, using defaults, " + e);
		}
	}


	public static void apply(Context context) {
		Config c = new Config(context);
		c.applyConfig(context);
	}

	private void loadConfiguration(Context context) throws IOException {
		InputStream is = null;
		try {
			is = context.getAssets().open("config.properties");
			configs.load(is);
		}
		finally {
			if (is != null) {
				is.close();
			}
		}
	}

	private void applyConfig(Context context) {
		Registry.init(context);
		Registry.get().set("config.host", configs.getProperty("host", HOST));
                Registry.get().set("config.port", configs.getProperty("port", PORT));
                Registry.get().set("config.httpPort", configs.getProperty("httpPort", HTTP_PORT));
                Registry.get().set("config.httpsPort", configs.getProperty("httpsPort", HTTPS_PORT));
		// Crash reports go to the configured URI; without one, to the formUri of the application's @ReportsCrashes.
		if (configs.getProperty("crashReportUri") != null) {
			ACRA.getConfig().setFormUri(configs.getProperty("crashReportUri"));
		}
		// A recruitment already in the Registry is not overwritten, and the value "none", whether
		// from the file or the default, is not stored.
		if (Registry.get().get("recruitment", null) == null && !"none".equals(configs.getProperty("recruitment", RECRUITMENT))) {
			Registry.get().set("recruitment", configs.getProperty("recruitment", RECRUITMENT));
		}

	}
}
