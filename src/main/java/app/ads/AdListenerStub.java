package app.ads;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.internal.ads.oh;
import com.google.android.gms.internal.ads.ph;

public abstract class AdListenerStub extends oh {

    public AdListenerStub() {
        super("com.google.android.gms.ads.internal.client.IAdListener");
    }

    public abstract void zzc();

    public abstract void zzd();

    public abstract void zze(int n);

    public abstract void zzf(zze error);

    public abstract void zzg();

    public abstract void zzh();

    public abstract void zzi();

    public abstract void zzj();

    public abstract void zzk();

    /**
     * Codes 1 to 9 are zzc to zzk in that order. Arguments are read in order, then the call
     * replies with no exception; other codes return false.
     */
    @Override
    protected final boolean A(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 1:
                zzc();
                break;
            case 2:
                zzd();
                break;
            case 3:
                int n = parcel.readInt();
                ph.c(parcel);
                zze(n);
                break;
            case 4:
                zze error = (zze) ph.a(parcel, zze.CREATOR);
                ph.c(parcel);
                zzf(error);
                break;
            case 5:
                zzg();
                break;
            case 6:
                zzh();
                break;
            case 7:
                zzi();
                break;
            case 8:
                zzj();
                break;
            case 9:
                zzk();
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }

}
