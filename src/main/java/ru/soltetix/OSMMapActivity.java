/*
 * Shows one tracked device on an osmdroid map and, in the tablet layout, a side pane with the
 * device's current state and daily statistics, all read from the local newdevstats row whose sid
 * came in the launching intent. onCreate reads preferences, picks the layout and tile source,
 * opens that row and calls initMap, plus setupDailyStats on tablets. A worker thread counts
 * seconds and posts to handler, and every handler message asks DataUpdater to refresh deviceId for
 * the dayFrom–dayTo range. DataUpdater answers through deliver, which requeries the shared cursor
 * and then moves the marker with panTo and refills the pane with fillDeviceInfo. The cursor, the
 * static handler, progressDialog, dayFrom/dayTo and the date widgets are shared by the activity,
 * its listeners, the static DatePickerFragment and two AsyncTasks. isDataLoaded keeps the timer
 * loop alive: it is set in onCreate and onResume and cleared in onStop and onDestroy.
 */
package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import markers.DeviceMarker;
import popups.PopupHolder;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import com.google.gson.stream.JsonReader;
import android.database.sqlite.SQLiteDatabase;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import com.google.android.material.appbar.MaterialToolbar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import android.content.ActivityNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.appcompat.app.AlertDialog;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.content.ClipData;
import android.util.TypedValue;
import android.view.LayoutInflater;
import androidx.core.graphics.drawable.DrawableCompat;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.AsyncTask;
import android.widget.DatePicker;
import java.io.InputStreamReader;
import java.io.Reader;
import org.osmdroid.views.MapView;
import app.tracker.DeviceDatabase;
import app.ui.AppExecutors;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import ru.soltetix.gps_iot.R;

/**
 * Suppresses lint range checks for the whole class. Every cursor read below passes getColumnIndex
 * straight to a getter, so each named column must exist in the table that was queried, or the
 * getter fails.
 */
