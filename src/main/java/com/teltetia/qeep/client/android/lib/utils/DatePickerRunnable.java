/*
 * Rebuilds the date picker dialog on the caller's activity context, using the DATEPICKER_DIALOG
 * ordinal as the dialog id.
 */
package com.teltetia.qeep.client.android.lib.utils;

/**
 * Shows the date picker anew, so it starts from the current date picker data.
 */
class DatePickerRunnable implements Runnable {

	private final CallerJavaScriptInterface caller;

	DatePickerRunnable(CallerJavaScriptInterface caller) {
		this.caller = caller;
	}

	@Override
	public void run() {
		int id = DialogFactory.Type.DATEPICKER_DIALOG.ordinal();
		// Removing the dialog first drops the cached instance, so showDialog creates it again
		// instead of reusing the old one.
		caller.context.removeDialog(id);
		caller.context.showDialog(id);
	}
}
