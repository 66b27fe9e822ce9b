/*
 * A binder stub that answers calls made under the IAdClickListener descriptor. Transaction code 1
 * runs zzb, which subclasses supply, and then writes a no-exception reply.
 */
package app.ads;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzbe;
import com.google.android.gms.internal.ads.oh;

public abstract class AdClickListenerStub extends oh implements zzbe {

    public AdClickListenerStub() {
        super("com.google.android.gms.ads.internal.client.IAdClickListener");
    }

    @Override
    protected final boolean A(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            zzb();
            reply.writeNoException();
            return true;
        } else {
            // Any other code returns false, meaning this class did not handle it.
            return false;
        }
    }

}
