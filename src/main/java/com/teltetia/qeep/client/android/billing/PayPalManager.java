/*
 * Keeps one PayPal checkout setup. Construction picks the app ID, environment, recipient and IPN
 * URL depending on whether config.host starts with "staging", then starts library initialization
 * in the background. startCheckout builds the payment, stores the billing URL as returnUrl and
 * launches checkout. PayPalResultHandler reads that URL through getInstance.
 */
package com.teltetia.qeep.client.android.billing;

import android.app.Activity;
import android.content.Intent;

import com.teltetia.qeep.client.android.lib.utils.Actions;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.metaapp.R;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalPayment;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;

public class PayPalManager {
	private static PayPalManager instance;
	static final Logger logger = new Logger(PayPalManager.class);
	Activity activity;
	String appId;
	int paypalEnvironment;
	private String recipient;
	private String ipnUrl;
	private String returnUrl;
	
	/**
	 * Returns null until initialize has run.
	 */
	public static PayPalManager getInstance() {
	    return instance;
	}

	/**
	 * Only the first call creates the instance, and later activities are ignored.
	 */
	public static void initialize(Activity activity) {
	    if (instance == null) {
	    	instance = new PayPalManager(activity);
	    }
	}
	
	private PayPalManager(Activity activity) {
		this.activity = activity;
		if (Registry.get().get("config.host", "").startsWith("staging")) {
			appId = "PAYPAL_SANDBOX_APP_ID";
			paypalEnvironment = 0; // sandbox environment
			recipient = "merchant-staging@shop.example";
	  		ipnUrl = "https://staging.example/Joca-JCL-Handler/httpHandler/paypalipnhandler.do";
		}
		else {
			appId = "PAYPAL_LIVE_APP_ID";
			paypalEnvironment = 1; // live environment
			recipient = "payment@shop.example";
			ipnUrl = "https://payments.example/Joca-JCL-Handler/httpHandler/paypalipnhandler.do";
		}
		initPayPal();
	}
	
	/**
	 * PayPalInitTask starts only when the library has no instance, and startCheckout needs
	 * PayPal.getInstance() to be set by then.
	 */
	private void initPayPal() {
		if (PayPal.getInstance() == null) 
			(new Thread(new PayPalInitTask(this))).start();
	}
	
	public void startCheckout(String amountAndCurrency, String billingUrl) {
		// billingUrl must contain "productId=" and "itemLabel=", or index [1] throws. For example,
		// "...productId=p7&itemLabel=Gold%20Pack" gives "p7" and, after decoding, "Gold Pack".
		String[] byProductId = billingUrl.split("productId=");
		String productId = byProductId[1];
		if (byProductId[1].contains("&"))
			productId = byProductId[1].substring(0, byProductId[1].indexOf('&'));
		String[] byItemLabel = billingUrl.split("itemLabel=");
		String itemLabel = byItemLabel[1];
		if (byItemLabel[1].contains("&"))
			itemLabel = byItemLabel[1].substring(0, byItemLabel[1].indexOf('&'));
		try {
			itemLabel = URLDecoder.decode(itemLabel, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("Unsupported encoding exception: "+e,e);
		}
		if (logger.isDebugEnabled()) logger.debug("requesting paypal purchase for productId = "+productId+", with label = "+itemLabel);
		// The first three characters are the currency and the rest is the amount: "EUR4.99" gives
		// "EUR" and "4.99", and the amount must parse as a BigDecimal.
		PayPalPayment payment = buildPayment(amountAndCurrency.substring(3), amountAndCurrency.substring(0, 3), productId, itemLabel);
		Intent checkoutIntent = PayPal.getInstance().checkout(payment, activity, new PayPalResultHandler());
        // Stored before checkout starts so the result handler can append a returnCode to it.
        setReturnUrl(billingUrl);
		activity.startActivityForResult(checkoutIntent, Actions.PAYPAL_PAYMENT.ordinal());
	}

	public PayPalPayment buildPayment(String amount, String currency, String productId, String itemLabel) {
		if (logger.isDebugEnabled()) logger.debug("using price="+amount+", currency="+currency);
        PayPalPayment payment = new PayPalPayment();
        payment.setCurrencyType(currency);
        payment.setRecipient(recipient);
        payment.setSubtotal(new BigDecimal(amount));
        payment.setPaymentType(1);
        payment.setInvoiceData(new PayPalInvoiceData());
        
        payment.setMerchantName(activity.getResources().getString(R.string.app_name));
        // The uid and product ID are joined by a comma, for example "42,p7".
        payment.setCustomID(Registry.get().get("uid","")+","+productId);
        
        payment.setIpnUrl(ipnUrl);
        
        payment.setMemo(itemLabel);
        return payment;
    }

	/**
	 * @return the returnUrl
	 */
	public String getReturnUrl() {
		return returnUrl;
	}

	/**
	 * @param returnUrl the returnUrl to set
	 */
	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}
}
