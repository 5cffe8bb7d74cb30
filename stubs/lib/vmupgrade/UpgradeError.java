/*
 * Replacement of the outside VM-upgrade library (vmupgrade.*), written from the app's callers
 * (UpgradeSoftwareActivity, UpgradeSoftwareActivityTest): an error met during an upgrade.
 */
package vmupgrade;

public class UpgradeError {
    /** Error types, as the screens' manageError reads them. */
    public static final int BOARD_NOT_READY = 1, PROTOCOL_EXCEPTION = 2, ERROR_FROM_DEVICE = 3,
            EXCEPTION = 4, FILE_ERROR = 6;

    private final int error, returnCode;

    public UpgradeError(int error) {
        this(error, 0);
    }

    /** @param returnCode the device's code (vmupgrade.codes.ReturnCodes), for ERROR_FROM_DEVICE. */
    public UpgradeError(int error, int returnCode) {
        this.error = error;
        this.returnCode = returnCode;
    }

    public int getError() {
        return error;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
