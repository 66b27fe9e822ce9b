/*
 * An InitializationStatus whose adapter map always holds exactly one entry. The entry is keyed by
 * the MobileAds class name and holds a MobileAdsAdapterStatus built from the stored z0_2 service.
 */
package app.ads;

import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.HashMap;
import java.util.Map;

public final class InitializationStatusImpl implements InitializationStatus {

    public final com.google.android.gms.ads.internal.client.z0_2 mobileAdsService;

    @Override
    public final Map getAdapterStatusMap() {
        // A new HashMap and a new status object are built on every call, so changes to a returned
        // map do not carry over to later calls.
        Map statusMap = new HashMap();
        statusMap.put("com.google.android.gms.ads.MobileAds", new MobileAdsAdapterStatus(mobileAdsService));
        return statusMap;
    }

    public InitializationStatusImpl(com.google.android.gms.ads.internal.client.z0_2 mobileAdsService) {
        this.mobileAdsService = mobileAdsService;
    }

}
