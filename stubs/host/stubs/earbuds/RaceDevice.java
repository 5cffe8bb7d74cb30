/*
 * Stand-in for the T10M earbuds' firmware-update side: the RACE commands of the FOTA library
 * (ids and layouts in com.lorvevel.libfota1562.constant.RaceId), answered by the agent bud, the one
 * linked to the phone, and by the partner bud through the agent's relay (0x0D01). Each bud keeps
 * its own side, battery, versions, FOTA state and flash (a FOTA and a file-system
 * partition). Pure Java.
 *
 * A T10M image (the files T10M_L, T10M_R, T10M_FS): "T10M", kind (1 left bud, 2 right bud, 3 file
 * system), version major, minor, patch, body length (4, little endian), SHA-256 of the body (32),
 * body. The integrity check and the commit refuse (status 1) an image with another magic, a body
 * that doesn't match its length or SHA-256, or a bud image of the other side. Committing a bud
 * image makes its version the bud's; committing a file-system image copies it to the file-system
 * partition. FOTA state: 0xFFFF idle, then what WRITE_STATE stores; a commit, or a reset from
 * 0x0222 / 0x0322, leaves 0x0101 after the reboot; START_TRANSACTION and a cancelling STOP give
 * 0xFFFF back. Erase and write are refused while the flash is locked (so after every reboot).
 */
package stubs.earbuds;