@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {
    /**
     * Set to this activity in onCreate and used by listeners, dialogs, toasts and the static
     * DatePickerFragment. logout casts it back to Activity to finish it, so it must always hold
     * the activity instance.
     */
    public static Context appContext;
    /**
     * Static so the static DatePickerFragment can post to it. handleMessage ignores msg.what, so
     * the values 3, 5 and 7 sent from different places all trigger the same DataUpdater request.
     */
    static Handler handler;
    /**
     * Loop condition of the timer threads. It is set true in onCreate and onResume and cleared in
     * onStop and onDestroy; a running loop then leaves within about one second, after its current
     * sleep.
     */
    public static boolean isDataLoaded;
    /**
     * The one progress dialog shared by the date buttons, the picker fragment, both AsyncTasks and
     * refreshSimBal. It is dismissed in deliver, in RequestTask.showResult and in
     * BalanceTask.showBalance.
     */
    static ProgressDialog progressDialog;
    /**
     * Lower bound of the reporting day, a yyyy-MM-dd date followed by "T00:00:00" and
     * timeZoneOffset. It is written by setupDailyStats, the previous/next buttons and
     * DatePickerFragment, and read by the handler for every request.
     */
    public static String dayFrom = "";
    /**
     * Upper bound of the same day, the same date with "T23:59:59" and the same offset, so one
     * request covers one whole calendar day in the profile's zone.
     */
    public static String dayTo = "";
    /**
     * Profile offset taken from the "user_tz" preference, "+03:00" by default. setupDailyStats and
     * DatePickerFragment slice it with substring(0, 3) and substring(4, 6), so it needs the sign,
     * two hour digits, colon and two minute digits; shorter text throws.
     */
    public static String timeZoneOffset = "";
    /**
     * These three are static so the static DatePickerFragment, which has no activity fields, can
     * update the shown date, the pane title and the next-day button.
     */
    public static Button dateButton;
    public static TextView dailyTitleView;
    public static ImageButton nextDateButton;
    /**
     * Read from the "map_hd_mode" preference. When true, the standard layer uses the 512-pixel XY
     * tile source instead of the osmdroid built-in sources, both in onCreate and in the layers
     * button.
     */
    public boolean hdMode = false;
    /**
     * Id of the latest notification reported by DataUpdater. deliver compares it with the id
     * SessionHelper stores, so the same notification is shown only once.
     */
    public long lastNotificationId;
    public String notificationText = "";
    public String lastAddress = "";
    public String lastSpeed = "";
    public String lastTime = "";
    MapView mapView;
    private LocationManager locationManager;
    /**
     * Singleton taken in onCreate with this activity as its ResultListener; every startSidRequest
     * result comes back through deliver.
     */
    DataUpdater dataSender;
    PopupHolder popupHolder = null;
    /**
     * Timer thread. onResume starts a new one only after the old loop has ended.
     */
    Thread worker;
    /**
     * Coordinates from the launching intent. initMap parses them with Double.valueOf to centre the
     * map, so they must be numeric text.
     */
    String latText = "";
    String lngText = "";
    /**
     * The single newdevstats row for deviceId. It is opened in onCreate, reopened by initMap and
     * BalanceTask.showBalance, requeried in deliver and closed in onDestroy. Almost every method
     * and listener reads it and expects it to sit on that row.
     */
    Cursor cursor = null;
    /**
     * Server device id from the "sid" extra. Only a positive value opens the database and builds
     * the map marker.
     */
    int deviceId = -1;
    /**
     * Device marker, created by initMap and moved by panTo. It stays null if initMap fails before
     * creating it.
     */
    DeviceMarker deviceMarker;
    /**
     * Created the first time the my-location button has a position. After that the button only
     * moves it.
     */
    Marker myPositionMarker;
    /**
     * True while the imagery layer is shown. onCreate restores it from "osmmap_sat_layer" and the
     * layers button flips and saves it.
     */
    private boolean satelliteLayer = false;
    /**
     * For the standard layer without hdMode, 0 selects MAPNIK and any other value selects
     * DEFAULT_TILE_SOURCE.
     */
    private int languageIndex = 0;
    boolean mapCentered = false;
    boolean markersLoaded = false;
    boolean trackShown = false;
    private GestureDetectorCompat gestureDetector;
    public String apiServerUrl = "";
    /**
     * Handles fixes from both location providers. startLocationUpdates registers it and
     * stopLocationUpdates removes it.
     */
    private LocationListener locationListener = new OsmLocationListener(this);
    /**
     * Opened in onCreate only when deviceId is positive. initMap, fillDeviceInfo and BalanceTask
     * share it, and onDestroy closes it.
     */
    DeviceDatabase dbHelper;
    IMapController mapController;
    /**
     * apiKey, password and serverUrl are read from preferences in onCreate and placed in the query
     * strings built by refreshSimBal and notifyNoShow.
     */
    public String apiKey = "";
    public String password = "";
    public String serverUrl = "";
    ScaleBarOverlay scaleBar;
    /**
     * Read by the my-location button. While it is null the button only shows a toast and the map
     * does not move.
     */
    GeoPoint myLocation = null;
    /**
     * Exists only in the tablet layout. onDestroy saves its open state under "open_state_pane",
     * and the next onCreate reads that state back.
     */
    SlidingPaneLayout slidingPane;
    AlertDialog.Builder alertBuilder = null;
    /**
     * Set in onCreate when the tablet layout is inflated. It decides the scale-bar offset, whether
     * the daily pane is set up and refilled, and it is passed to every DataUpdater request.
     */
    boolean tabletLayout = false;
    boolean isRefreshing = false;
    /**
     * Update-warning flags copied from the last deliver intent. They are reset once the warning
     * dialog has been built.
     */
    boolean updWarningA = false, updWarningB = false;

    /**
     * Reads the boolean resource R.bool.isTablet, so the answer is whatever resource variant the
     * current configuration selects, not a measurement of the screen.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Sends a GET request and reduces the outcome to a status string. A 200 reply gives "ok", any
     * other code gives "error.invalid url", and any exception gives "exception". The body is never
     * read, so RequestTask learns only whether the server answered with 200.
     */
    private String fetchUrlStatus(String urlString) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            String apiUrl = urlString;
            URL url = new URL(apiUrl);

            // Both branches set the GET method. The HttpsURLConnection cast is chosen by a
            // substring test on the whole URL text.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
            }
            // A 15-second connect limit and a 10-second read limit. Running past either one
            // throws, and the catch below turns that into "exception".
            conn.setReadTimeout(10000); // milliseconds
            conn.setConnectTimeout(15000); // milliseconds
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            // getResponseCode performs the request. Every status other than 200 is folded into the
            // same "error.invalid url" string.
            int response = conn.getResponseCode();
            if (response != 200) return "error.invalid url";
            is = conn.getInputStream();
            // Whether or not a stream comes back, a 200 reply counts as "ok"; the stream is opened
            // only so the finally block can close it.
            if (is == null) return "ok";
            return "ok";
        } catch (Exception e) {
            // Connection errors, bad URLs and cast failures are all logged and returned as
            // "exception" instead of being thrown.
            Log.d("osmmap", e.toString());
            return "exception";
        } finally {
            // Only this close can still throw IOException out of the method; RequestTask catches
            // it.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Registers locationListener for the GPS and network providers, each only if it is enabled at
     * this moment. onResume calls this, so a provider switched on later is picked up on the next
     * resume.
     */
    public void startLocationUpdates() {
        Log.d("osmmap", "location updates started");
        // 35000 ms is the minimum interval and 0 the minimum distance, so updates are limited by
        // time alone. Providers that are off are skipped without error.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0f, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000, 0f, locationListener);
    }

    /**
     * Sets up the tablet daily-stats header: today's range in the profile zone, the date button
     * that opens DatePickerFragment, previous/next-day buttons and a downward fling to reload. It
     * ends by filling the pane, so the cursor must already be on the device row.
     */
    public void setupDailyStats(Bundle extras) {
        // Turns the offset into a GMT custom zone ID, for example "+03:00" to "+0300" and then
        // "GMT+0300", and "+05:30" to "GMT+0530". TimeZone falls back to GMT for an ID it cannot
        // parse.
        String timeZoneStr = timeZoneOffset.substring(0, 3) + timeZoneOffset.substring(4, 6);
        TimeZone defaultTimeZone = TimeZone.getTimeZone("GMT" + timeZoneStr);
        // Both formats use the profile zone, so "today" is the profile's calendar day, not the
        // phone's. With the phone clock at 23:30 UTC and offset +03:00, the day used is already
        // the next one.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'");
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        dateFormat.setTimeZone(defaultTimeZone);
        df.setTimeZone(defaultTimeZone);
        Log.d("osmmap", "profile timezone str " + timeZoneStr);

        // The format ends in a quoted literal 'T', so appending a time and the offset yields
        // "yyyy-MM-ddT00:00:00+03:00" in the profile time zone.
        dayFrom = dateFormat.format(new Date()) + "00:00:00" + timeZoneOffset;

        dayTo = dateFormat.format(new Date()) + "23:59:59" + timeZoneOffset;
        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(df.format(new Date()).substring(0, 10));
        dateButton = findViewById(R.id.newds_dayly_datepick);
        // The picker fragment takes its starting date from this button's text, so the button text
        // is the one record of the selected day.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker1");
            }
        });

        ((TextView) findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
        dailyTitleView = findViewById(R.id.newds_daily);

        nextDateButton = findViewById(R.id.newds_dayly_nextdate);

        // The pane opens on today, the latest day offered, so the next-day button starts disabled.
        nextDateButton.setEnabled(false);
        ((ImageButton) findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous-day handler. It parses the button text in the phone's default zone,
                // steps back one day with Calendar, and rewrites the text and both bounds.
                // Calendar rolls across month and year ends, so the first day of a month becomes
                // the last day of the month before.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
                Date date;

                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    // Clears the "today" suffix, since the day shown is no longer today.
                    dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                    date = df2.parse(dateButton.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    c.add(Calendar.DATE, -1);
                    dateButton.setText(df2.format(c.getTime()));

                    dayFrom = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    dayTo = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.setCancelable(false);

                    // The dialog stays up until deliver dismisses it, after DataUpdater answers
                    // the request sent by the next line.
                    progressDialog.show();
                    // The message value does not matter; the handler always requests the current
                    // dayFrom–dayTo range.
                    handler.sendEmptyMessage(0x7);
                } catch (ParseException e) {
                    // If the button text does not parse, the error is only logged. The next-day
                    // button and the title were already changed above, but the range and the
                    // request stay as they were.
                    Log.d("osmmap", "date parse exeption:" + e.toString());
                }

            }
        });
        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next-day handler. It parses the button text the same way as the previous-day
                // handler and moves one day forward.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // Unlike df, this format uses the profile zone, so the check below compares the
                // new day with today as the profile sees it.
                DateFormat df_rev = new SimpleDateFormat("yyyy-MM-dd");
                df_rev.setTimeZone(defaultTimeZone);
                DateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
                Date date;

                try {
                    dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                    date = df2.parse(dateButton.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    c.add(Calendar.DATE, 1);
                    dateButton.setText(df2.format(c.getTime()));

                    dayFrom = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    dayTo = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
                    // back at today: show the "today" title and disable the next-day button
                    if (df.format(c.getTime()).equals(df_rev.format(new Date()))) {

                        dailyTitleView.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                    }
                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.show();
                    handler.sendEmptyMessage(0x7);
                } catch (ParseException e) {
                    Log.d("osmmap", "date parse exeption:" + e.toString());
                }

            }
        });
        // Every touch on the stats scroll view is also passed to FlingListener. Returning false
        // lets the ScrollView scroll normally, and the detector's own result is discarded.
        ScrollView scroll = findViewById(R.id.newds_scroll);
        gestureDetector = new GestureDetectorCompat(OSMMapActivity.this, new FlingListener());
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Fills the pane from the row that the caller's moveToFirst left the cursor on.
        fillDeviceInfo(cursor);
    }

    /**
     * Called from onStop. The null check covers the manager reference that onDestroy clears.
     */
    public void stopLocationUpdates() {
        Log.d("osmmap", "location updates stopped");
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }


    /**
     * Clears the stored session, opens the login screen and finishes this activity through
     * appContext. deliver calls it when DataUpdater reports "auth error".
     */
    public void logout() {
        SessionHelper.clearSession();

        Intent o = new Intent(appContext, loginActivity.class);
        appContext.startActivity(o);
        ((Activity) appContext).finish();
    }

    /**
     * Opens the short-commands screen for the current device and finishes the map. sid and _id are
     * read as ints and sent as strings, next to name, lat, lng and imei. If the cursor has no row
     * nothing happens, and any exception is only logged.
     */
    public void bnCommandAction(View v) {
        try {
            if (cursor.moveToFirst()) {
                Intent a = new Intent(appContext, NewShortCommands.class);
                a.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                a.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                a.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                a.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                a.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                a.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(a);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());
        }

    }

    /**
     * Same extras and same finish as bnCommandAction, but opens the history screen.
     */
    public void bnHistoryAction(View v) {
        try {
            if (cursor.moveToFirst()) {
                Intent a = new Intent(appContext, HistoryActivity.class);
                a.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                a.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                a.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                a.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                a.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                a.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(a);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoHistory with:" + e.toString());
        }

    }

    /**
     * Opens the device-states screen with only the row _id, as a string, and finishes the map.
     * Nothing happens when the cursor has no row.
     */
    public void bnStateAction(View v) {
        Intent a = new Intent(appContext, NewDeviceStatesActivity.class);
        try {
            if (cursor.moveToFirst()) {

                a.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));

                startActivity(a);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());
        }

    }

    /**
     * Same extras as bnCommandAction, for the track screen. This screen also finishes after
     * starting it.
     */
    public void bnTrackAction(View v) {
        try {
            if (cursor.moveToFirst()) {
                Intent a = new Intent(appContext, NewTrackActivity.class);
                a.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                a.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                a.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                a.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                a.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                a.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));

                startActivity(a);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoTrack with:" + e.toString());
        }
    }

    //listeners

    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returns true for every down event. The scroll view's touch listener discards the
         * detector's result and always returns false, so this return does not affect scrolling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // a mostly vertical downward fling reloads the data
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("osmmap", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Reloads only when the vertical speed is at least as large as the horizontal one and
            // points down. For example, velocityX 200 and velocityY 1500 sends message 0x7;
            // velocityY -1500 (upwards) does nothing; equal magnitudes with positive velocityY
            // count as vertical.
            if (!(Math.abs(velocityX) > Math.abs(velocityY)) && velocityY > 0) {
                handler.sendEmptyMessage(0x7);
            }
            return true;
        }
    }


    /**
     * Opens the settings-details screen for the current row. sid, name, type and englishmode are
     * always sent; the other extras depend on the type family and come from a settings table or
     * the main row. Both alarm summaries t1 and t2 are added before the screen starts.
     */
    public void gotoSetDetails(View view) {

        Intent intent = new Intent(appContext, NewDevStatsDetails.class);
        if (cursor.moveToFirst()) {
            // Here sid and type go in as ints, while the navigation buttons above send sid and id
            // as strings.
            intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type", cursor.getInt(cursor.getColumnIndex("type")));
            intent.putExtra("emode", cursor.getString(cursor.getColumnIndex("englishmode")));

            // Routes by device type. 12 and anything above it, except 13 and 20, read the
            // newdevV7stats table; 13 and 20 read newdevMicrostats; types below 12 take their
            // settings from the main row. For example, 14 and 26 go to the V7 table and 11 goes to
            // the main row.
            if ((cursor.getInt(cursor.getColumnIndex("type")) >= 12) &&
                (cursor.getInt(cursor.getColumnIndex("type")) != 13) &&
                (cursor.getInt(cursor.getColumnIndex("type")) != 20)) {
                //v7 stats
                DeviceDatabase dbV7 = new DeviceDatabase(appContext);

                // DeviceDatabase exposes its open SQLiteDatabase as the public field database,
                // which is queried directly here.
                SQLiteDatabase dbs7 = dbV7.database;

                // The V7 settings row is matched on the device row's _id, not on sid.
                String where = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));

                Cursor cursorV7 = dbs7.query("newdevV7stats", null, where, null, null, null, null);

                if (cursorV7.moveToFirst()) {
                    intent.putExtra("V7WorkingMode", cursorV7.getString(cursorV7.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText", cursorV7.getString(cursorV7.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode", cursorV7.getString(cursorV7.getColumnIndex("V7MonitoringMode")));
                    intent.putExtra("V7GprsInterval", cursorV7.getString(cursorV7.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone", cursorV7.getString(cursorV7.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode", cursorV7.getString(cursorV7.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode", cursorV7.getString(cursorV7.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval", cursorV7.getString(cursorV7.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval", cursorV7.getString(cursorV7.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect", cursorV7.getString(cursorV7.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime", cursorV7.getString(cursorV7.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts", cursorV7.getString(cursorV7.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage", cursorV7.getString(cursorV7.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts", cursorV7.getString(cursorV7.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms", cursorV7.getString(cursorV7.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode", cursorV7.getString(cursorV7.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted", cursorV7.getString(cursorV7.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery", cursorV7.getString(cursorV7.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms", cursorV7.getString(cursorV7.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs", cursorV7.getString(cursorV7.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep", cursorV7.getString(cursorV7.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints", cursorV7.getString(cursorV7.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode", cursorV7.getString(cursorV7.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance", cursorV7.getString(cursorV7.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay", cursorV7.getString(cursorV7.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat", cursorV7.getString(cursorV7.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode", cursorV7.getString(cursorV7.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    intent.putExtra("V7TaskInfoOnline", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoGprs")));

                    cursorV7.close();

                    dbV7.close();
                }
            } else {
                if ((cursor.getInt(cursor.getColumnIndex("type")) == 13) ||
                        (cursor.getInt(cursor.getColumnIndex("type")) == 20)) {
                    //micro
                    DeviceDatabase dbMic = new DeviceDatabase(appContext);

                    SQLiteDatabase dbsMic = dbMic.database;

                    String where2 = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    // The micro settings row is matched on the same _id as the V7 table.
                    Cursor cursorMic = dbsMic.query("newdevMicrostats", null, where2, null, null, null, null);

                    if (cursorMic.moveToFirst()) {
                        intent.putExtra("Mtimezone", cursorMic.getString(cursorMic.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext", cursorMic.getString(cursorMic.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd", cursorMic.getString(cursorMic.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1", cursorMic.getString(cursorMic.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2", cursorMic.getString(cursorMic.getColumnIndex("Mphonenum2")));
                        intent.putExtra("Mcalltime", cursorMic.getString(cursorMic.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime", cursorMic.getString(cursorMic.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime", cursorMic.getString(cursorMic.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn", cursorMic.getString(cursorMic.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername", cursorMic.getString(cursorMic.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword", cursorMic.getString(cursorMic.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns", cursorMic.getString(cursorMic.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary", cursorMic.getString(cursorMic.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport", cursorMic.getString(cursorMic.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux", cursorMic.getString(cursorMic.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux", cursorMic.getString(cursorMic.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime", cursorMic.getString(cursorMic.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion", cursorMic.getString(cursorMic.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon", cursorMic.getString(cursorMic.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff", cursorMic.getString(cursorMic.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove", cursorMic.getString(cursorMic.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove", cursorMic.getString(cursorMic.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation", cursorMic.getString(cursorMic.getColumnIndex("Mevacuation")));
                        intent.putExtra("Mline1mode", cursorMic.getString(cursorMic.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode", cursorMic.getString(cursorMic.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1", cursorMic.getString(cursorMic.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2", cursorMic.getString(cursorMic.getColumnIndex("Mlinetime2")));
                    }
                    cursorMic.close();

                    dbMic.close();
                } else {
                    //other device types
                    intent.putExtra("alwon", cursor.getString(cursor.getColumnIndex("alwayson")));
                    // For types below 12 the settings come straight from newdevstats, passed under
                    // short extra keys that the details screen reads.
                    intent.putExtra("bbe", cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr", cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs", cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt", cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
                    intent.putExtra("satsmt", cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode", cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn", cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // The "alan" extra is always the no-data string, not a value read from a
                    // column.
                    intent.putExtra("alan", getString(ru.soltetix.gps_iot.R.string.nodata));
                    intent.putExtra("hjn", cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm", cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm", cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm", cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm", cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn", cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens", cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle", cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse", cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
            }
            //alarms
            String adt = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            // A fixed placeholder date in alarmdate_11 means there is no first alarm, and "t1"
            // becomes the no-data text. Otherwise the four columns join as "date time, interval,
            // mode", such as a date followed by " 08:00, 60, F".
            if (adt.equals("01.01.1970"))
                intent.putExtra("t1", getString(ru.soltetix.gps_iot.R.string.nodata));
            else {
                adt = cursor.getString(cursor.getColumnIndex("alarmdate_11")) +
                        " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")) +
                        ", " + cursor.getString(cursor.getColumnIndex("interval_1")) +
                        ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                intent.putExtra("t1", adt);
            }

            // The second alarm follows the same rule using the _21, _22 and _2 columns.
            adt = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (adt.equals("01.01.1970"))
                intent.putExtra("t2", getString(ru.soltetix.gps_iot.R.string.nodata));
            else {
                adt = cursor.getString(cursor.getColumnIndex("alarmdate_21")) +
                        " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) +
                        ", " + cursor.getString(cursor.getColumnIndex("interval_2")) +
                        ", " + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                intent.putExtra("t2", adt);
            }
            // Unlike the navigation buttons, this method does not finish the map, so back from the
            // details screen returns here.
            startActivity(intent);
        }
    }

    /**
     * Builds the map content: initial centre and zoom, the zoom, my-location and layers buttons,
     * the scale bar, and the device marker with its info bubble and icon, all from the newdevstats
     * row. A tap-to-close events overlay goes under everything. onCreate calls this once, after
     * mapController and the cursor exist.
     */
    public void initMap() {

        // The intent coordinates are parsed outside the try below, so null or non-numeric values
        // throw out of initMap itself.
        mapController.setCenter(new GeoPoint(Double.valueOf(latText), Double.valueOf(lngText)));
        // Starting zoom. onResume may replace it when it zooms to the accuracy box.
        mapController.setZoom(17);
        mapView.invalidate();
        ImageView zoominBtn = (ImageView) findViewById(R.id.osmmap_zoomin);
        zoominBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every map button does nothing while mapView.isAnimating() returns true.
                if (mapView.isAnimating() != true) {
                    mapView.getController().zoomIn();
                }
            }
        });
        ImageView zoomoutBtn = (ImageView) findViewById(R.id.osmmap_zoomout);
        zoomoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView.isAnimating() != true) {
                    mapView.getController().zoomOut();
                }
            }
        });
        ImageView mylocationBtn = (ImageView) findViewById(R.id.osmmap_mylocation);
        mylocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without a known position the button shows a toast and leaves the map alone.
                    if (myLocation == null) {
                        Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (mapView.isAnimating() != true) {
                        mapController.setCenter(myLocation);
                        // The person marker is created and added to the overlays once; later taps
                        // only move it.
                        if (myPositionMarker == null) {
                            myPositionMarker = new Marker(mapView);
                            myPositionMarker.setAnchor(0.5f, 0.5f);
                            myPositionMarker.setIcon(appContext.getResources().getDrawable(R.drawable.person));
                            mapView.getOverlays().add(myPositionMarker);
                        }
                        myPositionMarker.setPosition(myLocation);
                    }
                } catch (Exception ex1) {
                    Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    Log.d("osmmap", "osm my position failed:" + ex1.toString());
                }
            }
        });
        ImageView layersBtn = (ImageView) findViewById(R.id.osmmap_layers);
        layersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView.isAnimating() != true) {
                    SharedPreferences.Editor sharedPref = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                    // satelliteLayer tracks which layer the button shows. It is saved under
                    // osmmap_sat_layer, so true means the imagery layer is chosen.
                    if (!satelliteLayer) {
                        satelliteLayer = true;
                        TextView tvCO = findViewById(R.id.osmmap_copyright);
                        tvCO.setText(getString(R.string.osm_copyright_lbl2));
                        // Tiles are requested in zoom/row/column order. For zoom 10, x 600 and y
                        // 300, the URL is the base followed by "10/300/600.png".
                        final String[] ESRI = new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                        // Zoom range 0 to 18 and 256-pixel tiles. The extension argument is empty
                        // because getTileURLString appends ".png" itself.
                        OnlineTileSourceBase ESRITile = new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", ESRI) {
                            @Override
                            public String getTileURLString(long pMapTileIndex) {
                                return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + ".png";
                            }
                        };
                        mapView.setTileSource(ESRITile);
                        ImageButton ibOSM = (ImageButton) findViewById(R.id.osmmap_layers);
                        ibOSM.setImageResource(R.drawable.maplayers_pressed);
                    } else {
                        satelliteLayer = false;
                        TextView tvCO = findViewById(R.id.osmmap_copyright);
                        tvCO.setText(getString(R.string.osm_copyright_lbl));
                        // Going back to the standard layer repeats onCreate's choice: with hdMode,
                        // the 512-pixel XY source spread over four mirror hosts with zoom 1 to 18;
                        // otherwise MAPNIK when languageIndex is 0 and DEFAULT_TILE_SOURCE for any
                        // other value.
                        if (hdMode) {
                            XYTileSource afTileProvider;
                            afTileProvider = new XYTileSource("AF", 1, 18, 512, ".png", new String[]{"https://osm.tiles.example/osm/", "https://a.osm.tiles.example/osm/", "https://b.osm.tiles.example/osm/", "https://c.osm.tiles.example/osm/"}, "© OpenStreetMap contributors");
                            mapView.setTileSource(afTileProvider);
                        } else
                            if (languageIndex == 0)
                            mapView.setTileSource(TileSourceFactory.MAPNIK);
                        else
                            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                        ImageButton ibOSM = (ImageButton) findViewById(R.id.osmmap_layers);
                        ibOSM.setImageResource(R.drawable.maplayers);
                    }
                    // apply writes in the background. onCreate reads the flag back, so the next
                    // start opens on the same layer.
                    sharedPref.putBoolean("osmmap_sat_layer", satelliteLayer).apply();
                }
            }
        });
        // Scale bar drawn from the map's top-left corner rather than centred, with equal x and y
        // offsets.
        scaleBar = new ScaleBarOverlay(mapView);
        scaleBar.setCentred(false);
        mapView.getOverlays().add(scaleBar);
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        int dp32;
        // The offset is 80 dp on tablets and 48 dp on phones, converted to pixels with the screen
        // density. At density 2.0 that is 160 or 96 pixels.
        if (tabletLayout) {
            dp32 = (int) (80 * displayMetrics.density);
        } else {
            dp32 = (int) (48 * displayMetrics.density);
        }
        scaleBar.setScaleBarOffset(dp32, dp32);
        // Runs the same sid query onCreate already ran and replaces the shared cursor with the new
        // result.
        String sql = "sid=" + String.format("%d", deviceId);
        try{
            cursor = dbHelper.database.query("newdevstats", null, sql, null, null, null, null);
            cursor.moveToFirst();
            // DeviceMarker receives lbs_radius parsed as a double, so that column must hold
            // numeric text or everything after this line is skipped by the catch.
            deviceMarker = new DeviceMarker(mapView, Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))));
            deviceMarker.setAnchor(0.5f, 0.5f);
            deviceMarker.setPosition(new GeoPoint(Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))), Double.valueOf(cursor.getString(cursor.getColumnIndex("lng")))));
            // InfoBubble inflates its layout when it is constructed, so the text setters below
            // work before the bubble is first opened.
            deviceMarker.setInfoWindow(new InfoBubble(mapView));
            deviceMarker.setTitle(cursor.getString(cursor.getColumnIndex("name")));

            // Status image: _on "1" gives green; _on "0" gives red when off_30days is "1" and
            // yellow otherwise. Any other _on value leaves the image unset.
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
                deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.green32));
            } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                    deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.red32));
                else
                    deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.yellow32));
            }
            // The snippet holds the timeoff text.
            deviceMarker.setSnippet(cursor.getString(cursor.getColumnIndex("timeoff")));
            ((InfoBubble) deviceMarker.getInfoWindow()).setCoordText(getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")));
            ((InfoBubble) deviceMarker.getInfoWindow()).setTimestampText(cursor.getString(cursor.getColumnIndex("ts")));
            ((InfoBubble) deviceMarker.getInfoWindow()).setVoltageText(cursor.getString(cursor.getColumnIndex("v")));
            // A positive radius shows "<error label> <radius><metre suffix>" in the bubble, for
            // example the label followed by 150 and the metre string. Zero or a negative radius
            // hides that line.
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0.0) {
                ((InfoBubble) deviceMarker.getInfoWindow()).setLbsText(getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr), true);
            } else
                ((InfoBubble) deviceMarker.getInfoWindow()).setLbsText("", false);
            String dPlace = cursor.getString(cursor.getColumnIndex("place"));
            // The place line is filled only when the value is non-null, non-empty and not the
            // no-data string; otherwise it keeps the layout's own state.
            if (!(dPlace == null || dPlace.isEmpty() || dPlace.equals(getString(R.string.nodata))))
                ((InfoBubble) deviceMarker.getInfoWindow()).setPlaceText(dPlace);
            // Loads the pin drawable named marker_<icon_color>_<icon_type>. If no such drawable
            // exists, getIdentifier returns 0, the lookup throws, and control jumps to the catch
            // below.
            deviceMarker.setIcon(appContext.getResources().getDrawable(getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type")))));
            // The same pin as a bitmap, kept so it can be composed with the direction triangle
            // further down. The cast expects a bitmap drawable resource.
            Bitmap pinmarker = ((BitmapDrawable) appContext.getResources().getDrawable(getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))))).getBitmap();
            // Tapping the marker toggles its bubble. Returning true consumes the tap, so
            // osmdroid's default marker handling does not also run.
            deviceMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker cPointOverlay, MapView cPoint) {
                    if (deviceMarker.isInfoWindowShown()) {
                        deviceMarker.closeInfoWindow();
                    } else {
                        deviceMarker.showInfoWindow();
                    }
                    return true;
                }
            });
            mapView.getOverlays().add(deviceMarker);
            BitmapDrawable Markerimg;
            // For icon_type 2 the whole pin is rotated by the azimuth column and used as the icon.
            // Every other type keeps the upright pin and adds a separate direction triangle.
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
                Matrix matrix = new Matrix();
                matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                Markerimg = new BitmapDrawable(getResources(), rotated);
                deviceMarker.setIcon(Markerimg);
            } else {
                // The triangle drawable is picked by colour alone, named
                // marker_triangle_<icon_color>.
                Bitmap cpm = BitmapFactory.decodeResource(getResources(), getTriangleMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color"))));
                int iconType = cursor.getInt(cursor.getColumnIndex("icon_type"));

            // height factor of the icon for each icon type
            double height;
            switch (iconType) {
                case 0:
                    height = 0.75d;
                    break;

                case 9:
                case 24:
                    height = 1.06d;
                    break;
                case 12:
                case 13:
                    height = 1.09d;
                    break;
                case 25:
                    height = 0.843d;
                    break;
                case 21:
                    height = 1.156d;
                    break;
                case 22:
                    height = 1.313d;
                    break;
                case 23:
                    height = 1.187d;
                    break;

                default:
                case 8:
                    height = 1.d;
                    break;
            }
                // Height of the strip is the triangle height plus the type factor times that
                // height, then doubled. For a 32-pixel triangle and type 0: 32 + floor(24) = 56,
                // doubled to 112, giving a 32 by 112 bitmap with the triangle at the top.
                int markerHeight = cpm.getHeight() + (int) Math.floor(cpm.getHeight() * height);
                int newMarkerHeight = 2 * markerHeight;
                // The extra rows are transparent. When createBitmap rotates the strip by the
                // azimuth about its centre, the triangle moves off the marker's centre anchor
                // toward that heading, clockwise from the top.
                Bitmap newCpm = Bitmap.createBitmap(cpm.getWidth(), newMarkerHeight, Bitmap.Config.ARGB_8888);
                Canvas markerCanvas = new Canvas(newCpm);
                markerCanvas.drawBitmap(cpm, 0, 0, null);
                Matrix matrix = new Matrix();
                matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
                Bitmap rotated = Bitmap.createBitmap(newCpm, 0, 0, newCpm.getWidth(), newCpm.getHeight(), matrix, true);
                Markerimg = new BitmapDrawable(getResources(), rotated);
                if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                    deviceMarker.setIcon(Markerimg);
                } else {
                    // From v_state 2 upwards, the rotated strip and the pin are drawn centred on
                    // one canvas large enough for both. A 48 by 48 pin and a 32 by 112 strip give
                    // a 48 by 112 result, with the strip at x 8 and the pin at y 32. Below 2 the
                    // marker keeps the plain pin set earlier.
                    if (cursor.getInt(cursor.getColumnIndex("v_state")) >= 2) {
                        Bitmap resultBitmap = Bitmap.createBitmap(Math.max(pinmarker.getWidth(), rotated.getWidth()), Math.max(pinmarker.getHeight(), rotated.getHeight()), pinmarker.getConfig());
                        Canvas canvas = new Canvas(resultBitmap);
                        int centerWidth = (resultBitmap.getWidth() - rotated.getWidth()) / 2;
                        int centerHeight = (resultBitmap.getHeight() - rotated.getHeight()) / 2;
                        canvas.drawBitmap(rotated, centerWidth, centerHeight, null);
                        canvas.drawBitmap(pinmarker, (resultBitmap.getWidth() - pinmarker.getWidth()) / 2, (resultBitmap.getHeight() - pinmarker.getHeight()) / 2, null);
                        deviceMarker.setIcon(new BitmapDrawable(getResources(), resultBitmap));
                    }
                }
            }
        } catch (Exception ex) {
            // Database, column, drawable and number-format failures all land here and leave the
            // marker as far as it got. The events overlay below is still added.
            Log.d("osmmap", "read DB with " + ex.toString());
        }
        // Taps on empty map close every info window on the map; both callbacks return false.
        MapEventsOverlay overlay = new MapEventsOverlay(appContext, new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint point) {
                InfoWindow.closeAllInfoWindowsOn(mapView);
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint point) {
                return false;
            }
        });
        // Inserted at index 0, so it is drawn first and sits under the scale bar and the device
        // marker added earlier.
        mapView.getOverlays().add(0, overlay);
        // The bubble starts open whenever a marker was created.
        if (deviceMarker != null) deviceMarker.showInfoWindow();
        mapView.invalidate();
    }

    /**
     * Moves the map and marker to new coordinates and rebuilds the icon and bubble texts from the
     * current cursor row, the same way initMap does. deliver calls it after each successful
     * refresh, so deviceMarker must already exist.
     */
    public void panTo(String latText, String lngText) {
        // The no-data text in either coordinate skips the whole refresh: marker position, icon and
        // bubble all stay as they were.
        if (latText.equals(getString(R.string.nodata)) ||
                lngText.equals(getString(R.string.nodata)))
            return;
        // animateTo pans smoothly, and the map buttons ignore clicks while this animation runs.
        mapController.animateTo(new GeoPoint(Double.valueOf(latText), Double.valueOf(lngText)));
        Log.d("osmmap", "panto " + latText + ", " + lngText);
        deviceMarker.setPosition(new GeoPoint(Double.valueOf(latText), Double.valueOf(lngText)));
        Drawable myMarker;
        Bitmap pinmarker;
        Bitmap bitmap;
        // Base bitmap to rotate: the pin itself for icon_type 2, otherwise a tall triangle strip
        // built as in initMap.
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            bitmap = BitmapFactory.decodeResource(getResources(), getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
        } else {
            Bitmap cpm = BitmapFactory.decodeResource(getResources(), getTriangleMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color"))));
            int iconType = cursor.getInt(cursor.getColumnIndex("icon_type"));

            // height factor of the icon for each icon type
            double height;
            switch (iconType) {
                case 0:
                    height = 0.75d;
                    break;

                case 9:
                case 24:
                    height = 1.06d;
                    break;
                case 12:
                case 13:
                    height = 1.09d;
                    break;
                case 25:
                    height = 0.843d;
                    break;
                case 21:
                    height = 1.156d;
                    break;
                case 22:
                    height = 1.313d;
                    break;
                case 23:
                    height = 1.187d;
                    break;

                default:
                case 8:
                    height = 1.d;
                    break;
            }
            // Same height rule as initMap. For example, type 22 with a 32-pixel triangle gives 32
            // + floor(42.016) = 74, a 148-pixel strip.
            int markerHeight = cpm.getHeight() + (int) Math.floor(cpm.getHeight() * height);
            int newMarkerHeight = 2 * markerHeight;
            Bitmap newCpm = Bitmap.createBitmap(cpm.getWidth(), newMarkerHeight, Bitmap.Config.ARGB_8888);
            Canvas markerCanvas = new Canvas(newCpm);
            markerCanvas.drawBitmap(cpm, 0, 0, null);
            bitmap = newCpm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
        // Rotates whichever base was chosen by the azimuth column; with filtering on, the result's
        // size follows the rotated bounds.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        BitmapDrawable Markerimg = new BitmapDrawable(getResources(), rotated);
        // The upright pin, used on its own below v_state 2 and as the top layer of the composite
        // otherwise.
        myMarker = appContext.getResources().getDrawable(getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
        pinmarker = ((BitmapDrawable) myMarker).getBitmap();
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            deviceMarker.setIcon(Markerimg);
        } else {
            // Below v_state 2 the icon is only the pin, with no direction triangle. From 2 upwards
            // the pin is drawn over the rotated strip on a shared canvas, as in initMap.
            if (cursor.getInt(cursor.getColumnIndex("v_state")) < 2) {
                deviceMarker.setIcon(myMarker);
            } else {
                Bitmap resultBitmap = Bitmap.createBitmap(Math.max(pinmarker.getWidth(), rotated.getWidth()), Math.max(pinmarker.getHeight(), rotated.getHeight()), pinmarker.getConfig());
                Canvas canvas = new Canvas(resultBitmap);
                int centerWidth = (resultBitmap.getWidth() - rotated.getWidth()) / 2;
                int centerHeight = (resultBitmap.getHeight() - rotated.getHeight()) / 2;
                canvas.drawBitmap(rotated, centerWidth, centerHeight, null);
                canvas.drawBitmap(pinmarker, (resultBitmap.getWidth() - pinmarker.getWidth()) / 2, (resultBitmap.getHeight() - pinmarker.getHeight()) / 2, null);
                deviceMarker.setIcon(new BitmapDrawable(getResources(), resultBitmap));
            }
        }

        // Same green, red or yellow status-image rule as initMap.
        if (cursor.getString(cursor.getColumnIndex("_on")).equals("1"))
            deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.green32));
        else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
            if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.red32));
            else
                deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.yellow32));
        }
        deviceMarker.setSnippet(cursor.getString(cursor.getColumnIndex("timeoff")));
        ((InfoBubble) deviceMarker.getInfoWindow()).setCoordText(getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")));
        ((InfoBubble) deviceMarker.getInfoWindow()).setTimestampText(cursor.getString(cursor.getColumnIndex("ts")));
        ((InfoBubble) deviceMarker.getInfoWindow()).setVoltageText(cursor.getString(cursor.getColumnIndex("v")));
        // Same radius rule as initMap: positive values show the accuracy line, others hide it.
        if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0.0) {
            ((InfoBubble) deviceMarker.getInfoWindow()).setLbsText(getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr), true);
        } else
            ((InfoBubble) deviceMarker.getInfoWindow()).setLbsText("", false);
        String dPlace = cursor.getString(cursor.getColumnIndex("place"));
        if (!(dPlace == null || dPlace.isEmpty() || dPlace.equals(getString(R.string.nodata))))
            ((InfoBubble) deviceMarker.getInfoWindow()).setPlaceText(dPlace);
        // Closing and reopening an open bubble makes it appear at the marker's new position with
        // the new texts.
        if (deviceMarker.isInfoWindowShown()) {
            deviceMarker.closeInfoWindow();
            deviceMarker.showInfoWindow();
        }

        mapView.invalidate();
    }

	/**
	 * Shows a server notification in a cancelable dialog with a "don't show again" checkbox. Only
	 * OK checks the box: when it is ticked, the notification id is sent to notify_noshow before
	 * the dialog closes.
	 */
	public void showLoginNotification(String mes,final long id){
		alertBuilder=new androidx.appcompat.app.AlertDialog.Builder(appContext);
		alertBuilder.setCancelable(true);
		final View viewLoginNote=getLayoutInflater().inflate(R.layout.login_notification, null);
		final TextView textNote=(TextView) viewLoginNote.findViewById(R.id.login_noteText);
		// The two line breaks leave space between the message and the checkbox.
		textNote.setText(mes+"\n\n");
		final CheckBox checkBoxLogin=(CheckBox) viewLoginNote.findViewById(R.id.login_noteHide);
		checkBoxLogin.setChecked(false);
		alertBuilder.setView(viewLoginNote);
		alertBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int i) {
				// An unticked box just dismisses, so the server is told only on an explicit
				// choice.
				if(checkBoxLogin.isChecked()) notifyNoShow(id);
				d.dismiss();
			}
		});
		alertBuilder.show();

	}


	@Override
	public void onBackPressed() {
		// Back always starts NewSolteTixActivity and finishes this one, rather than returning to
		// the previous screen.
		Intent intentBackLogon=new Intent(OSMMapActivity.appContext, NewSolteTixActivity.class);
		startActivity(intentBackLogon);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters. The locale and preferences are applied before setContentView;
		// the layout exists before any findViewById; appContext and progressDialog are set before
		// initMap or any listener uses them; the handler is created before the worker's first
		// message, which comes only after upd_interval seconds.
		super.onCreate(savedInstanceState);




        // On the newest SDK level checked here, a black view as tall as the status-bar inset is
        // added to the content view each time insets are dispatched. The insets are returned
        // unchanged so child views still receive them.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, windowInsets) -> {
                android.graphics.Insets systemBarsInsets = windowInsets.getInsets(android.view.WindowInsets.Type.statusBars());

                // Создаем UI элемент для рисования фона
                android.view.View statusBarBackground = new android.view.View(getWindow().getContext());
                statusBarBackground.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        systemBarsInsets.top));
                statusBarBackground.setBackgroundColor(getColor(android.R.color.black));
                ((android.view.ViewGroup) view).addView(statusBarBackground);

                return windowInsets;
            });
        }


		// One private preference file holds language, credentials, server, time zone, map and pane
		// settings for this screen.
		SharedPreferences sp=getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		android.content.res.Resources res=getResources(); android.content.res.Configuration conf=res.getConfiguration();
		// The stored "language" index, or LocaleIndexHelper's index for the current language,
		// selects an entry of locale_list. updateConfiguration applies it before any layout is
		// inflated, so the strings and views come out in that language.
		conf.locale =new Locale(getResources().getStringArray(R.array.locale_list)[sp.getInt("language", new app.commands.LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))]);
		res.updateConfiguration(conf, res.getDisplayMetrics());
		// With no stored index, a current language of "ru" gives 0 and anything else gives 1; this
		// value later chooses between the two standard tile sources.
		languageIndex=sp.getInt("language",conf.locale.getLanguage().equals("ru")?0:1);



		apiKey=sp.getString("api_key", "");
		password=sp.getString("user_pwd", "");
		serverUrl=sp.getString("server",getString( R.string.newhost));
		// Derives the newer API base by replacing the "/v1/" path part with "/v1.3/". A server
		// value without "/v1/" is copied unchanged.
		apiServerUrl=serverUrl.replace("/v1/", "/v1.3/");
		lastNotificationId = SessionHelper.getLastNotificationId();
		timeZoneOffset=sp.getString("user_tz","+03:00");
		hdMode=sp.getBoolean("map_hd_mode",false);
		// Defaults to the isTablet resource, so a tablet uses the tablet layout until the user
		// turns "show_as_tablet" off.
		boolean forceTabletMode=sp.getBoolean("show_as_tablet",isTablet(this));
		SharedPreferences.Editor ed=sp.edit();
		// commit writes synchronously, so "one_device_enable" is false on disk before the rest of
		// startup runs.
		ed.putBoolean("one_device_enable", false);
		ed.commit();


		isRefreshing=false;
		satelliteLayer=sp.getBoolean("osmmap_sat_layer",false);



		// Registers this activity as the listener; every later request result comes back through
		// deliver.
		dataSender= DataUpdater.getInstance(AppExecutors.getInstance(), getApplicationContext(), this);


		//получим размеры девайса

		if((!isTablet(this)) || (!forceTabletMode)) {
			// The tablet layout needs both the isTablet resource and the "show_as_tablet"
			// preference; if either is false, the phone layout is used.
			Log.d("osmmap", "phone");
			setContentView(R.layout.osmmaplayout);
		} else {
			Log.d("osmmap", "tablet");
			tabletLayout = true;
			setContentView(R.layout.tablet_state_layout);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			final int divider = 3;
			int statePanWidth=0;
			// In portrait the state pane takes the width divided by 2.5, otherwise a third of it.
			// A 1200-pixel portrait screen gives 480 pixels; a 1920-pixel landscape screen gives
			// 640.
			if (dm.heightPixels>dm.widthPixels) {
				final double coeff = 2.5;
				int pw = (int) (dm.widthPixels / coeff);
				statePanWidth=pw;
				LinearLayout sideDrawer = findViewById(R.id.state_state_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
				sidePaneParams.width = pw;
				sideDrawer.setLayoutParams(sidePaneParams);
				Log.d("osmmap", "orientation portrait");
			} else {
				LinearLayout sideDrawer = findViewById(R.id.state_state_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
				sidePaneParams.width = dm.widthPixels / divider;
				statePanWidth=sidePaneParams.width;
				sideDrawer.setLayoutParams(sidePaneParams);
			}
			slidingPane=(SlidingPaneLayout) findViewById(R.id.tablet_state_lay);
			// Saved by onDestroy. With nothing stored yet, the pane starts open.
			boolean isOpen=sp.getBoolean("open_state_pane", true);
			if (isOpen) {
				slidingPane.openPane();
				LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
				// The map pane is sized 10 pixels wider than the space beside the open state pane,
				// or the full width plus 10 when the pane is closed. For example, 1920 - 640 + 10
				// = 1290.
				sidePaneParams.width = dm.widthPixels - statePanWidth + 10;
				sideDrawer.setLayoutParams(sidePaneParams);
			} else {
				ImageView img=(ImageView) findViewById(R.id.slide_ruchka_img);
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));

				LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
				sidePaneParams.width = dm.widthPixels  + 10;
				sideDrawer.setLayoutParams(sidePaneParams);

			}
			// A transparent fade keeps the map from being dimmed while the pane slides over it.
			slidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
			// The handle toggles the pane and swaps the chevron so it points the way the pane will
			// move next.
			findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(slidingPane.isOpen()) {
						slidingPane.closePane();
						ImageView img=(ImageView) findViewById(R.id.slide_ruchka_img);
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
					}
					else {
						slidingPane.openPane();
						ImageView img=(ImageView) findViewById(R.id.slide_ruchka_img);
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
					}
				}
			});
			// Copied to a final local so the slide listener can use the pane width it was given.
			final int panetWidth=statePanWidth;
			slidingPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {

					Log.d("onslide", "v "+String.valueOf(slideOffset)+",view.w "+String.valueOf(panel.getWidth()));
					LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
					ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
					// Shrinks the map pane in step with the slide. For a 1920-pixel screen, a
					// 640-pixel pane and offset 0.5, the width is 1920 - 320 + 10 = 1610.
					sidePaneParams.width = dm.widthPixels -  (int)(slideOffset*panetWidth) + 10;
					sideDrawer.setLayoutParams(sidePaneParams);
				}

				@Override
				public void onPanelOpened(View panel) {
					LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
					ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
					sidePaneParams.width = dm.widthPixels - panetWidth + 10;
					sideDrawer.setLayoutParams(sidePaneParams);
				}

				@Override
				public void onPanelClosed(View panel) {
					LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
					ViewGroup.MarginLayoutParams sidePaneParams = (SlidingPaneLayout.LayoutParams) sideDrawer.getLayoutParams();
					// Once fully closed, the map pane goes back to MATCH_PARENT instead of a fixed
					// width.
					sidePaneParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					sideDrawer.setLayoutParams(sidePaneParams);
				}
			});


		}
		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The up arrow reaches onOptionsItemSelected, which treats every item as back.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// From here on, listeners, dialogs and static users can rely on appContext pointing at
		// this activity.
		appContext=OSMMapActivity.this;

		// Built once, not cancelable, and reused with different messages by every request path.
		progressDialog=new ProgressDialog(appContext);
		progressDialog.setCancelable(false);


		// permitAll lifts the thread-policy checks on this thread, so disk or network access on
		// the main thread is not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Context ctx=getApplicationContext();
		// osmdroid's configuration is loaded from the default shared preferences, and the user
		// agent is set before any tile is requested.
		org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

		// Every tile request carries this package name as its user agent.
		org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix.gps_iot");
		mapView=(org.osmdroid.views.MapView) findViewById(R.id.osmmapview);

		if (satelliteLayer) {
			TextView tv=(TextView) findViewById(R.id.osmmap_copyright);
			tv.setText(getString(R.string.osm_copyright_lbl2));
			mapView.setTileSource(new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "",
					new String[]{
							"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/",

					}) {
				@Override
				public String getTileURLString(final long tile) {
					return this.getBaseUrl()
							+ MapTileIndex.getZoom(tile) + "/"
							+ MapTileIndex.getY(tile) + "/"
							+ MapTileIndex.getX(tile)
							+ ".png";
				}
			});
			final ImageButton imgBtn=(ImageButton) findViewById(R.id.osmmap_layers);
			imgBtn.setImageResource(R.drawable.maplayers_pressed);
		} else {
			if (hdMode) {
				XYTileSource afSource = new XYTileSource("AF", 1, 18, 512, ".png",
						new String[]{
								"https://osm.maptiles.example/osm/",
								"https://a.osm.maptiles.example/osm/",
								"https://b.osm.maptiles.example/osm/",
								"https://c.osm.maptiles.example/osm/",
						}, "© OpenStreetMap contributors");
				mapView.setTileSource(afSource);
			} else {
				if(languageIndex==0) mapView.setTileSource(TileSourceFactory.MAPNIK);
				else  mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			}
			final ImageButton imgBtn=(ImageButton) findViewById(R.id.osmmap_layers);
			imgBtn.setImageResource(R.drawable.maplayers);
		}
		// The built-in zoom controls are off because the custom zoom buttons from initMap replace
		// them. Pinch zoom stays on, and tiles are scaled to screen density.
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		mapView.setTilesScaledToDpi(true);
		mapController=mapView.getController();

		Intent intentI=getIntent();
		// The launcher supplies name, lat, lng and sid. The title shows the passed name until the
		// database row replaces it.
		String dname=intentI.getStringExtra("name");
		latText=intentI.getStringExtra("lat");
		lngText=intentI.getStringExtra("lng");
		deviceId=intentI.getIntExtra("sid", -1);
		getSupportActionBar().setTitle(dname);



		// With no positive sid, no database is opened, initMap is not called and the map stays on
		// the chosen tile source only.
		if(deviceId>0) {
			dbHelper=new DeviceDatabase(this);
			String sql="sid="+String.format("%d",deviceId);
			try {
				cursor = dbHelper.database.query("newdevstats", null, sql, null, null, null, null);
			} catch (Exception e){
				Log.d("osmmap","read DB with "+e.toString());
			}
			// If the sid has no stored row, the user is sent back to the device list and this
			// screen closes.
			if(cursor.moveToFirst()) {

				getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));

				// The daily pane exists only in the tablet layout, so it is set up only there,
				// before the map is built.
				if(tabletLayout) setupDailyStats(savedInstanceState);

				Log.d("osmmap", "pre initmap");
				// The cursor is on the device row here, which initMap's marker setup needs.
				initMap();
				Log.d("osmmap", "post initmap");

			} else {
				Log.d("osmmap","no record, goto main");
				Intent backInt=new Intent(appContext, NewSolteTixActivity.class);
				startActivity(backInt);
				finish();
			}

		}


		// Set before the worker starts, so its loop condition holds from the first pass.
		isDataLoaded=true;

		worker=new Thread(new Runnable() {


			@Override
			public void run() {
				// The interval is in seconds, from "upd_interval" or the default resource. With
				// 30, messages go out at 30, 60, 90 seconds and so on. A value of 0 sends once at
				// once and never again, and a negative value never sends.
				final int timer=sp.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
				int trigger=0;

				try {
					while(isDataLoaded){
						if((isDataLoaded)&&(trigger==timer)){
							Log.d("osmmap", "inside timer:"+worker.getName());
							handler.sendEmptyMessage(3);
							trigger=0;
						}
						// One second per pass, so trigger counts seconds since the last send.
						TimeUnit.SECONDS.sleep(1);
						trigger++;
					}

				} catch(InterruptedException iex){
					Log.d("osmmap", "timer with"+iex.toString());

				} catch(Exception e){

					Log.d("osmmap", "timer with"+e.toString());

				}
				Log.d("osmmap", "exit timer:"+worker.getName());
			}
		});
		worker.start();
		Log.d("osmmap","start timer:"+worker.getName());


		// A no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread, so the request always starts from the UI thread even when the worker posts.
		handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					// Every message, whatever its what value, starts one request for deviceId over
					// the current dayFrom–dayTo range. tabletLayout tells DataUpdater which layout
					// is showing.
					dataSender.startSidRequest(deviceId, dayFrom, dayTo, tabletLayout);
				}

		};


		TextView tv=(TextView) findViewById(R.id.osmmap_copyright);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uriCopy;
				if(satelliteLayer) uriCopy = Uri.parse(getString(R.string.osm_copyright_link2));
				else uriCopy = Uri.parse(getString(R.string.osm_copyright_link));
				Intent intentCopy = new Intent(Intent.ACTION_VIEW, uriCopy);
				startActivity(intentCopy);
			}
		});

		// Obtained last in onCreate. onResume, which always follows onCreate, is the first caller
		// of startLocationUpdates.
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

	}

	@Override
	public void onDestroy() {
		// Stops the timer loop first, then releases the dialog, the cursor and the database; each
		// of the last two is closed only if it is still open.
		isDataLoaded=false;
		Log.d("osmmap","map destroy");
		if(progressDialog!=null) progressDialog.dismiss();
		if(!cursor.isClosed()) cursor.close();
		if(dbHelper.database.isOpen()) dbHelper.close();
		SharedPreferences sp=getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		final SharedPreferences.Editor ed=sp.edit();
		// Only the tablet layout has a sliding pane. commit saves its state synchronously, before
		// the activity goes away.
		if(tabletLayout) {
			ed.putBoolean("open_state_pane", slidingPane.isOpen());
			ed.commit();
		}

		// After these are cleared, stopLocationUpdates has nothing left to remove.
		if (locationListener != null ) locationListener=null;
		if(locationManager != null) locationManager=null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item, including the toolbar's up arrow, acts like back and leads to
		// NewSolteTixActivity.
		onBackPressed();
		return true;
	}

	@Override
	public void onResume() {
		// Undoes onStop: re-enables the timer loop, recentres on the stored position after a short
		// delay, requests fresh data at once and restarts location updates.
		super.onResume();
		Log.d("osmmap","map resume");
		isDataLoaded=true;

		// On the first resume the worker from onCreate is still running, so none is added. After
		// onStop has ended the loop, a fresh thread with the same counting rule replaces it.
		if(!worker.isAlive()){
			worker=new Thread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences sp=appContext.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
					final int timer=sp.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
					int trigger=0;


					try {
						while(isDataLoaded){
							if((isDataLoaded)&&(trigger==timer)){
								Log.d("osmmap", "inside timer:"+worker.getName());
								handler.sendEmptyMessage(3);
								trigger=0;
							}
							TimeUnit.SECONDS.sleep(1);
							trigger++;
						}

					} catch(InterruptedException iex){
						Log.d("osmmap", "timer with"+iex.toString());

					} catch(Exception e){
						Log.d("osmmap", "timer with"+e.toString());
					}
					Log.d("osmmap", "exit timer:"+worker.getName());
				}
			});
			worker.start();
		}

		// Runs 300 ms later on the main thread, through a new Handler bound to the main looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				try {
					// A closed cursor, for example after onDestroy, or a null one skips the
					// recentring; the map is still invalidated.
					if (cursor!=null) {
						if(!cursor.isClosed()) {
							GeoPoint gPt = new GeoPoint(
									Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))).doubleValue(),
									Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))).doubleValue());
							mapController.setCenter(gPt);
							// An empty or missing lbs_radius only centres the map and keeps the
							// current zoom.
							if((cursor.getString(cursor.getColumnIndex("lbs_radius"))==null)||(cursor.getString(cursor.getColumnIndex("lbs_radius")).equals(""))){
							}else {
								// radius in metres converted to degrees
								Double dxm = Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))).doubleValue() * 8.9e-06;
								double currentLat = Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))).doubleValue();
								double currentLon = Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))).doubleValue();
								// The box is the radius in degrees north and south, and widened
								// east and west by dividing by the cosine term. A 500 m radius
								// gives 0.00445 degrees; at latitude 55 the cosine of 0.99 is
								// about 0.549, so east and west move by about 0.0081.
								double north = currentLat + dxm;
								double south = currentLat - dxm;
								double east = currentLon + dxm / Math.cos(currentLat * 0.018);
								double west = currentLon - dxm / Math.cos(currentLat * 0.018);

								BoundingBox bb = new BoundingBox(north, east, south, west);
								// false means the zoom to the box jumps there without animating.
								mapView.zoomToBoundingBox(bb, false);
							}
							}
					}
				} catch(Exception e){
					Log.d("osmmap", "error read db: "+e.toString());
				}

				mapView.invalidate();
			}
		}, 300);

		// Asks for data straight away instead of waiting for the first timer tick.
		handler.sendEmptyMessage(5);
		try{
			// requestLocationUpdates throws SecurityException when location permission is missing.
			// That and any other failure are only logged, and the screen keeps working without a
			// position.
			startLocationUpdates();
		} catch (Exception e){
			Log.d("osmmap", "try start locations update with exc."+e.getMessage());
		}
	}

	@Override
	public void onStop() {
		// Clearing the flag ends the timer loop within about a second, and location updates stop
		// while the screen is hidden.
		Log.d("osmmap","stop map");
		isDataLoaded=false;
		stopLocationUpdates();
		super.onStop();
	}

    @Override
    public void deliver(Intent aData) {
        // Result callback from DataUpdater. It closes the wait dialog, may show a one-time upgrade
        // warning, then acts on the "result" string. "ok" refreshes the notification, cursor, pane
        // and marker; "no_devices" clears the table; the remaining error strings give a log line,
        // a toast or a logout.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SharedPreferences sPref = appContext.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        String strResult = aData.getStringExtra("result");
        Log.d("osmmap", "dataservice result: " + strResult);
        // Missing extras count as false, so only an explicit flag triggers the warning.
        updWarningA = aData.getBooleanExtra("updwarning_a", false);
        updWarningB = aData.getBooleanExtra("updwarning_b", false);
        // The "onetimeupgradewarning" flag is saved before the dialog is shown, so the warning
        // appears at most once per install, whichever flag caused it.
        if ((updWarningA || updWarningB) && !sPref.getBoolean("onetimeupgradewarning", false)) {
            ed.putBoolean("onetimeupgradewarning", true).apply();
            final String packageName = getPackageName();
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            // If both flags are set, the second setMessage replaces the first, so warning B's text
            // is shown with its extra cancel button.
            if (updWarningA) {
                builder.setMessage(R.string.login_upd_warning_a);
            }
            if (updWarningB) {
                builder.setMessage(R.string.login_upd_warning_b);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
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
            // The flags are cleared before show, so nothing on this object carries the warning
            // over to a later result.
            updWarningA = updWarningB = false;
            builder.show();
        }
        // On "ok", a new notification is shown only when its text is non-empty, its id is 0 or
        // more, and the id differs from the one SessionHelper stored. For example, a stored id of
        // 4 and a delivered id of 5 shows the dialog once.
        if (strResult.equals("ok")) {
            lastNotificationId = aData.getLongExtra("notification_id", -1L);
            notificationText = aData.getStringExtra("notification_new");
            if(!notificationText.isEmpty() && lastNotificationId>=0) {
                if (lastNotificationId != SessionHelper.getLastNotificationId()){
                    // The id is stored before the dialog appears, so the same notification does
                    // not reappear even if the user closes it without ticking the box.
                    SessionHelper.setLastNotificationId(lastNotificationId);
                    showLoginNotification(notificationText, lastNotificationId);
                }
            }
            try {
                // A cursor already closed by onDestroy skips the refresh; any exception inside is
                // logged without stopping the app.
                if (!cursor.isClosed()) {

                    // requery re-runs the cursor's original sid query, so the rows DataUpdater
                    // just wrote become visible without opening a new cursor.
                    cursor.requery();
                    // An empty device table after requery means there is nothing to show, so the
                    // user goes to NewSolteTixActivity and this screen closes.
                    if (!cursor.moveToFirst()) {
                        Log.d("osmmap", "no record, goto main");
                        startActivity(new Intent(appContext, NewSolteTixActivity.class));
                        finish();
                        return;
                    }
                    // The phone layout has no info pane, so only the tablet layout is refilled.
                    if (tabletLayout) {
                        fillDeviceInfo(cursor);
                    }
                    // Moves the marker to the fresh coordinates. panTo skips the move when either
                    // value is the no-data text.
                    panTo(cursor.getString(cursor.getColumnIndex("lat")), cursor.getString(cursor.getColumnIndex("lng")));

                }
            } catch (Exception e) {
                Log.d("osmmap", "try panto after db write with " + e.toString());
            }
        } else {
            // "no_devices" empties newdevstats through a separate helper when the current cursor
            // still has rows, then tells the user. The early return skips the checks for other
            // result strings.
            if (strResult.equals("no_devices")) {
                DeviceDatabase theDBHelper = new DeviceDatabase(appContext);
                if (cursor.getCount() > 0) {
                    theDBHelper.database.delete("newdevstats", null, null);
                }
                theDBHelper.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(getString(R.string.newmain_nodevices));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return;
            }
            // A "requery" result does nothing beyond closing the dialog. Of the other strings, an
            // invalid URL is only logged, an auth error shows a toast and logs out, a monitoring
            // error shows a toast, and anything else is ignored.
            if (!strResult.equals("requery")) {
                if (strResult.equals("error.invalid url")) {
                    Log.d("osmmap", getString(R.string.error_conn_error));
                } else {
                    if (strResult.equals("auth error")) {
                        Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                        logout();
                    } else {
                        if (strResult.equals("monitoring error")) {
                            Toast.makeText(appContext, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the SIM balance of this device in the background. The optional SIM slot
     * comes from the clicked view's Integer tag, 1 or 2 as set in fillDeviceInfo.
     * BalanceTask.showBalance then writes the answer into the matching balance view. Without a
     * connected network only a toast appears.
     */
    public void refreshSimBal(View view) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String urlString;
        if (networkInfo != null && networkInfo.isConnected()) {

            int simId = -1;
            // A missing tag leaves slot -1. A tag that is not an Integer fails the cast and also
            // gives -1, so the request is sent without a sim parameter.
            if (view != null && view.getTag() != null) {
                try {
                    simId = (Integer) view.getTag();
                } catch (Exception castE) {
                    // tag is not a SIM number: query without it
                    simId = -1;
                }
            }

            // serverUrl is joined without a separator. The query adds api_key, the URL-encoded
            // password and the device id, plus "&sim=2" for example when the second slot was
            // tapped.
            urlString = serverUrl + "monitoring/sim_get_balance?";
            try {
                urlString = urlString + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&server_device_id=" + String.valueOf(deviceId);
                if (simId > 0) {
                    urlString += "&sim=" + String.valueOf(simId);
                }
            } catch (UnsupportedEncodingException e) {
                Log.d("osmmap", e.toString());
            }
            // The shared dialog stays up until showBalance dismisses it.
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.nt_wait));
                progressDialog.show();
            }
            // The task keeps the slot so showBalance can pick the SIM 1 or SIM 2 balance view on
            // omega-style devices.
            BalanceTask requestTask = new BalanceTask(simId);
            requestTask.execute(new String[]{urlString});
        } else {
            Toast.makeText(OSMMapActivity.this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shows a toast explaining the icon that was tapped. The view's tag must be a String naming a
     * group and an index, such as "gps_2" or "power_4"; only exact matches within a group show
     * anything. For "inout_1" the toast also carries the line-1 polarity text when that field is
     * not blank.
     */
    public void showHint(View view) {
        String tagstr = (String) view.getTag();
        // Groups are picked by substring, so a tag such as "gsm_1o" still falls in the gsm group
        // and then matches its own exact case.
        if (tagstr.contains("gsm")) {
            if (tagstr.equals("gsm_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_1o")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
            }
        }
        if (tagstr.contains("gps")) {
            if (tagstr.equals("gps_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gps_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gps_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gps_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
            }

        }
        if (tagstr.contains("power")) {
            if (tagstr.equals("power_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("power_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("power_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("power_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
            }

        }
        if (tagstr.contains("inout")) {
            // The polarity view read here belongs to the in/out card, which fillDeviceInfo adds
            // only for types 13 and 20. It holds text only when that line runs in mode 4 or 5.
            if (tagstr.equals("inout_1")) {
                TextView tv = (TextView) findViewById(R.id.dsi_content_line1_pol);
                String polText = tv.getText().toString();
                if (polText.trim().isEmpty()) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_inout1) + " " + getString(R.string.nc_custom_micro_config_polarity_hint) + ": " + polText, Toast.LENGTH_LONG).show();
                }
            }
        }

        if (tagstr.contains("sens")) {
            if (tagstr.equals("sens_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("sens_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("sens_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
            }
        }

        if (tagstr.contains("timer")) {
            if (tagstr.equals("timer_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("timer_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("timer_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
            }
        }

        if (tagstr.contains("loc")) {
            if (tagstr.equals("loc_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
            }

        }


    }

    // Заполняет панель сведений об устройстве по записи курсора
    public void fillDeviceInfo(Cursor cursor) {
        // Fills the device pane from the given row. Types 13, 14, 17, 20–24 and 26 get a freshly
        // built stack of cards inside newds_late_lay; all other types fill the fixed views of the
        // older panel. Both paths end by filling the shared daily-statistics rows. Types 13 and 20
        // also need their newdevMicrostats row; without it the user is sent back to the device
        // list.
        TextView newdevmore_curstate = (TextView) findViewById(R.id.newds_curstate);

        getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
        int devtype = cursor.getInt(cursor.getColumnIndex("type"));
        // Card layout for these types; within it, 14, 17, 21–24 and 26 form the omega group with
        // two SIM slots, while 13 and 20 are micro devices.
        if (devtype==13 || devtype==14 || devtype==17 || devtype==20
                || devtype==21 || devtype==22 || devtype==23 || devtype==24
                || devtype==26) {
            Cursor microCursor = null;
            // The micro row is matched on sid here, while gotoSetDetails matches the same table on
            // _id.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                microCursor = dbHelper.database.query("newdevMicrostats", null,
                        "sid=" + String.valueOf(deviceId), null, null, null, null);
                if (microCursor.moveToFirst() == false) {
                    Log.d("osmmap", "no micro record, goto main");
                    Intent intent = new Intent(appContext, NewSolteTixActivity.class);
                    startActivity(intent);
                    finish();
                    microCursor.close();
                    return;
                }
            }

            String device_limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            int owner = cursor.getInt(cursor.getColumnIndex("owner"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String imei = cursor.getString(cursor.getColumnIndex("imei"));
            String sim1 = cursor.getString(cursor.getColumnIndex("phone"));

            String imeiName = imei;

            // убираем строку с надписью Устройство мониторинга
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            // скрываем строку текущего состояния
            newdevmore_curstate.setVisibility(View.GONE);

            LinearLayout newdevmore_late = (LinearLayout) findViewById(R.id.newds_late_lay);
            newdevmore_late.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getLayoutInflater();
            // Removing the old cards first lets deliver call this on every refresh without
            // stacking duplicates.
            newdevmore_late.removeAllViews();

            View vName = inflater.inflate(R.layout.dsi_tablet_name, null);
            TextView tvImeiName = (TextView) vName.findViewById(R.id.dsi_content_imei);
            tvImeiName.setText(imeiName);
            // The device-type name comes from newdevtypes by _id equal to the type number. If
            // there is no such row, "device" goes into the same format string.
            Cursor typesCursor = dbHelper.database.query("newdevtypes", null,
                    "_id=" + String.valueOf(devtype), null, null, null, null);
            if (typesCursor.moveToFirst()) {
                String typeName = typesCursor.getString(typesCursor.getColumnIndex("name"));
                TextView tvImeiType = (TextView) vName.findViewById(R.id.dsi_content_imei_hint);
                Object[] fmtArgs = {typeName};
                tvImeiType.setText(String.format(getString(R.string.dsi_content_imei_hint), fmtArgs));
            } else {
                String typeName = "device";
                TextView tvImeiType = (TextView) vName.findViewById(R.id.dsi_content_imei_hint);
                Object[] fmtArgs = {typeName};
                tvImeiType.setText(String.format(getString(R.string.dsi_content_imei_hint), fmtArgs));
            }

            TextView tvSim = (TextView) vName.findViewById(R.id.dsi_content_sim);
            // Omega devices show phone_n and may show phone2_n. Others show phone and always hide
            // the second SIM line. An empty phone2_n also hides it.
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                tvSim.setText(cursor.getString(cursor.getColumnIndex("phone_n")));
            } else {
                tvSim.setText(sim1);
            }
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 ||devtype == 24 || devtype == 26) {
                if (cursor.getString(cursor.getColumnIndex("phone2_n")).isEmpty()) {
                    vName.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    vName.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                } else {
                    TextView tvSim2 = (TextView) vName.findViewById(R.id.dsi_content_sim2);
                    tvSim2.setText(cursor.getString(cursor.getColumnIndex("phone2_n")));
                    vName.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    vName.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }
            } else {
                vName.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                vName.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }

            // Omega devices use the gsm card variant with two operator and balance fields.
            View vGsm;
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                vGsm = inflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            } else {
                vGsm = inflater.inflate(R.layout.dsi_tablet_gsm, null);
            }
            String gsm = cursor.getString(cursor.getColumnIndex("gsm"));
            // A reading with a "dB" unit after at least one character is shown as is, and the
            // number before the unit picks the bar icon. For "75 dB", substring gives "75 ",
            // trimming gives 75, and 75 falls in the up-to-80 band, the 66 yellow icon.
            if (gsm != null && gsm.indexOf("dB")>0) {
                TextView tvGsm=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_tv);
                tvGsm.setText(gsm);
                int iposs = gsm.indexOf("dB");
                gsm = gsm.substring(0, iposs);
                try {
                    int gsmDb = Integer.valueOf(gsm.trim());
                    // Bands: exactly 0 gives the empty icon; up to 60 full green; up to 70 the 83
                    // green; up to 80 the 66 yellow; up to 90 the 50 yellow; up to 95 the 33
                    // yellow; anything higher the 16 red plus a red hint icon. Larger numbers mean
                    // fewer bars here.
                    if (gsmDb == 0) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    } else if (gsmDb<=60) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    } else if (gsmDb<=70) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    } else if (gsmDb<=80) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    } else if (gsmDb<=90) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    } else if (gsmDb<=95) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    } else {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ImageView iv_hintGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_hint);
                        iv_hintGsm.setImageResource(R.drawable.dsi_icon_gsm_red);
                    }
                } catch (Exception ex) {
                    // A non-numeric number part hides the bar icon and replaces the text with the
                    // no-data string.
                    ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                    ivGsm.setVisibility(View.GONE);
                    TextView tvNodata=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_tv);
                    tvNodata.setText(getString(R.string.nodata));
                }

            }
            else {
                try {
                    // Without a unit, the text is read as a level from 0 to 8 that sets both the
                    // icon and a level caption. For example, "3" gives the 50 yellow icon and the
                    // level-3 text. A null or empty value, or a number outside 0–8, leaves the
                    // card as inflated.
                    if (gsm!=null && !gsm.isEmpty()) {
                        int gsmLvl = Integer.valueOf(gsm.trim());
                        switch (gsmLvl) {
                            case 0:
                                ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm.setText(getString(R.string.gsm_level0));
                                break;
                            case 1:
                                ImageView ivGsm1 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm1.setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                TextView tvGsm1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm1.setText(getString(R.string.gsm_level1));
                                break;
                            case 2:
                                ImageView ivGsm2 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm2.setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                TextView tvGsm2 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm2.setText(getString(R.string.gsm_level2));
                                break;
                            case 3:
                                ImageView ivGsm3 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm3.setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                TextView tvGsm3 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm3.setText(getString(R.string.gsm_level3));
                                break;
                            case 4:
                                ImageView ivGsm4 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm4.setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                TextView tvGsm4 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm4.setText(getString(R.string.gsm_level4));
                                break;
                            case 5:
                                ImageView ivGsm5 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm5.setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                TextView tvGsm5 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm5.setText(getString(R.string.gsm_level5));
                                break;
                            case 6:
                                ImageView ivGsm6 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm6.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                TextView tvGsm6 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm6.setText(getString(R.string.gsm_level6));
                                break;
                            case 7:
                                ImageView ivGsm7 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm7.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                TextView tvGsm7 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm7.setText(getString(R.string.gsm_level7));
                                break;
                            case 8:
                                ImageView ivGsm8 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm8.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                TextView tvGsm8 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm8.setText(getString(R.string.gsm_level8));
                                break;
                        }
                    }
                } catch (Exception ex) {
                    // A value that is not an integer hides the icon and shows the no-data text, as
                    // in the dB branch.
                    ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                    ivGsm.setVisibility(View.GONE);
                    TextView tvNodata=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_tv);
                    tvNodata.setText(getString(R.string.nodata));
                }
            }
            TextView tvGsm_ts=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_ts);
            tvGsm_ts.setText(cursor.getString(cursor.getColumnIndex("gsm_ts")));
            TextView tvLbs=(TextView)vGsm.findViewById(R.id.dsi_content_lbs);
            tvLbs.setText(cursor.getString(cursor.getColumnIndex("lbs")));
            // The two arrays are parallel: the name at index i belongs to the network code at the
            // same index.
            String[] gsmOperCodes = getResources().getStringArray(R.array.mnc_codes);
            String[] gsmOperVals = getResources().getStringArray(R.array.mnc_values);

            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                // Omega devices start with the no-data text for the current operator and both SIM
                // operators. The loop then replaces each one whose code matches the current, SIM 1
                // or SIM 2 code.
                String cur_mnc = cursor.getString(cursor.getColumnIndex("cur_mnc"));
                TextView tvGsmCurrOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_cur_oper);
                tvGsmCurrOper.setText(getString(R.string.nc_custom1_oper_hint) + ":" +
                        getString(R.string.nodata_common));
                TextView tvGsmOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                tvGsmOper.setText(getString(R.string.nodata_common));
                TextView tvGsmOper2 = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                tvGsmOper2.setText(getString(R.string.nodata_common));
                String sim1_mnc = cursor.getString(cursor.getColumnIndex("sim1_mnc"));
                String sim2_mnc = cursor.getString(cursor.getColumnIndex("sim2_mnc"));
                final SharedPreferences prefs = appContext.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // The tap-to-refresh hint card is hidden for good once the user dismisses it,
                // through the "simbal_refresh_hint" preference.
                boolean isSimUpdatedHint = prefs.getBoolean("simbal_refresh_hint", false);
                if (isSimUpdatedHint) {
                    vGsm.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                } else {
                    vGsm.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setVisibility(View.GONE);
                            prefs.edit().putBoolean("simbal_refresh_hint", true).apply();
                        }
                    });
                }
                for (int i=0; i<gsmOperCodes.length; i++) {
                    if (cur_mnc.equals(gsmOperCodes[i])) {
                        TextView tvGsmCurrOper_1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_cur_oper);
                        tvGsmCurrOper_1.setText(getString(R.string.nc_custom1_oper_hint) + ":" +
                                gsmOperVals[i]);
                    }
                    if (sim1_mnc.equals(gsmOperCodes[i])) {
                        // Long operator names get smaller text: up to 5 characters 12 sp, 6 to 8
                        // characters 10 sp, more than 8 characters 8 sp. A 7-character name is
                        // shown at 10 sp.
                        if (gsmOperVals[i].length() > 5) {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gsmOperVals[i].length() > 8) {
                                tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                            }
                        }
                        else {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        }
                        TextView tvGsmOper_1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                        tvGsmOper_1.setText(gsmOperVals[i]);

                    }
                    // The Integer tags 1 and 2 tell refreshSimBal which SIM slot was tapped. They
                    // and the click listeners are reassigned on every pass, and the last
                    // assignment stays.
                    vGsm.findViewById(R.id.dsi_content_gsmoper).setTag(1);
                    vGsm.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The listener looks the view up through the activity at click
                                    // time, after the card has been added to the pane, and passes
                                    // it so refreshSimBal can read its tag.
                                    refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                                }
                            }
                    );

                    if (sim2_mnc.equals(gsmOperCodes[i])) {
                        if (gsmOperVals[i].length() > 5) {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gsmOperVals[i].length() > 8) {
                                tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                            }
                        }
                        else {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        }
                        TextView tvGsmOper2_1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                        tvGsmOper2_1.setText(gsmOperVals[i]);
                    }
                    vGsm.findViewById(R.id.dsi_content_gsmoper2).setTag(2);
                    vGsm.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                                }
                            }

                    );

                }
                // An empty stored balance shows the no-data text; otherwise the stored text is
                // shown as is.
                if (cursor.getString(cursor.getColumnIndex("sim1_bal")).isEmpty()) {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim1bal);
                    tvGsm.setText(getString(R.string.nodata_common));
                } else {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim1bal);
                    tvGsm.setText(cursor.getString(cursor.getColumnIndex("sim1_bal")));
                }
                if (cursor.getString(cursor.getColumnIndex("sim2_bal")).isEmpty()) {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim2bal);
                    tvGsm.setText(getString(R.string.nodata_common));
                } else {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim2bal);
                    tvGsm.setText(cursor.getString(cursor.getColumnIndex("sim2_bal")));
                }
                // With two SIMs, the slot in use gets the green SIM background: used_sim 1 marks
                // the first slot and any other value the second. With one SIM, the unused slot's
                // operator and balance are hidden.
                if (cursor.getInt(cursor.getColumnIndex("sim_cnt")) == 2) {
                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1)
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                        tvGsm.setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                    else
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                        tvGsm.setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }

                } else {
                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1)
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                        tvGsm.setVisibility(View.GONE);
                        TextView tvGsm_bal = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim2bal);
                        tvGsm_bal.setVisibility(View.GONE);
                    }
                    else
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                        tvGsm.setVisibility(View.GONE);
                        TextView tvGsm_bal1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim1bal);
                        tvGsm_bal1.setVisibility(View.GONE);
                    }
                }
            }
            else {
                // Non-omega card devices have a single network code. The name gets the same
                // length-based text sizes as above, and the no-data text stays when nothing
                // matches.
                String mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                TextView tvGsmOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                tvGsmOper.setText(getString(R.string.nodata_common));
                for (int i=0; i<gsmOperCodes.length; i++) {
                    if (mnc.equals(gsmOperCodes[i])) {
                        if (gsmOperVals[i].length() > 5) {
                            tvGsmOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gsmOperVals[i].length() > 8) {
                                tvGsmOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                            }
                        }
                        else {
                            tvGsmOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        }
                        tvGsmOper.setText(gsmOperVals[i]);
                    }
                }
            }
            // Satellite count tint: the no-data text or a count of 2 or fewer is red, 3 to 5
            // yellow, 6 or more green, and anything that is not an integer red. "4" gives yellow.
            View vGps = inflater.inflate(R.layout.dsi_tablet_gps, null);
            String satellites = cursor.getString(cursor.getColumnIndex("sat"));
            if (satellites.equals(appContext.getString(R.string.nodata_common))) {
                ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_red));
            } else {
                try {
                    int satC = Integer.parseInt(satellites);
                    if (satC <= 2) {
                        ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                        DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_red));
                    } else if (satC <= 5) {
                        ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                        DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_yellow));
                    } else {
                        ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                        DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_green));
                    }

                } catch (Exception ex) {
                    ImageView it = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                }
            }
            TextView tvGps = (TextView) vGps.findViewById(R.id.dsi_content_gps);
            tvGps.setText(satellites);
            // The no-data speed text is swapped for the common no-data text before display.
            String speedStr = cursor.getString(cursor.getColumnIndex("v"));

            if (speedStr.equals(getString(R.string.nodata))) {
                speedStr = getString(R.string.nodata_common);
            }
            // Each comma becomes a line break, so a comma-separated speed value shows one part per
            // line.
            speedStr = speedStr.replace(",", "\n");

            TextView tvSpeed = (TextView) vGps.findViewById(R.id.dsi_content_speed);
            tvSpeed.setText(speedStr);

            TextView tvH = (TextView) vGps.findViewById(R.id.dsi_content_h);
            // Height is read as an int and shown with the metre suffix.
            tvH.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("height"))) + getString(R.string.metr));

            TextView tvCrAcc = (TextView) vGps.findViewById(R.id.dsi_content_cracc);
            tvCrAcc.setText(String.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) + getString(R.string.metr));

            TextView tvCoords = (TextView) vGps.findViewById(R.id.dsi_content_coords);
            tvCoords.setText(cursor.getString(cursor.getColumnIndex("tscrd")) + "  " + cursor.getString(cursor.getColumnIndex("lat")) + " " + cursor.getString(cursor.getColumnIndex("lng")));

            View vPower = inflater.inflate(R.layout.dsi_tablet_power, null);
            // The battery icon is shown only when the voltage text is non-empty and not the
            // no-data text. The voltage then picks one of five levels, from full (1) to empty (5),
            // with thresholds that depend on the device family.
            String ipwrStr = cursor.getString(cursor.getColumnIndex("ipwr"));
            ImageView imgpwr = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
            imgpwr.setVisibility(View.GONE);
            if (!ipwrStr.isEmpty() && !ipwrStr.equals(appContext.getString(R.string.nodata_common))) {
                imgpwr.setVisibility(View.VISIBLE);
            }
            try {
                int lvl = 1;
                double power = Double.valueOf(ipwrStr.trim());
                // Micro devices use inclusive bounds of 4.1, 3.9, 3.61 and 3.31 volts. A reading
                // of 3.95 is level 2, the 75 green icon.
                if (devtype == 13 || devtype == 20) {
                    if (power >= 4.1) lvl = 1;
                    else if (power >= 3.9) lvl = 2;
                    else if (power >= 3.61) lvl = 3;
                    else if (power >= 3.31) lvl = 4;
                    else lvl = 5;
                } else if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                        || devtype == 23 || devtype == 24 || devtype == 26) {
                    // Omega thresholds depend on the firmware version string. Versions 8.0, 8.2
                    // and 8.4 use 4.09, 3.89, 3.59 and 3.29; 8.3, 8.5 and 8.7 use 4.94, 4.59, 4.29
                    // and 3.99; any other version uses 5.94, 5.59, 4.69 and 4.49.
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    double one, two, three, four;
                    one = 5.94;
                    two = 5.59;
                    three = 4.69;
                    four = 4.49;

                    if (version.equals("8.2") || version.equals("8.4") || version.equals("8.0")) {
                        one = 4.09;
                        two = 3.89;
                        three = 3.59;
                        four = 3.29;
                    }
                    if (version.equals("8.3") || version.equals("8.5") || version.equals("8.7")) {
                        one = 4.94;
                        two = 4.59;
                        three = 4.29;
                        four = 3.99;
                    }
                    // Omega comparisons are strictly greater. With version 8.2, 3.7 volts is above
                    // 3.59 but not above 3.89, so the level is 3, the 50 yellow icon; exactly 3.89
                    // is also level 3.
                    if (power > one) lvl = 1;
                    else if (power > two) lvl = 2;
                    else if (power > three) lvl = 3;
                    else if (power > four) lvl = 4;
                    else lvl = 5;
                } else {
                    if (devtype >= 12) {
                        if (power >= 4.95) lvl = 1;
                        else if (power >= 4.6) lvl = 2;
                        else if (power >= 4.31) lvl = 3;
                        else if (power >= 4.01) lvl = 4;
                        else lvl = 5;
                    } else {
                        if (power >= 5.95) lvl = 1;
                        else if (power >= 5.7) lvl = 2;
                        else if (power >= 5.51) lvl = 3;
                        else if (power >= 5.21) lvl = 4;
                        else lvl = 5;
                    }
                }
                // Levels map one to one onto five battery drawables, from the 100 green icon to
                // the 0 red one.
                switch (lvl) {
                    case 1:
                        ImageView iiv_bat1 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat1.setImageResource(R.drawable.dsi_icon_battery_100_green);
                        break;
                    case 2:
                        ImageView iiv_bat2 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat2.setImageResource(R.drawable.dsi_icon_battery_75_green);
                        break;
                    case 3:
                        ImageView iiv_bat3 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat3.setImageResource(R.drawable.dsi_icon_battery_50_yellow);
                        break;
                    case 4:
                        ImageView iiv_bat4 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat4.setImageResource(R.drawable.dsi_icon_battery_25_red);
                        break;
                    case 5:
                        ImageView iiv_bat5 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat5.setImageResource(R.drawable.dsi_icon_battery_0_red);
                        break;
                }

            } catch (Exception ex) {
                // A voltage that is not a number hides the icon, but the text below still shows
                // the raw value with the volt suffix.
                imgpwr = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                imgpwr.setVisibility(View.GONE);
            }

            TextView tvCurBat = (TextView) vPower.findViewById(R.id.dsi_content_bat);
            tvCurBat.setText(ipwrStr + getString(R.string.volt));
            // Micro devices show the fixed limit text instead of spent capacity, tint the heater
            // and charger red when on and grey when off, and tint the external-power icon black
            // when epwr_n is non-zero. With epwr_n zero the icon is grey and its label hidden.
            if (devtype == 13 || devtype == 20) {
                TextView tvBatSpent = (TextView) vPower.findViewById(R.id.dsi_content_bat_spent);
                tvBatSpent.setText(getString(R.string.dsi_bat_limit_micro));
                if (cursor.getInt(cursor.getColumnIndex("heater_on")) == 0) {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                    tvHeat.setText(R.string.off);
                } else {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                    tvHeat.setText(R.string.on);
                }
                if (cursor.getInt(cursor.getColumnIndex("charger_on")) == 0) {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_charge);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));

                } else {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_charge);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                }
                String epwr = cursor.getString(cursor.getColumnIndex("epwr"));
                if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_black));
                } else {
                    vPower.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                TextView tvExpl = (TextView) vPower.findViewById(R.id.dsi_content_epwr);
                tvExpl.setText(epwr);
            } else {
                // Other card devices show the spent capacity from batmah. A device reporting
                // external-power info without USB info hides the whole external-power block;
                // otherwise it follows the same epwr_n rule as micro devices.
                TextView tvBatSpent = (TextView) vPower.findViewById(R.id.dsi_content_bat_spent);
                tvBatSpent.setText(getString(R.string.dsi_bat_spent_pre, cursor.getString(cursor.getColumnIndex("batmah"))));
                tvBatSpent.setVisibility(View.VISIBLE);
                if (cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1 &&
                        cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) != 1) {
                    TextView epwrTextLabel = (TextView) vPower.findViewById(R.id.dsi_content_epwr);
                    epwrTextLabel.setVisibility(View.GONE);
                    vPower.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    vPower.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String epwr = cursor.getString(cursor.getColumnIndex("epwr"));
                    if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                        ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_black));
                    } else {
                        vPower.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }
                    TextView tvExpl = (TextView) vPower.findViewById(R.id.dsi_content_epwr);
                    tvExpl.setText(epwr);
                }
                vPower.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                vPower.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                // The heater row appears only when the device reports external or USB power info
                // and has_heater is non-zero. heater_raw 1 shows it red and on; any other value
                // shows it grey and off.
                if (cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1
                        || cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1) {
                    if (cursor.getInt(cursor.getColumnIndex("has_heater")) != 0) {
                        vPower.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        vPower.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (cursor.getInt(cursor.getColumnIndex("heater_raw")) == 1) {
                            ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                            DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                            TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                            tvHeat.setText(R.string.on);
                        } else {
                            ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                            DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                            TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                            tvHeat.setText(R.string.off);
                        }
                    }
                    try {
                        double power = Double.valueOf(ipwrStr.trim());
                        // The charge icon turns red only while external or USB power is present
                        // and the battery is under 4.1 volts. With USB power at 3.9 volts it is
                        // red; at 4.2 volts it is hidden. A voltage that is not a number leaves
                        // the icon untouched.
                        if (((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1 && cursor.getInt(cursor.getColumnIndex("ext_pwr")) == 1) ||
                                (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1 && cursor.getInt(cursor.getColumnIndex("usb_pwr")) == 1)) && power < 4.1) {
                            ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_charge);
                            DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                        } else {
                            vPower.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // The in/out card is added to the pane only for micro types, and reads the micro row
            // opened above.
            View vInOut = inflater.inflate(R.layout.dsi_tablet_inout, null);
            if (devtype == 13 || devtype == 20) {

                // Raw line-1 mode and both line-active flags. A flag counts as active only when it
                // equals 1.
                int mode = microCursor.getInt(microCursor.getColumnIndex("Mline1mode_raw"));
                boolean line1_on = (microCursor.getInt(microCursor.getColumnIndex("MLine1Active")) == 1);
                boolean line2_on = (microCursor.getInt(microCursor.getColumnIndex("MLine2Active")) == 1);
                TextView tvLin1pol = (TextView) vInOut.findViewById(R.id.dsi_content_line1_pol);
                tvLin1pol.setText("");
                tvLin1pol.setVisibility(View.GONE);
                if (!line1_on) {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line1_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    TextView tvline1 = (TextView) vInOut.findViewById(R.id.dsi_content_line1);
                    tvline1.setText(R.string.dsi_inout_line1_off);
                } else {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line1_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    TextView tvline1 = (TextView) vInOut.findViewById(R.id.dsi_content_line1);
                    tvline1.setText(R.string.dsi_inout_line1_on);
                }

                // Modes 4 and 5 each set a polarity caption. The view stays hidden, but showHint
                // reads its text for "inout_1".
                if (mode == 4) {
                    tvLin1pol.setText(getString(R.string.nc_custom_micro_config_pol1));
                } else if (mode == 5) {
                    tvLin1pol.setText(getString(R.string.nc_custom_micro_config_pol2));
                }


                if (!line2_on) {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line2_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    TextView tvline2 = (TextView) vInOut.findViewById(R.id.dsi_content_line2);
                    tvline2.setText(R.string.dsi_inout_line2_off);
                    // Tapping the line-2 icon opens the commands screen with the opposite action
                    // preselected: "micro_line2_turnon" while the line is off. The map finishes.
                    vInOut.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(appContext, NewCommandsActivity.class);

                            // The listener reads the shared cursor when clicked, so it uses
                            // whatever row the cursor holds at that moment.
                            intent.putExtra("sid", String.valueOf(cursor.getLong(cursor.getColumnIndex("sid"))));
                            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                            intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                            intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnon");

                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line2_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    TextView tvline2 = (TextView) vInOut.findViewById(R.id.dsi_content_line2);
                    tvline2.setText(R.string.dsi_inout_line2_on);
                    vInOut.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(appContext, NewCommandsActivity.class);

                            intent.putExtra("sid", String.valueOf(cursor.getLong(cursor.getColumnIndex("sid"))));
                            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                            intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                            intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnoff");

                            startActivity(intent);
                            finish();
                        }
                    });
                }

                // Both the config icon and its label open the short-commands screen on
                // "micro_config", with the same extras as the line-2 listeners.
                View.OnClickListener gotoMicroCfg = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(appContext, NewShortCommands.class);

                        intent.putExtra("sid", String.valueOf(cursor.getLong(cursor.getColumnIndex("sid"))));
                        intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                        intent.putExtra("id", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                        intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                        intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                        intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                        intent.putExtra("gotocom", "micro_config");

                        startActivity(intent);
                        finish();
                    }
                };

                vInOut.findViewById(R.id.dsi_content_toconfig).setOnClickListener(gotoMicroCfg);
                vInOut.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(gotoMicroCfg);
            }

            // Micro devices use the sensors card with a balance field: device_limit_edit "1" shows
            // no data and hides the package line, and "0" shows textinfo. Other card devices use
            // the omega sensors panel instead.
            View vSensors = inflater.inflate(R.layout.dsi_tablet_sens, null);
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                TextView tvBal = (TextView) vSensors.findViewById(R.id.dsi_content_bal);
                TextView tvBalPack = (TextView) vSensors.findViewById(R.id.dsi_content_bal_pack);
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    tvBal.setText(getString(R.string.nodata));
                    tvBalPack.setVisibility(View.GONE);
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    tvBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                }

                // A placeholder date or the no-data text in textinfots hides the balance timestamp
                // line.
                if (cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                        cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                    tvBalPack.setVisibility(View.GONE);
                } else {
                    tvBalPack.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
                }
            } else {
                vSensors = inflater.inflate(R.layout.dsi_panel_sens_omega, null);

            }
            TextView tvSensT_1 = (TextView) vSensors.findViewById(R.id.dsi_content_temp);
            tvSensT_1.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));

            int v_state = cursor.getInt(cursor.getColumnIndex("v_state"));
            // v_state 1 shows the stopped text and 2 the moving text. Any other value, including
            // 0, shows no data.
            switch (v_state)
            {
                case 0:
                    TextView dirTv = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv.setText(getString(R.string.nodata));
                    break;
                case 1:
                    TextView dirTv_1 = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv_1.setText(getString(R.string.dsi_movement_off));
                    break;
                case 2:
                    TextView dirTv_2 = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv_2.setText(getString(R.string.dsi_movement_on));
                    break;
                default:
                    TextView dirTv_default = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv_default.setText(getString(R.string.nodata));
                    break;
            }


            // Empty or no-data temperatures keep the default tint. An integer below -20 is blue,
            // above 40 red, and anything else black, so "-25" is blue and "45" red. A decimal such
            // as "21.5" fails to parse and keeps the default tint.
            if (cursor.getString(cursor.getColumnIndex("tmp")).isEmpty() ||
                    cursor.getString(cursor.getColumnIndex("tmp")).equals(appContext.getString(R.string.nodata_common))) {

            } else {
                String tempStr = cursor.getString(cursor.getColumnIndex("tmp")).trim();
                try {
                    int tempInt = Integer.parseInt(tempStr);
                    if (tempInt < -20) {
                        ImageView it = (ImageView) vSensors.findViewById(R.id.dsi_content_temp_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_blue));
                    } else if (tempInt > 40) {
                        ImageView it = (ImageView) vSensors.findViewById(R.id.dsi_content_temp_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    } else {
                        ImageView it = (ImageView) vSensors.findViewById(R.id.dsi_content_temp_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_black));
                    }
                } catch (Exception ex) {
                }
            }

            TextView tvSensT = (TextView) vSensors.findViewById(R.id.dsi_content_temp);
            tvSensT.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));

            // Micro timers show time and interval, for example "T1 08:00 60". The mode line
            // appears only when workingmode_1 (or workingmode_2 for T2) is not blank.
            View vTimers = inflater.inflate(R.layout.dsi_tablet_timer, null);
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                TextView tvT1 = (TextView) vTimers.findViewById(R.id.dsi_content_t1);
                tvT1.setText("T1 " + cursor.getString(cursor.getColumnIndex("alarmdate_12")) + " " + cursor.getString(cursor.getColumnIndex("interval_1")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).trim().isEmpty()) {
                    vTimers.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                } else {
                    TextView tvT1Mode = (TextView) vTimers.findViewById(R.id.dsi_content_t1mode);
                    tvT1Mode.setText(getString(R.string.dsi_t_mode) + ": " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                }

                TextView tvT2 = (TextView) vTimers.findViewById(R.id.dsi_content_t2);
                tvT2.setText("T2 " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + " " + cursor.getString(cursor.getColumnIndex("interval_2")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).trim().isEmpty()) {
                    vTimers.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                } else {
                    TextView tvT2Mode = (TextView) vTimers.findViewById(R.id.dsi_content_t2mode);
                    tvT2Mode.setText(getString(R.string.dsi_t_mode) + ": " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            } else {
                // Other devices show date, time and interval, with the mode lines and both extra
                // icons hidden.
                vTimers.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                vTimers.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                vTimers.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                vTimers.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);

                TextView tvT1 = (TextView) vTimers.findViewById(R.id.dsi_content_t1);
                tvT1.setText("T1 " + cursor.getString(cursor.getColumnIndex("alarmdate_11")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")) + " " + cursor.getString(cursor.getColumnIndex("interval_1")));
                TextView tvT2 = (TextView) vTimers.findViewById(R.id.dsi_content_t2);
                tvT2.setText("T2 " + cursor.getString(cursor.getColumnIndex("alarmdate_21")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + " " + cursor.getString(cursor.getColumnIndex("interval_2")));
            }

            View vLocFull = inflater.inflate(R.layout.dsi_panel_loc, null);

            // The address is trimmed and loses one trailing comma, so "Street 1," becomes "Street
            // 1". A null place throws here.
            String adres = cursor.getString(cursor.getColumnIndex("place")).trim();
            if (adres.endsWith(",")) {
                adres = adres.substring(0, adres.length() - 1);
            }

            TextView tvLoc = (TextView) vLocFull.findViewById(R.id.dsi_content_loc);
            tvLoc.setText(adres);
            final String locText = adres;
            // The copy button puts the cleaned address on the clipboard as plain text labelled
            // "Location".
            vLocFull.findViewById(R.id.dsi_content_copyloc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", locText);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            // The uplink card shows the state text, the switch-off time and the same green, red or
            // yellow status image as the map marker.
            View vUplink = inflater.inflate(R.layout.dsi_uplink_state, null);
            TextView nikstate = (TextView) vUplink.findViewById(R.id.dsi_uplink_curstate);
            nikstate.setText(cursor.getString(cursor.getColumnIndex("ontext")));
            TextView t = (TextView) vUplink.findViewById(R.id.dsi_uplink_toff);
            t.setText(cursor.getString(cursor.getColumnIndex("timeoff")));
            String on = cursor.getString(cursor.getColumnIndex("_on"));
            String off_30days = cursor.getString(cursor.getColumnIndex("off_30days"));
            if (on.equals("1")) {
                ImageView iv = (ImageView) vUplink.findViewById(R.id.dsi_uplink_img);
                iv.setImageResource(R.drawable.green32);
            } else if (on.equals("0")) {
                if (off_30days.equals("1")) {
                    ImageView iv = (ImageView) vUplink.findViewById(R.id.dsi_uplink_img);
                    iv.setImageResource(R.drawable.red32);
                } else {
                    ImageView iv = (ImageView) vUplink.findViewById(R.id.dsi_uplink_img);
                    iv.setImageResource(R.drawable.yellow32);
                }
            }
            // Cards are added in this order: uplink, name, gsm, gps, power, in/out (micro only),
            // sensors, timers, location.
            newdevmore_late.addView(vUplink);

            newdevmore_late.addView(vName);
            newdevmore_late.addView(vGsm);
            newdevmore_late.addView(vGps);
            newdevmore_late.addView(vPower);
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                newdevmore_late.addView(vInOut);
            }
            newdevmore_late.addView(vSensors);
            newdevmore_late.addView(vTimers);
            newdevmore_late.addView(vLocFull);

            // The micro cursor opened at the start is closed only after its last read above.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                microCursor.close();
            }
            // Omega devices keep the daily statistics rows only for firmware 8.2 and 8.4. Other
            // versions hide the daily title, the date row and three of the statistics rows.
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                if (cursor.getString(cursor.getColumnIndex("version")).equals("8.2") || cursor.getString(cursor.getColumnIndex("version")).equals("8.4")) {
                } else {
                    findViewById(R.id.newds_daily).setVisibility(View.GONE);
                    findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll17).setVisibility(View.GONE);
                }
            }
        } else {
            // Older panel for the remaining types: fixed views filled straight from the row.
            newdevmore_curstate.setText(cursor.getString(cursor.getColumnIndex("ontext")));

// обновляется дата отключения
            TextView timeoff = (TextView) findViewById(R.id.newds_timeoff);
            ImageView onimj = (ImageView) findViewById(R.id.newds_onimj);
            TextView nGsm = (TextView) findViewById(R.id.newds_gsm);
            TextView nSat = (TextView) findViewById(R.id.newds_sat);
            TextView nIpwr = (TextView) findViewById(R.id.newds_ipwr);
            TextView nIpwrMax = (TextView) findViewById(R.id.newds_ipwr_max);
            TextView nEpwr = (TextView) findViewById(R.id.newds_epwr);
            TextView nV = (TextView) findViewById(R.id.newds_v);
            TextView nTmp = (TextView) findViewById(R.id.newds_tmp);
            TextView nGeo = (TextView) findViewById(R.id.newds_geo);
            TextView nTscrd = (TextView) findViewById(R.id.newds_tscrd);
            TextView nPanic = (TextView) findViewById(R.id.newds_panic);
            TextView nAlarm = (TextView) findViewById(R.id.newds_alarm);
            TextView nT1 = (TextView) findViewById(R.id.newds_t1);
            TextView nT2 = (TextView) findViewById(R.id.newds_t2);
            TextView nPlace = (TextView) findViewById(R.id.newds_geo2);
            TextView nAlwayson = (TextView) findViewById(R.id.newds_settings);
            timeoff.setText(cursor.getString(cursor.getColumnIndex("timeoff")));

            String on = cursor.getString(cursor.getColumnIndex("_on"));
            String off_30days = cursor.getString(cursor.getColumnIndex("off_30days"));

            // Same status-image rule as the map marker: green when _on is "1", otherwise red or
            // yellow by off_30days.
            if (on.equals("1"))
                onimj.setImageResource(R.drawable.green32);
            else if (on.equals("0")) {
                if (off_30days.equals("1"))
                    onimj.setImageResource(R.drawable.red32);
                else
                    onimj.setImageResource(R.drawable.yellow32);
            }

            nGsm.setText(cursor.getString(cursor.getColumnIndex("gsm")));
            nSat.setText(cursor.getString(cursor.getColumnIndex("sat")));

            // A voltage of "0" shows "absent". Otherwise a non-zero batmah is appended, giving
            // text like "<volts> <V> / <mAh> <mAh label>".
            if (cursor.getString(cursor.getColumnIndex("ipwr")).equals("0"))
                nIpwr.setText(getString(R.string.absent));
            else {
                if (!cursor.getString(cursor.getColumnIndex("batmah")).equals("0"))
                    nIpwr.setText(cursor.getString(cursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " + cursor.getString(cursor.getColumnIndex("batmah")) + " " + getString(R.string.mah));
                else
                    nIpwr.setText(cursor.getString(cursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
            }

            nIpwrMax.setVisibility(View.GONE);
            // Types 12, 16 and 18 show a capacity hint with the fixed figure written in each case.
            // Other types keep it hidden.
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                case 12:
                    nIpwrMax.setVisibility(View.VISIBLE);
                    nIpwrMax.setText(String.format(getResources().getString(R.string.newds_ipwr_max_hint), "1100"));
                    break;
                case 16:
                    nIpwrMax.setVisibility(View.VISIBLE);
                    nIpwrMax.setText(String.format(getResources().getString(R.string.newds_ipwr_max_hint), "2200"));
                    break;
                case 18:
                    nIpwrMax.setVisibility(View.VISIBLE);
                    nIpwrMax.setText(String.format(getResources().getString(R.string.newds_ipwr_max_hint), "3500"));
                    break;
            }

            nEpwr.setText(cursor.getString(cursor.getColumnIndex("epwr")));

            nV.setText(cursor.getString(cursor.getColumnIndex("v")));

            nTmp.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + getString(R.string.cels));

            nGeo.setText(cursor.getString(cursor.getColumnIndex("lng")) + "  " + cursor.getString(cursor.getColumnIndex("lat")));
            nTscrd.setText(cursor.getString(cursor.getColumnIndex("tscrd")));
            nPanic.setText(cursor.getString(cursor.getColumnIndex("panic")));
            nAlarm.setText(cursor.getString(cursor.getColumnIndex("alarm")));


            // First timer: a placeholder date means no data, and mode "F" shows the interval form.
            // Type 12 always shows the full date, time, interval and mode. Other types show the
            // full form only while the alarm time is still ahead, and the interval form once it
            // has passed.
            String alertDate = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            if (alertDate.equals("01.01.1970"))
                nT1.setText(getString(R.string.nodata));
            else {

                //if there fixid mode
                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).equals("F"))
                    nT1.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_1")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                else if (cursor.getInt(cursor.getColumnIndex("type")) == 12) {
                    alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                    alertDate += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                    alertDate += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                    nT1.setText(alertDate);
                } else {
                    // Parsed in the phone's default zone from "dd.MM.yyyy HH:mm", for example a
                    // date followed by " 08:00".
                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    try {
                        Date alert = df.parse(cursor.getString(cursor.getColumnIndex("alarmdate_11")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")));

                        Date current = new Date();


                        if (current.after(alert)) {
                            nT1.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_1")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_1")));

                        } else {
                            alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                            alertDate += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                            alertDate += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                            nT1.setText(alertDate);
                        }


                    } catch (ParseException e) {
                        // A date or time that cannot be parsed falls back to the full text form.
                        alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                        alertDate += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                        alertDate += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                        nT1.setText(alertDate);
                    }
                }
            }
            // The second timer follows the same rules with the _21, _22 and _2 columns. Its
            // separators are placed differently but the resulting text has the same shape.
            alertDate = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (alertDate.equals("01.01.1970"))
                nT2.setText(getString(R.string.nodata));
            else {
                //if there fixid mode
                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).equals("F")) {
                    nT2.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_2")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                } else if (cursor.getInt(cursor.getColumnIndex("type")) == 12) {
                    alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", ";
                    alertDate += cursor.getString(cursor.getColumnIndex("interval_2")) + ", ";
                    alertDate += cursor.getString(cursor.getColumnIndex("workingmode_2"));
                    nT2.setText(alertDate);
                } else {
                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    try {
                        Date alert = df.parse(cursor.getString(cursor.getColumnIndex("alarmdate_21")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")));

                        Date current = new Date();


                        if (current.after(alert))
                            nT2.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_2")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                        else {
                            alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", ";
                            alertDate += cursor.getString(cursor.getColumnIndex("interval_2")) + ", ";
                            alertDate += cursor.getString(cursor.getColumnIndex("workingmode_2"));
                            nT2.setText(alertDate);
                        }


                    } catch (ParseException e) {
                        alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", ";
                        alertDate += cursor.getString(cursor.getColumnIndex("interval_2")) + ", ";
                        alertDate += cursor.getString(cursor.getColumnIndex("workingmode_2"));
                        nT2.setText(alertDate);


                    }
                }
            }
            nPlace.setText(cursor.getString(cursor.getColumnIndex("place")));

            nAlwayson.setText(cursor.getString(cursor.getColumnIndex("alwayson")));

            String device_limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));

            // device_limit_edit "1" hides the overflow row; "0" or other values leave it visible.
            if (device_limit_edit.equals("1"))
                findViewById(R.id.newsd_overflow).setVisibility(View.GONE);

            // Type 12 has no external-power or alarm-button rows in this panel.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 12) {
                LinearLayout extpwr = (LinearLayout) findViewById(R.id.newds_extpwr_lay);
                LinearLayout alarmb = (LinearLayout) findViewById(R.id.newds_alarmb_lay);

                extpwr.setVisibility(View.GONE);
                alarmb.setVisibility(View.GONE);
            }
            findViewById(R.id.newds_simbal_lay).setVisibility(View.VISIBLE);

            TextView nSimBal = (TextView) findViewById(R.id.newds_simbal);
            TextView nSimBalTs = (TextView) findViewById(R.id.nds_simbalts);

            // Types 12 and 18 can also show the package balance (textinfopak): alone when limit
            // editing is on, or after textinfo with " / " when it is off. An empty package value
            // with limit editing on shows no data and hides the timestamp.
            if (devtype == 12 || devtype == 18) {
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    if (!cursor.getString(cursor.getColumnIndex("textinfopak")).equals(""))
                        nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfopak")));
                    else {
                        nSimBal.setText(getString(R.string.nodata));
                        nSimBalTs.setVisibility(View.GONE);
                    }
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    if (cursor.getString(cursor.getColumnIndex("textinfopak")).equals(""))
                        nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                    else
                        nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")) + " / " + cursor.getString(cursor.getColumnIndex("textinfopak")));
                }
            } else {
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    nSimBal.setText(getString(R.string.nodata));
                    nSimBalTs.setVisibility(View.GONE);
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                }
            }

            // A placeholder date or the no-data text hides the balance timestamp.
            if (cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                    cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                nSimBalTs.setVisibility(View.GONE);
            } else {
                nSimBalTs.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
            }
        }
        // Shared by both layouts: mileage, speeds, moving time and fuel for the requested day.
        TextView nMileage = (TextView) findViewById(R.id.newds_mileage);
        TextView nAvgSp = (TextView) findViewById(R.id.newds_avgsp);
        TextView nMaxSp = (TextView) findViewById(R.id.newds_maxsp);
        TextView nMoveTime = (TextView) findViewById(R.id.newds_movetime);
        TextView nFuel = (TextView) findViewById(R.id.newds_fuel);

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

        nMileage.setText(cursor.getString(cursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        nAvgSp.setText(cursor.getString(cursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        nMaxSp.setText(cursor.getString(cursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));

        try {
            // movetime holds seconds. Values that are not numbers are shown raw, and zero or
            // negative values show "0 hours".
            long sec = Long.parseLong(cursor.getString(cursor.getColumnIndex("movetime")));

            // Worked example: 3725 seconds gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2
            // minutes, and 3725 % 60 = 5 seconds.
            if (sec > 0)
                nMoveTime.setText(String.valueOf(sec / 3600) + " " + getString(R.string.hours) + " " +
                        String.valueOf((sec % 3600) / 60) + " " + getString(R.string.mins) + " " + String.valueOf(sec % 60) + " " + getString(R.string.sec));
            else
                nMoveTime.setText("0" + " " + getString(R.string.hours));

        } catch (Exception ex) {
            nMoveTime.setText(cursor.getString(cursor.getColumnIndex("movetime")));
        }

        // The fuel value gets the litre suffix.
        nFuel.setText(cursor.getString(cursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));

    }

    /**
     * Looks up the drawable named marker_triangle_<n> at run time. getIdentifier returns 0 when no
     * drawable has that name.
     */
    public int getTriangleMarkerId(int markericon) // map markers id
    {
        int i = getResources().getIdentifier("marker_triangle_" + String.valueOf(markericon), "drawable", getPackageName());
        return i;
    }

    /**
     * Builds marker_<first>_<second>. Callers pass icon_color first and icon_type second, so
     * colour 3 and type 2 give marker_3_2. A missing name yields 0, like the triangle lookup.
     */
    public int getMarkerId(int markerdirection, int markericon) // map markers id
    {
        int i = getResources().getIdentifier("marker_" + String.valueOf(markerdirection) + "_" + String.valueOf(markericon), "drawable", getPackageName());
        return i;
    }

    /**
     * Sends the notification id to the notify_noshow endpoint with api_key and the encoded
     * password, in the background through RequestTask. Without a connected network nothing is
     * sent.
     */
    public void notifyNoShow(long did) {

        ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        if ((netInfo != null) && (netInfo.isConnected()))
        {
            // serverUrl is joined without a separator, the same as in refreshSimBal.
            String request = serverUrl + "user/notify_noshow?";

            try {
                request += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("osmmap", e.toString());
            }

            request += "&id=" + String.valueOf(did);
            // the request carries the credentials, so only the id is logged
            Log.d("osmmap", "notify_noshow id=" + String.valueOf(did));
            // RequestTask shows the shared dialog first and hides it when the request finishes.
            new RequestTask().execute(new String[]{request});
            return;
        }
    }

    /**
     * Marker bubble with coordinate-source, accuracy, place, timestamp and voltage lines. Tapping
     * its background copies the place text to the clipboard.
     */
    private class InfoBubble extends MarkerInfoWindow {
        public InfoBubble(MapView mapView) {
            // The bonuspack_bubble layout is inflated at construction and kept as mView, which the
            // setters below write into.
            super(R.layout.bonuspack_bubble, mapView);
        }
        @Override
        public void onOpen(Object item) {
            // The tap listener is set each time the bubble opens, after the base class has set up
            // the view.
            super.onOpen(item);
            LinearLayout clickfon = (LinearLayout)mView.findViewById(R.id.bonuspack_buble_fon);

            clickfon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        TextView locView = InfoBubble.this.mView.findViewById(R.id.bubble_place);
                        String loc = locView.getText().toString();
                        // Only a non-empty place is copied. Errors during copying are swallowed,
                        // so a tap never crashes the map.
                        if(!loc.isEmpty()) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Location", loc);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    return;
                }
            });
        }

        public void setCoordText(String s) {
            TextView tv = mView.findViewById(R.id.bubble_coord_str);
            tv.setText(s);
        }

        /**
         * With vis false the line is hidden and the text argument is not applied, so the old text
         * stays in the view unseen.
         */
        public void setLbsText(String s, boolean vis) {
            TextView tv = mView.findViewById(R.id.bubble_lbs_str);
            if(vis) {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }
        }
        /**
         * Makes the place line visible. Nothing in this class hides it again, so an earlier place
         * stays on show if a later row has none.
         */
        public void setPlaceText(String s) {
            TextView tv = mView.findViewById(R.id.bubble_place);
            tv.setVisibility(View.VISIBLE);
            tv.setText(s);
        }
        public void setTimestampText(String s) {
            TextView tv = mView.findViewById(R.id.bubble_ts);
            tv.setText(s);
        }
        /**
         * Visibility follows the activity cursor's "v" column, not the argument; callers pass that
         * same column, so the two agree.
         */
        public void setVoltageText(String s) {
            TextView tv = mView.findViewById(R.id.bubble_v);

            if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata))){
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Date picker for the tablet daily pane. It is static and reaches the activity only through
     * the static fields dateButton, dailyTitleView, nextDateButton, timeZoneOffset, progressDialog
     * and handler, which setupDailyStats and onCreate must have set.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the date shown on the date button as the default date in the picker
            String selDate = dateButton.getText().toString();
            // Splitting on literal dots gives day, month and year: "07.11" followed by a year
            // gives day 7 and month index 10, since DatePickerDialog months start at 0.
            String[] selDateDigits = selDate.split("\\.");
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, Integer.valueOf(selDateDigits[2]), Integer.valueOf(selDateDigits[1]) - 1, Integer.valueOf(selDateDigits[0]));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month is 0-based, so "month < 9" zero-pads the 1-based months 1 to 9. Month index 8
            // becomes "09" and index 9 becomes "10"; days below 10 also get a leading zero.
            int month1 = month + 1;
            dateButton.setText(String.format(day < 10 ? "0%d" : "%d", day) + "." + String.format(month < 9 ? "0%d" : "%d", month1) + "." + String.valueOf(year));

            // The range is rebuilt in the same "yyyy-MM-ddT00:00:00" plus offset form that
            // setupDailyStats uses.
            dayFrom = String.valueOf(year) + "-" +
                    String.format(month < 9 ? "0%d" : "%d", month1) + "-" +
                    String.format(day < 10 ? "0%d" : "%d", day) +
                    "T00:00:00" + timeZoneOffset;
            dayTo = String.valueOf(year) + "-" +
                    String.format(month < 9 ? "0%d" : "%d", month1) + "-" +
                    String.format(day < 10 ? "0%d" : "%d", day) +
                    "T23:59:59" + timeZoneOffset;

            String todayTZ;
            String DateLocal;

            // Same GMT custom-ID conversion as setupDailyStats, so "today" is judged in the
            // profile's zone.
            todayTZ = timeZoneOffset.substring(0, 3) + timeZoneOffset.substring(4, 6);

            TimeZone tz;
            tz = TimeZone.getTimeZone("GMT" + todayTZ);

            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
            formatter1.setTimeZone(tz);

            DateLocal = formatter1.format(new Date());

            String datepickerDate = String.valueOf(year) + "-" + String.format(month < 9 ? "0%d" : "%d", month1) + "-" + String.format(day < 10 ? "0%d" : "%d", day);

            // Choosing today restores the "today" title and disables the next-day button. Any
            // other day enables it, even a future day.
            if (DateLocal.equals(datepickerDate)) {
                dailyTitleView.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                nextDateButton.setEnabled(false);
            } else {
                dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                nextDateButton.setEnabled(true);
            }
            progressDialog.setMessage(getString(R.string.nt_wait));
            progressDialog.show();
            // The handler ignores the value 7 and requests the new range; deliver closes the
            // dialog.
            handler.sendEmptyMessage(7);
        }
    }

    /**
     * Fires a status-only request in the background. It shows the shared dialog before, and hides
     * it after unless the activity is finishing. The status string it returns is not acted on.
     */
    public class RequestTask extends AsyncTask {

        /**
         * The answer starts as "error.invalid url", which stays only when fetchUrlStatus throws.
         */
        protected String requestInBackground(String... data) {

            String answer = "error.invalid url";
            try {
                answer = fetchUrlStatus(data[0]);
            } catch (IOException e) {
                // Only the stream close inside fetchUrlStatus can throw here. The dialog is
                // dismissed and the default string returned.
                progressDialog.dismiss();
            }

            return answer;
        }

        /**
         * The result string does not affect the outcome; the only effect is hiding the dialog.
         */
        protected void showResult(String result) {

            if(!isFinishing()) {
                if(progressDialog != null) progressDialog.dismiss();
            }

        }

        /**
         * execute receives a String[] as its varargs array, so params is that array and the cast
         * holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        /**
         * Runs on the main thread before the background work and reuses the shared dialog with the
         * wait text.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.show();
        }
    }


    /**
     * Asks the server for the SIM balance in the background and shows it in the device pane.
     * fetchBalance fills message, balance, balancePak and balanceTs on the worker thread;
     * showBalance reads them on the main thread after AsyncTask hands the result back.
     */
    public class BalanceTask extends AsyncTask {

        /**
         * Strings filled from the JSON reply; fields absent from the reply stay empty.
         */
        String message = "";
        String balance = "";
        String balancePak = "";
        String balanceTs = "";

        /**
         * 1 or 2 picks the SIM 1 or SIM 2 balance view for omega devices. Any other value leaves
         * them untouched.
         */
        int simSlot = 0;

        public BalanceTask(int slot) {
            this.simSlot = slot;
        }

        /**
         * Sends a POST with no body, using a 25-second connect limit and a 20-second read limit. A
         * 200 reply is parsed for code, message and balances. Any other status returns that code
         * as text, and an exception returns "error.invalid url".
         */
        protected String fetchBalance(String... urls) {

            InputStream is = null;
            // Starts as "OK", so a 200 reply without a code field counts as success.
            String result = "OK";
            try {
                URL url = new URL(urls[0]);

                if (url.toString().contains("https")) {
                    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    c.setReadTimeout(20000);
                    c.setConnectTimeout(25000);
                    c.setDoInput(true);
                    Log.d("osmmap", "send getSimBal request sid=" + String.valueOf(deviceId));
                    c.connect();
                    int code = c.getResponseCode();

                    if (code == 200) {
                        is = c.getInputStream();

                        Log.d("osmmap", "got response on deldev");

                        Reader reader = null;
                        reader = new InputStreamReader(is, "UTF-8");

                        JsonReader jr = new JsonReader(reader);

                        // Gson's JsonReader walks one flat object. nextString also returns numbers
                        // as text, so a numeric code compares as a string.
                        jr.beginObject();

                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("code")) {
                                result = jr.nextString();
                                // code 1001 counts as success
                                if (result.equals("1001")) {
                                    result = "OK";
                                }
                            } else if (name.equals("message")) {
                                message = jr.nextString();
                            } else if (name.equals("balance")) {
                                balance = jr.nextString();
                            } else if (name.equals("balance_pak")) {
                                balancePak = jr.nextString();
                            } else if (name.equals("balance_ts")) {
                                balanceTs = jr.nextString();
                            } else {
                                // Unknown keys are skipped with skipValue, so new fields in the
                                // reply don't break parsing.
                                jr.skipValue();
                            }
                        }
                        jr.endObject();
                        jr.close();


                    } else {
                        // Non-200 codes come back as their number in text form, which showBalance
                        // compares against its error codes.
                        result = String.valueOf(code);
                    }
                } else {
                    // The plain-http branch repeats the same request and parsing without the HTTPS
                    // cast.
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    c.setReadTimeout(20000);
                    c.setConnectTimeout(25000);
                    c.setDoInput(true);

                    Log.d("osmmap", "send getSimBal request sid=" + String.valueOf(deviceId));

                    c.connect();
                    int code = c.getResponseCode();

                    if (code == 200) {
                        is = c.getInputStream();

                        Log.d("osmmap", "got response on deldev");

                        Reader reader = null;
                        reader = new InputStreamReader(is, "UTF-8");

                        JsonReader jr = new JsonReader(reader);

                        jr.beginObject();

                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("code")) {
                                result = jr.nextString();
                                // code 1001 counts as success
                                if (result.equals("1001")) {
                                    result = "OK";
                                }
                            } else if (name.equals("message")) {
                                message = jr.nextString();
                            } else if (name.equals("balance")) {
                                balance = jr.nextString();
                            } else if (name.equals("balance_pak")) {
                                balancePak = jr.nextString();
                            } else if (name.equals("balance_ts")) {
                                balanceTs = jr.nextString();
                            } else {
                                jr.skipValue();
                            }
                        }
                        jr.endObject();
                        jr.close();


                    } else {
                        result = String.valueOf(code);
                    }
                }

                return result;

            } catch (Exception e) {
                Log.d("osmmap", e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Could not close the stream
                        return "error.invalid url";
                    }
                }
            }
            // Reached only after an exception was caught and logged above.
            return "error.invalid url";
        }

        /**
         * Hides the dialog and, on "OK", re-reads the device row to pick the target views by type.
         * Micro types use their balance card views. Omega types use the SIM view for simSlot.
         * Other types use the older panel's balance and timestamp views. On failure a toast shows
         * the mapped message or the server's own message.
         */
        protected void showBalance(String result) {
            if (progressDialog != null) progressDialog.dismiss();
            if (result.equals("OK")) {
                String selection = "sid=" + String.format("%d", deviceId);
                // The shared cursor is replaced by this fresh query, so later readers see the same
                // row as the pane.
                cursor = dbHelper.database.query("newdevstats", null, selection, null, null, null, null);
                if (cursor.moveToFirst()) {
                    TextView dsiSimBalTV = findViewById(R.id.newds_simbal);
                    TextView dsiSimBalTSTV = findViewById(R.id.nds_simbalts);

                    // Micro types write into the card's balance and package views; their text then
                    // follows the final else branch below.
                    if (cursor.getInt(cursor.getColumnIndex("type")) == 13 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                        dsiSimBalTV = findViewById(R.id.dsi_content_bal);
                        dsiSimBalTSTV = findViewById(R.id.dsi_content_bal_pack);
                    } else if (cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                        // Only slot 1 or 2 has a target. Any other slot, such as -1 from an
                        // untagged view, returns without changing anything.
                        switch (simSlot) {
                            case 1:
                                dsiSimBalTV = findViewById(R.id.dsi_content_gsm_sim1bal);
                                break;
                            case 2:
                                dsiSimBalTV = findViewById(R.id.dsi_content_gsm_sim2bal);
                                break;
                            default:
                                return;
                        }
                    }
                    if ((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 26)) {
                        // Omega devices with limit editing on show only the package balance, or no
                        // data, at 8 sp. With it off they show balance at 12 sp, or balance and
                        // package on two lines at 8 sp. No timestamp is set here.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balancePak.equals("")) {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                dsiSimBalTV.setText(balancePak);

                            } else {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                dsiSimBalTV.setText(getString(R.string.nodata));
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balancePak.equals("")) {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                dsiSimBalTV.setText(balance);
                            } else {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                dsiSimBalTV.setText(balance + "\n" + balancePak);
                            }
                        }
                    } else if ((cursor.getInt(cursor.getColumnIndex("type")) == 12) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 18)) {
                        // Types 12 and 18 show the package balance, or balance and package joined
                        // by " / ", plus the timestamp unless it holds a placeholder date or the
                        // no-data text.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balancePak.equals("")) {
                                dsiSimBalTV.setText(balancePak);
                            } else {
                                dsiSimBalTV.setText(getString(R.string.nodata));
                                dsiSimBalTSTV.setVisibility(View.GONE);
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balancePak.equals("")) {
                                dsiSimBalTV.setText(balance);
                            } else {
                                dsiSimBalTV.setText(balance + " / " + balancePak);
                            }
                        }
                        if (balanceTs.contains("01.01.1970") || balanceTs.contains(getString(R.string.nodata))) {
                            dsiSimBalTSTV.setVisibility(View.GONE);
                        } else {
                            dsiSimBalTSTV.setText(balanceTs);
                        }
                    } else {
                        // All other types show no data and hide the timestamp when limit editing
                        // is on, or the plain balance when it is off. The timestamp follows the
                        // same placeholder rule.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            dsiSimBalTV.setText(getString(R.string.nodata));
                            dsiSimBalTSTV.setVisibility(View.GONE);
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            dsiSimBalTV.setText(balance);
                        }
                        if (balanceTs.contains("01.01.1970") || balanceTs.contains(getString(R.string.nodata))) {
                            dsiSimBalTSTV.setVisibility(View.GONE);
                        } else {
                            dsiSimBalTSTV.setText(balanceTs);
                        }
                    }
                }
            } else {
                // Four known codes map to their own string resources. Any other failure, including
                // "error.invalid url", shows the server message, which stays empty if none was
                // read.
                if (result.equals("2001")) {
                    Toast.makeText(appContext, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
                } else if (result.equals("1007")) {
                    Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                } else if (result.equals("3119")) {
                    Toast.makeText(appContext, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
                } else if (result.equals("2002")) {
                    Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            }
            Log.d("osmmap", result);
        }

        /**
         * The String[] given to execute arrives here unchanged, as in RequestTask.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBalance((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so showBalance can update views directly.
            showBalance((String) result);
        }

    }
}
