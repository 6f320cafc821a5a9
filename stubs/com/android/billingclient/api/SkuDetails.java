// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
// The store offers no products, so none is ever made.
package com.android.billingclient.api;

public class SkuDetails {

	private final String sku;

	private SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
