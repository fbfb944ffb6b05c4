/*
 * Infers whether the soft keyboard is open by watching a view's layout changes and comparing its
 * height with its root view's. When the keyboard opens or closes it shows or hides the activity's
 * ad, and it can force the web view to repaint. Each reaction runs on a short background thread
 * that sleeps and then posts the UI change back through runOnUiThread, so the change lands after
 * the layout has settled.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.rendering.LayoutType;

public class ViewUtilities {
	final static Logger LOGGER = new Logger(ViewUtilities.class);

	public static void addAutoHideListenerAdsSoftKeyboard(final AbstractQeepActivity activity, final View view, final boolean activateRepaintHack) {

		// The threshold scales with screen density: at density 1.5 it is 225 px. A root-to-view
		// height gap at or above it counts as the keyboard being shown.
		final int keyboardThreshold = (int) (150.0 * Tools.getScreenDensity(activity));

		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Each listener keeps its own state from the previous layout pass, so a keyboard close
			// is detected only on the shown-to-not-shown edge.
			private boolean isKeyboardCurrentlyShown = false;

			@Override
			public void onGlobalLayout() {
				int heightDiff = view.getRootView().getHeight() - view.getHeight();
				// This must be computed before the next line overwrites the state, or the close
				// transition would never be seen.
				boolean keyboardWillBeHidden = heightDiff < keyboardThreshold && isKeyboardCurrentlyShown;
				isKeyboardCurrentlyShown = heightDiff >= keyboardThreshold;

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("onGlobalLayout: height: " + activity.getWebView().getContentHeight() + ", heightDiff: " + heightDiff + ", activateRepaintHack: " + activateRepaintHack + ", keybTreshold: "
							+ keyboardThreshold + ", keybShown:" + isKeyboardCurrentlyShown);
				}

				// workaround to force web-view to repaint itself
				if (activity.getWebView().getContentHeight() != 0) {
					// Nothing below runs while the web view's content height is 0. After a
					// keyboard close, the repaint hack invalidates the web view 50 ms later.
					if (activateRepaintHack && keyboardWillBeHidden) {

						new Thread(new Runnable() {
							public void run() {
								LOGGER.info("onGlobalLayout: starting invalidate thread!");
								Tools.sleep(50);
								activity.runOnUiThread(new Runnable() {
									public void run() {
										LOGGER.info("onGlobalLayout: invalidating!");
										activity.getWebView().invalidate();
									}
								});
							}
						}).start();

					}

					if (isKeyboardCurrentlyShown) {
						// When the keyboard opens, the ad is hidden after 100 ms. The exception is
						// the chat layout on screens denser than mdpi, where the ad stays.
						if (activity.isAdVisible()
								&& (activity.getCurrentLayout() != LayoutType.CHAT || Tools.isLdpi(activity) || Tools.isMdpi(activity))) {
							new Thread(new Runnable() {
								public void run() {
									Tools.sleep(100);
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.setAdVisible(false);
										}
									});
								}
							}).start();
						}
					} else if (!isKeyboardCurrentlyShown) {
						// When the keyboard is gone, a hidden ad is shown again 600 ms later.
						if (!activity.isAdVisible()) {
							new Thread(new Runnable() {
								public void run() {
									Tools.sleep(600);
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.setAdVisible(true);
										}
									});
								}
							}).start();
						}
					}
				}
			}
		});
	}
}
