package app.log;

/**
 * Callbacks of a GATT measurement read: its outcome, connection and read errors, connection
 * status changes, and onCommandSent as the end of a command write.
 */
public interface StatusListener {

    void onMeasurementsRead(String address, int statusCode, int memoryUsed);

    void onConnectionError(int errorCode);

    void onMeasurementReadError(int errorCode);

    void onConnectionStatusChange(int state);

    void onCommandSent();
}
