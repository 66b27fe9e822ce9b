package app.ads;

/**
 * The status InitializationStatusImpl reports for the MobileAds service it was built with.
 */
public final class MobileAdsAdapterStatus {
    private final com.google.android.gms.ads.internal.client.z0_2 mobileAdsService;

    public MobileAdsAdapterStatus(com.google.android.gms.ads.internal.client.z0_2 mobileAdsService) {
        this.mobileAdsService = mobileAdsService;
    }

}
