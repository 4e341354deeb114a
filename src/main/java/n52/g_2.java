package n52;

import android.bluetooth.BluetoothGatt;

/**
 * Immutable pair of a BluetoothGatt reference and an int, both set once by the constructor.
 */
public final class g_2 implements BleManagerHandler.a_2 {
	public final BluetoothGatt a;
	public final int b;

	public g_2(final BluetoothGatt gatt, final int value) {
		this.a = gatt;
		this.b = value;
	}
}
