/*
 * Shows the stored state of one tracker device from the local "newdevstats" table and keeps it
 * refreshed. onCreate loads the row whose _id came in the launch intent and hands it to fillViews.
 * fillViews builds a stack of panels for some device types and fills a fixed layout for the rest.
 * A one-second ticker thread and user gestures post to uiHandler, which asks DataUpdater for the
 * day in dayFrom/dayTo; deliver() then re-queries the cursor and refills the views. The static
 * fields are shared with the static DatePickerFragment, so onCreate must run before that dialog
 * opens.
 */
package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;

import app.commands.LocaleIndexHelper;
import app.tracker.DeviceDatabase;
import app.ui.AppExecutors;

import com.google.gson.stream.JsonReader;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.gps_iot.R;

/**
 * The Range suppression covers the many getColumnIndex results passed straight into cursor
 * getters. Every column name read below must exist in the queried table, because
 * Cursor.getColumnIndex returns -1 for a missing column and the getter then fails instead of
 * returning a default.
 */
@SuppressLint("Range")
public class NewDeviceStatesActivity extends AppCompatActivity implements DataUpdater.ResultListener {


    /**
     * Ticker that counts seconds while timerRunning is true. onResume replaces it with a new
     * thread when the previous one has already exited.
     */
    Thread timerThread;
    /**
     * One-row cursor over newdevstats for deviceId. The navigation methods call moveToFirst before
     * reading it. onResume and deliver re-query it, and SimBalanceTask.showBalance assigns a fresh
     * query to it.
     */
    Cursor currentCursor = null;
    DeviceDatabase dbHelper;
    DataUpdater dataUpdater;
    /**
     * Every message makes the same refresh request, whatever its what value (3, 5, 7 or 11 are
     * used). It is static so that the static DatePickerFragment can post to it. It is assigned in
     * onCreate after the ticker thread has started.
     */
    static Handler uiHandler;
    /**
     * Loop condition of the ticker thread. onCreate and onResume set it; onStop and onDestroy
     * clear it, and the thread exits within about one second of that.
     */
    public static boolean timerRunning;
    public String apiKey = "";
    public String userPwd = "";
    /**
     * Server base URL from preferences. sendNoShowNotice and refreshSimBal append endpoint paths
     * and query parameters to it directly, so it is expected to end with a path separator.
     */
    public String serverUrl = "";
    /**
     * Derived once in onCreate by replacing the "/v1/" path segment of serverUrl with "/v1.3/"; a
     * serverUrl without that segment is copied unchanged.
     */
    public String apiUrl = "";
    /**
     * Set to this activity in onCreate and used for intents, toasts, dialogs and preferences.
     * gotoLogin casts it back to Activity, so it must always hold an Activity.
     */
    public static Context appContext;
    public long notificationId;
    public String notificationText = "";
    String deviceId = "";
    /**
     * Server-side id (the row's sid column), -1 until onCreate reads the row. It is sent with
     * every DataUpdater request and in the SIM balance URL, and fillViews uses it to find the
     * extra table row.
     */
    long serverDeviceId = -1;
    /**
     * Non-cancelable wait dialog shared with DatePickerFragment and both AsyncTasks. It is shown
     * before date-change refreshes and requests, and dismissed in deliver, onPostExecute and
     * onDestroy.
     */
    static ProgressDialog progressDialog;
    /**
     * Day range for the daily statistics request, shaped like yyyy-MM-ddT00:00:00 and
     * yyyy-MM-ddT23:59:59 followed by userTimeZone. The date buttons, the picker fragment and
     * onCreate rewrite both fields together.
     */
    public static String dayFrom = "";
    public static String dayTo = "";
    /**
     * Profile offset in "+HH:MM" form, defaulting to "+03:00". Code elsewhere cuts it with
     * substring(0,3) and substring(4,6), so any other shape breaks the time-zone parsing.
     */
    public static String userTimeZone = "";
    /**
     * Its text always holds the selected day as dd.MM.yyyy. The prev/next handlers and
     * DatePickerFragment parse it back, so the text is the single source of the selected date.
     */
    public static Button dateButton;
    public static TextView dateLabel;
    /**
     * Disabled while the selected day is today in the profile zone, so the range never moves into
     * the future through this button.
     */
    public static ImageButton nextDayButton;
    AlertDialog.Builder dialogBuilder = null;
    /**
     * Upgrade-warning flags copied from each DataUpdater result. deliver shows the warning dialog
     * once and then resets both flags.
     */
    boolean updWarningA = false;
    boolean updWarningB = false;
    boolean busy = false;

    /**
     * Fed from the scroll view's touch listener; SwipeGestureListener turns a downward fling into
     * a refresh.
     */
    private GestureDetectorCompat gestureDetector;


