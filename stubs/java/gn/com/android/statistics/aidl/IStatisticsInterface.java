/*
 * Stand-in for the statistics app's bound service interface, which this machine lacks: its
 * interface with the methods the code calls, and the Stub it binds through. A run binds a local
 * Stub subclass in the same process; a binder that is none gives null, as a missing service.
 */
package gn.com.android.statistics.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IStatisticsInterface extends IInterface {

    boolean isHasAuthorize(String packageName) throws RemoteException;

    void WriteStatistisMessage(String packageName, String version, String content)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IStatisticsInterface {
        private static final String DESCRIPTOR = "gn.com.android.statistics.aidl.IStatisticsInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStatisticsInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IStatisticsInterface ? (IStatisticsInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
