// Stand-in for com.google.android.gms.ads.internal.client.zzfh, a safe-parcelable nested in the ad request parcel (Google Mobile Ads SDK, not served). The app reads none of its fields: its CREATOR reads the object through.
package com.google.android.gms.ads.internal.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzfh implements Parcelable {
    public static final Parcelable.Creator<zzfh> CREATOR = new Parcelable.Creator<zzfh>() {
        @Override
        public zzfh createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new zzfh();
        }

        @Override
        public zzfh[] newArray(int size) {
            return new zzfh[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
