/*
 * Converts between hex text and bytes or ints, always writing two upper-case digits a byte.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

/**
 * 十六进制字串与字节、整数之间的转换
 */
public class HexUtils {

    /**
     * "AA550A" becomes {0xAA, 0x55, 0x0A}. The text must have an even length.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last character; a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex, two characters a byte: {0xAA, 0x05} becomes "AA05".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps 0xAA as AA instead of a sign-extended FFFFFFAA.
            stringBuilder.append(String.format("%02X", b & 0xFF));
        }
        return stringBuilder.toString();
    }

    public static int HexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Two upper-case hex digits with no "0x" head: 175 gives "AF", 9 gives "09".
     */
    public static String IntToHexWithOutHead(int value) {
        // Values from 256 up give more than two digits, and a negative value gives eight.
        return String.format("%02X", value);
    }
}
