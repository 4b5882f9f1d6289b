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
import tracker.DeviceDatabase;
import maps.MapStyle;
import panel.SlidingPanelLayout;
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

import ru.soltetix.gps_iot.R;

/**
 * Suppresses the lint warning that getColumnIndex may return -1. A missing column then fails
 * inside the try blocks of the button actions.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity
        implements DataUpdater.ResultListener, PanoramaService.SearchListener {
    /**
     * Code in this class casts appContext both to Activity and to NewYMactivity.
     */
    public static Context appContext;
    static Handler handler = null;
    public static boolean loadingInProgress;
    MapView mapView = null;
    /**
     * fromDate and endTimeIso always bound a single day and carry the profile offset,
     * timeZoneOffset.
     */
    public static String fromDate = "";   // для выбора дат в статистике
    public static String endTimeIso = "";
    public static String timeZoneOffset="";
    public static Button dateButton;
    public static TextView dailyTitleView;
    public static ImageButton nextDateButton;
    static ProgressDialog progressDialog;

    MapObjectCollection mapObjects; //все метки
    MapStyle markerGroup;
    PlacemarkMapObject deviceMarker;

    /**
     * Holds the listener for camera position changes.
     */
    CameraListener cameraListener;  // обработчик изменений координат камеры

    PlacemarkMapObject panoramaMarker; // доп.маркер панорамы

    private PanoramaView panoramaView;
    private PanoramaService panoramaService;
    private PanoramaService.SearchSession nearestSearchSession;
    private PanoramaLayer panoramaLayer;
    Thread timerThread;
    DeviceDatabase dbHelper;
    public long lastRefreshMillis;
    Point myLocation = null;
    SlidingPanelLayout slidingPane;
    private LocationManager locationManager;
    private LocationListener locationListener = new YandexLocationListener(this);

    private GestureDetectorCompat gestureDetector;  // управление жестами для статистики

    /*  ========== panorama block ==========  */

    // panorama input listener
    private final InputListener mapInputListener = new InputListener() {
        @Override
        public void onMapTap(Map map, Point point) {
            // Taps start a panorama search only while the panorama layer reports itself valid.
            if (panoramaLayer.isValid()) {
                // appContext is cast to this activity, which acts as the SearchListener for the
                // result. The session is kept in a field, and each new tap replaces it.
                nearestSearchSession = panoramaService.findNearest(point, (NewYMactivity)appContext);
            }
        }
        @Override
        public void onMapLongTap(Map map, Point point) {
        }
    };

    // panorama direction change listener
    private final DirectionChangeListener directionListener = new DirectionChangeListener() {
        @Override
        public void onPanoramaDirectionChanged(Player player) {
            Log.d("mapact"
                    , "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            if (panoramaMarker != null) {
                Drawable drawable = ContextCompat.getDrawable(appContext,R.drawable.pan_marker);
                // The drawable is redrawn into a fresh bitmap on every direction change, so each
                // rotation starts from the unrotated icon rather than stacking angles.
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                        drawable.getIntrinsicWidth()
                        ,drawable.getIntrinsicHeight()
                        , android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                drawable.draw(canvas);
                android.graphics.Matrix marker = new android.graphics.Matrix();
                // postRotate turns the icon clockwise by the azimuth in degrees, so 90 gives a
                // quarter turn. At angles that are not multiples of 90 the bitmap grows: a 40x40
                // icon at 45 degrees becomes about 57x57.
                marker.postRotate((float) player.direction().getAzimuth());
                bitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0
                        , bitmap.getWidth(), bitmap.getHeight(), marker, true);
                panoramaMarker.setIcon(ImageProvider.fromBitmap(bitmap));
            }
        }
    };

    // panorama change listener
    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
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
        // The marker is created on the first panorama change and then reused. The z-index is set
        // in both branches, and the marker is shown again if something hid it.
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

    private boolean panoramaVisible = false;
    /*  ========== end of panorama block ==========  */


    public String apiKey = "";
    public String latText = "";
    public String baseUrl="";
    public String serverUrlV13 = "";
    public boolean mapHdMode = false;
    Cursor cursor=null;
    boolean closing = false;
    long deviceSid = 0;
    public String newNotification = "";
    androidx.appcompat.app.b_2.a_2 actionModeHandle = null;

    DataUpdater deviceService;

    boolean refreshMapOnResult = false;
    boolean followMode = false;
    boolean mapReady = false;
    boolean cameraLocked = false;

    /**
     * Returns "ok" for HTTP 200, "error.invalid url" for any other code, and "exception" after
     * logging any thrown error. The read timeout is 10 s and the connect timeout is 15 s.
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
            // Closing runs on every return path. An IOException from close leaves the method
            // instead of producing a result string.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return "exception";
    }

    private MapObjectTapListener mapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            if (mapObject instanceof PlacemarkMapObject) {
                // A user data value of 0 toggles the whole marker group's visibility. A value of 1
                // copies the device place to the clipboard.
                if (mapObject.getUserData() != null && (int)mapObject.getUserData() == 0) {
                    MapObject mo = markerGroup.groupObject;
                    mo.setVisible(!mo.isVisible());
                }
                if(mapObject.getUserData() != null && (int)mapObject.getUserData() == 1) {
                    try {
                        // Reads the cursor's current row and does not reposition it. Any failure,
                        // including a null cursor or a null place, is swallowed without a message.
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
            // Reports every tapped map object as handled, including objects that are not
            // placemarks.
            return true;
        }
    };

    public void startLocationUpdates() {
        Log.d("mapact", "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Asks for updates at most every 35 s with no minimum distance. Both providers feed
            // the same listener, and only providers enabled at call time are registered.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35*1000, 0, locationListener); //35 сек
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35*1000, 0, locationListener); //35 сек
        }
    }

    public void setupDailyStats(Bundle savedInstanceState) {
        DateFormat df;
        DateFormat df2 ;
        // Joins the parts of an offset shaped like "+03:00" around its colon: "+03" + "00" gives
        // "+0300", so the zone ID is "GMT+0300". The offset must be at least 6 characters, or
        // substring throws. An ID that TimeZone does not recognise quietly becomes GMT.
        String timeZoneStr = timeZoneOffset.substring(0,3)+timeZoneOffset.substring(4,6);
        TimeZone tzBranch = TimeZone.getTimeZone("GMT"+timeZoneStr);
        df = new SimpleDateFormat("yyyy-MM-dd'T'");
        df2 =  new SimpleDateFormat( "dd.MM.yyyy");
        df.setTimeZone(tzBranch);
        df2.setTimeZone(tzBranch);

        Log.d("mapact","profile timezone str "+timeZoneStr);
        // Builds the bounds of the current profile-zone day, shaped like
        // "yyyy-MM-ddT00:00:00+03:00" and "yyyy-MM-ddT23:59:59+03:00". The literal 'T' comes from
        // the pattern in df.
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
        // The picker starts on today, so there is no later day to move to yet.
        nextDateButton.setEnabled(false);



        ((ImageButton) findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(new View.OnClickListener() {
            Date date1;
            @Override
            public void onClick(View v) {
                // No zone is set on either format, so parsing the button text and formatting the
                // previous day both use the device zone. The calendar day therefore stays the one
                // shown on the button.
                DateFormat df = new SimpleDateFormat( "yyyy-MM-dd"); // back iso without timezone
                DateFormat df2 = new SimpleDateFormat( "dd.MM.yyyy");
                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    dailyTitleView.setText(getString(R.string.devstat_dayly_title));
                    // If the button text does not parse as dd.MM.yyyy, only a log line is written.
                    // The dates, the title and the request are left as they were.
                    date1 = (Date) df2.parse(dateButton.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date1);
                    c.add(Calendar.DATE, -1);
                    dateButton.setText(df2.format(c.getTime()));
                    fromDate = df.format(c.getTime()) + "T00:00:00" + timeZoneOffset;
                    endTimeIso = df.format(c.getTime()) + "T23:59:59" + timeZoneOffset;
                    // The progress dialog is shown before message 7 is posted. The downward fling
                    // posts the same message.
                    progressDialog.setMessage(getString(R.string.nt_wait));
                    progressDialog.show();
                    handler.sendEmptyMessage(7);

                } catch (ParseException e1) {
                    Log.d("mapact","date parse exeption:"+e1.toString());
                }

            }
        });
        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(new View.OnClickListener() {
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
                    // The candidate day is formatted in the device zone, but "today" is formatted
                    // in the profile zone. When they match, the picker has reached the profile's
                    // current day, so forward navigation is switched off again.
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
        gestureDetector = new GestureDetectorCompat(this, new FlingGestureListener());
        svScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the ScrollView still get the event and scroll. The detector
                // only watches the events.
                return false;
            }
        });
        bindDeviceCursor(cursor);
    }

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


    public void stopLocationUpdates() {
        Log.d("mapact", "location updates stopped");
        // Guards against stopping before locationManager has been assigned.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void logout() {
        SessionHelper.clearSession();
        // appContext must hold an Activity here, because it is cast to one in order to finish it.
        Intent intent = new Intent(NewYMactivity.appContext, loginActivity.class);
        appContext.startActivity(intent);
        ((Activity)appContext).finish();
    }

    @Override
    public void onStatusMessage(String mapStatus) {
    }

    public void bnCommandAction(View view) {
        try {
            if(cursor!=null) {
                // Extras always come from the first row, whatever the cursor position. An empty
                // cursor does nothing, and numeric columns are passed as strings.
                if(cursor.moveToFirst()) {
                    Intent intent = new Intent(NewYMactivity.appContext,NewShortCommands.class);
                    intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                    intent.putExtra("sid",String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                    intent.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    intent.putExtra("lat",cursor.getString(cursor.getColumnIndex("lat")));
                    intent.putExtra("lng",cursor.getString(cursor.getColumnIndex("lng")));
                    intent.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                    startActivity(intent);
                    // Each navigation finishes this activity, so going back does not return to
                    // this map.
                    finish();
                }
            }
        } catch (Exception e) {
            Log.d("mapact","map try gotoCommand with:"+e.toString());
        }
    }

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
     * Only "_id" is passed to the states screen.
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




}
