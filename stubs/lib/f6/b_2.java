package f6;

/**
 * Stand-in for the BLE library's default data merger.
 */
public class b_2 implements a_2 {
}
