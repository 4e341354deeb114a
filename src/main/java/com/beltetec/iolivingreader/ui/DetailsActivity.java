/*
 * Shows one sensor's details screen, picks the sensor by the address extra in the launching
 * intent, reads its stored measurements over Bluetooth and uploads them. A read takes one of two
 * paths. When isTrustedDevice passes, a bound UartService connects and reports back through local
 * broadcasts handled by gattReceiver; otherwise GattMeasurementClient connects and calls the
 * StatusListener methods here. Between reads, a Handler chain redraws signal, broadcast time and
 * battery from the shared GatewayDatabase, and every read stops that chain. Finished reads become
 * JSON for SyncV2Task or SyncV3Task, and their ResponseListener callbacks delete the rows that
 * were sent.
 */
package com.beltetec.iolivingreader.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltetec.iolivingreader.R;
import com.beltetec.iolivingreader.uart.UartService;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.log.Logger;
import app.log.MessageListener;
import app.log.ResponseListener;
import app.log.StatusListener;
import app.log.TokenCallback;
import app.network.ActivationTask;
import app.network.DisposableTokenTask;
import app.network.SyncV2Task;
import app.network.SyncV3Task;
import ble.measurement.GattMeasurementClient;
import gateway.AlarmReading;
import gateway.BatteryReading;
import gateway.ClockReading;
import gateway.CounterReading;
import gateway.EnergyReading;
import gateway.GatewayDatabase;
import gateway.HistoryReading;
import gateway.ProbeReading;
import gateway.ManufacturerData;
import gateway.TemperatureReading;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for the network tasks (ResponseListener), for the GATT client
 * (StatusListener) and for activation (MessageListener). So every callback below changes the same
 * fields and views.
 */
public class DetailsActivity extends AppCompatActivity implements ResponseListener, StatusListener, MessageListener {

    /**
     * Set to this in onCreate. Inside an anonymous View.OnClickListener, "this" would mean the
     * click listener, so showAddDeviceDialog passes this field to ActivationTask instead.
     */
    private MessageListener eventListener;
    /**
     * Comes from GatewayDatabase.getInstance and is also given to bleScanner. Both the UI refresh
     * and the readers work on the same store.
     */
    private GatewayDatabase measurementStore;
    /**
     * Colon-separated hardware address taken from the intent. onCreate formats it for display, and
     * onOpenWeb turns it into a number for the web link.
     */
    private String deviceAddress ;
    /**
     * ANDROID_ID read as hex and cut to a long. The sync tasks send it as the phone's identifier.
     */
    private long deviceId;
    /**
     * Set by onMessage for activation replies "2" to "4". From then on, onPrepareOptionsMenu keeps
     * the add-device item hidden for the rest of this activity's life.
     */
    private boolean activationFailed = false;
    /**
     * Stays null until onServiceConnected runs, and becomes null again on disconnect or destroy.
     * readButtonClick and onDestroy check it before any use.
     */
    private UartService uartService = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The same client listens to broadcasts for the periodic refresh and also performs the GATT
     * read when the device fails isTrustedDevice.
     */
    private GattMeasurementClient bleScanner;
    /**
     * Set to true just before a read starts and cleared by every completion or error callback.
     * onResume checks it so that scanning does not restart in the middle of a read.
     */
    private boolean readInProgress = false;

    /**
     * Registered in onResume and unregistered in onPause. It shows the adapter state in the
     * warning label and the read button while the screen is visible.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) return;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which lands in the default branch and changes
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                TextView statusLabel = (TextView) findViewById(R.id.textViewBluetoothStateDetails);
                Button readButton = (Button) findViewById(R.id.buttonReadMeasurements);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.debug(TAG, "STATE_OFF");
                        statusLabel.setVisibility(View.VISIBLE);
                        readButton.setEnabled(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.debug(TAG, "STATE_TURNING_OFF");
                        statusLabel.setVisibility(View.VISIBLE);
                        readButton.setEnabled(false);
                        // Only the turning-off case stops the scan. STATE_ON only re-enables the
                        // button, so scanning resumes on the next onResume or read callback.
                        stopScan();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.debug(TAG, "STATE_ON");
                        statusLabel.setVisibility(View.GONE);
                        readButton.setEnabled(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.debug(TAG, "STATE_TURNING_ON");
                        statusLabel.setVisibility(View.VISIBLE);
                        readButton.setEnabled(false);
                        break;
                    default:
                        Logger.debug(TAG, "STATE something else");
                        break;
                }
            }
        }
    };



    /**
     * Called from onCreate only for devices that pass isTrustedDevice. The bind finishes
     * asynchronously: until onServiceConnected fills uartService, readButtonClick refuses the
     * read.
     */
    private void initService() {
        Logger.verbose(TAG, "serviceInit()");
        Intent bindIntent = new Intent(this, UartService.class);
        //Binding to the UART service
        this.bindService(bindIntent, uartServiceConnection, Context.BIND_AUTO_CREATE);

        // gattReceiver is registered only on this path. onDestroy unregisters it inside a
        // try/catch whether or not this method ran.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattUpdateIntentFilter());
    }

