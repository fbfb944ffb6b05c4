/*
 * Thread that, once started, reads each enabled provider's last known location and registers
 * itself for updates on that provider. The newest last-known fix is passed to the activity after
 * the loop, and every later update is forwarded to activity.onLocationChanged.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

/**
 * Hands the newest known location and each later update to the activity; quiet where there is
 * no provider or permission.
 */
public class LocationSender extends Thread implements LocationListener {

	private static final Logger LOGGER = new Logger(LocationSender.class);

	private final AbstractQeepActivity activity;

	public LocationSender(AbstractQeepActivity activity) {
		super("LocationSender");
		this.activity = activity;
	}

	@Override
	public void run() {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				// The newest fix wins by time; for example, of fixes at times 1000 and 5000, the
				// one at 5000 is kept.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
				// Updates arrive at most every 60 s or 100 m, and their callbacks run on the main
				// looper because this thread has no looper of its own.
				lm.requestLocationUpdates(provider, 60 * 1000, 100, this, Looper.getMainLooper());
			}
		} catch (RuntimeException e) {
			// A RuntimeException, such as a SecurityException for a missing permission, ends the
			// scan; any best fix found before it is still delivered.
			LOGGER.debug("no location: " + e);
		}
		if (best != null) {
			activity.onLocationChanged(best);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		activity.onLocationChanged(location);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {}
	public void onProviderEnabled(String provider) {}
	public void onProviderDisabled(String provider) {}
}
