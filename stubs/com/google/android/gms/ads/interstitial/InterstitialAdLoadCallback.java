// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no registry serves it. It shows no ads.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

	public void onAdLoaded(InterstitialAd interstitialAd) {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
