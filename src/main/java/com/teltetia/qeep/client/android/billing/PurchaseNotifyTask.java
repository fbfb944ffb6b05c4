/*
 * Sends one in-app purchase as a signed form POST built from the constructor fields and registry
 * values. It runs once on the thread that InAppPurchaseReporter starts. Any failure is logged and
 * passed to Tools.sendException instead of propagating.
 */
package com.teltetia.qeep.client.android.billing;

import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

final class PurchaseNotifyTask implements Runnable {

	final String productId;
	final String orderId;
	final long purchaseTime;
	final String purchaseToken;
	final String developerPayload;
	
	PurchaseNotifyTask(String productId, String orderId,
			long purchaseTime, String purchaseToken, String developerPayload) {
		super();
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.purchaseToken = purchaseToken;
		this.developerPayload = developerPayload;
	}

	@Override
	public void run() {
		try {
		String urlTemplate;
		// Staging hosts use http with config.httpPort, and other hosts use https. A missing
		// config.host throws here and ends up in the catch block.
		if (Registry.get().get("config.host", null).startsWith("staging"))
			urlTemplate = "http://"+Registry.get().get("config.host", null)+":"+Registry.get().get("config.httpPort", null)+"/Joca-JCL-Handler/httpHandler/googleInApp.do?";
		else
			urlTemplate = "https://"+Registry.get().get("config.host", null)+"/Joca-JCL-Handler/httpHandler/googleInApp.do?";

		// Only developerPayload is URL-encoded, and the other values are inserted as they are.
		String postData = "productId=" + this.productId 
				+ "&uid=" + Registry.get().get("uid", null) 
				+ "&orderId=" + this.orderId
				+ "&purchaseState=PURCHASED" 
				+ "&purchaseTime=" + this.purchaseTime
				+ "&purchaseToken=" + this.purchaseToken
				+ "&developerPayload=" + URLEncoder.encode(this.developerPayload);

		// Joined without separators, for example uid "42", time 1000, order "o1" and product "p"
		// give "42PURCHASED1000o1p".
		String sigData = Registry.get().get("uid", null) + "PURCHASED" + this.purchaseTime + this.orderId + this.productId;
		postData = postData + "&sig=" + InAppPurchaseReporter.signPurchase(sigData);
		
		HttpClient httpClient=new DefaultHttpClient();
		HttpPost post= new HttpPost();
		post.setURI(new URI(urlTemplate));
		post.setEntity(new StringEntity(postData, "UTF-8"));
		post.setHeader("Accept", "application/xml");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// The response is never read, so success only means that execute did not throw.
		httpClient.execute(post);
		}
		catch(Exception e) {
			InAppPurchaseReporter.logger.error("Couldn't process in app-billing for "+productId+", "+orderId,e);
			Tools.sendException("Couldn't process in app-billing for "+productId+", "+orderId,e,"");
		}
		
	}

}
