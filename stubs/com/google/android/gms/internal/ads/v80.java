// Stand-in for the Google Mobile Ads SDK's internal utilities (obfuscated name "v80"; the ads SDK is not served).
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class v80 {
    private static final int SDK_VERSION = 233012000;

    public v80() {
    }

    /**
     * The device's test id: the MD5 of its ANDROID_ID ("emulator" when it has none), as 32
     * upper-case hex digits.
     */
    public static String C(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "emulator";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The SDK version string.
     */
    public static String h() {
        return "afma-sdk-a-v" + SDK_VERSION;
    }
}
