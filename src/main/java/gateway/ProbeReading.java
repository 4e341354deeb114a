/*
 * Decodes a 27-byte record into pressure, humidity and temperature in signed tenths, a serial, a
 * channel, a level, a six-byte address, two counts, a mode, a status and a battery value. The
 * is*Valid methods range-check the decoded fields. Other lengths leave all fields at zero or null.
 */
package gateway;

public class ProbeReading {
    private double pressure;
    private long serial;
    private int channel;
    private int level;
    private double humidity;
    private byte[] address;
    private double temperature;
    private int count;
    private int rawCount;
    private byte mode;
    private int status;
    private int battery;

    public ProbeReading(byte[] data) {
        if(data.length != 27) {
            return;
        }

        pressure = ((data[2] << 8 | data[1] & 0xff)/10.0);
        serial = (data[4] << 8 | data[3] & 0xff);
        channel = data[5];

        level = data[6];

        humidity = ((data[8] << 8 | data[7] & 0xff)/10.0);

        // Byte order is inverted: data[14] becomes element 0 and data[9] becomes element 5.
        address = new byte[]{data[14], data[13], data[12], data[11], data[10], data[9]}; // reversed

        temperature = ((data[18] << 8 | data[17] & 0xff)/10.0);
        // Both bytes are masked, so count and rawCount are unsigned 0 to 65535, unlike the signed
        // fields above.
        count = (data[20] & 0xFF) << 8 | (data[19] & 0xFF);
        rawCount = (data[16] & 0xFF) << 8 | (data[15] & 0xFF);
        mode = data[21];
        status = data[22] & 0xff;
        battery = data[23] & 0xff;
    }

    public boolean isCountValid() {
        return count > 0 && count < 10000;
    }

    public boolean isHumidityValid() {
        return humidity > 0 && humidity <= 100;
    }

    // -0.1 is treated as "no temperature"
    public boolean isTemperatureValid() {
        // Raw bytes FF FF give -1, and -1/10.0 equals the -0.1 literal exactly, so that reading
        // counts as invalid.
        return temperature > -273 && temperature < 500 && temperature != -0.1;
    }

    public boolean isLevelValid() {
        return level > 0 && level <= 100;
    }

    public boolean isPressureValid() {
        return pressure > -273 && pressure < 500;
    }

    public int getBattery() {
        return battery;
    }
}
