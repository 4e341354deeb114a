package n52;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public final class w_2 extends d0_2<e6.b_2> {

	void i(final BluetoothDevice device, final int value) {
		Runnable runnable = () -> h(device, value);
		throw null;
	}

	/**
	 * A null callback is skipped. Callback exceptions are logged under z_2.TAG, not propagated.
	 */
	private void h(final BluetoothDevice device,
							 final int value) {
		e6.b_2 callback = this.valueCallback;
		if (callback != null) {
			try {
				callback.a(device, value);
			} catch (final Throwable t) {
				Log.e(z_2.TAG, "Exception in Value callback", t);
			}
		}
	}
}
