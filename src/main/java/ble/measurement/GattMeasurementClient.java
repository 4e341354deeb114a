/*
 * Scans for Bluetooth LE advertisements that carry manufacturer data under ID 0x019e, passes each
 * one to a GatewayDatabase, and connects over GATT to one device at a time, either to pull a
 * measurement stream or to send a chunked command. Control moves through callbacks:
 * connectToDevice calls connectGatt, onConnectionStateChange starts service discovery, and
 * onServicesDiscovered picks the flow from connectType. The measurement flow chains descriptor
 * writes and then a trigger write, and collects DATA packets until a STREAM indication gives the
 * expected count. The command flow writes one CommandEncoder chunk per onCharacteristicWrite. Both
 * flows end in disconnectFromDevice, and all connection, stream and command state lives in
 * instance fields that every callback shares.
 */
package ble.measurement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import androidx.core.util.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.Logger;
import app.log.StatusListener;
import gateway.GatewayDatabase;
import gateway.ManufacturerData;

/**
 * Creates connected BT connection needed in user interaction with Catcher
 */
public class GattMeasurementClient {

    /**
     * All available Catcher BT services and the proprietary characteristics
     */
    private static final UUID SERVICE_UUID = UUID.fromString("83c8aa00-156c-4549-a43c-88920e26aff6");
    /**
     * Unlike the other characteristic IDs this one is public. The measurement flow writes the
     * two-byte trigger to it, and its indication, holding the expected packet count, closes a
     * measurement read.
     */
    public static final UUID STREAM_UUID = UUID.fromString("83c8aa01-156c-4549-a43c-88920e26aff6");
    /**
     * Each notification on this characteristic is one measurement packet, and it is appended whole
     * to streamData in arrival order.
     */
    private static final UUID DATA_UUID = UUID.fromString("83c8aa02-156c-4549-a43c-88920e26aff6");
    /**
     * Receives the encoded command one chunk per write, and each write is started from the
     * completion callback of the previous one.
     */
    private static final UUID COMMAND_UUID = UUID.fromString("83c8aa03-156c-4549-a43c-88920e26aff6");


    /**
     * Standard Bluetooth characteristics
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Collection of reported scan results
     */
    private final List<Pair<ScanResult, Long>> scanResults;

    /**
     * Local variable containing application context handle
     */
    private final Context context;

    /**
     * Listener to parse and save measurement data
     */
    private final GatewayDatabase listener;

    /**
     * Gatt connection state:
     * 0: Disconnected
     * 1: Connecting
     * 2: Connected
     */
    private int connectionState;

    /**
     * BT adapter obtained from {@link BluetoothManager}.getAdapter().
     */
    private BluetoothAdapter adapter;

    /**
     * Stream of measurements
     */
    private final ArrayList<byte[]> streamData = new ArrayList<>();

    /**
     * Flag telling if measurement stream is ongoing
     */
    private boolean measurementStreamActive;

    /**
     * Expected total amount of measurement packets
     */
    private int streamCount;

    /**
     * Flag telling if expected first packet of measurement stream is pending
     */
    private boolean firstPacketPending;

    /**
     * Timing reference for measurement
     */
    private long streamStartTime;

    /**
     * Index of the next command chunk to be sent.
     */
    private int commandIndex;

    /**
     * Current (last) command to be sent
     */
    private byte[] pendingCommand;

    /**
     * BT ID to connect next
     */
    private String deviceAddress;

    /**
     * Counter for retry connection attempts
     */
    private int retryCount;

    /**
     * Local GATT representation that describes service capabilities
     */
    private BluetoothGatt gatt;

    /**
     * Encoder for commands to be executed (cut into small chunks)
     */
    private CommandEncoder commandEncoder;

    /**
     * Connection status listener to relay connection information to user interface
     */
    private StatusListener callback;

    /**
     * Flag for intent of connection.
     * -1: Unset
     * 0: Notification setup
     * 1: Command sending
     */
    private int connectType = -1;

