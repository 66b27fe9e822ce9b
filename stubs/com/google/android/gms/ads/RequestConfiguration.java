// Stand-in for com.google.android.gms.ads.RequestConfiguration (Google Mobile Ads SDK, not served); "e" is its list of max ad content ratings, least to most mature.
package com.google.android.gms.ads;

import java.util.Arrays;
import java.util.List;

public class RequestConfiguration {
    public static final List<String> e = Arrays.asList("G", "PG", "T", "MA");

    private final List<String> testDeviceIds;

    public RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public List<String> getTestDeviceIds() {
        return testDeviceIds;
    }
}
