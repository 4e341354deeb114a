/*
 * Holds one received advertisement. The device name and manufacturer data are fixed at
 * construction, while flags, signal strength, timestamp and the display and state fields are
 * public and mutable, so callers set them directly. Instances sort by name through compareTo.
 */
package gateway;

public class Advertisement implements Comparable<Advertisement> {
    public final String name;
    public final ManufacturerData data;

    public int flags;

    public String displayName = "";
    public boolean connectable = false;
    public String address = "";
    public boolean bonded = false;
    public boolean hidden = false;
    public boolean favorite = false;
    public boolean pinned = false;
    public boolean synced = false;
    public boolean archived = false;
    public boolean locked = false;
    public boolean enabled = true;
    public boolean dirty = false;
    public int rssi;
    public long timestamp;

    /**
     * Fields other than those given keep their declared defaults.
     */
    public Advertisement(String deviceName, long timestamp, int flags, int rssi, ManufacturerData md) {
        name = deviceName;
        data = md;
        this.flags = flags;
        this.timestamp = timestamp;
        this.rssi = rssi;
    }

    // Orders advertisements by device name.
    @Override
    public int compareTo(Advertisement other) {
        // String.compareTo is lexicographic by UTF-16 code unit and case-sensitive, and a null
        // name on either side throws NullPointerException.
        return name.compareTo(other.name);
    }
}
