package n52;

import android.bluetooth.BluetoothDevice;

/**
 * Abstract subclass of z_2 that redeclares e(device, value) as abstract, so concrete subclasses
 * must implement it.
 */
public abstract class e0_2 extends z_2 {
	@Override
	abstract void e(final BluetoothDevice device, final int value);
}