import static com.lorvevel.libfota1562.constant.RaceId.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RaceDevice {
    public static final int LEFT = 1, RIGHT = 2, FILE_SYSTEM = 3;
    public static final int HEADER = 44;
    static final byte OK = 0, REFUSED = 1, PARTNER_ID = 1, STORAGE = 0;
    static final int BLOCK = 0x1000;

    /** The bud the phone is linked to, and the other one. */
    public final Bud agent, partner;
    private boolean reboot;

    /** @param agentSide LEFT or RIGHT: the side of the agent; the partner is the other side. */
    public RaceDevice(int agentSide) {
        agent = new Bud(agentSide);
        partner = new Bud(LEFT + RIGHT - agentSide);
    }

    /** RACE frames from the phone, one or more back to back; returns the answers in order (none to other frames). */
    public synchronized List<byte[]> onFrame(byte[] data) {
        List<byte[]> answers = new ArrayList<>();
        for (int i = 0; i + 6 <= data.length && data[i] == 0x05; ) {
            int end = i + 4 + u16(data, i + 2);
            if (end > data.length) break;
            byte[] frame = Arrays.copyOfRange(data, i, end);
            i = end;
            if (frame[1] != TYPE_CMD) continue;
            int id = u16(frame, 4);
            answers.add(id == RELAY ? relay(frame)
                    : id == GET_AVA_DST ? frame(answerType(id), id, new byte[]{OK, DST_PARTNER, PARTNER_ID})
                    : agent.answer(frame));
        }
        if (agent.rebooting) {
            agent.reboot();
            reboot = true;
        }
        return answers;
    }

    /**
     * True once after answers that reboot the agent (commit, reset): the carrier sends those
     * answers, then drops the link and brings it back. The buds keep their state.
     */
    public synchronized boolean takeReboot() {
        boolean r = reboot;
        reboot = false;
        return r;
    }

    /** GET_AVA_DST is the agent's own; a relay to the partner comes back as [dst, its answer]. */
    private byte[] relay(byte[] frame) {
        if (frame.length < 14 || frame[6] != DST_PARTNER || frame[7] != PARTNER_ID) {
            return frame(TYPE_RESPONSE, RELAY, new byte[]{REFUSED});
        }
        byte[] inner = partner.answer(Arrays.copyOfRange(frame, 8, frame.length));
        if (partner.rebooting) partner.reboot();
        byte[] payload = new byte[inner.length + 2];
        payload[0] = DST_PARTNER;
        payload[1] = PARTNER_ID;
        System.arraycopy(inner, 0, payload, 2, inner.length);
        return frame(TYPE_INDICATION, RELAY, payload);
    }

    static byte[] frame(byte type, int id, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) 0x05).put(type).putShort((short) (payload.length + 2)).putShort((short) id).put(payload).array();
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static byte[] sha256(byte[] data, int from, int to) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, from, to));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Bud {
        /** LEFT or RIGHT. */
        public final int side;
        public int battery = 90;
        public String version = "1.0.1", fsVersion = "1.0.1";
        public int fotaState = 0xFFFF;
        /** Partition 0 (FOTA) and 1 (file system): start address and flash contents. */
        final int[] address = {0x00200000, 0x00300000};
        final byte[][] flash = {new byte[0x10000], new byte[0x8000]};
        boolean locked = true, rebooting;

        Bud(int side) {
            this.side = side;
            for (byte[] f : flash) Arrays.fill(f, (byte) 0xFF);
        }

        void reboot() {
            rebooting = false;
            locked = true;
        }

        /** One command frame; its answer frame: status, then the fields. */
        byte[] answer(byte[] frame) {
            int id = u16(frame, 4);
            ByteBuffer in = ByteBuffer.wrap(frame, 6, frame.length - 6).slice().order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            out.put(OK);
            byte status;
            try {
                status = run(id, in, out);
            } catch (RuntimeException e) { // a frame shorter than its command needs
                status = REFUSED;
            }
            out.put(0, status);
            return frame(answerType(id), id, Arrays.copyOf(out.array(), out.position()));
        }

        private byte run(int id, ByteBuffer in, ByteBuffer out) {
            switch (id) {
                case GET_BATTERY:
                    out.put((byte) battery);
                    return OK;
                case GET_AUDIO_CHANNEL:
                    out.put((byte) side);
                    return OK;
                case GET_VERSION:
                    return text(in, out, version.getBytes());
                case FW_INFO: // descriptor (6), date (3), company (20), model (20)
                    byte[] info = new byte[49];
                    info[6] = 26;
                    info[7] = 1;
                    info[8] = 15;
                    System.arraycopy("Stand-in".getBytes(), 0, info, 9, 8);
                    System.arraycopy("T10M".getBytes(), 0, info, 29, 4);
                    return text(in, out, info);
                case QUERY_STATE:
                    in.get();
                    out.put((byte) 1).put(in.get()).putShort((short) fotaState);
                    return OK;
                case WRITE_STATE:
                    in.position(2);
                    fotaState = in.getShort() & 0xFFFF;
                    return OK;
                case START_TRANSACTION:
                    fotaState = 0xFFFF;
                    return OK;
                case STOP:
                    if (in.get(in.limit() - 1) == 0) fotaState = 0xFFFF;
                    locked = true;
                    return OK;
                case FOTA_START:
                case SUSPEND_DSP:
                case RESUME_DSP:
                case RECLAIM_NV:
                case WRITE_NV:
                    return OK;
                case QUERY_PARTITION:
                    int count = in.get();
                    out.put((byte) count);
                    for (int i = 0; i < count; i++) {
                        byte recipient = in.get(), partition = in.get();
                        if (partition < 0 || partition > 1) return REFUSED;
                        out.put(recipient).put(partition).put(STORAGE).putInt(address[partition]).putInt(flash[partition].length);
                    }
                    return OK;
                case LOCK_UNLOCK:
                    in.get();
                    locked = in.get() != 0;
                    return OK;
                case READ_ROFS:
                    out.put(fsVersion.getBytes()).put((byte) 0);
                    return OK;
                case COMMIT:
                    int length = HEADER + ByteBuffer.wrap(flash[0], 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if ((fotaState != 0x0211 && fotaState != 0x0311) || !isImageFor(flash[0], 0, length)) return REFUSED;
                    String v = flash[0][5] + "." + flash[0][6] + "." + flash[0][7];
                    if (flash[0][4] == FILE_SYSTEM) {
                        Arrays.fill(flash[1], (byte) 0xFF);
                        System.arraycopy(flash[0], 0, flash[1], 0, length);
                        fsVersion = v;
                    } else {
                        version = v;
                    }
                    fotaState = 0x0101;
                    rebooting = true;
                    return OK;
                case DETACH_RESET:
                    if (fotaState == 0x0222 || fotaState == 0x0322) fotaState = 0x0101;
                    rebooting = true;
                    return OK;
                case ERASE_STATUS:
                case ERASE_FLASH:
                case WRITE_FLASH:
                case FLASH_SHA256:
                case CHECK_INTEGRITY:
                    return flash(id, in, out);
                default:
                    return REFUSED;
            }
        }

        /** [count, recipient...] -> [count, recipient, length, text] */
        private static byte text(ByteBuffer in, ByteBuffer out, byte[] text) {
            in.get();
            out.put((byte) 1).put(in.get()).put((byte) text.length).put(text);
            return OK;
        }

        /** [storage, address, length or data]; the answer starts with storage and address whatever the status. */
        private byte flash(int id, ByteBuffer in, ByteBuffer out) {
            byte storage = in.get();
            int addr = in.getInt();
            out.put(storage).putInt(addr);
            int length = id == WRITE_FLASH ? in.remaining() : in.getInt();
            int p = addr >= address[1] ? 1 : 0, at = addr - address[p];
            if (at < 0 || length < 0 || at + length > flash[p].length) return REFUSED;
            byte[] f = flash[p];
            switch (id) {
                case ERASE_STATUS: // bit i set when block i is all 0xFF
                    byte[] bits = new byte[(length / BLOCK + 7) / 8];
                    for (int i = 0; i < length / BLOCK; i++) {
                        boolean erased = true;
                        for (int j = at + i * BLOCK; j < at + (i + 1) * BLOCK; j++) erased &= f[j] == (byte) 0xFF;
                        if (erased) bits[i / 8] |= 1 << (i % 8);
                    }
                    out.putInt(length).put(bits);
                    return OK;
                case ERASE_FLASH:
                    if (locked || at % BLOCK != 0) return REFUSED;
                    Arrays.fill(f, at, Math.min(f.length, at + (length + BLOCK - 1) / BLOCK * BLOCK), (byte) 0xFF);
                    return OK;
                case WRITE_FLASH: // flash bits only go from 1 to 0: writing over data that isn't erased spoils it
                    if (locked) return REFUSED;
                    for (int i = 0; i < length; i++) f[at + i] &= in.get();
                    return OK;
                case FLASH_SHA256:
                    out.put(sha256(f, at, at + length));
                    return OK;
                default: // CHECK_INTEGRITY
                    return isImageFor(f, at, length) ? OK : REFUSED;
            }
        }

        /** Whether f[at, at + length) holds a whole T10M image this bud takes. */
        private boolean isImageFor(byte[] f, int at, int length) {
            if (length < HEADER || at + length > f.length
                    || !new String(f, at, 4).equals("T10M")
                    || (f[at + 4] != side && f[at + 4] != FILE_SYSTEM)) return false;
            int bodyLength = ByteBuffer.wrap(f, at + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            return HEADER + bodyLength == length
                    && Arrays.equals(sha256(f, at + HEADER, at + length), Arrays.copyOfRange(f, at + 12, at + HEADER));
        }
    }
}
