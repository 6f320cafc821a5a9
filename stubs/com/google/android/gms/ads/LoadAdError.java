// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no registry serves it. It shows no ads.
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
