/*
 * Builds a transparent-styled dialog with the swipehint layout and shows it. The title,
 * cancelability and cancel listener are set before show, so they apply from the moment the dialog
 * appears.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltetia.qeep.client.android.lib.R;

/**
 * An overlay telling that the page can be swiped.
 */
public class SwipeHint extends Dialog {

	/**
	 * The constructor is private, so hints are created only through show.
	 */
	private SwipeHint(Context context) {
		super(context, R.style.transparentdialog);
	}

	public static SwipeHint show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		SwipeHint dialog = new SwipeHint(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.setContentView(R.layout.swipehint);
		dialog.show();
		return dialog;
	}
}
