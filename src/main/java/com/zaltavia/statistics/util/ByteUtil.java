package com.zaltavia.statistics.util;

/**
 * Converts numbers to and from bytes in big-endian (network) order.
 */
public class ByteUtil {

    /**
     * 取int的低length个字节, 高位在前; e.g. intToByte(0x0102, 2) gives {1, 2}.
     */
    public static byte[] intToByte(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /**
     * 高位在前, 各字节按无符号读取; e.g. {0x01, 0xF4} gives 500.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] longToByte(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
