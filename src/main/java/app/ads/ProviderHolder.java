/*
 * A holder created eagerly when the class loads. It owns one xo, one yo and one cp instance, and
 * the static getters always return those same three objects.
 */
package app.ads;

import com.google.android.gms.internal.ads.cp;
import com.google.android.gms.internal.ads.xo;
import com.google.android.gms.internal.ads.yo;

public final class ProviderHolder {
    private static final ProviderHolder INSTANCE = new ProviderHolder();
    private final xo firstProvider;
    private final yo secondProvider;
    private final cp thirdProvider;

    /**
     * The constructor is protected, so other instances could be made, but the static getters read
     * only INSTANCE.
     */
    protected ProviderHolder() {
        this.firstProvider = new xo();
        this.secondProvider = new yo();
        this.thirdProvider = new cp();
    }

    public static xo getFirstProvider(){
        return INSTANCE.firstProvider;
    }

    public static yo getSecondProvider(){
        return INSTANCE.secondProvider;
    }

    public static cp getThirdProvider() {
        return INSTANCE.thirdProvider;
    }

}
