/*
 * Replacement of the outside VM-upgrade library (vmupgrade.*), written from the app's callers:
 * the codes the device sends in OpCodes.ERROR_IND, and their messages for the error dialog.
 */
package vmupgrade.codes;

public final class ReturnCodes {
    public static final int UNEXPECTED_REQUEST = 0x11, FILE_HEADER = 0x21, FILE_LENGTH = 0x22,
            FILE_CHECKSUM = 0x23;

    public static String getReturnCodesMessage(int code) {
        switch (code) {
            case UNEXPECTED_REQUEST: return "The device did not expect this request";
            case FILE_HEADER: return "The file is not a firmware image for this device";
            case FILE_LENGTH: return "The file length does not match its header";
            case FILE_CHECKSUM: return "The file checksum is wrong";
            default: return "Unknown error";
        }
    }
}
