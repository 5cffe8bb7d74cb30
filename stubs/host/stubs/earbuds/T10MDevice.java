/*
 * Stand-in for the T10M earbuds: answers the vendor frames of bluetooth/lorvevel (0xEF, version, 0, sequence,
 * command (2, little endian), 2 bytes, total length (4, little endian), payload) from the state it keeps, with
 * frames of the same header for command | 0x8000, then state (0 success, 1 refused) and data; and hands the
 * RACE frames of the firmware update (first byte 0x05) to its RaceDevice, whose buds also give the battery
 * levels and the firmware version. Pure Java.
 */
package stubs.earbuds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class T10MDevice extends Earbuds.Device {
    static final int OK = 0, REFUSED = 1;
    /** Right tap, left tap, right double, left double, right long, left long press; function codes. */
    static final byte[] DEFAULT_KEYS = {0x0A, 0x0A, 0x5A, 0x5B, (byte) 0x94, 0x33};

    /** ANC mode: 1 noise cancelling, 0 off, 0xFF ambient sound; loop 0..2; switches 0 / 1. */
    public int ancMode, ancLoop, touchTone, eq, game;
    public byte[] keys;
    /** The buds; the agent (the bud linked to the phone) is the left one unless the start links the right one. */
    public RaceDevice race = new RaceDevice(RaceDevice.LEFT);

    T10MDevice(String name, String address) {
        super(name, address);
        ancMode = 0;
        touchTone = 1;
        keys = DEFAULT_KEYS.clone();
    }

    @Override
    boolean takeReboot() {
        return race.takeReboot();
    }

    @Override
    synchronized List<byte[]> onFrame(byte[] frame) {
        if (frame[0] == 0x05) return race.onFrame(frame);
        if (frame[0] != (byte) 0xEF) return Collections.emptyList();
        int command = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
        byte[] data = Arrays.copyOfRange(frame, 12, frame.length);
        ByteBuffer reply = ByteBuffer.allocate(32);
        int state = run(command, data, reply, REFUSED);
        int length = 13 + reply.position();
        ByteBuffer out = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(frame, 0, 4).putShort((short) (command | 0x8000)).put(frame, 6, 2).putInt(length).put((byte) state);
        out.put(reply.array(), 0, reply.position());
        return Collections.singletonList(out.array());
    }

    @Override
    int answer(int command, byte[] data, ByteBuffer reply) {
        switch (command) {
            case 0x02B1: reply.put((byte) ancMode); return OK;
            case 0x0231:
                if (data[0] != 0 && data[0] != 1 && data[0] != (byte) 0xFF) return REFUSED;
                ancMode = data[0] & 0xFF;
                return OK;
            case 0x02B6: reply.put((byte) ancLoop); return OK;
            case 0x0236:
                if (data[0] < 0 || data[0] > 2) return REFUSED;
                ancLoop = data[0];
                return OK;
            case 0x02D6: reply.put((byte) touchTone); return OK;
            case 0x0246: touchTone = data[0] != 0 ? 1 : 0; return OK;
            case 0x02D7: reply.put((byte) eq); return OK;
            case 0x0247: eq = data[0] != 0 ? 1 : 0; return OK;
            case 0x02D2: reply.put((byte) game); return OK;
            case 0x0242: game = data[0] != 0 ? 1 : 0; return OK;
            case 0x02B0: reply.put(keys); return OK;
            case 0x0230:
                if (data.length < 6) return REFUSED;
                keys = Arrays.copyOf(data, 6);
                return OK;
            case 0x02B5: // left, right
                RaceDevice.Bud left = race.agent.side == RaceDevice.LEFT ? race.agent : race.partner;
                RaceDevice.Bud right = left == race.agent ? race.partner : race.agent;
                reply.put((byte) left.battery).put((byte) right.battery);
                return OK;
            case 0x0304: // the agent's version as characters, one a part: "1.0.2" -> '1', '0', '2'
                for (String part : race.agent.version.split("\\.")) reply.put((byte) part.charAt(0));
                return OK;
            default:
                return REFUSED;
        }
    }
}
