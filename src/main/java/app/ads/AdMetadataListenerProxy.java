package app.ads;

import android.os.IBinder;

import com.google.android.gms.ads.internal.client.zzdd;

/**
 * Stands for an IOnAdMetadataChangedListener living in another process; it only holds its binder.
 */
public final class AdMetadataListenerProxy implements zzdd {
    private final IBinder remote;

    AdMetadataListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

}
