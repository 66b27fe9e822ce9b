/*
 * Routes load outcomes to an AdLoadCallback. A failure becomes onAdFailedToLoad with the error
 * converted by zze.g(). Success hands the object fixed at construction to onAdLoaded.
 */
package app.ads;

import com.google.android.gms.ads.internal.client.zze;

import com.google.android.gms.ads.AdLoadCallback;

public final class AdLoadForwarder extends AdLoadListenerStub {
    private final AdLoadCallback callback;
    private final Object loadedObject;

    @Override
    public final void zzb(zze zze) {
        if(callback != null){
            callback.onAdFailedToLoad(zze.g());
        }
    }

    @Override
    public final void zzc() {
        if(callback != null){
            // If the loaded object is null, success is swallowed, and the callback receives
            // neither onAdLoaded nor a failure.
            if(loadedObject != null){
                callback.onAdLoaded(loadedObject);
            }
        }
    }

    public AdLoadForwarder(AdLoadCallback callback, Object object) {
        this.callback = callback;
        this.loadedObject = object;
    }

}
