// Stand-in for a Google Mobile Ads SDK internal service object (obfuscated name "t50"; the ads SDK is not served). The app only creates it.
package com.google.android.gms.internal.ads;

public final class t50 {
    public t50() {
    }
}
