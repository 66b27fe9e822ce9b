// Stand-in for com.google.android.gms.ads.internal.client.zzdu, a one-int parcel value (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

public final class zzdu {
    public final int value;

    public zzdu(int value) {
        this.value = value;
    }
}
