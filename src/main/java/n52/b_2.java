package n52;

import android.annotation.SuppressLint;

import java.util.UUID;

/**
 * Holds shared UUID constants. The lint missing-permission check is suppressed for this class.
 */
@SuppressLint("MissingPermission")
public abstract class b_2 {

	/** Client Characteristic Configuration descriptor UUID. */
	static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


	//// Battery Service ////

	/** Battery Service. */
	static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	/** Battery Level characteristic UUID. */
	static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

	//// Generic Attribute service ////

	/** Generic Attribute service UUID. */
	static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
	/** Service changed characteristic UUID. */
	static final UUID SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");
}
