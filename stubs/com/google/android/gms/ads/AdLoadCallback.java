// Stand-in for the Google Mobile Ads SDK's AdLoadCallback (the ads SDK is not served).
package com.google.android.gms.ads;

public abstract class AdLoadCallback {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded(Object ad) {
    }
}
