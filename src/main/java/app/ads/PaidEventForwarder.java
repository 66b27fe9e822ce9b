/*
 * Relays paid-event notifications to an OnPaidEventListener. The c, d and e fields of the zzs
 * payload are converted into an AdValue through AdValue.a.
 */
package app.ads;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.internal.client.zzs;

public final class PaidEventForwarder extends com.google.android.gms.ads.internal.client.l0_2 {
    private final OnPaidEventListener listener;

    @Override
    public final void zze(zzs zzs) {
        if(listener != null){
            listener.onPaidEvent(AdValue.a(zzs.c, zzs.d, zzs.e));
        }
    }

    @Override
    public final boolean zzf() {
        // Returns true exactly when no listener was supplied, which is the case in which zze drops
        // every event.
        return this.listener == null;
    }

    public PaidEventForwarder(OnPaidEventListener listener) {
        this.listener = listener;
    }

}
