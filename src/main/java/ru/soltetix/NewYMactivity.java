/*
 * Shows one device on a MapKit map and, in the tablet layout, a state pane with its readings, SIM
 * balance and daily statistics. onCreate reads preferences, picks the phone or tablet layout,
 * opens a cursor on the device's newdevstats row by the sid passed in the intent, and starts a
 * timer thread. Every handler message, whatever its code, asks DataUpdater for fresh data for that
 * sid and the selected day range. DataUpdater answers through deliver, which requeries the cursor,
 * rebinds the pane through bindDeviceCursor and moves the marker through panToCoordinates. onStart
 * draws the marker shortly after start with showDeviceMarker, and the day buttons, the fling
 * gesture and the static DatePickerFragment all change the shared static fromDate and endTimeIso
 * before posting to the same handler.
 */
package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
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
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import app.tracker.DeviceDatabase;
import markers.MapStyle;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.DirectionChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaLayer;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import com.yandex.mapkit.places.panorama.Player;
import com.yandex.runtime.image.ImageProvider;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.runtime.ui_view.ViewProvider;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.map.CameraUpdateReason;
import app.ui.AppExecutors;
import app.commands.LocaleIndexHelper;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import android.content.ActivityNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import androidx.core.graphics.drawable.DrawableCompat;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.DatePicker;
import java.io.InputStreamReader;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.stream.JsonReader;
import ru.soltetix.gps_iot.R;

