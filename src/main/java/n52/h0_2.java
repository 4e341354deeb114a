/*
 * Request type over d0_2 with an Object callback. h() reports the inverse of flag e, which starts
 * false and is not assigned in this class.
 */
package n52;

import android.bluetooth.BluetoothDevice;

public final class h0_2 extends d0_2<Object> {
	private static final f6.a_2 f = new f6.b_2();
	private boolean e;

	private void i(final BluetoothDevice device, final byte[] value) {
	}

	boolean h() {
		return !e;
	}

	boolean j(final BluetoothDevice device, final byte[] value) {
		Runnable runnable = () -> i(device, value);
		throw null;
	}

}
