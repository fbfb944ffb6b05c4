/*
 * Error listener that logs the what and extra codes and resets the player; returning true marks
 * the error as handled, so no completion callback follows.
 */
package com.teltetia.qeep.client.android.lib.utils;

import android.media.MediaPlayer;

public class MediaPlayerErrorHandler implements MediaPlayer.OnErrorListener {

	private static final Logger LOGGER = new Logger(MediaPlayerErrorHandler.class);

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LOGGER.error("media player error " + what + "/" + extra);
		mp.reset();
		return true;
	}
}
