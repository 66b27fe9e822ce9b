// Stand-in for the Google Mobile Ads SDK's internal client services holder (obfuscated name "p_2"; the ads SDK is not served). It keeps the services it is built with.
package com.google.android.gms.ads.internal.client;

import com.google.android.gms.internal.ads.lt;
import com.google.android.gms.internal.ads.mt;
import com.google.android.gms.internal.ads.p20;
import com.google.android.gms.internal.ads.t50;

public final class p_2 {
    public final e1_2 a;
    public final c1_2 b;
    public final a1_2 c;
    public final lt d;
    public final t50 e;
    public final p20 f;
    public final mt g;

    public p_2(e1_2 a, c1_2 b, a1_2 c, lt d, t50 e, p20 f, mt g) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
    }
}
