// Stand-in for com.google.android.gms.ads.internal.client.zzl, the ads SDK's ad request parcel value (Google Mobile Ads SDK, not served). Its 24 fields follow the field ids 1-24 that AdRequestParamsCreator reads.
package com.google.android.gms.ads.internal.client;

import android.location.Location;
import android.os.Bundle;

import java.util.List;

/**
 * Unlike the SDK's request parcel, which is a safe-parcelable with its own CREATOR, this stub is a
 * plain holder and cannot itself be written to or read from a Parcel.
 */
public final class zzl {
    public final int versionCode;
    public final long birthdayMillis;
    public final Bundle extras;
    public final int gender;
    public final List<String> testDeviceIds;
    public final boolean manualImpressionsEnabled;
    public final int priority;
    public final boolean testRequest;
    public final String publisherId;
    public final zzfh searchParams;
    public final Location location;
    public final String pageUrl;
    public final Bundle adapterExtras;
    public final Bundle appExtras;
    public final List<String> customEventClasses;
    public final String requestAgent;
    public final String requestPackage;
    public final boolean familyFriendly;
    public final zzc adInfo;
    public final int queryInfoType;
    public final String contentUrl;
    public final List<String> excludedCategories;
    public final int timeoutMillis;
    public final String adString;

    public zzl(int versionCode,
            long birthdayMillis,
            Bundle extras,
            int gender,
            List<String> testDeviceIds,
            boolean manualImpressionsEnabled,
            int priority,
            boolean testRequest,
            String publisherId,
            zzfh searchParams,
            Location location,
            String pageUrl,
            Bundle adapterExtras,
            Bundle appExtras,
            List<String> customEventClasses,
            String requestAgent,
            String requestPackage,
            boolean familyFriendly,
            zzc adInfo,
            int queryInfoType,
            String contentUrl,
            List<String> excludedCategories,
            int timeoutMillis,
            String adString) {
        this.versionCode = versionCode;
        this.birthdayMillis = birthdayMillis;
        this.extras = extras;
        this.gender = gender;
        this.testDeviceIds = testDeviceIds;
        this.manualImpressionsEnabled = manualImpressionsEnabled;
        this.priority = priority;
        this.testRequest = testRequest;
        this.publisherId = publisherId;
        this.searchParams = searchParams;
        this.location = location;
        this.pageUrl = pageUrl;
        this.adapterExtras = adapterExtras;
        this.appExtras = appExtras;
        this.customEventClasses = customEventClasses;
        this.requestAgent = requestAgent;
        this.requestPackage = requestPackage;
        this.familyFriendly = familyFriendly;
        this.adInfo = adInfo;
        this.queryInfoType = queryInfoType;
        this.contentUrl = contentUrl;
        this.excludedCategories = excludedCategories;
        this.timeoutMillis = timeoutMillis;
        this.adString = adString;
    }
}
