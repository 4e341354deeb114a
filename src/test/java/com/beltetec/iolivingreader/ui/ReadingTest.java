/*
 * Drives whole reads from the details screen against simulated devices and a local sync server. It
 * covers the measurement path over GATT, the UART path for trusted devices, their failures, and
 * how the screen reacts to scanning and Bluetooth state. Each test builds DeviceStandIn objects
 * and opens the screen. It lets the device advertise so the app hears it, clicks read, and then
 * uses Host.await to wait for log lines, server uploads or database counts. The server is created
 * fresh for each test and closed afterwards, so uploads from one test never reach another.
 */
package com.beltetec.iolivingreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetec.iolivingreader.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayDatabase;
import standin.DeviceStandIn;
import standin.Host;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    Application app;
    GatewayDatabase db;
    ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        db = GatewayDatabase.getInstance(app);
        server = new ServerStandIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reads the whole text of the screen's log view; DetailsActivityTest uses it too.
     */
    static String log(DetailsActivity activity) {
        return ((TextView) activity.findViewById(R.id.logOutput)).getText().toString();
    }

    /** Opens the details screen while the device advertises, and presses the read button. */
    DetailsActivity read(DeviceStandIn device) {
        // The screen must be open before advertise is called, since an advertisement only reaches
        // scans that are already active.
        DetailsActivity activity = DetailsActivityTest.open(device.address);
        device.advertise();
        activity.findViewById(R.id.buttonReadMeasurements).performClick();
        return activity;
    }

    @Test
    public void gattReadSavesUploadsAndDeletesTheMeasurements() throws Exception {
        byte[] first = new byte[20];
        first[0] = 7;
        // The three packets are 20, 20 and 10 bytes long. The expected 50 B and the 50-byte upload
        // are their sum, and the values at bytes 0 and 49 mark both ends, so the upload keeps
        // packet order.
        DeviceStandIn device = new DeviceStandIn(app, "AA:BB:CC:DD:EE:01", Host.frame(0, 80), -60, false)
                .measurements(first, new byte[20], new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        DetailsActivity activity = read(device);
        Host.await(() -> log(activity).contains("Measurements read successfully. Memory used: 50 B"));
        // Waits until both an upload exists and the local measurements are gone, so the empty
        // database is seen only after the sync.
        Host.await(() -> !server.synced("sync_v2", 0xAABBCCDDEE01L).isEmpty() && !db.hasMeasurements());
        JSONObject stream = server.synced("sync_v2", 0xAABBCCDDEE01L).get(0)
                .getJSONArray("measurementStreams").getJSONObject(0);
        // The upload carries the raw packets Base64-encoded in the first stream's data field.
        byte[] sent = Base64.decode(stream.getString("data"), Base64.DEFAULT);
        assertEquals(50, sent.length);
        assertEquals(7, sent[0]);
        assertEquals(10, sent[49]);
        assertFalse(((TextView) activity.findViewById(R.id.textViewLastRead)).getText().toString().isEmpty());
        // After a finished read the button is usable again.
        assertTrue(activity.findViewById(R.id.buttonReadMeasurements).isEnabled());
    }

    @Test
    public void gattReadReportsFewPacketsALostPacketAndAFailedConnection() {
        byte[] packet = new byte[20];
        // Two packets are too few and give the no-new-measurements message.
        DetailsActivity few = read(new DeviceStandIn(app, "AA:BB:CC:DD:EE:02", Host.frame(0, 80), -60, false)
                .measurements(packet, packet));
        Host.await(() -> log(few).contains("No new measurements from device."));
        DetailsActivity lost = read(new DeviceStandIn(app, "AA:BB:CC:DD:EE:03", Host.frame(0, 80), -60, false)
                .measurements(packet, packet, packet).losingAPacket());
        Host.await(() -> log(lost).contains("Error during measurements read."));
        DeviceStandIn refusing = new DeviceStandIn(app, "AA:BB:CC:DD:EE:04", Host.frame(0, 80), -60, false)
                .measurements(packet, packet, packet).refusingConnections();
        DetailsActivity refused = read(refusing);
        Host.await(() -> log(refused).contains("Unable to establish Bluetooth connection to device."));
        // The first attempt and its two retries each opened a link, and every failed one is closed.
        assertEquals(3, refusing.links.size());
        for (BluetoothGatt link : refusing.links) {
            assertTrue(shadowOf(link).isClosed());
        }
        // None of the three failed reads left anything in the database.
        assertFalse(db.hasMeasurements());
    }

    @Test
    public void uartReadStoresUploadsAndDeletesTheRecordsOfATrustedDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn(app, "AA:BB:CC:DD:EE:05", Host.frame(9, 80), -60, true)
                .uartRecords(new byte[]{1, 0, 0, 0, 60, 21, 22}, new byte[]{1, 0, 0, 0, 30, 23, 24});
        // After the main screen has heard this advertisement, which includes the UART service
        // uuid, the device counts as trusted.
        Robolectric.buildActivity(MainActivity.class).setup();
        device.advertise();
        assertTrue(db.isTrustedDevice(device.address));

        DetailsActivity activity = read(device);
        // Waits until there is at least one sync_v3 upload for this address and the local UART
        // table is empty.
        Host.await(() -> server.synced("sync_v3", 0xAABBCCDDEE05L).size() > 0 && db.countUcm3Measurements() == 0);
        StringBuilder sent = new StringBuilder();
        for (JSONObject set : server.synced("sync_v3", 0xAABBCCDDEE05L)) {
            sent.append(set.getJSONArray("measurementStreams"));
        }
        // The data of both records must appear among the uploaded streams; the whole text serves
        // as the failure message.
        assertTrue(sent.toString(), sent.toString().contains("\"FRY=\"") && sent.toString().contains("\"Fxg=\""));
        Host.await(() -> activity.findViewById(R.id.buttonReadMeasurements).isEnabled());

        // This trusted device serves only the measurement service. The read disables the button at
        // once and later re-enables it without storing any UART rows.
        DeviceStandIn noUart = new DeviceStandIn(app, "AA:BB:CC:DD:EE:06", Host.frame(9, 80), -60, true)
                .measurements(new byte[20]);
        noUart.advertise();
        DetailsActivity other = read(noUart);
        assertFalse(other.findViewById(R.id.buttonReadMeasurements).isEnabled());
        Host.await(() -> other.findViewById(R.id.buttonReadMeasurements).isEnabled());
        assertEquals(0, db.countUcm3Measurements());

        // A sync_v3 reply that is no JSON object is reported as a failed upload.
        server.replyWith("/api/external/sync_v3.php", "OK");
        DeviceStandIn faultyUpload = new DeviceStandIn(app, "AA:BB:CC:DD:EE:08", Host.frame(9, 80), -60, true)
                .uartRecords(new byte[]{1, 0, 0, 0, 60, 21, 22});
        faultyUpload.advertise();
        DetailsActivity failing = read(faultyUpload);
        Host.await(() -> log(failing).contains("Error on server response"));
    }

    @Test
    public void readOfATrustedDeviceBeforeTheUartServiceIsBoundIsRefused() {
        DeviceStandIn device = new DeviceStandIn(app, "AA:BB:CC:DD:EE:09", Host.frame(9, 80), -60, true)
                .uartRecords(new byte[]{1, 0, 0, 0, 60, 21, 22});
        Robolectric.buildActivity(MainActivity.class).setup();
        device.advertise();
        // Not yet visible, so the main looper has not delivered the service connection.
        ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class,
                DetailsActivityTest.intent(device.address)).create().start().resume();
        DetailsActivity activity = screen.get();
        activity.findViewById(R.id.buttonReadMeasurements).performClick();
        Host.await(() -> log(activity).contains("Data reading not permitted."));
        assertEquals(0, db.countUcm3Measurements());
        screen.pause().stop().destroy();
    }

    @Test
    public void detailsWhileScanningFollowTheBroadcastAndTheAdapterState() {
        // Frame id byte 9 with 20 gives Low, as in the battery test, and -70 gives signal4.
        DeviceStandIn device = new DeviceStandIn(app, "AA:BB:CC:DD:EE:07", Host.frame(9, 20), -70, false);
        DetailsActivity activity = DetailsActivityTest.open(device.address);
        device.advertise();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ImageView signal = activity.findViewById(R.id.imageViewDetailsRssi);
        assertEquals(R.drawable.signal4, shadowOf(signal.getDrawable()).getCreatedFromResId());
        assertEquals("Low", ((TextView) activity.findViewById(R.id.textViewBatteryValue)).getText().toString());
        // The device goes quiet: its last broadcast is now over 2 minutes old.
        db.getWritableDatabase().execSQL("UPDATE catcher SET broadcast_timestamp = ? WHERE catcher_id = ?",
                new Object[]{System.currentTimeMillis() - 121000, device.address});
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(R.drawable.nosignal, shadowOf(signal.getDrawable()).getCreatedFromResId());

        Button readButton = activity.findViewById(R.id.buttonReadMeasurements);
        // An adapter-off broadcast disables the read button and an adapter-on broadcast enables it
        // again. The looper is drained after each so the receiver has run before the check.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(readButton.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(readButton.isEnabled());
    }
}
