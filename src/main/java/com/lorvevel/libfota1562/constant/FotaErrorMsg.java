/*
 * Turns a FotaErrorEnum into readable text, which Lorvevel1562FotaListenerMgr uses when an error
 * is reported without a message of its own.
 */
package com.lorvevel.libfota1562.constant;

public class FotaErrorMsg {
    /**
     * Text of an error; the reserved entries give their name.
     */
    public static String findErrorMsg(FotaErrorEnum error) {
        // A switch on a null enum throws NullPointerException, so callers must pass a real error.
        switch (error) {
            case SUCCESS: return "Success";
            case EXCEPTION: return "Exception";
            case INTERRUPTED: return "Interrupted";
            case ERROR_STATUS: return "The device answered with an error status";
            case RESPONSE_TIMEOUT: return "The device did not answer";
            case BATTERY_LOW: return "Battery level is too low";
            case WRONG_PARTITION_ADDR: return "Wrong partition address";
            case FOTA_BIN_FILE_NOT_FOUND: return "Firmware file not found";
            case ABNORMALLY_DISCONNECTED: return "Disconnected";
            case USER_CANCELLED: return "Cancelled by the user";
            case DEVICE_CANCELLED: return "Cancelled by the device";
            case DEVICE_CANCELLED_PARTNER_LOSS: return "Cancelled by the device: partner lost";
            case DEVICE_CANCELLED_FOTA_FAIL: return "Cancelled by the device: update failed";
            case DEVICE_CANCELLED_FOTA_TIMEOUT: return "Cancelled by the device: update timed out";
            case CONNECTION_ERROR: return "Connection error";
            case ERROR_SHA256: return "Written data does not match the file";
            case PARTNER_NOT_FOUND: return "Partner not found";
            case FILESYSTEM_SIZE_FAIL: return "File system size does not fit";
            // Any entry not listed above falls back to its constant name, so an entry new to the
            // enum still gets a message without touching this switch.
            default: return error.name();
        }
    }
}
