/*
 * A singleton created eagerly at class load that builds shared SDK objects once and hands out the
 * same instances through static getters. It holds a v80, a p_2 assembled from seven collaborators,
 * a version string taken from v80.h(), a zzcag and a Random.
 */
package app.ads;

import com.google.android.gms.internal.ads.lt;
import com.google.android.gms.internal.ads.mt;
import com.google.android.gms.internal.ads.p20;
import com.google.android.gms.internal.ads.t50;
import com.google.android.gms.internal.ads.v80;
import com.google.android.gms.internal.ads.zzcag;

import java.util.Random;

public final class SdkGlobals {
    private static final SdkGlobals INSTANCE = new SdkGlobals();
    private final com.google.android.gms.ads.internal.client.p_2 clientServices;
    private final v80 utilities;
    private final zzcag settings;
    private final String versionString;
    private final Random random;

    /**
     * This runs once during class initialisation. If any constructor here throws, the first access
     * to SdkGlobals fails with ExceptionInInitializerError, and every later access fails with
     * NoClassDefFoundError.
     */
    protected SdkGlobals(){
        this.utilities = new v80();
        this.clientServices = new com.google.android.gms.ads.internal.client.p_2(new com.google.android.gms.ads.internal.client.e1_2(), new com.google.android.gms.ads.internal.client.c1_2(), new com.google.android.gms.ads.internal.client.a1_2(), new lt(), new t50(), new p20(), new mt());
        // Read once, so the value stays fixed for the life of the process.
        this.versionString = v80.h();
        this.settings = new zzcag(0, 233012000, true, false, false);
        // A single Random is shared by all callers. java.util.Random is thread-safe, but
        // concurrent callers contend for it.
        this.random = new Random();
    }

    public static com.google.android.gms.ads.internal.client.p_2 getClientServices() {
        return INSTANCE.clientServices;
    }

    public static v80 getUtilities() {
        return INSTANCE.utilities;
    }

    public static zzcag getSettings() {
        return INSTANCE.settings;
    }

    public static String getVersionString() {
        return INSTANCE.versionString;
    }

    public static Random getRandom(){
        return INSTANCE.random;
    }

}
