package f6;

/**
 * Stand-in for the BLE library's data merger type.
 */
public interface a_2 {
}
