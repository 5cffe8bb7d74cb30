package com.lorvevel.libfota1562.nvr;

/**
 * One NV key and the value to write to it.
 */
public class NvrDescriptor {
    private final int mNvKey;
    private final byte[] mNvValue;

    public NvrDescriptor(int nvKey, byte[] nvValue) {
        mNvKey = nvKey;
        mNvValue = nvValue;
    }

    public int getNvKey() {
        return mNvKey;
    }

    public byte[] getNvValue() {
        return mNvValue;
    }
}
