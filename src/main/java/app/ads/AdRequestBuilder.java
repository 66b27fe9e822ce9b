/*
 * Collects ad request targeting options in mutable form. AdRequestSnapshot reads them through the
 * package-private static getters, which hand out the live collections and bundles rather than
 * copies. The setters and add methods only store values, with no validation. Because the snapshot
 * keeps these same objects, any change made to the builder's collections or bundles after a
 * snapshot is taken is visible through that snapshot.
 */
package app.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AdRequestBuilder {
    /**
     * Being a set, a keyword added twice is kept once. HashSet also accepts null as an entry.
     */
    private final HashSet keywords = new HashSet();
    /**
     * Keys are fully qualified adapter class names; see addNetworkExtras.
     */
    private final Bundle networkExtras = new Bundle();
    private final HashMap customTargetingMap = new HashMap();
    private final HashSet testDeviceIds = new HashSet();
    private final Bundle customTargeting = new Bundle();
    private final HashSet excludedCategories = new HashSet();
    private final List customEvents = new ArrayList();
    private boolean nonPersonalized;
    private Date birthday;
    private String contentUrl;
    private String postalCode;
    /**
     * Stays -1 until setGender stores any int, unchecked.
     */
    private int gender = -1;
    /**
     * 60000 ms is 60 seconds; nothing in this class changes it.
     */
    private int httpTimeoutMillis = 60000;
    /**
     * Stays -1 until set; setChildDirectedTreatment stores 1 for true and 0 for false, so unset,
     * false and true remain distinct.
     */
    private int childDirectedTreatment = -1;
    private String searchQuery;
    private String publisherId;

    /**
     * These static accessors let AdRequestSnapshot read private state; each returns the field
     * itself, so mutable values are shared.
     */
    static boolean isNonPersonalized(AdRequestBuilder builder) {
        return builder.nonPersonalized;
    }

    static int getGender(AdRequestBuilder builder) {
        return builder.gender;
    }

    static int getHttpTimeoutMillis(AdRequestBuilder builder) {
        return builder.httpTimeoutMillis;
    }

    static int getChildDirectedTreatment(AdRequestBuilder builder) {
        return builder.childDirectedTreatment;
    }

    static Bundle getCustomTargeting(AdRequestBuilder builder) {
        return builder.customTargeting;
    }

    static Bundle getNetworkExtras(AdRequestBuilder builder) {
        return builder.networkExtras;
    }

    static String getSearchQuery(AdRequestBuilder builder) {
        return builder.searchQuery;
    }

    static String getContentUrl(AdRequestBuilder builder) {
        return builder.contentUrl;
    }

    static String getPublisherId(AdRequestBuilder builder) {
        return builder.publisherId;
    }

    static String getPostalCode(AdRequestBuilder builder) {
        return builder.postalCode;
    }

    static Date getBirthday(AdRequestBuilder builder) {
        return builder.birthday;
    }

    static HashMap getCustomTargetingMap(AdRequestBuilder builder) {
        return builder.customTargetingMap;
    }

    static HashSet getExcludedCategories(AdRequestBuilder builder) {
        return builder.excludedCategories;
    }

    static HashSet getKeywords(AdRequestBuilder builder) {
        return builder.keywords;
    }

    static HashSet getTestDeviceIds(AdRequestBuilder builder) {
        return builder.testDeviceIds;
    }

    static List getCustomEvents(AdRequestBuilder builder) {
        return builder.customEvents;
    }

    @Deprecated
    public final void setGender(int gender){
        this.gender = gender;
    }

    @Deprecated
    public final void setNonPersonalized(boolean value){
        this.nonPersonalized = value;
    }

    @Deprecated
    public final void setChildDirectedTreatment(boolean value){
        // For example, true stores 1 and false stores 0, replacing the initial -1.
        this.childDirectedTreatment = value ? 1 : 0;
    }

    public final void addKeyword(String keyword) {
        this.keywords.add(keyword);
    }

    public final void addNetworkExtras(Class extrasClass, Bundle extras) {
        // The key is the class's full name, so a class a.b.Extras is stored under "a.b.Extras". A
        // second call for the same class replaces the earlier bundle.
        this.networkExtras.putBundle(extrasClass.getName(), extras);
    }

    public final void addTestDeviceId(String testDeviceId) {
        this.testDeviceIds.add(testDeviceId);
    }

    /**
     * Removing an id that was never added does nothing.
     */
    public final void removeTestDeviceId(String testDeviceId) {
        this.testDeviceIds.remove(testDeviceId);
    }

    @Deprecated
    public final void setBirthday(Date birthday){
        this.birthday = birthday;
    }
}
