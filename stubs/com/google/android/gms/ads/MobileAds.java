// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Initialize without a listener: no ad service to start here.
     */
    public static void initialize(Context context) {
    }
}
