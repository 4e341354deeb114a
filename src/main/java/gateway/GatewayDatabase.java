/*
 * Stores the state of a Bluetooth gateway in one SQLite file. The catcher table has one row per
 * colon-separated device ID, holding the latest advertisement, its signal strength, a name and an
 * owner flag. Two measurement tables hold binary readings, and a one-row settings table holds the
 * login, auth token and push token. Callers write broadcasts and readings through the update and
 * store methods. generateJson and generateJsonUcm3 package that data as JSON, and
 * deleteSentMeasurements then removes what was packaged. pendingTimestamps is shared state:
 * generateJson fills it and deleteSentMeasurements drains it, so they must run in that order on
 * this one instance.
 */
package gateway;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

/**
 * Single shared SQLiteOpenHelper; the schema version passed to the constructor is what makes
 * onUpgrade run when an older file is opened.
 */
public class GatewayDatabase extends SQLiteOpenHelper {

    /**
     * Application context, kept so getGatewayInfo can reach the content resolver for the secure
     * settings.
     */
    private final Context context;
    /**
     * Held only in memory and never written to the database, so the list is empty again whenever a
     * new instance is built.
     */
    private List<String> trustedDevices;
    /**
     * The one instance handed out by getInstance; the constructor is private, so there is no other
     * way to obtain it.
     */
    private static GatewayDatabase instance = null;
    /**
     * gw_timestamp values of every measurement row packaged by generateJson since the last
     * deleteSentMeasurements call; entries pile up if generateJson runs several times in between.
     */
    private final List<Long> pendingTimestamps;
    /**
     * Colon-form IDs built during the most recent importDeviceDatasets call; the list is emptied
     * at the start of each import.
     */
    private final ArrayList<String> deviceIds = new ArrayList<>();

    /**
     * Opens or creates the database at schema version 5; tables are only built later, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private GatewayDatabase(Context context) {
        super(context, "BtGw-dDB", null, 5);
        this.context = context;
        pendingTimestamps = new ArrayList<>(1);
        trustedDevices = new ArrayList<>();
    }

    /**
     * Creates the instance on first use and returns the same one afterwards. The application
     * context is passed so that the helper does not hold on to a short-lived caller context.
     */
    public static GatewayDatabase getInstance(Context context) {
        if (GatewayDatabase.instance == null)
            GatewayDatabase.instance = new GatewayDatabase(context.getApplicationContext());
        return GatewayDatabase.instance;
    }


    /**
     * Sets is_owner to 0 on every catcher row. Returns true when at least one row was changed, so
     * an empty catcher table gives false.
     */
    public boolean clearOwner() {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("is_owner", 0);

        int ret = database.update("catcher", values, null, null);
        return ret > 0;
    }

    /**
     * Upsert keyed on catcherId: it first updates the existing row and falls back to inserting a
     * new one. The result is true when the update touched exactly one row or the insert produced a
     * row id.
     */
    public boolean updateBroadcast(String catcherId, byte[] broadcast, int rssi) {
        boolean fOk;

        String[] args;
        ContentValues values;
        SQLiteDatabase database;

        database = this.getWritableDatabase();
        values = new ContentValues();

        // The wall-clock time written here is what the generators compare against their 60-second
        // window when choosing catchers.
        values.put("broadcast_timestamp", System.currentTimeMillis());
        values.put("broadcast_data", broadcast);
        // Integer.MAX_VALUE is the caller's marker for "no signal reading", so the column is
        // cleared to NULL instead of storing that number.
        if (rssi == Integer.MAX_VALUE)
            values.putNull("rssi");
        else
            values.put("rssi", rssi);

        args = new String[1];
        args[0] = catcherId;
        int updated = database.update("catcher", values, "catcher_id = ?", args);
        // Zero rows updated means the ID is new. The same values, plus the ID itself, are then
        // inserted as a fresh row.
        if (updated == 1) {
            fOk = true;
        } else {
            values.put("catcher_id", catcherId);
            long insertId = database.insert("catcher", null, values);
            fOk = insertId != -1;
        }
        return fOk;
    }

    /**
     * Sets the display name for one catcher; true only when exactly one row matched the ID.
     */
    public boolean renameCatcher(String catcherId, String name) {
        boolean ret;
        ContentValues values;
        SQLiteDatabase database = this.getWritableDatabase();
        values = new ContentValues();

        values.put("catcher_name ", name);

        int updated = database.update("catcher", values, "catcher_id = ?", new String[]{catcherId});
        ret = updated == 1;
        return ret;
    }

