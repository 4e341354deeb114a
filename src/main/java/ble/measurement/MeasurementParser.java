/*
 * Copies a list of packets into one buffer in list order. It first adds up their lengths so the
 * buffer is allocated at exactly that size.
 */
package ble.measurement;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Joins the received measurement packets, in order, into one buffer sized to their total.
 */
public class MeasurementParser {

    private final ByteBuffer buffer;

    public MeasurementParser(ArrayList<byte[]> packets) {
        int total = 0;
        for (byte[] packet : packets) {
            total += packet.length;
        }
        // An empty list gives a zero-capacity buffer. Because the size is exact, the puts below
        // can never overflow it.
        buffer = ByteBuffer.allocate(total);
        for (byte[] packet : packets) {
            buffer.put(packet);
        }
    }

    /**
     * The position is the number of bytes written; array() holds them all.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }
}
