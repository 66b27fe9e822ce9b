/*
 * A Parcelable.Creator that rebuilds a zzdu from one SafeParcel int stored under field id 2. The
 * value defaults to 0 when that field is absent, and every other field is skipped.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzdu;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SingleIntCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Every id except 2 is skipped, id 1 included, so a value written under any other id
            // never reaches zzdu.
            if (SafeParcelReader.getFieldId(header) != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                value = SafeParcelReader.readInt(parcel, header);
            }
        }
        // This throws if the reads overran or underran the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdu(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdu[size];
    }

}
