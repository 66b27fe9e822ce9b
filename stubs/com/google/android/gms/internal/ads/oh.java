// Stand-in for the Google Mobile Ads SDK's internal binder base class (obfuscated name "oh"; the ads SDK is not served).
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class oh extends Binder implements IInterface {
    private final String descriptor;

    protected oh(String descriptor) {
        this.descriptor = descriptor;
        if (descriptor != null) {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Handles one call; false for a code it does not know.
     */
    protected boolean A(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    /**
     * Calls above the call range (ping, dump, interface queries) go to Binder; the rest are
     * checked against the interface token and handed to A.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        if (descriptor != null) {
            data.enforceInterface(descriptor);
        }
        return A(code, data, reply, flags);
    }
}