    /**
     * Issues a GET and reports only whether the server answered 200. It returns "ok" for 200,
     * "error.invalid url" for any other status, and "exception" when opening or connecting throws;
     * that exception is logged and swallowed. The body stream is opened and closed without being
     * read. Only an IOException from the final close can leave the method, and NoShowNoticeTask
     * maps it to "error.invalid url".
     */
    private String requestUrl(String myurl) throws IOException {
        InputStream is = null;
        String result = "exception";
        boolean isSecure = false;
        try {
            URL urlo = new URL(myurl);
            // The scheme is chosen by a substring test on the whole URL text. When "https" appears
            // anywhere, the connection is cast to HttpsURLConnection.
            if (urlo.toString().contains("https")) {
                isSecure = true;
            }
            HttpURLConnection conn = null;
            if (isSecure) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) urlo.openConnection();
                httpsConn.setRequestMethod("GET");
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) urlo.openConnection();
                conn.setRequestMethod("GET");
            }
            // Reads give up after 10 seconds and connecting after 15 seconds; either case lands in
            // the catch and yields "exception".
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            // Any non-200 status returns early; the finally block still runs, but the stream is
            // null at that point.
            if (response != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }

            is = conn.getInputStream();
            result = "ok";
        } catch (Exception e) {
            Log.d("statlistact", e.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Passes name, sid, _id, lat, lng and imei of the single row to NewShortCommands, with sid and
     * _id converted to strings. It then finishes so that back navigation does not return to a
     * stale screen. Any exception, including a closed cursor, is only logged and the user stays
     * here.
     */
    public void bnCommandAction(View v) {
        try {
            if (currentCursor.moveToFirst()) {
                Intent intent = new Intent(appContext, NewShortCommands.class);
                intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("_id"))));
                intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.d("statlistact", "stats try gotoCommand with:" + e.toString());
        }
    }

    /**
     * Same extra set as bnCommandAction, but it opens HistoryActivity. A failure is logged and
     * also passed to logEvent.
     */
    public void bnHistoryAction(View v) {
        try {
            if (currentCursor.moveToFirst()) {
                Intent intent = new Intent(appContext, HistoryActivity.class);
                intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("_id"))));
                intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.d("statlistact", "devstate try gotoHistory with:" + e.toString());
            logEvent("devstate try gotoHistory with:" + e.toString());
        }
    }

    /**
     * Delegates to openMap, which chooses the map screen from preferences and checks the
     * coordinates.
     */
    public void bnMapAction(View v) {
        openMap();
    }

    /**
     * Opens NewTrackActivity with the same six extras as the command and history buttons and
     * finishes this screen. Unlike the newds_ll19 handler in onCreate, it passes no date range.
     */
    public void bnTrackAction(View v) {
        try {
            if (currentCursor.moveToFirst()) {
                Intent intent = new Intent(appContext, NewTrackActivity.class);
                intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("_id"))));
                intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();

            }
        } catch (Exception e) {
            Log.d("statlistact", "stats try gotoTrack with:" + e.toString());
        }
    }

    /**
     * Collects every settings value the details screen needs into one intent. The extras come from
     * the main row plus, depending on type, a row from newdevV7stats or newdevMicrostats. sid and
     * type travel as ints here, not strings as in the other navigation methods. If the cursor has
     * no first row, nothing is started.
     */
    public void gotoSetDetails(View v) {
        Intent intent = new Intent(appContext, NewDevStatsDetails.class);
        if (currentCursor.moveToFirst()) {
            intent.putExtra("sid", currentCursor.getInt(currentCursor.getColumnIndex("sid")));
            intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
            intent.putExtra("type", currentCursor.getInt(currentCursor.getColumnIndex("type")));
            intent.putExtra("emode", currentCursor.getString(currentCursor.getColumnIndex("englishmode")));

            // Splits by type into three sources. Types 12 and up, except 13, 19 and 20, read
            // newdevV7stats. Types 13 and 20 read newdevMicrostats. Everything else, including
            // type 19 and types below 12, reads columns of the main row. For example, type 14
            // takes the first branch, type 19 the second branch, and type 20 the third.
            if (currentCursor.getInt(currentCursor.getColumnIndex("type")) >= 12 &&
                    currentCursor.getInt(currentCursor.getColumnIndex("type")) != 13 &&
                    currentCursor.getInt(currentCursor.getColumnIndex("type")) != 20 &&
                    currentCursor.getInt(currentCursor.getColumnIndex("type")) != 19) {


                //v7 stats details
                String selectionStats = "_id = " + currentCursor.getInt(currentCursor.getColumnIndex("_id"));
                // Opens a separate helper rather than reusing dbHelper and closes it at the end of
                // this branch. The extra row is matched on _id, not on sid.
                DeviceDatabase dbHelper1 = new DeviceDatabase(appContext);
                Cursor statsCursor = dbHelper1.database.query("newdevV7stats", null, selectionStats, null, null, null, null);
                // When no V7 row exists, the intent simply lacks all V7 extras, and the details
                // screen receives only the common ones.
                if (statsCursor.moveToFirst()) {
                    intent.putExtra("V7WorkingMode", statsCursor.getString(statsCursor.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText", statsCursor.getString(statsCursor.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode", statsCursor.getString(statsCursor.getColumnIndex("V7MonitoringMode")));
                    intent.putExtra("V7GprsInterval", statsCursor.getString(statsCursor.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone", statsCursor.getString(statsCursor.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode", statsCursor.getString(statsCursor.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode", statsCursor.getString(statsCursor.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval", statsCursor.getString(statsCursor.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval", statsCursor.getString(statsCursor.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect", statsCursor.getString(statsCursor.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime", statsCursor.getString(statsCursor.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts", statsCursor.getString(statsCursor.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage", statsCursor.getString(statsCursor.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts", statsCursor.getString(statsCursor.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms", statsCursor.getString(statsCursor.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode", statsCursor.getString(statsCursor.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted", statsCursor.getString(statsCursor.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery", statsCursor.getString(statsCursor.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms", statsCursor.getString(statsCursor.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs", statsCursor.getString(statsCursor.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep", statsCursor.getString(statsCursor.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints", statsCursor.getString(statsCursor.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout", statsCursor.getString(statsCursor.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode", statsCursor.getString(statsCursor.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode", statsCursor.getString(statsCursor.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode", statsCursor.getString(statsCursor.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode", statsCursor.getString(statsCursor.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance", statsCursor.getString(statsCursor.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay", statsCursor.getString(statsCursor.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat", statsCursor.getString(statsCursor.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode", statsCursor.getString(statsCursor.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode", statsCursor.getString(statsCursor.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    intent.putExtra("V7TaskInfoOnline", statsCursor.getString(statsCursor.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone", statsCursor.getString(statsCursor.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms", statsCursor.getString(statsCursor.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs", statsCursor.getString(statsCursor.getColumnIndex("V7TaskInfoGprs")));
                }
                statsCursor.close();
                dbHelper1.close();

            } else {
                // Only types 13 and 20 reach the micro branch; all other types in this else branch
                // send the abbreviated extras taken from the main row.
                if (!(currentCursor.getInt(currentCursor.getColumnIndex("type")) == 13 ||
                        currentCursor.getInt(currentCursor.getColumnIndex("type")) == 20)) {
                    intent.putExtra("alwon", currentCursor.getString(currentCursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe", currentCursor.getString(currentCursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr", currentCursor.getString(currentCursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs", currentCursor.getString(currentCursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt", currentCursor.getString(currentCursor.getColumnIndex("audiocheckmaxtime")));
                    intent.putExtra("satsmt", currentCursor.getString(currentCursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode", currentCursor.getString(currentCursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn", currentCursor.getString(currentCursor.getColumnIndex("batterynotify")));
                    // The "alan" extra is always the no-data string; no column feeds it.
                    intent.putExtra("alan", getString(R.string.nodata));
                    intent.putExtra("hjn", currentCursor.getString(currentCursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm", currentCursor.getString(currentCursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm", currentCursor.getString(currentCursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm", currentCursor.getString(currentCursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm", currentCursor.getString(currentCursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn", currentCursor.getString(currentCursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens", currentCursor.getString(currentCursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle", currentCursor.getString(currentCursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse", currentCursor.getString(currentCursor.getColumnIndex("agpsenables")));
                } else {
                    // micro stats details
                    String selectionStats = "_id = " + currentCursor.getInt(currentCursor.getColumnIndex("_id"));
                    DeviceDatabase dbHelper2 = new DeviceDatabase(appContext);
                    Cursor microCursor = dbHelper2.database.query("newdevMicrostats", null, selectionStats, null, null, null, null);
                    // As with the V7 branch, a missing micro row just leaves the M-prefixed extras
                    // out.
                    if (microCursor.moveToFirst()) {
                        intent.putExtra("Mtimezone", microCursor.getString(microCursor.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext", microCursor.getString(microCursor.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd", microCursor.getString(microCursor.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1", microCursor.getString(microCursor.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2", microCursor.getString(microCursor.getColumnIndex("Mphonenum2")));
                        intent.putExtra("Mcalltime", microCursor.getString(microCursor.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime", microCursor.getString(microCursor.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime", microCursor.getString(microCursor.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn", microCursor.getString(microCursor.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername", microCursor.getString(microCursor.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword", microCursor.getString(microCursor.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns", microCursor.getString(microCursor.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary", microCursor.getString(microCursor.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport", microCursor.getString(microCursor.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux", microCursor.getString(microCursor.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux", microCursor.getString(microCursor.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime", microCursor.getString(microCursor.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion", microCursor.getString(microCursor.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon", microCursor.getString(microCursor.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff", microCursor.getString(microCursor.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove", microCursor.getString(microCursor.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove", microCursor.getString(microCursor.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation", microCursor.getString(microCursor.getColumnIndex("Mevacuation")));
                        intent.putExtra("Mline1mode", microCursor.getString(microCursor.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode", microCursor.getString(microCursor.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1", microCursor.getString(microCursor.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2", microCursor.getString(microCursor.getColumnIndex("Mlinetime2")));
                    }
                    microCursor.close();
                    dbHelper2.close();

                }
            }


            String text1;
            String text2;
            // The fixed placeholder date in alarmdate_11 means the first timer has no data.
            // Otherwise t1 becomes "date time, interval, mode" built from alarmdate_11,
            // alarmdate_12, interval_1 and workingmode_1. The second timer below uses the same
            // rule with the _2 columns.
            if (currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")).equals("01.01.1970")) {
                intent.putExtra("t1", getString(R.string.nodata));
            } else {
                text1 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12"));
                text2 = text1 + ", " +
                        currentCursor.getString(currentCursor.getColumnIndex("interval_1"));
                intent.putExtra("t1", text2 + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_1")));
            }
            if (currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")).equals("01.01.1970")) {
                intent.putExtra("t2", getString(R.string.nodata));
            } else {
                text1 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22"));
                text2 = text1 + ", " +
                        currentCursor.getString(currentCursor.getColumnIndex("interval_2"));
                intent.putExtra("t2", text2 + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_2")));
            }

            // Started without finish(), unlike the other navigation actions, so back returns to
            // this screen.
            startActivity(intent);
        }
    }

    /**
     * Shows a server notice in a cancelable dialog with a "don't show again" checkbox. Pressing OK
     * with the box ticked reports the notice id through sendNoShowNotice. Cancelling the dialog
     * sends nothing.
     */
    public void showNoticeDialog(String noticeText, final long noticeId) {
        // Built on appContext, which is this activity, so the dialog belongs to this window.
        dialogBuilder = new AlertDialog.Builder(appContext);
        dialogBuilder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        final View noticeView = inflater.inflate(R.layout.login_notification, null);
        TextView shortTextView = (TextView) noticeView.findViewById(R.id.login_noteText);
        // Two trailing newlines add space between the text and the checkbox in the inflated
        // layout.
        shortTextView.setText(noticeText + "\n\n");
        CheckBox dontShow = (CheckBox) noticeView.findViewById(R.id.login_noteHide);
        dontShow.setChecked(false);
        dialogBuilder.setView(noticeView);
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox state is read when OK is pressed, not when the dialog is built.
                if (((CheckBox) noticeView.findViewById(R.id.login_noteHide)).isChecked()) {
                    sendNoShowNotice(noticeId);
                }
                dialog.dismiss();

            }
        });
        dialogBuilder.show();

    }


    /**
     * Renders one device row. Types 13, 14, 17, 20, 21, 22, 23, 24 and 26 get a column of freshly
     * inflated panels in newds_late_lay. All other types fill the fixed views of the older layout.
     * Both paths end with the shared mileage, speed, move-time and fuel fields. The parameter
     * shadows the field of the same name, so everything here, including the click listeners
     * created below, uses the cursor that was passed in. The caller must position that cursor on
     * its row first.
     */
    public void fillViews(Cursor currentCursor) {
        // fill views with cursor data
        // all elements
        TextView errorField = (TextView) findViewById(R.id.newds_curstate);
        getSupportActionBar().setTitle(currentCursor.getString(currentCursor.getColumnIndex("name")));
        TextView mileageView = (TextView) findViewById(R.id.newds_mileage);
        TextView avgspView = (TextView) findViewById(R.id.newds_avgsp);
        TextView maxspView = (TextView) findViewById(R.id.newds_maxsp);
        TextView timeMoveView = (TextView) findViewById(R.id.newds_movetime);
        TextView fuelView = (TextView) findViewById(R.id.newds_fuel);

        ImageView imj15 = (ImageView) findViewById(R.id.newds_imj15);
        ImageView imj16 = (ImageView) findViewById(R.id.newds_imj16);
        ImageView imj17 = (ImageView) findViewById(R.id.newds_imj17);
        ImageView imj18 = (ImageView) findViewById(R.id.newds_imj18);
        ImageView imj19 = (ImageView) findViewById(R.id.newds_imj19);
        LinearLayout ll14 = (LinearLayout) findViewById(R.id.newds_ll14);
        LinearLayout ll15 = (LinearLayout) findViewById(R.id.newds_ll15);
        LinearLayout ll16 = (LinearLayout) findViewById(R.id.newds_ll16);
        LinearLayout ll17 = (LinearLayout) findViewById(R.id.newds_ll17);
        LinearLayout ll18 = (LinearLayout) findViewById(R.id.newds_ll18);

        // The type number decides the layout path, the panel variants and the battery thresholds
        // below. Types 13 and 20 form one group, and types 14, 17, 21, 22, 23, 24 and 26 form
        // another throughout the method.
        int typeInd = currentCursor.getInt(currentCursor.getColumnIndex("type"));
        if (typeInd == 13 || typeInd == 14 || typeInd == 17 || typeInd == 20 || typeInd == 21 ||
                typeInd == 22 || typeInd == 23 || typeInd == 24 || typeInd == 26) {

            Cursor microCursor = null;
            // Types 13 and 20 need a companion row in newdevMicrostats keyed by serverDeviceId.
            // Without one, the method shows a toast, returns to NewSolteTixActivity and finishes
            // before any panel is built, so the later microCursor reads never see null.
            if (typeInd == 13 || typeInd == 20) {
                SQLiteDatabase database;
                database = dbHelper.database;
                String microSelection = "sid=" + String.valueOf(serverDeviceId);
                microCursor = database.query("newdevMicrostats", null, microSelection, null, null, null, null);
                if (!microCursor.moveToFirst()) {
                    Log.d("statlistact", "no micro record, goto main");
                    Toast.makeText(appContext, getString(R.string.nds_nomicro_recrod), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(appContext, NewSolteTixActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }

            String device_limit_edit = currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit"));
            int deviceOwner = currentCursor.getInt(currentCursor.getColumnIndex("owner"));
            String deviceName = currentCursor.getString(currentCursor.getColumnIndex("name"));
            String deviceImei = currentCursor.getString(currentCursor.getColumnIndex("imei"));
            String phoneNum = currentCursor.getString(currentCursor.getColumnIndex("phone"));


            // Hides the older layout and the error text so only the panel column shows for these
            // types.
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            errorField.setVisibility(View.GONE);

            LinearLayout ll = (LinearLayout) findViewById(R.id.newds_late_lay);
            ll.setVisibility(View.VISIBLE);
            LayoutInflater layoutInflater = getLayoutInflater();
            // Clears panels left from an earlier call, because fillViews runs again on every
            // resume and every successful refresh and would otherwise stack duplicate panels.
            ll.removeAllViews();

            //Name Panel
            View nameView = layoutInflater.inflate(R.layout.dsi_panel_name, null);
            ((TextView) nameView.findViewById(R.id.dsi_content_imei)).setText(deviceImei);
            // Looks up the display name of the device type in newdevtypes by _id and formats it
            // into the IMEI hint. When the type is not listed, the literal "device" is used.
            Cursor micCur = dbHelper.database.query("newdevtypes", null, "_id=" + String.valueOf(typeInd), null, null, null, null);
            if (micCur.moveToFirst()) {
                Object[] args = new Object[]{micCur.getString(micCur.getColumnIndex("name"))};
                ((TextView) nameView.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint), args));
            } else {
                Object[] args = new Object[]{"device"};
                ((TextView) nameView.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint), args));
            }
            // The second group shows the phone_n column as the SIM number; types 13 and 20 show
            // the phone column read earlier.
            if (typeInd == 14 || typeInd == 17 || typeInd == 21 || typeInd == 22 || typeInd == 23 || typeInd == 24 || typeInd == 26) {
                ((TextView) nameView.findViewById(R.id.dsi_content_sim)).setText(currentCursor.getString(currentCursor.getColumnIndex("phone_n")));
            } else {
                ((TextView) nameView.findViewById(R.id.dsi_content_sim)).setText(phoneNum);
            }
            if (typeInd == 14 || typeInd == 17 || typeInd == 21 || typeInd == 22 || typeInd == 23 || typeInd == 24 || typeInd == 26) {
                // A second SIM number is shown only for the second group and only when phone2_n is
                // non-empty. Otherwise both the value and its hint are hidden.
                if (!currentCursor.getString(currentCursor.getColumnIndex("phone2_n")).isEmpty()) {
                    ((TextView) nameView.findViewById(R.id.dsi_content_sim2)).setText(currentCursor.getString(currentCursor.getColumnIndex("phone2_n")));
                    nameView.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    nameView.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                } else {
                    nameView.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    nameView.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                }
            } else {
                nameView.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                nameView.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }

            //GSM Panel
            View gsmView;
            // The second group uses a GSM layout with two SIM slots and balances. Types 13 and 20
            // use the single-operator layout.
            if (typeInd == 14 || typeInd == 17 || typeInd == 21 || typeInd == 22 || typeInd == 23 || typeInd == 24 || typeInd == 26) {

                gsmView = layoutInflater.inflate(R.layout.dsi_panel_gsm_omega, null);
            } else {

                gsmView = layoutInflater.inflate(R.layout.dsi_panel_gsm, null);
            }
            String gsmSig = currentCursor.getString(currentCursor.getColumnIndex("gsm"));
            // Two formats of the gsm column are handled. Text containing "dB" after its first
            // character is parsed as a number. Otherwise the text is treated as a plain level from
            // 0 to 8. A null value leaves the layout defaults untouched.
            if (gsmSig != null && gsmSig.indexOf("dB") > 0) {
                // show signal
                ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(gsmSig);
                // Takes everything before "dB" and trims it, so "75 dB" yields 75. Text that is
                // not a number falls into the catch, which hides the icon and shows the no-data
                // text.
                String gsmsigstr = gsmSig.substring(0, gsmSig.indexOf("dB"));
                try {
                    int sig = Integer.valueOf(gsmsigstr.trim());
                    // Zero gets the empty icon. Otherwise the thresholds go upward: up to 60 is
                    // full green, up to 70 is green, up to 80 and 90 are yellow steps, up to 95 is
                    // the lowest yellow, and anything above 95 is red, which also turns the hint
                    // icon red. For example, 75 falls through to the "up to 80" case and gets the
                    // 66-percent yellow icon.
                    if (sig == 0) {
                        ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    } else {
                        if (sig <= 60) {
                            ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                        } else {
                            if (sig <= 70) {
                                ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                            } else {
                                if (sig <= 80) {
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                } else {
                                    if (sig <= 90) {
                                        ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                    } else {
                                        if (sig <= 95) {
                                            ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                        } else {
                                            // set red sig level and red hint
                                            ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                            ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            } else {
                // An empty string shows nothing. Integers 0 through 8 each set an icon and a level
                // string, with 6, 7 and 8 sharing the full green icon. Other integers leave the
                // layout defaults, and non-numeric text hides the icon and shows no-data.
                if (gsmSig != null) {
                    try {
                        if (gsmSig.isEmpty()) {
                            // dont show any signal info
                        } else {
                            switch (Integer.valueOf(gsmSig.trim())) {
                                case 0:
                                    // call iv setup sig 0
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));
                                    break;
                                case 1:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));
                                    break;
                                case 2:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));
                                    break;
                                case 3:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));
                                    break;
                                case 4:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));
                                    break;
                                case 5:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));
                                    break;
                                case 6:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));
                                    break;
                                case 7:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));
                                    break;
                                case 8:
                                    ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));
                                    break;
                            }


                        }
                    } catch (Exception ex) {
                        //call iv not visible
                        ((ImageView) gsmView.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                    }
                }


            }

            ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_ts)).setText(currentCursor.getString(currentCursor.getColumnIndex("gsm_ts")));
            ((TextView) gsmView.findViewById(R.id.dsi_content_lbs)).setText(currentCursor.getString(currentCursor.getColumnIndex("lbs")));


            // Parallel arrays: index i of mnc_codes pairs with index i of mnc_values, so the two
            // resources must stay the same length and order.
            String[] omega_mNCodesList = getResources().getStringArray(R.array.mnc_codes);

            String[] omegamNCtypesList = getResources().getStringArray(R.array.mnc_values);


            // The second group reports three operator codes: the current one (cur_mnc) and one per
            // SIM slot (sim1_mnc, sim2_mnc). Each starts at the no-data text and is replaced only
            // when its code is found in the table.
            if (typeInd == 14 || typeInd == 17 || typeInd == 21 || typeInd == 22 || typeInd == 23 || typeInd == 24 || typeInd == 26) {
                // omega

                String gsmOper = currentCursor.getString(currentCursor.getColumnIndex("cur_mnc"));
                ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));
                ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setText(getString(R.string.nodata_common));
                String gsmOperSim1 = currentCursor.getString(currentCursor.getColumnIndex("sim1_mnc"));
                String gsmOperSim2 = currentCursor.getString(currentCursor.getColumnIndex("sim2_mnc"));
                // A final local so that the click listener below can write to it.
                final SharedPreferences prefs = appContext.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // The tap hint stays visible until the user taps it once. That tap hides it and
                // stores simbal_refresh_hint=true, so later calls hide it immediately.
                boolean showTapCard = prefs.getBoolean("simbal_refresh_hint", false);
                if (showTapCard) {
                    gsmView.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                } else {
                    gsmView.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            prefs.edit().putBoolean("simbal_refresh_hint", true).apply();

                        }
                    });
                }


                // Checks all three codes against every table entry, and a later match overwrites
                // an earlier one. The tags and click listeners are reassigned on every pass, which
                // leaves the same final state.
                for (int i = 0; i < omega_mNCodesList.length; i++) {
                    //dev current mnc
                    if (gsmOper.equals(omega_mNCodesList[i])) {
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + omegamNCtypesList[i]);
                    }
                    //dev inserted sim1 mnc
                    if (gsmOperSim1.equals(omega_mNCodesList[i])) {
                        // Shrinks long operator names to fit the SIM icon. Names longer than 8
                        // characters get 8sp, longer than 5 get 10sp, and others get 12sp. For
                        // example, a 7-character name gets 10sp.
                        if (omegamNCtypesList[i].length() > 5) {
                            ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (omegamNCtypesList[i].length() > 8) {
                                ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        } else {
                            ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setText(omegamNCtypesList[i]);
                    }
                    // The tag is the Integer slot number that refreshSimBal reads to add the sim
                    // parameter. The listener looks the view up again through the activity, which
                    // works because the panel is later added to the activity's layout.
                    gsmView.findViewById(R.id.dsi_content_gsmoper).setTag(1);
                    gsmView.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                        }
                    });

                    //dev inserted sim2 mnc
                    if (gsmOperSim2.equals(omega_mNCodesList[i])) {
                        if (omegamNCtypesList[i].length() > 5) {
                            ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (omegamNCtypesList[i].length() > 8) {
                                ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        } else {
                            ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setText(omegamNCtypesList[i]);
                    }
                    gsmView.findViewById(R.id.dsi_content_gsmoper2).setTag(2);
                    gsmView.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                        }
                    });
                }

                // An empty balance shows the common no-data text. After both balances, sim_cnt 2
                // gives the used_sim slot's operator field a green SIM background. Any other count
                // hides the operator and balance of the slot not in use, so used_sim 1 hides slot
                // 2 and any other used_sim value hides slot 1.
                if (currentCursor.getString(currentCursor.getColumnIndex("sim1_bal")).isEmpty()) {
                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                } else {
                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(currentCursor.getString(currentCursor.getColumnIndex("sim1_bal")));
                }
                if (currentCursor.getString(currentCursor.getColumnIndex("sim2_bal")).isEmpty()) {
                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                } else {
                    ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(currentCursor.getString(currentCursor.getColumnIndex("sim2_bal")));
                }


                // dual/single sim icons
                if (currentCursor.getInt(currentCursor.getColumnIndex("sim_cnt")) == 2) {
                    // fill dual sim icons
                    if (currentCursor.getInt(currentCursor.getColumnIndex("used_sim")) == 1) {
                        // first sim used
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    } else {
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                } else {
                    //fill single sim icons
                    if (currentCursor.getInt(currentCursor.getColumnIndex("used_sim")) == 1) {
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);

                    } else {
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                    }
                }


            } else {
                // not omega
                String gsmOper = currentCursor.getString(currentCursor.getColumnIndex("mnc"));
                ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));

                // Types 13 and 20 use the single mnc column with the same lookup and text sizing
                // as the SIM fields above.
                for (int i = 0; i < omega_mNCodesList.length; i++) {
                    if (gsmOper.equals(omega_mNCodesList[i])) {
                        if (omegamNCtypesList[i].length() > 5) {
                            ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (omegamNCtypesList[i].length() > 8) {
                                ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        } else {
                            ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView) gsmView.findViewById(R.id.dsi_content_gsmoper)).setText(omegamNCtypesList[i]);
                    }
                }
            }
            // -----

            //GPS Panel
            View gpsView = layoutInflater.inflate(R.layout.dsi_panel_gps, null);
            // The sat column holds display text, possibly the common no-data string rather than a
            // number.
            String sattelitesNum = currentCursor.getString(currentCursor.getColumnIndex("sat"));

            // No data, unparsable text or two or fewer satellites tint the GPS icon red. Three to
            // five give yellow, and six or more give green. For example, "4" is parsed and tinted
            // yellow.
            if (sattelitesNum.equals(appContext.getString(R.string.nodata_common))) {
                Drawable gpsIcon = ((ImageView) gpsView.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                DrawableCompat.setTint(gpsIcon, getResources().getColor(R.color.dsi_red));
            } else {
                // tint by satellite count
                try {
                    int snum = Integer.parseInt(sattelitesNum);
                    if (snum <= 2) {
                        Drawable gpsIcon = ((ImageView) gpsView.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                        DrawableCompat.setTint(gpsIcon, getResources().getColor(R.color.dsi_red));

                    } else {
                        if (snum <= 5) {
                            Drawable gpsIcon = ((ImageView) gpsView.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                            DrawableCompat.setTint(gpsIcon, getResources().getColor(R.color.dsi_yellow));
                        } else {
                            Drawable gpsIcon = ((ImageView) gpsView.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                            DrawableCompat.setTint(gpsIcon, getResources().getColor(R.color.dsi_green));
                        }
                    }
                } catch (Exception e) {
                    Drawable gpsIcon = ((ImageView) gpsView.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                    DrawableCompat.setTint(gpsIcon, getResources().getColor(R.color.dsi_red));
                }
            }
            ((TextView) gpsView.findViewById(R.id.dsi_content_gps)).setText(sattelitesNum);
            // Speed here
            String speed = currentCursor.getString(currentCursor.getColumnIndex("v"));
            // The full no-data string is swapped for the shorter common one before display.
            if (speed.equals(getString(R.string.nodata))) {
                speed = getString(R.string.nodata_common);
            }
            // Each comma becomes a line break, so "12,34" is shown on two lines.
            speed = speed.replace(",", "\n");
            ((TextView) gpsView.findViewById(R.id.dsi_content_speed)).setText(speed);
            ((TextView) gpsView.findViewById(R.id.dsi_content_h)).setText(String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("height"))) + getString(R.string.metr));
            ((TextView) gpsView.findViewById(R.id.dsi_content_cracc)).setText(currentCursor.getString(currentCursor.getColumnIndex("lbs_radius")) + getString(R.string.metr));
            ((TextView) gpsView.findViewById(R.id.dsi_content_coords)).setText(currentCursor.getString(currentCursor.getColumnIndex("tscrd")) + "  " + currentCursor.getString(currentCursor.getColumnIndex("lat")) + " " +
                    currentCursor.getString(currentCursor.getColumnIndex("lng")));
            // -----
            //Power Panel
            View powView = layoutInflater.inflate(R.layout.dsi_panel_power, null);

            // battery info

            String batvolt = currentCursor.getString(currentCursor.getColumnIndex("ipwr"));
            // The battery icon starts hidden and is shown only for non-empty voltage text other
            // than the no-data marker. The catch below hides it again when the text does not parse
            // as a number.
            powView.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            if (batvolt.isEmpty() || batvolt.equals(appContext.getString(R.string.nodata_common))) {
                // just show text
            } else {
                // fill battery icon
                powView.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.VISIBLE);
            }

            // batlv runs from 1 (full) to 5 (empty) and picks the icon in the switch below. The
            // thresholds depend on the type and, for the second group, on the firmware version.
            try {
                int batlv = 1;
                double voltv = Double.valueOf(batvolt.trim());
                // Types 13 and 20 use inclusive lower bounds. For example, 3.95 V fails ">= 4.1"
                // and passes ">= 3.9", so it gets level 2 (the 75-percent icon).
                if (typeInd == 13 || typeInd == 20) {
                    if (voltv >= 4.1) {
                        batlv = 1;
                    } else {
                        if (voltv >= 3.9) {
                            batlv = 2;
                        } else {
                            if (voltv >= 3.61) {
                                batlv = 3;
                            } else {
                                if (voltv >= 3.31) {
                                    batlv = 4;

                                } else {
                                    batlv = 5;
                                }
                            }
                        }
                    }
                } else if (typeInd == 14 || (typeInd == 17 || typeInd == 21 || typeInd == 22 || typeInd == 23 || typeInd == 24 || typeInd == 26)) {
                    // version omega v8

                    String fwVersion = currentCursor.getString(currentCursor.getColumnIndex("version"));
                    double v1, v2, v3, v4;
                    // Three threshold sets are keyed on the exact version text. "8.0", "8.2" and
                    // "8.4" share one set; "8.3", "8.5" and "8.7" share another; every other text,
                    // including an empty one, gets the last set.
                    if (fwVersion.equals("8.2") || fwVersion.equals("8.4") || fwVersion.equals("8.0")) {
                        v1 = 4.09;
                        v2 = 3.89;
                        v3 = 3.59;
                        v4 = 3.29;
                    } else {
                        if (fwVersion.equals("8.3") || fwVersion.equals("8.5") || fwVersion.equals("8.7")) {
                            v1 = 4.94;
                            v2 = 4.59;
                            v3 = 4.29;
                            v4 = 3.99;

                        } else {
                            v1 = 5.94;
                            v2 = 5.59;
                            v3 = 4.69;
                            v4 = 4.49;
                        }
                    }
                    // This group compares strictly greater than. For example, version "8.3" at 4.4
                    // V is not above 4.94 or 4.59 but is above 4.29, so it gets level 3 and the
                    // yellow half icon.
                    if (voltv > v1) {
                        batlv = 1;
                    } else {
                        if (voltv > v2) {
                            batlv = 2;
                        } else {
                            if (voltv > v3) {
                                batlv = 3;
                            } else {
                                if (voltv > v4) {
                                    batlv = 4;

                                } else {
                                    batlv = 5;
                                }
                            }
                        }
                    }
                } else {
                    // other modules
                    if (typeInd >= 12) {
                        if (voltv >= 4.95) {
                            batlv = 1;
                        } else {
                            if (voltv >= 4.6) {
                                batlv = 2;
                            } else {
                                if (voltv >= 4.31) {
                                    batlv = 3;
                                } else {
                                    if (voltv >= 4.01) {
                                        batlv = 4;

                                    } else {
                                        batlv = 5;
                                    }
                                }
                            }
                        }

                    } else {
                        if (voltv >= 5.95) {
                            batlv = 1;
                        } else {
                            if (voltv >= 5.7) {
                                batlv = 2;
                            } else {
                                if (voltv >= 5.51) {
                                    batlv = 3;
                                } else {
                                    if (voltv >= 5.21) {
                                        batlv = 4;

                                    } else {
                                        batlv = 5;
                                    }
                                }
                            }
                        }
                    }


                }


                // Maps the level to an icon. Levels 1 and 2 are green, 3 is yellow, and 4 and 5
                // are red.
                switch (batlv) {
                    case 1:
                        //full battery
                        ((ImageView) powView.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);
                        break;
                    case 2:
                        //3/4 battery
                        ((ImageView) powView.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);
                        break;
                    case 3:
                        //1/2 battery
                        ((ImageView) powView.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);
                        break;
                    case 4:
                        //1/4 battery
                        ((ImageView) powView.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);
                        break;
                    case 5:
                        //0% battery
                        ((ImageView) powView.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);
                        break;

                }

            } catch (Exception e) {
                //nothing to show
                powView.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            }

            ((TextView) powView.findViewById(R.id.dsi_content_bat)).setText(batvolt + getString(R.string.volt));
            // Types 13 and 20 show a fixed limit text instead of spent capacity. They tint the
            // heater and charger icons from heater_on and charger_on, where zero means grey.
            if (typeInd == 13 || typeInd == 20) {
                //micro show bat spent limit and heater status
                ((TextView) powView.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_limit_micro));
                if (currentCursor.getInt(currentCursor.getColumnIndex("heater_on")) == 0) {
                    //set icon grey (off)
                    DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) powView.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                } else {
                    //set icon red (on)
                    DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) powView.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                }

                if (currentCursor.getInt(currentCursor.getColumnIndex("charger_on")) == 0) {
                    //set icon grey (off)
                    DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                } else {
                    //set icon red (on)
                    DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                }
                String epwr = currentCursor.getString(currentCursor.getColumnIndex("epwr"));
                // A non-zero epwr_n tints the external-power icon black. Zero greys it and hides
                // its label, while the epwr text is still shown.
                if (currentCursor.getInt(currentCursor.getColumnIndex("epwr_n")) != 0) {
                    //set icon black (on)
                    DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                } else {
                    // hide hint
                    powView.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    //set icon grey (off)
                    DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }

                ((TextView) powView.findViewById(R.id.dsi_content_epwr)).setText(epwr);
            } else {
                // non-micro device
                ((TextView) powView.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_spent_pre, currentCursor.getString(currentCursor.getColumnIndex("batmah"))));
                ((TextView) powView.findViewById(R.id.dsi_content_bat_spent)).setVisibility(View.VISIBLE);

                // ext power
                if ((currentCursor.getInt(currentCursor.getColumnIndex("has_ext_pwr_info")) == 1) && (currentCursor.getInt(currentCursor.getColumnIndex("has_usb_pwr_info")) != 1)) {
                    ((TextView) powView.findViewById(R.id.dsi_content_epwr)).setVisibility(View.GONE);
                    powView.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    powView.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    // The external-power row is hidden only when has_ext_pwr_info is 1 and
                    // has_usb_pwr_info is not 1. In every other combination it is shown with the
                    // same epwr_n tinting as for types 13 and 20.
                    String epwr = currentCursor.getString(currentCursor.getColumnIndex("epwr"));
                    if (currentCursor.getInt(currentCursor.getColumnIndex("epwr_n")) != 0) {
                        //set icon black (on)
                        DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                    } else {
                        // hide hint
                        powView.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        //set icon grey (off)
                        DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }
                    ((TextView) powView.findViewById(R.id.dsi_content_epwr)).setText(epwr);

                }


                // show heater info if usb or external power present
                powView.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                // Heater views start hidden. They appear only when ext or USB power info exists
                // and has_heater is non-zero, with heater_raw 1 meaning red/on.
                powView.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                if (currentCursor.getInt(currentCursor.getColumnIndex("has_ext_pwr_info")) == 1 ||
                        currentCursor.getInt(currentCursor.getColumnIndex("has_usb_pwr_info")) == 1) {
                    if (currentCursor.getInt(currentCursor.getColumnIndex("has_heater")) != 0) {
                        powView.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        powView.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);

                        if (currentCursor.getInt(currentCursor.getColumnIndex("heater_raw")) == 1) {
                            DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            ((TextView) powView.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                        } else {
                            DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                            ((TextView) powView.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                        }
                    }
                }

                // charge
                if ((currentCursor.getInt(currentCursor.getColumnIndex("has_ext_pwr_info")) == 1) || (currentCursor.getInt(currentCursor.getColumnIndex("has_usb_pwr_info")) == 1)) {
                    // The charge icon is considered only when some power info exists. If the
                    // voltage text does not parse, the catch leaves the icon in its layout state.
                    try {
                        double vbat = Double.valueOf(batvolt.trim());
                        // With external power present (ext_pwr 1), a battery below 4.1 V tints the
                        // icon red and 4.1 V or more hides it. For example, 3.9 V gives red and
                        // 4.2 V gives hidden.
                        if ((currentCursor.getInt(currentCursor.getColumnIndex("has_ext_pwr_info")) == 1) && (currentCursor.getInt(currentCursor.getColumnIndex("ext_pwr")) == 1)) {
                            if (vbat < 4.1) {
                                DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            } else {
                                powView.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                            }
                        } else {
                            // Without active external power, the USB flags decide in the same way.
                            // Any case with no active power source hides the charge icon.
                            if (currentCursor.getInt(currentCursor.getColumnIndex("has_usb_pwr_info")) == 1) {
                                if (currentCursor.getInt(currentCursor.getColumnIndex("usb_pwr")) == 1) {
                                    if (vbat < 4.1) {
                                        DrawableCompat.setTint(((ImageView) powView.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                                    } else {
                                        powView.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                                    }
                                } else {
                                    powView.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                                }
                            } else {
                                powView.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) {
                        //no battery info
                    }
                }
            }
            //-----
            //Inout Panel
            View inoutView = null;

            // Only types 13 and 20 get the input/output panel, which is filled from the companion
            // micro row loaded at the top of the method.
            if (typeInd == 13 || typeInd == 20) {
                inoutView = layoutInflater.inflate(R.layout.dsi_panel_inout, null);
                // micro
                int line1mode = microCursor.getInt(microCursor.getColumnIndex("Mline1mode_raw"));
                // Any value other than 1 counts as inactive.
                int line1active = microCursor.getInt(microCursor.getColumnIndex("MLine1Active")) == 1 ? 1 : 0;
                int line2active = microCursor.getInt(microCursor.getColumnIndex("MLine2Active")) == 1 ? 1 : 0;
                // dsi_content_line2_iv clickable to send turnon/turnoff command
                // show line1 mode info
                ((TextView) inoutView.findViewById(R.id.dsi_content_line1_pol)).setText("");
                ((TextView) inoutView.findViewById(R.id.dsi_content_line1_pol)).setVisibility(View.GONE);

                if (line1active == 0) {
                    DrawableCompat.setTint(((ImageView) inoutView.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) inoutView.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(((ImageView) inoutView.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) inoutView.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_on);
                }

                // Line-1 modes 4 and 5 each set a polarity text. Other modes leave it empty, and
                // showHint checks for that empty text later.
                if (line1mode == 4) {
                    ((TextView) inoutView.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol1));
                } else {
                    if (line1mode == 5) {
                        ((TextView) inoutView.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol2));
                    }
                }

                if (line2active == 0) {

                    DrawableCompat.setTint(((ImageView) inoutView.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) inoutView.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_off);

                    // The line-2 icon opens NewCommandsActivity with a command preset chosen by
                    // the current state: "micro_line2_turnon" while the line is off, and
                    // "micro_line2_turnoff" in the branch below. The listener reads the cursor
                    // when it is clicked, not when it is set.
                    inoutView.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(appContext, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(currentCursor.getLong(currentCursor.getColumnIndex("sid"))));
                            intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                            intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                            intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnon");
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                else {
                    DrawableCompat.setTint(((ImageView) inoutView.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) inoutView.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_on);

                    inoutView.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(appContext, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(currentCursor.getLong(currentCursor.getColumnIndex("sid"))));
                            intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                            intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                            intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnoff");
                            startActivity(intent);
                            finish();

                        }
                    });
                }
                // One listener serves both the config icon and its label and opens
                // NewShortCommands with the "micro_config" preset.
                View.OnClickListener gotocb = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(appContext, NewShortCommands.class);
                        intent.putExtra("sid", String.valueOf(currentCursor.getLong(currentCursor.getColumnIndex("sid"))));
                        intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                        intent.putExtra("id", String.valueOf(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                        intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                        intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                        intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                        intent.putExtra("gotocom", "micro_config");
                        startActivity(intent);
                        finish();

                    }
                };

                inoutView.findViewById(R.id.dsi_content_toconfig).setOnClickListener(gotocb);
                inoutView.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(gotocb);

            }

            //Sens Panel
            View sensView = layoutInflater.inflate(R.layout.dsi_panel_sens, null);
            // Types 13 and 20 keep the basic sensor layout and show the SIM balance in it. The
            // other types inflate the alternative layout instead, so views looked up below must
            // exist in both layouts.
            if (typeInd == 13 || typeInd == 20) {
                // micro case
                // balance
                TextView baltv = (TextView) sensView.findViewById(R.id.dsi_content_bal);
                TextView baltvpack = (TextView) sensView.findViewById(R.id.dsi_content_bal_pack);
                // device_limit_edit "1" shows no-data and hides the timestamp, and "0" shows
                // textinfo. Any other value leaves the layout text.
                if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    baltv.setText(getString(R.string.nodata));
                    //hide timestamp
                    baltvpack.setVisibility(View.GONE);
                } else {
                    if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        // show micro balance
                        baltv.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfo")));

                    }
                }
                // The timestamp is hidden when it holds the placeholder date or the no-data
                // string; otherwise it replaces the pack text view's content.
                if (currentCursor.getString(currentCursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                        currentCursor.getString(currentCursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                    baltvpack.setVisibility(View.GONE);
                } else {
                    baltvpack.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfots")));
                }
            } else {
                // omega case
                sensView = layoutInflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }
            // v_state 1 means off and 2 means on. Both 0 and any unknown value show no-data.
            switch (currentCursor.getInt(currentCursor.getColumnIndex("v_state"))) {
                case 0:
                    //no data
                    ((TextView) sensView.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));
                    break;
                case 1:
                    //off
                    ((TextView) sensView.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_off));
                    break;
                case 2:
                    //on
                    ((TextView) sensView.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_on));
                    break;
                default:
                    ((TextView) sensView.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));
            }


            // The temperature icon is tinted only for non-empty, non-placeholder text that parses
            // as an integer. Text such as "21.5" throws, is swallowed, and keeps the layout tint.
            if ((!currentCursor.getString(currentCursor.getColumnIndex("tmp")).isEmpty()) &&
                    (!currentCursor.getString(currentCursor.getColumnIndex("tmp")).equals(appContext.getString(R.string.nodata_common)))) {
                String mTemp = currentCursor.getString(currentCursor.getColumnIndex("tmp")).trim();
                try {
                    int iTemp = Integer.parseInt(mTemp);
                    // Below -20 gives blue, above 40 gives red, and everything in between,
                    // including both bounds, gives black. For example, -20 gives black.
                    if (iTemp < -20) {
                        Drawable tempIcon = ((ImageView) sensView.findViewById(R.id.dsi_content_temp_iv)).getDrawable();
                        DrawableCompat.setTint(tempIcon, getResources().getColor(R.color.dsi_blue));
                    }
                    else {
                        if (iTemp > 40) {
                           Drawable tempIcon = ((ImageView) sensView.findViewById(R.id.dsi_content_temp_iv)).getDrawable();
                            DrawableCompat.setTint(tempIcon, getResources().getColor(R.color.dsi_red));
                        }
                        else {
                            Drawable tempIcon = ((ImageView) sensView.findViewById(R.id.dsi_content_temp_iv)).getDrawable();
                            DrawableCompat.setTint(tempIcon, getResources().getColor(R.color.dsi_black));
                        }

                    }
                } catch (Exception e) {

                }




            }
            ((TextView) sensView.findViewById(R.id.dsi_content_temp)).setText(currentCursor.getString(currentCursor.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));

            // -----
            //Timer Panel
            View timerPanel = layoutInflater.inflate(R.layout.dsi_panel_timer, null);
            // Types 13 and 20 show time and interval per timer and add the mode line only when the
            // working-mode text is not blank after trimming.
            if (typeInd == 13 || typeInd == 20) {
                // micro case
                ((TextView) timerPanel.findViewById(R.id.dsi_content_t1)).setText("T1 " + currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("interval_1")));
                // show working mode if exists
                String t1wmtxt = currentCursor.getString(currentCursor.getColumnIndex("workingmode_1")).trim();
                if (t1wmtxt.isEmpty()) {
                    timerPanel.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                } else {
                    ((TextView) timerPanel.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode) + ": " +
                            currentCursor.getString(currentCursor.getColumnIndex("workingmode_1")));
                }

                ((TextView) timerPanel.findViewById(R.id.dsi_content_t2)).setText("T2 " + currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("interval_2")));
                // show working mode if exists
                String t2wmtxt = currentCursor.getString(currentCursor.getColumnIndex("workingmode_2")).trim();
                if (t2wmtxt.isEmpty()) {
                    timerPanel.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                } else {
                    ((TextView) timerPanel.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode) + ": " +
                            currentCursor.getString(currentCursor.getColumnIndex("workingmode_2")));
                }


            } else {
                // hide mode views
                timerPanel.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                // The other types show date, time and interval and hide the mode lines and extra
                // icons that only the micro view uses.
                timerPanel.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                timerPanel.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                timerPanel.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
                ((TextView) timerPanel.findViewById(R.id.dsi_content_t1)).setText("T1 " + currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("interval_1")));

                ((TextView) timerPanel.findViewById(R.id.dsi_content_t2)).setText("T2 " + currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22")) + " " +
                        currentCursor.getString(currentCursor.getColumnIndex("interval_2")));
            }

            // -----
            //LOC Panel
            View locPanel = layoutInflater.inflate(R.layout.dsi_panel_loc, null);
            // Trims the address and drops one trailing comma, so "a, b," becomes "a, b".
            String dspLoc = currentCursor.getString(currentCursor.getColumnIndex("place")).trim();
            if (dspLoc.endsWith(",")) {
                dspLoc = dspLoc.substring(0, dspLoc.length() - 1);
            }
            ((TextView) locPanel.findViewById(R.id.dsi_content_loc)).setText(dspLoc);
            // An unchanging copy is needed because dspLoc is reassigned above and the listener can
            // only capture an effectively final local.
            String finalDspLoc = dspLoc;
            ((ImageButton) locPanel.findViewById(R.id.dsi_content_copyloc)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the trimmed address as plain text under the label "Location" and
                    // confirms with a short toast.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", finalDspLoc);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });
            // -----
            // uplink status panel
            View uplinkView = layoutInflater.inflate(R.layout.dsi_uplink_state, null);

            ((TextView) uplinkView.findViewById(R.id.dsi_uplink_curstate)).setText(currentCursor.getString(currentCursor.getColumnIndex("ontext")));

            ((TextView) uplinkView.findViewById(R.id.dsi_uplink_toff)).setText(currentCursor.getString(currentCursor.getColumnIndex("timeoff")));
            // _on "1" gives green. _on "0" gives red when off_30days is "1" and yellow otherwise.
            // Any other _on value keeps the layout's image.
            String on = currentCursor.getString(currentCursor.getColumnIndex("_on"));
            String off30 = currentCursor.getString(currentCursor.getColumnIndex("off_30days"));
            if (on.equals("1")) {
                ((ImageView) uplinkView.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.green32);
            } else {
                if (on.equals("0")) {
                    if (off30.equals("1")) {
                        ((ImageView) uplinkView.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.red32);
                    } else {
                        ((ImageView) uplinkView.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.yellow32);
                    }
                }

            }
            // -----
            //Add all panels to parent view
            ll.addView(uplinkView);
            // Panels are added in a fixed top-to-bottom order after the uplink panel: name, GSM,
            // GPS, power, then the optional input/output panel, sensors, timers and location.
            ll.addView(nameView);
            ll.addView(gsmView);
            ll.addView(gpsView);
            ll.addView(powView);
            // inoutView stays null for the second group, so this guard must match the one that
            // inflated it.
            if (typeInd == 13 || typeInd == 20) {
                ll.addView(inoutView); // only for micro
            }
            ll.addView(sensView);

            ll.addView(timerPanel);
            ll.addView(locPanel);
            // close cursor
            if (typeInd == 13 || typeInd == 20) {
                // Closed only when it was opened, for types 13 and 20. The type-name cursor opened
                // above is not closed here.
                microCursor.close();
            }

            // For the second group, the daily statistics section stays visible only on versions
            // "8.2" and "8.4"; every other version text hides the title, the date row and three
            // stat rows.
            if (typeInd == 14 || typeInd == 17 || typeInd == 21 || typeInd == 22 || typeInd == 23
                    || typeInd == 24 || typeInd == 26) {
                // hide daily view
                if (!(currentCursor.getString(currentCursor.getColumnIndex("version")).equals("8.2")) &&
                        !(currentCursor.getString(currentCursor.getColumnIndex("version")).equals("8.4"))) {
                    findViewById(R.id.newds_daily).setVisibility(View.GONE);
                    findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll17).setVisibility(View.GONE);

                }
            }

        } else {

            // Older layout: a fixed set of views is filled directly from the row's columns, with
            // no inflation.
            TextView timeOffView = (TextView) findViewById(R.id.newds_timeoff);
            ImageView onImageView = (ImageView) findViewById(R.id.newds_onimj);
            TextView gsmView = (TextView) findViewById(R.id.newds_gsm);
            TextView satView = (TextView) findViewById(R.id.newds_sat);
            TextView ipwrVlew = (TextView) findViewById(R.id.newds_ipwr);
            TextView ipwrMaxVlew = (TextView) findViewById(R.id.newds_ipwr_max);
            TextView epwrVlew = (TextView) findViewById(R.id.newds_epwr);
            TextView vView = (TextView) findViewById(R.id.newds_v);
            TextView tmpView = (TextView) findViewById(R.id.newds_tmp);
            TextView lngView = (TextView) findViewById(R.id.newds_geo);
            TextView tscrdView = (TextView) findViewById(R.id.newds_tscrd);
            TextView panicView = (TextView) findViewById(R.id.newds_panic);
            TextView alarmView = (TextView) findViewById(R.id.newds_alarm);
            TextView t1View = (TextView) findViewById(R.id.newds_t1);
            TextView t2View = (TextView) findViewById(R.id.newds_t2);
            TextView geo2View = (TextView) findViewById(R.id.newds_geo2);
            TextView setView = (TextView) findViewById(R.id.newds_settings);

            errorField.setText(currentCursor.getString(currentCursor.getColumnIndex("ontext")));

            timeOffView.setText(currentCursor.getString(currentCursor.getColumnIndex("timeoff")));
            String on = currentCursor.getString(currentCursor.getColumnIndex("_on"));
            String off30 = currentCursor.getString(currentCursor.getColumnIndex("off_30days"));
            // Same status-light rule as the uplink panel: "1" is green, "0" gives red or yellow by
            // off_30days, and anything else leaves the layout image.
            if (on.equals("1")) {
                onImageView.setImageResource(R.drawable.green32);
            } else {
                if (on.equals("0")) {
                    if (off30.equals("1")) {
                        onImageView.setImageResource(R.drawable.red32);
                    } else {
                        onImageView.setImageResource(R.drawable.yellow32);
                    }
                }

            }
            gsmView.setText(currentCursor.getString(currentCursor.getColumnIndex("gsm")));
            satView.setText(currentCursor.getString(currentCursor.getColumnIndex("sat")));
            // A voltage of "0" shows the "absent" text. Otherwise the spent capacity is appended
            // only when batmah is not "0", for example "V / mAh" style text.
            if (currentCursor.getString(currentCursor.getColumnIndex("ipwr")).equals("0")) {
                ipwrVlew.setText(getString(R.string.absent));
            } else {
                if (!currentCursor.getString(currentCursor.getColumnIndex("batmah")).equals("0")) {
                    ipwrVlew.setText(currentCursor.getString(currentCursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " +
                            currentCursor.getString(currentCursor.getColumnIndex("batmah")) + " " + getString(R.string.mah));
                } else {
                    ipwrVlew.setText(currentCursor.getString(currentCursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
                }
            }
            ipwrMaxVlew.setVisibility(View.GONE);
            // Types 12, 16 and 18 show a maximum-capacity hint formatted with "1100", "2200" and
            // "3500" respectively. Type 19 hides the voltage row. Other types keep the hint
            // hidden.
            switch (currentCursor.getInt(currentCursor.getColumnIndex("type"))) {
                case 12:
                    ipwrMaxVlew.setVisibility(View.VISIBLE);
                    ipwrMaxVlew.setText(String.format(getString(R.string.newds_ipwr_max_hint), "1100"));
                    break;
                case 16:
                    ipwrMaxVlew.setVisibility(View.VISIBLE);
                    ipwrMaxVlew.setText(String.format(getString(R.string.newds_ipwr_max_hint), "2200"));
                    break;
                case 18:
                    ipwrMaxVlew.setVisibility(View.VISIBLE);
                    ipwrMaxVlew.setText(String.format(getString(R.string.newds_ipwr_max_hint), "3500"));
                    break;
                case 19:
                    //hide ipwr info
                    findViewById(R.id.newds_ipwr_lay).setVisibility(View.GONE);
                    break;
            }
            epwrVlew.setText(currentCursor.getString(currentCursor.getColumnIndex("epwr")));
            vView.setText(currentCursor.getString(currentCursor.getColumnIndex("v")));
            tmpView.setText(currentCursor.getString(currentCursor.getColumnIndex("tmp")) + " " + getString(R.string.cels));
            lngView.setText(currentCursor.getString(currentCursor.getColumnIndex("lng")) + "  " + currentCursor.getString(currentCursor.getColumnIndex("lat")));
            tscrdView.setText(currentCursor.getString(currentCursor.getColumnIndex("tscrd")));
            panicView.setText(currentCursor.getString(currentCursor.getColumnIndex("panic")));
            alarmView.setText(currentCursor.getString(currentCursor.getColumnIndex("alarm")));


            String t1time;
            String text1;
            // Timer 1 text follows a chain of rules. The placeholder date shows no-data. Mode "F"
            // shows the interval form. Type 12 always shows the full date form. Other types
            // compare the stored time with now, showing the interval form once it has passed and
            // the date form while it is ahead. Unparsable dates fall back to the date form.
            if (currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")).equals("01.01.1970")) {
                t1time = getString(R.string.nodata);
                t1View.setText(t1time);
            } else {

                // For example, mode "F" with interval "10m" shows the interval label, then ", 10m,
                // F", regardless of the stored date.
                if (currentCursor.getString(currentCursor.getColumnIndex("workingmode_1")).equals("F")) {
                    t1time = getString(R.string.interval) + " " + currentCursor.getString(currentCursor.getColumnIndex("interval_1")) + ", " +
                            currentCursor.getString(currentCursor.getColumnIndex("workingmode_1"));
                    t1View.setText(t1time);
                } else {
                    if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 12) {
                        text1 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")) + " " +
                                currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12"));
                        t1time = text1 + ", " +
                                currentCursor.getString(currentCursor.getColumnIndex("interval_1"));
                        t1time = t1time + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_1"));
                        t1View.setText(t1time);
                    } else {
                        // The pattern pairs the "dd.MM.yyyy" date column with the "HH:mm" time
                        // column and parses in the device's default time zone, not the profile
                        // zone.
                        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        try {

                            Date t1date = (Date) formatter.parse(currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")) + " " +
                                    currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12")));
                            Date currtime = new Date();
                            // Once the start time is in the past, only the interval and mode are
                            // shown. A future start keeps the full date.
                            if (currtime.after(t1date)) {
                                t1time = getString(R.string.interval) + " " + currentCursor.getString(currentCursor.getColumnIndex("interval_1")) + ", " +
                                        currentCursor.getString(currentCursor.getColumnIndex("workingmode_1"));
                                t1View.setText(t1time);
                            }
                            else {
                                text1 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")) + " " +
                                        currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12"));
                                t1time = text1 + ", " + currentCursor.getString(currentCursor.getColumnIndex("interval_1")) + ", " +
                                        currentCursor.getString(currentCursor.getColumnIndex("workingmode_1"));
                                t1View.setText(t1time);
                            };
                        } catch (ParseException pe) {

                            // Text that does not parse is shown raw in the full date form.
                            text1 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_11")) + " " +
                                    currentCursor.getString(currentCursor.getColumnIndex("alarmdate_12"));
                            t1time = text1 + ", " +
                                    currentCursor.getString(currentCursor.getColumnIndex("interval_1"));
                            t1time = t1time + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_1"));
                            t1View.setText(t1time);
                        }


                    }
                }

            }
            String t2time;
            String text2;
            // Timer 2 repeats the timer 1 rules using the alarmdate_21, alarmdate_22, interval_2
            // and workingmode_2 columns.
            if (currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")).equals("01.01.1970")) {
                t2time = getString(R.string.nodata);
                t2View.setText(t2time);
            } else {

                if (currentCursor.getString(currentCursor.getColumnIndex("workingmode_2")).equals("F")) {
                    t2time = getString(R.string.interval) + " " + currentCursor.getString(currentCursor.getColumnIndex("interval_2")) + ", " +
                            currentCursor.getString(currentCursor.getColumnIndex("workingmode_2"));
                    t2View.setText(t2time);
                } else {
                    if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 12) {
                        text2 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")) + " " +
                                currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22"));
                        t2time = text2 + ", " +
                                currentCursor.getString(currentCursor.getColumnIndex("interval_2"));
                        t2time = t2time + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_2"));
                        t2View.setText(t2time);
                    } else {

                        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        try {
                            Date t2date = (Date) formatter.parse(currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")) + " " +
                                    currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22")));
                            Date currtime = new Date();
                            if (currtime.after(t2date)) {
                                t2time = getString(R.string.interval) + " " + currentCursor.getString(currentCursor.getColumnIndex("interval_2")) + ", " +
                                        currentCursor.getString(currentCursor.getColumnIndex("workingmode_2"));
                                t2View.setText(t2time);
                            }
                            else {
                                text2 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")) + " " +
                                        currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22"));
                                t2time = text2 + ", " +
                                        currentCursor.getString(currentCursor.getColumnIndex("interval_2"));
                                t2time = t2time + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_2"));
                                t2View.setText(t2time);


                            };
                        } catch (ParseException pe) {
                            //not date
                            text2 = currentCursor.getString(currentCursor.getColumnIndex("alarmdate_21")) + " " +
                                    currentCursor.getString(currentCursor.getColumnIndex("alarmdate_22"));
                            t2time = text2 + ", " +
                                    currentCursor.getString(currentCursor.getColumnIndex("interval_2"));
                            t2time = t2time + ", " + currentCursor.getString(currentCursor.getColumnIndex("workingmode_2"));
                            t2View.setText(t2time);
                        }


                    }
                }

            }

            String rawplace = currentCursor.getString(currentCursor.getColumnIndex("place")).trim();
            // Same trailing-comma trim as the location panel.
            rawplace = rawplace.endsWith(",") ? rawplace.substring(0, rawplace.length() - 1) : rawplace;
            geo2View.setText(rawplace);
            setView.setText(currentCursor.getString(currentCursor.getColumnIndex("alwayson")));
            // "1" in device_limit_edit hides the overflow button; other values leave it as it is.
            if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                // hide overflow menu
                ((ImageButton) findViewById(R.id.newsd_overflow)).setVisibility(View.GONE);
            }
            // Type 12 has no external-power alarm block or alarm block in this layout.
            if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 12) {
                // hide extpwr alarm block
                View uv = (LinearLayout) findViewById(R.id.newds_extpwr_lay);
                uv.setVisibility(View.GONE);
                // hide alarm block
                uv = (LinearLayout) findViewById(R.id.newds_alarmb_lay);
                uv.setVisibility(View.GONE);


            }

            ((LinearLayout) findViewById(R.id.newds_simbal_lay)).setVisibility(View.VISIBLE);
            TextView simbalTv = (TextView) findViewById(R.id.newds_simbal);
            TextView simbalTsTv = (TextView) findViewById(R.id.nds_simbalts);

            // Types 12 and 18 can show two balances. With limited editing ("1"), only the pack
            // balance is shown, or no-data with the timestamp hidden. With "0", textinfo is shown
            // alone or as "textinfo / textinfopak" when a pack balance exists.
            if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 12 ||
                    currentCursor.getInt(currentCursor.getColumnIndex("type")) == 18) {
                if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    if (!currentCursor.getString(currentCursor.getColumnIndex("textinfopak")).equals("")) {
                        // show pak balance
                        simbalTv.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfopak")));
                    } else {
                        simbalTv.setText(getString(R.string.nodata));
                        simbalTsTv.setVisibility(View.GONE);
                    }
                } else {
                    if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        if (currentCursor.getString(currentCursor.getColumnIndex("textinfopak")).equals("")) {
                            // show main balance
                            simbalTv.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfo")));
                        } else {
                            // show both
                            simbalTv.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfo")) + " / " + currentCursor.getString(currentCursor.getColumnIndex("textinfopak")));
                        }

                    }
                }
            } else {
                //all other devices
                if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    // Other types show no-data and hide the timestamp when editing is limited, and
                    // show textinfo when it is "0".
                    simbalTv.setText(getString(R.string.nodata));
                    simbalTsTv.setVisibility(View.GONE);
                } else {
                    if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        simbalTv.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfo")));
                    }
                }
            }


            // The same placeholder test used elsewhere hides the balance timestamp.
            if (currentCursor.getString(currentCursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                    currentCursor.getString(currentCursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                simbalTsTv.setVisibility(View.GONE);
            } else {
                simbalTsTv.setText(currentCursor.getString(currentCursor.getColumnIndex("textinfots")));
            }


        }

        // These shared daily fields are filled for every type after either layout branch.
        mileageView.setText(currentCursor.getString(currentCursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        avgspView.setText(currentCursor.getString(currentCursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        maxspView.setText(currentCursor.getString(currentCursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));

        try {
            // movetime is in seconds and is split into hours, minutes and seconds. For example,
            // 3725 becomes 1 hour, 2 minutes and 5 seconds. Zero or a negative value shows "0"
            // hours.
            long sec = Long.parseLong(currentCursor.getString(currentCursor.getColumnIndex("movetime")));
            if (sec > 0) {
                timeMoveView.setText(String.valueOf(sec / 3600) + " " + getString(R.string.hours) + " " + String.valueOf((sec % 3600) / 60) + " " + getString(R.string.mins) + " " + String.valueOf(sec % 60) + " " + getString(R.string.sec));
            } else {
                timeMoveView.setText("0 " + getString(R.string.hours));
            }

        } catch (Exception e) {
            // Non-numeric movetime text is shown unchanged.
            timeMoveView.setText(currentCursor.getString(currentCursor.getColumnIndex("movetime")));
        }

        fuelView.setText(currentCursor.getString(currentCursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));


    }


    /**
     * Chooses the map screen from the map_source preference: "yandex" opens NewYMactivity and
     * "osm" opens OSMMapActivity. It starts the screen only when both coordinates look usable. sid
     * travels as an int here. Any exception is logged and nothing opens.
     */
    public void openMap() {
        Intent intent;
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The default source comes from a string resource, so a fresh install follows whatever
        // default_map_source holds.
        if (prefs.getString("map_source", getString(R.string.default_map_source)).equals("yandex")) {
            intent = new Intent(appContext, NewYMactivity.class);
        } else {
            if (prefs.getString("map_source", getString(R.string.default_map_source)).equals("osm")) {
                intent = new Intent(appContext, OSMMapActivity.class);
            } else {
                intent = null;
            }
        }


        try {
            if (currentCursor.moveToFirst()) {
                intent.putExtra("sid", currentCursor.getInt(currentCursor.getColumnIndex("sid")));
                intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));

                // Each coordinate must not be exactly "0" and must contain a digit. For example,
                // "0" or a dash fails and shows the bad-coordinates toast, while "0.0" passes.
                if (!currentCursor.getString(currentCursor.getColumnIndex("lat")).equals("0") &&
                        currentCursor.getString(currentCursor.getColumnIndex("lat")).matches(".*\\d+.*") &&
                        !currentCursor.getString(currentCursor.getColumnIndex("lng")).equals("0") &&
                        currentCursor.getString(currentCursor.getColumnIndex("lng")).matches(".*\\d+.*")) {


                    startActivity(intent);
                } else {
                    Toast.makeText(appContext, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.d("statlistact", "stats try gotoCommand with:" + e.toString());
        }
    }

    /**
     * Back always goes to NewSolteTixActivity and finishes this screen instead of returning to
     * whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(appContext, NewSolteTixActivity.class);
        startActivity(intent);
        finish();
        return;
    }

    /**
     * Startup order matters here. The locale is applied before setContentView so the layout
     * inflates in the chosen language. The static fields are set before the date listeners that
     * read them. The device row is loaded before the ticker and handler start. The first refresh
     * is posted right away through uiHandler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 35 and later, each insets pass adds a black view as tall as the status bar to the
        // content root.
        if (Build.VERSION.SDK_INT >= 35)
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets)
                    -> {
                //get the status bar height in pixels
                Insets systemBarInset = insets.getInsets(WindowInsets.Type.statusBars());
                int statusBarHeight = systemBarInset.top;

                //create a view as large as the status bar, so that we can apply the required styling
                View statusBarView = new View(getWindow().getContext());
                statusBarView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        statusBarHeight));

                //you can now simply apply any styles to it
                statusBarView.setBackgroundColor(getColor(android.R.color.black));
                //and then, finally, add it to the root view
                ((ViewGroup) v).addView(statusBarView);
                return insets;
            });
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        // The language preference stores an index into locale_list. When it is unset, the index
        // comes from LocaleIndexHelper for the system language.
        Locale currentLocale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language",
                new LocaleIndexHelper(this).localeIndex(config.locale.getLanguage()))]);

        config.locale = currentLocale;

        // Updating the configuration before setContentView lets the inflated strings and layouts
        // use the chosen locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
        setContentView(R.layout.newdevstats);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logEvent("stat oncreate begin");
        // The static context is set here, after the preference reads above. Everything that uses
        // appContext runs after this line.
        appContext = this;
        apiKey = sharedPref.getString("api_key", "");
        userPwd = sharedPref.getString("user_pwd", "");
        serverUrl = sharedPref.getString("server", getString(R.string.newhost));
        userTimeZone = sharedPref.getString("user_tz", "+03:00");
        apiUrl = serverUrl.replace("/v1/", "/v1.3/");

        // Seeds the last-seen notice id from SessionHelper; deliver compares new notice ids
        // against SessionHelper.
        notificationId = SessionHelper.getLastNotificationId();
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit() writes synchronously, so the flag is stored before this method continues.
        editor.putBoolean("one_device_enable", false);
        editor.commit();
        // Registers this activity as DataUpdater's result listener; deliver receives every refresh
        // outcome.
        dataUpdater = DataUpdater.getInstance(AppExecutors.getInstance(), getApplicationContext(), this);
        busy = false;
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setCancelable(false);


        // Drops the colon from userTimeZone, so "+03:00" becomes "+0300" and the zone id
        // "GMT+0300", which formats today's date in the profile's offset.
        String currentTimeZone = (userTimeZone.substring(0, 3)) + (userTimeZone.substring(4, 6));
        TimeZone profileTimeZone;

        profileTimeZone = TimeZone.getTimeZone("GMT" + currentTimeZone);

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'");
        DateFormat formatter2 = new SimpleDateFormat("dd.MM.yyyy");
        formatter.setTimeZone(profileTimeZone);
        formatter2.setTimeZone(profileTimeZone);
        Log.d("statlistact", "profile timezone str " + currentTimeZone);
        // The day range starts as today in the profile zone. formatter already ends with "T", so
        // only the clock part and offset are appended.
        dayFrom = formatter.format(new Date()) + "00:00:00" + userTimeZone;
        dayTo = formatter.format(new Date()) + "23:59:59" + userTimeZone;

        final Button dateButton1 = (Button) findViewById(R.id.newds_dayly_datepick);
        String curdate = formatter2.format(new Date());
        // dd.MM.yyyy is exactly 10 characters, so the substring keeps the full date.
        dateButton1.setText(curdate.substring(0, 10));


        dateButton = (Button) findViewById(R.id.newds_dayly_datepick);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker reads the current button text for its initial date and writes the new
                // range back to the static fields.
                DatePickerFragment dialog = new DatePickerFragment();
                dialog.show(NewDeviceStatesActivity.this.getSupportFragmentManager(), "datePicker1");
            }
        });
        TextView dlView = (TextView) findViewById(R.id.newds_daily);
        String ttxt = getString(R.string.devstat_dayly_title) + " " + getString(R.string.today);
        dlView.setText(ttxt);
        dateLabel = (TextView) findViewById(R.id.newds_daily);


        nextDayButton = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        // Starts disabled because the initial day is today.
        nextDayButton.setEnabled(false);
        //previous date button
        ImageButton pdb = (ImageButton) findViewById(R.id.newds_dayly_prevdate);
        // Steps the selected day back by one. It parses the button text, updates the button,
        // dayFrom and dayTo, enables the next button, drops the "today" suffix from the label and
        // posts a refresh. The date is shifted in the device's default zone.
        pdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat ouput = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat pickerFormat = new SimpleDateFormat("dd.MM.yyyy");
                String f_str;
                f_str = getString(R.string.devstat_dayly_title);
                try {
                    ImageButton nextbtn = ((ImageButton) findViewById(R.id.newds_dayly_nextdate));
                    nextbtn.setEnabled(true);
                    dateLabel.setText(f_str);
                    String currStr = dateButton.getText().toString();
                    // A button text that does not parse is only logged, and the range stays
                    // unchanged.
                    Date d = pickerFormat.parse(currStr);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(d);
                    calendar.add(Calendar.DATE, -1);
                    dateButton.setText(pickerFormat.format(calendar.getTime()));

                    dayFrom = ouput.format(calendar.getTime()) + "T00:00:00" + userTimeZone;
                    dayTo = ouput.format(calendar.getTime()) + "T23:59:59" + userTimeZone;

                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.show();
                    // what=7 is just one of the values the handler treats the same; any message
                    // triggers a refresh for the new range.
                    uiHandler.sendEmptyMessage(7);


                } catch (ParseException pe) {
                    Log.d("statlistact", "date parse exeption:" + pe.toString());
                }
            }
        });
        //next date button
        ImageButton ndb = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        // Steps forward one day. When the new day equals today in the profile zone, it restores
        // the "today" label and disables itself again, so the range never moves past today.
        ndb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat ouput = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
                // Only the "today" formatter uses the profile zone; the selected day is formatted
                // in the device's default zone.
                input.setTimeZone(profileTimeZone);
                SimpleDateFormat pickerFormat = new SimpleDateFormat("dd.MM.yyyy");

                String f_str;
                f_str = getString(R.string.devstat_dayly_title);

                try {
                    dateLabel.setText(f_str);
                    String currStr = dateButton.getText().toString();
                    Date d = pickerFormat.parse(currStr);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(d);
                    calendar.add(Calendar.DATE, 1);
                    dateButton.setText(pickerFormat.format(calendar.getTime()));

                    dayFrom = ouput.format(calendar.getTime()) + "T00:00:00" + userTimeZone;
                    dayTo = ouput.format(calendar.getTime()) + "T23:59:59" + userTimeZone;
                    String currDate = ouput.format(calendar.getTime());
                    String todayStr = input.format(new Date());
                    // Compares yyyy-MM-dd strings, so only the calendar day matters.
                    if (currDate.equals(todayStr)) {
                        f_str = getString(R.string.devstat_dayly_title);
                        f_str = f_str + " " + getString(R.string.today);
                        dateLabel.setText(f_str);
                        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                    }

                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.show();
                    uiHandler.sendEmptyMessage(7);


                } catch (ParseException pe) {
                    Log.d("statlistact", "date parse exeption:" + pe.toString());
                }
            }
        });


        Intent intent = getIntent();
        deviceId = intent.getStringExtra("id");
        // An empty id skips loading, leaving the layout unfilled and currentCursor null. A missing
        // extra returns null and fails on equals.
        if (!deviceId.equals("")) {

            dbHelper = new DeviceDatabase(this);
            String statSelection = "_id = " + deviceId;
            // _id is concatenated into the selection text rather than bound as an argument.
            currentCursor = dbHelper.database.query("newdevstats", null, statSelection, null, null, null, null);
            if (currentCursor.moveToFirst()) {
                // all elements
                ActionBar actionbar = getSupportActionBar();
                actionbar.setTitle(currentCursor.getString(currentCursor.getColumnIndex("name")));
                // The server id is taken here, before fillViews, because fillViews uses it to find
                // the companion micro row.
                serverDeviceId = currentCursor.getInt(currentCursor.getColumnIndex("sid"));
                fillViews(currentCursor);


            } else {
                // When the row is gone, the user returns to the device list.
                Log.d("statlistact", "no record, goto main");
                Intent intent1 = new Intent(appContext, NewSolteTixActivity.class);
                startActivity(intent1);
                finish();
            }
            logEvent("stat fill views");
        }

        // Gesture detection
        View scrollView = (ScrollView) findViewById(R.id.newds_scroll);
        gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener());
        // Returning false lets the ScrollView keep handling the same touches, so scrolling still
        // works while the detector watches for flings.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });


        timerRunning = true;
        // Counts whole seconds and posts what=3 each time the count reaches upd_interval, then
        // restarts from zero. For example, with an interval of 30 it fires about every 30 seconds.
        // Because the count starts at 0 and is checked before the sleep, a positive interval first
        // fires after a full interval.
        timerThread = new Thread(new Runnable() {
            public void run() {
                int i = 0;
                int interval = sharedPref.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                try {
                    while (timerRunning) {
                        if (timerRunning && (i == interval)) {
                            Log.d("statlistact", "inside timer:" + timerThread.getName());
                            logEvent("stat inside timer:" + timerThread.getName());
                            uiHandler.sendEmptyMessage(3);
                            i = 0;
                        }
                        TimeUnit.SECONDS.sleep(1);
                        i++;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("statlistact", "exit timer:" + timerThread.getName());
                logEvent("stat exit timer:" + timerThread.getName());
            }
        });
        timerThread.start();
        Log.d("statlistact", "start timer:" + timerThread.getName());
        logEvent("stat start timer:" + timerThread.getName());

        // Every message, whatever its what value, starts a DataUpdater request for serverDeviceId
        // over the current dayFrom/dayTo. The answer arrives through deliver.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                logEvent("dev start handler " + msg.toString());
                dataUpdater.startSidRequest(serverDeviceId, dayFrom, dayTo, true);
            }
        };
        // Posted immediately so the screen refreshes from the server as soon as it opens.
        uiHandler.sendEmptyMessage(11);


        // Opens the track screen for the selected day. It splits dayFrom and dayTo at "T", so a
        // value like yyyy-MM-ddT00:00:00+03:00 gives just the date part. The times are fixed to
        // the whole day.
        findViewById(R.id.newds_ll19).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, NewTrackActivity.class);
                intent.putExtra("name", currentCursor.getString(currentCursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(currentCursor.getInt(currentCursor.getColumnIndex("_id"))));
                intent.putExtra("lat", currentCursor.getString(currentCursor.getColumnIndex("lat")));
                intent.putExtra("lng", currentCursor.getString(currentCursor.getColumnIndex("lng")));
                intent.putExtra("imei", currentCursor.getString(currentCursor.getColumnIndex("imei")));
                intent.putExtra("fortrack", true);
                String[] part = dayFrom.split("T");
                String[] partto = dayTo.split("T");
                intent.putExtra("fdate", part[0]);
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", partto[0]);
                intent.putExtra("ttime", "23:59:59");
                startActivity(intent);
                finish();


            }
        });

    }


    /**
     * Inflates the screen's menu; every item is handled by onOptionsItemSelected as a back action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.newdevstats_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Stops the ticker, dismisses the shared dialog, and closes the cursor and database only if
     * they are still open, so it is safe after a failed or partial onCreate.
     */
    @Override
    public void onDestroy() {
        timerRunning = false;
        Log.d("statlistact", "stat destroy");
        if (progressDialog != null) progressDialog.dismiss();
        if (currentCursor != null && !currentCursor.isClosed()) {
            currentCursor.close();
        }
        if (dbHelper != null && dbHelper.database.isOpen()) {
            dbHelper.close();
        }
        logEvent("stat ondestroy");
        super.onDestroy();
    }

    /**
     * Every menu item, including the toolbar's up arrow, behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        onBackPressed();
        return true;
    }


    /**
     * Restarts the ticker only if the old thread has already exited. If onStop and onResume happen
     * within the same second, the old thread sees timerRunning true again and keeps running. It
     * then re-queries and refills the views, which also happens right after onCreate.
     */
    @Override
    public void onResume() {
        Log.d("statlistact", "stat resume");
        super.onResume();
        logEvent("stat onresume");
        timerRunning = true;
        if (!timerThread.isAlive()) {//check the thread state
            timerThread = new Thread(new Runnable() {
                public void run() {
                    int i = 0;
                    SharedPreferences prefs = appContext.getSharedPreferences(
                            getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    int interval = prefs.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                    try {
                        while (timerRunning) {
                            if (timerRunning) {
                                if (i == interval) {
                                    Log.d("statlistact", "inside timer:" + timerThread.getName());
                                    logEvent("stat inside timer:" + timerThread.getName());
                                    uiHandler.sendEmptyMessage(3);
                                    i = 0;
                                }
                            }
                            TimeUnit.SECONDS.sleep(1);
                            i++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("statlistact", "exit timer:" + timerThread.getName());
                    logEvent("stat exit timer:" + timerThread.getName());
                }
            });
            timerThread.start();
            logEvent("dev restart timer " + timerThread.getName());
            // A restarted ticker is paired with an immediate refresh, so returning to the screen
            // does not wait a full interval.
            uiHandler.sendEmptyMessage(5);

        }

        // requery reloads the same selection, so changes written by DataUpdater appear without a
        // new query.
        if (currentCursor != null && !currentCursor.isClosed()) {
            currentCursor.requery();
            if (currentCursor.moveToFirst()) {
                fillViews(currentCursor);
            }
        }

    }


    @Override
    public void onStop() {
        Log.d("statlistact", "stop stat");
        // Clearing the flag lets the ticker thread leave its loop within about a second.
        timerRunning = false;
        logEvent("stat onstop");
        super.onStop();
    }



    /**
     * Reports a notice id that the user chose to hide. Nothing is sent when there is no connected
     * network, and there is no toast for that case.
     */
    public void sendNoShowNotice(long ntid) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) // if there is connection
        {
            String encodedUrl = serverUrl + "user/notify_noshow?";
            try {
                // Only the password is URL-encoded; the API key and the id are appended as they
                // are.
                encodedUrl = encodedUrl + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("statlistact", e.toString());
            }
            encodedUrl = encodedUrl + "&id=" + String.valueOf(ntid);
            Log.d("statlistact", "notify_noshow request id=" + String.valueOf(ntid));
            // The task shows the wait dialog in onPreExecute and dismisses it in onPostExecute;
            // the server's answer is not shown to the user.
            new NoShowNoticeTask().execute(new String[]{encodedUrl});

        }
    }


    /**
     * Callback from DataUpdater. It dismisses the wait dialog and may show a one-time upgrade
     * warning. On "ok" it shows any new notice and re-renders the row. Otherwise it handles
     * "no_devices", "auth error" and "monitoring error". "requery" and unlisted results change
     * nothing.
     */
    @Override
    public void deliver(Intent intent) {
        if (progressDialog != null) progressDialog.dismiss();
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String result = intent.getStringExtra("result");
        Log.d("statlistact", "dataservice result: " + result);
        updWarningA = intent.getBooleanExtra("updwarning_a", false);
        updWarningB = intent.getBooleanExtra("updwarning_b", false);
        // The warning appears at most once per install: the onetimeupgradewarning preference is
        // set before the dialog is shown.
        if ((updWarningA || updWarningB) && !sharedPref.getBoolean("onetimeupgradewarning", false)) {
            editor.putBoolean("onetimeupgradewarning", true).apply();
            final String packageName = getPackageName();
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            if (updWarningA) {
                builder.setMessage(R.string.login_upd_warning_a);
            }
            // When both flags are set, the second setMessage replaces the first, so the B text
            // wins and the dialog gets a cancel button. With only A, the dialog has just OK.
            if (updWarningB) {
                builder.setMessage(R.string.login_upd_warning_b);
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            // OK tries the market: scheme first and falls back to the web store page if no app
            // handles it. In both cases this activity finishes.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    finish();
                }
            });
            updWarningA = false;
            updWarningB = false;
            builder.show();
        }
        if (result.equals("ok")) {
            // A notice is shown only when its text is non-empty and its id is non-negative and
            // differs from the last id stored in SessionHelper. The id is stored before the dialog
            // opens, so each notice appears once.
            notificationId = intent.getLongExtra("notification_id", -1L);
            notificationText = intent.getStringExtra("notification_new");
            if (!notificationText.isEmpty()) {
                long ntid = notificationId;
                if (ntid >= 0 && ntid != SessionHelper.getLastNotificationId()) {
                    SessionHelper.setLastNotificationId(notificationId);
                    showNoticeDialog(notificationText, notificationId);
                }
            }
            try {
                // A successful refresh re-renders from the re-queried row. If the row has
                // vanished, the user is sent back to the list. Exceptions are passed to logEvent
                // and swallowed.
                if (!currentCursor.isClosed()) {
                    currentCursor.requery();
                    if (currentCursor.moveToFirst()) {
                        fillViews(currentCursor);
                        return;
                    }
                    Log.d("statlistact", "no record, goto main");
                    startActivity(new Intent(appContext, NewSolteTixActivity.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                logEvent("try fill after db write with " + e.toString());
            }
        } else {
            // The server has no devices: every newdevstats row is deleted through a separate
            // helper and a dialog says so. The screen stays open on its old views.
            if (result.equals("no_devices")) {
                DeviceDatabase dbHelper3 = new DeviceDatabase(appContext);
                if (currentCursor.getCount() > 0) {
                    dbHelper3.database.delete("newdevstats", null, null);
                }
                dbHelper3.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(getString(R.string.newmain_nodevices));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return;
            }
            if (!result.equals("requery")) {
                if (result.equals("error.invalid url")) {
                    Log.d("statlistact", getString(R.string.error_conn_error));
                    return;
                }
                // An authentication failure shows a toast, clears the session and opens the login
                // screen.
                if (result.equals("auth error")) {
                    Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                    gotoLogin();
                    return;
                }
                if (result.equals("monitoring error")) {
                    Toast.makeText(appContext, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Clears the session before opening login, then finishes this activity through the static
     * context, which is this same activity.
     */
    public void gotoLogin() {
        SessionHelper.clearSession();
        Intent intent = new Intent(appContext, loginActivity.class);
        appContext.startActivity(intent);
        ((Activity) appContext).finish();
    }


    /**
     * Raw AsyncTask: the Object parameters are cast to String[] and String. It runs requestUrl off
     * the main thread and only dismisses the dialog afterwards.
     */
    public class NoShowNoticeTask extends AsyncTask {
        protected String sendNoticeRequest(String... urls) {
            String result;
            try {
                result = requestUrl(urls[0]);
            } catch (IOException e) {
                result = "error.invalid url";
                // An IOException from requestUrl is turned into the same error text. The dialog is
                // dismissed here on the worker thread before onPostExecute dismisses it again.
                progressDialog.dismiss();
            }
            return result;
        }

        protected void hideProgress(String result) {
            // The dialog is not touched once the activity is finishing.
            if (!isFinishing()) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendNoticeRequest((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            hideProgress((String) o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.show();
        }
    }


    /**
     * Date picker that works only through the outer activity's static fields. It reads the current
     * day from dateButton, and after a choice rewrites dateButton, dayFrom, dayTo, dateLabel and
     * nextDayButton before posting a refresh.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Splits the dd.MM.yyyy button text on dots. The month is converted to the picker's
            // zero-based form, so "05.03" becomes day 5 and month index 2.
            String currentDate = dateButton.getText().toString();
            final String delims = "[.]";
            final String[] tokens = currentDate.split(delims);
            int year = Integer.valueOf(tokens[2]);
            int month = Integer.valueOf(tokens[1]) - 1;
            int day = Integer.valueOf(tokens[0]);
            return new DatePickerDialog(requireActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Manual zero padding: day 5 becomes "05" and month index 8 becomes "09". Index 9
            // becomes "10" because the month test is on the zero-based value (< 9).
            dateButton.setText((String.format((day < 10) ? "0%d" : "%d",
                    day)) + "." + (String.format((month < 9) ? "0%d" : "%d",
                    month + 1)) + "." + (String.valueOf(year)));
            dayFrom = String.valueOf(year) + "-" + (String.format((month < 9) ? "0%d" : "%d",
                    month + 1)) + "-" + String.format((day < 10) ? "0%d" : "%d",
                    day) + "T00:00:00" + userTimeZone;
            dayTo = String.valueOf(year) + "-" + (String.format((month < 9) ? "0%d" : "%d",
                    month + 1)) + "-" + String.format((day < 10) ? "0%d" : "%d",
                    day) + "T23:59:59" + userTimeZone;
            // Same colon-dropping conversion of userTimeZone as in onCreate, needed to find today
            // in the profile zone.
            String currentTimeZone = userTimeZone.substring(0, 3) + userTimeZone.substring(4, 6);
            TimeZone profileTimeZone = TimeZone.getTimeZone("GMT" + currentTimeZone);
            SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd");
            output.setTimeZone(profileTimeZone);
            String curDate = output.format(new Date());
            // Choosing today disables the next button and adds the "today" suffix. Any other day,
            // including a future one from the picker, enables it.
            if (curDate.equals(String.valueOf(year) + "-" + (String.format((month < 9) ? "0%d" : "%d",
                    month + 1)) + "-" + String.format((day < 10) ? "0%d" : "%d",
                    day))) {
                String f_str = getString(R.string.devstat_dayly_title);
                f_str = f_str + " " + getString(R.string.today);
                dateLabel.setText(f_str);
                nextDayButton.setEnabled(false);
            } else {
                dateLabel.setText(getString(R.string.devstat_dayly_title));
                nextDayButton.setEnabled(true);
            }
            // Shows the wait dialog that deliver dismisses when the refresh for the new range
            // returns.
            progressDialog.setMessage(getString(R.string.nt_wait));
            progressDialog.show();
            uiHandler.sendEmptyMessage(7);
        }
    }

    /**
     * Shows a toast for a panel icon according to the view's String tag, such as "gsm_1o" or
     * "power_3". Each family check uses contains and then an exact equals, so an unknown tag in a
     * known family shows nothing. A tag that is not a String fails at the cast.
     */
    public void showHint(View v) {
        String tag = (String) v.getTag();
        if (tag.contains("gsm")) {
            if (tag.equals("gsm_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            } else {
                if (tag.equals("gsm_1o")) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
                } else {
                    if (tag.equals("gsm_2")) {
                        Toast.makeText(appContext, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
                    } else {
                        if (tag.equals("gsm_3")) {
                            Toast.makeText(appContext, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
                        } else {
                            if (tag.equals("gsm_4")) {
                                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
        if (tag.contains("gps")) {
            if (tag.equals("gps_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            } else {
                if (tag.equals("gps_2")) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
                } else {
                    if (tag.equals("gps_3")) {
                        Toast.makeText(appContext, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
                    } else {
                        if (tag.equals("gps_4")) {
                            Toast.makeText(appContext, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        if (tag.contains("power")) {
            if (tag.equals("power_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            } else {
                if (tag.equals("power_2")) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
                } else {
                    if (tag.equals("power_3")) {
                        Toast.makeText(appContext, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
                    } else {
                        if (tag.equals("power_4")) {
                            Toast.makeText(appContext, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        if (tag.contains("inout")) {
            if (tag.equals("inout_1")) {
                if (((TextView) findViewById(R.id.dsi_content_line1_pol)).getText().toString().trim().isEmpty()) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(appContext, getString(R.string.dsi_hint_inout1) + " " + getString(R.string.nc_custom_micro_config_polarity_hint) + ": " +
                                    ((TextView) findViewById(R.id.dsi_content_line1_pol)).getText().toString()
                            , Toast.LENGTH_LONG).show();

                }

            }
        }
        if (tag.contains("sens")) {
            if (tag.equals("sens_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            } else {
                if (tag.equals("sens_2")) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
                } else {
                    if (tag.equals("sens_3")) {
                        Toast.makeText(appContext, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        if (tag.contains("timer")) {
            if (tag.equals("timer_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            } else {
                if (tag.equals("timer_2")) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
                } else {
                    if (tag.equals("timer_3")) {
                        Toast.makeText(appContext, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        if (tag.contains("loc")) {
            if (tag.equals("loc_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
            } else {
                // nothing
            }
        }

    }


    /**
     * Asks the server to refresh one SIM balance. The view's Integer tag (1 or 2, set in
     * fillViews) becomes the sim parameter. A null view, a missing tag or a non-Integer tag gives
     * -1, and then no sim parameter is sent. When there is no connection, a toast is shown and
     * nothing is sent.
     */
    public void refreshSimBal(View v) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) // if there is connection
        {
            int simIdx = -1;
            if ((v == null) || (v.getTag() == null)) {

            } else {
                try {
                    // Unboxes the tag set by setTag(1) or setTag(2). Any other tag type throws and
                    // falls back to -1.
                    simIdx = (int) v.getTag();
                } catch (Exception e) {
                    simIdx = -1;
                }

            }


            String encodedUrl = serverUrl + "monitoring/sim_get_balance?";
            try {
                encodedUrl = encodedUrl + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8") +
                        "&server_device_id=" + String.valueOf(serverDeviceId);
                // Only a positive slot is sent, so -1 asks for the device's balance without naming
                // a slot.
                if (simIdx > 0) {
                    encodedUrl = encodedUrl + "&sim=" + String.valueOf(simIdx);
                }
            } catch (UnsupportedEncodingException e) {
                Log.d("statlistact", e.toString());
            }

            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.nt_wait));
                progressDialog.show();
            }

            // simIdx goes with the task so that showBalance can pick the slot's view when the
            // answer comes back.
            new SimBalanceTask(simIdx).execute(new String[]{encodedUrl});

        } else {
            // Toast of error
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Raw AsyncTask that POSTs the balance request and parses the JSON answer into its own fields.
     * showBalance then writes those fields into whichever balance view matches the device type and
     * slot.
     */
    public class SimBalanceTask extends AsyncTask {
        String message = "";
        String balance = "";
        String balancePack = "";
        String balanceTs = "";
        /**
         * Slot the request was made for, 1 or 2, or -1 when none was named.
         */
        int simSlot;

        public SimBalanceTask(int simSlot) {
            this.simSlot = simSlot;
        }

        /**
         * All parameters travel in the URL; the POST has no body. The method returns "OK" on
         * success, the server's code when it differs from 1001, the HTTP status as text for
         * non-200 answers, and "error.invalid url" for any exception, including JSON parsing
         * errors.
         */
        protected String requestBalance(String... url_mspwd) {
            boolean isSecure = false;
            InputStream is = null;
            String result = "error.invalid url";
            try {
                URL url = new URL(url_mspwd[0]);
                if (url.toString().contains("https")) {
                    isSecure = true;
                }
                HttpURLConnection conn = null;
                if (isSecure) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                    httpsConn.setRequestMethod("POST");
                    conn = httpsConn;
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                // These timeouts (20 s read, 25 s connect) are longer than requestUrl's because
                // this answer carries data.
                conn.setReadTimeout(20000 /*milliseconds*/);
                conn.setConnectTimeout(25000 /* milliseconds */);
                conn.setDoInput(true);
                // Starts the query
                Log.d("statlistact", "send getSimBal request");
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    is = conn.getInputStream();
                    Log.d("statlistact", "got response on deldev");
                    String statusCode = "";
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    reader.beginObject();
                    // The result starts as "OK" once the object opens, so an answer without a code
                    // field counts as success.
                    result = "OK";
                    while (reader.hasNext()) {
                        String name = reader.nextName();

                        // Fields can arrive in any order. code, message, balance, balance_pak and
                        // balance_ts are read as strings, and every other field is skipped.
                        if (name.equals("code")) {
                            statusCode = reader.nextString();
                            // code 1001 counts as success, any other code is returned as is
                            if (statusCode.equals("1001")) {
                                result = "OK";
                            } else {
                                result = statusCode;
                            }

                        } else {
                            if (name.equals("message")) {
                                this.message = reader.nextString();
                            } else {
                                if (name.equals("balance")) {
                                    this.balance = reader.nextString();
                                } else {
                                    if (name.equals("balance_pak")) {
                                        this.balancePack = reader.nextString();
                                    } else {
                                        if (name.equals("balance_ts")) {
                                            this.balanceTs = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    reader.endObject();
                    reader.close();
                } else {
                    // A non-200 status becomes the result text, for example "500", which
                    // showBalance handles in its final branch.
                    result = String.valueOf(responseCode);
                }

            } catch (Exception e) {
                Log.d("statlistact", e.toString());
                result = "error.invalid url";
            } finally {

                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    // A failing close overrides any earlier result with the error text.
                    return "error.invalid url";
                }
            }
            return result;
        }

        /**
         * On "OK" it re-queries the device row and picks the target view by type. Types 13 and 20
         * use the sensor panel's balance views. The second group uses the slot's view and returns
         * early for a slot other than 1 or 2. Other types use the older layout's views. Known
         * error codes map to string resources, and anything else shows the server message or a
         * generic connection error.
         */
        protected void showBalance(String result) {
            if (progressDialog != null) progressDialog.dismiss();
            if (result.equals("OK")) {

                // The fresh query replaces currentCursor. It runs only while the database is still
                // open, so a late result after onDestroy skips the update.
                String statSelection = "_id = " + deviceId;

                if ((dbHelper != null) && (dbHelper.database.isOpen())) {
                    currentCursor = dbHelper.database.query("newdevstats", null, statSelection, null, null, null, null);
                    if (currentCursor.moveToFirst()) {
                        // all elements
                        TextView simbalTv = (TextView) findViewById(R.id.newds_simbal);
                        TextView simbalTsTv = (TextView) findViewById(R.id.nds_simbalts);

                        // The older layout's views are the defaults and are replaced according to
                        // the type. The second group also keeps the old timestamp view, which it
                        // does not update.
                        if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 13 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 20) {
                            simbalTv = (TextView) findViewById(R.id.dsi_content_bal);
                            simbalTsTv = (TextView) findViewById(R.id.dsi_content_bal_pack);
                        } else if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 14 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 17 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 21 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 22 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 23 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 24 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 26
                        ) {
                            if (simSlot == 1) {
                                simbalTv = (TextView) findViewById(R.id.dsi_content_gsm_sim1bal);
                            } else {
                                if (simSlot == 2) {
                                    simbalTv = (TextView) findViewById(R.id.dsi_content_gsm_sim2bal);
                                } else {
                                    // some error
                                    return;
                                }
                            }
                        }

                        if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 14 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 17 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 21 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 22 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 23 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 24 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 26) {

                            // The second group shows only the main balance, at 8sp for no-data and
                            // 12sp for a value. Other device_limit_edit values leave the view
                            // unchanged.
                            if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                simbalTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                simbalTv.setText(getString(R.string.nodata));
                            } else {
                                if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                    simbalTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    simbalTv.setText(balance);
                                }
                            }
                        } else if (currentCursor.getInt(currentCursor.getColumnIndex("type")) == 12 ||
                                currentCursor.getInt(currentCursor.getColumnIndex("type")) == 18) {

                            // Types 12 and 18 use the same pack/main combination rules as
                            // fillViews, but take the values from this response instead of the
                            // row.
                            if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                if (!balancePack.equals("")) {
                                    // show pak balance
                                    simbalTv.setText(balancePack);
                                } else {
                                    simbalTv.setText(getString(R.string.nodata));
                                    simbalTsTv.setVisibility(View.GONE);
                                }
                            } else {
                                if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                    if (balancePack.equals("")) {
                                        // show main balance
                                        simbalTv.setText(balance);
                                    } else {
                                        // show both
                                        simbalTv.setText(balance + " / " + balancePack);
                                    }

                                }
                            }

                            // The returned timestamp is hidden when it holds the placeholder date
                            // or the no-data text; otherwise it replaces the displayed one.
                            if (balanceTs.contains("01.01.1970") ||
                                    balanceTs.contains(getString(R.string.nodata))) {
                                simbalTsTv.setVisibility(View.GONE);
                                Log.d("statlistact", result);
                                return;
                            }
                            simbalTsTv.setText(balanceTs);
                            Log.d("statlistact", result);
                            return;
                        } else {
                            //other devices
                            if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                // Types 13 and 20 and the remaining types also end here: limited
                                // editing shows no-data, and "0" shows the returned balance.
                                simbalTv.setText(getString(R.string.nodata));
                                simbalTsTv.setVisibility(View.GONE);
                            } else {
                                if (currentCursor.getString(currentCursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                    simbalTv.setText(balance);
                                }
                            }

                            if (balanceTs.contains("01.01.1970") ||
                                    balanceTs.contains(getString(R.string.nodata))) {
                                simbalTsTv.setVisibility(View.GONE);
                                Log.d("statlistact", result);
                                return;
                            }
                            simbalTsTv.setText(balanceTs);
                            Log.d("statlistact", result);
                            return;
                        }
                    }
                }
            } else if (result.equals("2001")) {
                // Four known server codes each map to their own string resource and toast.
                Toast.makeText(appContext, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
            } else if (result.equals("1007")) {
                Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (result.equals("3119")) {
                Toast.makeText(appContext, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
            } else if (result.equals("2002")) {
                Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            } else {

                // Any other result, including "error.invalid url" and HTTP status texts, shows the
                // server's message when one was parsed and otherwise a generic connection error.
                if (message.isEmpty()) {
                    message = getString(R.string.error_conn_error);
                }
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
            Log.d("statlistact", result);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestBalance((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBalance((String) o);
        }
    }

    //----
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the gesture, so the detector keeps receiving the following events
         * and can recognise a fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Only a mostly vertical fling with positive Y velocity, meaning a downward swipe, posts a
         * refresh. Horizontal flings and upward flings are consumed without action.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            Log.d("statlistact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Compares absolute speeds. For example, X 300 and Y 900 counts as vertical, and a
            // positive Y then triggers the refresh.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // horizontal swipe, ignored
            } else {
                //  vertical swipe with velocityY
                if (velocityY > 0) {
                    // down
                    uiHandler.sendEmptyMessage(7);
                } else {
                    // up
                }
            }
            return true;
        }


    }

    public void logEvent(String event) {

    }
}
