// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

public interface BillingClientStateListener {

	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
