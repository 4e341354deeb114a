/*
 * Decodes a clock record into a 32-bit little-endian serial, a 16-byte key copied from indices 5
 * to 20, a mode, an interval and a level. It checks no length, so indices up to 23 must exist.
 */
package gateway;

import java.util.Arrays;

public class ClockReading {
    private final long serial;
    private final byte[] key;
    private final byte mode;
    private final int interval;
    private final int level;

    public ClockReading(byte[] data) {
        serial = (data[1] & 0xff) + ((data[2]&0xff) << 8) + ((data[3]&0xff) << 16) + ((long) (data[4]&0xff) << 24);
        key = Arrays.copyOfRange(data, 5, 21);

        mode = data[21];
        // data[22] is signed: 0 gives 100 and 9 gives 1000.
        interval = (data[22] + 1) * 100;
        level = data[23];
    }

    public int getLevel() {
        return level;
    }
}
