/*
 * Connects to one device at a time, subscribes to its UART TX characteristic and hands each
 * notified value to GatewayDatabase under the device's address. Control runs in this order:
 * initialize, connect, onConnectionStateChange, discoverServices, onServicesDiscovered (which
 * enables notifications), then onCharacteristicChanged once per record. deviceAddress is shared
 * state between the public calls and the GATT callbacks. It is set by connect, cleared on
 * disconnect, and gates isDeviceAllowed. Each step is announced with a local broadcast.
 */
package com.beltetec.iolivingreader.uart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

import app.log.Logger;
import gateway.GatewayDatabase;

/**
 * Reads a trusted device over the Nordic UART GATT service: every record notified on TX is
 * stored as a timed measurement. Progress is broadcast locally under the nrfUART action names.
 */
public class UartService extends Service {

    private static final String TAG = "IOMini-UART";

    /**
     * Each action goes out as a bare Intent with no extras, so a listener learns only which step
     * happened and must read any data from the database.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor. Writing the
     * notification value to it asks the device to send notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new UartBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /** Address of the device being read, null when no read is running. */
    private String deviceAddress;

    /**
     * Lets a client bound in the same process call the service's methods directly.
     */
    public class UartBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must return true before connect is used, because connect calls bluetoothAdapter without
     * checking it.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Logger.error(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean isDeviceAllowed(String address) {
        // False until initialize has set an adapter. After that, true when no read is running or
        // when the address matches the running read. For example, while reading A, a request for B
        // is refused until A disconnects.
        return bluetoothAdapter != null && (deviceAddress == null || deviceAddress.equals(address));
    }

    public void connect(String address) {
        Logger.debug(TAG, "connect(" + address + ")");
        // Set before the connection starts so that every later callback stores records under this
        // address.
        deviceAddress = address;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt. All results arrive through
        // gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
    }

    public void disconnect() {
        Logger.debug(TAG, "disconnect()");
        if (bluetoothGatt != null) {
            // Only requests the disconnect. Closing and clearing the state happen when the
            // STATE_DISCONNECTED callback arrives.
            bluetoothGatt.disconnect();
        }
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                // Discovery starts only once connected. Its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the address lets isDeviceAllowed accept any device again. Closing
                // releases the GATT client before the reference is dropped.
                deviceAddress = null;
                gatt.close();
                bluetoothGatt = null;
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
            BluetoothGattCharacteristic tx = uartService == null ? null : uartService.getCharacteristic(TX_CHAR_UUID);
            // A failed discovery and a device lacking the service or TX characteristic lead to the
            // same broadcast. The connection itself is left open.
            if (status != BluetoothGatt.GATT_SUCCESS || tx == null) {
                Logger.error(TAG, "UART service not found");
                broadcast(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // Enabling notifications locally is not enough on its own. The descriptor write below
            // is what tells the device to start sending.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX notifications are stored. Each value becomes one record keyed by the current
            // deviceAddress.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                GatewayDatabase.getInstance(UartService.this)
                        .storeTimedMeasurement(deviceAddress, characteristic.getValue());
                // The broadcast follows the store, so a listener that reads the database sees the
                // new record.
                broadcast(ACTION_DATA_AVAILABLE);
            }
        }
    };
}