    /**
     * Uppercase digits, so toHex always returns uppercase text, and buildCommandId lowercases the
     * parts it wants in lowercase.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Does no Bluetooth work here. The adapter is fetched later by initAdapter from startScan or
     * connectToDevice, and starting in the disconnected state is what lets the first
     * connectToDevice call pass its state checks.
     */
    public GattMeasurementClient(Context context, GatewayDatabase databaseInterface) {
        this.context = context;
        this.listener = databaseInterface;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so onScanResult can remove entries
        // inside its for-each loop without a ConcurrentModificationException.
        this.scanResults = new CopyOnWriteArrayList<>();

        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }


    /**
     * Callback for BT LE device detection (SCAN)
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> list) {
            // Batched results are only logged, so scanResults is filled only from onScanResult.
            Logger.debug("btscanner", "Batch scan results unhandled");
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.error("btscanner", "onScanFailed errorCode " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only ALL_MATCHES deliveries are processed. Any other callback type, such as a
            // first-match or match-lost report, is logged and dropped without touching the
            // listener or scanResults.
            if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                Logger.error("btscanner", "LE Scan has already started");
                return;
            }

            //If manufacturer field is missing, null pointer is produced
            ScanRecord scanRecord = result.getScanRecord();
            // Without a scan record there is no manufacturer data to read, so the result is
            // dropped.
            if (scanRecord == null) {
                Logger.error("btscanner", "scan record null");
                return;
            }

            // The same manufacturer ID as the scan filter. Advertisements without a payload under
            // this ID, or with an empty payload, are ignored entirely.
            byte[] manufacturerBytes = scanRecord.getManufacturerSpecificData(0x019e);
            if (manufacturerBytes != null && manufacturerBytes.length != 0) {
                ManufacturerData manufacturerData = new ManufacturerData(0x019e, manufacturerBytes);
                // Advertisements whose parsed command ID equals 0x0a are skipped before anything
                // is reported or recorded.
                if (manufacturerData.getCommandId() == 0x0a) {
                    return;
                }

                // The advertised service UUIDs are compared by their lowercase string form against
                // one fixed value. A match registers the device address through addTrustedDevice,
                // once per matching entry.
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids != null) {
                    for (ParcelUuid serviceUuid : serviceUuids) {
                        if (serviceUuid.toString().equals("6e400001-b5a3-f393-e0a9-e50e24dcca9e")) {
                            listener.addTrustedDevice(result.getDevice().getAddress());
                        }
                    }
                }
                // Every advertisement accepted above passes its raw manufacturer bytes and RSSI to
                // the database, whether or not the address was marked trusted.
                listener.updateBroadcast(result.getDevice().getAddress(),
                        manufacturerBytes, result.getRssi());

                // Keeps one entry per device address. Any older pair with the same address is
                // removed and the new result is appended with the current wall-clock time, so the
                // list shows the latest sighting of each device.
                long timeStamp = System.currentTimeMillis();
                for (Pair<ScanResult, Long> scanResult : scanResults) {
                    if (scanResult.first.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                        scanResults.remove(scanResult);
                    }
                }
                scanResults.add(Pair.create(result, timeStamp));
            }
        }
    };

    /**
     * Method to start bluetooth scanning and identify if device recognition is successful
     */
    public void startScan() {
        // initAdapter may ask the adapter to turn on, but the isEnabled check below still decides
        // whether scanning starts now.
        Logger.verbose("btscanner", "startScan()");
        initAdapter();

        // Assume the BT is disabled at this point, and ask the user to enable.
        if (!adapter.isEnabled()) {
            if (callback != null) {
                // callback is only assigned in connectToDevice, so before any connection attempt a
                // disabled adapter makes this method return without reporting anything.
                callback.onConnectionError(0);
            }
            return;
        }
        startLeScan();
    }

