package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.beltetec.iolivingreader.R;
import com.beltetec.iolivingreader.ui.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric, the app's host, with two advertising device
 * stand-ins and the server stand-in, logs in as a demo account that owns one of the devices, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = Host.prepare();
        try (ServerStandIn server = new ServerStandIn("demo@example.com", "demo")) {
            server.own("demo@example.com", 0xAABBCCDDEEFFL, "Greenhouse");
            // Robolectric drives the activity through create, start, resume and visible itself,
            // where on a phone the system starts it and runs those steps.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            new DeviceStandIn(app, "AA:BB:CC:DD:EE:FF", Host.frame(0, 80), -58, false).advertise();
            new DeviceStandIn(app, "11:22:33:44:55:66", Host.frame(9, 20), -90, true).advertise();
            Host.logIn(activity, "demo@example.com", "demo");
            Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
            System.out.println("Log in as demo@example.com: " + ShadowToast.getTextOfLatestToast());
            // Moves the paused main looper's clock on by one second instead of waiting in real
            // time, so delayed tasks due within that second run now.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            show(app, activity);
        }
    }

    private static void show(Application app, MainActivity activity) {

        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.findViewById(R.id.deviceList);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            ImageView icon = row.findViewById(R.id.rssi_image);
            int iconId = shadowOf(icon.getDrawable()).getCreatedFromResId();
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.textViewNickname)).getText()
                    + "  [" + app.getResources().getResourceEntryName(iconId) + "]");
        }
        // The menu is built and prepared by hand here, where on a phone the action bar asks the
        // activity for it.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("Menu: " + item.getTitle());
            }
        }
    }
}
