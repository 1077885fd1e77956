/*
 * Stand-in for the phone ROM's dual-SIM GnTelephonyManager, which this machine lacks: the device
 * id of a SIM slot, read from Android's TelephonyManager.
 */
package gionee.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class GnTelephonyManager {

    public static String getDeviceIdGemini(int slot) {
        TelephonyManager tm = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId(slot);
    }
}
