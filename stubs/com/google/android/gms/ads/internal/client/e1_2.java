// Stand-in for a Google Mobile Ads SDK internal client service object (obfuscated name "e1_2"; the ads SDK is not served). The app only creates it.
package com.google.android.gms.ads.internal.client;

public final class e1_2 {
    public e1_2() {
    }
}
