package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.internal.client.z0_2;
import com.google.android.gms.ads.internal.client.zzl;
import com.google.android.gms.internal.ads.v80;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private static final String FIXED_TEST_ID = "B3EEABB8EE11C2BE770B684D95219ECB";

    @Test
    public void paramsBuilderFillsDefaultsAndSetValuesInCreatorOrder() {
        zzl d = new AdRequestParamsBuilder().build();
        assertEquals(Arrays.asList(8, -1L, -1, -1, -1, 60000, false, false, false, null, null, null, null),
                Arrays.asList(d.versionCode, d.birthdayMillis, d.gender, d.priority, d.queryInfoType, d.timeoutMillis,
                        d.manualImpressionsEnabled, d.testRequest, d.familyFriendly, d.contentUrl, d.publisherId,
                        d.location, d.adString));
        assertTrue(d.extras.isEmpty() && d.testDeviceIds.isEmpty() && d.excludedCategories.isEmpty());

        Bundle extras = new Bundle();
        List<String> ids = new ArrayList<>();
        zzl s = new AdRequestParamsBuilder().setExtras(extras).setTimeoutMillis(5000).setManualImpressionsEnabled(true)
                .setTestDeviceIds(ids).setContentUrl("https://example.org").setPriority(2).setQueryInfoType(1).build();
        assertSame(extras, s.extras);
        assertSame(ids, s.testDeviceIds);
        assertEquals(Arrays.asList(5000, true, "https://example.org", 2, 1),
                Arrays.asList(s.timeoutMillis, s.manualImpressionsEnabled, s.contentUrl, s.priority, s.queryInfoType));
    }

    @Test
    public void snapshotSharesTheBuildersCollectionsAsReadOnlyViews() {
        AdRequestBuilder builder = new AdRequestBuilder();
        AdRequestSnapshot unset = new AdRequestSnapshot(builder, null);
        assertEquals(Arrays.asList(-1, -1, 60000, false), Arrays.asList(unset.getGender(),
                unset.getChildDirectedTreatment(), unset.getHttpTimeoutMillis(), unset.isNonPersonalized()));

        Bundle extras = new Bundle();
        builder.addKeyword("cat");
        builder.addKeyword("cat");
        builder.addNetworkExtras(String.class, extras);
        builder.setGender(1);
        builder.setChildDirectedTreatment(true);
        builder.setNonPersonalized(true);
        AdRequestSnapshot snapshot = new AdRequestSnapshot(builder, null);
        assertEquals(Arrays.asList(1, 1, true), Arrays.asList(snapshot.getGender(),
                snapshot.getChildDirectedTreatment(), snapshot.isNonPersonalized()));
        builder.setChildDirectedTreatment(false);
        assertEquals(0, new AdRequestSnapshot(builder, null).getChildDirectedTreatment());

        assertSame(extras, snapshot.getNetworkExtrasForClass(String.class));
        assertNull(snapshot.getNetworkExtrasForClass(Integer.class));
        builder.addKeyword("dog");
        assertEquals(2, snapshot.getKeywords().size());
        assertTrue(unset.getKeywords().contains("dog"));
        assertThrows(UnsupportedOperationException.class, () -> snapshot.getKeywords().add("x"));
        assertThrows(UnsupportedOperationException.class, () -> snapshot.getExcludedCategories().add("x"));
        snapshot.getCustomEvents().add("x");
        assertTrue(snapshot.getCustomEvents().isEmpty());
    }

    @Test
    public void removeTestDeviceIdDropsTheGivenIdAndIsTestDeviceSeesLaterAdds() {
        Context context = RuntimeEnvironment.getApplication();
        AdRequestBuilder builder = new AdRequestBuilder();
        AdRequestSnapshot snapshot = new AdRequestSnapshot(builder, null);
        assertFalse(snapshot.isTestDevice(context));

        builder.addTestDeviceId(v80.C(context));
        assertTrue(snapshot.isTestDevice(context));

        AdRequestBuilder other = new AdRequestBuilder();
        other.addTestDeviceId("other");
        other.addTestDeviceId(FIXED_TEST_ID);
        other.removeTestDeviceId("other");
        assertEquals(Collections.singleton(FIXED_TEST_ID), AdRequestBuilder.getTestDeviceIds(other));
    }

    @Test
    public void stringIndexComparatorSortsByRequestConfigurationOrderUnknownFirst() {
        List<String> ratings = new ArrayList<>(RequestConfiguration.e);
        Collections.reverse(ratings);
        ratings.add("unknown");
        ratings.sort(StringIndexComparator.instance);
        List<String> expected = new ArrayList<>();
        expected.add("unknown");
        expected.addAll(RequestConfiguration.e);
        assertEquals(expected, ratings);
    }

    @Test
    public void initializationStatusAndSdkGlobalsHandOutTheirOwnObjects() {
        InitializationStatusImpl status = new InitializationStatusImpl(z0_2.g());
        Map map = status.getAdapterStatusMap();
        assertEquals(Collections.singleton("com.google.android.gms.ads.MobileAds"), map.keySet());
        assertTrue(map.get("com.google.android.gms.ads.MobileAds") instanceof MobileAdsAdapterStatus);
        assertNotSame(map, status.getAdapterStatusMap());

        assertSame(SdkGlobals.getClientServices(), SdkGlobals.getClientServices());
        assertSame(SdkGlobals.getUtilities(), SdkGlobals.getUtilities());
        assertSame(SdkGlobals.getRandom(), SdkGlobals.getRandom());
        assertEquals(v80.h(), SdkGlobals.getVersionString());
        assertEquals(Arrays.asList(0, 233012000, true, false, false), Arrays.asList(SdkGlobals.getSettings().a,
                SdkGlobals.getSettings().b, SdkGlobals.getSettings().c, SdkGlobals.getSettings().d, SdkGlobals.getSettings().e));
        assertSame(ProviderHolder.getFirstProvider(), ProviderHolder.getFirstProvider());
        assertSame(ProviderHolder.getSecondProvider(), ProviderHolder.getSecondProvider());
        assertSame(ProviderHolder.getThirdProvider(), ProviderHolder.getThirdProvider());
    }
}
