/*
 * Checks what the details screen shows for one device, using the broadcast rows stored in the
 * gateway database. Each test first writes a broadcast, and sometimes a name, for the address. It
 * then starts the activity with that address as an extra, so the screen reads state that already
 * exists when it is created. ReadingTest shares the intent and open helpers.
 */
package com.beltetec.iolivingreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beltetec.iolivingreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayDatabase;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    GatewayDatabase db;

    @Before
    public void setUp() {
        // The database comes from the application that Host.prepare sets up before every test, so
        // rows written here are the ones the screen finds.
        db = GatewayDatabase.getInstance(Host.prepare());
    }

    static Intent intent(String address) {
        return new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("com.beltetec.iolivingmini.address", address);
    }

    static DetailsActivity open(String address) {
        // setup takes the activity through create, start, resume and visible, so its views are in
        // place before the caller looks them up.
        return Robolectric.buildActivity(DetailsActivity.class, intent(address)).setup().get();
    }

    @Test
    public void showsAddressAndCatcherName() {
        db.updateBroadcast(ADDRESS, Host.frame(0, 80), -70);
        db.renameCatcher(ADDRESS, "Greenhouse");
        DetailsActivity activity = open(ADDRESS);
        // The screen shows the address without colons, in groups of four hex digits.
        assertEquals("AABB CCDD EEFF", ((TextView) activity.findViewById(R.id.deviceAddress)).getText().toString());
        assertEquals("Greenhouse", activity.getTitle().toString());
    }

    @Test
    public void batteryWarningFollowsTheFrameDecoder() {
        // Command ids 1 to 7 and 9 come from first bytes 0 to 6 and 9; each decoder reads byte 23.
        int[] firstBytes = {0, 1, 2, 3, 4, 5, 6, 9};
        // Each id byte is checked both ways: 20 must show Low and 50 must hide the battery field.
        // A fresh screen is opened after each update so it reads the newest broadcast.
        for (int firstByte : firstBytes) {
            db.updateBroadcast(ADDRESS, Host.frame(firstByte, 20), -70);
            DetailsActivity activity = open(ADDRESS);
            assertEquals("id byte " + firstByte, "Low", ((TextView) activity.findViewById(R.id.textViewBatteryValue)).getText().toString());
            db.updateBroadcast(ADDRESS, Host.frame(firstByte, 50), -70);
            activity = open(ADDRESS);
            assertEquals("id byte " + firstByte, View.GONE, activity.findViewById(R.id.textViewBatteryValue).getVisibility());
        }
        // Command id 8 has no decoder, so its battery counts as 0.
        db.updateBroadcast(ADDRESS, Host.frame(7, 50), -70);
        // The same 50 that hid the field for every other id still gives Very low here.
        assertEquals("Very low", ((TextView) open(ADDRESS).findViewById(R.id.textViewBatteryValue)).getText().toString());
    }

    @Test
    public void withoutABluetoothAdapterTheScreenRunsAndAReadIsReportedUnavailable() {
        db.updateBroadcast(ADDRESS, Host.frame(0, 80), -70);
        // This is set before the screen is built, so the activity starts with no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class, intent(ADDRESS)).setup();
        screen.get().findViewById(R.id.buttonReadMeasurements).performClick();
        // Runs the main looper's pending tasks so that whatever the click posted reaches the log
        // before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(ReadingTest.log(screen.get()).contains("Device not available for connection at the moment."));
        // Unlike the screens from open, this one is taken down explicitly.
        screen.pause().stop().destroy();
    }
}
