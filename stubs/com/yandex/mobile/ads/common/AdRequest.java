// Stand-in for com.yandex.mobile.ads.common.AdRequest and its Builder (Yandex mobile ads, not served).
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private AdRequest(Builder builder) {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