    /**
     * Stops the scan registered with scanCallback. If no adapter or scanner is available, it only
     * logs.
     */
    public void stopScan() {
        Logger.verbose("btscanner", "stopScan()");

        if (adapter != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
        // The count covers all distinct addresses recorded since the last startLeScan cleared the
        // list.
        Logger.verbose("btscanner", "Number of seen devices: " + scanResults.size());
    }

    /**
     * Method to begin scanning of bluetooth devices
     *
     * @return true if scan has started
     */
    private boolean startLeScan() {
        Logger.debug("btscanner", "startLeScan()");

        // Clearing here means the list only holds devices seen during the current scan.
        scanResults.clear();

        BluetoothLeScanner btScanner = adapter.getBluetoothLeScanner();
        if (btScanner == null) {
            Logger.error("btscanner", "startLeScan: cannot get BluetoothLeScanner");
            return false;
        }

        // Low-latency mode scans continuously, trading battery for faster discovery of advertising
        // devices.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        List<ScanFilter> filterList = new ArrayList<>();

        byte[] data = new byte[1];
        // With a zero mask every data byte is ignored when matching, so the filter only requires
        // manufacturer data under ID 0x019e, whatever its contents.
        data[0] = 0x00;

        byte[] dataMask = new byte[1];
        dataMask[0] = 0x00;

        ScanFilter tempScanFilter;
        tempScanFilter = new ScanFilter.Builder().setManufacturerData(0x019e, data, dataMask).build();
        filterList.add(tempScanFilter);
        // Results arrive asynchronously on scanCallback. Returning true only means the scan
        // request was issued.
        btScanner.startScan(filterList, scanSettings, scanCallback);
        return true;
    }

    /**
     * Two characters per byte, high nibble first, for example {0x0A, 0xFF} gives "0AFF". An empty
     * array gives an empty string.
     */
    private static String toHex(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            out[i * 2] = HEX_DIGITS[v >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Builds the string passed to CommandEncoder in three parts: a SHA-256 digest, a random
     * number, and the command bytes in hex. It needs both deviceAddress and pendingCommand to be
     * set.
     */
    private String buildCommandId() {
        // Hash input is the last two characters of the address plus the command hex, both
        // lowercase. For example, address "AA:BB:CC:DD:EE:F1" and command {0x01, 0x2A} give "f1" +
        // "012a" = "f1012a".
        String hex = deviceAddress.toLowerCase().substring(deviceAddress.length() - 2, deviceAddress.length()) + toHex(pendingCommand).toLowerCase() ;
        try {
            // nextInt(0x6FFFFFFF) + 0x10000000 falls in [0x10000000, 0x7FFFFFFE], so the middle
            // part is always exactly 8 lowercase hex digits. The digest part is left in uppercase,
            // unlike the other two parts.
            return sha256Hex(hex) + Integer.toHexString(new Random().nextInt(0x7fffffff - 0x10000000) + 0x10000000) + toHex(pendingCommand).toLowerCase();
        } catch (NoSuchAlgorithmException ignored) {
        }
        // Reached only when the SHA-256 algorithm cannot be found, and the caller then encodes an
        // empty ID.
        return "";
    }

    /**
     * Hashes the string's bytes in the platform default charset, which for the hex-only input used
     * here are plain ASCII. It returns 64 uppercase hex characters.
     */
    private static String sha256Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.update(input.getBytes());
        return toHex(digest.digest());
    }

    /**
     * Build background for BT use.
     */
    private void initAdapter() {
        // If the manager or the adapter is missing, adapter keeps its earlier value (null on first
        // use), and callers check for that.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            Logger.error("btscanner", "Could not open BT manager!");
            return;
        }
        adapter = manager.getAdapter();
        if (adapter == null) {
            Logger.error("btscanner", "Could not open BT adapter!");
            return;
        }

        // Explicitly turn the BT on, if not enabled already.
        if (!adapter.isEnabled()) {
            Logger.info("btscanner", "Explicitly turning on BT now");
            // enable() only requests the change, so isEnabled() can still be false right after it.
            // That is why startScan and connectToDevice check again and report error 0.
            adapter.enable();
        }
    }

    /**
     * Entrance to starting parallel notification setup
     */
    private void enableNotifications() {
        // First step of the measurement chain. It enables notifications on DATA both locally and
        // on the device's CCCD. onDescriptorWrite then continues with STREAM once that descriptor
        // write completes.
        UUID serviceUuid = SERVICE_UUID;
        UUID characteristicUuid = DATA_UUID;
        // If the local notification setup fails, the chain stops here. setCharacteristicNotify
        // reports error 5 for a missing gatt or service, but only logs a missing characteristic.
        if (setCharacteristicNotify(serviceUuid, characteristicUuid, true))
            writeDescriptor(serviceUuid, characteristicUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Initializing and command encoding for next commands
     */
    private void sendCommand() {
        Logger.verbose("btscanner", "sendCommand()");

        // With no pending command there is nothing to encode. The connection stays as it is,
        // because onServicesDiscovered already disconnects in that case.
        if (pendingCommand == null) {
            return;
        }

        String id = buildCommandId();
        // A new encoder and a reset index per call, so a command always starts from chunk 0.
        commandEncoder = new CommandEncoder(id);
        commandIndex = 0;
        // Sends chunk 0 and leaves commandIndex at 1. onCharacteristicWrite sends the remaining
        // chunks one at a time as each write completes.
        byte[] next = commandEncoder.getBytes(commandIndex++);
        writeCharacteristic(SERVICE_UUID, COMMAND_UUID, next);
    }

    /**
     * Method for specifying notification status for certain service and characteristic
     *
     * @param serviceUuid         UUID for service
     * @param characteristicUuid  UUID for characteristic
     * @param notificationsExpect boolean telling if the notifications should be enabled
     */
    private Boolean setCharacteristicNotify(UUID serviceUuid, UUID characteristicUuid,
                                            boolean notificationsExpect) {
        // Enables or disables only local delivery of the characteristic's changes. The device side
        // needs the separate CCCD write done in writeDescriptor.
        Logger.debug("btscanner", "setCharacteristicNotification()");

        if (adapter == null || gatt == null) {
            Logger.warning("btscanner", "BluetoothAdapter not initialized");
            callback.onMeasurementReadError(5);
            return false;
        }

        BluetoothGattService catcherGattService = gatt.getService(serviceUuid);
        if (catcherGattService == null) {
            Logger.warning("btscanner", "setCharacteristicNotification() catcherGattService == null");
            callback.onMeasurementReadError(5);
            return false;
        }

        BluetoothGattCharacteristic characteristic =
                catcherGattService.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Logger.warning("btscanner", "setCharacteristicNotification() characteristic == null");
            return false;
        }

        return gatt.setCharacteristicNotification(characteristic, notificationsExpect);
    }

    /**
     * Method for performing BT writing
     *
     * @param serviceUuid        UUID for service
     * @param characteristicUuid UUID for characteristic
     * @param value              value contained in byte array to be written
     */
    private Boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // All failures only log and return false, without calling the status listener. A true
        // result means the write was handed to the stack, and completion arrives in
        // onCharacteristicWrite.
        Logger.debug("btscanner", "writeCharacteristic() " + toHex(value));

        if (adapter == null || gatt == null) {
            Logger.warning("btscanner", "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService catcherGattService = gatt.getService(serviceUuid);

        if (catcherGattService == null) {
            Logger.warning("btscanner", "writeCharacteristic() catcherGattService == null");
            return false;
        }

        BluetoothGattCharacteristic characteristic =
                catcherGattService.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Logger.warning("btscanner", "writeCharacteristic() characteristic == null");
            return false;
        }

        // The value is set on the shared characteristic object just before the write, so it is the
        // bytes from this call that are sent.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Method for performing BT writing
     *
     * @param serviceUuid        UUID for service
     * @param characteristicUuid UUID for characteristic
     * @param value              value contained in byte array to be written
     */
    private Boolean writeDescriptor(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // Writes the given value to the CCCD of the characteristic. Missing adapter, gatt, service
        // or characteristic each report measurement error 5 and return false.
        Logger.debug("btscanner", "writeDescriptor() " + toHex(value));

        if (adapter == null || gatt == null) {
            Logger.warning("btscanner", "BluetoothAdapter not initialized");
            callback.onMeasurementReadError(5);
            return false;
        }
        BluetoothGattService catcherGattService = gatt.getService(serviceUuid);

        if (catcherGattService == null) {
            Logger.warning("btscanner", "writeDescriptor() catcherGattService == null");
            callback.onMeasurementReadError(5);
            return false;
        }

        BluetoothGattCharacteristic characteristic =
                catcherGattService.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Logger.warning("btscanner", "writeDescriptor() characteristic == null");
            callback.onMeasurementReadError(5);
            return false;
        }

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(CCCD_UUID);

        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Method to initiate connection to a scanned device
     *
     * @param deviceAddress bluetooth device address
     * @param callback      reports status to user interface
     * @param connectType   intent of the connection
     */
    public void connectToDevice(String deviceAddress, StatusListener callback, int connectType) {
        // Starts one connection attempt and records the address, listener and intent used by every
        // later callback. Results arrive in gattCallback, not through a return value.
        Logger.verbose("btscanner", "connectToDevice()");

        // If the connection is already going on, or if there is a
        // connection, reject re-connect request.
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            // Requests while an attempt is in progress get error 6, and requests while connected
            // get error 7. Neither changes any state.
            callback.onConnectionError(6);
            return;
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            callback.onConnectionError(7);
            return;
        }
        // Read in onServicesDiscovered: 0 starts the notification flow and 1 the command flow. Any
        // other value does nothing after discovery.
        this.connectType = connectType;
        // A new connection is issued, so reset the retry count.
        retryCount = 0;

        // In case a connection already went through, close it first.
        if (gatt != null) {
            // The old handle is only asked to disconnect before it is dropped. Its disconnect
            // report still arrives on the same gattCallback.
            gatt.disconnect();
        }
        gatt = null;

        this.deviceAddress = deviceAddress;
        this.callback = callback;

        initAdapter();

        // Assume the BT is disabled or missing at this point, and ask the user to enable.
        if (adapter == null || !adapter.isEnabled()) {
            this.callback.onConnectionError(0);
            return;
        }

        // The address is resolved by the adapter itself, not looked up in scanResults, so a device
        // need not have been seen in this scan.
        final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            this.callback.onConnectionError(0);
            return;
        }

        try {
            // The first attempt makes retryCount 1, which counts toward the limit of 3 in
            // onConnectionStateChange.
            retryCount++;
            // autoConnect is false, so this is a direct connection attempt rather than waiting in
            // the background for the device.
            gatt = device.connectGatt(context, false, gattCallback);
        } catch (Exception e) {
            Logger.error("btscanner", "Exception when trying to establish connection");
            this.callback.onConnectionError(0);
            this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            return;
        }

        // A null handle reports error 1 and also turns the adapter off.
        if (gatt == null) {
            this.callback.onConnectionError(1);

            if (adapter != null) {
                adapter.disable();
            }
            return;
        }
        // CONNECTING is set only after connectGatt returned a handle. The status-133 retry depends
        // on this state.
        this.connectionState = BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Ends either flow. It clears the pending command, reports status 10, and marks the state
     * disconnected at once, so connectToDevice accepts a new request before the stack confirms.
     * The gatt handle is closed later, when onConnectionStateChange reports the disconnect.
     */
    public void disconnectFromDevice() {
        Logger.verbose("btscanner", "disconnectFromDevice()");
        pendingCommand = null;
        if (callback != null) {
            callback.onConnectionStatusChange(10);
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic == null) {
                return;
            }

            Logger.debug("btscanner", "onCharacteristicChanged(" +
                    " characteristic = " + characteristic.getUuid().toString() +
                    ")");

            // Measurement packets are collected whether or not measurementStreamActive is set, and
            // nothing limits how many are kept.
            if (DATA_UUID.equals(characteristic.getUuid())) {
                if (firstPacketPending) {
                    // Reference time to measurement is set for the first packet
                    streamStartTime = System.currentTimeMillis();
                    firstPacketPending = false;
                }

                byte[] rxBytes = characteristic.getValue();
                // Received value is added to measurement
                if (rxBytes != null) {
                    streamData.add(rxBytes);
                    Logger.verbose("btscanner", "raw data size = " + streamData.size());
                }
            } else if (STREAM_UUID.equals(characteristic.getUuid())) {
                byte[] rxBytes = characteristic.getValue();
                // The count is read from bytes 2 and 3, so anything shorter is rejected without
                // ending the stream or disconnecting.
                if (rxBytes == null || rxBytes.length < 4) {
                    Logger.error("btscanner", "Measurement stream status packet too short");
                    return;
                }
                byte status1 = rxBytes[2];
                byte status2 = rxBytes[3];
                // Big-endian unsigned 16-bit value. For example, bytes 0x01 and 0x2C give 256 + 44
                // = 300, and the masks turn 0xFF 0xFF into 65535 rather than a negative number.
                streamCount = (((status1 << 8) & 0xff00) | (status2 & 0x00ff));
                Logger.debug("btscanner", "measurementStreamCount: " + streamCount);

                Logger.debug("btscanner", "measurementStreamRawData.size: " + streamData.size());

                // The number of packets received must equal the announced count exactly. Any
                // difference, more or fewer, goes to the lost-stream branch.
                if (streamData.size() == streamCount) {
                    // Fewer than three packets, even when the count matches, is reported as result
                    // 1 with nothing saved.
                    if (streamCount >= 3) {
                        Logger.debug("btscanner", "START measurement stream parsing and saving.");
                        measurementStreamActive = false;
                        MeasurementParser parser = new MeasurementParser(streamData);
                        Logger.debug("btscanner", "ENDED measurement stream parsing and saving.");
                        // The parser's whole backing array is saved, while the buffer position is
                        // reported separately as the memory used.
                        listener.saveMeasurement(deviceAddress, streamStartTime, parser.getBuffer().array());

                        int memoryUsed = parser.getBuffer().position();
                        callback.onMeasurementsRead(deviceAddress, 0, memoryUsed);
                    } else {
                        measurementStreamActive = false;
                        Logger.debug("btscanner", "measurementStreamActive: false");
                        // Error: Less than three measurements detected.
                        Logger.debug("btscanner", "No measurements available in Catcher.");
                        callback.onMeasurementsRead(deviceAddress, 1, 0);
                    }

                } else {
                    measurementStreamActive = false;
                    Logger.debug("btscanner", "measurementStreamActive: false");
                    Logger.error("btscanner", "Some measurement stream is lost.");
                    // Result 2 reports how many packets actually arrived, and nothing is saved.
                    callback.onMeasurementsRead(deviceAddress, 2, streamData.size());
                }
                // Every STREAM indication that passed the length check ends the connection,
                // whichever result was reported.
                disconnectFromDevice();
            } else {
                Logger.debug("btscanner", "onCharacteristicChanged()");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Logger.debug("btscanner", "onCharacteristicRead(" +
                    "characteristic = " + characteristic.getUuid().toString() +
                    ", status = " + status + ")");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Logger.debug("btscanner", "onCharacteristicWrite(" +
                    "characteristic = " + characteristic.getUuid().toString() +
                    ", status = " + status + ")");

            // A write callback without the proprietary service in the cache stops the chunk chain
            // without reporting an error.
            BluetoothGattService catcherGattService = gatt.getService(SERVICE_UUID);
            if (catcherGattService == null) {
                Logger.error("btscanner", "onCharacteristicWrite: UUID_CATCHER_PROPRIETARY_SERVICE not found from gatt");
                return;
            }

            if (COMMAND_UUID.equals(characteristic.getUuid())) {
                // Sends at most one chunk per completed write. For example, with 3 chunks
                // sendCommand sends chunk 0, these callbacks send 1 and 2, and the third callback
                // finishes. The write status is not consulted.
                if (commandIndex < commandEncoder.getCount()) {
                    byte[] nextCommandData = commandEncoder.getBytes(commandIndex++);
                    writeCharacteristic(SERVICE_UUID, COMMAND_UUID, nextCommandData);
                    Logger.info("btscanner", "sent : " + commandIndex);
                } else {
                    Logger.info("btscanner", "All command notifications send");
                    // Marking sending of command is always successful
                    pendingCommand = null;

                    callback.onCommandSent();
                    // The connection only exists to deliver the command, so it is closed right
                    // after.
                    disconnectFromDevice();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug("btscanner", "onConnectionStateChange(" +
                    "status = " + status +
                    ", newState = " + newState + ")");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.verbose("btscanner", "GATT_SUCCESS");
            } else {
                Logger.error("btscanner", "Error on BT connection");
                // Retry connection in certain case, else disconnect BT.
                if (connectionState == BluetoothProfile.STATE_CONNECTING &&
                        status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED &&
                        retryCount < 3) {
                    // Retries only a status-133 failure during the first connection. With
                    // retryCount starting at 1, it retries at 1 and 2 and gives up at 3, so at
                    // most three connectGatt calls are made per request.
                    retryCount++;
                    // The failed handle is closed before a new one is opened. The new handle
                    // replaces the field, and connectionState stays CONNECTING for the next check.
                    gatt.close();
                    try {
                        GattMeasurementClient.this.gatt = gatt.getDevice().
                                connectGatt(context, false, gattCallback);
                    } catch (Exception e) {
                        Logger.error("btscanner", "Exception when trying to establish connection");
                        callback.onConnectionError(0);
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        return;
                    }
                    if (GattMeasurementClient.this.gatt == null) {
                        callback.onConnectionError(1);
                        if (adapter != null) {
                            adapter.disable();
                        }
                    }
                    return;
                }

                // Any other failure reports error 9 if the link had been up and error 2 otherwise,
                // and then always goes through disconnectFromDevice.
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    callback.onConnectionError(9);
                } else {
                    callback.onConnectionError(2);
                }
                // A failure that has already dropped the link is closed here, because
                // disconnectFromDevice only asks the field's handle to disconnect.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    callback.onConnectionStatusChange(11);
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    gatt.close();
                }
                disconnectFromDevice();
                return;
            }

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    callback.onConnectionStatusChange(8);
                    // Discovery runs asynchronously, and the chosen flow continues in
                    // onServicesDiscovered. Only the immediate boolean result is logged here.
                    Logger.verbose("btscanner", "BluetoothGatt.discoverServices() result = " +
                            gatt.discoverServices());
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    callback.onConnectionStatusChange(11);
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    // Closing releases the handle after a normal disconnect. It is the matching
                    // step for the gatt.disconnect calls made elsewhere.
                    gatt.close();
                    break;
                default:
                    Logger.verbose("btscanner", "Unhandled state");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            Logger.debug("btscanner", "onDescriptorRead(" +
                    "descriptor = " + descriptor.getUuid().toString() +
                    ", status = " + status + ")");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Logger.debug("btscanner", "onDescriptorWrite(" +
                    "descriptor = " + descriptor.getUuid().toString() +
                    ", status = " + status + ")");

            // Drives the measurement setup chain. DATA's CCCD completes and enables STREAM
            // indications, STREAM's CCCD completes and sends the trigger, and any unexpected
            // outcome reports error 4. The write status is only logged.
            BluetoothGattService catcherGattService = gatt.getService(SERVICE_UUID);

            String failMessage = "Unknown";


            if (catcherGattService != null) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

                Logger.debug("btscanner", "onDescriptorWrite catcherService.getUuid() = " + catcherGattService.getUuid());
                Logger.debug("btscanner", "onDescriptorWrite characteristic = " + characteristic.getUuid());

                if (STREAM_UUID.equals(characteristic.getUuid())) {
                    Logger.debug("btscanner", "onDescriptorWrite() AA01 0101 write characteristic");
                    // Stream state is reset right before the trigger, so packets and counts from
                    // an earlier read are never mixed into this one.
                    streamCount = 0;
                    streamData.clear();
                    measurementStreamActive = true;
                    firstPacketPending = true;
                    // Writes 0x01 0x01 straight to the STREAM characteristic. After this,
                    // onCharacteristicChanged collects DATA packets until a STREAM indication
                    // arrives.
                    characteristic.setValue(new byte[]{0x01, 0x01});
                    gatt.writeCharacteristic(characteristic);
                    return;
                }
                else if (DATA_UUID.equals(characteristic.getUuid())) {
                    Logger.debug("btscanner", "onDescriptorWrite() AA01 0200 write descriptor");
                    // STREAM uses indications rather than notifications. If the local setup fails,
                    // the fall-through below reports error 4.
                    if(setCharacteristicNotify(SERVICE_UUID, STREAM_UUID, true)) {
                        writeDescriptor(SERVICE_UUID, STREAM_UUID, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        return;
                    }
                    else failMessage = "setCharacteristicNotification UUID_CATCHER_ACTIVATE_MEASUREMENT_STREAM failed";
                }
                else if (COMMAND_UUID.equals(characteristic.getUuid())) {
                    // A CCCD write on the command characteristic needs no follow-up step, so it
                    // returns without an error.
                    Logger.debug("btscanner", "onDescriptorWrite() command");
                    return;
                }
            }

            else {
                failMessage = "onDescriptorWrite: UUID_CATCHER_PROPRIETARY_SERVICE not found from gatt";
            }
            Logger.error("btscanner", failMessage);
            // Also reached for a CCCD on any characteristic not handled above, with the message
            // left as "Unknown".
            callback.onMeasurementReadError(4);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Logger.debug("btscanner", "onMtuChanged(mtu = " + mtu + ", status = " + status + ")");
            // Logged only, because the MTU is not used when sizing command chunks or packets.
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger.debug("btscanner", "onReadRemoteRssi(rssi = " + rssi + ", status = " + status + ")");
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Logger.debug("btscanner", "onReliableWriteCompleted(status = " + status + ")");
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status names are built only for the log. Any non-success reports error 3 and leaves
            // the connection open.
            Logger.debug("btscanner", "onServicesDiscovered(status = " + status + ")");
            String statusMessage = "onServicesDiscovered() ";
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    statusMessage += "GATT_SUCCESS";
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    statusMessage += "GATT_FAILURE";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    statusMessage += "GATT_INSUFFICIENT_AUTHENTICATION";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    statusMessage += "GATT_INSUFFICIENT_ENCRYPTION";
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    statusMessage += "GATT_INVALID_ATTRIBUTE_LENGTH";
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    statusMessage += "GATT_INVALID_OFFSET";
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    statusMessage += "GATT_READ_NOT_PERMITTED";
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    statusMessage += "GATT_REQUEST_NOT_SUPPORTED";
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    statusMessage += "GATT_WRITE_NOT_PERMITTED";
                    break;
                default:
                    statusMessage += "Other status";
                    break;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.warning("btscanner", statusMessage);
                callback.onMeasurementReadError(3);
                return;
            }
            Logger.debug("btscanner", statusMessage);

            BluetoothGattService catcherGattService = gatt.getService(SERVICE_UUID);
            if (catcherGattService != null) {
                Logger.verbose("btscanner", "BluetoothGattService = " + catcherGattService.toString());
            } else {
                // A device without the proprietary service returns here silently, with the link
                // still up and no flow started.
                return;
            }

            // Service discovery is now established

            // Notification context
            if(connectType == 0)
            {
                // Notification intent starts the descriptor chain that leads to the measurement
                // read.
                enableNotifications();
            }

            // Command context
            else if(connectType == 1){
                if(pendingCommand != null) {
                    // Command intent sends only when a command is waiting, and otherwise
                    // disconnects because there is nothing to do.
                    sendCommand();
                }
                else{
                    disconnectFromDevice();
                }
            }
        }
    };



}
