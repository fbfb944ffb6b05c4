/*
 * Turns a pushed "toast" task into one toast action, using the base class helper for text and
 * duration.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Shows the pushed popupText for popupDuration ms. */
public class ToastTask extends IncomingTask {

	public ToastTask(AbstractQeepActivity qeepActivity, Map<String, String> params) {
		super(qeepActivity, params);
	}

	@Override
	public List<IncomingAction> getActions() {
		// Built from this task's own fields, so a missing popupDuration falls back to the 2000 ms
		// default.
		return Collections.singletonList(createToastAction(params, qeepActivity));
	}
}
