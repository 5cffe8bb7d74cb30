/*
 * Stand-in for the T10 earbuds' GAIA side: answers each GAIA command the app sends (bluetooth/MyGAIA.kt, the
 * managers of bluetooth/ and com.dallelor.eqlibrary) from the state it keeps, as acknowledgements (command |
 * 0x8000, payload[0] status 0 success, 1 not supported, 5 invalid payload, then the data). The VM upgrade
 * commands go to its VmUpgradeDevice, whose messages come back as event notifications 0x4003 [0x12, message].
 * A packet here is the part both transports carry: vendor id (2), command (2), payload; over BR/EDR
 * onFrame adds and strips the header 0xFF, version 1, flags, payload length. Pure Java.
 */
package stubs.earbuds;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class T10Device extends Earbuds.Device {
    static final int OK = 0, NOT_SUPPORTED = 1, INVALID = 5;
    static final byte[] DEFAULT_KEYS = {0x12, 0x21, (byte) 0x93, (byte) 0xA0};

    /** ANC mode: 1 noise cancelling, 0 off, 0xFF ambient sound; loop 0..2; gains la, lb, ra, rb; mutes. */
    public int ancMode, ancLoop;
    public byte[] gains;
    public boolean ffMute, fbMute;
    /** Left then right, 4 bytes each. */
    public byte[] configVersion = {1, 0, 0, 0, 1, 0, 0, 0};
    /** Left double, left long, right double, right long press: ear 0x80, touch type 0x10 / 0x20, function. */
    public byte[] keys;
    public int eqPreset;
    /** Whether the EQ control is active (the app reads the preset only then). */
    public boolean eqActive;
    public int batteryLeft = 80, batteryRight = 70;
    /** Degrees; each reading moves them a step, between 30 and 38. */
    public int tempLeft = 33, tempRight = 34;
    private int tempStep = 1;
    public final VmUpgradeDevice upgrade = new VmUpgradeDevice(() -> reboot = true);
    private boolean reboot;

    T10Device(String name, String address) {
        super(name, address);
        reset();
    }

    /** Factory settings. */
    public synchronized void reset() {
        ancMode = 0;
        ancLoop = 0;
        gains = new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        ffMute = fbMute = false;
        keys = DEFAULT_KEYS.clone();
        eqPreset = 0;
        eqActive = true;
    }

    @Override
    synchronized boolean takeReboot() {
        boolean r = reboot;
        reboot = false;
        return r;
    }

    /** BR/EDR frames: one in, its answers out. */
    @Override
    List<byte[]> onFrame(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (frame[0] != (byte) 0xFF) return out;
        for (byte[] p : onPacket(Arrays.copyOfRange(frame, 4, 8 + (frame[3] & 0xFF)))) {
            byte[] f = new byte[p.length + 4];
            f[0] = (byte) 0xFF;
            f[1] = 1;
            f[3] = (byte) (p.length - 4);
            System.arraycopy(p, 0, f, 4, p.length);
            out.add(f);
        }
        return out;
    }

    /** One packet from the app; the packets it answers with. */
    synchronized List<byte[]> onPacket(byte[] packet) {
        if (packet.length < 4) return new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(packet);
        int vendor = in.getShort() & 0xFFFF, command = in.getShort() & 0xFFFF;
        byte[] data = Arrays.copyOfRange(packet, 4, packet.length);
        List<byte[]> out = new ArrayList<>();
        if ((command & 0x8000) != 0) return out; // the app's acknowledgement of an event
        ByteBuffer reply = ByteBuffer.allocate(16);
        int status = run(command, data, reply, INVALID);
        out.add(packet(vendor, command | 0x8000, status, Arrays.copyOf(reply.array(), reply.position())));
        if (command == 0x0642 && status == OK) {
            for (byte[] m : upgrade.onMessage(data)) out.add(packet(vendor, 0x4003, 0x12, m));
        }
        return out;
    }

    @Override
    int answer(int command, byte[] data, ByteBuffer reply) {
        switch (command) {
            case 0x02B1: reply.put((byte) ancMode); return OK;
            case 0x0231:
                if (data[0] != 0 && data[0] != 1 && data[0] != (byte) 0xFF) return INVALID;
                ancMode = data[0] & 0xFF;
                return OK;
            case 0x02B2: reply.put(gains); return OK;
            case 0x0232:
            case 0x0233: gains = take(data, 4); return OK;
            case 0x0234: ffMute = data[0] != 0; return OK;
            case 0x0235: fbMute = data[0] != 0; return OK;
            case 0x02B6: reply.put((byte) ancLoop); return OK;
            case 0x0236:
                if (data[0] < 0 || data[0] > 2) return INVALID;
                ancLoop = data[0];
                return OK;
            case 0x02B7:
                reply.put((byte) tempLeft).put((byte) tempRight);
                if (tempLeft + tempStep > 38 || tempLeft + tempStep < 30) tempStep = -tempStep;
                tempLeft += tempStep;
                tempRight += tempStep;
                return OK;
            case 0x02B3: reply.put(configVersion); return OK;
            case 0x02B4: // left then right, 4 bytes, least significant first: patch-level 0, patch, minor, major
                byte[] v = upgrade.getVersion();
                for (int side = 0; side < 2; side++) reply.put((byte) 0).put(v[2]).put(v[1]).put(v[0]);
                return OK;
            case 0x02B5: reply.put((byte) batteryLeft).put((byte) batteryRight); return OK;
            case 0x0304: reply.put(upgrade.getVersion()); return OK;
            case 0x02B0: reply.put(keys); return OK;
            case 0x0230: keys = take(data, 4); return OK;
            case 0x0294: reply.put((byte) eqPreset); return OK;
            case 0x029A: reply.put((byte) (eqActive ? 1 : 0)); return OK;
            case 0x0214:
                if (data[0] < 0 || data[0] > 3) return INVALID;
                eqPreset = data[0];
                return OK;
            case 0x0202: reset(); return OK;
            case 0x0640:
            case 0x0641:
            case 0x0642: return OK;
            default: return NOT_SUPPORTED;
        }
    }

    private static byte[] take(byte[] data, int length) {
        if (data.length < length) throw new IndexOutOfBoundsException();
        return Arrays.copyOf(data, length);
    }

    private static byte[] packet(int vendor, int command, int first, byte[] rest) {
        return ByteBuffer.allocate(5 + rest.length).putShort((short) vendor).putShort((short) command)
                .put((byte) first).put(rest).array();
    }
}
