// Stand-in for the Google Play Billing Library (com.android.billingclient.api): no registry serves it.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

	List<Product> products;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final QueryProductDetailsParams params = new QueryProductDetailsParams();

		public Builder setProductList(List<Product> products) {
			params.products = products;
			return this;
		}

		public QueryProductDetailsParams build() {
			return params;
		}
	}

	public static class Product {

		String productId;
		String productType;

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {

			private final Product product = new Product();

			public Builder setProductId(String productId) {
				product.productId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				product.productType = productType;
				return this;
			}

			public Product build() {
				return product;
			}
		}
	}
}
