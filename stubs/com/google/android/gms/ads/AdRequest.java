// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): Maven Central serves no usable
// version of it (see README.md, Stand-ins). It shows no ads.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
