// Stand-in for com.google.android.gms.ads.internal.client.zzff, a two-int parcel value (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

public final class zzff {
    public final int first;
    public final int second;

    public zzff(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
