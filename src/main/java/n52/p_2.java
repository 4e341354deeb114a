package n52;

import android.bluetooth.BluetoothDevice;

/**
 * Concrete subclass of e0_2 whose override of e throws AbstractMethodError when invoked.
 */
public class p_2 extends e0_2 {

	boolean g() {
		throw null;
	}

	int h() {
		throw null;
	}

	boolean i() {
		throw null;
	}

	protected void e(final BluetoothDevice device, final int value) {
		throw new AbstractMethodError();
	}
}
