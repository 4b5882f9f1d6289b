package ru.soltetix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import androidx.appcompat.app.AppCompatActivity;
import ru.soltetix.gps_iot.R;

public class NewSolteTixActivity extends AppCompatActivity implements
        DataUpdater.ResultListener,
        PanoramaService.SearchListener {
    public static int deleteMenuId = 1;
    public static int delegateMenuId = 2;
    public static int editMenuId = 3;
    public static int extraMenuId = 4;
    public static Context appContext;
    public static boolean firstLaunch = true;
    public static String lastUserId = "";
    public static boolean activeFlag;
    e2.e_2 deviceAdapter;
    DataUpdater dataUpdater;
    Handler refreshHandler;
    Double lastLatitude;
    Double maxLongitude;
    Double minLatitude;
    MapView mapView;
    Double minLongitude;
    private LocationManager locationManager;
    private boolean isLocationMonitoring;
    MaterialToolbar toolbar;
    org.osmdroid.views.MapView mapView2;
    P1.b_2 geoLocationHelper;
    public String apiKey = "";
    public String userPassword = "";
    public String mapProvider = "";
    public String baseUrl = "";
    public boolean dataUpdated = false;
    public boolean requiredMonitor = false;
    Cursor cursor;
    boolean selectionMode;
    int trackUpdateCount;
    Vector deviceRows;
    public boolean clustered;
    private boolean hasLocationPermission;

    public void notifyNoShow(long recordId) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String urlStr = baseUrl + "user/notify_noshow?";
            try {
                urlStr = urlStr + "api_key=" + this.apiKey + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            urlStr = urlStr + "&id=" + String.valueOf(recordId);
            Log.d("devlistact", "notify noshow id=" + String.valueOf(recordId));
            LoginTask loginTask = new LoginTask();
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlStr});
        }
    }

    public void clearOverlays() {
        d2.b_2.b(mapView2);
        for (b2.f_2 overlay : mapView2.getOverlays()) {
            if (overlay.getClass() == g2.b_2.class) {
                ((b2.e_2) overlay).t();
                mapView2.getOverlays().remove(overlay);
            }
            if (overlay.getClass() == g2.a_2.class) {
                ((b2.e_2) overlay).t();
                mapView2.getOverlays().remove(overlay);
            }
            if (overlay.getClass() == g2.c_2.class) {
                mapView2.getOverlays().remove(overlay);
            }
        }
    }

    String currentTz = "";

    public void checkTimezone(boolean check) {
        SharedPreferences sp = this.getSharedPreferences(getString(R.string.preference_file_key),
                this.MODE_PRIVATE);
        String userTz = sp.getString("user_tz", "+03:00");
        String sysTz = sp.getString("system_tz", "+03:00");
        boolean tzChanged = sp.getBoolean("user_tz_changed", true);
        TimeZone tz = TimeZone.getDefault();
        Calendar mCalendar = Calendar.getInstance(tz);
        long offsetInMillis = tz.getOffset(mCalendar.getTimeInMillis());
        String offset = String.format("%02d:%02d",
                Math.abs(offsetInMillis / 3600000),
                Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        currentTz = offset;
        Log.d("TIMEZONE", offset + " " + userTz + " " + sysTz + " " + tzChanged);
        if (((offset.equals(sysTz)) && (!tzChanged)) ||
                (userTz.equals(offset))) {
            if (!check) {
                String user_profile_phone = sp.getString("user_profile_phone", "");
                String user_profile_email = sp.getString("user_profile_email", "");
                boolean need_to_check_profile = sp.getBoolean("need_to_check_profile", false);
                if ((
                        user_profile_phone.equals("") ||
                                user_profile_email.equals("")
                ) && need_to_check_profile) {
                    sp.edit().putBoolean("need_to_check_profile", false).apply();
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                            new androidx.appcompat.app.AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                    alertDialogBuilder.d(false);
                    alertDialogBuilder.h(getString(R.string.profile_not_full));
                    alertDialogBuilder.j(
                            getString(R.string.later),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {

                                    }
                                    checkTimezone(true);
                                }
                            });
                    alertDialogBuilder.p(
                            getString(R.string.to_profile),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try {
                                        Intent intent = new Intent(appContext, ProfileActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    try {
                        alertDialogBuilder.u();
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            Calendar c = Calendar.getInstance();
            int month = c.get(Calendar.MONTH);
            int sharedmonth = sp.getInt("typeloadmonth", 0);

            boolean isFirstPage = getIntent().getBooleanExtra("fromMapFirstPage", false);

            if (firstLaunch || month != sharedmonth) {
                loadDevices(isFirstPage);
            } else {
                dataUpdated = true;
                clustered = true;
                dataUpdater.startOnceRequest();
                dataUpdater.startMonitor();
            }
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
            builder.d(true);
            builder.h(getString(R.string.tzneedtochange));
            //сохранить что значение уже показано
            SharedPreferences.Editor ed = sp.edit();
            builder.p(getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ConnectivityManager connMgr = (ConnectivityManager)
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                            if (networkInfo != null && networkInfo.isConnected()) {
                                String urlStr = baseUrl + "user/edit_tz?api_key=" + apiKey;
                                try {
                                    urlStr = urlStr + "&pwd=" +
                                            URLEncoder.encode(
                                                    userPassword,
                                                    "UTF-8"
                                            ) + "&GMT=" +
                                            URLEncoder.encode(
                                                    currentTz,
                                                    "UTF-8"
                                            );
                                } catch (UnsupportedEncodingException e) {
                                    Log.d("devlistact", e.toString());
                                }
                                TimezoneUpdateTask lTask = new TimezoneUpdateTask();
                                lTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlStr});
                            } else {// если возможности скачать по сети нет
                                Toast.makeText(appContext,
                                        getString(R.string.error_network_offline),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                        }
                    });
            builder.j(
                    getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ed.putBoolean("user_tz_changed", false);
                            ed.putString("system_tz", currentTz);
                            ed.commit();
                            checkTimezone(check);
                        }
                    });

            builder.u();
        }
    }

    public void optOutDelegatedMonitoring(long recordId) {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String deviceId = "";

        if (networkInfo != null && networkInfo.isConnected()) {
            String urlStr = baseUrl + "monitoring/delegated_optout?api_key=" + this.apiKey;
            deviceId = String.valueOf(recordId);
            try {
                urlStr = urlStr + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8") + "&device_id=" + deviceId;
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            DeleteDeviceTask loginTask = new DeleteDeviceTask();
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlStr, deviceId});
        } else {
// если возможности скачать по сети нет
            Toast.makeText(NewSolteTixActivity.this,
                            getString(R.string.error_network_offline),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    public void startLocationUpdates() {
        Log.d("devlistact", "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000,
                    0, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000,
                    0, locationListener);
    }

    public void stopLocationUpdates() {
        Log.d("devlistact", "location updates stopped");
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    private LocationListener locationListener = new LocationTracker(this);

    public String sendTimezoneChange(String userUrl) throws IOException {
        InputStream inputStream = null;

        try {
            URL url = new URL(userUrl);
            HttpURLConnection connection;

            if (url.toString().contains("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setRequestMethod("POST");
            } else {
                connection = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) connection).setRequestMethod("POST");
            }

            //добавить параметры запроса
            connection.setReadTimeout(20000);
/* milliseconds */
            connection.setConnectTimeout(25000);
/* milliseconds */
            connection.setDoInput(true);
            Log.d("devlistact", "send tzchange request " + url.getHost() + url.getPath());
            connection.connect();
            int response = connection.getResponseCode();
            String myResult = "Unknown";
            if (response == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                Log.d("devlistact", "got response on tzchange");
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                o1.a_2 jsonReader = new o1.a_2(reader);

                jsonReader.g();
                myResult = "OK";
                while (jsonReader.z()) {
                    String name = jsonReader.u0();
                    if (name.equals("code")) {
                        myResult = jsonReader.t();
                        // code 1001 is reported as OK
                        if (myResult.equals("1001")) {
                            myResult = "OK";
                        }
                    } else {
                        jsonReader.A();
                    }
                }
                jsonReader.i();
                jsonReader.close();
            } else {
                myResult = String.valueOf(response);
            }

            return myResult;
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "error.invalid url";
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    public void zoomToFitTrackPoints() {
        try {
            if (cursor == null || cursor.isClosed()) return;
            if (lastLatitude == Double.MIN_VALUE || maxLongitude == Double.MIN_VALUE || minLatitude == Double.MAX_VALUE || minLongitude == Double.MAX_VALUE) {

                cursor.moveToFirst();

                onStatusText("allmap zoomspan start calculate");
                while (!cursor.isAfterLast()) {
                    String latitudeStr = cursor.getString(cursor.getColumnIndex("lat"));
                    String longitudeStr = cursor.getString(cursor.getColumnIndex("lng"));

                    if ((latitudeStr != null && !latitudeStr.equals("0")
                            && latitudeStr.matches(".*\\d+.*")) &&
                            (longitudeStr != null && !longitudeStr.equals("0")
                                    && longitudeStr.matches(".*\\d+.*"))) {
                        double latitude = Double.valueOf(latitudeStr);
                        double longitude = Double.valueOf(longitudeStr);
                        lastLatitude = Math.max(latitude, lastLatitude);
                        minLatitude = Math.min(latitude, minLatitude);
                        maxLongitude = Math.max(longitude, maxLongitude);
                        minLongitude = Math.min(longitude, minLongitude);
                    }
                    cursor.moveToNext();
                }
                onStatusText("allmap zoomspan end calculate");
            }
            if (mapProvider.equals("yandex")) {
                mapView.getMapWindow().getMap()
                        .move(
                                mapView.getMapWindow().getMap()
                                        .cameraPosition(
                                                Geometry.fromBoundingBox(
                                                        new BoundingBox(
                                                                new Point(
                                                                        minLatitude,
                                                                        minLongitude
                                                                ), new Point(
                                                                lastLatitude,
                                                                maxLongitude
                                                        )
                                                        )

                                                )
                                        ),
                                new Animation(
                                        Animation.Type.LINEAR,
                                        2
                                ),
                                new com.yandex.mapkit.map.Map.CameraCallback() {
                                    @Override
                                    public void onMoveFinished(boolean finished) {
                                        mapView.getMapWindow().getMap()
                                                .move(
                                                        new CameraPosition(
                                                                mapView.getMapWindow().getMap()
                                                                        .getCameraPosition()
                                                                        .getTarget(),
                                                                mapView.getMapWindow().getMap()
                                                                        .getCameraPosition()
                                                                        .getZoom()
                                                                        - 1,
                                                                0,
                                                                0
                                                        ),
                                                        new Animation(
                                                                Animation.Type.LINEAR,
                                                                2
                                                        ),
                                                        null
                                                );
                                    }
                                }
                        );
            } else if (mapProvider.equals("osm")) {

                Y1.a_2 boundingBoxE6 = new Y1.a_2(
                        lastLatitude,
                        maxLongitude,
                        minLatitude,
                        minLongitude
                );

                geoLocationHelper
                        .i(
                                new Y1.e_2(
                                        (lastLatitude + minLatitude) / 2,
                                        (maxLongitude + minLongitude) / 2
                                )
                        );

                mapView2.R(
                        boundingBoxE6,
                        false
                );

                mapView2.invalidate();
            }

        } catch (Exception e) {
            Log.d("devlistact", "error read DB: " + e.toString());
        }
    }

    public void logout() {
        onStatusText("dev unlogin begin");
        if (dataUpdater != null) {
            dataUpdater.stopMonitor();
        }
        SessionHelper.clearSession();
        activeFlag = false;
        deviceAdapter.getCursor().close();
        firstLaunch = true;
        onStatusText("dev unlogin write sharedpref");
        onStatusText("dev unlogin db erase");
        Intent intent = new Intent(NewSolteTixActivity.appContext, loginActivity.class);
        NewSolteTixActivity.appContext.startActivity(intent);
        ((Activity) NewSolteTixActivity.appContext).finish();
    }

    void refresh() {

    }

    public void updateClockLabel() {
        SharedPreferences sp = NewSolteTixActivity.appContext.getSharedPreferences(
                getString(
                        R.string.preference_file_key
                ),
                MODE_PRIVATE
        );
        DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + sp.getString("user_tz", "+03:00")));
        String date = sdf.format(new Date()) + sp.getString("user_tz", "+03:00");
        Y().w(date);
    }
}
