/*
 * A Parcelable.Creator that decodes a zzfl from three SafeParcel boolean fields, ids 2, 3 and 4,
 * passed to the constructor in that order. A missing field defaults to false, and any other id is
 * skipped.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzfl;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BooleanTripleCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean first = false;
        boolean second = false;
        boolean third = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                first = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                second = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                third = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // Stops with an exception if the reads did not end exactly at the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzfl(first, second, third);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzfl[size];
    }

}
