/*
 * A binder stub for the IOutOfContextTester descriptor. Transaction code 1 reads a string and two
 * IObjectWrapper values from the parcel and hands them to zze, which subclasses implement. It then
 * writes a no-exception reply.
 */
package app.ads;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zzdj;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.oh;
import com.google.android.gms.internal.ads.ph;

public abstract class OutOfContextTesterStub extends oh implements zzdj {
    public OutOfContextTesterStub() {
        super("com.google.android.gms.ads.internal.client.IOutOfContextTester");
    }

    @Override
    protected final boolean A(int code, Parcel parcel, Parcel reply, int flags) {
        if(code == 1){
            // The read order must match the caller's write order: the string first, then two
            // strong binders. Each binder is converted through IObjectWrapper.Stub.asInterface.
            String value = parcel.readString();
            IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
            IObjectWrapper otherWrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
            // ph.c is applied to the parcel after all reads and before zze runs.
            ph.c(parcel);
            zze(value, wrapper, otherWrapper);
            reply.writeNoException();
            return true;
        }
        // Other codes return false, meaning this class did not handle the transaction.
        return false;
    }
}
