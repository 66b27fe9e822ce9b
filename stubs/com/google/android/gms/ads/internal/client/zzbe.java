// Stand-in for com.google.android.gms.ads.internal.client.zzbe, the IAdClickListener binder interface (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;

public interface zzbe extends IInterface {
    void zzb();
}
