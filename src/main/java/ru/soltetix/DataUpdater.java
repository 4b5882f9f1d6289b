/*
 * Keeps a local SQLite copy of tracked objects in step with a monitoring server. Worker threads
 * build a monitoring/state request from credentials in shared preferences. performStatsRequest or
 * requestSidStats sends it and streams the JSON reply through Gson's JsonReader. readGroup and
 * readDevice turn that reply into tree nodes and DeviceSettings, ReportData and DeviceStatus
 * records, which the save methods write into the newdevstats, newdevV7stats and newdevMicrostats
 * tables. Outcomes reach the UI as Intents handed to a ResultListener on the main-thread executor.
 * The volatile active flag cancels work between steps, busy stops the periodic and one-off updates
 * from overlapping, and the groups and position fields carry parse state from one method to the
 * next.
 */
package ru.soltetix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import app.tracker.DeviceDatabase;
import app.tracker.DeviceSettings;
import app.tracker.DeviceStatus;
import app.tracker.ReportData;
import app.tracker.TreeNode;
import app.ui.AppExecutors;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.gps_iot.R;

/**
 * Singleton: the constructor is private, so every caller goes through getInstance and shares the
 * same fields, database access pattern and listener.
 */
public class DataUpdater {

    /**
     * MonitorThread sets this on entry and clears it when its loop ends or throws. startMonitor
     * reads it together with active to decide whether a monitor is already going. It is static, so
     * it belongs to the class rather than to the single instance.
     */
    public static boolean running = false;
    /**
     * Id from the last notification object seen in a reply. Every id received overwrites it, and
     * broadcastResult attaches it to an OK result.
     */
    public long notificationId = 0;
    /**
     * The MonitorThread most recently started by startMonitor. stopMonitor interrupts it. Starting
     * a new monitor replaces this reference without joining the old thread.
     */
    MonitorThread monitorThread = null;
    /**
     * Created once by getInstance and never cleared, so the first executors and context passed in
     * stay for the life of the process.
     */
    private static DataUpdater instance;
    private static final Object lock = new Object();
    /**
     * Every worker thread reloads the credentials from shared preferences when it starts, so a
     * thread that is already running does not see later changes to them.
     */
    public String apiKey = "";
    public String userPwd = "";
    public String server = "";
    /**
     * The server preference with /v1/ replaced by /v1.3/. For example a server value ending in
     * /v1/ becomes one ending in /v1.3/. A value without /v1/ is used unchanged.
     */
    public String serverApiUrl = "";
    /**
     * Set when a reply carries code 1002 (A) or 1003 (B). performStatsRequest clears both at its
     * start; requestSidStats does not. broadcastResult copies both into every result Intent.
     */
    boolean updWarningA = false;
    boolean updWarningB = false;
    /**
     * Holds the last non-empty notification text. A reply with an empty text leaves the previous
     * text in place.
     */
    public String notificationText = "";
    public static String TAG = "b";
    /**
     * Static and assigned by the constructor. Threads use it for preferences, string resources,
     * the connectivity service and each DeviceDatabase they open.
     */
    private static Context appContext;
    /**
     * The main-thread executor delivers Intents to the listener. The network executor is only used
     * to start worker threads.
     */
    private final AppExecutors executors;
    /**
     * Flat list of every node from the last objects array, nested nodes included. saveDeviceStats
     * looks up a device's tree position here, and deleteStaleDevices treats it as the set of live
     * ids. It stays null until the first objects array is parsed, and it survives between
     * requests.
     */
    ArrayList<TreeNode> groups = null;

    /**
     * Running counter that readGroup uses to give each node its pos. It is reset to 0 before each
     * objects array, so numbering restarts with every reply.
     */
    public int position = 0;

    // Intentionally does nothing.
    public void log(String v) {
    }

    /**
     * Holds the three records readDevice fills from one device object. Each request method can
     * then take the main record and whichever extra record the device type calls for.
     */
    private class DeviceBundle {
        public DeviceSettings device;
        public ReportData v7Setup;
        public DeviceStatus micro;

        public DeviceBundle(DeviceSettings device, ReportData v7Setup, DeviceStatus micro) {
            this.device = device;
            this.v7Setup = v7Setup;
            this.micro = micro;
        }
    }

    /**
     * Cancellation flag. startMonitor sets it and stopMonitor clears it. MonitorThread loops while
     * it holds. performStatsRequest checks it after the objects array, before saving each device
     * and after each batch commit, and returns interrupt when it is false.
     */
    public volatile boolean active = false;

    /**
     * True while performStatsRequest runs. MonitorThread and SingleUpdateThread test it and skip
     * their request instead of blocking on the synchronized method.
     */
    private volatile boolean busy = false;

    /**
     * Receives every result and requery Intent. Each later getInstance call replaces it.
     */
    private ResultListener listener;

    /**
     * Stores the context in the static appContext, so the context given to the first getInstance
     * call is the one all threads use.
     */
    private DataUpdater(AppExecutors executors, Context context, ResultListener listener) {
        this.executors = executors;
        appContext = context;
        this.listener = listener;
    }

    /**
     * Writes one device row into newdevstats from a parsed DeviceSettings and copies the device's
     * tree position from groups. updateDeviceRecord puts the same field-to-column pairs, so a
     * change to either list should be made in both.
     */
    private void saveDeviceStats(DeviceSettings device, ArrayList<TreeNode> groups, DeviceDatabase db) {

        ContentValues values = new ContentValues();

        // Each device field goes to a fixed column. _id comes from wifiMode, which holds
        // device_id, and sid comes from sensitivity, which holds server_device_id.
        values.put("_id", device.wifiMode);
        values.put("mid", device.gsmMode);
        values.put("sid", device.sensitivity);
        values.put("type", device.sleepMode);
        values.put("name", device.apnUser);
        // A lowercased copy of name, made with the default locale. apnUser must be non-null here
        // because toLowerCase is called on it directly.
        values.put("name_lc", device.apnUser.toLowerCase());
        values.put("imei", device.apnName);
        values.put("phone", device.smsCenter);
        values.put("phone2", device.phone2);
        values.put("owner", device.volumeLevel);
        values.put("ts", device.serverPort);
        values.put("lat", device.userName);
        values.put("lng", device.passwordCode);
        values.put("v", device.pinCode);
        values.put("tscrd", device.language);
        values.put("_on", device.timeZone);
        values.put("ontext", device.timeFormat);
        values.put("gps", device.geofenceRadius);
        values.put("gsm", device.alarmTone);
        values.put("ign", device.speedLimit);
        values.put("epwr", device.ringCount);
        values.put("epwr_n", device.externalPowerN);
        values.put("ipwr", device.callBackNumber);
        values.put("batmah", device.wakeUpPhone);
        values.put("tmp", device.keyCode);
        values.put("sat", device.keyDelay);
        values.put("alarm", device.relayState);
        values.put("panic", device.outputState);
        values.put("alarm_n", device.alarmN);
        values.put("panic_n", device.panicN);
        values.put("avgspeed", device.smsRecipient);
        values.put("maxspeed", device.emailAddress);
        values.put("movetime", device.emailPassword);
        values.put("fuelcalk", device.fuelCalk);
        values.put("mileage", device.smsText);
        values.put("alarmdate_11", device.emailSubject);
        values.put("alarmdate_12", device.emailBody);
        values.put("interval_1", device.ftpHost);
        values.put("workingmode_1", device.ftpUser);
        values.put("workingdesc_1", device.ftpPassword);
        values.put("alarmdate_21", device.ftpPath);
        values.put("alarmdate_22", device.ftpPort);
        values.put("interval_2", device.dnsServer);
        values.put("workingmode_2", device.dnsBackup);
        values.put("workingdesc_2", device.proxyHost);
        values.put("alwayson", device.proxyPort);
        values.put("englishmode", device.proxyPassword);
        values.put("agpsenables", device.vpnHost);
        values.put("blackboxenabled", device.vpnUser);
        values.put("timeoff", device.vpnPassword);
        values.put("smswaittimegsmregistration", device.ntpServer);
        values.put("smswaittimebeforesleep", device.logLevel);
        values.put("audiocheckmaxtime", device.logPath);
        values.put("sattelitesearchmaxtime", device.firmwarePath);
        values.put("smsmode", device.firmwareUrl);
        values.put("batterynotify", device.configUrl);
        values.put("hijacknotify", device.configHash);
        values.put("externalpowerworkingmode", device.certName);
        values.put("externalinputworkingmode", device.certPath);
        values.put("buttonworkingmode", device.keyPath);
        values.put("accworkingmode", device.keyPassphrase);
        values.put("accnotifymode", device.cellId);
        values.put("accsensivity", device.lac);
        values.put("accidletime", device.mccMnc);
        values.put("alwayson_d", device.proxyUser);
        values.put("place", device.imsi);
        values.put("device_limit_edit", device.serverHost);
        values.put("lbs_radius", device.protocol);
        values.put("textinfo", device.inputState);
        values.put("textinfots", device.ledState);
        values.put("delegatecount", device.gprsMode);
        values.put("textinfopak", device.buzzerState);
        values.put("off_30days", device.units);
        values.put("icon_type", device.iconType);
        values.put("icon_color", device.iconColor);
        values.put("azimuth", device.azimuth);
        values.put("v_state", device.modeD);
        values.put("placechanged", device.placeChanged);
        values.put("device_delegate_limited", device.modeF);
        values.put("ts_tz", device.lastUpdateTime);
        values.put("charger", device.charger);
        values.put("charger_on", device.chargerOn);
        values.put("heater", device.heater);
        values.put("heater_on", device.heaterOn);
        values.put("lbs", device.lbs);
        values.put("gsm_ts", device.gsmTimestamp);
        values.put("height", device.height);
        values.put("alarmdate_11_raw", device.alarmDate11Raw);
        values.put("alarmdate_21_raw", device.alarmDate21Raw);
        values.put("interval_1_raw", device.interval1Raw);
        values.put("interval_2_raw", device.interval2Raw);
        values.put("mnc", device.mnc);
        values.put("cur_mnc", device.currentMnc);
        values.put("sim1_mnc", device.sim1Mnc);
        values.put("sim1_bal", device.sim1Balance);
        values.put("sim2_mnc", device.sim2Mnc);
        values.put("sim2_bal", device.sim2Balance);
        values.put("sim_cnt", device.simCount);
        values.put("used_sim", device.usedSim);
        values.put("phone_n", device.phoneN);
        values.put("phone2_n", device.phone2N);
        values.put("has_ext_pwr_info", device.hasExtPowerInfo);
        values.put("has_usb_pwr_info", device.hasUsbPowerInfo);
        values.put("ext_pwr", device.extPower);
        values.put("usb_pwr", device.usbPower);
        values.put("has_heater", device.hasHeater);
        values.put("heater_raw", device.heaterRaw);
        values.put("version", device.firmwareVersion);

        // Linear search for the node whose id equals this device's sid. The first match supplies
        // parent_id, group_level, group_type, obj_count and pos. If nothing matches, those five
        // columns are simply absent from values when the row is written.
        for (int pos = 0; pos < groups.size(); pos++) {
            if (device.sensitivity == groups.get(pos).id) {
                values.put("parent_id", groups.get(pos).parentId);
                values.put("group_level", groups.get(pos).groupLevel);
                values.put("group_type", groups.get(pos).groupType);
                values.put("obj_count", groups.get(pos).objectCount);
                values.put("pos", groups.get(pos).pos);
                // When the matching node is itself a group (groupType above 0), the group row that
                // saveGroups wrote under the same sid is removed first. The device row is then the
                // only row left with that sid.
                if (groups.get(pos).groupType > 0) {
                    db.database.delete("newdevstats", "sid=" + String.valueOf(device.sensitivity), null);
                }
                break;
            }
        }

        // The row is written only when no other thread holds the database lock. Otherwise this
        // device keeps its previous row for this pass, while performStatsRequest still counts it
        // as read.
        if (!db.database.isDbLockedByOtherThreads()) {
            // replace inserts the row, or deletes and re-inserts when it clashes with an existing
            // row on a unique key.
            db.database.replace("newdevstats", null, values);
        }

    }

