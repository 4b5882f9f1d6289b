package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import app.commands.LocaleIndexHelper;
import app.tracker.ServerConfig;
import map.overlay.MarkerInfoWindow;
import ru.soltetix.gps_iot.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The track of one device for a period on the osmdroid map. Opened without a period ("fortrack"), it asks for
 * one through DateIntPickerActivity (parent 1), which opens this screen again with the period. The track comes
 * from monitoring/track; the options the picker stores are honoured: track_color (segments coloured by speed),
 * track_dots (a dot on each point), track_nolbs (LBS points left out), track_noparking (parking left out).
 */
public class NewTrackActivity extends AppCompatActivity {

    public static Context appContext;
    public String apiKey = "";
    public String userPassword = "";
    public String server = "";
    public String baseUrl = "";
    public String deviceSid = "";
    public String itemId = "";
    public String deviceName = "";
    public String latitude = "";
    public String longitude = "";
    public String imei = "";
    public static String timeZone = "";
    private String fromDate = "";
    private String toDate = "";
    private String fromTime = "";
    private String toTime = "";
    boolean trackColor = true;
    boolean trackDots = false;
    boolean noLbs = false;
    boolean noParking = false;
    ProgressDialog progressDialog;

    MapView mapView;
    /** The track's points as drawn: latitude in login, longitude in password, speed (km/h) in port, device time
     * in host, the event's message in path (empty for a plain position). */
    public ArrayList<ServerConfig> allPoints = new ArrayList<>();
    /** The same points as map points, in the same order. */
    public ArrayList<GeoPoint> reducedPoints = new ArrayList<>();
    Marker startMarker;
    Marker endMarker;
    /** Carries the balloon of a tapped segment (or of the whole track). */
    Marker balloonMarker;

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public void logTrack(String message) {
        Log.d("tracksact", message);
    }

