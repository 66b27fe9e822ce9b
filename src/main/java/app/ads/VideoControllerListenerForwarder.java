/*
 * Forwards each incoming video notification to the matching VideoLifecycleCallbacks method. The
 * mute flag received by zzf is passed through unchanged.
 */
package app.ads;

import com.google.android.gms.ads.VideoController;

public final class VideoControllerListenerForwarder extends VideoControllerListenerStub {
    private final VideoController.VideoLifecycleCallbacks callback;

    /**
     * callback must be non-null: every method calls it without a check, so null fails with
     * NullPointerException on the first notification.
     */
    public VideoControllerListenerForwarder(VideoController.VideoLifecycleCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public final void zze() {
        this.callback.onVideoEnd();
    }

    @Override
    public final void zzf(boolean muted) {
        this.callback.onVideoMute(muted);
    }

    @Override
    public final void zzg() {
        this.callback.onVideoPause();
    }

    @Override
    public final void zzh() {
        this.callback.onVideoPlay();
    }

    @Override
    public final void zzi() {
        this.callback.onVideoStart();
    }
}
