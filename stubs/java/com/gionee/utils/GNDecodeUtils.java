/*
 * Stand-in for the phone ROM's GNDecodeUtils, which this machine lacks. The code sends its result
 * as the imei parameter of the update requests; nothing says how the ROM transforms the imei, so
 * it is handed on unchanged.
 */
package com.gionee.utils;

public class GNDecodeUtils {

    public static String get(String imei) {
        return imei;
    }
}
