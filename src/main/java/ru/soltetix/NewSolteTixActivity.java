package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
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

import geo.GeoHelper;

import helpers.GpsHelper;
import helpers.GroupInfo;

import o1.a_2;

import ru.soltetix.gps_iot.R;

import tracker.DeviceDatabase;
import app.tracker.DeviceInfo;
import app.tracker.DeviceType;

import ui.DeviceListAdapter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

/**
 * Activity that shows the device list with a Yandex map and street panoramas. It receives
 * data-update results and panorama search results through the two listener interfaces.
 */
public class NewSolteTixActivity extends AppCompatActivity
        implements DataUpdater.ResultListener, PanoramaService.SearchListener {

    /**
     * Distinct ids 1 to 5 used to tell the device actions apart. Keep them unique if more are
     * added.
     */
    public static int DELETE_ID = 1;
    public static int DELEGATE_ID = 2;
    public static int TRACK_ID = 3;
    public static int EDIT_ID = 4;
    public static int PASTE_ID = 5;
    public static Context appContext;
    public static boolean firstLaunch = true;
    public static int curParentId;
    public static int curGroupLevel;
    public static String curGroupName = "";
    public static String cachedUser = "";
    public static boolean activeFlag;
    GroupInfo groupInfo;
    private ListView deviceListView;
    PlacemarkMapObject infoPlacemark;
    DeviceListAdapter deviceAdapter;
    Handler uiHandler;
    Handler yandexHandler;
    Thread locationThread;
    List devices;
    List deviceTypes;
    private GestureDetectorCompat gestureDetector;
    Handler handler;
    PopupWindow popupWindow;
    DeviceDatabase dbHelper;
    String[] menuTitles;
    DataUpdater dataUpdater;
    String[] menuItems;
    ProgressDialog progressDialog;
    public long lastUpdateTime;
    Handler mapHandler;
    Thread monitoringThread;
    Handler refreshHandler;
    Double minLat;
    Double minLng;
    NoSlidingPaneLayout slidingPane;
    Double maxLat;
    MapView mapView;
    Double maxLng;
    private LocationManager locationManager;
    MapObjectCollection mapObjects;
    MapObjectCollection clusterCollection;
    MapObjectCollection mapObjects2;
    private boolean trackingMode;
    MaterialToolbar toolbar;
    private ClusterListener clusterListener;
    private ClusterTapListener clusterTapListener;
    private CameraListener cameraListener;
    private MapObjectTapListener deviceTapListener;
    private MapObjectTapListener balloonTapListener;
    PlacemarkMapObject panoramaMarker;
    private PanoramaView panoramaView;
    private PanoramaService panoramaService;
    private PanoramaService.SearchSession searchSession;
    private PanoramaLayer panoramaLayer;
    org.osmdroid.views.d_2 osmMapView;
    GeoHelper locationSource;
    GpsHelper gpsHelper;
    public String apiKey = "";
    public String password = "";
    public String serverPath = "";
    public boolean mapHdMode = false;
    public String serverUrl = "";
    public String currentGroup = "";
    /**
     * Column names in a fixed order. Code that reads a row by position depends on this order, so
     * append new columns rather than inserting them.
     */
    public final String[] deviceColumns = {"_id", "sid", "name", "v", "v_state", "ts", "_on", "off_30days", "owner", "type",
            "delegatecount", "group_type", "group_level", "obj_count", "gsm", "sat", "epwr_n", "ipwr", "tmp", "alarm_n",
            "panic_n", "textinfopak", "textinfo", "device_limit_edit", "version"};
    public int pageIndex = 0;
    public boolean isRefreshing = false;
    public String newNotificationText = "";
    androidx.appcompat.app.b_2.a_2 alertDialog = null;
    public boolean isActive = true;
    String currentTz = "";
    public boolean isPaused = false;
    private LocationListener locationListener = new DeviceLocationListener(this);
    private int clusterLevel = 1;
    private final int initialFlag;
    long lastMarkerId;
    private final InputListener mapInputListener;
    private final DirectionChangeListener panoramaDirectionListener;
    private final PanoramaChangeListener panoramaChangeListener;
    private boolean panoramaAttached;
    DeviceLoadTask devicesTask;
    LoadGroupsTask groupsTask;
    boolean isRequesting;
    boolean isSyncing;
    Cursor cursor;
    private boolean isFiltered;
    private int filterIndex;
    boolean isSelecting;
    boolean isExpanded;
    String activeTab;
    boolean isUpdating;
    int loadStep;
    int pendingCount;
    int errorCount;
    Vector items;
    public boolean clustered;
    private boolean clusterByZoom;

    public NewSolteTixActivity() {
        initialFlag = 4;
        lastMarkerId = 0L;
        mapInputListener = new InputListener() {
            @Override
            public void onMapLongTap(Map map, Point point) {
            }

            // A tap starts a nearest-panorama search only while the panorama layer is valid.
            // Otherwise the tap is ignored.
            @Override
            public void onMapTap(Map map, Point point) {
                if (NewSolteTixActivity.this.panoramaLayer.isValid()) {
                    // The result goes to appContext cast to this activity, so appContext must hold
                    // a NewSolteTixActivity instance when this runs. Each tap replaces the stored
                    // session with a new one.
                    NewSolteTixActivity _this = NewSolteTixActivity.this;
                    _this.searchSession = _this.panoramaService.findNearest(point,
                            (NewSolteTixActivity) NewSolteTixActivity.appContext);
                }
            }
        };
        // Builds the marker icon again from the vector drawable on every direction change, so
        // rotations never stack up on an already rotated bitmap.
        panoramaDirectionListener = new DirectionChangeListener() {
            @Override
            public void onPanoramaDirectionChanged(Player player) {
                Log.d("devlistact", "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
                if (NewSolteTixActivity.this.panoramaMarker != null) {
                    Drawable vectorDrawable = ContextCompat.getDrawable(NewSolteTixActivity.appContext, R.drawable.pan_marker);
                    Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vectorDrawable.draw(canvas);
                    // Rotate the marker icon to the panorama's viewing direction
                    Matrix matrix = new Matrix();
                    // The azimuth is used directly as degrees of rotation. A non-square-angle
                    // rotation enlarges the bitmap to its bounding box, so a 40×40 icon turned 45°
                    // comes out about 57×57.
                    matrix.postRotate((float) player.direction().getAzimuth());
                    NewSolteTixActivity.this.panoramaMarker.setIcon(ImageProvider.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
                }
            }
        };
        // Moves the panorama marker, or creates it, whenever the viewed panorama moves to a new
        // position.
        panoramaChangeListener = new PanoramaChangeListener() {
            @Override
            public void onPanoramaChanged(Player player) {
                Log.d("devlistact", "panorama changed: " + String.valueOf(player.position().getLatitude()) + ", " + String.valueOf(player.position().getLongitude()));
                NewSolteTixActivity.this.updatePanoramaMarker(player.position());
            }
        };
        panoramaAttached = false;
        devicesTask = null;
        groupsTask = null;
        isRequesting = false;
        isSyncing = false;
        cursor = null;
        isFiltered = false;
        filterIndex = 0;
        isSelecting = false;
        isExpanded = false;
        activeTab = "pos";
        isUpdating = false;
        loadStep = 0;
        pendingCount = 0;
        errorCount = 0;
        items = new Vector<>();
        clustered = false;
        clusterByZoom = false;
    }

    /**
     * Posts a device-removal request. The URL's query part, after the first '?', is sent as the
     * body. The result is "OK" for server code 1001, or when the reply has no code field. Any
     * other server code is returned as its string. A non-200 status is returned as its number, for
     * example "404". Any exception gives "error.invalid url".
     */
    private String deleteDevice(String url) throws IOException {
        InputStream is = null;
        String result = "OK";
        try {
            // The limit of 2 keeps any later '?' inside the body. With no '?' at all, nothing is
            // posted and the connection opens without a body.
            String[] parts = url.split("\\?", 2);
            URL u = new URL(parts[0]);
            HttpURLConnection conn;
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            }
            // Connect may take up to 25 s and each read up to 20 s. Call this only off the main
            // thread.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            Log.d("devlistact", "send deldev request " + parts[0]);
            if (parts.length > 1) {
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(parts[1]);
                dos.flush();
                dos.close();
            } else {
                conn.connect();
            }
            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on deldev");
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                a_2 json = new a_2(reader);
                json.g();
                while (json.z()) {
                    String name = json.u0();
                    if (name.equals("code")) {
                        result = json.t();
                        // 1001 is the server's success code
                        if (result.equals("1001")) {
                            result = "OK";
                        }
                    } else {
                        json.A();
                    }
                }
                json.i();
                json.close();
            } else {
                return String.valueOf(code);
            }
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "error.invalid url";
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Same request and result rules as deleteDevice, for groups: "OK" for 1001 or a missing code,
     * the raw code otherwise, the HTTP status on non-200, and "error.invalid url" on any
     * exception.
     */
    private String deleteGroup(String url) throws IOException {
        InputStream is = null;
        String result = "OK";
        try {
            String[] parts = url.split("\\?", 2);
            URL u = new URL(parts[0]);
            HttpURLConnection conn;
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            Log.d("devlistact", "send delgroup request " + parts[0]);
            if (parts.length > 1) {
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(parts[1]);
                dos.flush();
                dos.close();
            } else {
                conn.connect();
            }
            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on delgroup");
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                a_2 json = new a_2(reader);
                json.g();
                while (json.z()) {
                    String name = json.u0();
                    if (name.equals("code")) {
                        result = json.t();
                        // 1001 is the server's success code
                        if (result.equals("1001")) {
                            result = "OK";
                        }
                    } else {
                        json.A();
                    }
                }
                json.i();
                json.close();
            } else {
                return String.valueOf(code);
            }
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "error.invalid url";
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Posts the list request and fills the devices and deviceTypes fields. It returns "ok" for
     * 1001 and "auth error" for 2001, 2115 or 2116. It returns "monitoring error" for 3001 and ""
     * for any other code, and "error.invalid url" on a non-200 status or any exception.
     */
    private String requestDeviceList(String url) throws IOException {
        onStatusText("dev inetrequest begin");
        InputStream is = null;
        String result = "";
        try {
            // The body is parts[1]. A URL without '?' throws here, and the catch turns that into
            // "error.invalid url".
            String[] parts = url.split("\\?");
            URL u = new URL(parts[0]);
            HttpURLConnection conn;
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(parts[1]);
            dos.flush();
            dos.close();
            if (conn.getResponseCode() != 200) {
                onStatusText("dev inetrequest error");
                return "error.invalid url";
            }
            is = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            a_2 json = new a_2(reader);
            json.g();
            while (json.z()) {
                String name = json.u0();
                if (name.equals("code")) {
                    String v = json.t();
                    if (v.equals("1001")) {
                        result = "ok";
                    } else if (v.equals("2001") || v.equals("2115") || v.equals("2116")) {
                        result = "auth error";
                    } else if (v.equals("3001")) {
                        result = "monitoring error";
                    }
                } else if (result.equals("ok") && name.equals("devices")) {
                    // A fresh list replaces the old one only when the reply actually carries
                    // devices.
                    devices = new ArrayList<>();
                    json.g();
                    while (json.z()) {
                        String _name = json.u0();
                        if (!_name.equals("")) {
                            json.g();
                            String imei = "";
                            String _name1 = "";
                            String phone = "";
                            String phone2 = "";
                            // Fields missing from an entry keep these defaults: -1 for numbers and
                            // "" for text.
                            int id = -1;
                            int _code = -1;
                            int _type = -1;
                            int _owner = -1;
                            while (json.z()) {
                                String n = json.u0();
                                if (n.equals("id")) {
                                    id = json.A0();
                                } else if (n.equals("server_device_id")) {
                                    _code = json.A0();
                                } else if (n.equals("type")) {
                                    _type = json.A0();
                                } else if (n.equals("imei")) {
                                    // Locale.US keeps the digits ASCII whatever the device locale
                                    // is.
                                    imei = String.format(Locale.US, "%d",
                                            json.a0());
                                    // The IMEI is normalised to 15 digits
                                    int pad = 15 - imei.length();
                                    if (pad > 0) {
                                        for (int i = 0; i < pad; i++) {
                                            imei = "0" + imei;
                                        }
                                    } else if (pad < 0) {
                                        imei = imei.substring(0, 14);
                                    }
                                } else if (n.equals("phone")) {
                                    phone = json.t();
                                } else if (n.equals("phone_2")) {
                                    phone2 = json.t();
                                } else if (n.equals("name")) {
                                    _name1 = json.t();
                                } else if (n.equals("owner")) {
                                    _owner = json.A0();
                                } else {
                                    json.A();
                                }
                            }
                            json.i();
                            DeviceInfo info = new DeviceInfo(id, _code, _type, imei, _name1, phone, phone2, _owner);
                            devices.add(info);
                        }
                    }
                    json.i();
                } else if (result.equals("ok") && name.equals("device_type")) {
                    deviceTypes = new ArrayList<>();
                    json.g();
                    while (json.z()) {
                        String _name2 = json.u0();
                        if (!_name2.equals("")) {
                            json.g();
                            String _name3 = "";
                            int id = -1;
                            int code = -1;
                            while (json.z()) {
                                String n = json.u0();
                                if (n.equals("id")) {
                                    id = json.A0();
                                } else if (n.equals("code")) {
                                    code = json.A0();
                                } else if (n.equals("name")) {
                                    _name3 = json.t();
                                } else {
                                    json.A();
                                }
                            }
                            json.i();
                            DeviceType dt = new DeviceType(id, code, _name3);
                            deviceTypes.add(dt);
                        }
                    }
                    json.i();
                } else {
                    json.A();
                }
            }
            json.i();
            json.close();
            // The status markers around this request let the UI show the begin, error and exit of
            // a list load.
            onStatusText("dev inetrequest exit");
        } catch (Exception e) {
            return "error.invalid url";
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Checks that a URL answers with a GET. It returns "ok" on status 200, "error.invalid url" on
     * any other status, and "exception" when the request throws. The timeouts are shorter than for
     * the POST requests: 15 s to connect, 10 s to read.
     */
    private String pingUrl(String url) throws IOException {
        InputStream is = null;
        try {
            URL u = new URL(url);
            HttpURLConnection conn;
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
            }
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) {
                return "error.invalid url";
            }
            is = conn.getInputStream();
            if (is == null) {
                return "ok";
            }
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "exception";
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return "ok";
    }

    /**
     * Creates the panorama marker on first use and reuses it afterwards. It is kept at z-index 8,
     * so it draws above map objects with a lower z-index.
     */
    private void updatePanoramaMarker(Point point) {
        if (panoramaMarker == null) {
            panoramaMarker = mapObjects.addPlacemark(point);
            panoramaMarker.setIcon(ImageProvider.fromResource(appContext, R.drawable.pan_marker));
            panoramaMarker.setZIndex(8.0f);
            return;
        }
        panoramaMarker.setGeometry(point);
        panoramaMarker.setZIndex(8.0f);
        // The marker may have been hidden, so showing it again here makes it reappear once a
        // panorama position is known.
        if (!panoramaMarker.isVisible()) {
            panoramaMarker.setVisible(true);
        }
    }

    /**
     * Posts a delegation request. Unlike the delete methods it returns the server code unchanged,
     * including "1001" on success. It returns "" when the reply has no code field and
     * "error.invalid url" on a non-200 status, on a URL without '?', or on any exception.
     */
    private String sendDelegateRequest(String url) throws IOException {
        Log.d("devlistact", "delegate request begin");
        InputStream is = null;
        try {
            String[] parts = url.split("\\?");
            URL u = new URL(parts[0]);
            HttpURLConnection conn;
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(parts[1]);
            dos.flush();
            dos.close();
            if (conn.getResponseCode() != 200) {
                Log.d("devlistact", "deleg request error");
                return "error.invalid url";
            }
            is = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            a_2 json = new a_2(reader);
            json.g();
            String result = "";
            while (json.z()) {
                String name = json.u0();
                if (name.equals("code")) {
                    result = json.t();
                } else {
                    json.A();
                }
            }
            json.i();
            json.close();
            return result;
        } catch (Exception e) {
            return "error.invalid url";
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Removes a device on the server in the background. Nothing is sent while there is no
     * connected network; the user gets a long toast instead.
     */
    public void removeDevice(String sid) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            Toast.makeText(this, getString(R.string.error_network_offline),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the password is URL-encoded. The api key and the device id go into the query as
        // they are.
        String url = serverUrl + "monitoring/device_remove?api_key=" + apiKey;
        try {
            url += "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&device_id=" + sid;
        } catch (UnsupportedEncodingException e) {
            Log.d("devlistact", e.toString());
        }
        RemoveDeviceTask task = new RemoveDeviceTask();
        // Runs on the shared thread pool, so this task can run in parallel with other AsyncTasks
        // rather than waiting behind them in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
