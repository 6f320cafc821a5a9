// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

	List<String> skus;
	String type;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final SkuDetailsParams params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skus) {
			params.skus = skus;
			return this;
		}

		public Builder setType(String type) {
			params.type = type;
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}
}
