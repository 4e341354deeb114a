package n52;

import android.bluetooth.BluetoothGatt;

/**
 * Immutable holder for one BluetoothGatt reference, set once by the constructor.
 */
public final class e_2 implements BleManagerHandler.b_2 {
	public final BluetoothGatt a;

	public e_2(final BluetoothGatt gatt) {
		this.a = gatt;
	}
}
