/*
 * Checks that a 45-byte id splits into three ordered writes of 20, 20 and 5 bytes, and that a
 * one-byte id needs one write.
 */
package ble.measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandEncoderTest {

    @Test
    public void hexIdIsCutIntoWritesOfAtMostTwentyBytesInOrder() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 45; i++) {
            // Parsed as (i + 200) & 0xff. For i from 0 to 44 this gives byte values 200 to 244,
            // two hex digits each.
            id.append(String.format("%02x", i + 200 & 0xff));
        }
        CommandEncoder encoder = new CommandEncoder(id.toString());
        assertEquals(3, encoder.getCount());
        assertEquals(20, encoder.getBytes(0).length);
        assertEquals((byte) 200, encoder.getBytes(0)[0]);
        // The second chunk starts at byte 20, whose value is 200 + 20 = 220.
        assertEquals((byte) 220, encoder.getBytes(1)[0]);
        // The third chunk holds the last five bytes, values 240 to 244.
        assertArrayEquals(new byte[]{(byte) 240, (byte) 241, (byte) 242, (byte) 243, (byte) 244}, encoder.getBytes(2));
        assertEquals(1, new CommandEncoder("0a").getCount());
    }
}