/**
 * Implements DataUpdater.ResultListener so DataUpdater can hand results back through deliver. It
 * also implements PanoramaService.SearchListener, so panorama lookups started by map taps report
 * to onPanoramaSearchResult and onPanoramaSearchError. The Range lint check is suppressed for the
 * whole class because every column read passes getColumnIndex results straight to the cursor
 * getters, which that check flags as possibly -1.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity
        implements DataUpdater.ResultListener, PanoramaService.SearchListener {
    /**
     * Set to this activity in onCreate and read by listeners, the nested tasks and the static
     * DatePickerFragment. The map tap listener casts it back to NewYMactivity to receive panorama
     * results, so it has to point at a live instance of this class whenever those callbacks run.
     */
    public static Context appContext;
    /**
     * Created at the end of onCreate on the main thread, so handleMessage runs there. The message
     * code is not inspected: code 3 from the timer, 5 from onResume and 7 from a date change or
     * fling all lead to the same startSidRequest call.
     */
    static Handler handler = null;
    /**
     * Loop condition of the timer thread. It is true while the screen is active, cleared in onStop
     * and onDestroy, and set again in onResume, where a new timer thread is started if the old one
     * has exited. Because it is static, every instance of this activity shares it.
     */
    public static boolean loadingInProgress;
    MapView mapView = null;
    /**
     * Start of the selected day as text: the date as "yyyy-MM-dd", then "T00:00:00", then the
     * profile offset, for example ending in "T00:00:00+03:00". endTimeIso is the same day ending
     * at 23:59:59. Both are read by the handler and sent with every refresh.
     */
    public static String fromDate = "";   // для выбора дат в статистике
    public static String endTimeIso = "";
    /**
     * Profile offset from the preference "user_tz", "+03:00" when unset. Code that builds a
     * TimeZone cuts it as substring(0,3)+substring(4,6), turning "+03:00" into "+0300" and then
     * "GMT+0300", so the value needs the sign-HH:MM shape with at least six characters.
     */
    public static String timeZoneOffset="";
    /**
     * Static so the static DatePickerFragment can read the shown date and update the title and the
     * next-day button. Assigned in setupDailyStats, which runs only for the tablet layout.
     */
    public static Button dateButton;
    public static TextView dailyTitleView;
    public static ImageButton nextDateButton;
    /**
     * One shared, non-cancelable wait dialog created in onCreate. Date changes, balance requests
     * and the notify request show it; deliver, BalanceTask and RequestTask dismiss it.
     */
    static ProgressDialog progressDialog;

    /**
     * A child collection of the map's objects that holds the device placemark, its label, the
     * accuracy circle and the panorama marker.
     */
    MapObjectCollection mapObjects; //все метки
    /**
     * Holds the placemark, label and optional circle of the one device. It is null until the first
     * successful showDeviceMarker, and panToCoordinates relies on it having been created by then.
     */
    MapStyle markerGroup;
    PlacemarkMapObject deviceMarker;

    CameraListener cameraListener;  // обработчик изменений координат камеры

    PlacemarkMapObject panoramaMarker; // доп.маркер панорамы

    private PanoramaView panoramaView;
    private PanoramaService panoramaService;
    /**
     * Session of the most recent findNearest call, replaced on each tap while the panorama layer
     * is valid. Its outcome arrives on this activity through onPanoramaSearchResult or
     * onPanoramaSearchError.
     */
    private PanoramaService.SearchSession nearestSearchSession;
    private PanoramaLayer panoramaLayer;
    /**
     * Background thread that ticks once a second. onResume replaces it if the previous one has
     * finished.
     */
    Thread timerThread;
    /**
     * Opened in onCreate only when the intent carries a positive sid, and closed in onDestroy. Its
     * database serves the device row as well as the newdevMicrostats and newdevtypes lookups in
     * bindDeviceCursor.
     */
    DeviceDatabase dbHelper;
    public long lastNotificationId;
    /**
     * Own position for the my-location button. While it is null, that button only shows a toast.
     */
    Point myLocation = null;
    SlidingPaneLayout slidingPane;
    private LocationManager locationManager;
    /**
     * One instance is registered with both the GPS and network providers, so a single
     * removeUpdates call in stopLocationUpdates unregisters both.
     */
    private LocationListener locationListener = new YandexLocationListener(this);

    private GestureDetectorCompat gestureDetector;  // управление жестами для статистики

    /*  ========== panorama block ==========  */

    // panorama input listener
    private final InputListener mapInputListener = new InputListener() {
        // A tap starts a nearest-panorama search only when the panorama layer is valid; otherwise
        // the tap does nothing. The new session replaces the stored one, and the activity, reached
        // through appContext, is the listener that gets the answer.
        @Override
        public void onMapTap(Map map, Point point) {
            if (panoramaLayer.isValid()) {
                nearestSearchSession = panoramaService.findNearest(point, (NewYMactivity)appContext);
            }
        }
        @Override
        public void onMapLongTap(Map map, Point point) {
        }
    };

    // panorama direction change listener
    private final DirectionChangeListener directionListener = new DirectionChangeListener() {
        // Redraws the panorama marker so it points along the player's azimuth. The drawable is
        // rendered at its intrinsic size into a fresh ARGB bitmap and then rotated. createBitmap
        // with a matrix returns the rotated bounding box, so a 40x40 icon turned 45 degrees comes
        // back about 57x57. Nothing happens until updatePanoramaMarker has created the marker.
        @Override
        public void onPanoramaDirectionChanged(Player player) {
            Log.d("mapact"
                    , "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            if (panoramaMarker != null) {
                Drawable drawable = ContextCompat.getDrawable(appContext,R.drawable.pan_marker);
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                        drawable.getIntrinsicWidth()
                        ,drawable.getIntrinsicHeight()
                        , android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                drawable.draw(canvas);
                android.graphics.Matrix marker = new android.graphics.Matrix();
                marker.postRotate((float) player.direction().getAzimuth());
                bitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0
                        , bitmap.getWidth(), bitmap.getHeight(), marker, true);
                panoramaMarker.setIcon(ImageProvider.fromBitmap(bitmap));
            }
        }
    };

    // panorama change listener
    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        // Fires when the player moves to another panorama and keeps the map marker on the new
        // position.
        @Override
        public void onPanoramaChanged(Player player) {
            Log.d("mapact","panorama changed: "
                    + String.valueOf(player.position().getLatitude()) + ", "
                    + String.valueOf(player.position().getLongitude()));
            // обновляем маркер
            updatePanoramaMarker(player.position());
        }
    };

    // обновление панорамного маркера
    private void updatePanoramaMarker(Point position) {
        // Creates the panorama marker on first use with the plain icon and z-index 8. Later calls
        // move it, reapply the z-index and make it visible again if it was hidden. The rotated
        // icon is set separately by the direction listener.
        if(panoramaMarker == null) {
            panoramaMarker = mapObjects.addPlacemark(position);
            panoramaMarker.setIcon(ImageProvider.fromResource(appContext,R.drawable.pan_marker));
            panoramaMarker.setZIndex(8);
        } else {
            panoramaMarker.setGeometry(position);
            panoramaMarker.setZIndex(8);
            if (!panoramaMarker.isVisible()) {
                panoramaMarker.setVisible(true);
            }
        }
    }

    /*  ========== end of panorama block ==========  */


    public String apiKey = "";
    /**
     * Credentials and server are read from preferences in onCreate. apiKey, just above, and the
     * URL-encoded password are appended to the query strings of the balance and notify-noshow
     * requests.
     */
    public String userPassword = "";
    public String baseUrl="";
    /**
     * The same base URL with its "/v1/" path segment swapped for "/v1.3/" in onCreate. A base
     * without that segment is kept unchanged.
     */
    public String serverUrlV13 = "";
    public boolean mapHdMode = false;
    Cursor cursor=null;
    boolean closing = false;
    /**
     * Device id taken from the int extra "sid", or -1 when the extra is absent. It selects the
     * newdevstats row and is sent with refresh and balance requests. Values of zero or below skip
     * opening the database.
     */
    long deviceSid = 0;
    public String newNotification = "";

    DataUpdater deviceService;

    /**
     * True only when the tablet layout was inflated. It decides whether the state pane is bound,
     * and it is passed to startSidRequest on every refresh.
     */
    boolean tabletLayout = false;
    /**
     * Upgrade-warning flags, copied from each deliver result.
     */
    boolean updWarningA = false;
    boolean updWarningB = false;
    boolean cameraLocked = false;
    boolean nextDobutton_visible = false;
    private boolean panoramaEnabled = false;
    /**
     * Builder of the latest notification dialog, rebuilt on every showNoteDialog call.
     */
    AlertDialog.Builder lpDialog = null;
    private boolean internalFlag = false;
    private boolean loadingBalance = false;
    private boolean busy = false;

    /**
     * Sends a GET to the URL and reduces the outcome to a word. HTTP 200 gives "ok" whatever the
     * body, any other status gives "error.invalid url", and a throw while opening or connecting
     * gives "exception", with the exception only logged. The input stream is closed in finally. An
     * IOException from that close reaches the caller, and RequestTask turns it into "error.invalid
     * url".
     */
    private String checkUrl(String requestUrlStr) throws IOException {
        InputStream inputStream = null;
        try {
            URL requrlstr = new URL(requestUrlStr);
            HttpURLConnection con;
            if(requrlstr.toString().contains("https")) {
                con = (HttpsURLConnection) requrlstr.openConnection();
                con.setRequestMethod("GET");
            } else {
                con = (HttpURLConnection) requrlstr.openConnection();
                con.setRequestMethod("GET");
            }
            // Read timeout 10 s and connect timeout 15 s, both in milliseconds.
            con.setReadTimeout(10000 );
            con.setConnectTimeout(15000 );
            con.setDoOutput(true);
            con.setDoInput(true);
            con.connect();
            int response = con.getResponseCode();
            if (response != 200) {
                return "error.invalid url";
            }
            inputStream = con.getInputStream();
            if(inputStream == null) {
                return "ok";
            }
            return "ok";
        } catch (Exception e) {
            Log.d("mapact", e.toString());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return "exception";
    }

    /**
     * Placemarks carry an Integer tag set in showDeviceMarker. Tag 0 marks the device icon, and
     * tapping it toggles the balloon label. Tag 1 marks the label, and tapping it copies the
     * "place" column of the cursor's current row to the clipboard when that text is not empty. Any
     * failure of the copy is swallowed, and every tap on these objects is reported as handled by
     * returning true.
     */
    private MapObjectTapListener mapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            if (mapObject instanceof PlacemarkMapObject) {
                if (mapObject.getUserData() != null && (int)mapObject.getUserData() == 0) {
                    MapObject mo = markerGroup.label;
                    mo.setVisible(!mo.isVisible());
                }
                if(mapObject.getUserData() != null && (int)mapObject.getUserData() == 1) {
                    try {
                        String location = cursor.getString(cursor.getColumnIndex("place"));
                        if(!location.isEmpty()) {
                            android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("Location", location);
                            cb.setPrimaryClip(clip);
                            Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
            return true;
        }
    };

    /**
     * Registers the same listener for each enabled provider, GPS and network, with a minimum
     * interval of 35*1000 = 35000 ms and no minimum distance. A disabled provider is skipped, and
     * with both off nothing is registered. onResume wraps this call in a try because
     * requestLocationUpdates can throw, for example when location permission is missing.
     */
    public void startLocationUpdates() {
        Log.d("mapact", "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35*1000, 0, locationListener); //35 сек
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35*1000, 0, locationListener); //35 сек
        }
    }

    /**
     * Prepares the daily-statistics header in the tablet pane. It sets today's range in the
     * profile zone, shows today's date on the date button, and wires the date picker, the
     * previous-day and next-day buttons and a downward fling on the scroll view to a refresh. It
     * is called from onCreate only for the tablet layout with the cursor on the device row, and it
     * ends by binding that row with bindDeviceCursor.
     */
    public void setupDailyStats(Bundle savedInstanceState) {
        DateFormat df;
        DateFormat df2 ;
        // "+03:00" becomes "+0300", so tzBranch is GMT+0300. Both formatters below print the
        // current instant in that zone, not in the device zone.
        String timeZoneStr = timeZoneOffset.substring(0,3)+timeZoneOffset.substring(4,6);
        TimeZone tzBranch = TimeZone.getTimeZone("GMT"+timeZoneStr);
        df = new SimpleDateFormat("yyyy-MM-dd'T'");
        df2 =  new SimpleDateFormat( "dd.MM.yyyy");
        df.setTimeZone(tzBranch);
        df2.setTimeZone(tzBranch);

        Log.d("mapact","profile timezone str "+timeZoneStr);
        // The 'T' is part of the df pattern, so this yields the date, then "T00:00:00", then the
        // offset. That is the same shape the day buttons and DatePickerFragment build.
        fromDate = df.format(new Date()) + "00:00:00" + timeZoneOffset;
        endTimeIso = df.format(new Date()) + "23:59:59" + timeZoneOffset;
        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(df2.format(new Date()).substring(0, 10));
        dateButton = (Button) findViewById(R.id.newds_dayly_datepick);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker1");
            }
        });

        ((TextView)findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
        dailyTitleView = (TextView)findViewById(R.id.newds_daily);
        nextDateButton = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        // Starts disabled because the range is today. Only moving to an earlier day enables it.
        nextDateButton.setEnabled(false);



        ((ImageButton) findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(new View.OnClickListener() {
            // Steps back one day from the date on the button. df2 parses and df formats in the
            // device zone, so the calendar day read from the button carries over unchanged into
            // the new range, and the offset is appended as text. The next-day button is enabled
            // and the "today" suffix is dropped before parsing. A button text that does not parse
            // therefore still changes those two, and only the range stays as it was.
            Date date1;
            @Override
            public void onClick(View v) {
                DateFormat df = new SimpleDateFormat( "yyyy-MM-dd"); // back iso without timezone
                DateFormat df2 = new SimpleDateFormat( "dd.MM.yyyy");
                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                    date1 = (Date) df2.parse(dateButton.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date1);
                    c.add(Calendar.DATE, -1);
                    dateButton.setText(df2.format(c.getTime()));
                    fromDate = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    endTimeIso = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.show();
                    // The handler does not inspect code 7. It triggers a refresh with the new
                    // fromDate and endTimeIso, and deliver dismisses the wait dialog when the
                    // result arrives.
                    handler.sendEmptyMessage(7);

                } catch (ParseException e1) {
                    Log.d("mapact","date parse exeption:"+e1.toString());
                }

            }
        });
        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(new View.OnClickListener() {
            // Steps forward one day, reading and writing dates as the previous-day handler does.
            // dfz formats the current instant in the profile zone. When the new day equals the
            // profile's today, for example when moving forward from yesterday, the "today" title
            // returns and this button is disabled, so the range cannot move past today.
            Date date1;
            @Override
            public void onClick(View v) {
                DateFormat df = new SimpleDateFormat( "yyyy-MM-dd");
                DateFormat dfz =  new SimpleDateFormat( "yyyy-MM-dd");
                dfz.setTimeZone(tzBranch);

                DateFormat df2 = new SimpleDateFormat( "dd.MM.yyyy");
                try {
                    dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                    date1 = (Date) df2.parse(dateButton.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date1);
                    c.add(Calendar.DATE, 1);
                    dateButton.setText(df2.format(c.getTime()));
                    fromDate = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    endTimeIso = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
                    if (df.format(c.getTime()).equals(dfz.format(new Date()))){     // compare zonetime from profile
                        dailyTitleView.setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
                        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                    }
                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.show();
                    handler.sendEmptyMessage(7);

                } catch (ParseException e1) {
                    Log.d("mapact","date parse exeption:"+e1.toString());
                }

            }
        });

        // GESTURE listener для панели статистики
        final ScrollView svScroll = (ScrollView) findViewById(R.id.newds_scroll);
        // onTouch returns false, so the ScrollView still scrolls normally while the detector only
        // watches the same events.
        gestureDetector = new GestureDetectorCompat(this, new FlingGestureListener());
        svScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        bindDeviceCursor(cursor);
    }

    /**
     * Turns a downward fling on the statistics scroll view into a refresh with code 7. It fires
     * when the fling is at least as vertical as horizontal and moves down. velocityX 100 with
     * velocityY 900 refreshes, velocityY -900 (upward) does not, and velocityX 900 with velocityY
     * 100 does not either.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("mapact","fling event x:" + String.format("%f",velocityX)+" y:" + String.format("%f",velocityY));
            // vertical fling downwards
            if( !(Math.abs(velocityX) > Math.abs(velocityY)) && velocityY > 0 ) {
                handler.sendEmptyMessage(7);
            }
            return true;
        }
    }


    /**
     * Removes the shared listener from every provider at once. The null check covers a manager
     * that was never obtained or was already cleared.
     */
    public void stopLocationUpdates() {
        Log.d("mapact", "location updates stopped");
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Clears the stored session, opens the login screen and finishes this activity, all through
     * the static appContext. deliver calls it when a refresh reports "auth error".
     */
    public void logout() {
        SessionHelper.clearSession();
        Intent intent = new Intent(NewYMactivity.appContext, loginActivity.class);
        appContext.startActivity(intent);
        ((Activity)appContext).finish();
    }

    /**
     * Receives lifecycle and timer status texts. The body is empty, so these texts go nowhere
     * besides the Log calls made beside them.
     */
    public void onStatusMessage(String mapStatus) {
    }

    /**
     * Layout click handler that opens the short-commands screen for the cursor's first row. It
     * passes sid and _id as strings along with name, coordinates and imei, then finishes this
     * activity. Nothing happens when the cursor is null or empty, and read errors are only logged.
     */
    public void bnCommandAction(View view) {
        try {
            if(cursor!=null) {
                if(cursor.moveToFirst()) {
                    Intent intent = new Intent(NewYMactivity.appContext,NewShortCommands.class);
                    intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                    intent.putExtra("sid",String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                    intent.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    intent.putExtra("lat",cursor.getString(cursor.getColumnIndex("lat")));
                    intent.putExtra("lng",cursor.getString(cursor.getColumnIndex("lng")));
                    intent.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            Log.d("mapact","map try gotoCommand with:"+e.toString());
        }
    }

    /**
     * Same extras and behavior as bnCommandAction, but it opens the history screen.
     */
    public void bnHistoryAction (View view) {
        try {
            if(cursor!=null) {
                if(cursor.moveToFirst()) {
                    Intent intent = new Intent(NewYMactivity.appContext,HistoryActivity.class);
                    intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                    intent.putExtra("sid",String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                    intent.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    intent.putExtra("lat",cursor.getString(cursor.getColumnIndex("lat")));
                    intent.putExtra("lng",cursor.getString(cursor.getColumnIndex("lng")));
                    intent.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            Log.d("mapact","map try gotoHistory with:"+e.toString());
        }
    }

    /**
     * Opens the device-states screen with only the row's _id. The intent is built before the
     * cursor checks but started only when a first row exists.
     */
    public void bnStateAction(View view) {
        Intent intent = new Intent(NewYMactivity.appContext, NewDeviceStatesActivity.class);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            Log.d("mapact", "map try gotoCommand with:" + e.toString());
        }
    }

    /**
     * Same extras and behavior as bnCommandAction, but it opens the track screen.
     */
    public void bnTrackAction (View view) {
        try {
            if(cursor!=null) {
                if(cursor.moveToFirst()) {
                    Intent intent = new Intent(NewYMactivity.appContext, NewTrackActivity.class);
                    intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                    intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                    intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                    intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                    intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            Log.d("mapact","map try gotoTrack with:"+e.toString());
        }
    }





    /**
     * Opens the settings-details screen for the cursor's first row without finishing this
     * activity. Unlike the other buttons, sid and type are sent as ints. Which settings travel
     * with it depends on the type, as the branches below show: a V7 side table, a micro side table
     * for 13 and 20, or columns of the main row. Side tables are matched by the main row's _id
     * through a separate database helper that is closed afterwards.
     */
    public void gotoSetDetails(View view)
    {
        Intent intent = new Intent(appContext, NewDevStatsDetails.class);
        
        if (cursor != null && cursor.moveToFirst())
        {
            intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name",  cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type",  cursor.getInt(cursor.getColumnIndex("type")));
            
            intent.putExtra("emode",  cursor.getString(cursor.getColumnIndex("englishmode")));
            
            // types 12 and above, except 13 and 20, keep their settings in the V7 table
            if (cursor.getInt(cursor.getColumnIndex("type"))  >= 12 && cursor.getInt(cursor.getColumnIndex("type"))  != 13 && cursor.getInt(cursor.getColumnIndex("type"))  != 20)
            {
                DeviceDatabase db = new DeviceDatabase(NewYMactivity.appContext);
                
                // The side row is matched by _id. When it is missing, none of the V7 extras are
                // added and the details screen gets only the common ones.
                String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                Cursor cursor_MS = db.database.query("newdevV7stats", null, selection, null, null, null, null);
                
                if (cursor_MS.moveToFirst())
                {
                    intent.putExtra("V7WorkingMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText",  cursor_MS.getString(cursor_MS.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MonitoringMode")));
    
                    intent.putExtra("V7GprsInterval",  cursor_MS.getString(cursor_MS.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone",  cursor_MS.getString(cursor_MS.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval",  cursor_MS.getString(cursor_MS.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime",  cursor_MS.getString(cursor_MS.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage",  cursor_MS.getString(cursor_MS.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep",  cursor_MS.getString(cursor_MS.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints",  cursor_MS.getString(cursor_MS.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay",  cursor_MS.getString(cursor_MS.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat",  cursor_MS.getString(cursor_MS.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode", cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode", cursor_MS.getString(cursor_MS.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    
                    intent.putExtra("V7TaskInfoOnline", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoGprs")));
                }
                
                cursor_MS.close();
                db.close();
            }
            else
            {
                // Only types below 12 reach the first branch here; types 13 and 20 take the else
                // part, which reads newdevMicrostats.
                if (cursor.getInt(cursor.getColumnIndex("type"))  != 13 && cursor.getInt(cursor.getColumnIndex("type"))  != 20)
                {
                    intent.putExtra("alwon",  cursor.getString(cursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe",  cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr",  cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs",  cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt",  cursor.getString(cursor.getColumnIndex("audiocheckmaxtime"))  );
                    intent.putExtra("satsmt",  cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode",  cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn",  cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // "alan" always gets the no-data text instead of a column value.
                    intent.putExtra("alan",  getString(R.string.nodata));
                    intent.putExtra("hjn",  cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm",  cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm",  cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm",  cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm",  cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn",  cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens",  cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle",  cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse",  cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
                else
                {
                    DeviceDatabase db = new DeviceDatabase(NewYMactivity.appContext);
                    
                    String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor cursor_MS = db.database.query("newdevMicrostats", null, selection, null, null, null, null);
                    
                    if (cursor_MS.moveToFirst())
                    {
                        intent.putExtra("Mtimezone", cursor_MS.getString(cursor_MS.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext", cursor_MS.getString(cursor_MS.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd", cursor_MS.getString(cursor_MS.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1", cursor_MS.getString(cursor_MS.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2", cursor_MS.getString(cursor_MS.getColumnIndex("Mphonenum2")));
                        
                        intent.putExtra("Mcalltime", cursor_MS.getString(cursor_MS.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime", cursor_MS.getString(cursor_MS.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime", cursor_MS.getString(cursor_MS.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn", cursor_MS.getString(cursor_MS.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername", cursor_MS.getString(cursor_MS.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword", cursor_MS.getString(cursor_MS.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns", cursor_MS.getString(cursor_MS.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary", cursor_MS.getString(cursor_MS.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport", cursor_MS.getString(cursor_MS.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux", cursor_MS.getString(cursor_MS.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux", cursor_MS.getString(cursor_MS.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime", cursor_MS.getString(cursor_MS.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion", cursor_MS.getString(cursor_MS.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon", cursor_MS.getString(cursor_MS.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff", cursor_MS.getString(cursor_MS.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove", cursor_MS.getString(cursor_MS.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove", cursor_MS.getString(cursor_MS.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation", cursor_MS.getString(cursor_MS.getColumnIndex("Mevacuation")));
                        
                        intent.putExtra("Mline1mode", cursor_MS.getString(cursor_MS.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode", cursor_MS.getString(cursor_MS.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1", cursor_MS.getString(cursor_MS.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2", cursor_MS.getString(cursor_MS.getColumnIndex("Mlinetime2")));
                    }
                    
                    cursor_MS.close();
                    db.close();
                }
            }
            
            // The value "01.01.1970" is treated as no alarm and sends the no-data text as t1.
            // Otherwise t1 is "date time, interval, mode", built from alarmdate_11, alarmdate_12,
            // interval_1 and workingmode_1. t2 below follows the same rule with the _2 columns.
            String alarmText = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            
            if (alarmText.equals("01.01.1970"))
            {
                intent.putExtra("t1", getString(R.string.nodata));
            }
            else
            {
                alarmText += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                alarmText += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                alarmText += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                
                intent.putExtra("t1", alarmText);
            }
            
            alarmText = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            
            if (alarmText.equals("01.01.1970"))
            {
                intent.putExtra("t2", getString(R.string.nodata));
            }
            else
            {
                String alarmTime2 = cursor.getString(cursor.getColumnIndex("alarmdate_22"));
                String interval2 = cursor.getString(cursor.getColumnIndex("interval_2"));
                String workingMode2 = cursor.getString(cursor.getColumnIndex("workingmode_2"));
                
                alarmText += " " + alarmTime2 + ", " + interval2 + ", " + workingMode2;
                
                intent.putExtra("t2", alarmText);
            }
            
            startActivity(intent);
        }
    }

    /**
     * Reloads the device row by sid into the cursor field and draws it. It places the placemark
     * and balloon label, adds an accuracy circle when lbs_radius is above zero, and centers the
     * camera at zoom 15. The first call creates markerGroup, tagging the placemark 0 and the label
     * 1 for mapObjectTapListener; later calls only move them. Any exception, such as an empty
     * result or an unparsable coordinate, is logged and stops drawing at that point.
     */
    public void showDeviceMarker() {
        String sel = "sid=" + String.format("%d",deviceSid);
        try {
            cursor = dbHelper.database.query("newdevstats", null, sel, null, null, null, null);
            cursor.moveToFirst();
            Point geoPoint = new Point(Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))), Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))));
            MapStyle mark = markerGroup;
            if (mark == null) {
                markerGroup = mark = new MapStyle(cursor.getLong(cursor.getColumnIndex("sid")));
                markerGroup.placemark = mapObjects.addPlacemark(geoPoint);
                markerGroup.placemark.setUserData(Integer.valueOf(0));
                markerGroup.placemark.addTapListener(mapObjectTapListener);
                markerGroup.label = mapObjects.addPlacemark(geoPoint);
                markerGroup.label.setUserData(Integer.valueOf(1));
                markerGroup.label.setZIndex(MapStyle.LABEL_Z_INDEX);
                markerGroup.label.addTapListener(mapObjectTapListener);
            }
            else {
                mark.placemark.setGeometry(geoPoint);
                markerGroup.label.setGeometry(geoPoint);
            }
            markerGroup.placemark.setZIndex(MapStyle.PLACEMARK_Z_INDEX);
            // Zoom 15 with zero azimuth and tilt. panToCoordinates keeps the user's zoom instead.
            mapView.getMap().move(new CameraPosition(geoPoint, 15.0f, 0f, 0f));

            // lbs_radius is parsed as a number, so a value that does not parse throws here and
            // ends the drawing through the outer catch.
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                CircleMapObject circ = markerGroup.circle;
                // The circle is created once with its colors and stroke, and afterwards it only
                // gets new geometry.
                if (circ == null) {
                    markerGroup.circle = mapObjects.addCircle(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                    markerGroup.circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                    markerGroup.circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                    markerGroup.circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                } else
                    circ.setGeometry(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                markerGroup.circle.setZIndex(MapStyle.CIRCLE_Z_INDEX);  // высота маркера над картой
            }
            Matrix matrix;

            matrix = new Matrix();

            Bitmap bitmap;
            // icon_type 2 uses the full marker image rotated to the azimuth. Other types start
            // from a triangle image in the icon color and pad it into a taller transparent canvas.
            // Once that canvas is rotated about its center, the triangle swings around the spot
            // where the marker image is later centered, pointing along the azimuth.
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                bitmap = BitmapFactory.decodeResource(
                        getResources(),
                        getMarkerRes(
                                cursor.getInt(cursor.getColumnIndex("icon_color")),
                                cursor.getInt(cursor.getColumnIndex("icon_type")))
                );
            } else {
                bitmap = BitmapFactory.decodeResource(
                        getResources(),
                        getTriangleMarkerRes(cursor.getInt(cursor.getColumnIndex("icon_color")))
                );
                int shift = cursor.getInt(cursor.getColumnIndex("icon_type"));
                double k = 1.0d;

                // k scales how much padding is added per icon type, and with it how far the
                // triangle sits from the canvas center. Types not listed keep 1.0.
                switch (shift) {
                    case 0:
                        k = 0.75;
                        break;
                    case 21:
                        k = 1.156;
                        break;
                    case 22:
                        k = 1.313;
                        break;
                    case 23:
                        k = 1.187;
                        break;
                    case 24:
                        k = 1.06;
                        break;
                    case 25:
                        k = 0.843;
                        break;
                    case 9:
                        k = 1.06;
                        break;
                    case 12:
                    case 13:
                        k = 1.09;
                        break;
                }
                // The canvas height is (h + floor(k*h)) * 2, with the triangle drawn at the top.
                // For h = 40 and type 0: floor(0.75*40) = 30 and (40+30)*2 = 140, so the center is
                // at row 70 and the triangle fills rows 0 to 40. For a type not listed the height
                // is (40+40)*2 = 160.
                shift = (int) Math.floor(k * (bitmap.getHeight()));
                shift = (bitmap.getHeight() + shift) * 2;
                Bitmap tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), shift, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(tmpBitmap);
                newCanvas.drawBitmap(bitmap, 0, 0, null);
                bitmap = tmpBitmap;
            }
            // Rotation is by the azimuth column in degrees, about the bitmap center. createBitmap
            // returns the rotated bounding box, so the padded bitmap grows at angles that are not
            // multiples of 90.
            matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                markerGroup.placemark.setIcon(ImageProvider.fromBitmap(bitmap));

            } else {
                // For icon types other than 2, a v_state below 2 shows the plain marker image
                // without the rotated triangle. A v_state of 2 and above overlays the marker image
                // on the rotated triangle.
                int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
                Drawable drawable = getResources().getDrawable(
                        getMarkerRes(
                                cursor.getInt(cursor.getColumnIndex("icon_color")),
                                cursor.getInt(cursor.getColumnIndex("icon_type"))
                        )
                );
                if (vState < 2) {
                    markerGroup.placemark.setIcon(
                            ImageProvider.fromResource(
                                    appContext,
                                    getMarkerRes(
                                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                                            cursor.getInt(cursor.getColumnIndex("icon_type")))
                            )
                    );
                } else {
                    // Both images are centered on a canvas as large as the bigger of each
                    // dimension. With a 60x60 marker and a 40x140 triangle bitmap at azimuth 0,
                    // the canvas is 60x140, the triangle is drawn at (10, 0) and the marker at (0,
                    // 40). The marker therefore covers the canvas center with the triangle above
                    // it.
                    Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
                    int maxX = Math.max(icon.getWidth(), bitmap.getWidth()); //Find which image is bigger
                    int maxY = Math.max(icon.getHeight(), bitmap.getHeight());
                    Bitmap combined = Bitmap.createBitmap(maxX, maxY,
                            icon.getConfig()); //Create a new image which has maxX as width and maxY as height
                    Canvas canvas = new Canvas(combined);
                    canvas.drawBitmap(bitmap, (combined.getWidth() - bitmap.getWidth()) / 2, (combined.getHeight() - bitmap.getHeight()) / 2, null);
                    canvas.drawBitmap(icon, (combined.getWidth() - icon.getWidth()) / 2, (combined.getHeight() - icon.getHeight()) / 2, null);

                    markerGroup.placemark.setIcon(ImageProvider.fromBitmap(combined));
                }
            }
            // Balloon shown as the label's view. It holds the name, a status image chosen by _on
            // ("1" green; "0" red when off_30days is "1", else yellow; any other value keeps the
            // layout's image), the timeoff text and a body built below.
            View balloon = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);
            ((TextView) balloon.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
                ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
            } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                    ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                else
                    ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
            }
            ((TextView) balloon.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));
            // Body lines: speed v first unless it is the no-data text, then the ts timestamp and
            // the gps source, then the coordinate error in metres when lbs_radius is above zero.
            String s = cursor.getString(cursor.getColumnIndex("ts")) + "\n"
                    + getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")) + ""
                    ;
            if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata)))
                s = cursor.getString(cursor.getColumnIndex("v")) + "\n" + s;
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                s = s + "\n" + getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr);
            }
            ((TextView) balloon.findViewById(R.id.yk_balloon_text)).setText(s);
            // The place line stays hidden unless the place text is present, non-empty and not the
            // no-data text.
            String geo = cursor.getString(cursor.getColumnIndex("place"));
            if ((geo != null) && (!geo.isEmpty()) && (!geo.equals(getString(R.string.nodata)))) {
                ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setText(geo);
                ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
            }
            // Anchored at the horizontal middle and at MapStyle.LABEL_ANCHOR_Y vertically,
            // relative to the point shared by placemark and label.
            markerGroup.label.setView(new ViewProvider(balloon), new IconStyle().setAnchor(new PointF(0.5f, MapStyle.LABEL_ANCHOR_Y)));
        } catch (Exception e) {
            Log.d("mapact", "read DB with " + e.toString());
        }
    }

    /**
     * Moves the marker, label and circle to new coordinates and redraws icon and balloon from the
     * cursor's current row, keeping the current zoom. deliver calls it after each refresh. It
     * needs showDeviceMarker to have created markerGroup first; otherwise it throws, and deliver's
     * catch reports it. When both lat and lng are the no-data text it returns before touching
     * anything.
     */
    public void panToCoordinates(String lat, String lng) {
        if (lat.equals(getString(R.string.nodata)) && lng.equals(getString(R.string.nodata)))
            return;
        Log.d("mapact", "panto " + lat + ", " + lng + ", azimuth " + String.valueOf(cursor.getInt(cursor.getColumnIndex("azimuth"))) + ", v_state " + String.valueOf(cursor.getInt(cursor.getColumnIndex("v_state"))));
        Point geoPoint = new Point(Double.valueOf(lat), Double.valueOf(lng));
        markerGroup.placemark.setGeometry(geoPoint);
        markerGroup.label.setGeometry(geoPoint);
        mapView.getMap().move(new CameraPosition(geoPoint, mapView.getMap().getCameraPosition().getZoom(), 0f, 0f));
        Matrix matrix;

        matrix = new Matrix();

        // The icon drawing repeats the steps of showDeviceMarker, so a change to the marker's look
        // has to be made in both places.
        Bitmap bitmap;
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            bitmap = BitmapFactory.decodeResource(
                    getResources(),
                    getMarkerRes(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type")))
            );
        } else {
            bitmap = BitmapFactory.decodeResource(
                    getResources(),
                    getTriangleMarkerRes(cursor.getInt(cursor.getColumnIndex("icon_color")))
            );
            int shift = cursor.getInt(cursor.getColumnIndex("icon_type"));
            double k = 1.0d;

            switch (shift) {
                case 0:
                    k = 0.75;
                    break;
                case 21:
                    k = 1.156;
                    break;
                case 22:
                    k = 1.313;
                    break;
                case 23:
                    k = 1.187;
                    break;
                case 24:
                    k = 1.06;
                    break;
                case 25:
                    k = 0.843;
                    break;
                case 9:
                    k = 1.06;
                    break;
                case 12:
                case 13:
                    k = 1.09;
                    break;
            }
            shift = (int) Math.floor(k * (bitmap.getHeight()));
            shift = (bitmap.getHeight() + shift) * 2;
            Bitmap tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), shift, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(tmpBitmap);
            newCanvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = tmpBitmap;
        }
        matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            markerGroup.placemark.setIcon(ImageProvider.fromBitmap(bitmap));
        } else {
            int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
            Drawable drawable = getResources().getDrawable(
                    getMarkerRes(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))
                    )
            );
            if (vState < 2) {
                markerGroup.placemark.setIcon(
                        ImageProvider.fromResource(
                                appContext,
                                getMarkerRes(
                                        cursor.getInt(cursor.getColumnIndex("icon_color")),
                                        cursor.getInt(cursor.getColumnIndex("icon_type")))
                        )
                );
            } else {
                Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
                int maxX = Math.max(icon.getWidth(), bitmap.getWidth()); //Find which image is bigger
                int maxY = Math.max(icon.getHeight(), bitmap.getHeight());
                Bitmap combined = Bitmap.createBitmap(maxX, maxY, icon.getConfig()); //Create a new image which has maxX as width and maxY as height
                Canvas canvas = new Canvas(combined);
                canvas.drawBitmap(bitmap, (combined.getWidth() - bitmap.getWidth()) / 2, (combined.getHeight() - bitmap.getHeight()) / 2, null);
                canvas.drawBitmap(icon, (combined.getWidth() - icon.getWidth()) / 2, (combined.getHeight() - icon.getHeight()) / 2, null);

                markerGroup.placemark.setIcon(ImageProvider.fromBitmap(combined));
            }
        }
        // Unlike in showDeviceMarker, the circle's z-index is set here only when the circle is
        // first created.
        if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
            CircleMapObject circ = markerGroup.circle;
            if (circ == null) {
                markerGroup.circle = mapObjects.addCircle(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                markerGroup.circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                markerGroup.circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                markerGroup.circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                markerGroup.circle.setZIndex(MapStyle.CIRCLE_Z_INDEX);  // высота маркера над картой
            } else
                circ.setGeometry(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
        }
        View balloon = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);
        ((TextView) balloon.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
        if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
            ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
        } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
            if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
            else
                ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
        }
        ((TextView) balloon.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));
        String s = cursor.getString(cursor.getColumnIndex("ts")) + "\n"
                + getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")) + ""
                ;
        if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata)))
            s = cursor.getString(cursor.getColumnIndex("v")) + "\n" + s;
        if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
            s = s + "\n" + getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr);
        }
        ((TextView) balloon.findViewById(R.id.yk_balloon_text)).setText(s);
        String geo = cursor.getString(cursor.getColumnIndex("place"));
        if ((geo != null) && (!geo.isEmpty()) && (!geo.equals(getString(R.string.nodata)))) {
            ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setText(geo);
            ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
        }
        markerGroup.label.setView(new ViewProvider(balloon), new IconStyle().setAnchor(new PointF(0.5f, MapStyle.LABEL_ANCHOR_Y)));
    }

    /**
     * Shows a server notification with a "hide" checkbox. Pressing OK with the box checked sends
     * the notification id through sendNoShowNotify, and leaving it unchecked only dismisses.
     * Cancelling the dialog sends nothing. Any exception from show is swallowed.
     */
    public void showNoteDialog(String note, long eventSid) {

        lpDialog = new AlertDialog.Builder(NewYMactivity
                .appContext);
        lpDialog.setCancelable(true);

        View baseView = getLayoutInflater().inflate(R.layout.login_notification, null);
        TextView note_text = baseView.findViewById(R.id.login_noteText);
        note_text.setText(note + "\n\n");

        CheckBox cb_hide_note = baseView.findViewById(R.id.login_noteHide);
        cb_hide_note.setChecked(false);

        lpDialog.setView(baseView);

        final long tempSid = eventSid;
        lpDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (((CheckBox) baseView.findViewById(R.id.login_noteHide)).isChecked()) {
                    sendNoShowNotify(tempSid);
                }
                dialogInterface.dismiss();
            }
        });
        try {
            lpDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
            // Back always opens NewSolteTixActivity and finishes this screen, instead of returning
            // to whatever was below it in the stack.
            Intent intent = new Intent(NewYMactivity.appContext, NewSolteTixActivity.class);
            startActivity(intent);
            finish();
    }

    /**
     * The startup order matters. Locale and preferences come first, and MapKit is initialized
     * before the layout holding the MapView is inflated. Then the map and its controls are wired,
     * appContext and the progress dialog are set, and the device row is loaded, returning to the
     * main screen when it is missing. Last come the timer thread and the handler it posts to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 35 on, each time insets are applied, a black view of the status bar's height is
        // added on top of the content view. The insets are passed on unchanged.
        if(Build.VERSION.SDK_INT >= 35)
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets systemBars = insets.getInsets(WindowInsets.Type.statusBars());

                    // Create a new view to represent the status bar
                    View statusBarBackground = new View(getWindow().getContext());
                    // Set the view's layout parameters to match the status bar's height
                    statusBarBackground.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            systemBars.top // Status bar height from insets
                    ));
                    // Set the view's background color to the desired status bar color
                    statusBarBackground.setBackgroundColor(getColor(android.R.color.black));
                    // Add the view on top of the content view
                    ((ViewGroup) v).addView(statusBarBackground);
                    return insets; // Return insets for further processing if needed
                }
            });

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE
        );
        Resources r = getResources();
        Configuration con = r.getConfiguration();
        // The language preference stores an index into R.array.locale_list. When it is unset,
        // LocaleIndexHelper computes the index from the current language. The locale is applied to
        // the app resources before any layout is inflated, so this screen's strings use it.
        con.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPreferences.getInt("language", new LocaleIndexHelper(this)
                .localeIndex(con.locale.getLanguage()))]);
        r.updateConfiguration(con, r.getDisplayMetrics());

        // Credentials, server and display options come from the app's private preference file
        // named by preference_file_key. The last notification id comes from SessionHelper.
        apiKey = sharedPreferences.getString("api_key", "");
        userPassword = sharedPreferences.getString("user_pwd", "");
        baseUrl = sharedPreferences.getString("server", getString(R.string.newhost));
        serverUrlV13 = baseUrl.replace("/v1/", "/v1.3/");
        lastNotificationId = SessionHelper.getLastNotificationId();
        timeZoneOffset = sharedPreferences.getString("user_tz", "+03:00");
        mapHdMode = sharedPreferences.getBoolean("map_hd_mode", false);
        // The tablet layout needs both a tablet-sized device and the "show_as_tablet" preference,
        // which defaults to that same device check.
        boolean openASTablet = sharedPreferences.getBoolean("show_as_tablet", isTablet(this));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Resets "one_device_enable" with a synchronous commit.
        editor.putBoolean("one_device_enable", false);
        editor.commit();

        cameraLocked = false;
        // DataUpdater is obtained with this activity as its ResultListener, so its answers come
        // back through deliver.
        deviceService = DataUpdater.getInstance(AppExecutors.getInstance(), getApplicationContext(), this);
        MapKitFactory.initialize(this);
        if (isTablet(this) && openASTablet) {
            Log.d("mapact", "tablet");
            // tabletLayout is set only in this branch, which also assigns slidingPane.
            // onDestroy relies on this pairing before it reads slidingPane.
            tabletLayout = true;
            setContentView(R.layout.tablet_state_layout_y);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The state pane takes a third of the screen width, or width/2.5 when the screen is
            // taller than wide. A 1920-wide landscape screen gives 640, and a 1200-wide portrait
            // screen gives 480.
            int width = displayMetrics.widthPixels / 3;
            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                width = (int) (displayMetrics.widthPixels / 2.5);
                Log.d("mapact", "orientation portrait");
            }
            // state pane takes a third of the screen (or 1/2.5 in portrait)
            SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_state_pane)).getLayoutParams();
            params.width = width;
            ((LinearLayout) findViewById(R.id.state_state_pane)).setLayoutParams(params);

            slidingPane = (SlidingPaneLayout) findViewById(R.id.tablet_state_lay);
            // The pane state is saved by onDestroy and is open by default. The map pane is widened
            // to fill the rest plus 10 px. With a 1920 screen and a 640 pane this is 1920 - 640 +
            // 10 = 1290 when open, and 1920 + 10 = 1930 when closed.
            boolean openState = sharedPreferences.getBoolean("open_state_pane", true);
            if (openState) {
                slidingPane.openPane();
                SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                params1.width = displayMetrics.widthPixels - width + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
            } else {
                ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                params1.width = displayMetrics.widthPixels + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
            }
            slidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
            // The handle toggles the pane and flips the chevron, which points left while the pane
            // is open and right while it is closed.
            findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidingPane.isOpen()) {
                        slidingPane.closePane();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                    }
                    else {
                        slidingPane.openPane();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
                    }
                }
            });

            // The slide offset v runs from 0 to 1, and the map pane width follows it. With a 1920
            // screen and a 640 pane, v = 0.5 gives 1920 - 320 + 10 = 1610. When the pane closes,
            // the map pane is set to MATCH_PARENT.
            int finalWidth = width;
            // keep the map pane filling the space left by the state pane
            slidingPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    params1.width = displayMetrics.widthPixels - ((int) (v * finalWidth)) + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
                }

                @Override
                public void onPanelOpened(View view) {
                    SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    params1.width = displayMetrics.widthPixels - finalWidth + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
                }

                @Override
                public void onPanelClosed(View view) {
                    SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
                }
            });
        } else {
            Log.d("mapact", "phone");
            setContentView(R.layout.newyandexmap);
        }

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // onOptionsItemSelected routes the up arrow to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mapView = (MapView) findViewById(R.id.map);
        mapObjects = mapView.getMap().getMapObjects().addCollection();

        locationManager = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);

        // Centers on the own position at zoom 15 when one is known; otherwise it shows a toast.
        findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (myLocation != null) {
                    mapView.getMap().move(
                            new CameraPosition(myLocation, 15, 0, 0));
                } else {
                    Toast.makeText(NewYMactivity.appContext,
                            getString(R.string.newmap_nomylocation),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Zoom steps by one level, and only if the result stays within the camera bounds'
                // maximum; zoom-out checks the minimum the same way. The target stays put, and
                // azimuth and tilt reset to 0.
                if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom())
                    mapView.getMap().move(new CameraPosition(
                                    mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1,
                                    0, 0));
            }
        });

        findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mapView.getMap().getCameraPosition().getZoom() - 1 >= mapView.getMapWindow().getMap().getCameraBounds().getMinZoom())
                    mapView.getMap().move(new CameraPosition(
                                    mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1,
                                    0, 0));
            }
        });

        // updates the scale ruler when the camera stops moving
        cameraListener = new CameraListener() {
            @Override
            public void onCameraPositionChanged(Map map, CameraPosition cameraPosition,
                                                CameraUpdateReason cameraUpdateReason, boolean bl) {
                // The ruler value is the longitude span of the visible top edge times 111120,
                // divided by the map view's height, then times 60 and the window's scale factor.
                // For a span of 0.01, a height of 1000 and a scale of 2: 0.01*111120/1000 =
                // 1.1112, and times 60 times 2 is 133, shown with the metre suffix.
                if (bl) {
                    double km_in_pixel = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120.0 / mapView.getHeight();
                    float scaleFactor = mapView.getMapWindow().getScaleFactor();
                    ((TextView) findViewById(R.id.ya_ruler)).setText((int) (60 * km_in_pixel * scaleFactor) + getString(R.string.metr));
                }
            }
        };
        mapView.getMap().addCameraListener(cameraListener);

        // appContext has to be set before the progress dialog and the rest below that read it.
        // Listeners created earlier only use it once they are clicked.
        appContext = this;
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setCancelable(false);
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String lat = intent.getStringExtra("lat");
        String lng = intent.getStringExtra("lng");
        // sid arrives as an int extra. Without the extra it is -1, dbHelper stays null and no row
        // is loaded here.
        deviceSid = intent.getIntExtra("sid", -1);
        getSupportActionBar().setTitle(name);

        if (deviceSid > 0) {
            dbHelper = new DeviceDatabase(NewYMactivity.this);
            String selection = "sid=" + String.format("%d", deviceSid);
            try {
                cursor = dbHelper.database.query("newdevstats", null, selection, null, null, null, null);
            } catch (Exception e) {
                Log.d("mapact", "read DB with " + e.toString());
            }
            // With the row present, the title becomes the stored name and, in the tablet layout,
            // the pane is set up. A positive sid without a readable row sends the user to the main
            // screen (NewSolteTixActivity) and finishes this one.
            if (cursor != null && cursor.moveToFirst()) {
                getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
                if (tabletLayout) {
                    setupDailyStats(savedInstanceState);
                }
            } else {
                Log.d("mapact", "no record, goto main");
                Intent intent2 = new Intent(NewYMactivity.appContext, NewSolteTixActivity.class);
                startActivity(intent2);
                finish();
            }
        }

        // Set before the timer starts so that its loop runs.
        loadingInProgress = true;
        // ticks once a second and requests fresh data every upd_interval seconds
        timerThread = new Thread(new Runnable() {
            public void run() {
                int cycleCounter = 0;
                // upd_interval is read once per thread, in seconds, with the default taken from a
                // string resource parsed as an int. cycleCounter counts one-second sleeps; when it
                // equals updInt, a message is posted and counting restarts. With 30, a refresh is
                // requested roughly every 30 s. The loop ends within about a second after
                // loadingInProgress is cleared.
                int updInt = sharedPreferences.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                try {
                    while (loadingInProgress) {
                        if (loadingInProgress) {
                            if (cycleCounter == updInt) {
                                Log.d("mapact", "inside timer:" + timerThread.getName());
                                onStatusMessage("inside timer:" + timerThread.getName());
                                handler.sendEmptyMessage(3);
                                cycleCounter = 0;
                            }
                        }
                        TimeUnit.SECONDS.sleep(1);
                        cycleCounter++;
                    }

                } catch (InterruptedException e) {
                    onStatusMessage("timer with" + e.toString());
                } catch (Exception e) {
                    onStatusMessage("timer with" + e.toString());
                }
                Log.d("mapact", "exit timer:" + timerThread.getName());
            }
        });

        timerThread.start();
        Log.d("mapact", "start timer:" + timerThread.getName());
        onStatusMessage("start timer:" + timerThread.getName());

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // fromDate and endTimeIso are read when the message is handled, so a date change
                // posted just before the message is included.
                deviceService.startSidRequest(deviceSid, fromDate, endTimeIso, tabletLayout );
            }
        };
    }

    /**
     * Stops the timer loop and releases the dialog, cursor and database. In the tablet layout it
     * also saves whether the state pane is open, so onCreate can restore it. The location listener
     * and manager references are dropped; their updates were already removed in onPause.
     */
    @Override
    public void onDestroy() {
        loadingInProgress = false;
        Log.d("mapact", "map destroy");
        onStatusMessage("map destroy");
        if (progressDialog != null) progressDialog.dismiss();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (dbHelper != null && dbHelper.database.isOpen()) dbHelper.close();

        closing = false;

        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (tabletLayout) {
            editor.putBoolean("open_state_pane", slidingPane.isOpen());
            editor.commit();
        }

        if (this.locationListener != null) {
            this.locationListener = null;
        }
        if (this.locationManager != null) {
            this.locationManager = null;
        }
        super.onDestroy();
    }

    /**
     * Every menu item, including the toolbar's up arrow, acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
                onBackPressed();
        return true;
    }

    /**
     * Hides the panorama view when the nearest-panorama search fails.
     */
    @Override
    public void onPanoramaSearchError(com.yandex.runtime.Error error) {
        Log.d("mapact", "panorama search error: "+error.toString());
        panoramaView.setVisibility(View.GONE);
    }

    /**
     * Opens the found panorama only while panoramaEnabled is set, with move, rotation, zoom and
     * markers enabled. It then places the map marker at the player's position.
     */
    @Override
    public void onPanoramaSearchResult(String panoramaId) {
        if (this.panoramaEnabled) {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(panoramaId);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();
            updatePanoramaMarker(panoramaView.getPlayer().position());
        }
    }

    /**
     * Location updates run only while the screen is in the foreground. A failure to remove them is
     * only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            stopLocationUpdates();
        } catch (Exception e) {
            Log.d("mapact", "try stop locations update with exc." + e.getMessage());
        }
    }

    /**
     * Restarts polling. It sets loadingInProgress and starts a new timer thread if the previous
     * one ended, as it does after onStop. It then asks for an immediate refresh with message 5 and
     * starts location updates.
     */
    @Override
    public void onResume() {
        Log.d("mapact", "map resume");
        onStatusMessage("map resume");
        super.onResume();
        loadingInProgress = true;
        if (!timerThread.isAlive()) {
            // This copy re-reads the preferences through appContext, so an upd_interval changed on
            // another screen takes effect after returning here.
            timerThread = new Thread(new Runnable() {
                public void run() {
                    Context context = NewYMactivity.appContext;
                    SharedPreferences sharedPreferences = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                    int cycleCounter = 0;
                    int updInt = sharedPreferences.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                    try {
                        while (loadingInProgress) {
                            if (loadingInProgress) {
                                if (cycleCounter == updInt) {
                                    Log.d("mapact", "inside timer:" + timerThread.getName());
                                    onStatusMessage("inside timer:" + timerThread.getName());
                                    handler.sendEmptyMessage(3);
                                    cycleCounter = 0;
                                }
                            }
                            TimeUnit.SECONDS.sleep(1);
                            cycleCounter++;
                        }

                    } catch (InterruptedException e) {
                        onStatusMessage("timer with" + e.toString());
                    } catch (Exception e) {
                        onStatusMessage("timer with" + e.toString());
                    }
                    Log.d("mapact", "exit timer:" + timerThread.getName());
                }
            });

            timerThread.start();
        }
        // The handler ignores the code, so this refresh happens on every resume, independent of
        // the timer.
        handler.sendEmptyMessage(5);
        try {
            startLocationUpdates();
        } catch (Exception e) {
            Log.d("mapact", "try start locations update with exc." + e.getMessage());
        }
    }

    /**
     * MapView and MapKit are started with the activity, matching the calls in onStop. The marker
     * is drawn 200 ms later from a fresh query of the device row. If dbHelper is null, the query
     * fails inside the try and is only logged; an empty result draws nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        MapKitFactory.getInstance().onStart();

        Handler handlerL = new Handler();
        handlerL.postDelayed(new Runnable() {
            @Override
            public void run() {
                String selection = "sid=" + String.format("%d", deviceSid);
                try {
                    cursor = dbHelper.database.query("newdevstats", null, selection, null, null, null, null);
                } catch (Exception e) {
                    Log.d("mapact", "read DB with " + e.toString());
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        Log.d("mapact", "pre initmap");
                        showDeviceMarker();
                        Log.d("mapact", "post initmap");
                    }
                }

            }
        }, 200);
    }

    @Override
    public void onStop() {
        Log.d("mapact", "stop map");
        onStatusMessage("map stop");
        // Stops the timer loop; onResume starts a new thread.
        loadingInProgress = false;
        // Вызов onStop нужно передавать инстансам MapView и MapKit.
        super.onStop();
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
    }

    /**
     * Result callback of DataUpdater. It dismisses the wait dialog, shows the one-time upgrade
     * prompt, then acts on the "result" text. "ok" handles a new notification and redraws the
     * device from the requeried cursor; "no_devices" empties the local device table and says so;
     * "auth error" logs out; "monitoring error" and an invalid URL are reported. "requery" and any
     * other text change nothing.
     */
    @Override
    public void deliver(Intent result) {

        if (progressDialog != null) progressDialog.dismiss();
        SharedPreferences appPrefs = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = appPrefs.edit();

        String resultDesc = result.getStringExtra("result");
        Log.d("mapact", "dataservice result: " + resultDesc);
        updWarningA = result.getBooleanExtra("updwarning_a", false);
        updWarningB = result.getBooleanExtra("updwarning_b", false);

        if (updWarningA || updWarningB) {
            // the upgrade prompt is shown only once
            if (!appPrefs.getBoolean("onetimeupgradewarning", false)) {
                // The flag is stored before the dialog is shown, so the prompt does not come back
                // even if it is never answered. When both warnings are set, the B message replaces
                // A and adds a Cancel button. With only A set, the dialog cannot be cancelled and
                // offers just OK.
                edit.putBoolean("onetimeupgradewarning", true).apply();
                final String packName = getPackageName();
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(false);
                builder.setTitle(R.string.login_upd_warning_title);
                if (updWarningA) builder.setMessage(R.string.login_upd_warning_a);
                if (updWarningB) {
                    builder.setMessage(R.string.login_upd_warning_b);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Opens the store app's page for this package. If no activity handles
                            // the market scheme, the web store page is opened instead. Either way
                            // this activity then finishes.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName)));
                        }
                        catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                        }
                        finish();
                    }
                });
                updWarningA = false;
                updWarningB = false;
                builder.show();
            }
        }

        if (resultDesc.equals("ok")) {
            lastNotificationId = result.getLongExtra("notification_id", -1L);
            newNotification = result.getStringExtra("notification_new");
            // A notification is shown only if its text is non-empty, its id is zero or more, and
            // it differs from the stored last id. The id is stored before the dialog opens, so the
            // same notification is not shown again on the next refresh.
            if (!newNotification.isEmpty() && lastNotificationId >= 0L && lastNotificationId != SessionHelper.getLastNotificationId()) {
                SessionHelper.setLastNotificationId(lastNotificationId);
                showNoteDialog(newNotification, lastNotificationId);
            }
            try {
                if (!cursor.isClosed()) {
                    // requery reruns the query on the same cursor object, so the tap listener and
                    // the pane keep reading it. An empty result means the device row is gone, and
                    // the screen returns to NewSolteTixActivity.
                    cursor.requery();
                    if (cursor != null && cursor.moveToFirst()) {
                        if (tabletLayout) bindDeviceCursor(cursor);
                        panToCoordinates(cursor.getString(cursor.getColumnIndex("lat")), cursor.getString(cursor.getColumnIndex("lng")));
                    } else {
                        Log.d("mapact", "no record, goto main");
                        startActivity(new Intent(appContext, NewSolteTixActivity.class));
                        finish();
                    }
                }
            } catch (Exception e) {
                onStatusMessage("try panto after db write with " + e.toString());
            }
        } else if(resultDesc.equals("no_devices")) {
            DeviceDatabase deviceDb = new DeviceDatabase(appContext);
            // Deletes every row of newdevstats, but only when the current cursor still shows rows.
            if (cursor.getCount() > 0)
                deviceDb.database.delete("newdevstats", null, null);
            deviceDb.close();
            AlertDialog.Builder chooser = new AlertDialog.Builder(appContext);
            chooser.setMessage(getString(R.string.newmain_nodevices));
            chooser.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            chooser.show();
        } else if(resultDesc.equals("requery")) {
            // a requery result needs no action here
        } else if(resultDesc.equals("error.invalid url")) {
            Log.d("mapact", getString(R.string.error_conn_error));
        } else if(resultDesc.equals("auth error")) {
            Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            logout();
        } else if(resultDesc.equals("monitoring error")) {
            Toast.makeText(appContext, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Requests a fresh SIM balance for this device when a network is connected; offline it only
     * shows a toast. The view's Integer tag picks the SIM, 1 or 2, from the operator views in
     * bindDeviceCursor. A missing or non-Integer tag gives -1, and the request then goes out
     * without a sim parameter. The wait dialog is shown, and BalanceTask fills in the result.
     */
    public void refreshSimBal(View view) {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            int simId = -1;
            if (view!= null && view.getTag() != null) {
                try { simId = (Integer) view.getTag(); } catch (Exception e) { simId = -1; }
            } String urlString = baseUrl + "monitoring/sim_get_balance?";
            try {
                urlString = urlString + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8") + "&server_device_id=" + String.valueOf(deviceSid);
                if (simId > 0) urlString = urlString + "&sim=" + String.valueOf(simId);
            } catch (UnsupportedEncodingException e) {
                Log.d("mapact", e.toString());
            }
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.nt_wait));
                progressDialog.show();
            }
            new BalanceTask(simId).execute(urlString);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a hint toast chosen by the view's String tag. The keyword groups are separate ifs
     * rather than an else chain, so every group is tested. Within a group, only the exact tags
     * listed show a toast, and any other tag shows nothing. A null tag throws on the first
     * contains call.
     */
    public void showHint(View v) {
        String resTag = (String) v.getTag();
        if (resTag.contains("gsm")) {
            if (resTag.equals("gsm_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_1o")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("gps")) {
            if (resTag.equals("gps_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gps_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gps_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gps_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("power")) {
            if (resTag.equals("power_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("power_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("power_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("power_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("inout")) {
            // inout_1 appends the polarity text that bindDeviceCursor stores in
            // dsi_content_line1_pol for micro devices, when that text is not blank.
            if (resTag.equals("inout_1")) {
                String content = ((TextView) this.findViewById(R.id.dsi_content_line1_pol)).getText().toString();
                if (content.trim().isEmpty()) Toast.makeText(appContext, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                else Toast.makeText(appContext, getString(R.string.dsi_hint_inout1) + " " + getString(R.string.nc_custom_micro_config_polarity_hint) + ": " + content, Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("sens")) {
            if (resTag.equals("sens_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("sens_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("sens_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("timer")) {
            if (resTag.equals("timer_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("timer_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("timer_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("loc")) {
            if (resTag.equals("loc_1")) Toast.makeText(appContext, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fills the state pane from a device row positioned on its record. Types other than 13, 14,
     * 17, 20 to 24 and 26 fill the fixed views of the first layout. The listed types instead get a
     * stack of panels inflated into newds_late_lay, and 13 and 20 also read their newdevMicrostats
     * row by sid. Both paths end with the shared daily statistics. Called from setupDailyStats
     * and, in the tablet layout, from deliver after each refresh, so it has to be safe to repeat
     * on the same views.
     */
    public void bindDeviceCursor(Cursor dev)
    {
        Cursor subtable=null;
        TextView curtime = findViewById(R.id.newds_curstate);
        int device_type = dev.getInt(dev.getColumnIndex("type"));
        getSupportActionBar().setTitle(dev.getString(dev.getColumnIndex("name")));

        if (device_type!=13&&device_type!=14&&device_type!=17&&device_type!=20&&device_type!=21&&device_type!=22&&device_type!=23&&device_type!=24&&device_type!=26)
        {
            TextView curtimeoff = findViewById(R.id.newds_timeoff);
            ImageView imj2 = findViewById(R.id.newds_onimj);
            TextView gsm2 = findViewById(R.id.newds_gsm);
            TextView sat2 = findViewById(R.id.newds_sat);
            TextView ipwr2 = findViewById(R.id.newds_ipwr);
            TextView ipwrMax2 = findViewById(R.id.newds_ipwr_max);
            TextView epwr2 = findViewById(R.id.newds_epwr);
            TextView v2 = findViewById(R.id.newds_v);
            TextView tmp2 = findViewById(R.id.newds_tmp);
            TextView lngLat2 = findViewById(R.id.newds_geo);
            TextView date2 = findViewById(R.id.newds_tscrd);
            TextView panic2 = findViewById(R.id.newds_panic);
            TextView alarm2 = findViewById(R.id.newds_alarm);
            TextView t12 = findViewById(R.id.newds_t1);
            TextView t22 = findViewById(R.id.newds_t2);
            TextView place2 = findViewById(R.id.newds_geo2);
            TextView alwayson2 = findViewById(R.id.newds_settings);

            curtime.setText(dev.getString(dev.getColumnIndex("ontext")));
            curtimeoff.setText(dev.getString(dev.getColumnIndex("timeoff")));

            String imjStatus = dev.getString(dev.getColumnIndex("_on"));
            String autoOff30 = dev.getString(dev.getColumnIndex("off_30days"));
            // _on "1" shows green. "0" shows red when off_30days is "1" and yellow otherwise. Any
            // other value keeps the previous image.
            if (imjStatus.equals("1")) { imj2.setImageResource(R.drawable.green32); }
            else if (imjStatus.equals("0")) { if (autoOff30.equals("1")) imj2.setImageResource(R.drawable.red32); else imj2.setImageResource(R.drawable.yellow32); }
            gsm2.setText(dev.getString(dev.getColumnIndex("gsm")));
            sat2.setText(dev.getString(dev.getColumnIndex("sat")));
            String ipwrStr = dev.getString(dev.getColumnIndex("ipwr"));
            // ipwr "0" is shown as absent. Otherwise the voltage is shown, followed by the batmah
            // value in mAh unless that value is "0".
            if (ipwrStr.equals("0")) { ipwr2.setText(getString(R.string.absent)); }
            else {
                if (dev.getString(dev.getColumnIndex("batmah")).equals("0")) ipwr2.setText(dev.getString(dev.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
                else ipwr2.setText(dev.getString(dev.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " + dev.getString(dev.getColumnIndex("batmah")) + " " + getString(R.string.mah));
            }
            // Hidden by default. Types 12, 16 and 18 show it, each with the fixed figure passed
            // into the hint format string.
            ipwrMax2.setVisibility(View.GONE);
            switch (dev.getInt(dev.getColumnIndex("type")))
            {
                case 12: ipwrMax2.setVisibility(View.VISIBLE); ipwrMax2.setText(String.format(getString(R.string.newds_ipwr_max_hint), "1100")); break;
                case 16: ipwrMax2.setVisibility(View.VISIBLE); ipwrMax2.setText(String.format(getString(R.string.newds_ipwr_max_hint), "2200")); break;
                case 18: ipwrMax2.setVisibility(View.VISIBLE); ipwrMax2.setText(String.format(getString(R.string.newds_ipwr_max_hint), "3500")); break;
            }
            epwr2.setText(dev.getString(dev.getColumnIndex("epwr")));
            v2.setText(dev.getString(dev.getColumnIndex("v")));
            tmp2.setText(dev.getString(dev.getColumnIndex("tmp")) + " " + getString(R.string.cels));
            lngLat2.setText(dev.getString(dev.getColumnIndex("lng")) + "  "+dev.getString(dev.getColumnIndex("lat")));
            date2.setText(dev.getString(dev.getColumnIndex("tscrd")));
            panic2.setText(dev.getString(dev.getColumnIndex("panic")));
            alarm2.setText(dev.getString(dev.getColumnIndex("alarm")));

            String stZn;
            String alarmdate_11=dev.getString(dev.getColumnIndex("alarmdate_11"));
            // Timer 1 text. "01.01.1970" means no data, and mode "F" shows only interval and mode.
            // Otherwise, for types other than 12, the start parsed as "dd.MM.yyyy HH:mm" decides:
            // a start already past shows interval and mode, while a future or unparsable start
            // shows the full "date time, interval, mode" text. Type 12 always gets the full text.
            // Timer 2 below follows the same rules.
            if (alarmdate_11.equals("01.01.1970"))
                {
                    t12.setText(getString(R.string.nodata));
                }
            else
            {
                if (dev.getString(dev.getColumnIndex("workingmode_1")).equals("F")) {
                    t12.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1")));
                }
                else
                {
                    if (dev.getInt(dev.getColumnIndex("type"))!=12)
                    {
                        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        try {
                            Date stD = df.parse(dev.getString(dev.getColumnIndex("alarmdate_11"))+" "+dev.getString(dev.getColumnIndex("alarmdate_12")));
                            Date nowD=new Date();
                            if (nowD.after(stD))
                            {
                                t12.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1")));
                            }
                            else
                            {
                                stZn = alarmdate_11 + " " + dev.getString(dev.getColumnIndex("alarmdate_12")) + ", " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1"));
                                t12.setText(stZn);
                            }
                        }
                        catch (ParseException e)
                        {
                            stZn = alarmdate_11 + " " + dev.getString(dev.getColumnIndex("alarmdate_12")) + ", " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1"));
                            t12.setText(stZn);
                        }
                    }
                    else {
                        stZn = alarmdate_11 + " " + dev.getString(dev.getColumnIndex("alarmdate_12")) + ", " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1"));
                        t12.setText(stZn);
                    }
                }

            }


            String alarmdate_21=dev.getString(dev.getColumnIndex("alarmdate_21"));
            if (alarmdate_21.equals("01.01.1970"))
            {
                t22.setText(getString(R.string.nodata));
            }
            else
            {
                if (dev.getString(dev.getColumnIndex("workingmode_2")).equals("F")) {
                    t22.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_2")) + ", " + dev.getString(dev.getColumnIndex("workingmode_2")));
                }
                else
                {
                    if (dev.getInt(dev.getColumnIndex("type"))!=12)
                    {
                        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        try {
                            Date stD = df.parse(dev.getString(dev.getColumnIndex("alarmdate_21"))+" "+dev.getString(dev.getColumnIndex("alarmdate_22")));
                            Date nowD=new Date();
                            if (nowD.after(stD))
                            {
                                t22.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_2")) + ", " + dev.getString(dev.getColumnIndex("workingmode_2")));
                            }
                            else
                            {
                                alarmdate_21 = alarmdate_21 + " " + dev.getString(dev.getColumnIndex("alarmdate_22")) + ", ";
                                alarmdate_21 =alarmdate_21 + dev.getString(dev.getColumnIndex("interval_2")) + ", " ;
                                alarmdate_21 = alarmdate_21 + dev.getString(dev.getColumnIndex("workingmode_2"));
                                t22.setText(alarmdate_21);
                            }
                        }
                        catch (ParseException e)
                        {
                            alarmdate_21 = alarmdate_21 + " " + dev.getString(dev.getColumnIndex("alarmdate_22")) + ", ";
                            alarmdate_21 =alarmdate_21 + dev.getString(dev.getColumnIndex("interval_2")) + ", " ;
                            alarmdate_21 = alarmdate_21 + dev.getString(dev.getColumnIndex("workingmode_2"));
                            t22.setText(alarmdate_21);
                        }
                    }
                    else {
                        alarmdate_21 = alarmdate_21 + " " + dev.getString(dev.getColumnIndex("alarmdate_22")) + ", ";
                        alarmdate_21 =alarmdate_21 + dev.getString(dev.getColumnIndex("interval_2")) + ", " ;
                        alarmdate_21 = alarmdate_21 + dev.getString(dev.getColumnIndex("workingmode_2"));
                        t22.setText(alarmdate_21);
                    }
                }

            }


            place2.setText(dev.getString(dev.getColumnIndex("place")));
            alwayson2.setText(dev.getString(dev.getColumnIndex("alwayson")));





            if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1")) //отключаем меню
            {
                findViewById(R.id.newsd_overflow).setVisibility(View.GONE);
            }

            if (dev.getInt(dev.getColumnIndex("type"))==12) //скрываем поля внешнего питания и тревожной кнопки
            {
                LinearLayout extpwr= findViewById(R.id.newds_extpwr_lay);
                LinearLayout gssabtn= findViewById(R.id.newds_alarmb_lay);
                extpwr.setVisibility(View.GONE);
                gssabtn.setVisibility(View.GONE);

            }

            //данные по пакетам/балансу
            LinearLayout simbal_lay= findViewById(R.id.newds_simbal_lay);
            simbal_lay.setVisibility(View.VISIBLE);
            TextView simb= findViewById(R.id.newds_simbal);
            TextView simb_ts= findViewById(R.id.nds_simbalts);

            // Types 12 and 18: device_limit_edit "1" shows only the package text, or no data with
            // the timestamp hidden; "0" shows textinfo, followed by " / " and the package text
            // when one exists. Other types show no data for "1" and textinfo for "0". Any other
            // flag value leaves the text as it was.
            switch (device_type)
            {
                case 12: case 18:
                    if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1"))
                    {
                        if (!dev.getString(dev.getColumnIndex("textinfopak")).equals(""))
                        {
                            simb.setText(dev.getString(dev.getColumnIndex("textinfopak")));
                        }
                        else
                        {
                            simb.setText(getString(R.string.nodata));
                            simb_ts.setVisibility(View.GONE);
                        }
                    }
                    else if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("0"))
                    {
                        if (dev.getString(dev.getColumnIndex("textinfopak")).equals(""))
                            simb.setText(dev.getString(dev.getColumnIndex("textinfo")));
                        else
                            simb.setText(dev.getString(dev.getColumnIndex("textinfo"))+" / "+dev.getString(dev.getColumnIndex("textinfopak")));
                    }
                    break;
                default:
                    if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1"))
                    {
                        simb.setText(getString(R.string.nodata));
                        simb_ts.setVisibility(View.GONE);
                    }
                    else  if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("0"))
                        simb.setText(dev.getString(dev.getColumnIndex("textinfo")));

                    break;
            }

            // The timestamp is shown unless it contains "01.01.1970" or the no-data text; in those
            // cases its view is hidden.
            if (!dev.getString(dev.getColumnIndex("textinfots")).contains("01.01.1970")&&
                    !dev.getString(dev.getColumnIndex("textinfots")).contains(getString(R.string.nodata)))
                simb_ts.setText(dev.getString(dev.getColumnIndex("textinfots")));
            else
                simb_ts.setVisibility(View.GONE);


        }
        else
        {
            //новый дизайн

            if (dev.getInt(dev.getColumnIndex("type"))==13||dev.getInt(dev.getColumnIndex("type"))==20)
            {
                // Types 13 and 20 need their newdevMicrostats row, looked up by sid. Without it,
                // the screen returns to NewSolteTixActivity and the method stops before touching
                // the pane. Otherwise subtable stays open until the panels are added at the end of
                // this branch.
                subtable = dbHelper.database.query("newdevMicrostats", null,"sid="+String.valueOf(deviceSid), null, null, null, null);
                if (subtable.moveToFirst()) { }
                else { Log.d("mapact","no micro record, goto main"); startActivity(new Intent(appContext, NewSolteTixActivity.class)); finish(); subtable.close(); return; }
            }

            String device_limit_edit=dev.getString(dev.getColumnIndex("device_limit_edit"));
            int ownerId= dev.getInt(dev.getColumnIndex("owner"));
            String name = dev.getString(dev.getColumnIndex("name"));
            String imei = dev.getString(dev.getColumnIndex("imei"));
            String phone = dev.getString(dev.getColumnIndex("phone"));

            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            curtime.setVisibility(View.GONE);
            LinearLayout late_lay= findViewById(R.id.newds_late_lay);
            late_lay.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getLayoutInflater();
            // Cleared on every bind, so repeated calls from deliver replace the panels instead of
            // stacking new copies.
            late_lay.removeAllViews();
            View v1 = inflater.inflate(R.layout.dsi_tablet_name, null);
            ((TextView)v1.findViewById(R.id.dsi_content_imei)).setText(imei);
            // The type name comes from newdevtypes, matching _id to the type. An unknown type
            // falls back to "device" in the hint.
            Cursor types = dbHelper.database.query("newdevtypes", null, "_id="+String.valueOf(device_type), null, null, null, null);
            if (types.moveToFirst()) ((TextView)v1.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint),types.getString(types.getColumnIndex("name"))));
            else ((TextView)v1.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint),"device"));

            // Types 14, 17, 21 to 24 and 26 show phone_n and, when phone2_n is not empty, a second
            // SIM line. The other types show phone and hide the second line.
            if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26) ((TextView)v1.findViewById(R.id.dsi_content_sim)).setText(dev.getString(dev.getColumnIndex("phone_n")));
            else ((TextView)v1.findViewById(R.id.dsi_content_sim)).setText(phone);

            if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26)
            {
                if (!dev.getString(dev.getColumnIndex("phone2_n")).isEmpty())
                {
                    ((TextView)v1.findViewById(R.id.dsi_content_sim2)).setText(dev.getString(dev.getColumnIndex("phone2_n")));
                    v1.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    v1.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }
                else
                {
                    v1.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    v1.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                }
            }
            else
            {
                v1.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                v1.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }


            View v2;
            if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26) v2 = inflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            else v2 = inflater.inflate(R.layout.dsi_tablet_gsm, null);
            String gsmlevelApp = dev.getString(dev.getColumnIndex("gsm"));
            // A GSM value with "dB" after its first character is read as the number before it. 0
            // shows the empty level; up to 60 full green; up to 70 the 83 icon; up to 80 the 66;
            // up to 90 the 50; up to 95 the 33; above that the 16 red icon with a red hint. "75
            // dB" yields 75 and the 66 yellow icon. A number that does not parse hides the icon
            // and shows no data.
            if ((gsmlevelApp!=null)&&(gsmlevelApp.indexOf("dB")>0))
            {
                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(gsmlevelApp);
                String gsmnum = gsmlevelApp.substring(0, gsmlevelApp.indexOf("dB"));
                try {
                    int gsmlevel = Integer.valueOf(gsmnum.trim());
                    if (gsmlevel==0) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    else if (gsmlevel<=60) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    else if (gsmlevel<=70) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    else if (gsmlevel<=80) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    else if (gsmlevel<=90) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    else if (gsmlevel<=95) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    else {((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ((ImageView) v2.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);}
                } catch (Exception ex)
                {
                    ((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }
            else
            {
                // Otherwise the value is a level from 0 to 8 with its own icon and text, and 6, 7
                // and 8 share the full icon. A level outside 0 to 8, or an empty or null value,
                // changes nothing. A non-numeric value hides the icon and shows no data.
                try {
                    if (gsmlevelApp!=null&&!gsmlevelApp.isEmpty())
                        switch (Integer.valueOf(gsmlevelApp.trim()))
                        {
                            case 0:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));break;
                            case 1:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));break;
                            case 2:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));break;
                            case 3:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));break;
                            case 4:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));break;
                            case 5:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));break;
                            case 6:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));break;
                            case 7:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));break;
                            case 8:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));break;
                        } }
                catch (Exception ep)
                {
                    ((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }
            ((TextView)v2.findViewById(R.id.dsi_content_gsm_ts)).setText(dev.getString(dev.getColumnIndex("gsm_ts")));
            ((TextView)v2.findViewById(R.id.dsi_content_lbs)).setText(dev.getString(dev.getColumnIndex("lbs")));

            // mnc_codes and mnc_values are parallel arrays: the name at index i belongs to the
            // code at index i. The loops below do not break, so if a code appears twice the last
            // match wins.
            String[] gsmOperatorArray = getResources().getStringArray(R.array.mnc_codes);
            String[] gsmOperatorNames = getResources().getStringArray(R.array.mnc_values);

            if (!(device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26))
            {
                String mncApp = dev.getString(dev.getColumnIndex("mnc"));
                ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                for (int i = 0; i < gsmOperatorArray.length; i++)
                    if (mncApp.equals(gsmOperatorArray[i]))
                    {
                        // Text size follows the name length: up to 5 characters 12sp, 6 to 8
                        // characters 10sp, more than 8 characters 8sp. A 7-letter name gets 10sp.
                        if (gsmOperatorNames[i].length()>5)
                        {
                            ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gsmOperatorNames[i].length()>8) ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setText(gsmOperatorNames[i]);
                    }
            }
            else
            {
                String mncApp = dev.getString(dev.getColumnIndex("cur_mnc"));
                String mnc1App = dev.getString(dev.getColumnIndex("sim1_mnc"));
                String mnc2App = dev.getString(dev.getColumnIndex("sim2_mnc"));

                ((TextView)v2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));
                ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                ((TextView)v2.findViewById(R.id.dsi_content_gsmoper2)).setText(getString(R.string.nodata_common));

                SharedPreferences simbalPref = appContext.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // The tap-to-refresh hint card is hidden once it has been dismissed. The first tap
                // on it hides it and records that in preferences.
                if (simbalPref.getBoolean("simbal_refresh_hint",false))
                {
                    v2.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                }
                else
                {
                    v2.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            simbalPref.edit().putBoolean("simbal_refresh_hint", true).apply();
                        }
                    });
                }

                for (int i = 0; i < gsmOperatorArray.length; i++)
                {
                    if (mncApp.equals(gsmOperatorArray[i]))
                    {
                        ((TextView) v2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + gsmOperatorNames[i]);
                    }

                    if (mnc1App.equals(gsmOperatorArray[i]))
                    {
                        if (gsmOperatorNames[i].length() > 5) {
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gsmOperatorNames[i].length() > 8)
                                ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setText(gsmOperatorNames[i]);
                    }
                    // Tags 1 and 2 tell refreshSimBal which SIM to ask for. The click handlers
                    // look the views up through the activity, which finds them because v2 is added
                    // to late_lay below.
                    v2.findViewById(R.id.dsi_content_gsmoper).setTag(1);
                    v2.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                        }
                    });

                    if (mnc2App.equals(gsmOperatorArray[i]))
                    {
                        if (gsmOperatorNames[i].length() > 5) {
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gsmOperatorNames[i].length() > 8)
                                ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setText(gsmOperatorNames[i]);
                    }
                    v2.findViewById(R.id.dsi_content_gsmoper2).setTag(2);
                    v2.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                        }
                    });
                } //for

                // показ балансов симок или заглушка "нет данных" для балансов двух-симочного устр-ва
                if ((dev.getString(dev.getColumnIndex("sim1_bal"))).isEmpty()) ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                else ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(dev.getString(dev.getColumnIndex("sim1_bal")));

                if ((dev.getString(dev.getColumnIndex("sim2_bal"))).isEmpty()) ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                else ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(dev.getString(dev.getColumnIndex("sim2_bal")));

                //выделение используемой симки, для одно-симочного устройства скрываем неиспользуемую
                if (dev.getInt(dev.getColumnIndex("sim_cnt"))==2)
                {
                    // With two SIMs, the one in use gets the green SIM background: used_sim 1
                    // marks the first, any other value the second. With one SIM, the unused
                    // operator and balance views are hidden instead.
                    if (dev.getInt(dev.getColumnIndex("used_sim"))==1)
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                    else
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                }
                else
                {
                    if (dev.getInt(dev.getColumnIndex("used_sim"))==1)
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                        ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);
                    }
                    else
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                        ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                    }
                }

            }



            View v3 = inflater.inflate(R.layout.dsi_tablet_gps, null);
            String satapp = dev.getString(dev.getColumnIndex("sat"));
            // Satellite-count tint: the no-data text or a non-integer value gives red, 0 to 2 red,
            // 3 to 5 yellow, 6 and more green. "4" is yellow.
            if (satapp.equals(appContext.getString(R.string.nodata_common))) DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
            else
            {
                try
                {
                    int satnum = Integer.parseInt(satapp);
                    if (satnum<=2) DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else if (satnum<=5) DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_yellow));
                    else DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_green));
                } catch (Exception e) { DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red)); }
            }


            ((TextView)v3.findViewById(R.id.dsi_content_gps)).setText(satapp);
            String speedapp = dev.getString(dev.getColumnIndex("v"));
            // A speed with no data shows the common no-data text. Commas become line breaks, so
            // each part sits on its own line.
            if (speedapp.equals(getString(R.string.nodata))) speedapp=getString(R.string.nodata_common);
            speedapp=speedapp.replace(",","\n");
            ((TextView)v3.findViewById(R.id.dsi_content_speed)).setText(speedapp);
            ((TextView)v3.findViewById(R.id.dsi_content_h)).setText(String.valueOf(dev.getInt(dev.getColumnIndex("height"))) + getString(R.string.metr));
            ((TextView)v3.findViewById(R.id.dsi_content_cracc)).setText(dev.getString(dev.getColumnIndex("lbs_radius")) + getString(R.string.metr));
            ((TextView)v3.findViewById(R.id.dsi_content_coords)).setText(dev.getString(dev.getColumnIndex("tscrd"))+"  "+dev.getString(dev.getColumnIndex("lat"))+" "+dev.getString(dev.getColumnIndex("lng")));


            View v4 = inflater.inflate(R.layout.dsi_tablet_power, null);
            String ipwr_str = dev.getString(dev.getColumnIndex("ipwr"));
            // The battery icon is hidden first and shown only when the voltage text is present and
            // not the no-data text. A voltage that does not parse hides it again in the catch
            // below.
            v4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            if (!ipwr_str.isEmpty()&&!ipwr_str.equals(appContext.getString(R.string.nodata_common)))
                v4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.VISIBLE);
            try {
                double ipwr = Double.valueOf(ipwr_str.trim());
                // 1 - 100%, зел
                // 2 - 75%, зел, 3 - 50%, жел, 4 - 25%, крс
                // 5 - пусто
                int batteryIconNum = 0;
                // Micro types use fixed thresholds compared with >=. For example, 4.05 V falls
                // between 3.9 and 4.1 and gets icon 2.
                if (device_type==13||device_type==20)
                {
                    if (ipwr>=4.1)
                        batteryIconNum = 1;
                    else if (ipwr>=3.9)
                        batteryIconNum = 2;
                    else if (ipwr>=3.61)
                        batteryIconNum = 3;
                    else if (ipwr>=3.31)
                        batteryIconNum = 4;
                    else
                        batteryIconNum = 5;
                }
                else if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26)
                {
                    // These types take thresholds by hardware version and compare with strict >.
                    // For version "8.3" and 4.5 V, 4.5 is not above 4.94 or 4.59 but is above
                    // 4.29, so the icon is 3. Versions not listed use the highest threshold set.
                    double lim1,lim2,lim3,lim4;
                    switch (dev.getString(dev.getColumnIndex("version")))
                    {
                        case "8.2": case "8.4": case "8.0":
                            lim1 = 4.09;
                            lim2 = 3.89;
                            lim3 = 3.59;
                            lim4 = 3.29;
                            break;
                        case "8.3": case "8.5": case "8.7":
                            lim1 = 4.94;
                            lim2 = 4.59;
                            lim3 = 4.29;
                            lim4 = 3.99;
                            break;
                        default:
                            lim1 = 5.94;
                            lim2 = 5.59;
                            lim3 = 4.69;
                            lim4 = 4.49;
                            break;
                    }
                    if (ipwr>lim1) batteryIconNum=1;
                    else if (ipwr>lim2) batteryIconNum=2;
                    else if (ipwr>lim3) batteryIconNum=3;
                    else if (ipwr>lim4) batteryIconNum=4;
                    else batteryIconNum=5;
                }
                else if (device_type>=12)
                {
                    if (ipwr>=4.95) batteryIconNum=1;
                    else if (ipwr>=4.6) batteryIconNum=2;
                    else if (ipwr>=4.31) batteryIconNum=3;
                    else if (ipwr>=4.01) batteryIconNum=4;
                    else batteryIconNum=5;

                }
                else
                {
                    if (ipwr>=5.95) batteryIconNum=1;
                    else if (ipwr>=5.7) batteryIconNum=2;
                    else if (ipwr>=5.51) batteryIconNum=3;
                    else if (ipwr>=5.21) batteryIconNum=4;
                    else batteryIconNum=5;
                }

                switch (batteryIconNum)
                {
                    case 1:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);break;
                    case 2:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);break;
                    case 3:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);break;
                    case 4:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);break;
                    case 5:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);break;
                }
            } catch (Exception e)
            {
                v4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            }
            ((TextView)v4.findViewById(R.id.dsi_content_bat)).setText(ipwr_str + getString(R.string.volt));
            // Micro types get a fixed battery text, heater and charger tints from heater_on and
            // charger_on (grey for 0, red otherwise), and external power in black when epwr_n is
            // non-zero, otherwise grey with its label hidden.
            if (device_type==13||device_type==20)
            {
                ((TextView)v4.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_limit_micro));
                if (dev.getInt(dev.getColumnIndex("heater_on"))==0)
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                }
                else
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                }
                if (dev.getInt(dev.getColumnIndex("charger_on"))==0)
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                else
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                }
                String epwr_str = dev.getString(dev.getColumnIndex("epwr"));
                if (dev.getInt(dev.getColumnIndex("epwr_n"))!=0)
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                }
                else
                {
                    v4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                ((TextView)v4.findViewById(R.id.dsi_content_epwr)).setText(epwr_str);
            }

            else
            {
                ((TextView)v4.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_spent_pre, dev.getString(dev.getColumnIndex("batmah"))));
                v4.findViewById(R.id.dsi_content_bat_spent).setVisibility(View.VISIBLE);


                // External power is shown unless the row has external-power info without USB info;
                // in that case its text, icon and label are hidden.
                if (dev.getInt(dev.getColumnIndex("has_ext_pwr_info"))!=1||
                        dev.getInt(dev.getColumnIndex("has_usb_pwr_info"))==1)
                {
                    String epwr_str = dev.getString(dev.getColumnIndex("epwr"));
                    if (dev.getInt(dev.getColumnIndex("epwr_n"))!=0)
                    {
                        DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                    }
                    else
                    {
                        v4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }
                    ((TextView)v4.findViewById(R.id.dsi_content_epwr)).setText(epwr_str);
                }
                else
                {
                    ((TextView)v4.findViewById(R.id.dsi_content_epwr)).setVisibility(View.GONE);
                    v4.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    v4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                }


                // Heater and charger are considered only when either power-info flag is 1. The
                // heater appears when has_heater is non-zero: red with "on" for heater_raw 1, grey
                // with "off" otherwise. The charger icon turns red when reported external or USB
                // power is active and the battery is under 4.1 V, and is hidden in the other
                // cases. An unparsable voltage leaves the charger icon untouched.
                v4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                v4.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                if (dev.getInt(dev.getColumnIndex("has_ext_pwr_info"))==1||
                        dev.getInt(dev.getColumnIndex("has_usb_pwr_info"))==1)
                {
                    if (dev.getInt(dev.getColumnIndex("has_heater"))!=0)
                    {
                        v4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        v4.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);

                        if (dev.getInt(dev.getColumnIndex("heater_raw"))==1)
                        {
                            DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                        }
                        else
                        {
                            DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                            ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                        }
                    }
                    //charger indication
                    try {
                        double ipwr = Double.valueOf(ipwr_str.trim());
                        if (((dev.getInt(dev.getColumnIndex("has_ext_pwr_info"))==1)&&(dev.getInt(dev.getColumnIndex("ext_pwr"))==1))||
                                ((dev.getInt(dev.getColumnIndex("has_usb_pwr_info"))==1)&&(dev.getInt(dev.getColumnIndex("usb_pwr"))==1)))
                            if (ipwr < 4.1)
                                DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            else v4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        else v4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                    } catch (Exception e) { }
                }
            }


            View v5 = inflater.inflate(R.layout.dsi_tablet_inout, null);

            // The inputs panel is bound and added only for micro types.
            if (device_type==13||device_type==20)
            {
                int mline1mode_num = subtable.getInt(subtable.getColumnIndex("Mline1mode_raw"));
                boolean mline1active = subtable.getInt(subtable.getColumnIndex("MLine1Active"))==1;
                boolean mline2active = subtable.getInt(subtable.getColumnIndex("MLine2Active"))==1;

                ((TextView)v5.findViewById(R.id.dsi_content_line1_pol)).setText("");
                ((TextView)v5.findViewById(R.id.dsi_content_line1_pol)).setVisibility(View.GONE);
                if (!mline1active) {
                    DrawableCompat.setTint(((ImageView) v5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) v5.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(((ImageView) v5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) v5.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_on);
                }
                if (mline1mode_num==4)
                {
                    ((TextView) v5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol1));
                }
                else if (mline1mode_num==5)
                {
                    ((TextView) v5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol2));
                }


                if (!mline2active)
                {
                    DrawableCompat.setTint(((ImageView)v5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView)v5.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_off);
                    v5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent comm = new Intent(appContext, NewCommandsActivity.class);
                            comm.putExtra("sid",String.valueOf(dev.getLong(dev.getColumnIndex("sid"))));
                            comm.putExtra("name", dev.getString(dev.getColumnIndex("name")));
                            comm.putExtra("id",String.valueOf(dev.getLong(dev.getColumnIndex("_id"))));
                            comm.putExtra("imei", dev.getString(dev.getColumnIndex("imei")));
                            comm.putExtra("lat",dev.getString(dev.getColumnIndex("lat")));
                            comm.putExtra("lng", dev.getString(dev.getColumnIndex("lng")));
                            comm.putExtra("gotocom","micro_line2_turnon");
                            startActivity(comm);
                            finish();
                        }
                    });
                }
                else
                {
                    DrawableCompat.setTint(((ImageView)v5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView)v5.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_on);
                    v5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent comm = new Intent(appContext, NewCommandsActivity.class);
                            comm.putExtra("sid",String.valueOf(dev.getLong(dev.getColumnIndex("sid"))));
                            comm.putExtra("name", dev.getString(dev.getColumnIndex("name")));
                            comm.putExtra("id",String.valueOf(dev.getLong(dev.getColumnIndex("_id"))));
                            comm.putExtra("imei", dev.getString(dev.getColumnIndex("imei")));
                            comm.putExtra("lat",dev.getString(dev.getColumnIndex("lat")));
                            comm.putExtra("lng", dev.getString(dev.getColumnIndex("lng")));
                            comm.putExtra("gotocom","micro_line2_turnoff");
                            startActivity(comm);
                            finish();
                        }
                    });
                }

                // The config icon and its label share one handler, which opens the short-commands
                // screen with the "micro_config" preset.
                View.OnClickListener configAct = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent comm = new Intent(appContext, NewShortCommands.class);
                        comm.putExtra("sid",String.valueOf(dev.getLong(dev.getColumnIndex("sid"))));
                        comm.putExtra("name", dev.getString(dev.getColumnIndex("name")));
                        comm.putExtra("id",String.valueOf(dev.getLong(dev.getColumnIndex("_id"))));
                        comm.putExtra("imei", dev.getString(dev.getColumnIndex("imei")));
                        comm.putExtra("lat",dev.getString(dev.getColumnIndex("lat")));
                        comm.putExtra("lng", dev.getString(dev.getColumnIndex("lng")));
                        comm.putExtra("gotocom","micro_config");
                        startActivity(comm);
                        finish();
                    }
                };

                v5.findViewById(R.id.dsi_content_toconfig).setOnClickListener(configAct);
                v5.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(configAct);
            }

            View v6 = inflater.inflate(R.layout.dsi_tablet_sens, null);
            // Micro types bind the balance into this panel, and BalanceTask later updates the same
            // dsi_content_bal and dsi_content_bal_pack views. Other types replace v6 with a
            // different sensors layout before the shared fields are filled.
            if (device_type==13||device_type==20)
            {
                TextView simb2= v6.findViewById(R.id.dsi_content_bal);
                TextView simb_ts2= v6.findViewById(R.id.dsi_content_bal_pack);

                if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1"))
                {
                    simb2.setText(getString(R.string.nodata));
                    simb_ts2.setVisibility(View.GONE);
                }
                else if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("0"))
                    simb2.setText(dev.getString(dev.getColumnIndex("textinfo")));

                if (!dev.getString(dev.getColumnIndex("textinfots")).contains("01.01.1970")&&
                        !dev.getString(dev.getColumnIndex("textinfots")).contains(getString(R.string.nodata)))
                    simb_ts2.setText(dev.getString(dev.getColumnIndex("textinfots")));
                else
                    simb_ts2.setVisibility(View.GONE);
            }
            else
            {
                v6 = inflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }

            ((TextView)v6.findViewById(R.id.dsi_content_temp)).setText(dev.getString(dev.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));


            // Movement state: 1 is off, 2 is on, and 0 or any other value shows no data.
            switch (dev.getInt(dev.getColumnIndex("v_state")))
            {
                case 0: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));break;
                case 1: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_off));break;
                case 2: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_on));break;
                default: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));break;
            }
            // Temperature tint: below -20 blue, above 40 red, otherwise black, so "-25" turns
            // blue. A value that is not an integer, such as one with a decimal point, leaves the
            // tint unchanged.
            if (!dev.getString(dev.getColumnIndex("tmp")).isEmpty()&&
                    !dev.getString(dev.getColumnIndex("tmp")).equals(appContext.getString(R.string.nodata_common)))
            {
                String tmp = dev.getString(dev.getColumnIndex("tmp")).trim();
                try
                {
                    int tmpnum = Integer.parseInt(tmp);
                    if (tmpnum<-20) DrawableCompat.setTint(((ImageView)v6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_blue));
                    else if (tmpnum>40) DrawableCompat.setTint(((ImageView)v6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else DrawableCompat.setTint(((ImageView)v6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                } catch (Exception e) {}
            }
            ((TextView)v6.findViewById(R.id.dsi_content_temp)).setText(dev.getString(dev.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));


            // Micro types show the alarmdate_12 time and the interval for each timer, plus a mode
            // line that is hidden when the mode is blank. Other types show date, time and
            // interval, and hide the mode lines and icons.
            View v7 = inflater.inflate(R.layout.dsi_tablet_timer, null);
            if (device_type==13||device_type==20)
            {
                ((TextView)v7.findViewById(R.id.dsi_content_t1)).setText("T1 "+dev.getString(dev.getColumnIndex("alarmdate_12"))+" "+dev.getString(dev.getColumnIndex("interval_1")));
                if (dev.getString(dev.getColumnIndex("workingmode_1")).trim().isEmpty()) v7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                else ((TextView)v7.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode)+": "+dev.getString(dev.getColumnIndex("workingmode_1")));
                ((TextView)v7.findViewById(R.id.dsi_content_t2)).setText("T2 "+dev.getString(dev.getColumnIndex("alarmdate_22"))+" "+dev.getString(dev.getColumnIndex("interval_2")));
                if (dev.getString(dev.getColumnIndex("workingmode_2")).trim().isEmpty()) v7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                else ((TextView)v7.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode)+": "+dev.getString(dev.getColumnIndex("workingmode_2")));
            }
            else
            {
                v7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                v7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                v7.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                v7.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
                ((TextView)v7.findViewById(R.id.dsi_content_t1)).setText("T1 "+dev.getString(dev.getColumnIndex("alarmdate_11"))+" "+dev.getString(dev.getColumnIndex("alarmdate_12"))+" "+dev.getString(dev.getColumnIndex("interval_1")));
                ((TextView)v7.findViewById(R.id.dsi_content_t2)).setText("T2 "+dev.getString(dev.getColumnIndex("alarmdate_21"))+" "+dev.getString(dev.getColumnIndex("alarmdate_22"))+" "+dev.getString(dev.getColumnIndex("interval_2")));
            }

            View v8 = inflater.inflate(R.layout.dsi_panel_loc, null);
            String curlocation = dev.getString(dev.getColumnIndex("place")).trim();
            // One trailing comma is removed after trimming, and the copy button copies this
            // cleaned text.
            if (curlocation.endsWith(",")) curlocation = curlocation.substring(0,curlocation.length()-1);
            ((TextView)v8.findViewById(R.id.dsi_content_loc)).setText(curlocation);
            String finalCurlocation = curlocation;
            ((ImageButton)v8.findViewById(R.id.dsi_content_copyloc)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", finalCurlocation);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy),Toast.LENGTH_SHORT).show();}
            });


            View v9 = inflater.inflate(R.layout.dsi_uplink_state, null);
            ((TextView)v9.findViewById(R.id.dsi_uplink_curstate)).setText(dev.getString(dev.getColumnIndex("ontext")));
            ((TextView)v9.findViewById(R.id.dsi_uplink_toff)).setText(dev.getString(dev.getColumnIndex("timeoff")));
            String imjStatus = dev.getString(dev.getColumnIndex("_on"));
            String autoOff30 = dev.getString(dev.getColumnIndex("off_30days"));
            if (imjStatus.equals("1")) ((ImageView)v9.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.green32);
            else if (imjStatus.equals("0")) { if (autoOff30.equals("1")) ((ImageView)v9.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.red32); else ((ImageView)v9.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.yellow32); }

            // Panels are added in a fixed order: uplink state, name, GSM, GPS, power, inputs
            // (micro only), sensors, timers, location.
            late_lay.addView(v9);
            late_lay.addView(v1);
            late_lay.addView(v2);
            late_lay.addView(v3);
            late_lay.addView(v4);
            if (device_type==13||device_type==20) late_lay.addView(v5);
            late_lay.addView(v6);
            late_lay.addView(v7);
            late_lay.addView(v8);

            if (device_type==13||device_type==20) subtable.close();

            //прячем дейли для этих типов, кроме версий железа 8.2 и 8.4
            if ((device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26)&&
            !((dev.getString(dev.getColumnIndex("version"))).equals("8.2"))&&
                    !((dev.getString(dev.getColumnIndex("version"))).equals("8.4")))
            {
                findViewById(R.id.newds_daily).setVisibility(View.GONE);
                findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);
                findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                findViewById(R.id.newds_ll17).setVisibility(View.GONE);
            }
        }
        // общие данные - дейли
        TextView mileage = findViewById(R.id.newds_mileage);
        TextView avgspeed = findViewById(R.id.newds_avgsp);
        TextView maxspeed = findViewById(R.id.newds_maxsp);
        TextView movetime = findViewById(R.id.newds_movetime);
        TextView fuel = findViewById(R.id.newds_fuel);
        ImageView imj15 = findViewById(R.id.newds_imj15);
        ImageView imj16 = findViewById(R.id.newds_imj16);
        ImageView imj17 = findViewById(R.id.newds_imj17);
        ImageView imj18 = findViewById(R.id.newds_imj18);
        ImageView imj19 = findViewById(R.id.newds_imj19);
        LinearLayout ll14 = findViewById(R.id.newds_ll14);
        LinearLayout ll15 = findViewById(R.id.newds_ll15);
        LinearLayout ll16 = findViewById(R.id.newds_ll16);
        LinearLayout ll17 = findViewById(R.id.newds_ll17);
        LinearLayout ll18 = findViewById(R.id.newds_ll18);
        mileage.setText(dev.getString(dev.getColumnIndex("mileage")) + " " + getString(R.string.km));
        avgspeed.setText(dev.getString(dev.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        maxspeed.setText(dev.getString(dev.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));
        try
        {
            // movetime is in seconds. 3725 becomes 1 h, 2 min, 5 s (3725/3600 = 1, 125/60 = 2,
            // 3725%60 = 5). Zero or less shows "0" hours, and a non-numeric value is shown as
            // stored.
            long movetime_long = Long.parseLong(dev.getString(dev.getColumnIndex("movetime")));
            if (movetime_long > 0) {
                long hours = movetime_long/3600;
                long minutes = (movetime_long%3600)/60;
                long seconds = movetime_long%60;
                movetime.setText(String.valueOf(hours) + " " + getString(R.string.hours) + " " + String.valueOf(minutes) +
                        " " + getString(R.string.mins) + " " + String.valueOf(seconds) + " " + getString(R.string.sec));
            }
            else movetime.setText("0 " + getString(R.string.hours));
        } catch (Exception e) {movetime.setText(dev.getString(dev.getColumnIndex("movetime")));}
        fuel.setText(dev.getString(dev.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));
    }

    /**
     * Looks up the drawable by the name "marker_triangle_<color>". getIdentifier returns 0 when no
     * drawable has that name.
     */
    public int getTriangleMarkerRes(int color) {
        String resName = "marker_triangle_" + String.valueOf(color);
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }


    /**
     * Looks up the drawable by the name "marker_<color>_<type>": color 3 with type 2 gives
     * "marker_3_2". Returns 0 when no drawable has that name.
     */
    public int getMarkerRes(int color, int mapType) {
        String resName = "marker_" + String.valueOf(color) +
                "_" + String.valueOf(mapType);
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers of the current
     * configuration.
     */
    public boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Asks the server not to show the given notification again, only when a network is connected;
     * offline the request is dropped. RequestTask sends it, and only the wait dialog reflects the
     * outcome.
     */
    public void sendNoShowNotify(long id) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String url = "";
        if (networkInfo != null && networkInfo.isConnected()) {
            url = baseUrl + "user/notify_noshow?";
            String URLparams = "";
            try {
                URLparams = "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8");
            } catch (
                    UnsupportedEncodingException e) {
                Log.d("mapact", e.toString());
            }
            String addarg = "&id=" + String.valueOf(id);
            // credentials are left out of the log
            Log.d("mapact", url + addarg);
            new NewYMactivity.RequestTask().execute(url + URLparams + addarg);
        }
    }

    /**
     * Fire-and-forget GET through checkUrl, with the wait dialog shown around it. The result word
     * is used for nothing beyond dismissing the dialog.
     */
    public class RequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;
            try {
                responseString = checkUrl(uri[0]);

            } catch (IOException e) {
                progressDialog.dismiss();
                responseString = "error.invalid url";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is touched once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.show();
        }
    }

    /**
     * Fetches a SIM balance in the background and writes it into the state pane. doInBackground
     * fills message, balance, balancePack and balanceTs from the JSON reply and returns a code.
     * onPostExecute then runs on the main thread and picks the target views by device type and
     * simNumber.
     */
    public class BalanceTask extends AsyncTask<String, Void, String> {
        String message = "";
        String balance = "";
        String balancePack = "";
        String balanceTs = "";
        int simNumber = 0;

        public BalanceTask(int sim_number) {
            super();
            simNumber = sim_number;
        }

        @Override
        protected String doInBackground(String... url_in) {
            HttpURLConnection conn = null;
            InputStream is = null;
            JsonReader reader = null;
            try {
                URL url = new URL(url_in[0]);
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    // POST with every parameter in the query string and no body. The read timeout
                    // is 20 s and the connect timeout 25 s.
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(25000 /* milliseconds */);
                conn.setDoInput(true);

                Log.d("mapact", "send getSimBal request");

                conn.connect();
                int response = conn.getResponseCode();
                if (response == 200) {
                    is = conn.getInputStream();

                    Log.d("mapact", "got response on deldev");

                    // Reads one top-level JSON object. code, message, balance, balance_pak and
                    // balance_ts are read as strings, and any other key, nested values included,
                    // is skipped. A reply without a code key returns "OK", the value code starts
                    // with.
                    reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    String code = "OK";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {
                            //выдергиваем код
                            code = reader.nextString();
                            if (code.equals("1001")) {
                                // code 1001 is reported as "OK"
                                code = "OK";
                                continue;
                            }
                        } else if (name.equals("message")) {
                            message = reader.nextString();
                            continue;
                        } else if (name.equals("balance")) {
                            balance = reader.nextString();
                            continue;
                        } else if (name.equals("balance_pak")) {
                            balancePack = reader.nextString();
                            continue;
                        } else if (name.equals("balance_ts")) {
                            balanceTs = reader.nextString();
                            continue;
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                    return code;
                } else {
                    // A non-200 status comes back as its number, for example "404". onPostExecute
                    // treats it as an unknown code and answers with a toast of message, which is
                    // still empty at that point.
                    return String.valueOf(response);
                }

            } catch (Exception e) {
                // Any exception, such as malformed JSON or a non-string value under a key that is
                // read, is logged and ends as "error.invalid url".
                Log.d("mapact", e.toString());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    return "error.invalid url";
                }
            }
            return "error.invalid url";
        }

        @Override
        protected void onPostExecute(String code) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On "OK" the device row is queried again into the cursor field to learn the type and
            // device_limit_edit. Types 13 and 20 write to the micro sensors panel's balance views.
            // Types 14, 17, 21 to 24 and 26 write to the SIM 1 or SIM 2 balance by simNumber and
            // stop if it is neither. All other types write to the balance line of the first
            // layout.
            if (code.equals("OK")) {
                String selection = "sid" + "=" + String.format("%d", deviceSid);
                cursor = dbHelper.database.query("newdevstats",
                        null, selection, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        TextView bal = findViewById(R.id.newds_simbal);
                        TextView bal1 = findViewById(R.id.nds_simbalts);
                        if (cursor.getInt(cursor.getColumnIndex("type")) == 13 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                            bal = findViewById(R.id.dsi_content_bal);
                            bal1 = findViewById(R.id.dsi_content_bal_pack);
                        } else if (cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                            if (simNumber == 1)
                                bal = findViewById(R.id.dsi_content_gsm_sim1bal);
                            else if (simNumber == 2)
                                bal = findViewById(R.id.dsi_content_gsm_sim2bal);
                            else
                                return;
                        }

                        if (cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                            // device_limit_edit "1" shows only the package balance. "0" shows
                            // the main balance, plus balancePack when present. Any other value leaves the
                            // views as they are.
                            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                // The package text is shown at 8sp. The balance alone is shown at
                                // 12sp; together with the package it drops to 8sp.
                                if (!balancePack.equals("")) {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    bal.setText(balancePack);
                                } else {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    bal.setText(getString(R.string.nodata));
                                }
                            } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                if (balancePack.equals("")) {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    bal.setText(balance);
                                } else {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    bal.setText(balance + "\n" + balancePack);
                                }
                            }
                        } else if (cursor.getInt(cursor.getColumnIndex("type")) == 12 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 18) {
                            // Types 12 and 18 follow the same rules as the balance line in
                            // bindDeviceCursor, joining balance and package with " / ".
                            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                if (!balancePack.equals("")) {
                                    bal.setText(balancePack);
                                } else {
                                    bal.setText(getString(R.string.nodata));
                                    bal1.setVisibility(View.GONE);
                                }
                            } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                if (balancePack.equals("")) bal.setText(balance);
                                else bal.setText(balance + " / " + balancePack);
                            }
                            if (!(balanceTs.contains("01.01.1970") || balanceTs.contains(getString(R.string.nodata)))) {
                                bal1.setText(balanceTs);
                            } else {
                                bal1.setVisibility(View.GONE);
                            }
                            Log.d("mapact", code);
                            return;
                        } else {
                            // All remaining types, 13 and 20 included, show no data for "1" and
                            // the balance for "0". The timestamp is shown or hidden as for types
                            // 12 and 18.
                            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                bal.setText(getString(R.string.nodata));
                                bal1.setVisibility(View.GONE);
                            } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                bal.setText(balance);
                            }
                            if (!(balanceTs.contains("01.01.1970") || balanceTs.contains(getString(R.string.nodata)))) {
                                bal1.setText(balanceTs);
                            } else {
                                bal1.setVisibility(View.GONE);
                            }
                            Log.d("mapact", code);
                            return;
                        }


                    }
                }

            } else if (code.equals("2001")) {
                // Known error codes map to their own messages. Any other code, including
                // "error.invalid url" and HTTP status numbers, shows the server's message text.
                Toast.makeText(appContext, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
            } else if (code.equals("1007")) {
                Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (code.equals("3119")) {
                Toast.makeText(appContext, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
            } else if (code.equals("2002")) {
                Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
            Log.d("mapact", code);
        }

    }

    /**
     * Date picker for the daily statistics. It is static and works only through the activity's
     * static fields (dateButton, dailyTitleView, nextDateButton, progressDialog, handler and
     * timeZoneOffset), all set up by a NewYMactivity in the tablet layout.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Start the picker at the date shown on the date button
            String dates[] = dateButton.getText().toString().split("\\.");
            // The button holds "dd.MM.yyyy", so after splitting on dots, index 2 is the year and
            // index 0 the day. Index 1 is the month, minus 1 because DatePickerDialog months start
            // at 0.
            return new DatePickerDialog(requireActivity(),
                    this, Integer.valueOf(dates[2]), Integer.valueOf(dates[1]) - 1, Integer.valueOf(dates[0]));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // month is 0-based, so it is padded when below 9: month 8 prints as "09" and month 9
            // as "10". Days below 10 get a leading zero. The button text and both range strings
            // use the same zero-padded parts, and the ranges end with the profile offset.
            dateButton.setText(String.format((day < 10) ? "0%d" : "%d", day) + "." +
                    String.format((month < 9) ? "0%d" : "%d", month + 1) + "." + String.valueOf(year));
            fromDate = String.valueOf(year) + "-" + String.format((month < 9) ? "0%d" : "%d", month + 1) + "-" + String.format((day < 10) ? "0%d" : "%d", day) + "T00:00:00" + timeZoneOffset;
            endTimeIso = String.valueOf(year) + "-" + String.format((month < 9) ? "0%d" : "%d", month + 1) + "-" + String.format((day < 10) ? "0%d" : "%d", day) + "T23:59:59" + timeZoneOffset;
            // "+03:00" becomes "+0300", giving GMT+0300 for deciding which day is today.
            String tzn = timeZoneOffset.substring(0, 3) + timeZoneOffset.substring(4, 6);
            TimeZone mGMTzone = TimeZone.getTimeZone("GMT" + tzn);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(mGMTzone);
            String today = formatter.format(new java.util.Date());
            // "Today" is judged in the offset zone, not the device zone. Picking today disables
            // the next-date button, and any other day enables it.
            if (today.equals(String.valueOf(year) + "-" + String.format((month < 9) ? "0%d" : "%d", month + 1) + "-" + String.format((day < 10) ? "0%d" : "%d", day))) {
                dailyTitleView.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                nextDateButton.setEnabled(false);
            } else {
                dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                nextDateButton.setEnabled(true);
            }
            // The refresh posted with code 7 uses the new range, and deliver dismisses the wait
            // dialog when the result arrives.
            progressDialog.setMessage(getString(R.string.nt_wait));
            progressDialog.show();
            handler.sendEmptyMessage(7);

        }
    }
}
