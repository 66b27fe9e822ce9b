// Stand-in for the Google Mobile Ads SDK's internal version-info value (zzcag; the ads SDK is not served).
package com.google.android.gms.internal.ads;

public final class zzcag {
    public final int a;
    public final int b;
    public final boolean c;
    public final boolean d;
    public final boolean e;

    public zzcag(int a, int b, boolean c, boolean d, boolean e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
