/*
 * Tests build one per simulated device and pick its GATT role with measurements or uartRecords.
 * Either one installs a connection interceptor, so connectGatt on the shadow device calls open.
 * They then call advertise to feed active scans. Every link event is posted to a main-looper
 * Handler, so connections and notifications arrive only when the test lets the main looper run.
 * The app's callback is wrapped so that each write reaches the app before the device reacts to it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a sensor device, which can't be had here, on Robolectric's Bluetooth shadows: it
 * advertises a 27-byte frame as manufacturer data of company 0x019E and, when asked, the Nordic
 * UART service uuid. When asked it also answers GATT: as a measurement device, it streams its
 * stored packets once STREAM is written 01 01; as a UART device, it notifies its timed records once
 * TX notifications are on, then ends the link.
 */
public class DeviceStandIn {

    static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID MEASUREMENT_SERVICE = UUID.fromString("83c8aa00-156c-4549-a43c-88920e26aff6");
    private static final UUID STREAM = UUID.fromString("83c8aa01-156c-4549-a43c-88920e26aff6");
    private static final UUID DATA = UUID.fromString("83c8aa02-156c-4549-a43c-88920e26aff6");
    private static final UUID COMMAND = UUID.fromString("83c8aa03-156c-4549-a43c-88920e26aff6");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int COMPANY_ID = 0x019e;

    protected final Context context;
    protected final BluetoothDevice device;
    public final String address;
    private final byte[] frame;
    private final int rssi;
    private final boolean advertisesUart;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGattService service;
    /** Measurement packets, or UART records. */
    private final List<byte[]> stored = new ArrayList<>();
    private boolean losesAPacket;
    private boolean refusesConnections;
    /** Each BluetoothGatt that the app opened to this device. */
    public final List<BluetoothGatt> links = new ArrayList<>();

    public DeviceStandIn(Context context, String address, byte[] frame, int rssi, boolean advertisesUart) {
        this.context = context;
        this.address = address;
        this.frame = frame;
        this.rssi = rssi;
        this.advertisesUart = advertisesUart;
        device = adapter(context).getRemoteDevice(address);
    }

    static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The raw advertising data: flags, manufacturer data and, when asked, the UART service. */
    byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        out.write(frame.length + 3);
        out.write(0xff);
        out.write(COMPANY_ID & 0xff);
        out.write(COMPANY_ID >> 8);
        out.writeBytes(frame);
        if (advertisesUart) {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(UART_SERVICE.getLeastSignificantBits()).putLong(UART_SERVICE.getMostSignificantBits());
            out.write(17);
            out.write(0x07);
            out.writeBytes(uuid.array());
        }
        return out.toByteArray();
    }

    /** Hands one advertisement to every active scan whose filters match it. */
    public void advertise() {
        ScanRecord record;
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            record = (ScanRecord) parse.invoke(null, (Object) advertisingData());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ScanResult result = new ScanResult(device, record, rssi, System.nanoTime());
        BluetoothLeScanner scanner = adapter(context).getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private DeviceStandIn serve(UUID uuid, byte[][] packets) {
        service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        stored.addAll(Arrays.asList(packets));
        shadowOf(device).setGattConnectionInterceptor(this::open);
        return this;
    }

    /** Serves the measurement service with these stored packets. */
    public DeviceStandIn measurements(byte[]... packets) {
        serve(MEASUREMENT_SERVICE, packets);
        characteristic(service, STREAM, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return this;
    }

    /** Serves the UART service with these timed records: a type, 4 bytes of seconds ago, data. */
    public DeviceStandIn uartRecords(byte[]... records) {
        serve(UART_SERVICE, records);
        characteristic(service, UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return this;
    }

    /** Streams one packet fewer than its status packet counts. */
    public DeviceStandIn losingAPacket() {
        losesAPacket = true;
        return this;
    }

    /** Answers every connection attempt with a failure. */
    public DeviceStandIn refusingConnections() {
        refusesConnections = true;
        return this;
    }

    /** Runs inside connectGatt: the link comes up, or fails, once the app has its BluetoothGatt. */
    private void open(BluetoothGatt gatt) {
        links.add(gatt);
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattCallback app = link.getGattCallback();
        if (refusesConnections) {
            radio.post(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        link.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            link.allowCharacteristicNotification(characteristic);
        }
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                if (UART_TX.equals(descriptor.getCharacteristic().getUuid())
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    radio.post(() -> sendRecords(gatt, app));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(g, written, status);
                if (STREAM.equals(written.getUuid()) && Arrays.equals(written.getValue(), new byte[]{1, 1})) {
                    radio.post(() -> sendStream(gatt, app));
                }
            }
        });
        radio.post(() -> link.notifyConnection(address));
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCallback app, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    private void sendStream(BluetoothGatt gatt, BluetoothGattCallback app) {
        for (int i = losesAPacket ? 1 : 0; i < stored.size(); i++) {
            notify(gatt, app, DATA, stored.get(i));
        }
        notify(gatt, app, STREAM, new byte[]{0x01, 0x00, (byte) (stored.size() >> 8), (byte) stored.size()});
    }

    private void sendRecords(BluetoothGatt gatt, BluetoothGattCallback app) {
        for (byte[] record : stored) {
            notify(gatt, app, UART_TX, record);
        }
        shadowOf(gatt).notifyDisconnection(address);
    }
}
