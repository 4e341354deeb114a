package n52;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BLE library's request base: a request that is told of a failure does nothing
 * more by default.
 */
public class z_2 {

    static final String TAG = "BleManager";

    void e(final BluetoothDevice device, final int value) {
    }
}