    /**
     * Rebuilds the group rows. It deletes every row with group_type above 0, then inserts one row
     * for each node with groupType above 0. Device nodes (groupType 0) are skipped here because
     * their rows come from saveDeviceStats. An empty list leaves the table untouched, so a reply
     * with an empty objects array keeps the old group rows.
     */
    private void saveGroups(ArrayList<TreeNode> groups, DeviceDatabase db) {

        if (!groups.isEmpty()) {
            db.database.delete("newdevstats", "group_type > 0", null);
            // One ContentValues is reused for every group. That works because each iteration puts
            // the same eight keys and overwrites the previous group's values. No _id is put, so
            // each row's key comes from the table itself.
            ContentValues values = new ContentValues();
            for (int pos = 0; pos < groups.size(); pos++) {
                if (groups.get(pos).groupType > 0) {
                    values.put("sid", groups.get(pos).id);
                    values.put("name", groups.get(pos).title);
                    values.put("name_lc", groups.get(pos).title.toLowerCase());
                    values.put("group_type", groups.get(pos).groupType);
                    values.put("group_level", groups.get(pos).groupLevel);
                    values.put("parent_id", groups.get(pos).parentId);
                    values.put("obj_count", groups.get(pos).objectCount);
                    values.put("pos", groups.get(pos).pos);
                    db.database.replace("newdevstats", null, values);

                }
            }
        }
    }

    /**
     * The caller must set deviceId to the device_id and serverDeviceId to the server id first,
     * because they become _id and sid.
     */
    private void saveMicroStats(DeviceStatus micro, DeviceDatabase db) {

        // _id and sid come first because replace matches the existing row for this device by key.
        ContentValues values = new ContentValues();

        values.put("_id", micro.deviceId);
        values.put("sid", micro.serverDeviceId);

        values.put("Mtimezone", micro.timeZone);
        values.put("Mline2timetext", micro.line2TimeText);
        values.put("Musersmspwd", micro.userSmsPwd);
        values.put("Mphonenum1", micro.phoneNum1);
        values.put("Mphonenum2", micro.phoneNum2);
        values.put("Mcalltime", micro.callTime);
        values.put("Mtoutstarttime", micro.toutStartTime);
        values.put("Mtoutstoptime", micro.toutStopTime);
        values.put("Mapn", micro.apn);
        values.put("Mapnusername", micro.apnUsername);
        values.put("Mapnpassword", micro.apnPassword);
        values.put("Mdns", micro.dns);
        values.put("Mserveraddrprimary", micro.serverAddrPrimary);
        values.put("Mserverport", micro.serverPort);
        values.put("Mserveraddraux", micro.serverAddrAux);
        values.put("Mserverportaux", micro.serverPortAux);
        values.put("Mperiodgprstime", micro.periodGprsTime);
        values.put("Mversion", micro.version);
        values.put("Mextpwon", micro.extPwOn);
        values.put("Mextpwoff", micro.extPwOff);
        values.put("Mstartmove", micro.startMove);
        values.put("Mstopmove", micro.stopMove);
        values.put("Mevacuation", micro.evacuation);
        values.put("Mline1mode", micro.line1Mode);
        values.put("Mline2mode", micro.line2Mode);
        values.put("Mlinetime1", micro.lineTime1);
        values.put("Mlinetime2", micro.lineTime2);

        // The _raw columns keep the integer forms next to the text forms stored above.
        values.put("Mextpwon_raw", micro.extPwOnRaw);
        values.put("Mextpwoff_raw", micro.extPwOffRaw);
        values.put("Mstartmove_raw", micro.startMoveRaw);
        values.put("Mstopmove_raw", micro.stopMoveRaw);
        values.put("Mevac_raw", micro.evacuationRaw);
        values.put("Mline1mode_raw", micro.line1ModeRaw);
        values.put("Mline2mode_raw", micro.line2ModeRaw);

        // Booleans are stored as 1 and 0.
        values.put("MLine1Active", micro.line1Active ? 1 : 0);
        values.put("MLine2Active", micro.line2Active ? 1 : 0);

        db.database.replace("newdevMicrostats", null, values);

    }


    /**
     * Same pattern as the micro table: deviceId becomes _id and serverDeviceId becomes sid, both set by
     * the caller from device_id and the server id. The V7TASK values land in the V7TaskInfo
     * columns.
     */
    private void saveV7Stats(ReportData v7, DeviceDatabase db) {

        ContentValues values = new ContentValues();

        values.put("_id", v7.deviceId);
        values.put("sid", v7.serverDeviceId);

        values.put("V7WorkingMode", v7.workingMode);
        values.put("V7WorkingModeText", v7.workingModeText);
        values.put("V7MonitoringMode", v7.monitoringMode);
        values.put("V7GprsInterval", v7.gprsInterval);
        values.put("V7TimeZone", v7.timeZone);
        values.put("V7OperatorRtcCorrectMode", v7.operatorRtcCorrectMode);
        values.put("V7RtcCorrectMode", v7.rtcCorrectMode);
        values.put("V7OperatorRtcCorrectInterval", v7.operatorRtcCorrectInterval);
        values.put("V7NaviRtcCorrectInterval", v7.naviRtcCorrectInterval);
        values.put("V7MinTimeDiffToCorrect", v7.minTimeDiffToCorrect);
        values.put("V7GsmForcedRestartIdleTime", v7.gsmForcedRestartIdleTime);
        values.put("V7MaxCallAttempts", v7.maxCallAttempts);
        values.put("V7DtmfOutgoingCallUsage", v7.dtmfOutgoingCallUsage);
        // The column and JSON key are spelled MaxSmsAttepmts. The spelling must match readDevice's
        // key and the table column exactly, or the value is silently dropped.
        values.put("V7MaxSmsAttepmts", v7.maxSmsAttempts);
        values.put("V7MaxTimeToSendSms", v7.maxTimeToSendSms);
        values.put("V7ForwardUnknownIncomingSmsMode", v7.forwardUnknownIncomingSmsMode);
        values.put("V7NotifyPhoneDeleted", v7.notifyPhoneDeleted);
        values.put("V7NotifyLowBattery", v7.notifyLowBattery);
        values.put("V7MaxNaviSearchTimeForSms", v7.maxNaviSearchTimeForSms);
        values.put("V7MaxNaviSearchTimeForOneTimeGprs", v7.maxNaviSearchTimeForOneTimeGprs);
        values.put("V7HasBackupPowerSupplyInSleep", v7.hasBackupPowerSupplyInSleep);
        values.put("V7UseAdditionalNaviCurvePoints", v7.useAdditionalNaviCurvePoints);
        values.put("V7PanicButtonTimeout", v7.panicButtonTimeout);
        values.put("V7PanicButtonPhone1Mode", v7.panicButtonPhone1Mode);
        values.put("V7PanicButtonPhone2Mode", v7.panicButtonPhone2Mode);
        values.put("V7PanicButtonGprsMode", v7.panicButtonGprsMode);
        values.put("V7SmsNotifyForGprsFailMode", v7.smsNotifyForGprsFailMode);
        values.put("V7NotifyBalance", v7.notifyBalance);
        values.put("V7SmsLimitPerDay", v7.smsLimitPerDay);
        values.put("V7TaskInfoOnline", v7.taskInfoOnline);
        values.put("V7TaskInfoPhone", v7.taskInfoPhone);
        values.put("V7TaskInfoSms", v7.taskInfoSms);
        values.put("V7TaskInfoGprs", v7.taskInfoGprs);
        values.put("V7SmsFormat", v7.smsFormat);
        values.put("V7PanicButtonServiceMode", v7.panicButtonServiceMode);
        values.put("V7ChangeSettingsNotifyMode", v7.changeSettingsNotifyMode);

        // Like the micro table, replace overwrites any row that clashes on a key. Each update
        // therefore leaves one current setup per device rather than a history.
        db.database.replace("newdevV7stats", null, values);

    }

    /**
     * Removes device rows (group_type 0) whose sid no longer appears among the ids in groups, so
     * objects that vanish from the server's tree also vanish locally. groups includes nested
     * nodes, so a device anywhere in the tree survives. With an empty groups list every device row
     * is deleted. Each row is checked by a linear scan, so 1000 rows against 1200 nodes is up to
     * 1.2 million comparisons.
     */
    private void deleteStaleDevices(ArrayList<TreeNode> groups, DeviceDatabase db) {
        Cursor cs = db.database.query("newdevstats",
                new String[]{"sid"},
                "group_type=0",
                null,
                null, null, null);
        boolean update;
        // The cursor is read from first to last row. Each row's sid is compared with every node id
        // until a match sets update.
        if (cs.moveToFirst()) {
            while (!cs.isAfterLast()) {
                update = false;
                for (int i = 0; i < groups.size(); i++) {
                    if (cs.getLong(cs.getColumnIndex("sid")) == groups.get(i).id) {
                        update = true;
                        break;
                    }
                }
                if (!update) {
                    // Deletes every device row that shares this sid, not just the row under the
                    // cursor.
                    db.database.delete("newdevstats", "sid=" + String.valueOf(cs.getLong(cs.getColumnIndex("sid"))), null);
                }
                cs.moveToNext();
            }
        }
        // The cursor is closed on the normal path only. An exception inside the loop propagates to
        // performStatsRequest's catch.
        cs.close();
    }


