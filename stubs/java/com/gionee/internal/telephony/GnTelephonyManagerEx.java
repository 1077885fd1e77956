/*
 * Stand-in for the phone ROM's GnTelephonyManagerEx, which this machine lacks: the network type
 * as Android's TelephonyManager reports it.
 */
package com.gionee.internal.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class GnTelephonyManagerEx {
    private static final GnTelephonyManagerEx sInstance = new GnTelephonyManagerEx();

    public static GnTelephonyManagerEx getDefault() {
        return sInstance;
    }

    public int getNetworkType() {
        TelephonyManager tm = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkType();
    }
}
