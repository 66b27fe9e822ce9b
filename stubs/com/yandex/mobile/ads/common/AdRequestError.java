// Stand-in for com.yandex.mobile.ads.common.AdRequestError (Yandex mobile ads, not served). Only used as a type.
package com.yandex.mobile.ads.common;

public final class AdRequestError {
    private AdRequestError() {
    }
}
