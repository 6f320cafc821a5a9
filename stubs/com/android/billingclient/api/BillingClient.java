// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
// It connects, but the store has no products and the user owns nothing unless a test fills ownedProducts.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	/** Owned product id -> purchase time (ms). Empty, so the app is unpaid; only tests fill it. */
	public static final Map<String, Long> ownedProducts = new LinkedHashMap<>();

	public interface BillingResponseCode {
		int OK = 0;
	}

	public interface ProductType {
		String INAPP = "inapp";
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(BillingClientStateListener listener) {
		main.post(() -> {
			ready = true;
			listener.onBillingSetupFinished(ok());
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		main.post(() -> listener.onSkuDetailsResponse(ok(), new ArrayList<>()));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		main.post(() -> listener.onProductDetailsResponse(ok(), new ArrayList<>()));
	}

	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		for (Map.Entry<String, Long> e : ownedProducts.entrySet())
			records.add(new PurchaseHistoryRecord(e.getKey(), e.getValue()));
		main.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		List<Purchase> purchases = new ArrayList<>();
		for (Map.Entry<String, Long> e : ownedProducts.entrySet())
			purchases.add(new Purchase(e.getKey(), e.getValue()));
		main.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
	}

	private static BillingResult ok() {
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public static class Builder {

		public Builder enablePendingPurchases() {
			return this;
		}

		/** No purchase flow ever runs here, so the listener is never called. */
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}
}
