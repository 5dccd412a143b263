/*
 * Turns a byte array into uppercase hexadecimal text, two digits per byte, so {0x01, 0xA2} gives
 * 01A2.
 */
package com.syrinor.sph.library;

/**
 * 数据转换工具
 */
public class DataConversion {

    /**
     * 字节数组转十六进制字符串，每字节两位
     */
    public static String encodeHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
