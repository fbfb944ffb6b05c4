/*
 * Holds an activity and a vibration time, and hands both to QeepVibrator.vibrate when act() runs.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.QeepVibrator;

public class VibrationAction implements IncomingAction {

	private final AbstractQeepActivity context;
	private final long vibrationTime;

	public VibrationAction(AbstractQeepActivity context, long vibrationTime) {
		this.context = context;
		this.vibrationTime = vibrationTime;

	}

	@Override
	public void act() {
		QeepVibrator.vibrate(context,vibrationTime);
	}
}
