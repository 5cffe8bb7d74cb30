/*
 * Packs a recipient and a FOTA state into 3 bytes: byte 0 is Recipient, and bytes 1 and 2 are
 * FotaState cast to a short, so higher bits are dropped.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Converter;

public class RecipientWriteStateInfo {
    public byte Recipient;
    public int FotaState;

    public byte[] toRaw() {
        byte[] fotaState = Converter.shortToBytes((short) FotaState);
        byte[] rawData = new byte[3];
        rawData[0] = Recipient;
        System.arraycopy(fotaState, 0, rawData, 1, 2);
        return rawData;
    }
}
