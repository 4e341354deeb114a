package e6;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BLE library's callback of a device and two values.
 */
public interface a_2 {

    void a(BluetoothDevice device, int first, int second);
}
