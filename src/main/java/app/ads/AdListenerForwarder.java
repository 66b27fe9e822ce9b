/*
 * Relays lifecycle callbacks from the zz-named client interface to the matching AdListener
 * methods. Every forwarding method first checks that the listener given to the constructor is not
 * null, and drops the event if it is. zze(int) and zzh have empty bodies, so those two
 * notifications never reach the listener.
 */
package app.ads;

import com.google.android.gms.ads.internal.client.zze;

import com.google.android.gms.ads.AdListener;

public final class AdListenerForwarder extends AdListenerStub {
    private final AdListener listener;

    @Override
    public final void zzc() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public final void zzd() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * The int argument is ignored and nothing is forwarded.
     */
    @Override
    public final void zze(int n) {
    }

    @Override
    public final void zzf(zze zze) {
        if (listener != null) {
            // The error is converted with zze.g() only when a listener exists, so with a null
            // listener the zze argument is never touched.
            listener.onAdFailedToLoad(zze.g());
        }
    }

    @Override
    public final void zzg() {
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    @Override
    public final void zzh() {
    }

    @Override
    public final void zzi() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public final void zzj() {
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public final void zzk() {
        if (listener != null) {
            listener.onAdSwipeGestureClicked();
        }
    }

    public AdListenerForwarder(AdListener listener) {
        this.listener = listener;
    }

}
