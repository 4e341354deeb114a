package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a sensor device, which can't be had here, on Robolectric's Bluetooth shadows: it
 * advertises a 27-byte frame as manufacturer data of company 0x019E and, when asked, the Nordic
 * UART service uuid.
 */
public class DeviceStandIn {

    static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final int COMPANY_ID = 0x019e;

    protected final Context context;
    protected final BluetoothDevice device;
    public final String address;
    private final byte[] frame;
    private final int rssi;
    private final boolean advertisesUart;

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
}
