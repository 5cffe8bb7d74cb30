/*
 * Stand-in for the T10 earbuds' upgrade side: the device end of the VM upgrade protocol
 * (vmupgrade.codes.OpCodes), answering the host's messages from the state it keeps. Pure Java.
 *
 * A firmware image it accepts: "T10F", version major, minor, patch, 0, payload length (4, big-endian),
 * CRC32 of the payload (4, big-endian), payload. It asks for the header first and refuses a wrong
 * magic at once; a length or checksum that doesn't match is refused once the last bytes are in.
 * Its upgrade (sync id, resume point, bytes received) outlives a dropped link, as in real earbuds.
 */
package stubs.earbuds;

import static vmupgrade.codes.OpCodes.*;
import static vmupgrade.codes.ResumePoints.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import vmupgrade.codes.ReturnCodes;

public class VmUpgradeDevice {
    public static final int HEADER = 16, CHUNK = 192, LOW_BATTERY = 20;
    private static final byte[] MAGIC = {'T', '1', '0', 'F'};

    /** Battery percent: under LOW_BATTERY the device asks before starting. */
    public int battery = 100;
    private final Runnable onReboot;
    private byte[] version = {1, 0, 1};
    private int syncId, point = -1, expected; // point -1: no upgrade kept; expected 0: header not in yet
    private ByteArrayOutputStream image;

    /** @param onReboot told when the device reboots: its carrier drops the link, then brings it back. */
    public VmUpgradeDevice(Runnable onReboot) {
        this.onReboot = onReboot;
    }

    /** Running firmware version: major, minor, patch. */
    public byte[] getVersion() {
        return version.clone();
    }

    /** One message from the host; returns the device's answers. */
    public List<byte[]> onMessage(byte[] m) {
        ByteBuffer b = ByteBuffer.wrap(m);
        try {
            switch (b.get()) {
                case SYNC_REQ:
                    if (point < 0) {
                        syncId = b.getInt();
                        point = DATA_TRANSFER;
                        image = new ByteArrayOutputStream();
                        expected = 0;
                    }
                    return reply(ByteBuffer.allocate(6).put(SYNC_CFM).put((byte) point).putInt(syncId));
                case START_REQ:
                    need(point >= 0);
                    return reply(START_CFM, battery < LOW_BATTERY && b.get() == 0 ? START_BATTERY_LOW : START_OK);
                case DATA_START_REQ:
                    need(point == DATA_TRANSFER);
                    return request();
                case DATA:
                    need(point == DATA_TRANSFER);
                    return onData(b.get() != 0, m);
                case TRANSFER_COMPLETE_RES:
                    need(point == TRANSFER_COMPLETE);
                    point = IN_PROGRESS;
                    onReboot.run();
                    return Collections.emptyList();
                case IN_PROGRESS_RES:
                    need(point == IN_PROGRESS);
                    point = COMMIT;
                    return reply(COMMIT_REQ);
                case COMMIT_CFM:
                    need(point == COMMIT);
                    version = Arrays.copyOfRange(image.toByteArray(), 4, 7);
                    point = -1;
                    return reply(COMPLETE_IND);
                case ABORT_REQ:
                    point = -1;
                    return reply(ABORT_CFM);
                default:
                    throw new IllegalStateException();
            }
        } catch (RuntimeException e) {
            return error(ReturnCodes.UNEXPECTED_REQUEST);
        }
    }

    private List<byte[]> onData(boolean last, byte[] m) {
        image.write(m, 2, m.length - 2);
        byte[] img = image.toByteArray();
        ByteBuffer h = ByteBuffer.wrap(img);
        if (expected == 0 && img.length >= HEADER) {
            if (!Arrays.equals(Arrays.copyOf(img, 4), MAGIC)) return error(ReturnCodes.FILE_HEADER);
            expected = HEADER + h.getInt(8);
        }
        int want = expected == 0 ? HEADER : expected;
        if (img.length < want && !last) return request();
        if (img.length != want || !last) return error(ReturnCodes.FILE_LENGTH);
        CRC32 crc = new CRC32();
        crc.update(img, HEADER, img.length - HEADER);
        if ((int) crc.getValue() != h.getInt(12)) return error(ReturnCodes.FILE_CHECKSUM);
        point = TRANSFER_COMPLETE;
        return reply(TRANSFER_COMPLETE_IND);
    }

    /** Asks for the next bytes: the header, then chunks of the length the header gives. */
    private List<byte[]> request() {
        int offset = image.size(), length = expected == 0 ? HEADER - offset : Math.min(CHUNK, expected - offset);
        return reply(ByteBuffer.allocate(9).put(DATA_BYTES_REQ).putInt(length).putInt(offset));
    }

    private List<byte[]> error(int code) {
        point = -1;
        return reply(ByteBuffer.allocate(3).put(ERROR_IND).putShort((short) code));
    }

    private static void need(boolean state) {
        if (!state) throw new IllegalStateException();
    }

    private static List<byte[]> reply(byte... message) {
        return Collections.singletonList(message);
    }

    private static List<byte[]> reply(ByteBuffer message) {
        return Collections.singletonList(message.array());
    }
}
