// Stand-in for com.yandex.mobile.ads.common.ImpressionData (Yandex mobile ads, not served). Only used as a type.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
