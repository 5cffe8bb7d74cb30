/*
 * Formats byte arrays as lowercase hex, as upper-case spaced hex or as dotted decimal, and parses
 * hex text back into an int; a null array gives "".
 */
package com.dallelor.pamu.utils;

/**
 * 字节与十六进制字符串之间的转换
 */
public class DigitalTrans {

    /**
     * 字节数组转十六进制字符串，如 {0x02, 0xB1} -> "02b1"
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte such as (byte) 0xB1, which is -79, into 177,
            // so it prints as "b1".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 字节数组转大写十六进制字符串，字节之间以空格分开
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * 字节数组按十进制以点连接，如 {1, 0, 2} -> "1.0.2"
     */
    public static String bytetoString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append('.');
            sb.append(bytes[i] & 0xFF);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转十进制数，如 "82b1" -> 33457
     */
    public static int hexStringToAlgorism(String hex) {
        // Throws NumberFormatException on empty or non-hex text, and on values above 0x7FFFFFFF
        // such as "80000000".
        return Integer.parseInt(hex, 16);
    }
}
