package com.zaltavia.statistics.util;

/**
 * RC4 stream cipher used on the synced config; coding twice gives the input back, so the same
 * call encodes and decodes.
 */
public class GioneeRC4 {

    // 与后台约定的密钥
    private static final byte[] KEY = "ZaltaviaStatsCfg".getBytes();

    public static byte[] code(byte[] data) {
        if (data == null) {
            return null;
        }
        // 密钥调度
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (KEY[i % KEY.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        // 生成密钥流并异或
        byte[] result = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            result[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return result;
    }
}
