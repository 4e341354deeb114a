/*
 * Decodes a 27-byte record into a pressure value, eight signed-tenths samples, status, mode,
 * battery (index 22) and level (index 23), which getLevel returns.
 */
package gateway;

public class HistoryReading {
    private double pressure;
    private double[] samples;
    private int status;
    private byte mode;
    private int battery;
    private int level;

    public HistoryReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        pressure = ((data[3] << 8 | data[2] & 0xff)/10.0);
        samples = new double[8];
        for(int i=0; i<8; i++) {
            // i = 0 reads bytes 4 and 5, and i = 7 reads bytes 18 and 19, with the low byte first.
            samples[i] = ((data[i*2+5] << 8 | data[i*2+4] & 0xff) / 10.0);
        }
        status = data[20] & 0xff;
        mode = data[21];
        battery = data[22] & 0xff;
        level = data[23] & 0xff;
    }

    public int getLevel() {
        return level;
    }
}
