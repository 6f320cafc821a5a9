// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

import java.util.ArrayList;

public class PurchaseHistoryRecord {

	private final String sku;
	private final long purchaseTime;

	PurchaseHistoryRecord(String sku, long purchaseTime) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		skus.add(sku);
		return skus;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
