/*
 * A fluent builder that assembles a zzl of request parameters. Each setter stores one value and
 * returns this for chaining. build then passes the stored values, along with fixed constants for
 * the remaining positions, to the zzl constructor. adapterExtras, appExtras, customEventClasses
 * and excludedCategories have no setters, so they reach zzl as the empty instances created here.
 */
package app.ads;

import android.os.Bundle;

import com.google.android.gms.ads.internal.client.zzl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class AdRequestParamsBuilder {
    private Bundle extras = new Bundle();
    /**
     * 60000 ms, or 60 seconds, unless setTimeoutMillis replaces it.
     */
    private int timeoutMillis = 60000;
    private boolean manualImpressionsEnabled = false;
    private List testDeviceIds = new ArrayList();
    /**
     * Stays -1 until setPriority; queryInfoType below follows the same rule.
     */
    private int priority = -1;
    private final Bundle adapterExtras = new Bundle();
    private final Bundle appExtras = new Bundle();
    private final List customEventClasses = new ArrayList();
    private int queryInfoType = -1;
    private String contentUrl = null;
    private final List excludedCategories = new ArrayList();

    /**
     * Each call creates a new zzl but passes this builder's own Bundle and List instances, not
     * copies of them.
     */
    public final zzl build(){
        // The positions match the field ids that AdRequestParamsCreator reads. 8 fills versionCode
        // (id 1), -1L fills birthdayMillis (2), -1 fills gender (4), and false fills testRequest
        // (8) and familyFriendly (18). timeoutMillis sits 23rd, and the null adString is 24th.
        return new zzl(
                8,
                -1L,
                this.extras,
                -1,
                this.testDeviceIds,
                this.manualImpressionsEnabled,
                this.priority,
                false,
                null,
                null,
                null,
                null,
                this.adapterExtras,
                this.appExtras,
                this.customEventClasses,
                null,
                null,
                false,
                null,
                this.queryInfoType,
                this.contentUrl,
                this.excludedCategories,
                this.timeoutMillis,
                null);
    }

    /**
     * This stores the caller's Bundle reference, replacing the default empty one; setTestDeviceIds
     * does the same with its List.
     */
    public final AdRequestParamsBuilder setExtras(Bundle extras){
        this.extras = extras;
        return this;
    }

    public final AdRequestParamsBuilder setTimeoutMillis(int timeoutMillis){
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public final AdRequestParamsBuilder setManualImpressionsEnabled(boolean manualImpressionsEnabled){
        this.manualImpressionsEnabled = manualImpressionsEnabled;
        return this;
    }

    public final AdRequestParamsBuilder setTestDeviceIds(List testDeviceIds){
        this.testDeviceIds = testDeviceIds;
        return this;
    }

    public final AdRequestParamsBuilder setContentUrl(String contentUrl){
        this.contentUrl = contentUrl;
        return this;
    }

    public final AdRequestParamsBuilder setPriority(int priority){
        this.priority = priority;
        return this;
    }

    public final AdRequestParamsBuilder setQueryInfoType(int queryInfoType){
        this.queryInfoType = queryInfoType;
        return this;
    }

}
