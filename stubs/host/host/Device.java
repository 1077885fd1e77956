/*
 * Stand-in for the phone the app runs on. Robolectric plays Android but not this ROM: it lacks the
 * ROM's ro.gn.* properties, a build date, a battery report, a mounted card and a chosen network.
 * apply() gives them before a run; each property, and the imei, may be set with -D<name>=<value>.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

public final class Device {
    /** The ROM's properties and their values on this stand-in phone. */
    private static final String[][] PROPERTIES = {
            {"ro.product.model", "GN5001"},
            {"ro.gn.gnznvernumber", "GN5001_V1.0.0"},
            {"ro.gn.gnromvernumber", "ROM_V3.1.0"},
            {"ro.build.display.id", "GN5001_V1.0.0"},
            {"ro.build.date.utc", "1767225600"},
            {"ro.build.version.release", "15"},
            {"ro.product.manufacturer", "GN"},
            {"gsm.operator.alpha", "Operator"},
    };

    /** The folder that plays the phone's external card. */
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    private Device() {
    }

    public static void apply() {
        for (String[] p : PROPERTIES) {
            ShadowSystemProperties.override(p[0], System.getProperty(p[0], p[1]));
        }
        ShadowBuild.setModel(System.getProperty("ro.product.model", PROPERTIES[0][1]));
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(SDCARD, 1 << 20, 1 << 19, 1 << 19); // 4 GB card, 2 GB free
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(0, System.getProperty("imei", "860000000000001"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setBattery(80, false);
    }

    /** Connects the phone to Wi-Fi or mobile data, or to nothing with -1. */
    public static void setNetwork(int type) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type);
        // first: Robolectric forgets every network's info when none is active
        shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi
                : type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        Servers.reachable(type != -1);
    }

    private static NetworkInfo info(int type, int connected) {
        boolean on = type == connected;
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Reports the battery level in percent, as the sticky battery broadcast does. */
    public static void setBattery(int level, boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }
}
