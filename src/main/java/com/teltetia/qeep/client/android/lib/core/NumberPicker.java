/*
 * An Android NumberPicker limited to ages 14 to 99 with 18 preselected; its two-argument
 * constructor lets layout XML inflate it with no further setup.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The age picker of the age dialog.
 */
public class NumberPicker extends android.widget.NumberPicker {

	static final int MIN_AGE = 14;
	static final int MAX_AGE = 99;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(MIN_AGE);
		setMaxValue(MAX_AGE);
		setValue(18);
	}
}
