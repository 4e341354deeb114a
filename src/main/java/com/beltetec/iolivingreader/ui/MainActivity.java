/*
 * Shows the stored devices in a list, rebuilding it from GatewayDatabase every 2 seconds while
 * resumed and Bluetooth is on, with scanning running in the same window. A tap opens
 * DetailsActivity for that device. The menu offers login, which runs LoginTask and reports back
 * through onSuccess and onErrorCode, and sending stored measurements. When a token is stored at
 * creation, NicknameTask is asked about the owned devices. Its JSON reply is imported into the
 * database through onJson, after which the list is refreshed.
 */
package com.beltetec.iolivingreader.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.beltetec.iolivingreader.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.log.ErrorListener;
import app.log.Logger;
import app.log.ResponseListener;
import app.network.LoginTask;
import app.network.NicknameTask;
import ble.measurement.GattMeasurementClient;
import gateway.Advertisement;
import gateway.GatewayDatabase;
import gateway.ManufacturerData;

/**
 * The device list: every device seen or owned, refreshed from the database while scanning.
 */
public class MainActivity extends AppCompatActivity implements ErrorListener, ResponseListener {

    private static final String TAG = "IOMini-MA";

    private GatewayDatabase measurementStore;
    /**
     * Started and stopped together with periodicRefresh in onResume and onPause.
     */
    private GattMeasurementClient bleScanner;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The same list object is handed to listAdapter, so refreshList edits it in place and then
     * notifies the adapter.
     */
    private final ArrayList<Advertisement> devices = new ArrayList<>();
    private DeviceListAdapter listAdapter;

    /**
     * Created while the activity is being constructed, so posted runnables run on that thread, the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            refreshList();
            // Reschedules itself every 2 seconds until onPause removes it.
            handler.postDelayed(this, 2 * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        measurementStore = GatewayDatabase.getInstance(this);
        bleScanner = new GattMeasurementClient(getApplicationContext(), measurementStore);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a manager the adapter stays null. isBluetoothOn is then false, so scanning and
        // periodic refresh never start.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        listAdapter = new DeviceListAdapter(this, devices);
        ListView list = findViewById(R.id.deviceList);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, DetailsActivity.class);
                // The name field carries the device address, which serves as the row's id
                // throughout this class.
                intent.putExtra("com.beltetec.iolivingmini.address", devices.get(position).name);
                startActivity(intent);
            }
        });
        // Filling the list first means the owner ids below come from the rows already stored.
        refreshList();

        if (measurementStore.getAuthToken() != null) {
            ArrayList<Long> ownerIds = new ArrayList<>();
            for (Advertisement device : devices) {
                if (device.connectable) {
                    // connectable was set from isOwner in refreshList. The address digits read as
                    // hex give the id, for example "AA:BB:CC:DD:EE:FF" becomes 0xAABBCCDDEEFF.
                    ownerIds.add(Long.parseLong(device.name.replace(":", ""), 16));
                }
            }
            // The reply arrives in onJson.
            new NicknameTask(ownerIds, this).execute();
        }
    }

    private boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isBluetoothOn()) {
            // The first refresh runs after 1 second, then every 2 seconds.
            handler.postDelayed(periodicRefresh, 1000);
            bleScanner.startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(periodicRefresh);
        if (isBluetoothOn()) {
            bleScanner.stopScan();
        }
    }

    private void refreshList() {
        // The list is rebuilt from scratch each time, so rows removed from the database disappear.
        devices.clear();
        // A broadcast older than 2 minutes marks the device dirty, as on the details screen.
        long staleBefore = System.currentTimeMillis() - 120000;
        for (HashMap<String, Object> row : measurementStore.getCatchers()) {
            String id = (String) row.get("catcher_id");
            // Unboxing requires every row to carry broadcast_timestamp; a null there throws.
            long timestamp = (Long) row.get("broadcast_timestamp");
            Advertisement device = new Advertisement(id, timestamp, 0, (Integer) row.get("rssi"),
                    new ManufacturerData(0x019e, (byte[]) row.get("broadcast_data")));
            device.displayName = (String) row.get("catcher_name");
            // Example: with now at 1,000,000 ms, staleBefore is 880,000, so a broadcast stamped
            // 870,000 is dirty and one stamped 900,000 is not.
            device.dirty = timestamp < staleBefore;
            device.connectable = measurementStore.isOwner(id);
            devices.add(device);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-evaluated each time the menu is prepared, so the send item shows only while the
        // database holds measurements.
        menu.findItem(R.id.menu_send_data).setVisible(measurementStore.hasMeasurements());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_login:
                showLoginDialog();
                return true;
            case R.id.menu_send_data:
                startActivity(new Intent(this, NetworkTransferActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showLoginDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_login)
                .setView(view)
                .setPositiveButton(R.string.menu_login, (dialog, which) -> {
                    // The fields are read only when the button is pressed. LoginTask then answers
                    // through onSuccess or onErrorCode.
                    String account = ((EditText) view.findViewById(R.id.login_account)).getText().toString();
                    String password = ((EditText) view.findViewById(R.id.login_password)).getText().toString();
                    try {
                        new LoginTask(account, password, measurementStore, this)
                                .execute(new URL("https://www.vendor.example/api/consumer/login.php"));
                    } catch (MalformedURLException e) {
                        Logger.error(TAG, e.toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void showMessage(final int text) {
        // Posts the toast to the UI thread, so callers on any thread can use it.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /**
     *  ErrorListener: LoginTask's success.
     */
    @Override
    public void onSuccess(String text) {
        showMessage(R.string.login_ok);
        // Refreshes because a login changes which devices isOwner reports, and so which rows are
        // connectable.
        runOnUiThread(this::refreshList);
    }

    /**
     *  ErrorListener: LoginTask's failures.
     */
    @Override
    public void onErrorCode(int code) {
        // Code 2 means wrong credentials and 3 a server error. Any other code is shown as no
        // connection.
        switch (code) {
            case 2:
                showMessage(R.string.login_wrong_credentials);
                break;
            case 3:
                showMessage(R.string.login_server_error);
                break;
            default:
                showMessage(R.string.login_no_connection);
                break;
        }
    }

    /**
     *  ResponseListener: NicknameTask's reply.
     */
    @Override
    public void onJson(int code, JSONObject json) {
        // The reply code is ignored. Whatever JSON arrives is imported, and then the list is
        // rebuilt on the UI thread.
        measurementStore.importDeviceDatasets(json);
        runOnUiThread(this::refreshList);
    }

    @Override
    public void onResult(int code, String text) {
    }

    @Override
    public void onFailure(int code, String text) {
    }
}
