/*
 * Passes click notifications that arrive through zzb on to the wrapped zza listener's onAdClicked.
 */
package app.ads;

import com.google.android.gms.ads.internal.client.zza;

public final class AdClickForwarder extends AdClickListenerStub {
    private final zza clickListener;

    @Override
    public final void zzb() {
        this.clickListener.onAdClicked();
    }

    public AdClickForwarder(zza clickListener) {
        this.clickListener = clickListener;
    }

}
