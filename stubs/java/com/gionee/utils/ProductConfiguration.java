/*
 * Stand-in for the phone ROM's ProductConfiguration, which this machine lacks. Only getUAString is
 * called: the User-Agent of the update requests. Nothing in the code fixes its form, so it is
 * Android's usual agent form from android.os.Build, with the ROM version and the imei appended.
 */
package com.gionee.utils;

import android.os.Build;
import android.os.SystemProperties;

public class ProductConfiguration {

    public static String getUAString(String imei) {
        return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ") Rom/" + SystemProperties.get("ro.gn.gnromvernumber")
                + " Imei/" + imei;
    }
}
