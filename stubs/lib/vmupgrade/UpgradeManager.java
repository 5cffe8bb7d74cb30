/*
 * Replacement of the outside VM-upgrade library (vmupgrade.*), written from the app's callers
 * (UpgradeSoftwareActivity, UpgradeSoftwareActivityTest through the service): the host side of the
 * upgrade protocol. It knows no GAIA framing: its Listener carries each message to the device and
 * back, and the service feeds it the device's messages and the link's drops and returns.
 */
package vmupgrade;

import static vmupgrade.codes.OpCodes.*;
import static vmupgrade.codes.ResumePoints.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class UpgradeManager {
    /** Listener.onUpgradeMessage types: the service's message 7 arg1. */
    public static final int FINISHED = 0, CONFIRMATION = 1, STEP = 2, ERROR = 3, PROGRESS = 4, ENDED = 5;
    /** Confirmation types: sendConfirmation answers them; the screens show 4 and 5 as dialogs. */
    public static final int CONFIRM_TRANSFER_COMPLETE = 1, CONFIRM_COMMIT = 2, CONFIRM_IN_PROGRESS = 3,
            CONFIRM_SYNC_ID_DIFFERENT = 4, CONFIRM_BATTERY_LOW = 5;

    public interface Listener {
        /** Carries one upgrade-protocol message to the device, in order with the others. */
        void sendUpgradeMessage(byte[] message);

        /** Opens (true) or closes (false) the device's upgrade channel. */
        void setUpgradeChannel(boolean open);

        /** Reports: FINISHED, CONFIRMATION Integer, STEP Integer, ERROR UpgradeError, PROGRESS Double, ENDED. */
        void onUpgradeMessage(int type, Object content);
    }

    private final Listener listener;
    private byte[] file;
    private int syncId, resumePoint;
    private boolean upgrading, connected = true, aborting, restart;

    public UpgradeManager(Listener listener) {
        this.listener = listener;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public void startUpgrade(File f) {
        if (upgrading) return;
        byte[] data = null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data = new byte[(int) f.length()]);
        } catch (Exception e) {
            data = null;
        }
        upgrading = true;
        if (data == null || data.length == 0) {
            fail(new UpgradeError(UpgradeError.FILE_ERROR));
        } else if (!connected) {
            fail(new UpgradeError(UpgradeError.BOARD_NOT_READY));
        } else {
            file = data;
            CRC32 crc = new CRC32();
            crc.update(data);
            syncId = (int) crc.getValue();
            open();
        }
    }

    /** Asks the device to forget the upgrade; with the link down the upgrade just ends here. */
    public void abortUpgrade() {
        if (!upgrading) return;
        restart = false;
        if (connected) abort();
        else end();
    }

    public void sendConfirmation(int type, boolean accept) {
        if (!upgrading) return;
        if (!accept) {
            abortUpgrade();
            return;
        }
        switch (type) {
            case CONFIRM_TRANSFER_COMPLETE: send(TRANSFER_COMPLETE_RES); break;
            case CONFIRM_COMMIT: send(COMMIT_CFM); break;
            case CONFIRM_IN_PROGRESS: send(IN_PROGRESS_RES); break;
            case CONFIRM_SYNC_ID_DIFFERENT: restart = true; abort(); break; // the device drops the other upgrade
            case CONFIRM_BATTERY_LOW: send(START_REQ, (byte) 1); break;
        }
    }

    /** The link dropped (the device reboots mid-upgrade): wait for it to come back; an abort ends here. */
    public void onDisconnected() {
        connected = false;
        if (aborting) end();
    }

    /** The link is back: an upgrade under way syncs again and goes on from the device's resume point. */
    public void onReconnected() {
        connected = true;
        if (upgrading) open();
    }

    /** One upgrade-protocol message from the device. */
    public void onMessage(byte[] m) {
        if (!upgrading || m == null || m.length == 0 || aborting && m[0] != ABORT_CFM) return;
        ByteBuffer b = ByteBuffer.wrap(m, 1, m.length - 1);
        try {
            switch (m[0]) {
                case SYNC_CFM:
                    resumePoint = b.get();
                    if (b.getInt() != syncId) confirm(CONFIRM_SYNC_ID_DIFFERENT);
                    else send(START_REQ, (byte) 0);
                    break;
                case START_CFM:
                    if (b.get() == START_BATTERY_LOW) confirm(CONFIRM_BATTERY_LOW);
                    else resume(resumePoint);
                    break;
                case DATA_BYTES_REQ:
                    int length = b.getInt();
                    sendData(b.getInt(), length);
                    break;
                case TRANSFER_COMPLETE_IND: resume(TRANSFER_COMPLETE); break;
                case COMMIT_REQ: resume(COMMIT); break;
                case COMPLETE_IND:
                    listener.onUpgradeMessage(FINISHED, null);
                    end();
                    break;
                case ABORT_CFM:
                    aborting = false;
                    if (restart) {
                        restart = false;
                        sync();
                    } else {
                        end();
                    }
                    break;
                case ERROR_IND: fail(new UpgradeError(UpgradeError.ERROR_FROM_DEVICE, b.getShort() & 0xFFFF)); break;
                default: throw new IllegalStateException();
            }
        } catch (BufferUnderflowException | IllegalStateException e) {
            send(ABORT_REQ);
            fail(new UpgradeError(UpgradeError.PROTOCOL_EXCEPTION));
        } catch (RuntimeException e) {
            send(ABORT_REQ);
            fail(new UpgradeError(UpgradeError.EXCEPTION));
        }
    }

    private void abort() {
        aborting = true;
        send(ABORT_REQ);
    }

    private void open() {
        listener.setUpgradeChannel(true);
        sync();
    }

    private void sync() {
        send(ByteBuffer.allocate(5).put(SYNC_REQ).putInt(syncId).array());
    }

    /** Reports the step reached and asks what that step needs. */
    private void resume(int point) {
        listener.onUpgradeMessage(STEP, point);
        switch (point) {
            case DATA_TRANSFER: send(DATA_START_REQ); break;
            case TRANSFER_COMPLETE: confirm(CONFIRM_TRANSFER_COMPLETE); break;
            case IN_PROGRESS: confirm(CONFIRM_IN_PROGRESS); break;
            case COMMIT: confirm(CONFIRM_COMMIT); break;
            default: throw new IllegalStateException();
        }
    }

    /** Sends the bytes the device asked for; the last ones lead to its validation. */
    private void sendData(int offset, int length) {
        int from = Math.max(0, Math.min(offset, file.length)), n = Math.max(0, Math.min(length, file.length - from));
        boolean last = from + n >= file.length;
        listener.onUpgradeMessage(PROGRESS, (from + n) * 100.0 / file.length);
        if (last) listener.onUpgradeMessage(STEP, VALIDATION);
        send(ByteBuffer.allocate(2 + n).put(DATA).put((byte) (last ? 1 : 0)).put(file, from, n).array());
    }

    private void confirm(int type) {
        listener.onUpgradeMessage(CONFIRMATION, type);
    }

    private void fail(UpgradeError error) {
        listener.onUpgradeMessage(ERROR, error);
        end();
    }

    private void end() {
        upgrading = aborting = false;
        if (connected && file != null) listener.setUpgradeChannel(false);
        file = null;
        listener.onUpgradeMessage(ENDED, null);
    }

    private void send(byte... message) {
        listener.sendUpgradeMessage(message);
    }
}
