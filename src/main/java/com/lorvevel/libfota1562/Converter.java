package com.lorvevel.libfota1562;

/**
 * Byte helpers for RACE fields, which are little endian.
 */
public class Converter {
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Unsigned 16-bit value of a high and a low byte: (0x03, 0x11) gives 0x0311.
     */
    public static int bytesToU16(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static String byte2HexStr(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * Upper-case hex, bytes separated by spaces: {0x31, 0x2E} gives "31 2E".
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byte2HexStr(b)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Hex of the bytes from last to first, without spaces: {0x11, 0x03} gives "0311".
     */
    public static String byte2HexStrReverse(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            sb.append(byte2HexStr(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * "312E30" gives "1.0". Zero bytes, the padding of fixed-size text fields, are left out.
     */
    public static String hexStrToAsciiStr(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c != 0) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
