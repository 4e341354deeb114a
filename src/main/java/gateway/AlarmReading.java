/*
 * Decodes a 27-byte record into up to eight 16-bit samples, a mode, a temperature and a battery
 * value; any other length leaves every field at its default.
 */
package gateway;

public class AlarmReading {
    private final Integer[] samples = new Integer[8];
    private int count;
    private byte mode;
    private double temperature;
    private int battery;

    public AlarmReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        count = data[1];
        // Little-endian pairs: low byte at i+2, high byte at i+3
        for(int i=0; i<count && i/2 < samples.length; ) {
            samples[(int)Math.floor(i/2)] = ((data[i+3] & 0xff) << 8 | data[i += 2] & 0xff);
        }
        mode = data[21];
        temperature = (data[22] & 0xff);
        battery = data[23] & 0xff;
    }

    public int getBattery() {
        return battery;
    }
}