    /**
     * Sends one monitoring/state request and applies the reply to the database. It returns a
     * status for broadcastResult: auth error, monitoring error, interrupt, no_devices,
     * error.invalid url, or the reply's own result value. synchronized stops two calls on the
     * instance from interleaving writes, and busy lets callers skip instead of waiting. Each call
     * opens its own DeviceDatabase and closes it in finally.
     */
    private synchronized String performStatsRequest(String spec) throws IOException {
        // busy is cleared on every return path and again in finally. Both warnings start false, so
        // a reply without code 1002 or 1003 leaves them cleared for the broadcast.
        busy = true;
        updWarningA = false;
        updWarningB = false;
        // Counts devices written since the last commit. It is reset to 0 each time 500 is reached,
        // while count below keeps the running total for the reply.
        int filesCount = 0;
        log("dev devstatrequest begin");
        InputStream is = null;
        DeviceDatabase db = new DeviceDatabase(appContext);
        try {
            // spec has the form endpoint?form. The part before the first ? is the URL and the part
            // after it becomes the POST body, so a?b gives URL a and body b. A spec without ?
            // makes parts[1] throw, and the catch turns that into error.invalid url.
            String[] parts = spec.split("\\?");
            String postBody = parts[1];
            URL url = new URL(parts[0]);
            HttpURLConnection conn;
            // The HttpsURLConnection cast is used whenever the URL text contains https. Both
            // branches end with an HttpURLConnection whose method is POST.
            if (url.toString().contains("https")) {
                Log.d(TAG, "before url connection");
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            // Reads wait up to 80 s and connects up to 85 s. A slow server can therefore hold
            // busy, and the synchronized lock, for well over a minute before the catch runs.
            conn.setReadTimeout(80000 /*milliseconds*/);
            conn.setConnectTimeout(85000 /* milliseconds */);
            conn.setDoInput(true);
            Log.d(TAG, "send stats request");
            conn.setDoOutput(true);
            // writeBytes sends only the low byte of each char, which suits an ASCII form body; the
            // callers URL-encode the password. Closing the stream finishes the body before
            // getResponseCode waits for the reply.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postBody);
            wr.flush();
            wr.close();
            Log.d(TAG, "after flush request");

            // Any status other than 200 skips parsing entirely and ends in error.invalid url, the
            // same string used for exceptions.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                DeviceSettings dev;
                ReportData v7;
                DeviceStatus micro;

                is = conn.getInputStream();

                // The reply is decoded as UTF-8 and read token by token, so a large device list is
                // never held in memory as a whole.
                InputStreamReader in = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(in);
                // The reply must be a JSON object. Anything else throws here and is reported as
                // error.invalid url.
                reader.beginObject();

                // count is the number of devices written for this reply. Zero at the end means
                // no_devices, even if groups were saved.
                int count = 0;
                String code = "";
                String result = "";
                appContext.getSharedPreferences(
                        appContext.getString(R.string.preference_file_key), 0);
                // Top-level keys are handled in arrival order, so their order matters. result must
                // come before devices or the devices are skipped. objects should come before
                // devices so saveDeviceStats sees the new tree rather than the previous reply's.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("result")) {
                        result = reader.nextString();
                    } else if (name.equals("code")) {
                        code = reader.nextString();
                        // These three codes return auth error at once and 3001 returns monitoring
                        // error. Anything already handled earlier in the reply, such as an objects
                        // array, has been saved by then.
                        if (code.equals("2001") || code.equals("2115") || code.equals("2116")) {
                            busy = false;
                            return "auth error";
                        } else if (code.equals("3001")) {
                            busy = false;
                            return "monitoring error";
                        } else if (code.equals("1002")) {
                            updWarningA = true;
                        } else if (code.equals("1003")) {
                            updWarningB = true;
                        }
                    } else if (name.equals("objects")) {
                        // objects is expected to be an array of node objects. Any other value for
                        // the key is skipped and the previous groups list is kept.
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {

                            // A new list and a reset counter make pos numbering restart at 0, so
                            // groups reflects this reply alone.
                            groups = new ArrayList<>();
                            position = 0;
                            reader.beginArray();
                            Log.d(TAG, "json struktura start");

                            // Each top-level entry becomes a node. readGroup adds nested nodes to
                            // groups itself before this loop adds their parent, so children come
                            // before parents in the list. For example A with children B and C gets
                            // pos 0, 1 and 2 for A, B and C, but list order B, C, A.
                            while (reader.hasNext()) {
                                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                    reader.beginObject();
                                    TreeNode node = readGroup(reader);
                                    reader.endObject();

                                    // readGroup returns null after a parse error, and that node is
                                    // left out of groups.
                                    if (node != null) {
                                        groups.add(node);
                                    }

                                }
                            }
                            reader.endArray();
                            Log.d(TAG, "json struktura ends");
                            // The stop check comes before any table is touched. A cancelled update
                            // therefore leaves both groups and devices as they were.
                            if (!active) {
                                busy = false;
                                return "interrupt";
                            }
                            // Group rows are rebuilt and devices missing from the tree are deleted
                            // before the devices transaction opens. Each of these statements
                            // commits on its own.
                            saveGroups(groups, db);
                            deleteStaleDevices(groups, db);
                            Log.d(TAG, "json groups saved");
                        } else {
                            reader.skipValue();
                        }
                    } else if (name.equals("notification")) {
                        // notification is an object with id and text. Other keys inside it are
                        // skipped, and a non-object value is skipped whole.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String parm = reader.nextName();
                                if (parm.equals("id")) {
                                    long id = reader.nextLong();
                                    // The latest id always wins. The comparison only avoids
                                    // assigning the same value again.
                                    if (id != notificationId) {
                                        notificationId = id;
                                    }
                                } else if (parm.equals("text")) {
                                    String text = reader.nextString();
                                    // An empty text does not clear the stored one.
                                    if (!text.equals("")) {
                                        notificationText = text;
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    } else if (name.equals("devices") && result.equals("OK")) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {

                            reader.beginObject();

                            // One transaction covers a batch of up to 500 devices. Rows are
                            // committed together, and an early return rolls back only the open
                            // batch.
                            db.database.beginTransaction();

                            while (reader.hasNext()) {
                                // Each object inside devices is read as one device. Any other
                                // token is skipped.
                                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                    reader.beginObject();
                                    dev = new DeviceSettings(appContext);
                                    v7 = new ReportData(appContext);
                                    micro = new DeviceStatus(appContext);

                                    // readDevice consumes the device's fields up to its closing
                                    // brace. The endObject further down then closes the object.
                                    DeviceBundle bundle = readDevice(reader);

                                    dev = bundle.device;
                                    v7 = bundle.v7Setup;
                                    micro = bundle.micro;

                                    // A cancel here returns before setTransactionSuccessful, so
                                    // finally's endTransaction rolls back the current batch.
                                    // Batches already committed stay. For example, stopping just
                                    // before the 1200th device keeps the first 1000 and discards
                                    // 1001 to 1199.
                                    if (!active) {
                                        busy = false;
                                        return "interrupt";
                                    }

                                    // The main row is written for every device, whether or not it
                                    // matched a node in groups.
                                    saveDeviceStats(dev, groups, db);
                                    count++;
                                    filesCount++;

                                    // Types 12 and above, except 13 and 20, also get a
                                    // newdevV7stats row. Types 13 and 20 get a newdevMicrostats
                                    // row instead, and types below 12 get only the main row. The
                                    // extra record's _id and sid are copied from the device first,
                                    // as the save methods require.
                                    if (dev.sleepMode >= 12 && dev.sleepMode != 13 && dev.sleepMode != 20) {
                                        v7.deviceId = dev.wifiMode;
                                        v7.serverDeviceId = dev.sensitivity;
                                        saveV7Stats(v7, db);
                                    }

                                    if (dev.sleepMode == 13 || dev.sleepMode == 20) {
                                        micro.deviceId = dev.wifiMode;
                                        micro.serverDeviceId = dev.sensitivity;
                                        saveMicroStats(micro, db);
                                    }
                                    // Commit in batches so the UI can requery while a large list is loading
                                    if (filesCount >= 500) {
                                        // Committing and ending here makes the first 500 rows
                                        // permanent before the next batch starts.
                                        db.database.setTransactionSuccessful();
                                        db.database.endTransaction();

                                        // Checking active between the commit and the next
                                        // beginTransaction means a cancel here leaves no
                                        // transaction open for finally to roll back.
                                        if (!active) {
                                            busy = false;
                                            return "interrupt";
                                        }

                                        // requery posts a requery Intent to the listener before
                                        // the next batch opens its transaction.
                                        requery();
                                        db.database.beginTransaction();
                                        filesCount = 0;
                                    }

                                    // Closes the device object only after its rows are saved. A
                                    // save exception therefore leaves the reader mid-object, and
                                    // the catch ends the whole request.
                                    reader.endObject(); //obj

                                } else {
                                    reader.skipValue();
                                }
                            }

                            // Closes the devices object. The last, partly filled batch is marked
                            // successful so finally's endTransaction commits it.
                            reader.endObject(); //devices

                            db.database.setTransactionSuccessful();

                        } else {
                            // A devices value that is not an object, such as null, ends the
                            // request as no_devices without reading the rest of the reply.
                            reader.close();
                            Log.d(TAG, "got stats list - no devices");
                            busy = false;
                            return "no_devices";
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                // Reached when no device was written: devices was missing, empty, or came before
                // an OK result. Group changes made earlier in the reply are kept.
                if (count == 0) {
                    reader.close();
                    Log.d(TAG, "got stats list - no devices");
                    busy = false;
                    return "no_devices";
                }

                // Confirms the top-level object closes properly. Trailing malformed content would
                // throw into the catch even though the devices are already committed.
                reader.endObject(); //all reader obj
                reader.close();
                Log.d(TAG, "got stats list");
                log("dev getdevstatsreq exit");
                busy = false;
                // Returns the server's result string, normally OK. broadcastResult treats only OK
                // and no_devices specially and passes anything else through.
                return result;
            }
            // Non-200 path: falls out of the try, runs finally, then returns error.invalid url
            // below.
            log("dev devstatrequest error");
            busy = false;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            log("dev getdevstatsrequest exception " + e.toString());
            busy = false;
            return "error.invalid url";
        } finally {
            // Cleanup runs on every path. An open transaction is ended here, which commits it if
            // it was marked successful and rolls it back otherwise. The database is then closed
            // and busy cleared.
            if (is != null) {
                is.close();
            }
            if (db.database.inTransaction()) {
                db.database.endTransaction();
            }
            db.close();
            busy = false;
        }
        // Only the non-200 path reaches this return.
        return "error.invalid url";
    }

