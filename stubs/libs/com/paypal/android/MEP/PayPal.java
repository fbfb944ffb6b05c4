// Stand-in for PayPal's Mobile Payments Library (MEP), not served: checkout never pays, the delegate hears a cancel.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PayPal {
    private static PayPal instance;

    public static PayPal getInstance() {
        return instance;
    }

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        return instance = new PayPal();
    }

    public void setLanguage(String language) { }
    public void setFeesPayer(int payer) { }
    public void setShippingEnabled(boolean enabled) { }
    public Intent checkout(PayPalPayment payment, Context context, final PayPalResultDelegate delegate) {
        // The cancel is posted even if the returned intent is never started, while PayPal reports
        // only after its checkout screen closes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                delegate.onPaymentCanceled("CANCELED");
            }
        });
        return new Intent("com.paypal.android.MEP.CHECKOUT");
    }
}
