package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzc;
import com.google.android.gms.ads.internal.client.zzdu;
import com.google.android.gms.ads.internal.client.zzff;
import com.google.android.gms.ads.internal.client.zzfh;
import com.google.android.gms.ads.internal.client.zzfl;
import com.google.android.gms.ads.internal.client.zzl;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Consumer;

/** The app.ads creators read parcels written in the SafeParcel layout by the served writer. */
@RunWith(RobolectricTestRunner.class)
public class AdParcelCreatorsTest {

    /** One SafeParcel object holding the given fields, then an int 77 past its end; read from the start. */
    private static Parcel object(Consumer<Parcel> fields) {
        Parcel p = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(p);
        fields.accept(p);
        SafeParcelWriter.finishObjectHeader(p, start);
        p.writeInt(77);
        p.setDataPosition(0);
        return p;
    }

    private static Bundle bundle(String value) {
        Bundle b = new Bundle();
        b.putString("k", value);
        return b;
    }

    @Test
    public void adRequestParamsFillEachFieldByIdAndSkipUnknownIds() {
        Location location = new Location("gps");
        location.setLatitude(1.5);
        Parcel p = object(w -> {
            SafeParcelWriter.writeInt(w, 1, 8);
            SafeParcelWriter.writeLong(w, 2, 123L);
            SafeParcelWriter.writeBundle(w, 3, bundle("extras"), false);
            SafeParcelWriter.writeInt(w, 4, 2);
            SafeParcelWriter.writeStringList(w, 5, Arrays.asList("dev"), false);
            SafeParcelWriter.writeBoolean(w, 6, true);
            SafeParcelWriter.writeString(w, 99, "unknown", false);
            SafeParcelWriter.writeInt(w, 7, 3);
            SafeParcelWriter.writeBoolean(w, 8, true);
            SafeParcelWriter.writeString(w, 9, "pub", false);
            SafeParcelWriter.writeParcelable(w, 10, new zzfh(), 0, false);
            SafeParcelWriter.writeParcelable(w, 11, location, 0, false);
            SafeParcelWriter.writeString(w, 12, "page", false);
            SafeParcelWriter.writeBundle(w, 13, bundle("adapter"), false);
            SafeParcelWriter.writeBundle(w, 14, bundle("app"), false);
            SafeParcelWriter.writeStringList(w, 15, Arrays.asList("event"), false);
            SafeParcelWriter.writeString(w, 16, "agent", false);
            SafeParcelWriter.writeString(w, 17, "pkg", false);
            SafeParcelWriter.writeBoolean(w, 18, true);
            SafeParcelWriter.writeParcelable(w, 19, new zzc(), 0, false);
            SafeParcelWriter.writeInt(w, 20, 4);
            SafeParcelWriter.writeString(w, 21, "content", false);
            SafeParcelWriter.writeStringList(w, 22, Arrays.asList("cat"), false);
            SafeParcelWriter.writeInt(w, 23, 500);
            SafeParcelWriter.writeString(w, 24, "ad", false);
        });
        zzl r = (zzl) new AdRequestParamsCreator().createFromParcel(p);
        assertEquals(Arrays.asList(8, 123L, "extras", 2, Arrays.asList("dev"), true, 3, true, "pub", "page", "adapter",
                        "app", Arrays.asList("event"), "agent", "pkg", true, 4, "content", Arrays.asList("cat"), 500, "ad"),
                Arrays.asList(r.versionCode, r.birthdayMillis, r.extras.getString("k"), r.gender, r.testDeviceIds,
                        r.manualImpressionsEnabled, r.priority, r.testRequest, r.publisherId, r.pageUrl,
                        r.adapterExtras.getString("k"), r.appExtras.getString("k"), r.customEventClasses, r.requestAgent,
                        r.requestPackage, r.familyFriendly, r.queryInfoType, r.contentUrl, r.excludedCategories,
                        r.timeoutMillis, r.adString));
        assertNotNull(r.searchParams);
        assertNotNull(r.adInfo);
        assertEquals(1.5, r.location.getLatitude(), 0);
        assertEquals(77, p.readInt());

        zzl empty = (zzl) new AdRequestParamsCreator().createFromParcel(object(w -> { }));
        assertEquals(Arrays.asList(0, 0L, null, 0, null, false, null, null, null, null, false, 0, null, 0, null),
                Arrays.asList(empty.versionCode, empty.birthdayMillis, empty.extras, empty.gender, empty.testDeviceIds,
                        empty.testRequest, empty.publisherId, empty.searchParams, empty.location, empty.adInfo,
                        empty.familyFriendly, empty.queryInfoType, empty.excludedCategories, empty.timeoutMillis,
                        empty.adString));
    }

    @Test
    public void smallCreatorsReadTheirIdsInAnyOrderDefaultMissingOnesAndStopAtTheObjectEnd() {
        Parcel pair = object(w -> {
            SafeParcelWriter.writeInt(w, 2, 7);
            SafeParcelWriter.writeString(w, 5, "x", false);
            SafeParcelWriter.writeInt(w, 1, 3);
        });
        zzff ints = (zzff) new IntPairCreator().createFromParcel(pair);
        assertEquals(Arrays.asList(3, 7, 77), Arrays.asList(ints.first, ints.second, pair.readInt()));
        zzff onlySecond = (zzff) new IntPairCreator().createFromParcel(object(w -> SafeParcelWriter.writeInt(w, 2, 5)));
        assertEquals(Arrays.asList(0, 5), Arrays.asList(onlySecond.first, onlySecond.second));

        // ids start at 2: id 1 is skipped, id 3 is missing
        zzfl bools = (zzfl) new BooleanTripleCreator().createFromParcel(object(w -> {
            SafeParcelWriter.writeBoolean(w, 1, true);
            SafeParcelWriter.writeBoolean(w, 4, true);
            SafeParcelWriter.writeBoolean(w, 2, true);
        }));
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(bools.first, bools.second, bools.third));

        zzdu single = (zzdu) new SingleIntCreator().createFromParcel(object(w -> {
            SafeParcelWriter.writeInt(w, 1, 9);
            SafeParcelWriter.writeInt(w, 2, 4);
        }));
        assertEquals(4, single.value);
        assertEquals(0, ((zzdu) new SingleIntCreator().createFromParcel(object(w -> SafeParcelWriter.writeInt(w, 1, 9)))).value);
    }
}
