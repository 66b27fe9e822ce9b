package app.ads;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.internal.ads.oh;
import com.google.android.gms.internal.ads.ph;

public abstract class AdLoadListenerStub extends oh {

    public AdLoadListenerStub() {
        super("com.google.android.gms.ads.internal.client.IAdLoadCallback");
    }

    public abstract void zzb(zze error);

    public abstract void zzc();

    /**
     * Code 1 is zzb with an error parcel, code 2 is zzc; other codes return false.
     */
    @Override
    protected final boolean A(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            zze error = (zze) ph.a(parcel, zze.CREATOR);
            ph.c(parcel);
            zzb(error);
        } else if (code == 2) {
            zzc();
        } else {
            return false;
        }
        reply.writeNoException();
        return true;
    }

}
