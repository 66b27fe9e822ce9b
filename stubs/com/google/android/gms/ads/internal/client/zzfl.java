// Stand-in for com.google.android.gms.ads.internal.client.zzfl, a three-boolean parcel value (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

public final class zzfl {
    public final boolean first;
    public final boolean second;
    public final boolean third;

    public zzfl(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
