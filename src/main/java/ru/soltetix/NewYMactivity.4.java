package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;

import ru.soltetix.DatabaseHandle;
import ru.soltetix.AppExecutorsHolder;
import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;
import widget.SlidingPanelLayout;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/*
 * Map screen of a single device: start-up, lifecycle callbacks,
 * panorama handling and the note dialog.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity
        implements
        DataUpdater.ResultListener,
        PanoramaService.SearchListener {
    MapView mapView;
    MapObjectCollection mapObjects;
    Point myLocation = null;
    private LocationManager locationManager;
    CameraListener cameraListener;
    private LocationListener locationListener = new YandexLocationListener(this);
    public static Context appContext;
    static Handler handler;
    static ProgressDialog progressDialog;
    public static boolean loadingInProgress;
    private PanoramaView panoramaView;
    Thread timerThread;
    private boolean panoramaEnabled = false;
    public String apiKey = "";
    public String latText = "";
    public String baseUrl = "";
    public String serverUrlV13 = "";
    public static String fromDate = "";
    public static String endTimeIso = "";
    public static String timeZoneOffset = "";
    public boolean mapHdMode = false;
    Cursor cursor = null;
    boolean closing = false;
    DatabaseHandle dbHelper;
    long deviceSid = 0L;
    public long lastRefreshMillis;
    AlertDialog.Builder lpDialog = null;
    boolean refreshMapOnResult = false;
    boolean mapReady = false;
    boolean cameraLocked = false;

    SlidingPanelLayout slidingPane;

    DataUpdater deviceService;

    /**
     * Shows a note in a dialog. Ticking the hide box before pressing OK reports eventSid through
     * sendNoShowNotify; cancelling the dialog or leaving the box clear sends nothing.
     */
    public void showNoteDialog(String note, long eventSid) {

        // The builder uses the static appContext, which onCreate sets to the latest instance of
        // this activity, so the dialog opens on that instance.
        lpDialog = new AlertDialog.Builder(NewYMactivity
                .appContext);
        lpDialog.setCancelable(true);

        View baseView = getLayoutInflater().inflate(R.layout.login_notification, null);
        TextView note_text = baseView.findViewById(R.id.login_noteText);
        note_text.setText(note + "\n\n");

        CheckBox cb_hide_note = baseView.findViewById(R.id.login_noteHide);
        cb_hide_note.setChecked(false);

        lpDialog.setView(baseView);

        // Copies the parameter into a final local so the anonymous listener below can capture it.
        final long tempSid = eventSid;
        lpDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The checkbox is read when OK is pressed, not when the dialog is built, so the
                // user's last choice counts.
                if (((CheckBox) baseView.findViewById(R.id.login_noteHide)).isChecked()) {
                    sendNoShowNotify(tempSid);
                }
                dialogInterface.dismiss();
            }
        });
        // Any exception from show() is dropped, and the dialog then simply does not appear.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on API 35 and above: each time insets are applied, a black view as tall as the
        // status bar is added to the content view.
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
        // The saved "language" value is an index into R.array.locale_list. Without a saved value,
        // the index comes from the current system language. The index must fall inside the array.
        con.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPreferences.getInt("language", new LocaleIndexHelper(this)
                .localeIndex(con.locale.getLanguage()))]);
        r.updateConfiguration(con, r.getDisplayMetrics());

        apiKey = sharedPreferences.getString("api_key", "");
        latText = sharedPreferences.getString("user_pwd", "");
        baseUrl = sharedPreferences.getString("server", getString(R.string.newhost));
        serverUrlV13 = baseUrl.replace("/v1/", "/v1.3/");
        lastRefreshMillis = SessionHelper.getLastNotificationId();
        timeZoneOffset = sharedPreferences.getString("user_tz", "+03:00");
        mapHdMode = sharedPreferences.getBoolean("map_hd_mode", false);
        boolean openASTablet = sharedPreferences.getBoolean("show_as_tablet", isTablet(this));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("one_device_enable", false);
        // commit() writes synchronously, so the flag is already stored before the rest of start-up
        // runs.
        editor.commit();

        cameraLocked = false;
        deviceService = DataUpdater.getInstance(AppExecutorsHolder.getInstance(), getApplicationContext(), this);
        MapKitFactory.initialize(this);
        // The tablet layout is used only when the device is a tablet and the "show_as_tablet"
        // preference is also true. The preference defaults to the tablet check itself.
        if (isTablet(this) && openASTablet) {
            Log.d("mapact", "tablet");
            // refreshMapOnResult is set only in this branch, which also assigns slidingPane.
            // onDestroy relies on this pairing before it reads slidingPane.
            refreshMapOnResult = true;
            setContentView(R.layout.tablet_state_layout_y);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example: 1200 px wide in landscape gives a 400 px pane. In portrait, 800 px wide
            // gives 800 / 2.5 = 320 px.
            int width = displayMetrics.widthPixels / 3;
            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                width = (int) (displayMetrics.widthPixels / 2.5);
                Log.d("mapact", "orientation portrait");
            }
            // state pane takes a third of the screen (or 1/2.5 in portrait)
            SlidingPanelLayout.SlidingPanelLayoutParams params = (SlidingPanelLayout.SlidingPanelLayoutParams) ((LinearLayout) findViewById(R.id.state_state_pane)).getLayoutParams();
            params.width = width;
            ((LinearLayout) findViewById(R.id.state_state_pane)).setLayoutParams(params);

            slidingPane = (SlidingPanelLayout) findViewById(R.id.tablet_state_lay);
            boolean openState = sharedPreferences.getBoolean("open_state_pane", true);
            if (openState) {
                slidingPane.openPanel();
                SlidingPanelLayout.SlidingPanelLayoutParams params1 = (SlidingPanelLayout.SlidingPanelLayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                // Example: 1200 − 400 + 10 = 810 px for the map pane while the state pane is open.
                params1.width = displayMetrics.widthPixels - width + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
            } else {
                ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                SlidingPanelLayout.SlidingPanelLayoutParams params1 = (SlidingPanelLayout.SlidingPanelLayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                params1.width = displayMetrics.widthPixels + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
            }
            slidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
            findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidingPane.isOpen()) {
                        slidingPane.close();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                    }
                    else {
                        slidingPane.openPanel();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
                    }
                }
            });

            int finalWidth = width;
            // keep the map pane filling the space left by the state pane
            slidingPane.setPanelSlideListener(new SlidingPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    SlidingPanelLayout.SlidingPanelLayoutParams params1 = (SlidingPanelLayout.SlidingPanelLayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    // v is the slide offset from 0 (closed) to 1 (open). With 1200 px and a 400 px
                    // pane, v = 0.5 gives 1200 − 200 + 10 = 1010 px.
                    params1.width = displayMetrics.widthPixels - ((int) (v * finalWidth)) + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
                }

                @Override
                public void onPanelOpened(View view) {
                    SlidingPanelLayout.SlidingPanelLayoutParams params1 = (SlidingPanelLayout.SlidingPanelLayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    params1.width = displayMetrics.widthPixels - finalWidth + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(params1);
                }

                @Override
                public void onPanelClosed(View view) {
                    SlidingPanelLayout.SlidingPanelLayoutParams params1 = (SlidingPanelLayout.SlidingPanelLayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mapView = (MapView) findViewById(R.id.map);
        mapObjects = mapView.getMap().getMapObjects().addCollection();

        locationManager = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);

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
                // Zooms in by one level only if that stays within the camera's maximum zoom. Tilt
                // and azimuth are reset to 0 on each step.
                if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom())
                    mapView.getMap().move(new CameraPosition(
                                    mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1,
                                    0, 0));
            }
        });

        findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Zooms out by one level only if that stays within the camera's minimum zoom.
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
                // The ruler is recalculated only when the camera move has finished.
                if (bl) {
                    // The longitude span times 111120 gives metres per degree at the equator, then
                    // divided by view height. Example: 0.01° over 1000 px gives 1.1112 m per
                    // pixel. At scale factor 2, the ruler shows 60 × 1.1112 × 2 = 133 metres.
                    double km_in_pixel = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120.0 / mapView.getHeight();
                    float scaleFactor = mapView.getMapWindow().getScaleFactor();
                    ((TextView) findViewById(R.id.ya_ruler)).setText((int) (60 * km_in_pixel * scaleFactor) + getString(R.string.metr));
                }
            }
        };
        mapView.getMap().addCameraListener(cameraListener);

        appContext = this;
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setCancelable(false);
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String lat = intent.getStringExtra("lat");
        String lng = intent.getStringExtra("lng");
        // A missing "sid" extra yields −1, which skips the database lookup below and leaves
        // dbHelper null.
        deviceSid = intent.getIntExtra("sid", -1);
        getSupportActionBar().setTitle(name);

        if (deviceSid > 0) {
            dbHelper = new DatabaseHandle(NewYMactivity.this);
            // Example: sid 42 gives the selection "sid=42".
            String selection = "sid=" + String.format("%d", deviceSid);
            try {
                cursor = dbHelper.database.query("newdevstats", null, selection, null, null, null, null);
            } catch (Exception e) {
                Log.d("mapact", "read DB with " + e.toString());
            }
            if (cursor != null && cursor.moveToFirst()) {
                getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
                if (refreshMapOnResult) {
                    setupDailyStats(savedInstanceState);
                }
            } else {
                // With no stored row for this sid, the screen hands over to the main activity.
                Log.d("mapact", "no record, goto main");
                Intent intent2 = new Intent(NewYMactivity.appContext, NewSolteTixActivity.class);
                startActivity(intent2);
                finish();
            }
        }

        loadingInProgress = true;
        // ticks once a second and requests fresh data every upd_interval seconds
        timerThread = new Thread(new Runnable() {
            public void run() {
                int cycleCounter = 0;
                int updInt = sharedPreferences.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                try {
                    while (loadingInProgress) {
                        if (loadingInProgress) {
                            if (cycleCounter == updInt) {
                                Log.d("mapact", "inside timer:" + timerThread.getName());
                                onStatusMessage("inside timer:" + timerThread.getName());
                                // handler is assigned only after this thread starts. For an
                                // interval of 1 or more, the first use comes at least one second
                                // later.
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

        // The thread ends within a second of loadingInProgress turning false.
        timerThread.start();
        Log.d("mapact", "start timer:" + timerThread.getName());
        onStatusMessage("start timer:" + timerThread.getName());

        // Every message is handled the same way: timer ticks (3) and resumes (5) both start a
        // request, and msg.what is ignored. Being static, each onCreate replaces the handler used
        // by every running timer.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                deviceService.startSidRequest(deviceSid, fromDate, endTimeIso, refreshMapOnResult );
            }
        };
    }

    @Override
    public void onDestroy() {
        // Stops the timer loop before the cursor and database are closed.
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

        // Saves the pane state, which onCreate reads back as "open_state_pane" with a default of
        // true.
        if (refreshMapOnResult) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
                // Every menu item, including the home/up arrow, acts as back.
                onBackPressed();
        return true;
    }

    @Override
    public void onPanoramaSearchError(com.yandex.runtime.Error error) {
        Log.d("mapact", "panorama search error: "+error.toString());
        // A failed panorama search hides the panorama view.
        panoramaView.setVisibility(View.GONE);
    }

    @Override
    public void onPanoramaSearchResult(String panoramaId) {
        // A found panorama is shown only while panoramaEnabled is true; otherwise the result is
        // ignored.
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

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Location updates stop on pause and restart on resume. Failures are only logged.
            stopLocationUpdates();
        } catch (Exception e) {
            Log.d("mapact", "try stop locations update with exc." + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        Log.d("mapact", "map resume");
        onStatusMessage("map resume");
        super.onResume();
        // loadingInProgress is set back to true before the isAlive check. If the old thread is
        // still in its one-second sleep after onStop, it carries on, so no second timer is
        // started.
        loadingInProgress = true;
        if (!timerThread.isAlive()) {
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
        // Each resume requests data at once instead of waiting a full interval.
        handler.sendEmptyMessage(5);
        try {
            startLocationUpdates();
        } catch (Exception e) {
            Log.d("mapact", "try start locations update with exc." + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        MapKitFactory.getInstance().onStart();

        Handler handlerL = new Handler();
        // Re-reads the device row 200 ms after start. The marker is drawn only when that row
        // exists.
        handlerL.postDelayed(new Runnable() {
            @Override
            public void run() {
                String selection = "sid=" + String.format("%d", deviceSid);
                try {
                    // When dbHelper is null, the NullPointerException is caught here. The cursor
                    // keeps its previous value, which is null when there was no sid.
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
        // Ends the timer loop within a second. onResume starts it again.
        loadingInProgress = false;
        // Вызов onStop нужно передавать инстансам MapView и MapKit.
        super.onStop();
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
    }
}
