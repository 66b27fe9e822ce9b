// Stand-in for the Google Mobile Ads SDK's internal parcel helper (obfuscated name "ph"; the ads SDK is not served).
package com.google.android.gms.internal.ads;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class ph {
    private ph() {
    }

    /**
     * Reads a typed object written as a presence flag (0 = null) followed by the object.
     */
    public static Object a(Parcel parcel, Parcelable.Creator creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    /**
     * Fails when the call's arguments were not read through to the end.
     */
    public static void c(Parcel parcel) {
        int left = parcel.dataAvail();
        if (left > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
        }
    }
}
