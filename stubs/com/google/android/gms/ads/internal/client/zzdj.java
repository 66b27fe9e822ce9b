// Stand-in for com.google.android.gms.ads.internal.client.zzdj, the IOutOfContextTester binder interface (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface zzdj extends IInterface {
    void zze(String value, IObjectWrapper wrapper, IObjectWrapper otherWrapper);
}
