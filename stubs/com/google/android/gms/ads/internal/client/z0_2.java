// Stand-in for the Google Mobile Ads SDK's internal settings manager singleton (obfuscated name "z0_2"; the ads SDK is not served): g() is the instance, d() its RequestConfiguration.
package com.google.android.gms.ads.internal.client;

import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;

public final class z0_2 {
    private static final z0_2 INSTANCE = new z0_2();

    private final RequestConfiguration requestConfiguration = new RequestConfiguration(new ArrayList<>());

    private z0_2() {
    }

    public static z0_2 g() {
        return INSTANCE;
    }

    public RequestConfiguration d() {
        return requestConfiguration;
    }
}
