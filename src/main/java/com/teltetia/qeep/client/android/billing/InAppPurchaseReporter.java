/*
 * Hands a finished purchase to a PurchaseNotifyTask on a new thread and supplies the signature
 * that task attaches. reportPurchase returns at once, and the task handles any failure.
 */
package com.teltetia.qeep.client.android.billing;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Md5Sum;
import com.teltetia.qeep.client.android.lib.utils.Registry;

import java.security.NoSuchAlgorithmException;

public class InAppPurchaseReporter {
	static final Logger logger = new Logger(InAppPurchaseReporter.class);
	public static void reportPurchase(String productId, String orderId,
			long purchaseTime, String developerPayload, String purchaseToken) {
		// The task's constructor takes purchaseToken before developerPayload, which is the reverse
		// of this method's parameter order.
		PurchaseNotifyTask pnt = new PurchaseNotifyTask(productId, orderId, purchaseTime, purchaseToken, developerPayload);
		Thread purchaseNotify =  new Thread(pnt); 
		purchaseNotify.start();

	}
	
	
	static String signPurchase(String data) throws NoSuchAlgorithmException {
		// The registry "key" value goes after the data, so the digest depends on both values and
		// their order.
		String dataAndKey = data + Registry.get().get("key", null);
		return Md5Sum.computeSum(dataAndKey);
	}

}
