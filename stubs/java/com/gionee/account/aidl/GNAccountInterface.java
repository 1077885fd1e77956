/*
 * Stand-in for the account app's bound service interface, which this machine lacks: its
 * interface with the methods the code calls, and the Stub it binds through. A run binds a local
 * Stub subclass in the same process; a binder that is none gives null, as a missing service.
 */
package com.gionee.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GNAccountInterface extends IInterface {

    String getAccountStatus() throws RemoteException;

    public static abstract class Stub extends Binder implements GNAccountInterface {
        private static final String DESCRIPTOR = "com.gionee.account.aidl.GNAccountInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GNAccountInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof GNAccountInterface ? (GNAccountInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
