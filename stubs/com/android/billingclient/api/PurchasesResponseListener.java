// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
