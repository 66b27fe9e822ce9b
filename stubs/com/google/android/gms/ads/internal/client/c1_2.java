// Stand-in for a Google Mobile Ads SDK internal client service object (obfuscated name "c1_2"; the ads SDK is not served). The app only creates it.
package com.google.android.gms.ads.internal.client;

public final class c1_2 {
    public c1_2() {
    }
}
