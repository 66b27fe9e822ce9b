// Stand-in for com.google.android.gms.ads.internal.client.zze, the ads SDK's ad error parcel (Google Mobile Ads SDK, not served); f() gives the AdError, g() the LoadAdError.
package com.google.android.gms.ads.internal.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;

public final class zze implements Parcelable {
    public static final Parcelable.Creator<zze> CREATOR = new Parcelable.Creator<zze>() {
        @Override
        public zze createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            int code = 0;
            String message = null;
            String domain = null;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        code = SafeParcelReader.readInt(parcel, header);
                        break;
                    case 2:
                        message = SafeParcelReader.createString(parcel, header);
                        break;
                    case 3:
                        domain = SafeParcelReader.createString(parcel, header);
                        break;
                    // Every field id other than 1 to 3 is skipped, so an underlying cause error
                    // that the SDK's error parcel can carry never reaches f() or g() in this stub.
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new zze(code, message, domain);
        }

        @Override
        public zze[] newArray(int size) {
            return new zze[size];
        }
    };

    public final int code;
    public final String message;
    public final String domain;

    public zze(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public AdError f() {
        return new AdError(code, message, domain);
    }

    public LoadAdError g() {
        return new LoadAdError(code, message, domain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, code);
        SafeParcelWriter.writeString(parcel, 2, message, false);
        SafeParcelWriter.writeString(parcel, 3, domain, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
