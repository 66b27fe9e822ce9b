// Stand-in for the Google Mobile Ads SDK's AdRequest (the ads SDK is not served), with its Builder.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