    private final ServiceConnection uartServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Logger.verbose(TAG, "onServiceConnected()");
            // The cast assumes the binder comes from UartService, which is the only component
            // bindIntent names.
            uartService = ((UartService.UartBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + uartService);

            // If initialize fails the activity closes, because neither the read nor the broadcasts
            // can work without it.
            if (!uartService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            Logger.verbose(TAG, "onServiceDisconnected()");
            // After this, readButtonClick shows "Data reading not permitted." until a new binding
            // arrives.
            uartService = null;
        }
    };

    /**
     * Posts the update to the UI thread, so the BLE, network and broadcast callbacks can call it
     * from any thread.
     */
    private void setStatusText(String text, boolean isProblem) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final String s = text;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView statusText = (TextView) findViewById(R.id.detailsStatus);
                statusText.setText(s);
            }
        });
    }

    /**
     * Builds an empty dialog and then sets its title, message and one neutral OK button. Touches
     * outside the dialog are ignored, so only OK closes it.
     */
    private void showAlertDialog(String title, String text) {
        // Show dialog
        Logger.verbose(TAG, "showAlertDialog()");
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setMessage(text);
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }});
        alert.show();
    }


    /**
     * Each call posts another refresh chain. stopScan removes every pending post of
     * periodicRefresh at once.
     */
    private void startScan() {
        Logger.debug(TAG, "startScan()");
        handler.postDelayed(periodicRefresh, 1000);
        bleScanner.startScan();
    }

    /**
     * Runs before each read, on pause while Bluetooth is on, and when the adapter starts turning
     * off.
     */
    private void stopScan() {
        Logger.debug(TAG, "stopScan()");
        handler.removeCallbacks(periodicRefresh);
        bleScanner.stopScan();
    }


    /**
     * Runs when the UART path broadcasts ACTION_DATA_AVAILABLE. It does nothing if the store holds
     * no UCM3 rows. Without a network the data stays in the store for a later attempt.
     */
    private void syncDataToServer() {
        Logger.verbose(TAG, "syncDataUcm3()");
        if ( measurementStore.countUcm3Measurements() > 0 ) {
            if (isNetworkAvailable()) {
                // The flags are reset before generateJsonUcm3 runs, so the JSON is built from the
                // reset state. Changing this order changes what is sent.
                measurementStore.resetUcm3SentFlags();
                JSONArray jsonData = measurementStore.generateJsonUcm3();
                // onResult or onFailure of this activity reports the outcome, and onResult deletes
                // the rows marked as sent.
                new SyncV3Task(deviceId, this).execute(jsonData);
            } else {
                appendLog("No network. Can't send data to server.");
                setStatusText(getResources().getString(R.string.text_bt_status_error), true);
            }
        }
    }

    /**
     * Picks a format by age. For example, a timestamp of 0 gives ""; one from today gives
     * "14:05:09"; one from 3 days ago in the same year gives the weekday plus short time, such as
     * "Thu 2:05 PM"; an older one gives the locale's short date and time.
     */
    private String formatTimestamp(Long timestamp) {
        DateFormat dateFormat;
        Date oldDate = new Date(timestamp);
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentDay = now.get(Calendar.DAY_OF_YEAR);
        // The Calendar is reused. The current year and day must be read before it is moved to the
        // old date, or both pairs would match.
        now.setTime(oldDate);
        int oldDay = now.get(Calendar.DAY_OF_YEAR);
        int oldYear = now.get(Calendar.YEAR);
        // Uses the system locale from Resources.getSystem, not a locale set by the app.
        Locale currentLocale = Resources.getSystem().getConfiguration().locale;
        String lastRead;
        // Zero is checked first, so a timestamp that was never stored shows blank and not the 1970
        // epoch date.
        if ( timestamp == 0 ) {
            lastRead = "";
        } else if ( DateUtils.isToday(timestamp) ) {
            // Today
            dateFormat = new SimpleDateFormat("HH:mm:ss");
            lastRead = dateFormat.format(oldDate);
        } else if ( (currentDay - oldDay) < 7 && (currentYear == oldYear) ) {
            // Some other day within the last week
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("E"); // the day of the week as short name
            dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, currentLocale);
            lastRead = simpleDateformat.format(oldDate) + " " + dateFormat.format(oldDate);
        } else {
            // Older: short locale date and time
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale);
            lastRead = dateFormat.format(oldDate);
        }
        return lastRead;
    }

    /**
     *  StatusListener
     */
    @Override
    public void onMeasurementsRead(String address, int statusCode, int memoryUsed) {
        // Called by the GATT client when a read finishes. Status 0 means data was read, 1 means
        // there was nothing new, and 2 or any other value means an error.
        String s;
        Logger.verbose(TAG, "onMeasurementsRead()");
        // The button and the in-progress flag are reset first, as in every other read-ending
        // callback, so a new read can start whatever happens next.
        setReadButtonEnabled(true);
        readInProgress = false;
        switch ( statusCode ) {
            // Case 0 leaves the status text alone. The sync outcome (onResult or onFailure) sets
            // it later.
            case 0:
                // Example: 512 gives "512 B", and 2560 gives 2560/1024 = 2.5, shown as "2.5 kB".
                // String.format uses the default locale, so the decimal separator may be a comma.
                if (memoryUsed < 1024) {
                    s = "Measurements read successfully. Memory used: " + memoryUsed + " B";
                } else {
                    double kBsize = memoryUsed / 1024.0;
                    s = "Measurements read successfully. Memory used: " + String.format("%.1f", kBsize) + " kB";
                }
                break;
            case 1:
                s = "No new measurements from device.";
                setStatusText(getResources().getString(R.string.text_bt_status_ok), false);
                break;
            case 2:
                s = "Error during measurements read.";
                setStatusText(getResources().getString(R.string.text_bt_status_error), true);
                break;
            default:
                s = "Unknown error occurred.";
                setStatusText(getResources().getString(R.string.text_bt_status_error), true);
                break;
        }
        appendLog(s);
        // Both 0 and 1 upload everything generateJson returns, so rows kept from an earlier failed
        // sync are sent even when the device had nothing new.
        if ( statusCode == 0 || statusCode == 1 ) {
            showLastReadTime() ;
            if (isNetworkAvailable()) {
                JSONArray jsonData = measurementStore.generateJson();
                new SyncV2Task(deviceId, this).execute(jsonData);
            } else {
                appendLog("No network. Can't send data to server.");
                setStatusText(getResources().getString(R.string.text_bt_status_error), true);
            }
        }
        // Restarting the scan here resumes the periodic refresh that readButtonClick stopped.
        if (bluetoothAdapter.isEnabled()) {
            startScan();
        }
    }

    /**
     *  StatusListener
     */
    @Override
    public void onConnectionError(int errorCode) {
        Logger.error(TAG, "onConnectionError(" + errorCode + ")");
        // If connection problem
        setStatusText(getResources().getString(R.string.text_bt_status_error), true);
        setReadButtonEnabled(true);
        readInProgress = false;
        String errorString;
        switch (errorCode) {
            case 0:
                errorString = "Device not available for connection at the moment.";
                break;
            case 1:
                errorString = "Serious Bluetooth connection problem.";
                break;
            case 2:
                errorString = "Unable to establish Bluetooth connection to device.";
                break;
            case 6:
                errorString = "Error. Previous connection attempt pending.";
                break;
            case 7:
                errorString = "Error. Previous connection exists to some device.";
                break;
            case 9:
                errorString = "Bluetooth disconnected prematurely.";
                break;
            default:
                errorString = "Unknown problem with Bluetooth connection.";
        }
        appendLog(errorString);
        // Unlike the other callbacks, this one also checks for a null adapter before restarting
        // the scan.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            startScan();
        }
    }

    /**
     *  StatusListener
     */
    @Override
    public void onMeasurementReadError(int errorCode) {
        String s;
        Logger.error(TAG, "onMeasurementReadError(" + errorCode + ")");
        setStatusText(getResources().getString(R.string.text_bt_status_error), true);
        setReadButtonEnabled(true);
        readInProgress = false;
        switch (errorCode) {
            case 3:
                s = "Bluetooth discovery problem.";
                break;
            case 4:
                s = "Bluetooth descriptor write problem.";
                break;
            case 5:
                s = "Bluetooth null pointer problem.";
                break;
            default:
                s = "Unknown problem while reading measurements.";
        }
        appendLog(s);
        appendLog("Measurement read error.");
        if (bluetoothAdapter.isEnabled()) {
            startScan();
        }
    }


    /**
     * Uses the active NetworkInfo. A network that is still connecting counts as available, so a
     * later task can still fail and report through onFailure.
     */
    private boolean isNetworkAvailable() {
        Logger.debug(TAG, "checkNetwork()");
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null)
                Logger.verbose(TAG, "DetailedState: " + networkInfo.getDetailedState());
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                Logger.error(TAG, "checkNetwork() no network");
                return false;
            }
        }
    }

    /**
     * Without a network it shows an info alert with a do-nothing OK button. Otherwise it shows a
     * custom dialog asking for a nickname. The ActivationTask result comes back in onMessage.
     */
    private void showAddDeviceDialog() {
        Logger.verbose(TAG, "activateButtonClick");
        // Declared final so the click listeners inside the else branch can dismiss it. Both
        // branches assign it before the shared show call.
        final Dialog dialog;
        if ( !isNetworkAvailable() ) {
            AlertDialog noNetworkDialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
            dialog = noNetworkDialog;
            noNetworkDialog.setTitle(getResources().getString(R.string.text_no_network_title));
            noNetworkDialog.setMessage(getResources().getString(R.string.text_no_network_error));
            noNetworkDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do
                }});
        } else {
            appendLog("activate requested.");
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm_device_add);
            TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_title_text);
            dialogTitle.setText(R.string.activation_nickname);
            Button addButtonOK = (Button)dialog.findViewById(R.id.addButtonOK);
            addButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The nickname is passed exactly as typed, including an empty string.
                    String proposedNickname = ((EditText) dialog.findViewById(R.id.dialog_nickname_edit)).getText().toString();
                    new ActivationTask(measurementStore, proposedNickname, deviceAddress, eventListener).execute((Void) null);
                    dialog.dismiss();
                }
            });
            Button addButtonCancel = (Button)dialog.findViewById(R.id.addButtonCancel);
            addButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * Lists the five actions that gattReceiver expects from UartService over
     * LocalBroadcastManager. Static because it needs no instance state.
     */
    private static IntentFilter gattUpdateIntentFilter() {
        Logger.verbose(TAG, "makeGattUpdateIntentFilter()");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_TRANSFER_IN_PROGRESS");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * Receives UartService broadcasts on the main thread, where LocalBroadcastManager delivers
     * them. Several if statements in a row (not else-if) test one action each, so at most one
     * branch matches.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Logger.verbose(TAG,"onReceive(" + action + ")");
            if (action == null) return;

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {

            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                // A UART disconnect ends the read, so the button and the flag are reset here.
                // Nothing in this branch restarts the scan.
                setReadButtonEnabled(true);
                readInProgress = false;
                setStatusText(getResources().getString(R.string.text_bt_status_ok), false);
            }

            if(action.equals("com.nordicsemi.nrfUART.ACTION_DATA_TRANSFER_IN_PROGRESS")) {
                // Percentage from the service. A missing extra shows "0 %".
                int progress = intent.getIntExtra("com.nordicsemi.nrfUART.EXTRA_DATA", 0);
                ProgressBar progressBar = findViewById(R.id.progressBar);
                TextView progressText = findViewById(R.id.textViewProgress);
                progressBar.setProgress(progress);
                progressText.setText(progress + " %");
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
                // The last-read time is updated before the upload, and the upload sends only UCM3
                // rows.
                showLastReadTime();
                syncDataToServer();
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_NOT_AVAILABLE")) {

            }

            if(action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                // Drops a connection to a device that does not offer the UART service. The
                // disconnect broadcast then re-enables the read button.
                uartService.disconnect();
            }
        }
    };


    /**
     * Runs from onCreate and from periodicRefresh on the main thread. It always shows the
     * broadcast time first, then returns early if no broadcast record exists, which leaves the
     * icons unchanged.
     */
    private void refreshUi() {
        Logger.verbose(TAG, "refreshUi()");
        long timestamp = measurementStore.getBroadcastTimestamp(deviceAddress);
        TextView broadcastTimestamp = findViewById(R.id.broadcastTimestamp);
        broadcastTimestamp.setText(formatTimestamp(timestamp));
        ManufacturerData selectedData = measurementStore.getBroadcastRecord(deviceAddress);
        if ( selectedData.isEmpty() ) {
            Logger.debug(TAG,"Data is empty");
            return;
        } else {
            Logger.debug(TAG,"frame ID: " + selectedData.getCommandId());
        }
        ImageView rssiImage = findViewById(R.id.imageViewDetailsRssi);
        int rssi = measurementStore.getRssi(deviceAddress);
        int rssiIcon;
        // Buckets 8 dBm wide. For example, -95 is not < -100 but is < -92, so it gets signal1,
        // while -60 fails every test and gets signal6.
        if ( rssi < -100 ) {
            rssiIcon = R.drawable.signal0;
        } else if ( rssi < -92 ) {
            rssiIcon = R.drawable.signal1;
        } else if ( rssi < -84 ) {
            rssiIcon = R.drawable.signal2;
        } else if ( rssi < -76 ) {
            rssiIcon = R.drawable.signal3;
        } else if ( rssi < -68 ) {
            rssiIcon = R.drawable.signal4;
        } else if ( rssi < -60 ) {
            rssiIcon = R.drawable.signal5;
        } else {
            rssiIcon = R.drawable.signal6;
        }
        rssiImage.setImageResource(rssiIcon);
        // If the last broadcast is more than 120000 ms (2 minutes) old, the no-signal icon
        // replaces the RSSI icon. A timestamp of 0 always shows no signal.
        if ( timestamp < System.currentTimeMillis() - 120000 ) rssiImage.setImageResource(R.drawable.nosignal);

        // Command IDs 1 to 7 and 9 each have a payload decoder. Any other ID leaves battery at 0,
        // which shows the very-low text.
        int battery = 0;
        switch (selectedData.getCommandId()) {
            case 1:
                battery = new ProbeReading(selectedData.getPayload()).getBattery();
                break;
            case 2:
                battery = new AlarmReading(selectedData.getPayload()).getBattery();
                break;
            case 3:
                battery = new ClockReading(selectedData.getPayload()).getLevel();
                break;
            case 4:
                battery = new HistoryReading(selectedData.getPayload()).getLevel();
                break;
            case 5:
                battery = new BatteryReading(selectedData.getPayload()).getBattery();
                break;
            case 6:
                battery = new CounterReading(selectedData.getPayload()).getBattery();
                break;
            case 7:
                battery = new EnergyReading(selectedData.getPayload()).getBattery();
                break;
            case 9:
                battery = new TemperatureReading(selectedData.getPayload()).getBattery();
                break;
        }
        TextView batteryLabel = findViewById(R.id.textViewBattery);
        TextView batteryValue = findViewById(R.id.textViewBatteryValue);
        // Example: 5 shows very low, 25 shows low, and 30 or more hides both battery views.
        if ( battery < 10 ) {
            batteryLabel.setVisibility(View.VISIBLE);
            batteryValue.setVisibility(View.VISIBLE);
            batteryValue.setText(getResources().getString(R.string.text_battery_very_low));
        } else if ( battery < 30 ) {
            batteryLabel.setVisibility(View.VISIBLE);
            batteryValue.setVisibility(View.VISIBLE);
            batteryValue.setText(getResources().getString(R.string.text_battery_low));
        } else {
            batteryLabel.setVisibility(View.GONE);
            batteryValue.setVisibility(View.GONE);
        }
    }

    /**
     * Prepends each line, so the newest entry is at the top, for example "9:04:12\tData reading
     * requested.".
     */
    private void appendLog(final String s) {
        // Post this runnable to the message queue (to be executed asynchronously on the main thread)
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView outputText = findViewById(R.id.logOutput);
                CharSequence currentText = outputText.getText();
                outputText.setText(android.text.format.DateFormat.format("H:mm:ss", System.currentTimeMillis()) + "\t" + s + "\n" + currentText);
            }
        });
    }

    /**
     * The timestamp is read from the store inside the posted Runnable, so it reflects the store
     * when the Runnable runs, not when this method was called.
     */
    private void showLastReadTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long timestamp = measurementStore.getMeasurementTimestamp(deviceAddress);
                TextView lastReadText = findViewById(R.id.textViewLastRead);
                lastReadText.setText(formatTimestamp(timestamp));
            }
        });
    }

    private void setReadButtonEnabled(final Boolean enable) {
        // Post this runnable to the message queue (to be executed asynchronously on the main thread)
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button readButton = findViewById(R.id.buttonReadMeasurements);
                readButton.setEnabled(enable);
            }
        });
    }

    /**
     * onOpenWeb disables the button while a token request runs, and the token callback enables it
     * again.
     */
    private void setWwwButtonEnabled(final Boolean enable) {
        Logger.debug(TAG, "enableWwwButton()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button wwwButton = findViewById(R.id.buttonOpenDeviceWww);
                wwwButton.setEnabled(enable);
            }
        });
    }


    /**
     *  MessageListener
     */
    @Override
    public void onMessage(String response) {
        Logger.verbose(TAG, "ActivationCompleted: " + response);
        appendLog("activate completed.");
        Button wwwButton = findViewById(R.id.buttonOpenDeviceWww);
        switch (response) {
            case "0":
                measurementStore.setOwner(deviceAddress);
                this.setTitle(measurementStore.getCatcherName(deviceAddress));
                wwwButton.setVisibility(View.VISIBLE);
                return;
            case "1":
                measurementStore.setOwner(deviceAddress);
                wwwButton.setVisibility(View.VISIBLE);
                return;
            case "2":
                // Codes "2" to "4" each show their own alert. Any other reply shows no alert and
                // only sets the error status below.
                activationFailed = true;
                showAlertDialog(getResources().getString(R.string.alert_device_activation_failed_title), getResources().getString(R.string.alert_device_registered_to_someone_text));
                break;
            case "3":
                activationFailed = true;
                showAlertDialog(getResources().getString(R.string.alert_device_activation_failed_title), getResources().getString(R.string.alert_device_activation_failed_text));
                break;
            case "4":
                activationFailed = true;
                showAlertDialog(getResources().getString(R.string.alert_device_activation_failed_title), getResources().getString(R.string.alert_device_activation_disabled_text));
                break;
            default:
                break;
        }
        setStatusText(getResources().getString(R.string.text_bt_status_error), true);
    }

    /**
     *  ResponseListener
     */
    @Override
    public void onResult(int serverCode, String status) {
        // Runs for both SyncV2Task and SyncV3Task, so each successful upload deletes every row the
        // store has marked as sent.
        Logger.verbose(TAG, "SyncCompleted()");
        setStatusText(getResources().getString(R.string.text_bt_status_ok), false);
        appendLog("Data sent to server.");
        measurementStore.deleteSentMeasurements();
    }

    /**
     *  ResponseListener
     */
    @Override
    public void onJson(int serverCode, JSONObject data) {
        // JSON replies are only logged. Stored rows are not touched on this path.
        Logger.verbose(TAG, "SyncCompleted()");
    }

    /**
     *  ResponseListener
     */
    @Override
    public void onFailure(int serverCode, String error) {
        String s;
        Logger.verbose(TAG, "SyncError()");
        setStatusText(getResources().getString(R.string.text_bt_status_error), true);
        switch(serverCode) {
            case 0: s = "Error on server response"; break;
            case 1: s = "Network error"; break;
            default: s = "Error while connecting server: " + serverCode;
        }
        appendLog(s);
    }

    @Override
    public void onConnectionStatusChange(int state) {
        Logger.verbose(TAG, "onConnectionStatusChange(" + state + ")");
        String s;  // log string
        switch (state) {
            case 8: s = "Bluetooth connection established."; break;
            case 10: s = "Bluetooth disconnection requested."; break;
            case 11:
                appendLog("Bluetooth disconnected successfully.");
                setReadButtonEnabled(true);
                readInProgress = false;
                if (bluetoothAdapter.isEnabled()) {
                    startScan();
                }
                return;
                default: s = "Unknown status change.";
                break;
        }
        appendLog(s);
    }


    /**
     *  StatusListener
     */
    @Override
    public void onCommandSent() {
        Logger.verbose(TAG, "onCommandWritten()");
        setReadButtonEnabled(true);
        readInProgress = false;
        setStatusText(getResources().getString(R.string.text_bt_status_ok), false);
        Logger.verbose(TAG, "Show dialog to user after measurement read");
        if (bluetoothAdapter.isEnabled()) {
            startScan();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data;
        eventListener = this;
        measurementStore = GatewayDatabase.getInstance(this);
        bleScanner = new GattMeasurementClient(getApplicationContext(), measurementStore);

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
            }
        }
        // This uses whatever the lookup above returned. A second lookup further down assigns the
        // adapter again before any Bluetooth use.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
        }

        data = getIntent();
        deviceAddress = data.getStringExtra("com.beltetec.iolivingmini.address");
        // Example: ANDROID_ID "9774d56d682e549c" becomes uppercase, is parsed as base-16, and
        // longValue keeps the low 64 bits, so a value with the top bit set turns negative.
        String hexId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        hexId = hexId.toUpperCase();
        BigInteger bigInt = new BigInteger(hexId, 16);
        deviceId = bigInt.longValue();

        if ( measurementStore.isTrustedDevice(deviceAddress) ) {
            // The service is bound before the layout is set. The binding completes later, on the
            // main thread.
            initService();
        }
        setContentView(R.layout.activity_details);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        long timestamp = measurementStore.getMeasurementTimestamp(deviceAddress);
        TextView lastReadText = findViewById(R.id.textViewLastRead);
        lastReadText.setText(formatTimestamp(timestamp));

        TextView deviceAddressEdit = (TextView) findViewById(R.id.deviceAddress);
        // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and then "AABB CCDD EEFF". This
        // needs at least 12 characters once the colons are removed.
        String tempData = deviceAddress.replace(":","");
        String visualMac = tempData.substring(0,4) + " " + tempData.substring(4,8) + " " + tempData.substring(8,12);
        deviceAddressEdit.setText(visualMac);
        this.setTitle(measurementStore.getCatcherName(deviceAddress));

        ManufacturerData selectedData = measurementStore.getBroadcastRecord(deviceAddress);
        if ( selectedData.isEmpty() ) {
            Logger.debug(TAG,"Data is empty");
        } else {
            Logger.debug(TAG,"frame ID: " + selectedData.getCommandId());
        }

        // The web button only makes sense for an owner with a stored auth token, so it is hidden
        // otherwise. onMessage can show it again after a successful activation.
        if ( measurementStore.getAuthToken() == null || !measurementStore.isOwner(deviceAddress)) {
            Button wwwButton = findViewById(R.id.buttonOpenDeviceWww);
            wwwButton.setVisibility(View.GONE);
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Without an adapter, onCreate returns here, so neither refreshUi nor the UCM3 count log
        // line runs.
        if(bluetoothAdapter == null) {
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // The answer to this system request reaches the screen through bluetoothStateReceiver,
            // which onResume registers, as an adapter state change.
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            final int REQUEST_ENABLE_BT = 0;
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        refreshUi();
        appendLog("UCM3 measurements: " + measurementStore.countUcm3Measurements());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.verbose(TAG,"onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "onDestroy()");
        super.onDestroy();
        // Unregister broadcast listeners
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        if ( bindService(new Intent(this, UartService.class), uartServiceConnection, Context.BIND_AUTO_CREATE) ) {
            unbindService(uartServiceConnection);
        }
        if ( uartService != null ) {
            uartService.disconnect();
            uartService.stopSelf();
        }
        uartService = null;
    }

    /**
     * Asks for a one-time login token with the stored account and password, then opens the
     * device's web page in a browser with that token.
     */
    public void onOpenWeb(View view) {
        Logger.debug(TAG,"onOpenWeb()");
        if ( deviceAddress == null ) return;
        if ( !isNetworkAvailable() ) {
            AlertDialog noNetworkDialog;
            noNetworkDialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
            noNetworkDialog.setTitle(getResources().getString(R.string.text_no_network_title));
            noNetworkDialog.setMessage(getResources().getString(R.string.text_no_network_error));
            noNetworkDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do
                }});
            noNetworkDialog.show();
            return;
        } else {
            // Disabled so repeated taps cannot start parallel token requests while the task runs.
            setWwwButtonEnabled(false);
        }
        TokenCallback tokenCallback = new TokenCallback() {
            @Override
            public void onResult(int code, String token) {
                Logger.debug(TAG, "onTokenReceived(" + code + ")");
                setWwwButtonEnabled(true);
                // Only code 0 continues. Any other code logs a network problem and stops, with the
                // button already re-enabled.
                switch ( code ) {
                    case 0: break;
                    default:
                        appendLog("Network problem.");
                        return;
                }
                // The address is read as one hex number, for example "00:00:00:00:01:0A" becomes
                // 266, giving "monitor.php?id=266".
                Long chipHex = Long.parseLong(deviceAddress.replace(":",""), 16);
                String destination;
                Intent intent;
                try {
                    String url = "monitor.php?id=" + chipHex;
                    // The token and the inner URL are both URL-encoded as UTF-8 query values. For
                    // example, "monitor.php?id=266" becomes "monitor.php%3Fid%3D266", so its ? and
                    // = do not split the outer query.
                    String query = "?token=" + URLEncoder.encode(token, "utf-8") + "&url=" + URLEncoder.encode(url, "utf-8");
                    destination = "https://www.sensorportal.example/account/do_login_token.php" + query;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                }
            }
        };

        new DisposableTokenTask(tokenCallback, measurementStore.getUserAccount(), measurementStore.getUserPassword()).execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.verbose(TAG,"onOptionsItemSelected()");
        TextView log = findViewById(R.id.logOutput);
        switch(item.getItemId()) {
            case R.id.menu_show_debug:
                log.setVisibility(View.VISIBLE);
                return true;
            case R.id.menu_hide_debug:
                log.setVisibility(View.GONE);
                return true;
            case R.id.menu_add_device:
                showAddDeviceDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When Bluetooth is off or missing only the refresh chain is removed. The state receiver
     * registered in onResume is unregistered here, and the GATT client is disconnected on every
     * pause.
     */
    @Override
    protected void onPause() {
        Logger.verbose(TAG,"onPause()");
        super.onPause();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            stopScan();
        } else {
            handler.removeCallbacks(periodicRefresh);
        }
        unregisterReceiver(bluetoothStateReceiver);
        bleScanner.disconnectFromDevice();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.verbose(TAG,"onPrepareOptionsMenu()");
        // Show if user is not owner and has an auth token
        if ( !measurementStore.isOwner(deviceAddress) && measurementStore.getAuthToken() != null && !measurementStore.getAuthToken().equals("") ) {
            menu.findItem(R.id.menu_add_device).setVisible(!activationFailed);
        } else {
            menu.findItem(R.id.menu_add_device).setVisible(false);
        }
        TextView log = findViewById(R.id.logOutput);
        if ( log.getVisibility() == View.VISIBLE ) {
            menu.findItem(R.id.menu_show_debug).setVisible(false);
            menu.findItem(R.id.menu_hide_debug).setVisible(true);
        } else {
            menu.findItem(R.id.menu_show_debug).setVisible(true);
            menu.findItem(R.id.menu_hide_debug).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume()");
        super.onResume();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !readInProgress) startScan();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Scanning and periodic refresh stop before any read. The completion callbacks, or a refused
     * read, restart them.
     */
    public void readButtonClick(View view) {
        Logger.verbose(TAG, "readButtonClick");
        appendLog("Data reading requested.");
        setStatusText(getResources().getString(R.string.text_bt_status_waiting), false);
        stopScan();
        // The trusted path checks permission and starts the UART read; before the service is bound
        // the read is not permitted. The non-trusted path starts the GATT read with this activity
        // as listener.
        if ( measurementStore.isTrustedDevice(deviceAddress)) {
            if ( uartService == null || !uartService.isDeviceAllowed(deviceAddress) ) {
                appendLog("Data reading not permitted.");
                setStatusText(getResources().getString(R.string.text_bt_status_error), true);
                if (bluetoothAdapter.isEnabled()) {
                    startScan();
                }
            } else {
                // The button and flag are set before connecting. gattReceiver's disconnect case or
                // onConnectionStatusChange(11) resets them.
                setReadButtonEnabled(false);
                readInProgress = true;
                uartService.connect(deviceAddress);
            }
        } else {
            setReadButtonEnabled(false);
            // The GATT client reports through this activity's StatusListener methods, and each of
            // them clears the flag.
            readInProgress = true;
            bleScanner.connectToDevice(deviceAddress, this, 0);
        }
    }

    /**
     * Log tag passed to both Logger and android.util.Log.
     */
    private static final String TAG = "IOMini-DA";

    /**
     * Created while the activity is constructed on the main thread, so posted refreshes run on the
     * UI thread and may touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * The first run comes 1000 ms after startScan, then it reposts itself every 2000 ms until
     * stopScan removes it.
     */
    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            handler.postDelayed(this, 2 * 1000);
        }
    };
}
