/*
 * Loads a checkout page in a WebView and marks the app as registered when a finished page's title
 * contains "thank you", ignoring case. Each onCreate generates a new random UUID and appends it to
 * the checkout URL; that same UUID is stored together with the registered flag, so the saved id
 * matches the one sent with this run's checkout. One progress bar is driven by both clients: page
 * start and finish events from the WebViewClient and percentage updates from the WebChromeClient.
 */
package com.zalvorio.autotagger;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.UUID;

import timber.log.Timber;

public class PurchaseActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    private SharedPreferences mSharedPreferences;

    View view;

    /**
     * The URL ends in an empty x-devid query value, and the device UUID is concatenated to fill
     * it.
     */
    private static String PAYPRO_URL ="https://store.payproglobal.com/checkout?products[1][id]=118075&payment-method=14&x-devid=";
    /**
     * Static, so it is shared across instances and overwritten with a fresh UUID on every
     * onCreate.
     */
    private static String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        view = getWindow().getDecorView().findViewById(android.R.id.content);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pro Version");

        logEvent("BillingActivityShown");

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        deviceId = UUID.randomUUID().toString();


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Overview mode combined with a wide viewport zooms the page out so its layout fits the
        // screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                try {
                    String title = webView.getTitle();
                    // The match ignores case; for example, the title "THANK YOU for your order"
                    // lowercases to contain "thank you". Every finished page with such a title
                    // writes the same values again.
                    if (title != null && title.toLowerCase().contains("Thank you".toLowerCase())) {

                        saveLicenseToSharedPreferences();
                        Timber.d("ztagger11: APP PURCHASED");
                        Toast.makeText(getApplicationContext(), "Your app is registered.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // The bar is hidden before the exception is rethrown unchecked, since the
                    // final hide below would be skipped.
                    progressBar.setVisibility(View.GONE);
                    throw new RuntimeException(e);
                }
                progressBar.setVisibility(View.GONE);

            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Show the progress bar if the progress is less than 100
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Hide the progress bar if the progress is 100
                if (newProgress == 100) {
                    // Hides the bar when loading completes, alongside the hide in onPageFinished.
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        Timber.d("ztagger11: URL: %s", PAYPRO_URL + deviceId);
        webView.loadUrl(PAYPRO_URL + deviceId);

    }

    @Override
    public void onBackPressed() {

        // Back first steps through the WebView's page history and leaves the activity only when
        // there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();



    }

    private void saveLicenseToSharedPreferences() {



        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SharedPreferences.Editor edt = pref.edit();
        // Each apply() commits the editor's pending changes; after both calls the preferences hold
        // the device id and pref_Registered set to true.
        edt.putString("pref_device_id", deviceId).apply();
        edt.putBoolean("pref_Registered", true).apply();



    }

}
