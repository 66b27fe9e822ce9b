// Stand-in for the Google Mobile Ads SDK's AdView (obfuscated name h2.h_2; the ads SDK is not served); b(request) is loadAd, a() is destroy.
// No ad service here: a load answers the listener as loaded (d()) on the main looper, with nothing to show.
package h2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class h_2 extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private c_2 listener;
    private g_2 adSize;
    private String adUnitId;

    public h_2(Context context) {
        super(context);
    }

    public void setAdSize(g_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    public void b(f_2 request) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.d();
            }
        });
    }

    /**
     * Drops load answers not yet delivered.
     */
    public void a() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
