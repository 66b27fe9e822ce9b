package app.ads;

import android.os.Parcel;

import com.google.android.gms.internal.ads.oh;
import com.google.android.gms.internal.ads.ph;

public abstract class VideoControllerListenerStub extends oh {

    public VideoControllerListenerStub() {
        super("com.google.android.gms.ads.internal.client.IVideoLifecycleCallbacks");
    }

    public abstract void zze();

    public abstract void zzf(boolean muted);

    public abstract void zzg();

    public abstract void zzh();

    public abstract void zzi();

    /**
     * Codes 1 to 5 are zze to zzi in that order; zzf reads a boolean written as an int. Other
     * codes return false.
     */
    @Override
    protected final boolean A(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 1:
                zze();
                break;
            case 2:
                boolean muted = parcel.readInt() != 0;
                ph.c(parcel);
                zzf(muted);
                break;
            case 3:
                zzg();
                break;
            case 4:
                zzh();
                break;
            case 5:
                zzi();
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }

}
