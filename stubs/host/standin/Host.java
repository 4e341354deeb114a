package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import gateway.GatewayDatabase;

/**
 * Stand-in for the phone the app runs on, on Robolectric: an ANDROID_ID, Bluetooth switched on
 * with its permissions granted, and a database of its own for each run.
 */
public final class Host {

    private Host() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(DeviceStandIn.adapter(app)).setEnabled(true);
        try {
            // The database is a process-wide singleton; each run gets its own application.
            Field instance = GatewayDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** A 27-byte broadcast frame: byte 0 selects the frame type, byte 23 is the battery. */
    public static byte[] frame(int type, int battery) {
        byte[] frame = new byte[27];
        frame[0] = (byte) type;
        frame[23] = (byte) battery;
        return frame;
    }
}
