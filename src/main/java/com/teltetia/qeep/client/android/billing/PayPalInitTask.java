/*
 * Initializes the PayPal library on its own thread with the activity, app ID and environment that
 * PayPalManager chose. It then sets the language, the fees payer and the shipping option.
 */
package com.teltetia.qeep.client.android.billing;

import com.teltetia.qeep.client.android.metaapp.R;
import com.paypal.android.MEP.PayPal;

class PayPalInitTask implements Runnable {
	final PayPalManager owner;
	
	PayPalInitTask(PayPalManager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		PayPalManager.logger.info("initializing paypal...");
		final PayPal payPal =     
				PayPal.initWithAppID(owner.activity, owner.appId, owner.paypalEnvironment);
		if (PayPalManager.logger.isDebugEnabled())
			PayPalManager.logger.debug("setting language to "+owner.activity.getResources().getString(R.string.lang_code));
		// The language code is resolved through the activity's resources.
		payPal.setLanguage(owner.activity.getResources().getString(R.string.lang_code));
		payPal.setFeesPayer(0);
		payPal.setShippingEnabled(false);		
	}
	
}
