/*
 * Checks that a device heard in a live scan appears in the main list, and that tapping its row
 * starts the details screen with its address. A DeviceStandIn delivers one advertisement to the
 * activity's active scan. The main looper then runs for a second before the list is inspected.
 */
package com.beltetec.iolivingreader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetec.iolivingreader.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.DeviceStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = Host.prepare();
    }

    static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.deviceList);
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // works even before the list has been drawn.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.textViewNickname)).getText().toString();
    }

    @Test
    public void advertisingDeviceIsListedAndOpensDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new DeviceStandIn(app, "AA:BB:CC:DD:EE:FF", Host.frame(0, 80), -70, false).advertise();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ListView list = activity.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("AABB CCDD EEFF", rowText(activity, 0));
        ImageView icon = row(activity, 0).findViewById(R.id.rssi_image);
        // An advertisement at -70 must map to the signal4 drawable.
        assertEquals(R.drawable.signal4, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The started intent is captured by the shadow instead of launching anything, so its
        // target and extra can be checked.
        list.performItemClick(row(activity, 0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", started.getStringExtra("com.beltetec.iolivingmini.address"));
    }
}
