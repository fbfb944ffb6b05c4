/*
 * Base for tasks the server pushes: a subclass builds its action list from the pushed parameters,
 * and the receiver runs act on each action in list order. Shared helpers turn common parameters
 * into actions.
 */
package com.teltetia.qeep.client.android.lib.incoming;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;

import java.util.List;
import java.util.Map;

/**
 * A task the server pushes; its actions are run in order.
 */
public abstract class IncomingTask {

	/**
	 * Popup time in milliseconds, used when the parameters have no popupDuration.
	 */
	private static final int DEFAULT_POPUP_DURATION = 2000;

	protected final AbstractQeepActivity qeepActivity;
	protected final Map<String, String> params;

	public IncomingTask(AbstractQeepActivity qeepActivity, Map<String, String> params) {
		this.qeepActivity = qeepActivity;
		this.params = params;
	}

	/**
	 * Called once per received task; the list order is the order in which the actions run.
	 */
	public abstract List<IncomingAction> getActions();

	/**
	 * popupText may be absent, which gives a null text. A popupDuration such as "3500" gives 3500
	 * ms. A non-numeric duration throws NumberFormatException.
	 */
	IncomingAction createToastAction(Map<String, String> params, AbstractQeepActivity qeepActivity) {
		String duration = params.get(ParamKeys.popupDuration.name());
		return new ToastAction(qeepActivity, params.get(ParamKeys.popupText.name()),
				duration != null ? Integer.parseInt(duration) : DEFAULT_POPUP_DURATION);
	}
}
