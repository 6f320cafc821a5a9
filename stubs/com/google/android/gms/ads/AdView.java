// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): Maven Central serves no usable
// version of it (see README.md, Stand-ins). It shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** An empty banner view that layouts can hold; every load fails. */
public class AdView extends View {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		AdListener listener = adListener;
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(new LoadAdError("No ad to show.")));
	}
}
