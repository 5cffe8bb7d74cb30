/*
 * Replacement of the outside VM-upgrade library (vmupgrade.*), written from the app's callers:
 * the upgrade-protocol messages, the one place both ends (UpgradeManager and the stand-in earbuds)
 * take them from. A message is [opcode:1][payload], numbers big-endian.
 */
package vmupgrade.codes;

public final class OpCodes {
    // host -> device
    public static final byte SYNC_REQ = 0x01;              // [syncId:4] CRC32 of the whole file
    public static final byte START_REQ = 0x03;             // [force:1] 1 = go on although the battery is low
    public static final byte DATA_START_REQ = 0x05;        // []
    public static final byte DATA = 0x07;                  // [last:1][bytes] answer to DATA_BYTES_REQ
    public static final byte TRANSFER_COMPLETE_RES = 0x0B; // [] go on: the device reboots
    public static final byte IN_PROGRESS_RES = 0x0D;       // [] go on after the reboot
    public static final byte COMMIT_CFM = 0x0F;            // [] keep the new image
    public static final byte ABORT_REQ = 0x10;             // [] the device forgets the upgrade
    // device -> host
    public static final byte SYNC_CFM = 0x02;              // [resumePoint:1][syncId:4] the device's own
    public static final byte START_CFM = 0x04;             // [status:1] START_OK or START_BATTERY_LOW
    public static final byte DATA_BYTES_REQ = 0x06;        // [length:4][offset:4]
    public static final byte TRANSFER_COMPLETE_IND = 0x0A; // [] file received and valid
    public static final byte COMMIT_REQ = 0x0E;            // []
    public static final byte ABORT_CFM = 0x11;             // []
    public static final byte COMPLETE_IND = 0x12;          // [] new image committed
    public static final byte ERROR_IND = 0x13;             // [returnCode:2] (ReturnCodes)

    public static final byte START_OK = 0, START_BATTERY_LOW = 1;
}
