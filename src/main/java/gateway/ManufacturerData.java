/*
 * Wraps a manufacturer type number and its payload bytes, and maps the first payload byte to a
 * command id. The payload array is stored and returned as the same reference.
 */
package gateway;

public class ManufacturerData {
    private int type;
    private byte[] payload;

    public ManufacturerData(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getCommandId() {
        // Returns -1 unless the type is 414 and the payload has at least one byte.
        if(type != 414 || payload == null || payload.length == 0) {
            return -1;
        }

        // Payload bytes 0 to 7 map to 1 to 8, and 9 and 10 map to themselves; 8 and every other
        // value give -1.
        switch(payload[0]) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;

            default:
                return -1;
        }
    }

    public boolean isEmpty() {
        return payload == null || payload.length == 0;
    }
}
