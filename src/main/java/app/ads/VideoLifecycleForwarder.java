/*
 * Relays full-screen content events to a FullScreenContentCallback, and ignores them all when the
 * callback given to the constructor is null.
 */
package app.ads;

import com.google.android.gms.ads.internal.client.zze;

import com.google.android.gms.ads.FullScreenContentCallback;

public final class VideoLifecycleForwarder extends VideoLifecycleListenerStub {
    private final FullScreenContentCallback callback;

    @Override
    public final void zzb() {
        if(callback != null){
            callback.onAdClicked();
        }
    }

    @Override
    public final void zzc(){
        if(callback != null){
            callback.onAdDismissedFullScreenContent();
        }
    }

    @Override
    public final void zzd(zze zze){
        if(callback != null){
            // This converts with zze.f() instead of the g() the load forwarders use, since
            // onAdFailedToShowFullScreenContent takes an AdError rather than a LoadAdError.
            callback.onAdFailedToShowFullScreenContent(zze.f());
        }
    }

    @Override
    public final void zze(){
        if(callback != null){
            callback.onAdImpression();
        }
    }

    @Override
    public final void zzf(){
        if(callback != null){
            callback.onAdShowedFullScreenContent();
        }
    }

    public VideoLifecycleForwarder(FullScreenContentCallback callback) {
        this.callback = callback;
    }

}
