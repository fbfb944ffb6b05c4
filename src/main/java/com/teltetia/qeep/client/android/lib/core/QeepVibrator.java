/*
 * Vibrates the device for the given milliseconds only when the registry's vibrationSetting is
 * "true", which is also its default when unset; vibrateGently uses 20 ms.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.content.Context;
import android.os.Vibrator;

import com.teltetia.qeep.client.android.lib.utils.Registry;

public class QeepVibrator {

    private static final int GENTLY_TIMING_IN_MS = 20;

    public static void vibrateGently(Context context) {
        vibrate(context, GENTLY_TIMING_IN_MS);
    }

    public static void vibrate(Context context, long timing) {
        if ("true".equals(Registry.get(context).get("vibrationSetting", "true"))) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(timing);
        }
    }
}
