package com.lorvevel.libfota1562.constant;

/**
 * RACE ids of the FOTA commands and the layout of each, the one place the stages and the earbuds
 * agree on. A command is type 0x5A; its answer has the same id, type answerType(id), byte 6 the
 * status (0 success) and the answer's fields from byte 7. Fields are little endian; "rcp" is a
 * recipient byte (0xFF: the device itself); "flash" is storage type (1), address (4), length (4).
 * The answer of WRITE_FLASH, ERASE_FLASH, ERASE_STATUS and FLASH_SHA256 starts with storage type and
 * address whatever its status, so that the stage knows which of its commands it answers.
 */
public final class RaceId {
    public static final byte TYPE_CMD = 0x5A;
    public static final byte TYPE_RESPONSE = 0x5B;
    public static final byte TYPE_INDICATION = 0x5D;

    /** [dst type, dst id, command frame] -> indication [dst type, dst id, the partner's answer frame] */
    public static final int RELAY = 0x0D01;
    /** [] -> [dst type, dst id]...: where the agent can relay to */
    public static final int GET_AVA_DST = 0x0D00;
    /** dst type of the partner earbud */
    public static final byte DST_PARTNER = 0x05;

    /** [key (2), value] -> [] */
    public static final int WRITE_NV = 0x0A01;
    /** [size (2)] -> [] */
    public static final int RECLAIM_NV = 0x0A02;

    /** [storage, address (4), data] -> [storage, address (4)] */
    public static final int WRITE_FLASH = 0x0402;
    /** [flash] (whole 4 KB blocks) -> [storage, address (4)] */
    public static final int ERASE_FLASH = 0x0403;
    /** [storage, 1 lock / 0 unlock] -> []: erase and write are refused while locked */
    public static final int LOCK_UNLOCK = 0x0430;
    /** [flash] -> indication [flash, bitmap]: bit i (low bit first) set when 4 KB block i is erased */
    public static final int ERASE_STATUS = 0x0433;
    /** [flash] -> [storage, address (4), SHA-256 of the range (32)] */
    public static final int FLASH_SHA256 = 0x0434;

    /** [count, (rcp, partition id: 0 FOTA, 1 file system)...] -> [count, (rcp, partition id, storage, address (4), length (4))...] */
    public static final int QUERY_PARTITION = 0x1C00;
    /** [count, rcp...] -> [] */
    public static final int FOTA_START = 0x1C01;
    /** [count, rcp...] -> [count, (rcp, state (2))...] */
    public static final int QUERY_STATE = 0x1C02;
    /** [count, (rcp, state (2))...] -> [] */
    public static final int WRITE_STATE = 0x1C03;
    /** [] -> []: a new transaction, state back to 0xFFFF */
    public static final int START_TRANSACTION = 0x1C04;
    /** [flash] -> []: status 0 when the image there is whole and fits the device */
    public static final int CHECK_INTEGRITY = 0x1C05;
    /** [] -> [], then the device applies the image and reboots */
    public static final int COMMIT = 0x1C06;
    /** [] -> [], then the device reboots */
    public static final int DETACH_RESET = 0x1C07;
    /** [count, rcp..., reason: 0 cancelled, 4 done] -> [] */
    public static final int STOP = 0x1C08;
    /** indication; [count, rcp...] -> [count, rcp, length, descriptor (6), date (3: year - 2000, month, day), company (20), model (20)] */
    public static final int FW_INFO = 0x1C09;
    /** [count, rcp...] -> [count, rcp, length, version text] */
    public static final int GET_VERSION = 0x1C0A;
    /** [] -> [1 left / 2 right] */
    public static final int GET_AUDIO_CHANNEL = 0x1C0B;
    /** [] -> [percent] */
    public static final int GET_BATTERY = 0x1C0C;
    /** [] -> [] */
    public static final int SUSPEND_DSP = 0x1C0D;
    /** [] -> [] */
    public static final int RESUME_DSP = 0x1C0E;
    /** [file id (2), offset (4), length (4)] -> [data]: file 0xFF00 holds the file system version text */
    public static final int READ_ROFS = 0x1D02;

    public static byte answerType(int raceId) {
        return raceId == RELAY || raceId == ERASE_STATUS || raceId == FW_INFO ? TYPE_INDICATION : TYPE_RESPONSE;
    }
}
