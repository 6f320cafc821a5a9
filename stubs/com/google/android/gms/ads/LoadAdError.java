// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): Maven Central serves no usable
// version of it (see README.md, Stand-ins). It shows no ads.
package com.google.android.gms.ads;

public class LoadAdError {

	private final String message;

	public LoadAdError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
