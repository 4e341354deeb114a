package n52;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public final class t_2 extends d0_2<e6.a_2> {

	void i(final BluetoothDevice device, final int first, final int second) {
		Runnable runnable = () -> h(device, first, second);
		throw null;
	}

	/**
	 * A null callback is skipped. Exceptions thrown by the callback are logged under z_2.TAG and
	 * are not propagated to the caller.
	 */
	private void h(
			final BluetoothDevice device,
			final int first,
			final int second) {
		e6.a_2 callback = this.valueCallback;
		if (callback != null) {
			try {
				callback.a(device, first, second);
			} catch (final Throwable t) {
				Log.e(z_2.TAG, "Exception in Value callback", t);
			}
		}
	}
}
