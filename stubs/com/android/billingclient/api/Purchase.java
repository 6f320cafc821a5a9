// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

public class Purchase {

	final String productId;
	final long purchaseTime;

	Purchase(String productId, long purchaseTime) {
		this.productId = productId;
		this.purchaseTime = purchaseTime;
	}
}
