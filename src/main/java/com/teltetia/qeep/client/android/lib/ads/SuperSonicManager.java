/*
 * Opens the SuperSonic offer wall for a user. It also holds helpers that turn the gender and age
 * saved in the Registry into targeting values. showSuperSonicWall reads a session flag from
 * QeepApplication so the loading toast appears once per session, then reads the application key
 * from manifest meta-data. It hands the call to the SSAPublisher with a listener that only logs.
 * Failures while opening are reported through Tools.sendException and the logger rather than
 * thrown to the caller.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.teltetia.qeep.client.android.lib.R;
import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.QeepApplication;
import com.teltetia.qeep.client.android.lib.core.QeepApplication.SessionKeys;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.HashMap;

public class SuperSonicManager {

    final Logger LOGGER = new Logger(SuperSonicManager.class);

    public void showSuperSonicWall(final SSAPublisher publisher, final AbstractQeepActivity activity, final String userId) {

        try {

            QeepApplication application = (QeepApplication) activity.getApplication();

            // The flag is stored as the string "true", so a missing state counts as not started.
            // The flag is set on the first call, so later calls skip the toast.
            if (!"true".equals(application.getState(SessionKeys.SUPERSONIC_OW_STARTED.name()))) {

                Toast.makeText(activity, R.string.currently_loading, Toast.LENGTH_LONG).show();

                application.putState(SessionKeys.SUPERSONIC_OW_STARTED.name(), "true");

            }

            final String superSonicKey = Tools.getPropertyFromMetaData(activity, "SUPERSONIC_KEY");

            // No extra parameters are passed, and every listener callback only logs, so shows,
            // failures and credits change no state here.
            publisher.showOfferWall(superSonicKey, userId, new HashMap<String, String>(), new OnOfferWallListener() {

                @Override
                public void onOWShowSuccess() {
                    LOGGER.info("supersonic onOWShowSuccess");
                }

                @Override
                public void onOWShowFail(String error) {
                    LOGGER.info("supersonic onOWShowFail " + error);
                }

                @Override
                public boolean onOWAdCredited(int creditsEarned, int totalCreditsBalance, boolean totalCreditsFlag) {
                    LOGGER.info("supersonic onOWAdCredited ");
                    return true;
                }

                @Override
                public void onGetOWCreditsFailed(String error) {
                    LOGGER.info("supersonic onGetOWCreditsFailed ");
                }

                @Override
                public void onOWGeneric(String msg, String properties) {
                    LOGGER.info("supersonic onOWGeneric ");
                }
            });

        } catch (Exception e) {
            Tools.sendException("cannot open supersonic offerwall", e, "");
            LOGGER.error("cannot open supersonic offerwall", e);
        }

    }

    /**
     * True from API level 11 up, because the check is strictly greater than GINGERBREAD_MR1, which
     * is level 10.
     */
    public static boolean isSuperSonicSupported() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;

    }

    private String getSuperSonicGender(final Context context) {
        String gender = Registry.get(context).get("gender", null);
        if (gender != null) {
            // Only "f" in either case maps to "female"; any other stored value, such as "m" or
            // "x", maps to "male", and a missing value returns null.
            return gender.toLowerCase().equals("f") ? "female" : "male";
        }
        return null;
    }

    private String getSuperSonicAgeCode(final Context context) {
        int ageCode = 0;
        String ageString = Registry.get(context).get("age", null);
        if (ageString != null) {
            // A non-numeric stored age makes Integer.valueOf throw NumberFormatException, which
            // this method does not catch.
            int age = Integer.valueOf(ageString);

            // Brackets start at 13, so ages under 13, negative ages and a missing age all leave
            // the code at 0. For example, age 30 falls in 25..34 and returns "4", and age 70
            // returns "8".
            if (age >= 13 && age <= 17)
                ageCode = 1;
            else if (age >= 18 && age <= 20)
                ageCode = 2;
            else if (age >= 21 && age <= 24)
                ageCode = 3;
            else if (age >= 25 && age <= 34)
                ageCode = 4;
            else if (age >= 35 && age <= 44)
                ageCode = 5;
            else if (age >= 45 && age <= 54)
                ageCode = 6;
            else if (age >= 55 && age <= 64)
                ageCode = 7;
            else if (age >= 65)
                ageCode = 8;
        }

        return String.valueOf(ageCode);
    }

}
