// Stand-in for com.yandex.mobile.ads.banner.BannerAdView (Yandex mobile ads, not served); a view that layouts can hold.
// No ad service here: loadAd answers the listener as loaded on the main looper, with nothing to show.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;

public class BannerAdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerAdEventListener listener;
    private BannerAdSize adSize;
    private String adUnitId;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    /**
     * Drops load answers not yet delivered.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
