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

import tools.GpsHelper;
import tools.DeviceListAdapter;
import markers.DeviceMarker;
import geo.GeoHelper;
import panels.SlidingPanelLayout;
import popups.PopupHolder;
import storage.DeviceDatabase;

import ru.soltetix.gps_iot.R;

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

/**
 * Cursor.getColumnIndex can return -1, which lint flags in every bn*Action method below. The check
 * is suppressed for the whole class.
 */
@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {
    public static Context appContext;
    static Handler handler;
    public static boolean isDataLoaded;
    static ProgressDialog progressDialog;
    public static String lastLatitude = "";
    public static String currentDeviceName = "";
    public static String timeZoneOffset = "";
    public static Button dateButton;
    public static TextView dailyTitleView;
    public static ImageButton nextDateButton;
    public boolean hdMode = false;
    public long lastUpdateTime;
    public String lastMessage = "";
    public String lastAddress = "";
    public String lastSpeed = "";
    public String lastTime = "";
    org.osmdroid.views.d_2 mapView;
    private LocationManager locationManager;
    DataUpdater dataSender;
    PopupHolder popupHolder = null;
    Thread worker;
    String latText = "";
    String lngText = "";
    Cursor cursor = null;
    int deviceId = -1;
    DeviceMarker deviceMarker;
    DeviceListAdapter myPositionMarker;
    GpsHelper gpsHelper;
    private boolean isLocationActive = false;
    private int languageIndex = 0;
    androidx.appcompat.app.b_2.a_2 actionMode = null;
    boolean tabletMode = false;
    boolean mapCentered = false;
    boolean markersLoaded = false;
    boolean trackShown = false;
    SlidingPanelLayout dateFormatHelper;
    private GestureDetectorCompat gestureDetector;
    public String apiServerUrl = "";
    private LocationListener locationListener = new OsmLocationListener(this);
    DeviceDatabase dbHelper;
    GeoHelper mapController;

    /**
     * The value comes from R.bool.isTablet, so resource qualifiers decide it per device
     * configuration.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns "ok" on HTTP 200, "error.invalid url" on any other status and "exception" if
     * connecting or reading fails. Only closing the stream can throw IOException out of this
     * method.
     */
    private String fetchUrlStatus(String urlString) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            String apiUrl = urlString;
            URL url = new URL(apiUrl);

            // This matches "https" anywhere in the URL, not just the scheme. Both branches then
            // configure the connection the same way.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
            }
            conn.setReadTimeout(10000); // milliseconds
            conn.setConnectTimeout(15000); // milliseconds
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            if (response != 200) return "error.invalid url";
            is = conn.getInputStream();
            if (is == null) return "ok";
            return "ok";
        } catch (Exception e) {
            Log.d("osmmap", e.toString());
            return "exception";
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public void startLocationUpdates() {
        Log.d("osmmap", "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0f, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000, 0f, locationListener);
    }

    public void setupDailyStats(Bundle extras) {
        // Turns an offset such as "+03:00" into "+0300" by dropping the colon, giving "GMT+0300".
        // timeZoneOffset must be at least six characters, or substring throws
        // StringIndexOutOfBoundsException.
        String timeZoneStr = timeZoneOffset.substring(0, 3) + timeZoneOffset.substring(4, 6);
        TimeZone defaultTimeZone = TimeZone.getTimeZone("GMT" + timeZoneStr);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'");
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        dateFormat.setTimeZone(defaultTimeZone);
        df.setTimeZone(defaultTimeZone);
        Log.d("osmmap", "profile timezone str " + timeZoneStr);

        // The format ends in a quoted literal 'T', so appending a time and the offset yields
        // "yyyy-MM-ddT00:00:00+03:00" in the profile time zone. The pair
        // lastLatitude/currentDeviceName holds the start and end of the selected day.
        lastLatitude = dateFormat.format(new Date()) + "00:00:00" + timeZoneOffset;

        currentDeviceName = dateFormat.format(new Date()) + "23:59:59" + timeZoneOffset;
        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(df.format(new Date()).substring(0, 10));
        dateButton = findViewById(R.id.newds_dayly_datepick);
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

        // The screen opens on today, so there is no later day to step to. Only the previous-day
        // button enables this again.
        nextDateButton.setEnabled(false);
        ((ImageButton) findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These formats keep the device default time zone. Only the date text on the
                // button carries state between clicks, so each click parses it back.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
                Date date;

                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                    // Text that does not match dd.MM.yyyy throws ParseException. The catch then
                    // leaves the range and button unchanged, though the next-day button is already
                    // enabled above.
                    date = df2.parse(dateButton.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    c.add(Calendar.DATE, -1);
                    dateButton.setText(df2.format(c.getTime()));

                    // df has no literal 'T' in its pattern, so the separator is part of the
                    // appended time here.
                    lastLatitude = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    currentDeviceName = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.setCancelable(false);

                    progressDialog.show();
                    // This posts the same 0x7 message a downward fling sends, after the range
                    // fields are updated.
                    handler.sendEmptyMessage(0x7);
                } catch (ParseException e) {
                    Log.d("osmmap", "date parse exeption:" + e.toString());
                }

            }
        });
        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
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

                    lastLatitude = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    currentDeviceName = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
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
        ScrollView scroll = findViewById(R.id.newds_scroll);
        gestureDetector = new GestureDetectorCompat(OSMMapActivity.this, new FlingListener());
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the ScrollView still scroll; the detector only observes the
                // events.
                return false;
            }
        });
        fillDeviceInfo(cursor);
    }

    public void stopLocationUpdates() {
        Log.d("osmmap", "location updates stopped");
        // The null check allows calls before locationManager is assigned.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }


    public void logout() {
        SessionStore.clear();

        // appContext must hold an Activity, since it is cast to finish it.
        Intent o = new Intent(appContext, loginActivity.class);
        appContext.startActivity(o);
        ((Activity) appContext).finish();
    }

    public void bnCommandAction(View v) {
        try {
            // Reads the first row only. An empty cursor does nothing; a null cursor or a missing
            // column ends in the catch and is only logged. The map activity finishes once the
            // target is started.
            if (cursor.moveToFirst()) {
                Intent a = new Intent(appContext, NewShortCommands.class);
                a.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                // sid and _id are read as ints but sent as strings.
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

    public void bnStateAction(View v) {
        Intent a = new Intent(appContext, NewDeviceStatesActivity.class);
        try {
            if (cursor.moveToFirst()) {

                // Unlike the other actions, only the row id is passed.
                a.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));

                startActivity(a);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());
        }

    }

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

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // a mostly vertical downward fling reloads the data
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("osmmap", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Screen y grows downward, so a positive velocityY is a downward fling. Equal
            // magnitudes count as vertical.
            if (!(Math.abs(velocityX) > Math.abs(velocityY)) && velocityY > 0) {
                handler.sendEmptyMessage(0x7);
            }
            return true;
        }
    }

}
