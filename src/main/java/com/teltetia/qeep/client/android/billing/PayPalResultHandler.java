/*
 * Reports the checkout outcome by loading the stored return URL with a returnCode appended:
 * RESULT_OK, RESULT_ERROR or RESULT_USER_CANCELED. The URL comes from the PayPalManager singleton,
 * so startCheckout must have set it before any callback runs.
 */
package com.teltetia.qeep.client.android.billing;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class PayPalResultHandler implements PayPalResultDelegate, Serializable {
	private static final Logger logger = new Logger(PayPalResultHandler.class);
    @Override
    public void onPaymentSucceeded(String payKey, String paymentStatus) {
    	// payKey and the status are not forwarded, so only the fixed returnCode carries the
    	// result.
    	ConnectionService.get().load(PayPalManager.getInstance().getReturnUrl()+"&returnCode=RESULT_OK", null, null, false, false);
    }

    @Override
    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
    	ConnectionService.get().load(PayPalManager.getInstance().getReturnUrl()+"&returnCode=RESULT_ERROR", null, null, false, false);
   }

    @Override
    public void onPaymentCanceled(String paymentStatus) {
    	logger.info("canceled called with "+paymentStatus);
    	ConnectionService.get().load(PayPalManager.getInstance().getReturnUrl()+"&returnCode=RESULT_USER_CANCELED", null, null, false, false);
    }
}
