/*
 * A binder stub base for the IOnAdMetadataChangedListener descriptor. Its asInterface helper turns
 * an IBinder into a zzdd, returning null for a null binder.
 */
package app.ads;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zzdd;
import com.google.android.gms.internal.ads.oh;

public abstract class AdMetadataListenerStub extends oh implements zzdd {

    protected AdMetadataListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
    }

    public static zzdd asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface query =
                iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
        // A binder from this process yields its own zzdd directly. Otherwise the binder is wrapped
        // in AdMetadataListenerProxy, so calls travel as transactions.
        return query instanceof zzdd
                ? (zzdd) query :
                new AdMetadataListenerProxy(iBinder);
    }

}
