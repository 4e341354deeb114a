package e6;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BLE library's callback of a device and one value.
 */
public interface b_2 {

    void a(BluetoothDevice device, int value);
}