    public void bnMapAction(View view) {
        Intent intent = null;
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String mapSource = sharedPref.getString("map_source", getString(R.string.default_map_source));
        if (mapSource.equals("yandex")) {
            intent = new Intent(appContext, NewYMactivity.class);
        }
        if (mapSource.equals("osm")) {
            intent = new Intent(appContext, OSMMapActivity.class);
        }
        intent.putExtra("sid", Integer.valueOf(deviceSid));
        intent.putExtra("name", deviceName);
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        if (!latitude.equals("0") && !latitude.equals(getString(R.string.nodata))
                && !longitude.equals("0") && !longitude.equals(getString(R.string.nodata))) {
            startActivity(intent);
        } else {
            Toast.makeText(appContext, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        }
    }

    public void bnHistoryAction(View view) {
        startActivity(deviceIntent(HistoryActivity.class));
        finish();
    }

    public void bnCommandAction(View view) {
        startActivity(deviceIntent(NewShortCommands.class));
        finish();
    }

    public void bnStateAction(View view) {
        Intent intent = new Intent(appContext, NewDeviceStatesActivity.class);
        intent.putExtra("id", itemId);
        startActivity(intent);
        finish();
    }

    /** Another period for the same device. */
    public void bnTrackAction(View view) {
        openPicker();
    }

    Intent deviceIntent(Class<?> screen) {
        Intent intent = new Intent(appContext, screen);
        intent.putExtra("name", deviceName);
        intent.putExtra("sid", deviceSid);
        intent.putExtra("id", itemId);
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        intent.putExtra("imei", imei);
        return intent;
    }

    /** The period picker for the track (parent 1), with the period shown last; it opens this screen again. */
    public void openPicker() {
        Intent intent = deviceIntent(DateIntPickerActivity.class);
        intent.putExtra("parent", 1);
        intent.putExtra("ofdate", pickerDate(fromDate));
        intent.putExtra("otdate", pickerDate(toDate));
        intent.putExtra("oftime", fromTime.length() >= 3 ? fromTime.substring(0, fromTime.length() - 3) : "");
        intent.putExtra("ottime", toTime.length() >= 3 ? toTime.substring(0, toTime.length() - 3) : "");
        startActivity(intent);
        finish();
    }

    /** A date as the picker shows it (day.month.year); the state card sends year-month-day. */
    static String pickerDate(String date) {
        String[] part = date.split("-");
        return part[0].length() == 4 ? part[2] + "." + part[1] + "." + part[0] : date.replace('-', '.');
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(appContext, NewSolteTixActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());
                View statusBarBg = new View(getWindow().getContext());
                statusBarBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.top));
                statusBarBg.setBackgroundColor(getColor(android.R.color.black));
                ((ViewGroup) view).addView(statusBarBg);
                return windowInsets;
            });
        }
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int position = sharedPref.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()));
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[position]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.newtrack_layout);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appContext = this;

        apiKey = sharedPref.getString("api_key", "");
        userPassword = sharedPref.getString("user_pwd", "");
        server = sharedPref.getString("server", getString(R.string.newhost));
        timeZone = sharedPref.getString("user_tz", "+03:00");
        baseUrl = server.replace("/v1/", "/v1.4/");
        trackColor = sharedPref.getBoolean("track_color", true);
        trackDots = sharedPref.getBoolean("track_dots", false);
        noLbs = sharedPref.getBoolean("track_nolbs", false);
        noParking = sharedPref.getBoolean("track_noparking", false);

        if (isTablet(this) && sharedPref.getBoolean("show_as_tablet", isTablet(this))) {
            findViewById(R.id.nt_bottom).setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        deviceSid = intent.getStringExtra("sid");
        deviceName = intent.getStringExtra("name");
        itemId = intent.getStringExtra("id");
        latitude = intent.getStringExtra("lat");
        longitude = intent.getStringExtra("lng");
        imei = intent.getStringExtra("imei");
        getSupportActionBar().setTitle(deviceName);

        if (!intent.getBooleanExtra("fortrack", false)) {
            logTrack("goto date pick");
            openPicker();
            return;
        }
        fromDate = intent.getStringExtra("fdate");
        fromTime = intent.getStringExtra("ftime");
        toDate = intent.getStringExtra("tdate");
        toTime = intent.getStringExtra("ttime");
        getSupportActionBar().setSubtitle(fromDate + " " + fromTime + " - " + toDate + " " + toTime);

        Context ctx = getApplicationContext();
        org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix.gps_iot");
        mapView = findViewById(R.id.nt_map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);

        balloonMarker = new Marker(mapView);
        balloonMarker.setIcon(getResources().getDrawable(R.drawable.nt_balloon_pin));
        balloonMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        balloonMarker.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView));
        // the pin shows the whole track's balloon
        balloonMarker.setOnMarkerClickListener(new TrackAllClickListener(this));

        try {
            String request = "monitoring/track?api_key=" + apiKey
                    + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8")
                    + "&server_device_id=" + deviceSid
                    + "&date_from=" + URLEncoder.encode(fromDate + "T" + fromTime + timeZone, "UTF-8")
                    + "&date_to=" + URLEncoder.encode(toDate + "T" + toTime + timeZone, "UTF-8");
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                new GetTrackTask().execute(baseUrl + request);
            } else {
                Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            logTrack("track request with:" + e.toString());
        }
    }

    /** Reads the track into allPoints/reducedPoints, leaving out LBS and parking points as the options say. */
    String loadTrack(String urlString) {
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(45000);
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "error.invalid url";
            is = conn.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            String codeValue = "";
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("code")) {
                    String code = reader.nextString();
                    codeValue = code.equals("1001") ? "OK" : code;
                } else if (name.equals("track") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ServerConfig point = new ServerConfig();
                        boolean gps = true, parking = false;
                        int level = 0;
                        String message = "";
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String field = reader.nextName();
                            if (field.equals("lat")) point.lat = reader.nextString();
                            else if (field.equals("lng")) point.lng = reader.nextString();
                            else if (field.equals("speed")) point.speed = reader.nextInt();
                            else if (field.equals("dtime")) point.time = reader.nextString();
                            else if (field.equals("msg")) message = reader.nextString();
                            else if (field.equals("lvl")) level = reader.nextInt();
                            else if (field.equals("gps")) gps = reader.nextBoolean();
                            else if (field.equals("parking")) parking = reader.nextBoolean();
                            else reader.skipValue();
                        }
                        reader.endObject();
                        if ((noLbs && !gps) || (noParking && parking)) continue;
                        // only events keep their message
                        if (level > 0) point.message = message;
                        allPoints.add(point);
                        reducedPoints.add(new GeoPoint(Double.parseDouble(point.lat), Double.parseDouble(point.lng)));
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            if (codeValue.equals("OK") && allPoints.size() == 0) codeValue = "no_track";
            return codeValue;
        } catch (Exception e) {
            logTrack("track request with:" + e.toString());
            return "error.invalid url";
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                logTrack(e.toString());
            }
        }
    }

    /** The colour of a segment: by its speed with track_color, else one colour. */
    int segmentColor(int speed) {
        if (!trackColor) return getResources().getColor(R.color.nt_line);
        if (speed < 5) return getResources().getColor(R.color.nt_speed_stop);
        if (speed < 40) return getResources().getColor(R.color.nt_speed_slow);
        if (speed < 90) return getResources().getColor(R.color.nt_speed_mid);
        return getResources().getColor(R.color.nt_speed_fast);
    }

    Marker pointMarker(int index, int icon) {
        Marker marker = new Marker(mapView);
        marker.setPosition(reducedPoints.get(index));
        marker.setIcon(getResources().getDrawable(icon));
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        marker.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView));
        marker.setTitle(allPoints.get(index).time);
        marker.setSnippet(allPoints.get(index).speed + " " + getString(R.string.kmph)
                + (allPoints.get(index).message.isEmpty() ? "" : "<br>" + allPoints.get(index).message));
        return marker;
    }

    /** One polyline per segment (a tap finds its two points), the dots, the start and end markers; then fits the map. */
    void drawTrack() {
        for (int i = 0; i + 1 < reducedPoints.size(); i++) {
            Polyline segment = new Polyline(mapView);
            ArrayList<GeoPoint> ends = new ArrayList<>();
            ends.add(reducedPoints.get(i));
            ends.add(reducedPoints.get(i + 1));
            segment.setPoints(ends);
            segment.getOutlinePaint().setColor(segmentColor(Math.max(allPoints.get(i).speed, allPoints.get(i + 1).speed)));
            segment.getOutlinePaint().setStrokeWidth(8f);
            segment.setOnClickListener(new PolylineClickListener(this));
            mapView.getOverlays().add(segment);
        }
        if (trackDots) {
            for (int i = 0; i < reducedPoints.size(); i++) {
                Marker dot = pointMarker(i, R.drawable.nt_dot);
                // an event's dot opens its window; a plain dot leaves the tap to the line under it
                if (allPoints.get(i).message.isEmpty()) dot.setOnMarkerClickListener(new NoOpClickListener(this));
                else dot.setOnMarkerClickListener(new MarkerInfoClickListener(this));
                mapView.getOverlays().add(dot);
            }
        }
        startMarker = pointMarker(0, R.drawable.nt_start);
        startMarker.setTitle(getString(R.string.nt_start) + " " + allPoints.get(0).time);
        startMarker.setOnMarkerClickListener(new MarkerSwitchClickListener(this));
        endMarker = pointMarker(allPoints.size() - 1, R.drawable.nt_end);
        endMarker.setTitle(getString(R.string.nt_end) + " " + allPoints.get(allPoints.size() - 1).time);
        endMarker.setOnMarkerClickListener(new MarkerToggleClickListener(this));
        mapView.getOverlays().add(startMarker);
        mapView.getOverlays().add(endMarker);
        // a tap on the map closes both markers' windows: below the track, so that its own taps come first
        mapView.getOverlays().add(0, new MapEventsOverlay(new ClearOverlaysListener(this)));
        mapView.zoomToBoundingBox(BoundingBox.fromGeoPointsSafe(reducedPoints).increaseByScale(1.2f), false);
        mapView.invalidate();
    }

    /** The balloon for the points from index0 to index1 at lat, lng: their times, the top speed and the distance. */
    public void showSegmentBalloon(int index0, int index1, double lat, double lng) {
        int maxSpeed = 0;
        double meters = 0;
        for (int i = index0; i <= index1; i++) {
            maxSpeed = Math.max(maxSpeed, allPoints.get(i).speed);
            if (i < index1) meters += reducedPoints.get(i).distanceToAsDouble(reducedPoints.get(i + 1));
        }
        InfoWindow.closeAllInfoWindowsOn(mapView);
        balloonMarker.setPosition(new GeoPoint(lat, lng));
        balloonMarker.setTitle(allPoints.get(index0).time + " - " + allPoints.get(index1).time);
        balloonMarker.setSnippet(getString(R.string.nt_maxspeed) + " " + maxSpeed + " " + getString(R.string.kmph) + "<br>"
                + getString(R.string.nt_distance) + " " + String.format(Locale.US, "%.2f", meters / 1000) + " " + getString(R.string.km));
        if (!mapView.getOverlays().contains(balloonMarker)) mapView.getOverlays().add(balloonMarker);
        balloonMarker.showInfoWindow();
        mapView.invalidate();
    }

    public void logoutToLogin() {
        SessionHelper.clearSession();
        Intent loginintent = new Intent(appContext, loginActivity.class);
        appContext.startActivity(loginintent);
        ((Activity) appContext).finish();
    }

    public class GetTrackTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.nt_track_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return loadTrack(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;
            if (progressDialog != null) progressDialog.dismiss();
            logTrack("track result " + result + ", points " + allPoints.size());
            if (result.equals("OK")) {
                drawTrack();
            } else if (result.equals("no_track")) {
                TextView errorView = findViewById(R.id.nt_errmsg);
                errorView.setText(getString(R.string.nt_notrack));
                errorView.setVisibility(View.VISIBLE);
            } else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                logoutToLogin();
            } else {
                if (result.equals("3113")) {
                    Toast.makeText(appContext, getString(R.string.grouptype2_limitation_tr), Toast.LENGTH_LONG).show();
                } else if (result.equals("1007")) {
                    Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                } else if (result.equals("1009")) {
                    Toast.makeText(appContext, getString(R.string.ec1009), Toast.LENGTH_LONG).show();
                } else if (result.equals("2002")) {
                    Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
                }
                // another period
                openPicker();
            }
        }
    }
}
