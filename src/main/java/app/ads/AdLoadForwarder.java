package app.ads;

import com.google.android.gms.ads.internal.client.zze;

import com.google.android.gms.ads.AdLoadCallback;

public final class AdLoadForwarder extends AdLoadListenerStub {
    private final AdLoadCallback callback;
    private final Object loadedObject;

    /**
     * Failure is reported even when no loaded object was supplied.
     */
    @Override
    public final void zzb(zze zze) {
        AdLoadCallback callback = this.callback;
        if(callback != null){
            callback.onAdFailedToLoad(zze.g());
        }
    }

    /**
     * Success is delivered only when both a callback and a loaded object exist; otherwise it is
     * dropped silently.
     */
    @Override
    public final void zzc() {
        AdLoadCallback callback = this.callback;
        if(callback != null){
            Object object = this.loadedObject;
            if(object != null){
                callback.onAdLoaded(object);
            }
        }
    }

    public AdLoadForwarder(AdLoadCallback callback, Object object) {
        this.callback = callback;
        this.loadedObject = object;
    }

}
