// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

public class QueryPurchasesParams {

	String productType;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final QueryPurchasesParams params = new QueryPurchasesParams();

		public Builder setProductType(String productType) {
			params.productType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			return params;
		}
	}
}
