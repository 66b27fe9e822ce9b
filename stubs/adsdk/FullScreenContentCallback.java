// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (seen here as adsdk.FullScreenContentCallback; the ads SDK is not served).
package adsdk;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
