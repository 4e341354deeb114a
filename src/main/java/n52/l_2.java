package n52;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Immutable pairing of a GATT characteristic with a byte array; the array reference is stored as
 * passed.
 */
public final class l_2 implements BleManagerHandler.c_2 {
	public final BluetoothGattCharacteristic a;
	public final byte[] b;

	public l_2(final BluetoothGattCharacteristic characteristic, final byte[] value) {
		this.a = characteristic;
		this.b = value;
	}
}
