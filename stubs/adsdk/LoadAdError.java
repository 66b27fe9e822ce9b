// Stand-in for the Google Mobile Ads SDK's LoadAdError (seen here as adsdk.LoadAdError; the ads SDK is not served).
package adsdk;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
