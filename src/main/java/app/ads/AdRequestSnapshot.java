/*
 * An immutable-reference view of an AdRequestBuilder's targeting values. Each builder field is
 * read once in the constructor and then exposed through getters. Also answers whether the current
 * device is a test device. Sets and the custom targeting map are wrapped in unmodifiable views
 * over the builder's own collections. Bundles and the custom event list are kept as the same
 * objects. As a result, changes made through the builder later still show up here.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.internal.ads.v80;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mediation.MediationExtras;

public final class AdRequestSnapshot {
    private final Date birthday;
    private final String contentUrl;
    private final List customEvents;
    private final int gender;
    private final Set keywords;
    private final Bundle networkExtras;
    private final Map customTargetingMap;
    private final String publisherId;
    private final String postalCode;
    private final int childDirectedTreatment;
    private final Set testDeviceIds;
    private final Bundle customTargeting;
    private final Set excludedCategories;
    private final boolean nonPersonalized;
    private final String searchQuery;
    private final int httpTimeoutMillis;

    /**
     * Returns true if the string that v80.C returns for this context is in either this request's
     * test ids or the global RequestConfiguration's test ids. A match in either list is enough.
     */
    public final boolean isTestDevice(Context context) {
        // The configuration is fetched through z0_2.g().d() on every call rather than cached.
        com.google.android.gms.ads.internal.client.z0_2 mgr  = com.google.android.gms.ads.internal.client.z0_2.g();
        RequestConfiguration conf = mgr.d();
        SdkGlobals.getUtilities();
        String deviceId = v80.C(context);
        return this.testDeviceIds.contains(deviceId) || conf.getTestDeviceIds().contains(deviceId);
    }

    @Deprecated
    public final int getGender() {
        return this.gender;
    }

    public final int getHttpTimeoutMillis(){
        return this.httpTimeoutMillis;
    }

    public final int getChildDirectedTreatment() {
        return this.childDirectedTreatment;
    }

    public final Bundle getCustomTargeting() {
        return this.customTargeting;
    }

    /**
     * The lookup uses the class name, matching how addNetworkExtras stored the bundle.
     * Bundle.getBundle returns null when that class has no extras.
     */
    public final Bundle getNetworkExtrasForClass(Class adapterClass){
        return this.networkExtras.getBundle(adapterClass.getName());
    }

    /**
     * This is the builder's own Bundle, so edits through it also change the builder and any other
     * snapshot of it. The same holds for getCustomTargeting.
     */
    public final Bundle getNetworkExtras(){
        return this.networkExtras;
    }

    public final MediationExtras getAdRequestExtras(){
        return null;
    }

    public final String getSearchQuery() {
        return this.searchQuery;
    }

    public final String getContentUrl() {
        return this.contentUrl;
    }

    public final String getPublisherId() {
        return this.publisherId;
    }

    public final String getPostalCode() {
        return this.postalCode;
    }

    @Deprecated
    public final Date getBirthday() {
        return this.birthday;
    }

    /**
     * A fresh ArrayList is returned on each call, so callers can add or remove entries without
     * affecting the builder's list, though the elements themselves are shared.
     */
    public final List getCustomEvents() {
        return new ArrayList(this.customEvents);
    }

    /**
     * The result is an unmodifiable view: add or remove throws UnsupportedOperationException, but
     * later additions to the builder's set still appear. The same holds for getKeywords.
     */
    public final Set getExcludedCategories() {
        return this.excludedCategories;
    }

    public final Set getKeywords(){
        return this.keywords;
    }

    @Deprecated
    public final boolean isNonPersonalized() {
        return this.nonPersonalized;
    }

    /**
     * Each line reads one builder field through its static accessor. Only the sets and the map are
     * wrapped; everything else is referenced as-is.
     */
    public AdRequestSnapshot(AdRequestBuilder builder, MediationExtras mediationExtras) {
        this.birthday = AdRequestBuilder.getBirthday(builder);
        this.contentUrl = AdRequestBuilder.getContentUrl(builder);
        this.customEvents = AdRequestBuilder.getCustomEvents(builder);
        this.gender = AdRequestBuilder.getGender(builder);
        this.keywords = Collections.unmodifiableSet(AdRequestBuilder.getKeywords(builder));
        this.networkExtras = AdRequestBuilder.getNetworkExtras(builder);
        this.customTargetingMap = Collections.unmodifiableMap(AdRequestBuilder.getCustomTargetingMap(builder));
        this.publisherId = AdRequestBuilder.getPublisherId(builder);
        this.postalCode = AdRequestBuilder.getPostalCode(builder);
        this.childDirectedTreatment = AdRequestBuilder.getChildDirectedTreatment(builder);
        this.testDeviceIds = Collections.unmodifiableSet(AdRequestBuilder.getTestDeviceIds(builder));
        this.customTargeting = AdRequestBuilder.getCustomTargeting(builder);
        this.excludedCategories = Collections.unmodifiableSet(AdRequestBuilder.getExcludedCategories(builder));
        this.nonPersonalized = AdRequestBuilder.isNonPersonalized(builder);
        this.searchQuery = AdRequestBuilder.getSearchQuery(builder);
        this.httpTimeoutMillis = AdRequestBuilder.getHttpTimeoutMillis(builder);
    }
}