    /**
     * Fetches the state of one device, plus optional daily statistics, and updates that device's
     * existing row. Unlike performStatsRequest it is not synchronized and ignores busy and active.
     * The query stays in the URL, and the method is set to POST with no body written.
     */
    private String requestSidStats(String spec) throws IOException {
        InputStream is = null;
        DeviceDatabase db = new DeviceDatabase(appContext);
        try {
            URL url = new URL(spec);
            HttpURLConnection conn;
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            // Shorter limits than the full update: 30 s to read and 35 s to connect, as only one
            // device is requested.
            conn.setReadTimeout(30000 /*milliseconds*/);
            conn.setConnectTimeout(35000 /* milliseconds */);
            conn.setDoInput(true);
            Log.d(TAG, "send sid stats request");
            log("send sid stats request");
            // connect opens the link. getResponseCode then sends the request and waits for the
            // status.
            conn.connect();

            int responseCode = conn.getResponseCode();
            // result may come from the reply's result key or be overridden by a 1002 or 1003 code,
            // whichever is read last.
            String result = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                Log.d(TAG, "got response on sid stats");
                log("got response on sid stats");
                InputStreamReader in = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(in);
                reader.beginObject();
                String code = "";
                // These defaults stand when the reply has no devices. dev.sensitivity then keeps
                // its initial value and the final check decides whether anything is written.
                DeviceSettings dev = new DeviceSettings(appContext);
                DeviceStatus micro = new DeviceStatus(appContext);
                ReportData v7 = new ReportData(appContext);
                String mileage = "";
                String avgSpeed = "";
                String maxSpeed = "";
                String moveDuration = "";
                String fuel = "";
                String stopDuration = "";
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    log("json - " + name);
                    if (name.equals("result")) {
                        result = reader.nextString();
                    } else if (name.equals("code")) {
                        code = reader.nextString();
                        // Codes 2001, 2115 and 2116 give auth error and 3001 gives monitoring
                        // error, returned at once. The finally block still closes the stream and
                        // the database.
                        if (code.equals("2001")) {
                            return "auth error";
                        } else if (code.equals("2115")) {
                            return "auth error";
                        } else if (code.equals("2116")) {
                            return "auth error";
                        } else if (code.equals("3001")) {
                            return "monitoring error";
                        } else if (code.equals("1002")) {
                            updWarningA = true;
                            result = "upd_warningA";
                        } else if (code.equals("1003")) {
                            updWarningB = true;
                            result = "OK";
                        }
                    } else if (name.equals("notification")) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String parm = reader.nextName();
                                log("json - " + parm);
                                if (parm.equals("id")) {
                                    long id = reader.nextLong();
                                    if (id != notificationId) {
                                        notificationId = id;
                                    }
                                } else if (parm.equals("text")) {
                                    String text = reader.nextString();
                                    if (!text.equals("")) {
                                        notificationText = text;
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    } else if (name.equals("daily_stat")) {
                        // daily_stat is one object with six figures. All six are reset when it
                        // starts, so a second daily_stat replaces the first entirely, and any
                        // figure it omits ends up empty.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            mileage = "";
                            avgSpeed = "";
                            maxSpeed = "";
                            moveDuration = "";
                            fuel = "";
                            stopDuration = "";

                            while (reader.hasNext()) {
                                // Only names start an entry. Any other token is skipped so the
                                // loop always moves forward.
                                if (reader.peek() == JsonToken.NAME) {
                                    String parm = reader.nextName();
                                    log("json - " + parm);
                                    if (parm.equals("mileage")) {
                                        mileage = reader.nextString();
                                    } else if (parm.equals("avgSpeed")) {
                                        avgSpeed = reader.nextString();
                                    } else if (parm.equals("maxSpeed")) {
                                        maxSpeed = reader.nextString();
                                    } else if (parm.equals("moveDuration")) {
                                        moveDuration = reader.nextString();
                                    } else if (parm.equals("fuel")) {
                                        fuel = reader.nextString();
                                    } else if (parm.equals("stopDuration")) {
                                        stopDuration = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }

                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }

                    } else if (name.equals("devices") && result.equals("OK")) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {

                            reader.beginObject();

                            // Each device object overwrites dev, v7 and micro, so only the last
                            // device in the reply is saved.
                            while (reader.hasNext()) {
                                if (reader.peek() == JsonToken.BEGIN_OBJECT) {

                                    reader.beginObject();

                                    DeviceBundle bundle = readDevice(reader);

                                    dev = bundle.device;
                                    v7 = bundle.v7Setup;
                                    micro = bundle.micro;

                                    reader.endObject(); //obj

                                } else {
                                    reader.skipValue();
                                }
                            }

                            reader.endObject(); //devices
                        } else {
                            // A devices value that is not an object ends the request as no_devices
                            // before any row changes.
                            reader.close();
                            Log.d(TAG, "got sid stats - no devices");
                            return "no_devices";
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject(); //all reader obj
                reader.close();

                // Only a device with a positive sid is written; otherwise the reply's result is
                // returned without any database change. The daily figures go into the device
                // fields that updateDeviceRecord stores as mileage, avgspeed, maxspeed, movetime
                // and fuelcalk.
                if (dev.sensitivity > 0) {
                    dev.smsText = mileage;
                    dev.smsRecipient = avgSpeed;
                    dev.emailAddress = maxSpeed;
                    dev.emailPassword = moveDuration;
                    dev.fuelCalk = fuel;
                    dev.emailPort = stopDuration;

                    // Uses update rather than replace, so only a row already present under this
                    // _id changes. A device that has never been saved by the full update is not
                    // added.
                    updateDeviceRecord(dev, db);

                    // The same type split as the full update: 12 and above, except 13 and 20,
                    // write a V7 row; 13 and 20 write a micro row.
                    if (dev.sleepMode >= 12 && dev.sleepMode != 13 && dev.sleepMode != 20) {
                        v7.deviceId = dev.wifiMode;
                        v7.serverDeviceId = dev.sensitivity;
                        saveV7Stats(v7, db);
                    }

                    if (dev.sleepMode == 13 || dev.sleepMode == 20) {
                        micro.deviceId = dev.wifiMode;
                        micro.serverDeviceId = dev.sensitivity;
                        saveMicroStats(micro, db);
                    }
                }

                Log.d(TAG, "got sid stats");
                log("got sid stats");

                return result;
            }

            // Non-200 status: returns error.invalid url without parsing.
            return "error.invalid url";
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            log("request with " + e.toString());
            return "error.invalid url";
        } finally {
            if (is != null) {
                is.close();
            }
            // No transaction is opened in this method. The check only makes sure the database is
            // closed without one pending.
            if (db.database.inTransaction()) {
                db.database.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Reads the fields of one node, whose opening brace the caller has already consumed, and
     * returns it; the caller closes the object. pos is taken from position before any children are
     * read, so numbering is depth-first in reading order. Nested objects arrays are read
     * recursively, and each child goes straight into groups. Any exception yields null and the
     * caller drops the node.
     */
    private TreeNode readGroup(JsonReader reader) {
        TreeNode node = new TreeNode();
        node.pos = position;
        position++;

        try {
            while (reader.hasNext()) {
                String parameter = reader.nextName();
                if (parameter.equals("server_device_id")) {
                    // server_device_id becomes the node id, the value that devices match through
                    // their sensitivity field and sid column.
                    node.id = reader.nextInt();
                } else if (parameter.equals("parent_id")) {
                    node.parentId = reader.nextInt();
                } else if (parameter.equals("descr")) {
                    node.title = reader.nextString();
                } else if (parameter.equals("type")) {
                    // groupType above 0 marks a group row in newdevstats and 0 marks a device.
                    // saveGroups, saveDeviceStats and deleteStaleDevices all rely on this split.
                    node.groupType = reader.nextInt();
                } else if (parameter.equals("level")) {
                    node.groupLevel = reader.nextInt();
                } else if (parameter.equals("objects_count")) {
                    node.objectCount = reader.nextInt();
                } else if (parameter.equals("objects")) {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();

                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                TreeNode gnode = readGroup(reader);
                                reader.endObject();
                                if (gnode != null) {
                                    // Children are added here directly, not returned. Their parent
                                    // is added later by its own caller, after its whole subtree.
                                    groups.add(gnode);
                                }

                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endArray();
                    }
                } else {
                    reader.skipValue();
                }
            }

            return node;

        } catch (Exception e) {
            Log.d(TAG, "exception during structure reading:" + e.toString());
            return null;
        }

    }

    /**
     * Returns the single instance, creating it on the first call with these executors and context.
     * Later calls only swap in the new listener, so Intents go to whoever asked most recently. The
     * method is synchronized on the class, and creation also takes lock.
     */
    public static synchronized DataUpdater getInstance(AppExecutors executors,
                                                       Context context, ResultListener listener) {
        Log.d(TAG, "Getting the DataUpdater");
        if (instance == null) {
            synchronized (lock) {
                instance = new DataUpdater(executors, context, listener);
                Log.d(TAG, "Made new DataUpdater");
            }
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * Reads one device object field by field into a DeviceSettings. The V7SETUP and V7TASK
     * sections of its state go into a ReportData, and MICROMAYAKSETUP goes into a DeviceStatus.
     * Errors are contained at three levels: a bad state entry is skipped, a bad device field is
     * skipped, and any other failure ends reading early. In each case the partly filled records
     * are still returned. Each MNC is then prefixed with its MCC.
     */
    private DeviceBundle readDevice(JsonReader reader) {

        DeviceSettings dev = new DeviceSettings(appContext);
        ReportData v7 = new ReportData(appContext);
        DeviceStatus micro = new DeviceStatus(appContext);

        // MCC values are held in locals and joined to their MNC only after all fields are read, so
        // the two may arrive in either order.
        String mcc = "";
        String sim1_mcc = "";
        String sim2_mcc = "";
        String current_mcc = "";

        try {
            while (reader.hasNext()) {
                try {
                    String f = reader.nextName();
                    if (f.equals("device_id")) {
                        // device_id becomes wifiMode (the _id column) and device_type becomes
                        // sleepMode, which selects the extra table for the device.
                        dev.wifiMode = reader.nextInt();
                    } else if (f.equals("device_member_id")) {
                        dev.gsmMode = reader.nextInt();
                    } else if (f.equals("device_registered")) {
                        dev.registered = reader.nextLong();
                    } else if (f.equals("device_imei")) {
                        dev.apnName = reader.nextString();
                    } else if (f.equals("device_descr")) {
                        dev.apnUser = reader.nextString();
                    } else if (f.equals("device_type")) {
                        dev.sleepMode = reader.nextInt();
                    } else if (f.equals("device_phone")) {
                        dev.smsCenter = reader.nextString();
                    } else if (f.equals("device_phone_2")) {
                        dev.phone2 = reader.nextString();
                    } else if (f.equals("device_phone_n")) {
                        dev.phoneN = reader.nextString();
                    } else if (f.equals("device_phone_2_n")) {
                        dev.phone2N = reader.nextString();
                    } else if (f.equals("device_owner")) {
                        dev.volumeLevel = reader.nextInt();
                    } else if (f.equals("delegate_count")) {
                        dev.gprsMode = reader.nextInt();
                    } else if (f.equals("device_delegate_limited")) {
                        dev.modeF = reader.nextInt();
                    } else if (f.equals("device_limit_edit")) {
                        dev.serverHost = reader.nextString();
                    } else if (f.equals("server_device_id")) {
                        // server_device_id becomes sensitivity. It is the sid column, the key for
                        // tree lookups, and the positive-id check in requestSidStats.
                        dev.sensitivity = reader.nextInt();
                    } else if (f.equals("device_icon_type")) {
                        dev.iconType = reader.nextInt();
                        // Icon types above 25 fall back to 0, so 30 becomes 0 and 25 is kept.
                        // Negative values are not checked.
                        if (dev.iconType > 25) {
                            dev.iconType = 0;
                        }
                    } else if (f.equals("device_icon_color")) {
                        dev.iconColor = reader.nextInt();
                        // The color index is checked against the length of the marker_colors
                        // resource array. With ten colors, for example, 10 or more becomes 0.
                        String[] colors = appContext.getResources().getStringArray(R.array.marker_colors);
                        if (dev.iconColor >= colors.length) {
                            dev.iconColor = 0;
                        }
                    } else if (f.equals("state")) {
                        // This loop runs until the enclosing device object ends, so it also
                        // consumes whatever follows state in that object. Device fields meant for
                        // the outer switch must therefore come before state to be read.
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String parm_id = reader.nextName();
                                    try {
                                    // Each state entry gets its own try, so one bad value costs
                                    // only that entry and not the rest of the state.
                                    if (parm_id.equals("LBS_RADIUS")) {
                                        dev.protocol = reader.nextString();
                                    } else if (parm_id.equals("LAT")) {
                                        dev.userName = reader.nextString();
                                        if (dev.userName != null && !dev.userName.equals("0")
                                                && dev.userName.matches(".*\\d+.*")) {
                                            Double d = Double.valueOf(dev.userName);
                                        }
                                    } else if (parm_id.equals("LNG")) {
                                        dev.passwordCode = reader.nextString();
                                        if (dev.passwordCode != null && !dev.passwordCode.equals("0")
                                                && dev.passwordCode.matches(".*\\d+.*")) {
                                            Double d = Double.valueOf(dev.passwordCode);
                                        }
                                    } else if (parm_id.equals("LBS_GPS")) {
                                        dev.geofenceRadius = reader.nextString();
                                    } else if (parm_id.equals("GSM")) {
                                        dev.alarmTone = reader.nextString();
                                    } else if (parm_id.equals("ON")) {
                                        dev.timeZone = reader.nextString();
                                    } else if (parm_id.equals("OFF_30DAYS")) {
                                        dev.units = reader.nextString();
                                    } else if (parm_id.equals("ON_TEXT")) {
                                        dev.timeFormat = reader.nextString();
                                    } else if (parm_id.equals("IGN")) {
                                        dev.speedLimit = reader.nextString();
                                    } else if (parm_id.equals("SAT")) {
                                        dev.keyDelay = reader.nextString();
                                    } else if (parm_id.equals("TMP")) {
                                        dev.keyCode = reader.nextString();
                                    } else if (parm_id.equals("V")) {
                                        dev.pinCode = reader.nextString();
                                    } else if (parm_id.equals("EPWR")) {
                                        dev.ringCount = reader.nextString();
                                    } else if (parm_id.equals("EPWR_N")) {
                                        dev.externalPowerN = reader.nextInt();
                                    } else if (parm_id.equals("IPWR")) {
                                        dev.callBackNumber = reader.nextString();
                                    } else if (parm_id.equals("BAT_MAH")) {
                                        dev.wakeUpPhone = reader.nextString();
                                    } else if (parm_id.equals("TS")) {
                                        dev.serverPort = reader.nextString();
                                    } else if (parm_id.equals("TSCRD")) {
                                        dev.language = reader.nextString();
                                    } else if (parm_id.equals("TS_TZ")) {
                                        dev.lastUpdateTime = reader.nextLong();
                                    } else if (parm_id.equals("PANIC")) {
                                        dev.outputState = reader.nextString();
                                    } else if (parm_id.equals("PANIC_N")) {
                                        dev.panicN = reader.nextInt();
                                    } else if (parm_id.equals("ALARM")) {
                                        dev.relayState = reader.nextString();
                                    } else if (parm_id.equals("ALARM_N")) {
                                        dev.alarmN = reader.nextInt();
                                    } else if (parm_id.equals("TEXTINFO")) {
                                        dev.inputState = reader.nextString();
                                    } else if (parm_id.equals("TEXTINFOPAK")) {
                                        dev.buzzerState = reader.nextString();
                                    } else if (parm_id.equals("TEXTINFOTS")) {
                                        dev.ledState = reader.nextString();
                                    } else if (parm_id.equals("ALWAYS_ON_TEXT")) {
                                        dev.proxyPort = reader.nextString();
                                    } else if (parm_id.equals("ALWAYS_ON")) {
                                        dev.proxyUser = reader.nextString();
                                    } else if (parm_id.equals("ENGLISH_MODE")) {
                                        dev.proxyPassword = reader.nextString();
                                    } else if (parm_id.equals("TIMEOFF")) {
                                        // TIMEOFF is taken only when it is a string. Any other
                                        // token is skipped, and vpnPassword keeps its initial
                                        // value.
                                        if (reader.peek() == JsonToken.STRING) {
                                            dev.vpnPassword = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    } else if (parm_id.equals("AGPS_ENABLED")) {
                                        dev.vpnHost = reader.nextString();
                                    } else if (parm_id.equals("BLACKBOXENABLED")) {
                                        dev.vpnUser = reader.nextString();
                                    } else if (parm_id.equals("SMSWAITTIMEGSMREGISTRATION")) {
                                        dev.ntpServer = reader.nextString();
                                    } else if (parm_id.equals("SMSWAITTIMEBEFORESLEEP")) {
                                        dev.logLevel = reader.nextString();
                                    } else if (parm_id.equals("AUDIOCHECKMAXTIME")) {
                                        dev.logPath = reader.nextString();
                                    } else if (parm_id.equals("SATELLITESEARCHMAXTIME")) {
                                        dev.firmwarePath = reader.nextString();
                                    } else if (parm_id.equals("SMSMODE")) {
                                        dev.firmwareUrl = reader.nextString();
                                    } else if (parm_id.equals("BATTERYNOTIFY")) {
                                        dev.configUrl = reader.nextString();
                                    } else if (parm_id.equals("HIJACKNOTIFY")) {
                                        dev.configHash = reader.nextString();
                                    } else if (parm_id.equals("EXTERNALPOWERWORKINGMODE")) {
                                        dev.certName = reader.nextString();
                                    } else if (parm_id.equals("EXTERNALINPUTWORKINGMODE")) {
                                        dev.certPath = reader.nextString();
                                    } else if (parm_id.equals("BUTTONWORKINGMODE")) {
                                        dev.keyPath = reader.nextString();
                                    } else if (parm_id.equals("ACCWORKINGMODE")) {
                                        dev.keyPassphrase = reader.nextString();
                                    } else if (parm_id.equals("ACCNOTIFYMODE")) {
                                        dev.cellId = reader.nextString();
                                    } else if (parm_id.equals("ACCSENSIVITY")) {
                                        dev.lac = reader.nextString();
                                    } else if (parm_id.equals("ACCIDLETIME")) {
                                        dev.mccMnc = reader.nextString();
                                    } else if (parm_id.equals("ALARMDATE_11")) {
                                        dev.emailSubject = reader.nextString();
                                    } else if (parm_id.equals("ALARMDATE_12")) {
                                        dev.emailBody = reader.nextString();
                                    } else if (parm_id.equals("INTERVAL_1")) {
                                        dev.ftpHost = reader.nextString();
                                    } else if (parm_id.equals("WORKINGMODE_1")) {
                                        dev.ftpUser = reader.nextString();
                                    } else if (parm_id.equals("WORKINGDESC_1")) {
                                        dev.ftpPassword = reader.nextString();
                                    } else if (parm_id.equals("ALARMDATE_21")) {
                                        dev.ftpPath = reader.nextString();
                                    } else if (parm_id.equals("ALARMDATE_22")) {
                                        dev.ftpPort = reader.nextString();
                                    } else if (parm_id.equals("INTERVAL_2")) {
                                        dev.dnsServer = reader.nextString();
                                    } else if (parm_id.equals("WORKINGMODE_2")) {
                                        dev.dnsBackup = reader.nextString();
                                    } else if (parm_id.equals("WORKINGDESC_2")) {
                                        dev.proxyHost = reader.nextString();
                                    } else if (parm_id.equals("AZIMUTH")) {
                                        dev.azimuth = reader.nextInt();
                                    } else if (parm_id.equals("V_STATE")) {
                                        dev.modeD = reader.nextInt();
                                    } else if (parm_id.equals("ADDRESS")) {
                                        dev.imsi = reader.nextString();
                                    } else if (parm_id.equals("CHARGER")) {
                                        dev.charger = reader.nextString();
                                    } else if (parm_id.equals("CHARGER_ON")) {
                                        dev.chargerOn = reader.nextInt();
                                    } else if (parm_id.equals("HEATER")) {
                                        dev.heater = reader.nextString();
                                    } else if (parm_id.equals("HEATER_ON")) {
                                        dev.heaterOn = reader.nextInt();
                                    } else if (parm_id.equals("HAS_HEATER")) {
                                        dev.hasHeater = reader.nextInt();
                                    } else if (parm_id.equals("HEATER_raw")) {
                                        dev.heaterRaw = reader.nextInt();
                                    } else if (parm_id.equals("LBS")) {
                                        dev.lbs = reader.nextString();
                                    } else if (parm_id.equals("GSM_TS")) {
                                        dev.gsmTimestamp = reader.nextString();
                                    } else if (parm_id.equals("HEIGHT")) {
                                        dev.height = reader.nextInt();
                                    } else if (parm_id.equals("ALARMDATE_11_raw")) {
                                        dev.alarmDate11Raw = reader.nextInt();
                                    } else if (parm_id.equals("ALARMDATE_21_raw")) {
                                        dev.alarmDate21Raw = reader.nextInt();
                                    } else if (parm_id.equals("INTERVAL_1_raw")) {
                                        dev.interval1Raw = reader.nextInt();
                                    } else if (parm_id.equals("INTERVAL_2_raw")) {
                                        dev.interval2Raw = reader.nextInt();
                                    } else if (parm_id.equals("MNC")) {
                                        // Single-digit MNCs are zero-padded, so "1" becomes "01".
                                        // Longer values are kept as sent.
                                        String s = reader.nextString();
                                        if (s.length() == 1) {
                                            s = "0" + s;
                                        }
                                        dev.mnc = s;
                                    } else if (parm_id.equals("MCC")) {
                                        // The four MCC values are held aside and joined with their
                                        // MNC after the loop.
                                        mcc = reader.nextString();
                                    } else if (parm_id.equals("SIM1_MCC")) {
                                        sim1_mcc = reader.nextString();
                                    } else if (parm_id.equals("SIM2_MCC")) {
                                        sim2_mcc = reader.nextString();
                                    } else if (parm_id.equals("CURRENT_MCC")) {
                                        current_mcc = reader.nextString();
                                    } else if (parm_id.equals("SIM1_MNC")) {
                                        String s = reader.nextString();
                                        if (s.length() == 1) {
                                            s = "0" + s;
                                        }
                                        dev.sim1Mnc = s;
                                    } else if (parm_id.equals("SIM2_MNC")) {
                                        String s = reader.nextString();
                                        if (s.length() == 1) {
                                            s = "0" + s;
                                        }
                                        dev.sim2Mnc = s;
                                    } else if (parm_id.equals("CURRENT_MNC")) {
                                        String s = reader.nextString();
                                        if (s.length() == 1) {
                                            s = "0" + s;
                                        }
                                        dev.currentMnc = s;
                                    } else if (parm_id.equals("SIM1_BALANCE")) {
                                        dev.sim1Balance = reader.nextString();
                                    } else if (parm_id.equals("SIM2_BALANCE")) {
                                        dev.sim2Balance = reader.nextString();
                                    } else if (parm_id.equals("SIM_COUNT")) {
                                        dev.simCount = reader.nextInt();
                                    } else if (parm_id.equals("USED_SIM")) {
                                        dev.usedSim = reader.nextInt();
                                    } else if (parm_id.equals("HAS_EXTERNAL_POWER_INFO")) {
                                        dev.hasExtPowerInfo = reader.nextInt();
                                    } else if (parm_id.equals("HAS_USB_POWER_INFO")) {
                                        dev.hasUsbPowerInfo = reader.nextInt();
                                    } else if (parm_id.equals("EXTERNAL_POWER")) {
                                        dev.extPower = reader.nextInt();
                                    } else if (parm_id.equals("USB_POWER")) {
                                        dev.usbPower = reader.nextInt();
                                    } else if (parm_id.equals("VERSION")) {
                                        dev.firmwareVersion = reader.nextString();
                                    } else if (parm_id.equals("V7SETUP")) {
                                        // done stops the loop after the first object so the
                                        // following state entries return to the main switch. A
                                        // value that is not an object is skipped and the search
                                        // continues.
                                        boolean done = false;
                                        while (reader.hasNext() && !done) {
                                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                    String v7_id = reader.nextName();
                                                    if (v7_id.equals("WorkingMode")) {
                                                        v7.workingMode = reader.nextString();
                                                    } else if (v7_id.equals("WorkingModeText")) {
                                                        v7.workingModeText = reader.nextString();
                                                    } else if (v7_id.equals("MonitoringMode")) {
                                                        v7.monitoringMode = reader.nextString();
                                                    } else if (v7_id.equals("GprsInterval")) {
                                                        v7.gprsInterval = reader.nextString();
                                                    } else if (v7_id.equals("TimeZone")) {
                                                        v7.timeZone = reader.nextString();
                                                    } else if (v7_id.equals("OperatorRtcCorrectMode")) {
                                                        v7.operatorRtcCorrectMode = reader.nextString();
                                                    } else if (v7_id.equals("RtcCorrectMode")) {
                                                        v7.rtcCorrectMode = reader.nextString();
                                                    } else if (v7_id.equals("OperatorRtcCorrectInterval")) {
                                                        v7.operatorRtcCorrectInterval = reader.nextString();
                                                    } else if (v7_id.equals("NaviRtcCorrectInterval")) {
                                                        v7.naviRtcCorrectInterval = reader.nextString();
                                                    } else if (v7_id.equals("MinTimeDiffToCorrect")) {
                                                        v7.minTimeDiffToCorrect = reader.nextString();
                                                    } else if (v7_id.equals("GsmForcedRestartIdleTime")) {
                                                        v7.gsmForcedRestartIdleTime = reader.nextString();
                                                    } else if (v7_id.equals("MaxCallAttempts")) {
                                                        v7.maxCallAttempts = reader.nextString();
                                                    } else if (v7_id.equals("DtmfOutgoingCallUsage")) {
                                                        v7.dtmfOutgoingCallUsage = reader.nextString();
                                                    } else if (v7_id.equals("MaxSmsAttepmts")) {
                                                        v7.maxSmsAttempts = reader.nextString();
                                                    } else if (v7_id.equals("MaxTimeToSendSms")) {
                                                        v7.maxTimeToSendSms = reader.nextString();
                                                    } else if (v7_id.equals("ForwardUnknownIncomingSmsMode")) {
                                                        v7.forwardUnknownIncomingSmsMode = reader.nextString();
                                                    } else if (v7_id.equals("NotifyPhoneDeleted")) {
                                                        v7.notifyPhoneDeleted = reader.nextString();
                                                    } else if (v7_id.equals("NotifyLowBattery")) {
                                                        v7.notifyLowBattery = reader.nextString();
                                                    } else if (v7_id.equals("MaxNaviSearchTimeForSms")) {
                                                        v7.maxNaviSearchTimeForSms = reader.nextString();
                                                    } else if (v7_id.equals("MaxNaviSearchTimeForOneTimeGprs")) {
                                                        v7.maxNaviSearchTimeForOneTimeGprs = reader.nextString();
                                                    } else if (v7_id.equals("HasBackupPowerSupplyInSleep")) {
                                                        v7.hasBackupPowerSupplyInSleep = reader.nextString();
                                                    } else if (v7_id.equals("UseAdditionalNaviCurvePoints")) {
                                                        v7.useAdditionalNaviCurvePoints = reader.nextString();
                                                    } else if (v7_id.equals("PanicButtonTimeout")) {
                                                        v7.panicButtonTimeout = reader.nextString();
                                                    } else if (v7_id.equals("PanicButtonPhone1Mode")) {
                                                        v7.panicButtonPhone1Mode = reader.nextString();
                                                    } else if (v7_id.equals("PanicButtonPhone2Mode")) {
                                                        v7.panicButtonPhone2Mode = reader.nextString();
                                                    } else if (v7_id.equals("PanicButtonGprsMode")) {
                                                        v7.panicButtonGprsMode = reader.nextString();
                                                    } else if (v7_id.equals("SmsNotifyForGprsFailMode")) {
                                                        v7.smsNotifyForGprsFailMode = reader.nextString();
                                                    } else if (v7_id.equals("NotifyBalance")) {
                                                        v7.notifyBalance = reader.nextString();
                                                    } else if (v7_id.equals("SmsLimitPerDay")) {
                                                        v7.smsLimitPerDay = reader.nextString();
                                                    } else if (v7_id.equals("PanicButtonServiceMode")) {
                                                        v7.panicButtonServiceMode = reader.nextString();
                                                    } else if (v7_id.equals("ChangeSettingsNotifyMode")) {
                                                        v7.changeSettingsNotifyMode = reader.nextString();
                                                    } else if (v7_id.equals("SmsFormat")) {
                                                        v7.smsFormat = reader.nextString();
                                                    } else {
                                                        reader.skipValue();
                                                    }
                                                }
                                                // Closing V7SETUP sets done, ending the inner search
                                                // loop.
                                                reader.endObject(); //V7SETUP
                                                done = true;
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                    } else if (parm_id.equals("V7TASK")) {
                                        // Same pattern as V7SETUP. The four task values land in
                                        // the same ReportData, so one newdevV7stats row holds both
                                        // setup and task data.
                                        boolean done = false;
                                        while (reader.hasNext() && !done) {
                                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                    String v7_id = reader.nextName();
                                                    if (v7_id.equals("TaskInfoOnline")) {
                                                        v7.taskInfoOnline = reader.nextString();
                                                    } else if (v7_id.equals("TaskInfoPhone")) {
                                                        v7.taskInfoPhone = reader.nextString();
                                                    } else if (v7_id.equals("TaskInfoSms")) {
                                                        v7.taskInfoSms = reader.nextString();
                                                    } else if (v7_id.equals("TaskInfoGprs")) {
                                                        v7.taskInfoGprs = reader.nextString();
                                                    } else {
                                                        reader.skipValue();
                                                    }
                                                }
                                                reader.endObject(); //V7TASK
                                                done = true;
                                            } else {
                                                reader.skipValue();
                                            }
                                        }

                                    } else if (parm_id.equals("MICROMAYAKSETUP")) {
                                        // Same pattern again for the DeviceStatus fields. These
                                        // are only saved for device types 13 and 20.
                                        boolean done = false;
                                        while (reader.hasNext() && !done) {
                                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                reader.beginObject();

                                                while (reader.hasNext()) {
                                                    String mic_id = reader.nextName();
                                                    if (mic_id.equals("TimeZone")) {
                                                        micro.timeZone = reader.nextString();
                                                    } else if (mic_id.equals("Line2TimeText")) {
                                                        micro.line2TimeText = reader.nextString();
                                                    } else if (mic_id.equals("UserSmsPwd")) {
                                                        micro.userSmsPwd = reader.nextString();
                                                    } else if (mic_id.equals("PhoneNum1")) {
                                                        micro.phoneNum1 = reader.nextString();
                                                    } else if (mic_id.equals("PhoneNum2")) {
                                                        micro.phoneNum2 = reader.nextString();
                                                    } else if (mic_id.equals("CallTime")) {
                                                        micro.callTime = reader.nextString();
                                                    } else if (mic_id.equals("ToutStartTime")) {
                                                        micro.toutStartTime = reader.nextString();
                                                    } else if (mic_id.equals("ToutStopTime")) {
                                                        micro.toutStopTime = reader.nextString();
                                                    } else if (mic_id.equals("APN")) {
                                                        micro.apn = reader.nextString();
                                                    } else if (mic_id.equals("APNUsername")) {
                                                        micro.apnUsername = reader.nextString();
                                                    } else if (mic_id.equals("APNPassword")) {
                                                        micro.apnPassword = reader.nextString();
                                                    } else if (mic_id.equals("DNS")) {
                                                        micro.dns = reader.nextString();
                                                    } else if (mic_id.equals("ServerAddrPrimary")) {
                                                        micro.serverAddrPrimary = reader.nextString();
                                                    } else if (mic_id.equals("ServerPort")) {
                                                        micro.serverPort = reader.nextString();
                                                    } else if (mic_id.equals("ServerAddrAux")) {
                                                        micro.serverAddrAux = reader.nextString();
                                                    } else if (mic_id.equals("ServerPortAux")) {
                                                        micro.serverPortAux = reader.nextString();
                                                    } else if (mic_id.equals("PeriodGprsTime")) {
                                                        micro.periodGprsTime = reader.nextString();
                                                    } else if (mic_id.equals("ExtPwOn")) {
                                                        micro.extPwOn = reader.nextString();
                                                    } else if (mic_id.equals("ExtPwOff")) {
                                                        micro.extPwOff = reader.nextString();
                                                    } else if (mic_id.equals("StartMove")) {
                                                        micro.startMove = reader.nextString();
                                                    } else if (mic_id.equals("StopMove")) {
                                                        micro.stopMove = reader.nextString();
                                                    } else if (mic_id.equals("Evacuation")) {
                                                        micro.evacuation = reader.nextString();
                                                    } else if (mic_id.equals("Line1Mode")) {
                                                        micro.line1Mode = reader.nextString();
                                                    } else if (mic_id.equals("ExtPwOn_raw")) {
                                                        // The _raw entries must be JSON numbers. A string
                                                        // that does not parse throws, and the entry catch
                                                        // skips it.
                                                        micro.extPwOnRaw = reader.nextInt();
                                                    } else if (mic_id.equals("ExtPwOff_raw")) {
                                                        micro.extPwOffRaw = reader.nextInt();
                                                    } else if (mic_id.equals("StartMove_raw")) {
                                                        micro.startMoveRaw = reader.nextInt();
                                                    } else if (mic_id.equals("StopMove_raw")) {
                                                        micro.stopMoveRaw = reader.nextInt();
                                                    } else if (mic_id.equals("Evacuation_raw")) {
                                                        micro.evacuationRaw = reader.nextInt();
                                                    } else if (mic_id.equals("Line1Mode_raw")) {
                                                        micro.line1ModeRaw = reader.nextInt();
                                                    } else if (mic_id.equals("Line2Mode_raw")) {
                                                        micro.line2ModeRaw = reader.nextInt();
                                                    } else if (mic_id.equals("Line2Mode")) {
                                                        micro.line2Mode = reader.nextString();
                                                    } else if (mic_id.equals("LineTime1")) {
                                                        micro.lineTime1 = reader.nextString();
                                                    } else if (mic_id.equals("LineTime2")) {
                                                        micro.lineTime2 = reader.nextString();
                                                    } else if (mic_id.equals("Line1Active")) {
                                                        // Line activity must be a JSON boolean. Any other
                                                        // token throws and is handled by the entry catch,
                                                        // leaving the field at its initial value.
                                                        micro.line1Active = reader.nextBoolean();
                                                    } else if (mic_id.equals("Line2Active")) {
                                                        micro.line2Active = reader.nextBoolean();
                                                    } else {
                                                        reader.skipValue();
                                                    }
                                                }
                                                reader.endObject(); //MICROMAYAKSETUP
                                                done = true;
                                            } else {
                                                reader.skipValue();
                                            }

                                        }

                                    } else {
                                        reader.skipValue();
                                    }
                                    } catch (Exception e2) {
                                        // Entry-level recovery. The type-specific read methods
                                        // throw without consuming a value of the wrong kind, so
                                        // peek still sees it.
                                        Log.d(TAG, "read state json with exc.: " + e2.toString());
                                        // Skip the entry's value only if it has not been consumed yet.
                                        JsonToken next = reader.peek();
                                        // Example: HEIGHT sent as the string abc. nextInt throws
                                        // without consuming it, peek reports STRING, and skipValue
                                        // discards it so the next entry name is read. If the value
                                        // had already been consumed, peek shows NAME or END_OBJECT
                                        // and nothing is skipped.
                                        if (next != JsonToken.NAME && next != JsonToken.END_OBJECT) {
                                            reader.skipValue();
                                        }
                                    }
                                }
                                // Closes the state object. The surrounding loop then continues to
                                // the end of the device object.
                                reader.endObject(); //state
                            } else {
                                reader.skipValue();
                            }
                        }
                    } else {
                        reader.skipValue();
                    }
                } catch (Exception e1) {
                    // Field-level recovery. For example, device_type given as a non-numeric string
                    // makes nextInt throw, and skipValue discards that value so the next field can
                    // be read.
                    Log.d(TAG, "read devices json with exc.: " + e1.toString());
                    reader.skipValue();
                }
            }
        } catch (Exception e1) {
            // Anything escaping the per-field handler stops reading this device. The records are
            // still returned, and the caller's endObject then decides whether the reply can go on.
            Log.d(TAG, "read devices json with exc.: " + e1.toString());
        }

        // Joins MCC and MNC with a space: MCC 250 and MNC 1 give "250 01". A missing MCC leaves a
        // leading space, as in " 01".
        dev.mnc = mcc + " " + dev.mnc;
        dev.sim1Mnc = sim1_mcc + " " + dev.sim1Mnc;
        dev.sim2Mnc = sim2_mcc + " " + dev.sim2Mnc;
        dev.currentMnc = current_mcc + " " + dev.currentMnc;

        return new DeviceBundle(dev, v7, micro);
    }

    /**
     * Writes the same device columns as saveDeviceStats, minus the tree columns. It updates only
     * an existing row with this _id and never inserts. Like saveDeviceStats, it does nothing when
     * another thread holds the database lock.
     */
    private void updateDeviceRecord(DeviceSettings dev, DeviceDatabase db) {
        ContentValues values = new ContentValues();

        values.put("_id", dev.wifiMode);
        values.put("mid", dev.gsmMode);
        values.put("sid", dev.sensitivity);
        values.put("type", dev.sleepMode);
        values.put("name", dev.apnUser);
        values.put("name_lc", dev.apnUser.toLowerCase());
        values.put("imei", dev.apnName);
        values.put("phone", dev.smsCenter);
        values.put("phone2", dev.phone2);
        values.put("owner", dev.volumeLevel);
        values.put("ts", dev.serverPort);
        values.put("lat", dev.userName);
        values.put("lng", dev.passwordCode);
        values.put("v", dev.pinCode);
        values.put("tscrd", dev.language);
        values.put("_on", dev.timeZone);
        values.put("ontext", dev.timeFormat);
        values.put("gps", dev.geofenceRadius);
        values.put("gsm", dev.alarmTone);
        values.put("ign", dev.speedLimit);
        values.put("epwr", dev.ringCount);
        values.put("epwr_n", dev.externalPowerN);
        values.put("ipwr", dev.callBackNumber);
        values.put("batmah", dev.wakeUpPhone);
        values.put("tmp", dev.keyCode);
        values.put("sat", dev.keyDelay);
        values.put("alarm", dev.relayState);
        values.put("panic", dev.outputState);
        values.put("alarm_n", dev.alarmN);
        values.put("panic_n", dev.panicN);
        values.put("avgspeed", dev.smsRecipient);
        values.put("maxspeed", dev.emailAddress);
        values.put("movetime", dev.emailPassword);
        values.put("fuelcalk", dev.fuelCalk);
        values.put("mileage", dev.smsText);
        values.put("alarmdate_11", dev.emailSubject);
        values.put("alarmdate_12", dev.emailBody);
        values.put("interval_1", dev.ftpHost);
        values.put("workingmode_1", dev.ftpUser);
        values.put("workingdesc_1", dev.ftpPassword);
        values.put("alarmdate_21", dev.ftpPath);
        values.put("alarmdate_22", dev.ftpPort);
        values.put("interval_2", dev.dnsServer);
        values.put("workingmode_2", dev.dnsBackup);
        values.put("workingdesc_2", dev.proxyHost);
        values.put("alwayson", dev.proxyPort);
        values.put("englishmode", dev.proxyPassword);
        values.put("agpsenables", dev.vpnHost);
        values.put("blackboxenabled", dev.vpnUser);
        values.put("timeoff", dev.vpnPassword);
        values.put("smswaittimegsmregistration", dev.ntpServer);
        values.put("smswaittimebeforesleep", dev.logLevel);
        values.put("audiocheckmaxtime", dev.logPath);
        values.put("sattelitesearchmaxtime", dev.firmwarePath);
        values.put("smsmode", dev.firmwareUrl);
        values.put("batterynotify", dev.configUrl);
        values.put("hijacknotify", dev.configHash);
        values.put("externalpowerworkingmode", dev.certName);
        values.put("externalinputworkingmode", dev.certPath);
        values.put("buttonworkingmode", dev.keyPath);
        values.put("accworkingmode", dev.keyPassphrase);
        values.put("accnotifymode", dev.cellId);
        values.put("accsensivity", dev.lac);
        values.put("accidletime", dev.mccMnc);
        values.put("alwayson_d", dev.proxyUser);
        values.put("place", dev.imsi);
        values.put("device_limit_edit", dev.serverHost);
        values.put("lbs_radius", dev.protocol);
        values.put("textinfo", dev.inputState);
        values.put("textinfots", dev.ledState);
        values.put("delegatecount", dev.gprsMode);
        values.put("textinfopak", dev.buzzerState);
        values.put("off_30days", dev.units);
        values.put("icon_type", dev.iconType);
        values.put("icon_color", dev.iconColor);
        values.put("azimuth", dev.azimuth);
        values.put("v_state", dev.modeD);
        values.put("placechanged", dev.placeChanged);
        values.put("device_delegate_limited", dev.modeF);
        values.put("ts_tz", dev.lastUpdateTime);
        values.put("charger", dev.charger);
        values.put("charger_on", dev.chargerOn);
        values.put("heater", dev.heater);
        values.put("heater_on", dev.heaterOn);
        values.put("lbs", dev.lbs);
        values.put("gsm_ts", dev.gsmTimestamp);
        values.put("height", dev.height);
        values.put("alarmdate_11_raw", dev.alarmDate11Raw);
        values.put("alarmdate_21_raw", dev.alarmDate21Raw);
        values.put("interval_1_raw", dev.interval1Raw);
        values.put("interval_2_raw", dev.interval2Raw);
        values.put("mnc", dev.mnc);
        values.put("cur_mnc", dev.currentMnc);
        values.put("sim1_mnc", dev.sim1Mnc);
        values.put("sim1_bal", dev.sim1Balance);
        values.put("sim2_mnc", dev.sim2Mnc);
        values.put("sim2_bal", dev.sim2Balance);
        values.put("sim_cnt", dev.simCount);
        values.put("used_sim", dev.usedSim);
        values.put("phone_n", dev.phoneN);
        values.put("phone2_n", dev.phone2N);
        values.put("has_ext_pwr_info", dev.hasExtPowerInfo);
        values.put("has_usb_pwr_info", dev.hasUsbPowerInfo);
        values.put("ext_pwr", dev.extPower);
        values.put("usb_pwr", dev.usbPower);
        values.put("has_heater", dev.hasHeater);
        values.put("heater_raw", dev.heaterRaw);
        values.put("version", dev.firmwareVersion);

        if (!db.database.isDbLockedByOtherThreads()) {
            db.database.update("newdevstats", values,
                    "_id=" + String.valueOf(dev.wifiMode), null);
            Log.d(TAG, "+record: id:" + dev.wifiMode);
            log("+record: id:" + dev.wifiMode);
        }
    }

    /**
     * Receives every Intent this class produces. deliver is always called on the main-thread
     * executor.
     */
    public interface ResultListener {
        void deliver(Intent intent);
    }

    /**
     * Tells the listener that a batch of rows has been committed. The Intent is built and
     * delivered on the main thread with result requery.
     */
    public void requery() {
        executors.getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ru.soltetix.dorequery");
                intent.putExtra("result", "requery");
                listener.deliver(intent);
            }
        });
    }

    /**
     * Delivers the outcome of a request to the listener on the main thread. OK becomes ok with the
     * notification id and text attached; no_devices is passed as is. Any other status, such as
     * auth error, interrupt, interrupted or upd_warningA, goes into result unchanged. The warning
     * flags and notification values are read when the runnable runs, not when this method is
     * called.
     */
    public synchronized void broadcastResult(String result) {
        executors.getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ru.soltetix.dorequery");
                intent.putExtra("updwarning_a", updWarningA);
                intent.putExtra("updwarning_b", updWarningB);
                if (result.equals("OK")) {
                    Log.d(TAG, result);
                    intent.putExtra("result", "ok");
                    intent.putExtra("notification_id", notificationId);
                    intent.putExtra("notification_new", notificationText);
                } else if (result.equals("no_devices")) {
                    Log.d(TAG, result);
                    intent.putExtra("result", "no_devices");
                } else {
                    intent.putExtra("result", result);
                }
                listener.deliver(intent);
            }
        });
    }


    /**
     * Periodic update loop. It requests the full state, broadcasts the outcome, then waits
     * upd_interval seconds, and repeats until active is cleared.
     */
    public class MonitorThread extends Thread {
        public void run() {
            try {
                // Marks a monitor as running before anything else, so startMonitor can see it.
                running = true;
                String result = "";
                SharedPreferences prefs = appContext.getSharedPreferences(
                        appContext.getString(R.string.preference_file_key), 0);
                // Credentials and server are read once per thread start. A later change to them
                // needs the monitor restarted, while upd_interval is reread on every cycle.
                apiKey = prefs.getString("api_key", "");
                userPwd = prefs.getString("user_pwd", "");
                server = prefs.getString("server", appContext.getString(R.string.newhost));
                serverApiUrl = server.replace("/v1/", "/v1.3/");
                while (active) {
                    Log.d(TAG, "main thread cycl start " + getName());
                    // Without an active connected network the request is skipped, but the cycle
                    // still waits before checking again.
                    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(appContext.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        // The query after ? is split off by performStatsRequest and sent as the
                        // POST body. api_key is appended unencoded and pwd is URL-encoded.
                        String url = serverApiUrl + "monitoring/state?";
                        try {
                            url += "api_key=" + apiKey
                                    + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            Log.d(TAG, e.toString());
                        }
                        // While a one-off update holds busy, this cycle skips its request rather
                        // than wait for it.
                        if (!busy) {
                            result = performStatsRequest(url);
                            // A request that ended because monitoring was stopped is not
                            // broadcast; only the later interrupted status is.
                            if (active) {
                                broadcastResult(result);
                            }
                        }
                    }

                    // delay counts one-second sleeps, so 60 gives about a minute between requests.
                    // Checking active each second lets stopMonitor end the wait within about a
                    // second. The default comes from a string resource parsed as an integer.
                    int delay = prefs.getInt("upd_interval", Integer.valueOf(appContext.getString(R.string.default_upd_interval)));
                    for (int loop = 0; loop < delay && active; loop++) {
                        Thread.sleep(1000);
                    }

                    Log.d(TAG, "main thread cycl end " + getName());
                }
                // A normal loop exit clears running and broadcasts interrupted.
                running = false;
                Log.d(TAG, "main thread cycl interrupted " + getName());
                result = "interrupted";
                broadcastResult(result);

            } catch (Exception e) {
                running = false;
                Log.d(TAG, "main thread ex: " + e.toString());
            }
        }
    }


    /**
     * Runs one full-state request. performStatsRequest returns interrupt when active is false, and
     * the result is broadcast only while active holds, so a one-off update saves and reports only
     * while monitoring is on.
     */
    public class SingleUpdateThread extends Thread {
        public void run() {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences(
                        appContext.getString(R.string.preference_file_key), 0);
                apiKey = prefs.getString("api_key", "");
                userPwd = prefs.getString("user_pwd", "");
                server = prefs.getString("server", appContext.getString(R.string.newhost));
                serverApiUrl = server.replace("/v1/", "/v1.3/");

                Log.d(TAG, "thread once start " + getName());
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(appContext.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {

                    String url = serverApiUrl + "monitoring/state?";
                    try {
                        url += "api_key=" + apiKey
                                + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");

                    } catch (UnsupportedEncodingException e) {
                        Log.d(TAG, e.toString());
                    }
                    // Skips the request entirely when another full update holds busy. Nothing is
                    // broadcast then.
                    if (!busy) {
                        String out = performStatsRequest(url);
                        if (active) {
                            broadcastResult(out);
                        }
                    }
                }


                Log.d(TAG, "thread once end " + getName());

            } catch (Exception ex) {
                Log.d(TAG, "thread ex: " + ex.toString());
            }
        }
    }

    /**
     * Requests the state of one device, optionally with daily statistics for a date range, through
     * requestSidStats. It is not gated by busy or active and always broadcasts its result.
     */
    public class SidStatsThread extends Thread {
        String dateFrom = "";
        String dateTo = "";
        long serverDeviceId = 0;
        boolean useDates = false;

        public SidStatsThread(String dateFrom, String dateTo, long serverDeviceId, boolean useDate) {
            super();
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.serverDeviceId = serverDeviceId;
            this.useDates = useDate;
        }

        public void run() {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences(
                        appContext.getString(R.string.preference_file_key), 0);
                apiKey = prefs.getString("api_key", "");
                userPwd = prefs.getString("user_pwd", "");
                server = prefs.getString("server", appContext.getString(R.string.newhost));
                serverApiUrl = server.replace("/v1/", "/v1.3/");

                Log.d(TAG, "thread sid start " + getName());
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(appContext.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {

                    String url = serverApiUrl + "monitoring/state?";
                    try {
                        // With useDates the dates are URL-encoded into date_from and date_to. Both
                        // variants add address=1 and the device's server id.
                        if (useDates) {
                            url += "api_key=" + apiKey
                                    + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8")
                                    + "&server_device_id=" + serverDeviceId
                                    + "&date_from=" + URLEncoder.encode(dateFrom, "UTF-8")
                                    + "&date_to=" + URLEncoder.encode(dateTo, "UTF-8")
                                    + "&address=1";
                        } else {
                            url += "api_key=" + apiKey
                                    + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8")
                                    + "&server_device_id=" + serverDeviceId + "&address=1";
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.d(TAG, e.toString());
                    }
                    // The full URL including the query goes to requestSidStats, which does not
                    // split it.
                    String out = requestSidStats(url);
                    broadcastResult(out);
                }

                Log.d(TAG, "thread sid end " + getName());

            } catch (Exception ex) {
                Log.d(TAG, "thread ex: " + ex.toString());
            }
        }
    }

    /**
     * The network executor only starts a new SidStatsThread. The request runs on that thread, so
     * several device requests can run at once.
     */
    public void startSidRequest(long serverDeviceId, String dateFrom, String dateTo, boolean useDates) {
        executors.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SidStatsThread thread = new SidStatsThread(dateFrom, dateTo, serverDeviceId, useDates);
                thread.start();
            }
        });
    }

    /**
     * Like startSidRequest, this starts a fresh thread per call. busy then decides whether that
     * thread actually sends a request.
     */
    public void startOnceRequest() {
        executors.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SingleUpdateThread thread = new SingleUpdateThread();
                thread.start();
            }
        });
    }

    /**
     * Does nothing only when a monitor is running and active. Otherwise active is set before the
     * thread starts so its loop runs. After stopMonitor, a second monitor can start while the old
     * thread is still finishing a request; the synchronized performStatsRequest and busy keep
     * their requests apart.
     */
    public void startMonitor() {
        executors.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (running && active) {
                    return;
                }
                active = true;
                monitorThread = new MonitorThread();
                monitorThread.start();
                Log.d(TAG, "start " + String.valueOf(monitorThread.getId()));
            }
        });
    }

    /**
     * Clears active first so every loop and checkpoint in performStatsRequest sees the stop. It
     * then interrupts the monitor to wake it from its sleep. It returns without waiting for the
     * thread to end.
     */
    public void stopMonitor() {
        active = false;
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
            Log.d(TAG, "stop " + String.valueOf(monitorThread.getId()));
        }
    }

}
