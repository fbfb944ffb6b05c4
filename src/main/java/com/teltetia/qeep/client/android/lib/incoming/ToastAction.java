/*
 * Shows popup text on the activity only while it reports itself active, and picks the kind of
 * popup from the requested duration in milliseconds.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import android.widget.Toast;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.utils.Tools;

public class ToastAction implements IncomingAction {
	
	private final AbstractQeepActivity context;
	private final String popUpText;
	private final int duration;

	public ToastAction(AbstractQeepActivity context, final String popUpText, final int duration) {
		this.context = context;
		this.popUpText = popUpText;
		this.duration = duration;
	}

	@Override
	public void act() {
			if(context.isActive()) {
				// Durations up to 2000 use the short toast and 2001 to 3500 use the long one.
				// Longer values, such as 5000, go to the extended popup with the raw duration.
				// Zero and negative values also get the short toast.
				if(duration<=2000) {
					Tools.popup(context, popUpText, Toast.LENGTH_SHORT, true);
				} else if (duration>2000 && duration<=3500){
					Tools.popup(context, popUpText, Toast.LENGTH_LONG, true);
				} else {
					Tools.popupDurationExtended(context, popUpText, duration);
				}
			}
	}
}