    /**
     * Appends a row to the measurement table and then stamps the catcher's measurement_timestamp
     * with the current time. The result is false if either step fails. When no catcher row exists
     * for the ID, the measurement row stays inserted but the method still returns false.
     */
    public boolean saveMeasurement(String catcherId, long gw_timestamp, byte[] measurements) {
        boolean fOk;

        String[] args;
        ContentValues values;
        SQLiteDatabase database;

        database = this.getWritableDatabase();
        values = new ContentValues();

        values.put("catcher_id", catcherId);
        values.put("gw_timestamp", gw_timestamp);
        values.put("measurements_bin", measurements);

        long insertid = database.insert("measurement", null, values);

        fOk = (insertid != -1);

        // measurements must be non-null, since its length is read here.
        Logger.verbose("Mini-dh", "Saved ("+fOk+") measurement for device " + catcherId + " len = " + measurements.length + " using ts " + gw_timestamp);

        values = new ContentValues();
        values.put("measurement_timestamp", System.currentTimeMillis());

        args = new String[1];
        args[0] = catcherId;

        int updated = database.update("catcher", values, "catcher_id = ?", args);

        // A failed catcher stamp only changes the return value; the measurement row written above
        // is not removed.
        if (updated != 1) {
            fOk = false;
        }
        return fOk;
    }

    /**
     * Decodes a reading that carries its own age. Byte 0 is skipped, bytes 1 to 4 are a big-endian
     * count of seconds, and everything from index 5 on is the payload. Example: {x, 0, 0, 0, 0x3C,
     * p0, p1} gives sec = 60, a timestamp of now minus 60000 ms, and a two-byte payload {p0, p1}.
     */
    public boolean storeTimedMeasurement(String catcherId, byte[] data) {
        // Six bytes is the minimum: a 1-byte prefix, 4 age bytes and at least one payload byte.
        // Shorter input returns false without touching the database.
        if (data.length < 6)
            return false;

        long sec = (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[4] & 0xFF);

        // Converts the age into an absolute time by subtracting it, in milliseconds, from the
        // current clock.
        long ts = System.currentTimeMillis() - (sec * 1000L);
        byte[] bdata = new byte[data.length - 5];

        System.arraycopy(data, 5, bdata, 0, bdata.length);

        return storeUcm3Measurement(catcherId, ts, bdata);
    }

    /**
     * Inserts a measurement_ucm3 row marked unsent (sent_to_server 0) and then stamps the
     * catcher's measurement_timestamp. The result is true only when the insert returned a row id
     * and exactly one catcher row was updated.
     */
    private boolean storeUcm3Measurement(String catcherId, long timeMs, byte[] measurement) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("catcher_id", catcherId);
        values.put("timestamp", timeMs);
        values.put("sent_to_server", 0);
        values.put("measurements_bin", measurement);

        long cursorIx = database.insert("measurement_ucm3", null, values);

        values = new ContentValues();
        values.put("measurement_timestamp", System.currentTimeMillis());

        int ret = database.update("catcher", values, "catcher_id = ?", new String[]{catcherId});

