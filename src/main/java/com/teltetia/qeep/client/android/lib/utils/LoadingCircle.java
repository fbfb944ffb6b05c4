/*
 * Builds a loading dialog in the loadingcircle style, gives it the light or dark layout according
 * to the flag, shows it and returns it.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.app.Dialog;
import android.content.Context;

import com.teltetia.qeep.client.android.lib.R;

/**
 * The spinner shown while a page loads, light on dark pages.
 */
public class LoadingCircle extends Dialog {

	/**
	 * The constructor is private, so instances come only from show.
	 */
	private LoadingCircle(Context context) {
		super(context, R.style.loadingcirclestyle);
	}

	public static LoadingCircle show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, boolean useLight) {
		LoadingCircle dialog = new LoadingCircle(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		// useLight picks loadingcirclelight; otherwise loadingcircle is used.
		dialog.setContentView(useLight ? R.layout.loadingcirclelight : R.layout.loadingcircle);
		dialog.show();
		return dialog;
	}
}
