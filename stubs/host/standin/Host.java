package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.widget.EditText;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import com.beltetec.iolivingreader.R;
import com.beltetec.iolivingreader.uart.UartService;
import com.beltetec.iolivingreader.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayDatabase;

/**
 * Stand-in for the phone the app runs on, on Robolectric: an ANDROID_ID, Bluetooth switched on
 * with its permissions granted, the system's binding to UartService, and a database of its own for
 * each run; and its user's typing.
 */
public final class Host {

    private Host() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID; on a real phone the system sets it to a 64-bit value written in hex.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b");
        // Grants these runtime permissions outright, where on a phone the user must allow them in
        // a system dialog.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(DeviceStandIn.adapter(app)).setEnabled(true);
        UartService uart = Robolectric.buildService(UartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), uart.onBind(null));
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

    /**
     * Runs the main looper until the condition holds, while the app's background tasks work; fails
     * after 15 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Logs in through the main screen's menu and dialog, as the user would. */
    public static void logIn(MainActivity activity, String account, String password) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
