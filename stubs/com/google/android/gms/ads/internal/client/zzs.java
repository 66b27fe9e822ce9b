// Stand-in for com.google.android.gms.ads.internal.client.zzs, the ads SDK's paid-event value parcel (Google Mobile Ads SDK, not served): c precision type, d currency code, e value in micros.
package com.google.android.gms.ads.internal.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzs implements Parcelable {
    public static final Parcelable.Creator<zzs> CREATOR = new Parcelable.Creator<zzs>() {
        @Override
        public zzs createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            int c = 0;
            String d = null;
            long e = 0L;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        c = SafeParcelReader.readInt(parcel, header);
                        break;
                    case 2:
                        d = SafeParcelReader.createString(parcel, header);
                        break;
                    case 3:
                        e = SafeParcelReader.readLong(parcel, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new zzs(c, d, e);
        }

        @Override
        public zzs[] newArray(int size) {
            return new zzs[size];
        }
    };

    public final int c;
    public final String d;
    public final long e;

    public zzs(int c, String d, long e) {
        this.c = c;
        this.d = d;
        this.e = e;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, c);
        SafeParcelWriter.writeString(parcel, 2, d, false);
        SafeParcelWriter.writeLong(parcel, 3, e);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
