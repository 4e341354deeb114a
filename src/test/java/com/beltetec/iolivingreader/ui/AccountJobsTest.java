/*
 * Drives the account flows end to end against a local server holding two accounts: login and
 * device import, adding a device, opening the web portal with a disposable token, picking up a
 * renamed nickname at start, and sending stored measurements. setUp gives ann the OWNED device and
 * bob the OTHERS device, and leaves FREE unowned. Each test waits with Host.await for the UI or
 * log to change, because the network work finishes on other threads. tearDown closes the server.
 */
package com.beltetec.iolivingreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.beltetec.iolivingreader.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayDatabase;
import standin.Host;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The OWNED address digits are the hex digits of OWNED_UID, and OTHERS matches the id given to
     * bob in setUp.
     */
    static final String OWNED = "AA:BB:CC:DD:EE:FF";
    static final long OWNED_UID = 0xAABBCCDDEEFFL;
    static final String OTHERS = "11:22:33:44:55:66";
    static final String FREE = "AA:BB:CC:00:00:01";
    Application app;
    GatewayDatabase db;
    ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        db = GatewayDatabase.getInstance(app);
        server = new ServerStandIn("ann@example.com", "secret", "bob@example.com", "hunter2");
        server.own("ann@example.com", OWNED_UID, "Greenhouse");
        server.own("bob@example.com", 0x112233445566L, "Bob's");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Blocks until the newest toast equals expectedMessage, so a wrong password can be awaited the
     * same way as success.
     */
    MainActivity logIn(String password, String expectedMessage) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.logIn(activity, "ann@example.com", password);
        Host.await(() -> expectedMessage.equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    DetailsActivity details(String address) {
        // Stores a broadcast for the address so the details screen has a device to show.
        db.updateBroadcast(address, Host.frame(0, 80), -60);
        return DetailsActivityTest.open(address);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void logInImportsTheAccountsDevicesAndAWrongPasswordClearsTheToken() {
        // A uid whose hex form starts with a zero digit.
        server.own("ann@example.com", 0x0A1122334455L, "Porch");
        MainActivity activity = logIn("secret", "Logged in.");
        assertEquals("ann@example.com", db.getUserAccount());
        assertTrue(db.getAuthToken() != null && db.isOwner(OWNED) && !db.isOwner(OTHERS));
        // The address keeps the leading zero digit of the id 0x0A1122334455.
        assertTrue(db.isOwner("0A:11:22:33:44:55"));
        assertEquals("Porch", MainActivityTest.rowText(activity, 0));
        assertEquals("Greenhouse", MainActivityTest.rowText(activity, 1));

        logIn("wrong", "Wrong account or password.");
        // A failed login leaves no token behind.
        assertEquals(null, db.getAuthToken());
    }

    @Test
    public void addDeviceOwnsAFreeDeviceAndReportsOthersAndNoNetwork() {
        logIn("secret", "Logged in.");
        DetailsActivity activity = details(FREE);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // A logged-in user sees the add item for a device nobody owns.
        assertTrue(menu.findItem(R.id.menu_add_device).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_nickname_edit)).setText("Cellar");
        dialog.findViewById(R.id.addButtonOK).performClick();
        // The title switches to the nickname only after the server accepts the claim.
        Host.await(() -> "Cellar".contentEquals(activity.getTitle()));
        assertTrue(db.isOwner(FREE));
        // The server now lists ann as owner of FREE's id, 0xAABBCC000001.
        assertEquals("ann@example.com", server.ownerOf(0xAABBCC000001L));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOpenDeviceWww).getVisibility());

        DetailsActivity others = details(OTHERS);
        others.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device));
        ShadowDialog.getLatestDialog().findViewById(R.id.addButtonOK).performClick();
        String registered = app.getString(R.string.alert_device_registered_to_someone_text);
        // A device already owned by bob brings up the already-registered alert instead.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && registered.equals(text(ShadowDialog.getLatestDialog(), android.R.id.message)));

        // With no active network, the message appears at once, without waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        others.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_device));
        assertEquals(app.getString(R.string.text_no_network_error), text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void openWebLogsInWithADisposableTokenAndReportsARefusal() {
        logIn("secret", "Logged in.");
        DetailsActivity activity = details(OWNED);
        Button web = activity.findViewById(R.id.buttonOpenDeviceWww);
        assertEquals(View.VISIBLE, web.getVisibility());
        web.performClick();
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The token must be 36 characters of hex digits and hyphens, and the target page with the
        // device id must be percent-encoded.
        assertTrue(view.getDataString(), view.getDataString().matches(
                "https://www\\.sensorportal\\.example/account/do_login_token\\.php\\?token=[0-9a-f-]{36}"
                        + "&url=monitor\\.php%3Fid%3D" + OWNED_UID));

        // Wrong stored credentials make the token request fail. The button is enabled again and no
        // page opens.
        db.updateLoginCredentials("ann@example.com", "wrong");
        web.performClick();
        Host.await(() -> ReadingTest.log(activity).contains("Network problem.") && web.isEnabled());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A 2xx reply without a token is a failure too.
        db.updateLoginCredentials("ann@example.com", "secret");
        server.replyWith("/api/consumer/disposable_token.php", "{}");
        web.performClick();
        // Splitting the log into 3 parts means "Network problem." now appears twice.
        Host.await(() -> ReadingTest.log(activity).split("Network problem.", -1).length == 3 && web.isEnabled());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nicknameChangedOnTheServerShowsAtStart() {
        logIn("secret", "Logged in.");
        // Renamed after login, so only the new activity's nickname request can show "Renamed".
        server.own("ann@example.com", OWNED_UID, "Renamed");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> "Renamed".equals(MainActivityTest.rowText(activity, 0)));
    }

    @Test
    public void networkTransferSendsStoredMeasurementsAndRetriesWhenTheServerIsDown() throws Exception {
        // A stored broadcast and one measurement make the send item visible.
        db.updateBroadcast(OWNED, Host.frame(0, 80), -60);
        db.saveMeasurement(OWNED, 1000L, new byte[]{1, 2, 3});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_send_data).isVisible());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_data));
        Intent intent = shadowOf(main).getNextStartedActivity();

        NetworkTransferActivity transfer = Robolectric.buildActivity(NetworkTransferActivity.class, intent).setup().get();
        Host.await(transfer::isFinishing);
        JSONObject sent = server.synced("sync_v2", OWNED_UID).get(0);
        // "AQID" is the Base64 form of bytes 1, 2 and 3.
        assertEquals("AQID", sent.getJSONArray("measurementStreams").getJSONObject(0).getString("data"));
        // A successful sync removes the sent measurements.
        assertFalse(db.hasMeasurements());

        // A reply that is no JSON object keeps the measurements for a retry.
        db.saveMeasurement(OWNED, 2000L, new byte[]{4});
        // A reply that is not a JSON object keeps the measurements and leaves the activity open.
        server.replyWith("/api/external/sync_v2.php", "OK");
        NetworkTransferActivity refused = Robolectric.buildActivity(NetworkTransferActivity.class, intent).setup().get();
        Host.await(refused.findViewById(R.id.buttonRetryNetworkTransfer)::isEnabled);
        assertTrue(db.hasMeasurements() && !refused.isFinishing());

        // With the server closed, the transfer shows the error status and enables retry.
        // Cancelling then finishes the activity.
        server.close();
        NetworkTransferActivity failing = Robolectric.buildActivity(NetworkTransferActivity.class, intent).setup().get();
        Button retry = failing.findViewById(R.id.buttonRetryNetworkTransfer);
        Host.await(retry::isEnabled);
        assertEquals(app.getString(R.string.text_network_transfer_status_error),
                ((TextView) failing.findViewById(R.id.textViewNetworkTransferStatus)).getText().toString());
        failing.onCancel(null);
        assertTrue(failing.isFinishing());
    }
}
