/*
 * Decodes a 27-byte little-endian battery record into voltage, cycle count, capacity, temperature
 * and status bytes. Any other length leaves all fields at their defaults, so getBattery returns 0.
 */
package gateway;

public class BatteryReading {
    private double voltage;
    private long cycleCount;
    private int status;
    private byte chemistry;
    private int capacity;
    private int currentDraw;
    private int chargeLevel;
    private int remaining;
    private double temperature;
    private byte health;
    private double load;
    private int battery;

    public BatteryReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        // The high byte is left signed, so voltage is a signed 16-bit count of tenths: bytes 2C 01
        // give 300, which is 30.0.
        voltage = ((data[2] << 8 |  data[1] & 0xff)/10.0);
        cycleCount = ((data[5] & 0xff) << 16 | (data[4] & 0xff) << 8 | data[3] & 0xff);
        status = data[6] & 0xff;
        chemistry = data[7];
        capacity = ((data[9] & 0xff) << 8 | data[8] & 0xff);
        currentDraw = data[10] & 0xff;
        chargeLevel = data[11] & 0xff;
        remaining = data[12] & 0xff;
        // Uses the same signed-tenths scheme as voltage, so FF F6 gives -10, which is -1.0.
        temperature = ((data[18] << 8 | data[17] & 0xff)/10.0);
        health = data[21];
        load = data[22] & 0xff;
        battery = data[23] & 0xff;
    }

    public int getBattery() {
        return battery;
    }
}
