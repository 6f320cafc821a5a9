// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): Maven Central serves no usable
// version of it (see README.md, Stand-ins). It shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	/** Nothing to set up: reports completion on the main thread. */
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
	}
}
