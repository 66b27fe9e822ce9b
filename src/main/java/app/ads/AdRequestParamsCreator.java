/*
 * A Parcelable.Creator that rebuilds a zzl from a SafeParcel-encoded Parcel and allocates zzl
 * arrays. createFromParcel first reads the object header to learn where the payload ends. It then
 * loops over field headers, sending each field id from 1 to 24 to the reader for its type. Finally
 * it passes all 24 values to the zzl constructor, in the same positions
 * AdRequestParamsBuilder.build uses. Fields the writer omitted keep the defaults set before the
 * loop, and unrecognised ids are skipped.
 */
package app.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.client.zzc;
import com.google.android.gms.ads.internal.client.zzfh;
import com.google.android.gms.ads.internal.client.zzl;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AdRequestParamsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the position where this object's data ends, and the loop
        // never reads past it into the enclosing parcel.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode;
        long birthdayMillis;
        Bundle extras;
        int gender;
        ArrayList<String> testDeviceIds;
        boolean manualImpressionsEnabled;
        int priority;
        boolean testRequest;
        String publisherId;
        zzfh searchParams;
        Location location;
        String pageUrl;
        Bundle adapterExtras;
        Bundle appExtras;
        ArrayList<String> customEventClasses;
        String requestAgent;
        String requestPackage;
        boolean familyFriendly;
        zzc adInfo;
        int queryInfoType;
        String contentUrl;
        ArrayList<String> excludedCategories;
        int timeoutMillis;
        String adString;
        // These defaults are zero, false or null, so a parcel with no fields at all decodes to a
        // zzl of defaults.
        versionCode = 0;
        birthdayMillis = 0L;
        extras = null;
        gender = 0;
        testDeviceIds = null;
        manualImpressionsEnabled = false;
        priority = 0;
        testRequest = false;
        publisherId = null;
        searchParams = null;
        location = null;
        pageUrl = null;
        adapterExtras = null;
        appExtras = null;
        customEventClasses = null;
        requestAgent = null;
        requestPackage = null;
        familyFriendly = false;
        adInfo = null;
        queryInfoType = 0;
        contentUrl = null;
        excludedCategories = null;
        timeoutMillis = 0;
        adString = null;
        // Fields may arrive in any order. If an id repeats, the later read overwrites the earlier
        // one, so the last occurrence wins.
        while (parcel.dataPosition() < end) {
            // The header carries the field id, and the typed readers also take it to know how much
            // of the parcel belongs to the field.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // versionCode is stored as read; no version is checked here.
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    birthdayMillis = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    extras = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 4:
                    gender = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    testDeviceIds = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 6:
                    manualImpressionsEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 7:
                    priority = SafeParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    testRequest = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    publisherId = SafeParcelReader.createString(parcel, header);
                    break;
                case 10:
                    // Nested Parcelables are decoded by their own CREATOR, which here means zzfh,
                    // and Location and zzc below.
                    searchParams = SafeParcelReader.createParcelable(parcel, header, zzfh.CREATOR);
                    break;
                case 11:
                    location = SafeParcelReader.createParcelable(parcel, header, Location.CREATOR);
                    break;
                case 12:
                    pageUrl = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    adapterExtras = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 14:
                    appExtras = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 15:
                    customEventClasses = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 16:
                    requestAgent = SafeParcelReader.createString(parcel, header);
                    break;
                case 17:
                    requestPackage = SafeParcelReader.createString(parcel, header);
                    break;
                case 18:
                    familyFriendly = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 19:
                    adInfo = SafeParcelReader.createParcelable(parcel, header, zzc.CREATOR);
                    break;
                case 20:
                    queryInfoType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 21:
                    contentUrl = SafeParcelReader.createString(parcel, header);
                    break;
                case 22:
                    excludedCategories = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 23:
                    timeoutMillis = SafeParcelReader.readInt(parcel, header);
                    break;
                case 24:
                    adString = SafeParcelReader.createString(parcel, header);
                    break;
                // Unknown ids are skipped rather than treated as errors, so a writer that adds
                // fields still decodes.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // If the last field ran past end, ensureAtEnd makes the library throw instead of returning
        // a half-read object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The argument position equals the field id; for example, timeoutMillis from id 23 is the
        // 23rd argument. Reordering either list silently swaps values of the same type.
        return new zzl(versionCode, birthdayMillis, extras, gender, testDeviceIds, manualImpressionsEnabled, priority, testRequest, publisherId, searchParams, location, pageUrl, adapterExtras, appExtras, customEventClasses, requestAgent, requestPackage, familyFriendly, adInfo, queryInfoType, contentUrl, excludedCategories, timeoutMillis, adString);
    }

    @Override
    public final Object[] newArray(int size) {
        // The Parcelable.Creator contract requires this array factory; every slot starts null.
        return new zzl[size];
    }

}
