// Stand-in for com.google.android.gms.ads.internal.client.zzdd, the IOnAdMetadataChangedListener binder interface (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;

public interface zzdd extends IInterface {
}
