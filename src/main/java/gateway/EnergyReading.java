/*
 * Decodes a 27-byte little-endian record into voltage, current and power in signed tenths, three
 * 32-bit counters, a status byte at index 7, a mode and a battery value. Other lengths leave all
 * fields at their defaults.
 */
package gateway;

public class EnergyReading {
    private double voltage;
    private double current;
    private double power;
    private long energy;
    private long peak;
    private long total;
    private byte mode;
    private int battery;
    private byte status;

    public EnergyReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        voltage = ((data[2] << 8 | (data[1] & 0xff))/10.0);
        current = ((data[4] << 8) | (data[3] & 0xff))/10.0;
        power = ((data[6] << 8) | data[5] & 0xff)/10.0;
        // The four bytes are combined in an int before widening to long, so a top byte of 0x80 or
        // more yields a negative value.
        energy = ((data[11] & 0xff) << 24 | ((data[10] & 0xff) << 16) | ((data[9] & 0xff) << 8) | data[8] & 0xff);
        peak = (((data[15] & 0xff) << 24) | ((data[14] & 0xff) << 16)
                | ((data[13] & 0xff) << 8) | data[12] & 0xff);
        total = (((data[19] & 0xff) << 24) | ((data[18] & 0xff) << 16)
                | ((data[17] & 0xff) << 8) | data[16] & 0xff);
        mode = data[21];
        battery = data[23] & 0xff;
        status = data[7];
    }

    public int getBattery() {
        return battery;
    }
}
