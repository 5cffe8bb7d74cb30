package com.lorvevel.libfota1562.nvr;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an NVR file: records of NV key (2, little endian), value length (2, little endian) and
 * value, up to the end of the file.
 */
public class NvrBinParser {
    private static final String TAG = "NvrBinParser";
    private final String mFilePath;
    private List<NvrDescriptor> mListNvrDescriptor;

    public NvrBinParser(String filePath) {
        mFilePath = filePath;
    }

    /**
     * A file that cannot be read or ends inside a record leaves the list null.
     */
    public void startParse() {
        mListNvrDescriptor = null;
        File file = new File(mFilePath);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (Exception e) {
            Log.e(TAG, "read " + mFilePath + ": " + e.getMessage());
            return;
        }
        List<NvrDescriptor> list = new ArrayList<>();
        int i = 0;
        while (i + 4 <= data.length) {
            int key = (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
            int length = (data[i + 2] & 0xFF) | (data[i + 3] & 0xFF) << 8;
            if (i + 4 + length > data.length) {
                return;
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i + 4, value, 0, length);
            list.add(new NvrDescriptor(key, value));
            i += 4 + length;
        }
        if (i == data.length) {
            mListNvrDescriptor = list;
        }
    }

    public List<NvrDescriptor> getListNvrDescriptor() {
        return mListNvrDescriptor;
    }
}
