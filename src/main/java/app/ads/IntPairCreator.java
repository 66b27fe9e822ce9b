/*
 * A Parcelable.Creator that decodes a zzff from SafeParcel int fields 1 and 2, passed to the
 * constructor in that order. Each field defaults to 0 when absent, and any other id is skipped.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzff;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int first = 0;
        int second = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                first = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                second = SafeParcelReader.readInt(parcel, header);
            }
        }
        // If reading stopped anywhere other than the recorded end, this call throws before a zzff
        // is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzff(first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzff[size];
    }

}
