// Stand-in for the Google Mobile Ads SDK's AdListener (obfuscated name h2.c_2; the ads SDK is not served); d() is onAdLoaded().
package h2;

public abstract class c_2 {
    public void d() {
    }

    public void onAdClicked() {
    }
}
