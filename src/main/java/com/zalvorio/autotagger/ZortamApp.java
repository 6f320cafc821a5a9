/*
 * Application entry point that publishes static handles to itself and its context. It then starts
 * Firebase Analytics and the Mobile Ads SDK on a background thread, so onCreate returns without
 * waiting for either.
 */
package com.zalvorio.autotagger;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ZortamApp extends MultiDexApplication {

	private static ZortamApp instance;
	private static Application sApplication;
	public static Context appContext;

	public static Application getApplication() {
		return sApplication;
	}

	public static Context getContext() {
		return getApplication().getApplicationContext();
	}

	public static ZortamApp getInstance() {
		return instance;
	}

	/**
	 * Null until the background thread started in onCreate assigns it, so code reading it soon
	 * after startup must expect null.
	 */
	public static FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Empty bundle, so the SELECT_CONTENT event is logged with no parameters.
	 */
	Bundle bundle = new Bundle();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getApplication and getContext work afterwards; before this runs,
		// getContext throws NullPointerException because sApplication is still null.
		sApplication = this;
		appContext = getApplicationContext();

		new Thread(() -> {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


            // The completion callback is empty, so nothing waits for ads to be ready.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
        }).start();
	}

}
