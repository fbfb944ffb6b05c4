/*
 * Touch listener that remembers where a touch went down and, on release, calls onLeftToRightSwipe
 * or onRightToLeftSwipe when the move counts as a swipe. Subclasses override these hooks; the
 * default versions do nothing.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a mostly horizontal move as a swipe. onTouch returns false, so the view still scrolls
 * and clicks.
 */
public class SwipeDetectorAdapter implements View.OnTouchListener {

	private static final float MIN_DISTANCE_DP = 100f;

	private float downX;
	private float downY;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			float min = MIN_DISTANCE_DP * view.getResources().getDisplayMetrics().density;
			// A move counts as a swipe when its horizontal travel exceeds both 100 dp and twice
			// its vertical travel. For example, at density 2, dx=-250 px and dy=60 px is a
			// right-to-left swipe, because 250 > 200 and 250 > 120.
			if (Math.abs(dx) > min && Math.abs(dx) > 2 * Math.abs(dy)) {
				if (dx > 0) {
					onLeftToRightSwipe();
				} else {
					onRightToLeftSwipe();
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	public boolean onLeftToRightSwipe() {
		return false;
	}

	public boolean onRightToLeftSwipe() {
		return false;
	}
}
