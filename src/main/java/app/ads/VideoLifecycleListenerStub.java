package app.ads;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.internal.ads.oh;
import com.google.android.gms.internal.ads.ph;

public abstract class VideoLifecycleListenerStub extends oh {

    public VideoLifecycleListenerStub() {
        super("com.google.android.gms.ads.internal.client.IFullScreenContentCallback");
    }

    public abstract void zzb();

    public abstract void zzc();

    public abstract void zzd(zze error);

    public abstract void zze();

    public abstract void zzf();

    /**
     * Codes 1 to 5 are zzb to zzf in that order; zzd reads an error parcel. Other codes return
     * false.
     */
    @Override
    protected final boolean A(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 1:
                zzb();
                break;
            case 2:
                zzc();
                break;
            case 3:
                zze error = (zze) ph.a(parcel, zze.CREATOR);
                ph.c(parcel);
                zzd(error);
                break;
            case 4:
                zze();
                break;
            case 5:
                zzf();
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }

}
