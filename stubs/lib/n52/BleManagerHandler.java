package n52;

/**
 * Stand-in for the BLE library's manager handler: the marker types of the events it is handed.
 */
public abstract class BleManagerHandler {

    public interface a_2 {
    }

    public interface b_2 {
    }

    public interface c_2 {
    }
}
