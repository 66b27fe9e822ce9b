// Stand-in for com.google.android.gms.ads.internal.client.zza, the ads SDK's ad click listener (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

public interface zza {
    void onAdClicked();
}
