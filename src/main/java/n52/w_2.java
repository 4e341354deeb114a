package n52;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public final class w_2 extends d0_2<e6.b_2> {

	void i(final BluetoothDevice device, final int value) {
		w_2 request = this;
		Runnable runnable = () -> request.h(device, value);
		throw null;
	}

	/**
	 * A null callback is skipped. Callback exceptions are logged under z_2.c, not propagated.
	 */
	private void h(final BluetoothDevice device,
							 final int value) {
		Object callback = this.d;
		if (callback != null) {
			try {
				((e6.b_2) callback).a(device, value);
			} catch (final Throwable t) {
				Log.e(z_2.c, "Exception in Value callback", t);
			}
		}
	}
}
