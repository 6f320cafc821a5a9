// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no registry serves it. It shows no ads.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