        return (ret == 1) && (cursorIx != -1);
    }

    /**
     * Marks one catcher as owned. Other rows keep their flag; clearOwner is the method that resets
     * all of them.
     */
    public boolean setOwner(String catcherId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("is_owner", 1);

        int ret = database.update("catcher", values, "catcher_id = ?", new String[]{catcherId});

        return ret == 1;
    }

    /**
     * Adds the ID only if it is not already present, so the list never holds duplicates.
     */
    public void addTrustedDevice(String id) {
        if (!trustedDevices.contains(id))
            trustedDevices.add(id);
    }

    /**
     * Writes the token into the settings table without a WHERE clause. This relies on onCreate
     * having seeded exactly one row, and success means exactly one row was updated.
     */
    public boolean storeAuthToken(String auth_token) {
        Logger.debug("Mini-dh", "storeAuthToken()");

        boolean fOk = false;

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("auth_token", auth_token);

        try {
            // SQLite errors are caught and logged, and the method returns false instead of
            // throwing.
            int updated = database.update("settings", values, null, null);
            if (updated == 1)
                fOk = true;
            else
                Logger.error("Mini-dh", "storeAuthToken failed");
        } catch (SQLiteException e) {
            Logger.error("Mini-dh", "storeAuthToken failed");
        }
        return fOk;
    }

    /**
     * Applies a server listing of devices to the catcher table. Each numeric deviceUid becomes a
     * colon-separated ID; a row is inserted if that ID is missing, and then its name, owner flag
     * and optional feature set are overwritten. Returns false on a missing mandatory field or on
     * any JSONException. Entries handled before the failure keep their changes, because no
     * transaction wraps the loop.
     */
    public boolean importDeviceDatasets(JSONObject jsonObject) {
        deviceIds.clear();
        
        try {
            SQLiteDatabase database = getWritableDatabase();
            JSONArray deviceDatasets = jsonObject.getJSONArray("deviceDatasets");

            // getJSONArray throws a JSONException when the key is missing, so that case ends in
            // the catch block and returns false.
            if (deviceDatasets != null) {
                for (int i = 0; i < deviceDatasets.length(); i++) {
                    Cursor c = null;
                    int numCatchers = 0;
                    JSONObject datasets = deviceDatasets.getJSONObject(i);

                    // Both keys must be present on every entry; the first entry without them stops
                    // the whole import.
                    if (!datasets.has("deviceUid") || !datasets.has("deviceNickname")) {
                        Logger.error("Mini-dh", "Mandatory device ID or device name missing server response");
                        return false;
                    }

                    long deviceUid = datasets.getLong("deviceUid");
                    String deviceNickname = datasets.getString("deviceNickname");

                    // A JSON null nickname is stored as an empty name instead of the text
                    // getString returns for it.
                    if (datasets.isNull("deviceNickname"))
                        deviceNickname = "";

                    // Example: deviceUid 0x0012AB34CD56 formats to "0012ab34cd56". The regex puts
                    // a colon after each pair, giving "00:12:ab:34:cd:56:", and substring(0, 17)
                    // drops the trailing colon. Values that need more than 12 hex digits,
                    // including negative longs, yield an empty ID.
                    String id = String.format("%012x", deviceUid);

                    if (id.length() == 12)
                        id = id.replaceAll("(.{2})", "$1" + ':').substring(0, 17);
                    else
                        id = "";

                    // Uppercasing makes the hex digits a-f match the uppercase IDs the lookups and
                    // generators compare against.
                    id = id.toUpperCase(java.util.Locale.getDefault());

                    deviceIds.add(id);

                    // Counts existing rows for the ID so that the insert below runs only for
                    // devices not yet known.
                    c = database.rawQuery("SELECT count(catcher_id) FROM catcher WHERE catcher_id = " + "'" + id + "'", null);
                    if (c != null) {
                        if (c.moveToNext())
                            numCatchers = c.getInt(0);
                        c.close();
                    }

                    // A new row starts with every column NULL except the ID and an owner flag of
                    // 1.
                    if (numCatchers == 0) {
                        database.execSQL("insert into catcher(catcher_id,rssi,catcher_name,is_owner,owner_email,measurement_timestamp,broadcast_timestamp,broadcast_data,supports,calibration_command)"
                                + " values "
                                + "('"
                                + id + "',null,null,1,null,null,null,null,null,null)");
                    }

                    // These values are applied whether the row is new or old. supports is written
                    // only when the entry carries it, so an older value is otherwise kept.
                    ContentValues values = new ContentValues();
                    values.put("catcher_name", deviceNickname);
                    values.put("is_owner", 1);

                    if (datasets.has("supports")) {
                        JSONObject supportedFeatures = datasets.getJSONObject("supports");
                        values.put("supports", supportedFeatures.toString());
                    }

                    String args[] = new String[1];
                    args[0] = id;

                    int numUpdated = database.update("catcher", values, "catcher_id = ?", args);
                    // A failed update is logged but does not stop the import or change its result.
                    if (numUpdated != 1) {
                        Logger.error("Mini-dh", "Problem when updating catcher data to DB: " + id);
                    }
                }
            }

        } catch (JSONException e) {
            Logger.error("Mini-dh", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Stores the push registration token in the single settings row; true only when exactly one
     * row was updated.
     */
    public boolean updateFcmToken(String token) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("FCM_registration_token ", token);

        int updated = database.update("settings", values, null, null);

        if (updated == 1) {
            return true;
        }
        Logger.error("Mini-dh", "updateFcmRegistrationToken failed");
        return false;
    }

    /**
     * Saves the account name and password into the single settings row; getGatewayInfo later sends
     * both.
     */
    public boolean updateLoginCredentials(String user_account, String user_password) {
        Logger.verbose("Mini-dh", "updateLoginCredentials()");
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("user_account", user_account);
        values.put("user_password", user_password);

        int updated = database.update("settings", values, null, null);

        if (updated == 1) {
            return true;
        }
        Logger.error("Mini-dh", "updateLoginCredentials failed");
        return false;
    }

    /**
     * Returns user_account from the first settings row. The result is an empty string when the
     * table has no rows and null when the column is NULL.
     */
    public String getUserAccount() {
        String account = "";

        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT user_account FROM settings";
            Cursor cursor = database.rawQuery(sql, null);

            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        account = cursor.getString(0);
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return account;
    }

    /**
     * Same lookup as getUserAccount, but for user_password; the local variable name is reused from
     * that method.
     */
    public String getUserPassword() {
        String account = "";

        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT user_password FROM settings";
            Cursor cursor = database.rawQuery(sql, null);

            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        account = cursor.getString(0);
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return account;
    }

    /**
     * Builds the identity object for the gateway. The secure ANDROID_ID is read as hexadecimal,
     * and longValue keeps its low 64 bits, so "A1B2" becomes 41394. The object gets content only
     * when the settings row holds both an account and a password; otherwise an empty object is
     * returned.
     */
    public JSONObject getGatewayInfo() {

        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        android_id = android_id.toUpperCase();
        Long deviceId = new BigInteger(android_id, 16).longValue();

        JSONObject gatewayInfo = new JSONObject();

        String android = "";
        String id = "";
        String gateway_version = "Example Gateway 1.6";
        String android_model;
        String android_manufacturer;
        String android_name;

        id = deviceId.toString();
        android_model = Build.MODEL;
        android_manufacturer = Build.MANUFACTURER;
        android_name = BluetoothAdapter.getDefaultAdapter().getName();

        android = Build.VERSION.RELEASE;

        Logger.verbose("Mini-dh", "id: " + id + " model:" + android_model + " manufacturer: " + android_manufacturer + " name: " + android_name + " android version: " + android + " gateway version: " + gateway_version);
        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT user_account, user_password, FCM_registration_token FROM settings";
            Cursor cursor = database.rawQuery(sql, null);

            try {
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // Identity fields are added only when both credentials are non-null,
                            // so a gateway that has not been given a login yields an empty object.
                            if (!cursor.isNull(0) && !cursor.isNull(1)) {
                                gatewayInfo.put("username", cursor.getString(0));
                                gatewayInfo.put("password", cursor.getString(1));
                                // The numeric deviceId is sent here; the string id above is used
                                // only in the log line.
                                gatewayInfo.put("id", deviceId);
                                gatewayInfo.put("version", gateway_version);
                                gatewayInfo.put("manufacturer", android_manufacturer);
                                gatewayInfo.put("model", android_model);
                                gatewayInfo.put("name", android_name);
                                gatewayInfo.put("android", android);
                                gatewayInfo.put("token", cursor.getString(2));
                            }
                            // Only the first settings row is read.
                            break;
                        }
                    } catch (Exception e) {
                        Logger.error("Mini-dh", e.toString());
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return gatewayInfo;
    }

    /**
     * Reads auth_token from the first settings row. The result is null when the table is empty or
     * no token has been stored.
     */
    public String getAuthToken() {
        String authToken = null;

        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT auth_token FROM settings";
            Cursor cursor = database.rawQuery(sql, null);

            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        authToken = cursor.getString(0);
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return authToken;
    }

    /**
     * Counts every row in measurement_ucm3, sent or not, and returns -1 when no database could be
     * opened.
     */
    public int countUcm3Measurements() {
        SQLiteDatabase database = this.getReadableDatabase();
        int count = 0;

        if (database != null) {
            Cursor c = database.rawQuery("SELECT count(catcher_id) FROM measurement_ucm3", null);

            if (c != null) {
                if (c.moveToNext()) {
                    count = c.getInt(0);
                }
                c.close();
            }
        } else
            return -1;

        return count;
    }

    /**
     * Clearing every sent flag means the next deleteSentMeasurements keeps all UCM3 rows, and the
     * next generateJsonUcm3 packages them again.
     */
    public void resetUcm3SentFlags() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("UPDATE measurement_ucm3 SET sent_to_server = 0");
    }

    /**
     * Builds the sync array from the measurement table. The catchers chosen are those whose
     * broadcast arrived in the last minute, plus those with stored measurements. Each catcher gets
     * its broadcast fields and its measurements ordered by gw_timestamp, and every packaged row's
     * timestamp is recorded for deleteSentMeasurements. Returns null on a JSON error, and an empty
     * array when no database could be opened.
     */
    public JSONArray generateJson() {
        JSONArray sync = new JSONArray();
        // The budget is 100 * 1024 = 102400 bytes of raw measurement data across all catchers.
        int LIMIT = 100 * 1024;
        Logger.verbose("Mini-dh", "generateJson()");

        //create list with catchers to be included in the sync data
        //list includes advertising only + advertising & measurement catchers
        List<String> catcherList = new ArrayList<>(1);

        SQLiteDatabase database = this.getReadableDatabase();
        if (database != null) {
            Cursor c;
            String sql;
            // Window of 60000 ms before now; catchers whose broadcast is older are left out unless
            // they have measurements.
            sql = "SELECT catcher_id FROM catcher WHERE broadcast_data IS NOT NULL and broadcast_timestamp > " + (System.currentTimeMillis() - 60000);   //only last min measurements are included, all older data are old news.
            c = database.rawQuery(sql, null);

            if (c != null) {
                while (c.moveToNext()) {
                    catcherList.add(c.getString(0));
                }
                c.close();
            }
            // Adds catchers with stored measurements; the contains check keeps a catcher from
            // appearing twice.
            sql = "SELECT catcher_id FROM measurement GROUP BY catcher_id";
            c = database.rawQuery(sql, null);

            if (c != null) {
                while (c.moveToNext()) {
                    String catcherId = c.getString( 0 );
                    if( !catcherList.contains( catcherId ) ) {
                        catcherList.add( catcherId );
                    }
                }
                c.close();
            }

            int totalBytes = 0;
            try {

                for (String entry : catcherList) {
                    String[] mac;
                    String chunks = "";
                    byte[] broadCastBytes;
                    byte[] measurements = null;
                    String id;

                    JSONObject ob = new JSONObject();

                    id = entry;

                    // Drops the colons and parses the remaining hex. Example: "00:00:00:00:01:0A"
                    // becomes "00000000010A", which is 266.
                    mac = id.split(":");
                    for (String s : mac)
                        chunks += s;

                    ob.put("deviceUid", Long.parseLong(chunks, 16));

                    // For a catcher with no stored broadcast, the record is built from a null
                    // buffer.
                    ManufacturerData mfd = getBroadcastRecord(id);

                    ob.put("broadcastTime", getBroadcastTimestamp(id));
                    ob.put("rssi", getRssi(id));

                    broadCastBytes = mfd.getPayload();
                    ob.put("broadcastStream", Base64.encodeToString(broadCastBytes, Base64.NO_WRAP));

                    JSONArray measurementStreams = new JSONArray();

                    sql = "SELECT gw_timestamp, measurements_bin FROM measurement WHERE catcher_id = ? order by gw_timestamp ";
                    c = database.rawQuery(sql, new String[]{id});

                    // The budget is checked once per catcher, before its rows are read. A catcher
                    // whose rows cross the limit still sends all of them, and every later catcher
                    // gets an empty measurementStreams array.
                    if (c != null && totalBytes < LIMIT) {
                        while (c.moveToNext()) {
                            JSONObject ob2 = new JSONObject();
                            long ts = c.getLong(0);
                            // Recorded while reading, so rows packaged before a JSON error also
                            // stay in the list.
                            pendingTimestamps.add(ts);
                            measurements = c.getBlob(1);
                            int length = measurements.length;
                            totalBytes += length;
                            Logger.verbose("Mini-dh", "Measurements to be transferred " + totalBytes + " bytes...");

                            ob2.put("gatewayReadTime", ts);
                            ob2.put("data", Base64.encodeToString(measurements, Base64.NO_WRAP));

                            measurementStreams.put(ob2);
                        }
                        c.close();
                    } else {
                        if (c != null)
                            c.close();
                        // Reached when the budget was already used up before this catcher; its
                        // broadcast is still sent.
                        Logger.info("Mini-dh", "Measurement data limit for sync API reached:" + totalBytes + " bytes");
                    }

                    ob.put("measurementStreams", measurementStreams);
                    sync.put(ob);
                }
                Logger.verbose("Mini-dh", "Total measurements to be transferred " + totalBytes + " bytes");

            } catch (JSONException e) {
                Logger.verbose("Mini-dh", e.toString());
                // On a JSON error no partial array is returned; timestamps gathered so far remain
                // in pendingTimestamps.
                return null;
            }
        }
        return sync;
    }


    /**
     * Same catcher selection as generateJson but over measurement_ucm3. Each catcher's broadcast
     * is wrapped in a one-element broadcasts array. Each measurement is reported with its age in
     * seconds instead of an absolute time. Every row read is marked sent in the database as it is
     * packaged, which is what lets deleteSentMeasurements remove it later.
     */
    public JSONArray generateJsonUcm3() {
        JSONArray sync = new JSONArray();
        int LIMIT = 100 * 1024;
        Logger.verbose("Mini-dh", "generateJsonUcm3()");

        //create list with catchers to be included in the sync data
        //list includes advertising only + advertising & measurement catchers
        long currTime = System.currentTimeMillis();
        List<String> catcherList = new ArrayList<>(1);
        SQLiteDatabase database = getReadableDatabase();

        if (database != null) {
            Cursor c;

            String sql = "SELECT catcher_id FROM catcher WHERE broadcast_data IS NOT NULL and broadcast_timestamp > " + (currTime - 60000);
            c = database.rawQuery(sql, null);   //only last min measurements are included, all older data are old news.

            if (c != null) {
                while (c.moveToNext())
                    catcherList.add(c.getString(0));

                c.close();
            }
            sql = "SELECT catcher_id FROM measurement_ucm3 GROUP BY catcher_id";
            c = database.rawQuery(sql, null);

            if (c != null) {
                while (c.moveToNext()) {
                    String catcherId = c.getString(0);
                    if (!catcherList.contains(catcherId))
                        catcherList.add(catcherId);
                }
                c.close();
            }

            int totalBytes = 0;
            try {
                for (String entry : catcherList) {
                    JSONObject ob;
                    byte[] broadCastBytes;
                    byte[] measurements = null;
                    String id;

                    ob = new JSONObject();
                    id = entry;

                    String[] mac;
                    String chunks = "";

                    mac = id.split(":");
                    for (String s : mac)
                        chunks += s;

                    ob.put("deviceUid", Long.parseLong(chunks, 16));
                    JSONArray broadcasts = new JSONArray();

                    JSONObject ob2 = new JSONObject();
                    ManufacturerData mfd = getBroadcastRecord(id);

                    //++++++ <Broadcasts creation> ++++++
                    ob2.put("broadcastTime", getBroadcastTimestamp(id));
                    ob2.put("rssi", getRssi(id));

                    broadCastBytes = mfd.getPayload();

                    ob2.put("broadcastStream", Base64.encodeToString(broadCastBytes, Base64.NO_WRAP));
                    broadcasts.put(ob2);
                    //------ </Broadcasts creation> ------
                    ob.put("broadcasts", broadcasts);

                    JSONArray measurementStreams = new JSONArray();

                    sql = "SELECT timestamp, measurements_bin FROM measurement_ucm3 WHERE catcher_id = ?"
                            + " order by timestamp ";
                    c = database.rawQuery(sql, new String[]{id});

                    if (c != null && totalBytes < LIMIT) {
                        while (c.moveToNext()) {
                            ob2 = new JSONObject();
                            long ts = c.getLong(0);
                            ContentValues values = new ContentValues();
                            // Flags the row as sent. Rows are matched by catcher ID plus
                            // timestamp, the pair the table comment names as the row identity.
                            values.put("sent_to_server ", 1);
                            String[] args;
                            args = new String[2];
                            args[0] = id;
                            args[1] = Long.toString(ts);
                            database.update("measurement_ucm3", values, "catcher_id = ? and timestamp = ?", args);

                            // Age in whole seconds, truncated: a row stored 90500 ms before
                            // currTime reports 90.
                            int timeDiff = (int) ((currTime - ts) / 1000L);
                            measurements = c.getBlob(1);
                            int length = measurements.length;
                            totalBytes += length;

                            ob2.put("time", timeDiff);
                            ob2.put("data", Base64.encodeToString(measurements, Base64.NO_WRAP));

                            measurementStreams.put(ob2);
                        }
                        c.close();
                    } else {
                        if (c != null)
                            c.close();
                        Logger.info("Mini-dh", "Measurement data limit for sync API reached:" + totalBytes + " bytes");
                    }

                    ob.put("measurementStreams", measurementStreams);
                    sync.put(ob);
                }
                Logger.verbose("Mini-dh", "Total measurements to be transferred " + totalBytes + " bytes");
            } catch (JSONException e) {
                Logger.verbose("Mini-dh", e.toString());
                return null;
            }
        }
        return sync;
    }

    /**
     * Returns every catcher as a column-name map, sorted by ID. It uses the writable handle even
     * though it only reads.
     */
    public ArrayList<HashMap<String, Object>> getCatchers() {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        String sql = "SELECT catcher_id, rssi, catcher_name, owner_email, broadcast_timestamp, broadcast_data FROM catcher ORDER BY catcher_id ASC";

        Cursor cursor = database.rawQuery(sql, null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> row = new HashMap<>();

                        row.put("catcher_id", cursor.getString(0));
                        row.put("rssi", cursor.getInt(1));
                        row.put("catcher_name", cursor.getString(2));
                        row.put("owner_email", cursor.getString(3));
                        row.put("broadcast_timestamp", cursor.getLong(4));
                        row.put("broadcast_data", cursor.getBlob(5));

                        rows.add(row);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Returns the stored name, or a label built from the ID when no name exists. The fallback
     * strips the colons and groups the 12 hex digits in fours, so "00:12:AB:34:CD:56" becomes
     * "0012 AB34 CD56". The ID must contain at least 12 characters besides colons, or the
     * substring calls throw.
     */
    public String getCatcherName(String bt_id) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c;
        String name = "";

        if (database != null) {
            String sql = "SELECT catcher_name FROM catcher WHERE";
            sql += " catcher_id = ?";

            c = database.rawQuery(sql, new String[]{bt_id});

            try {
                if (c != null)
                    while (c.moveToNext()) {
                        name = c.getString(0);
                        break;
                    }
            } finally {
                if (c != null)
                    c.close();
            }
        }

        // An empty name counts as no name, so a JSON null nickname stored by importDeviceDatasets
        // also gets the fallback label.
        if (name == null || name.length() == 0) {
            String stripped = bt_id.replace(":", "");
            name = stripped.substring(0, 4) + " " + stripped.substring(4, 8) + " " + stripped.substring(8, 12);
        }

        return name;
    }

    /**
     * Creates all four tables on a fresh file and seeds settings with one all-NULL row. Every
     * settings update issues an unconditional UPDATE and treats exactly one changed row as
     * success, so that seed row is required.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        String create_database;

        create_database = "CREATE TABLE catcher("
                + "catcher_id text not null"
                + ",rssi int"
                + ",catcher_name text"
                + ",is_owner int"
                + ",owner_email text"
                + ",measurement_timestamp int"
                + ",broadcast_timestamp int"
                + ",broadcast_data blob"
                + ",supports text"
                + ",calibration_command blob"
                + ")";
        database.execSQL(create_database);

        create_database = "CREATE TABLE measurement("
                + "catcher_id text not null"
                + ",gw_timestamp int"
                + ",measurements_bin blob"
                + ")";
        database.execSQL(create_database);

        //rows are identified by catcher_id + timestamp.
        create_database = "CREATE TABLE measurement_ucm3("
                + "catcher_id text not null"
                + ",timestamp int"
                + ",sent_to_server int"
                + ",measurements_bin blob"
                + ")";
        database.execSQL(create_database);

        create_database = "CREATE TABLE settings ("
                + "user_account text"
                + ",user_password text"
                + ",auth_token text"
                + ",FCM_registration_token text"
                + ")";
        database.execSQL(create_database);

        create_database = "insert into settings(user_account,user_password,auth_token,FCM_registration_token)"
                + "values "
                + "(null, null, null, null)";
        // Without this row the settings updates would change zero rows and report failure.
        database.execSQL(create_database);
    }

    /**
     * The 4-to-5 step rebuilds only measurement_ucm3, so its stored rows are lost while the
     * catchers, measurements and settings are kept. Every other version change drops catcher,
     * measurement and settings and rebuilds them through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.verbose("Mini-dh", "onUpgrade(" + oldVersion + ", " + newVersion + ")");

        //drop UCM3 table only, don't purge the whole DB
        if( oldVersion == 4 && newVersion == 5 ) {
            database.execSQL("DROP TABLE IF EXISTS measurement_ucm3");
            database.execSQL("CREATE TABLE measurement_ucm3("
                    + "catcher_id text not null"
                    + ",timestamp int"
                    + ",sent_to_server int"
                    + ",measurements_bin blob"
                    + ")");
        } else {
            database.execSQL("DROP TABLE IF EXISTS catcher");
            database.execSQL("DROP TABLE IF EXISTS measurement");
            database.execSQL("DROP TABLE IF EXISTS settings");
            onCreate(database);
        }

    }

    /**
     * Looks up the stored advertisement bytes for one ID. The buffer stays null when there is no
     * row or the column is NULL, and it is wrapped together with the constant 414.
     */
    public ManufacturerData getBroadcastRecord(String bt_id) {
        byte[] buffer = null;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c;

        c = database.rawQuery("SELECT broadcast_data FROM catcher WHERE catcher_id=?", new String[]{bt_id});
        try {
            if (c != null && c.moveToFirst())
                buffer = c.getBlob(0);

        } finally {
            if (c != null)
                c.close();
        }

        return new ManufacturerData(414, buffer);
    }

    /**
     * Returns the last measurement time for one catcher, or 0 when the ID has no row.
     */
    public long getMeasurementTimestamp(String bt_id) {
        long ts = 0;
        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT measurement_timestamp FROM catcher WHERE";
            sql += " catcher_id = ?";
            Cursor c = database.rawQuery(sql, new String[]{bt_id});
            try {
                if (c != null)
                    while (c.moveToNext()) {
                        ts = c.getLong(0);
                        break;
                    }
            } finally {
                if (c != null)
                    c.close();
            }
        }

        return ts;
    }

    /**
     * Returns the stored signal strength for one catcher, or 0 when the ID has no row.
     */
    public int getRssi(String bt_id) {
        int rssi = 0;
        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT rssi FROM catcher WHERE";
            sql += " catcher_id = ?";
            Cursor c = database.rawQuery(sql, new String[]{bt_id});
            try {
                if (c != null)
                    while (c.moveToNext()) {
                        rssi = c.getInt(0);
                        break;
                    }

            } finally {
                if (c != null)
                    c.close();
            }
        }
        return rssi;
    }

    /**
     * Returns when the catcher's last broadcast was stored, or 0 when the ID has no row.
     */
    public long getBroadcastTimestamp(String bt_id) {
        long ts = 0;
        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT broadcast_timestamp FROM catcher WHERE";
            sql += " catcher_id = ?";
            Cursor c = database.rawQuery(sql, new String[]{bt_id});
            try {
                if (c != null)
                    while (c.moveToNext()) {
                        ts = c.getLong(0);
                        break;
                    }

            } finally {
                if (c != null)
                    c.close();
            }
        }

        return ts;
    }

    /**
     * Looks only at the measurement table; UCM3 rows are counted by countUcm3Measurements.
     */
    public boolean hasMeasurements() {
        boolean fHas = false;
        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT count(catcher_id) FROM measurement";

            int count = 0;
            Cursor c = database.rawQuery(sql, null);

            if (c != null) {
                if (c.moveToNext())
                    count = c.getInt(0);
                c.close();
            }

            if (count > 0)
                fHas = true;
        }
        return fHas;
    }

    /**
     * True only when the catcher's is_owner column equals 1; an unknown ID gives false.
     */
    public boolean isOwner(String bt_id) {
        boolean fIsOwner = false;
        SQLiteDatabase database = this.getReadableDatabase();

        if (database != null) {
            String sql = "SELECT is_owner FROM catcher WHERE";
            sql += " catcher_id = ?";
            Cursor c = database.rawQuery(sql, new String[]{bt_id});
            try {
                if (c != null)
                    while (c.moveToNext()) {
                        if (c.getInt(0) == 1) {
                            fIsOwner = true;
                        }
                        break;
                    }
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return fIsOwner;
    }

    /**
     * Checks only the in-memory list filled by addTrustedDevice.
     */
    public boolean isTrustedDevice(String bt_id) {
        return trustedDevices.contains(bt_id);
    }

    /**
     * Deletes measurement rows whose gw_timestamp matches a value recorded by generateJson, then
     * empties that list. It also removes every UCM3 row flagged as sent. A timestamp match deletes
     * rows of every catcher that share it. The result is always true.
     */
    public boolean deleteSentMeasurements() {
        boolean res= true;
        SQLiteDatabase database = this.getWritableDatabase();

        //remove measurements collected for the last sync data
        for( Long timestamp : pendingTimestamps) {
            database.execSQL("DELETE FROM measurement WHERE gw_timestamp = " + timestamp.toString());
            Logger.verbose("Mini-dh", "Deleting measurement with timestamp: " + timestamp.toString());
        }
        // Clearing the list here means a second call deletes nothing from the measurement table
        // until generateJson runs again.
        pendingTimestamps.clear();

        database.execSQL("DELETE FROM measurement_ucm3 WHERE sent_to_server = 1");
        Logger.verbose("Mini-dh", "Deleting UCM3 measurements");

        return res;
    }
}
