/*
 * Parses a hex command id two digits at a time into bytes, then serves those bytes back as
 * consecutive slices of up to 20 bytes. getCount and getBytes share the same slicing, so a caller
 * loops index from 0 to getCount() - 1.
 */
package ble.measurement;

import java.util.Arrays;

/**
 * Turns a command id given as hex text into bytes and cuts them, in order, into chunks of at most
 * 20 bytes, one GATT write each.
 */
public class CommandEncoder {

    private static final int CHUNK_SIZE = 20;

    private final byte[] bytes;

    public CommandEncoder(String id) {
        // Each byte uses two hex digits, so an odd trailing digit is dropped: "abc" gives one
        // byte. A non-hex pair makes parseInt throw NumberFormatException.
        bytes = new byte[id.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        }
    }

    public int getCount() {
        // Ceiling division: 45 bytes give (45 + 19) / 20 = 3 chunks, 20 bytes give 1, and an empty
        // id gives 0.
        return (bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    public byte[] getBytes(int index) {
        // The last slice may be short: with 45 bytes, index 2 spans bytes 40 to 44, five bytes.
        int from = index * CHUNK_SIZE;
        return Arrays.copyOfRange(bytes, from, Math.min(from + CHUNK_SIZE, bytes.length));
    }
}
