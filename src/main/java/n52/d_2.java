package n52;

import android.bluetooth.BluetoothGatt;

/**
 * Immutable holder for one BluetoothGatt reference, set once by the constructor.
 */
public final class d_2 implements BleManagerHandler.a_2 {
	public final BluetoothGatt a;

	public d_2(final BluetoothGatt gatt) {
		this.a = gatt;
	}
}
