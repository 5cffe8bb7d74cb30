package com.dallelor.eqlibrary;

import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    /**
     * Formats a value as four hexadecimal digits, for example 0x12 gives "0x0012".
     */
    public static String getIntToHexadecimal(int value) {
        return String.format(Locale.ROOT, "0x%04X", value);
    }
}
