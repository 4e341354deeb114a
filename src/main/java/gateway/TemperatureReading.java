/*
 * Decodes a 27-byte record whose fixed tail holds mode, setpoint and battery, and whose bytes 1 to
 * 18 hold a sequence of tagged fields. The constructor walks the tags, stores each value it
 * recognises and marks it in presentFlags, and stops at a terminator or an unknown tag. Any other
 * length leaves every field at its default and every flag false.
 */
package gateway;

public class TemperatureReading {
    private final boolean[] presentFlags = new boolean[11]; // highThreshold, lowThreshold, maxAlarm, minAlarm, recordingInterval, timeSync, pressure, humidity, offset, fastRead, alarmLimit
    private byte mode;
    private double highThreshold;
    private double lowThreshold;
    private double maxTemperature;
    private double minTemperature;
    private int interval;
    private double pressure;
    private double humidity;
    private double offset;
    private int battery;
    private int alarmLimit;
    private double setpoint;

    /**
     * @param data 27-byte record; other lengths are ignored
     */
    public TemperatureReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        mode = data[21];
        setpoint = data[22] & 0xff;
        battery = data[23] & 0xff;
        // Set before parsing, so flag 5 is true for every 27-byte record whether or not tag 7
        // appears.
        presentFlags[5] = true; // Time sync

        int i = 1; // Skip over tag itself
        while(i < 19) { // Tagged fields end before index 19
            // Example: bytes 00 01 2C 07 00 FF from index 1 give highThreshold 30.0 (0x012C is
            // 300), skip the two-byte time sync at index 4, then stop at index 6.
            switch (data[i]) {
                case 0: // High threshold
                    // Unlike the other readings, values here are big-endian, with the high byte at
                    // i+1 and the low byte at i+2; the high byte is signed and the value is in
                    // tenths.
                    highThreshold = ((data[i+1] << 8 | data[i+2] & 0xff)/10.0);
                    i+=3;
                    presentFlags[0] = true;
                    break;
                case 1: // Low threshold
                    lowThreshold = ((data[i+1] << 8 | data[i+2] & 0xff)/10.0);
                    i+=3;
                    presentFlags[1] = true;
                    break;
                case 2: // High alarm
                    maxTemperature = ((data[i+1] << 8 | data[i+2] &0xff)/10.0);
                    i+=3;
                    presentFlags[2] = true;
                    break;
                case 3: // Low alarm
                    minTemperature = ((data[i+1] << 8 | data[i+2] & 0xff)/10.0);
                    i+=3;
                    presentFlags[3] = true;
                    break;
                case 4: // Recording interval
                    // Both bytes are masked, so interval is unsigned 0 to 65535.
                    interval = (data[i+1] & 0xff) << 8 |  data[i+2] & 0xff;
                    i+=3;
                    presentFlags[4] = true;
                    break;
                case 7: // Time Sync
                    // Time sync spans the tag plus one byte and carries no stored value.
                    i+=2;
                    presentFlags[5] = true;
                    break;
                case 12: // pressure sensor
                    // Unsigned and scaled by 1000, so 0x03E8 (1000) gives 1.0.
                    pressure = (((data[i+1] & 0xff) << 8 | data[i+2] & 0xff)/1000.0);
                    i+=3;
                    presentFlags[6] = true;
                    break;
                case 19: // humidity
                    humidity = (((data[i+1] & 0xff) << 8 | data[i+2] & 0xff)/1000.0);
                    i+=3;
                    presentFlags[7] = true;
                    break;
                case 22: // temperature sensor offset
                    offset= (((data[i+1] & 0xff) << 8 | data[i+2] & 0xff)/1000.0);
                    i+=3;
                    presentFlags[8] = true;
                    break;
                case 20: // fast read capability
                    // Consumes a two-byte value without storing it.
                    i+=3;
                    presentFlags[9] = true;
                    break;
                // A 0xFF byte reads as -1 because data is a signed byte array.
                case -1: // no more data
                    i = 19;
                    break;
                case 13:
                    i = 19;
                    break;
                case 21:
                    alarmLimit = (((data[i+1] & 0xff) << 8 | data[i+2] & 0xff));
                    i+=3;
                    presentFlags[10] = true;
                    break;
                default: // unknown tag
                    i = 19;
                    break;
            }
        }
    }

    public int getBattery() {
        return battery;
    }
}
