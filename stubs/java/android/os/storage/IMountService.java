/*
 * Stand-in for the phone ROM's IMountService, the "mount" service interface with the ROM's
 * isSDExist, which this machine's Android lacks. A binder that is no local IMountService (the
 * system's own storage service) is answered from Environment's external storage state.
 */
package android.os.storage;

import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountService extends IInterface {

    boolean isSDExist() throws RemoteException;

    public static abstract class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "android.os.storage.IMountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMountService) {
                return (IMountService) iin;
            }
            return new Stub() {
                @Override
                public boolean isSDExist() {
                    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
