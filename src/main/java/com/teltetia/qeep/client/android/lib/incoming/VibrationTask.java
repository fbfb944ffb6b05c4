/*
 * Turns a pushed "vibration" task into one vibration action, with a duration in milliseconds taken
 * from the vibrationTime parameter.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Vibrates for the pushed vibrationTime ms. */
public class VibrationTask extends IncomingTask {

	public VibrationTask(AbstractQeepActivity qeepActivity, Map<String, String> params) {
		super(qeepActivity, params);
	}

	@Override
	public List<IncomingAction> getActions() {
		// A missing or non-numeric vibrationTime makes Long.parseLong throw NumberFormatException
		// here, so getActions fails before any action runs.
		return Collections.<IncomingAction>singletonList(new VibrationAction(qeepActivity,
				Long.parseLong(params.get(ParamKeys.vibrationTime.name()))));
	}
}
