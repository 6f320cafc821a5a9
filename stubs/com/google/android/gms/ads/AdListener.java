// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): Maven Central serves no usable
// version of it (see README.md, Stand-ins). It shows no ads.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
