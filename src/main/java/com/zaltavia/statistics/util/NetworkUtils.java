/*
 * Classifies the device's active connection into one of the group strings below for statistics.
 * getCurrentNetworkType fetches the active NetworkInfo through ConnectivityManager, maps its
 * integer subtype to a name with getNetworkNameByType, then hands the type name and that subtype
 * name to getNetworkGroup, which picks 2G, 3G, 4G, WIFI or Unknown. A null context, no active
 * network or a null type name each end in NET_GROUP_UNKNOWN, so a returned group is never null.
 */
package com.zaltavia.statistics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltavia.statistics.Constants;

import java.util.Locale;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    //2G网络
    public static final String NET_GROUP_MOBILE_2G = "2G";
    //3G网络
    public static final String NET_GROUP_MOBILE_3G = "3G";
    //4G网络
    public static final String NET_GROUP_MOBILE_4G = "4G";
    //wifi网络
    public static final String NET_GROUP_WIFI = "WIFI";
    //未知网络
    public static final String NET_GROUP_UNKNOWN = "Unknown";


    /**
     * 根据网络子类型获取网络名称
     */
    private static String getNetworkNameByType(int networkType) {
        // The names produced here must match the literals tested in getNetworkGroup exactly,
        // because that method compares with equals. Any code not listed, including a newer
        // subtype, yields NET_GROUP_UNKNOWN and so lands in the Unknown group.
        String typeName;
        switch (networkType) {
            case 1:
                typeName = "EDGE";
                break;
            case 2:
                typeName = "EDGE";
                break;
            case 3:
                typeName = "UMTS";
                break;
            case 4:
                typeName = "CDMA";
                break;
            case 5:
                typeName = "EVDO_0";
                break;
            case 6:
                typeName = "EVDO_A";
                break;
            case 7:
                typeName = "1xRTT";
                break;
            case 8:
                typeName = "HSDPA";
                break;
            case 9:
                typeName = "HSUPA";
                break;
            case 10:
                typeName = "HSPA";
                break;
            case 11:
                typeName = "iDen";
                break;
            case Constants.TelephonyManager.NETWORK_TYPE_EVDO_B:
                typeName = "EVDO_B";
                break;
            case Constants.TelephonyManager.NETWORK_TYPE_LTE:
                typeName = "LTE";
                break;
            case Constants.TelephonyManager.NETWORK_TYPE_EHRPD:
                typeName = "EHRPD";
                break;
            case Constants.TelephonyManager.NETWORK_TYPE_HSPAP:
                typeName = "HSPAP";
                break;
            default:
                typeName = NET_GROUP_UNKNOWN;
        }
        return typeName;
    }

    public static String getCurrentNetworkType(Context context) {
        String networkGroupName = NET_GROUP_UNKNOWN;
        if(context != null) {
            // Example trace: a connection whose type name contains MOBILE and whose subtype is the
            // code mapped to "LTE" reaches getNetworkGroup with "LTE", which returns "4G".
            NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
            if (activeNetworkInfo != null) {
                String typeName = activeNetworkInfo.getTypeName();
                int subType = activeNetworkInfo.getSubtype();
                LogUtils.log(TAG, LogUtils.getThreadName() + "typeName: " + typeName + ",subType :" + subType);
                // The subtype is mapped even for wifi, but its name is then ignored, because only
                // the mobile branch of getNetworkGroup looks at it.
                if (typeName != null) {
                    String subTypeName = getNetworkNameByType(subType);
                    networkGroupName = getNetworkGroup(typeName, subTypeName);
                }
            }
        }
        return networkGroupName;
    }

    /**
     * Returns null when the system reports no active network, which getCurrentNetworkType turns
     * into NET_GROUP_UNKNOWN.
     */
    private  static NetworkInfo getActiveNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();

    }

    private static  String getNetworkGroup(String typeName, String subTypeName) {
        String mainTypeName = NET_GROUP_UNKNOWN;
        LogUtils.log(TAG, LogUtils.getThreadName() + "In:typeName: " + typeName + ",In:subTypeName: " + subTypeName);
        // The mobile test uses contains and ignores case, while the wifi test needs an exact
        // "WIFI". Any other type name, for example ethernet, falls through to NET_GROUP_UNKNOWN.
        if(typeName.toUpperCase(Locale.US).contains("MOBILE")){
            // The subtype name is tested against the three generation lists in order; for example
            // "HSPA" misses the 2G list, matches the 3G list and yields "3G". A name in no list
            // leaves mainTypeName at its initial NET_GROUP_UNKNOWN, so the last branch changes
            // nothing.
            if(subTypeName.equals("CDMA")
                    || subTypeName.equals("EDGE")
                    || subTypeName.equals("GPRS")
                    || subTypeName.equals("1xRTT")
                    || subTypeName.equals("iDen")) {
                mainTypeName = NET_GROUP_MOBILE_2G;
            }else if(subTypeName.equals("UMTS")
                    || subTypeName.equals("EVDO_0")
                    || subTypeName.equals("EVDO_A")
                    || subTypeName.equals("EVDO_B")
                    || subTypeName.equals("HSDPA")
                    || subTypeName.equals("HSUPA")
                    || subTypeName.equals("HSPA")
                    || subTypeName.equals("EHRPD")
                    || subTypeName.equals("HSPAP")) {
                mainTypeName = NET_GROUP_MOBILE_3G;
            }else if(subTypeName.equals("LTE")) {
                mainTypeName = NET_GROUP_MOBILE_4G;
            }else if(subTypeName.equals(NET_GROUP_UNKNOWN)){
                mainTypeName = NET_GROUP_UNKNOWN;
            }
        }else if (typeName.equals("WIFI")){
            mainTypeName = NET_GROUP_WIFI;
        }
        LogUtils.log(TAG, LogUtils.getThreadName() + "Out:mainTypeName:" + mainTypeName);
        return mainTypeName;
    }
}
