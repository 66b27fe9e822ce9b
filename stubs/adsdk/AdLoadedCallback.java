// Stand-in for the Google Mobile Ads SDK's AdLoadCallback (seen here as adsdk.AdLoadedCallback; the ads SDK is not served).
package adsdk;

public abstract class AdLoadedCallback {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded(Object ad) {
    }
}
