// Stand-in for a Google Mobile Ads SDK internal client service object (obfuscated name "a1_2"; the ads SDK is not served). The app only creates it.
package com.google.android.gms.ads.internal.client;

public final class a1_2 {
    public a1_2() {
    }
}
