/*
 * An AdListener whose overridden callbacks forward to a delegate that can be replaced at runtime
 * through setListener. A private lock guards both the swap and every dispatch, so they never
 * interleave. While the delegate is null, callbacks are dropped. onAdSwipeGestureClicked is not
 * overridden, so it keeps the base AdListener behaviour and is not forwarded.
 */
package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdListenerProxy extends AdListener {

    /**
     * This is a private monitor rather than this, so outside code cannot hold it and stall
     * dispatch.
     */
    private final Object lock = new Object();

    private AdListener listener;

    @Override
    public final void onAdClosed(){
        synchronized (lock){
            if(listener != null){
                listener.onAdClosed();
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        synchronized (lock) {
            if (listener != null) {
                listener.onAdFailedToLoad(adError);
            }
        }
    }

    @Override
    public final void onAdImpression() {
        synchronized (lock) {
            if (listener != null) {
                this.listener.onAdImpression();
            }
        }
    }

    @Override
    public void onAdLoaded() {
        synchronized (lock) {
            if (listener != null) {
                this.listener.onAdLoaded();
            }
        }
    }

    @Override
    public final void onAdOpened() {
        synchronized (lock) {
            if (this.listener != null) {
                this.listener.onAdOpened();
            }
        }
    }

    @Override
    public final void onAdClicked() {
        synchronized (lock) {
            if (listener != null) {
                this.listener.onAdClicked();
            }
        }
    }

    /**
     * Delegate callbacks run while the lock is held. A swap from another thread waits for an
     * in-flight callback to finish, while the reentrant monitor lets a delegate call setListener
     * from inside a callback. Passing null detaches the delegate.
     */
    public final void setListener(AdListener listener){
        synchronized(this.lock){
            this.listener = listener;
        }
    }

}
