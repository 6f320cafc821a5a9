// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no registry serves it. It shows no ads.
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
