/*
 * Decodes a 27-byte little-endian record into a voltage in tenths, a serial, a channel, five
 * counters, a mode and a battery value. Other lengths leave all fields at their defaults.
 */
package gateway;

public class CounterReading {
    private double voltage;
    private long serial;
    private int channel;
    private long countA;
    private long countB;
    private long countC;
    private long countD;
    private long countE;
    private byte mode;
    private int battery;

    public CounterReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        voltage = ((data[2] << 8 | (data[1] & 0xff))/10.0);
        // High bytes are not masked, so serial, channel and the counts are signed 16-bit values:
        // bytes FE FF give -2.
        serial = (data[4] << 8 | data[3] & 0xff);
        channel = data[6] << 8 | data[5] & 0xff;
        countA = (data[8] << 8 | data[7] & 0xff);
        countB = (data[10] << 8 | data[9] & 0xff);
        countC = (data[12] << 8 | data[11] & 0xff);
        countD = (data[14] << 8 | data[13] & 0xff);
        countE = (data[16] << 8 | data[15] & 0xff);
        mode = data[21];
        battery = data[23] & 0xff;
    }

    public int getBattery() {
        return battery;
    }
}
