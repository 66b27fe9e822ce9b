// Stand-in for the Google Mobile Ads SDK's IOnPaidEventListener binder stub (obfuscated name "l0_2"; the ads SDK is not served). Code 1 is zze(zzs), code 2 zzf().
package com.google.android.gms.ads.internal.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.oh;
import com.google.android.gms.internal.ads.ph;

public abstract class l0_2 extends oh {
    public l0_2() {
        super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    public abstract void zze(zzs value);

    public abstract boolean zzf();

    @Override
    protected final boolean A(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            zzs value = (zzs) ph.a(data, zzs.CREATOR);
            ph.c(data);
            zze(value);
            reply.writeNoException();
        } else if (code == 2) {
            boolean result = zzf();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
        } else {
            return false;
        }
        return true;
    }
}
