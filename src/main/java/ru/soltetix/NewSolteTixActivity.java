/*
 * Shows the user's devices and device groups as a navigable list read from the local newdevstats
 * table. On tablets it also shows a map of the open group's devices, drawn with Yandex MapKit or
 * osmdroid. Startup restores state from shared preferences, builds the layout and runs
 * checkTimezone, which starts LoadDeviceTypesTask or the DataUpdater; every update result returns
 * through deliver, which refreshes the list and builds or redraws the map. Map redraws go through
 * yandexHandler or mapHandler, which start a load task over the shared map cursor. Server actions
 * run on AsyncTasks whose reply codes become toasts, local row changes or a logout.
 */
package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import app.commands.LocaleIndexHelper;
import app.tracker.DeviceDatabase;
import app.tracker.DeviceInfo;
import app.tracker.DeviceType;
import app.ui.AppExecutors;
import app.ui.DeviceListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.IconStyle;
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
import com.yandex.runtime.ui_view.ViewProvider;

import helpers.GroupInfo;

import markers.ClusterIcon;
import markers.MapStyle;
import markers.PlacemarkData;
import markers.DeviceMarker;
import markers.ClusterMarker;
import markers.DeviceOverlay;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import map.overlay.MarkerInfoWindow;

import ru.soltetix.gps_iot.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Activity that shows the device list with a Yandex map and street panoramas. It receives
 * data-update results and panorama search results through the two listener interfaces.
 * On tablets (when allowed) it shows the list and a map side by side in a sliding pane,
 * otherwise a phone layout.
 * getColumnIndex may return -1 for an unknown column. Lint's Range check on that is silenced for
 * the whole class, so column names must match the projections exactly.
 */
@SuppressLint({"Range"})
@SuppressWarnings("deprecation")
public class NewSolteTixActivity extends AppCompatActivity
        implements DataUpdater.ResultListener, PanoramaService.SearchListener {

    // These static ids identify long-press menu items. onCreateContextMenu adds items with them
    // and onContextItemSelected dispatches by comparing getItemId, so each value must stay
    // distinct from the others. Item 4 opens the friend-links screen.
    public static int deleteMenuId = 1;
    public static int delegateMenuId = 2;
    public static int editMenuId = 3;
    public static int MAP_MODE_OSM_THREE = 4;
    public static int pasteMenuId = 5;
	// onCreate sets this to the current activity, and the class uses it both as a Context and as
	// an Activity. logout casts it to Activity, onMapTap casts it to NewSolteTixActivity, and
	// dialogs and progress dialogs are built on it. It must therefore hold a live activity of this
	// class whenever those run.
	public static Context appContext = null;
    // Persisted as ftload_fl. While it is true, checkTimezone reloads device types,
    // LoadDeviceTypesTask starts the first load with a wait dialog, and deliver creates the tablet
    // map. deliver clears it after the first result. onCreate sets it again when the stored app
    // version differs from the installed one.
    public static boolean firstLaunch = true;
    // structLevel is the depth of group navigation, with 0 for the top list, and curParentId is
    // the sid of the open group. Both are persisted as struct_level and cur_parent_id, restored in
    // onCreate, and changed by the item click handler and onBackPressed.
    public static int structLevel, curParentId;
    public static int curGroupLevel;
    public static String curGroupName = "";
	public static String prevGroupName = "";
    // Raw WHERE text that selects the current level, such as parent_id=0. The search listener
    // checks its built SQL for a question mark to decide whether to pass bind arguments, so this
    // text must not contain one.
    public static String listSelection = "";
    public static boolean activeFlag;
    public static String lastUserId = "";
    GroupInfo groupInfo;
    private ListView deviceListView;
    PlacemarkMapObject infoPlacemark;
    Marker myLocationMarker;
    DeviceListAdapter deviceListAdapter;
    Handler uiHandler;
    // Created in createMap. Every message, whatever its what code, starts a fresh DeviceLoadTask
    // unless one is still running.
    Handler yandexHandler;
    Thread locationThread;
    // Replaced by requestDeviceList on the worker thread of LoadDeviceTypesTask whenever the reply
    // carries a devices object after a success code.
    List devices;
    // Replaced by requestDeviceList when the reply has device_type after a success code.
    // onTypesLoaded then writes its entries into newdevtypes on the UI thread.
    List<DeviceType> deviceTypes;
    private GestureDetectorCompat gestureDetector;
    Handler handler;
    PopupWindow popupWindow;
    boolean sortPopupShown;
    DeviceDatabase dbHelper;
    String[] menuTitles;
    // Obtained in onCreate with this activity as its result listener, so every result arrives in
    // deliver. startOnceRequest asks for one update, and startMonitor and stopMonitor switch the
    // repeating one on and off.
    DataUpdater dataUpdater;
    String[] menuItems;
    // Shared by LoginTask, DeleteDeviceTask and the first-launch path of LoadDeviceTypesTask; each
    // of them overwrites it. deliver, handler and the tasks dismiss whichever dialog is current.
    ProgressDialog progressDialog;
    public long lastNotificationId;
    // Created in createMap. Any message starts a new LoadGroupsTask unless one is running, so the
    // codes 1, 2, 3, 9 and 11 sent to it all have the same effect.
    Handler mapHandler;
    Thread monitoringThread;
    Handler clockHandler;
	Handler extraHandler;
    Thread loadThread;
    Thread clockThread;
	Thread workerThread;
    // Together with minLat, minLng and maxLng this holds the bounding box of all map devices for
    // zoomToFitDevices, with this field as the largest latitude. onCreate starts the maxima at
    // -Double.MAX_VALUE and the minima at Double.MAX_VALUE. The box is computed only while a value
    // still holds its start value.
    Double lastLatitude;
    Double minLat;
    Double minLng;
    // Set only on the tablet path of onCreate. onStop and onDestroy read its open state into
    // open_main_pane only when tabletLayout is true.
    NoSlidingPaneLayout slidingPane;
    Double maxLat;
    MapView mapView;
    Double maxLng;
	Double latitude;
	Double longitude;
	Double savedValue;
    private LocationManager locationManager;
    private boolean isLocationMonitoring;
    // Root collection of the Yandex map. createMap adds clusterCollection for info balloons and
    // mapObjects2 for device markers and circles. The panorama marker is placed in this root
    // collection itself.
    MapObjectCollection mapObjects;
    // Holds at most one balloon placemark, because the device tap listener clears it before adding
    // a new one.
    MapObjectCollection clusterCollection;
    // Cleared and refilled by each DeviceLoadTask through clearOverlays2.
    MapObjectCollection mapObjects2;
	// The Yandex my-location button centres on this placemark when it is set and shows a toast
	// when it is null.
	PlacemarkMapObject myLocationPlacemark;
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
    // The osmdroid view, set only when mapProvider is osm. LoadGroupsTask, clearOverlays and the
    // OSM listeners in setupMap all work on it.
    org.osmdroid.views.MapView osmMapView;
    IMapController osmMapController;
    ScaleBarOverlay scaleBar;
    public String apiKey = "";
    public String password = "";
    public String serverPath = "";
	// Either yandex or osm, read from map_source with a default that depends on the language. Most
	// map code compares against this exact text, so any other value leaves both map paths idle.
	public String mapProvider = "";
    // Read from map_hd_mode. When true and the satellite layer is off, the OSM map uses 512 px
    // tiles from the configured tile servers.
    public boolean mapHdMode = false;
    public String serverUrl = "";
    public String currentGroup = "";
	public boolean updateRequested = false;
    public boolean dataUpdated = false;
    public boolean requiredMonitor = false;
    public boolean isLoading = false;
    public boolean ready = false;
    public boolean statusFlag = false;
    public boolean optionFlag;
    public boolean restartMonitor = false;
    public boolean dataLoaded = false;
	public String headerText = "";
	public String infoText = "";
	public int currentMode = 0;
	public boolean isLoaded;
	public boolean typesLoaded = false;
	public boolean initialLoadStarted;
    /**
     * Column names in a fixed order. Code that reads a row by position depends on this order, so
     * append new columns rather than inserting them. "_id" must stay, because the adapter row ids
     * used by the context menu come from it.
     */
    public final String[] deviceColumns = {"_id", "sid", "name", "v", "v_state", "ts", "_on", "off_30days", "owner", "type",
            "delegatecount", "group_type", "group_level", "obj_count", "gsm", "sat", "epwr_n", "ipwr", "tmp", "alarm_n",
            "panic_n", "textinfopak", "textinfo", "device_limit_edit", "version"};
    public int pageIndex = 0;
    // openAllMap sets this just before it finishes the activity, so the onStop that follows keeps
    // the data updater monitoring. onStop resets it after that single use.
    public boolean isRefreshing = false;
    public String newNotificationText = "";
    AlertDialog.Builder alertDialog = null;
    public boolean isActive = true;
    // The device's UTC offset as text, for example +03:00, set by checkTimezone. The timezone
    // dialog sends it to the server, and TimezoneUpdateTask stores it on success.
    String currentTz = "";
    public boolean tabletLayout = false;
    // LocationTracker receives this activity. startLocationUpdates registers this listener with
    // each enabled provider.
    private LocationListener locationListener = new LocationTracker(this);
    // Multiplies the grid step used both for the reload decision and for clustering. createMap and
    // deliver set it to 4 when the map cursor has more than 9000 rows and to 1 otherwise, so large
    // fleets get cells four times wider.
    private int clusterLevel = 1;
    private final int initialFlag;
    // sid of the device whose balloon is shown, with 0 for none. Tapping the same marker again
    // clears the balloon collection and resets this to 0, so repeated taps toggle the balloon.
    long lastMarkerId;
    private final InputListener mapInputListener;
    private final DirectionChangeListener panoramaDirectionListener;
    private final PanoramaChangeListener panoramaChangeListener;
    // onPanoramaSearchResult opens a found panorama only while this is true.
    private boolean panoramaAttached;
    // Created in createMap for the Yandex map. yandexHandler replaces it with a new task each
    // time, because an AsyncTask instance can run only once.
    DeviceLoadTask devicesTask;
    LoadGroupsTask groupsTask;
    // Set the first time zoomToFitDevices runs from onStart or deliver, so later starts and
    // updates keep the camera where the user left it. setupMap resets it.
    boolean initialZoomDone;
    boolean isSyncing;
    // Map cursor over devices with group_type 0 or 2 in the current group and its direct
    // subgroups. The map tasks read its columns by position, so its projection order matters. It
    // is replaced on each group change and closed in onDestroy on tablets.
    Cursor cursor;
    private boolean satelliteLayer; // для osm - отображения спутниковых карт
    // Index read from the language preference in onCreate, defaulting to 0 for a Russian locale
    // and 1 otherwise. The layers toggle uses it to choose between MAPNIK and DEFAULT_TILE_SOURCE.
    private int languageIndex;
    // deliver reads both flags from each result. If either is set, a one-time dialog points to the
    // store listing. A sets the message; B also adds a cancel button, and its message wins when
    // both flags are set.
    boolean updWarningA;
    boolean updWarningB;
    // Column name from main_list_sort, default pos. It is concatenated into every list ORDER BY,
    // so it must name a real column of newdevstats.
    String sortColumn;
    boolean isUpdating;
    int loadStep;
    // Grid cell of the camera centre at the last reload. The Yandex camera listener and the OSM
    // map listener both compare the new cell against it.
    int lastCellX;
    int lastCellY;
    Vector items;
    public boolean clustered;
    // When this is true and the map is below its maximum zoom, the load tasks key devices by grid
    // cell so nearby devices share a cluster; otherwise each device gets its own key. createMap
    // sets it from map_cluster_toggle, which defaults to true from 50 rows up.
    private boolean clusterByZoom;
	boolean isCancelled;
	boolean setupReady;
	private int listPosition;
	boolean isFirstLoad;
	boolean isSearching;
	int selectedIndex;
	Vector markerList;
    boolean selectionMode;
    int trackUpdateCount;
    Vector deviceRows;
    private boolean hasLocationPermission;
    boolean zoomCallbackRepeated;
    String statusText;
    int lastRefreshX;
    int lastRefreshY;
	boolean needsUpdate;
	int savedX;
	int savedY;
	private boolean stateFlag;
	private int currentPosition;
	int stateCode;
	int modeCode;

    // Builds the final listeners here because they capture the outer instance, then sets default
    // state. onCreate later overrides several of these defaults from preferences.
    public NewSolteTixActivity() {
        initialFlag = 4;
        lastMarkerId = 0L;
        mapInputListener = new InputListener() {
            @Override
            public void onMapLongTap(Map map, Point point) {
            }

            // Searches for the nearest panorama only while panoramaLayer is valid. The answer
            // arrives in onPanoramaSearchResult or onPanoramaSearchError.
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
        // Redraws the panorama marker icon on every direction change. The pan_marker drawable is
        // rasterised at its intrinsic size and then rotated by the azimuth in degrees. Rotating by
        // an angle that is not a multiple of 90 enlarges the bitmap to its rotated bounds, so the
        // icon size varies with direction.
        panoramaDirectionListener = new DirectionChangeListener() {
            @Override
            public void onPanoramaDirectionChanged(Player player) {
                Log.d("devlistact", "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
                // Does nothing until updatePanoramaMarker has created the marker.
                if (NewSolteTixActivity.this.panoramaMarker != null) {
                    Drawable vectorDrawable = ContextCompat.getDrawable(NewSolteTixActivity.appContext, R.drawable.pan_marker);
                    Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vectorDrawable.draw(canvas);
                    // Rotate the marker icon to the panorama's viewing direction
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) player.direction().getAzimuth());
                    NewSolteTixActivity.this.panoramaMarker.setIcon(ImageProvider.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
                }
            }
        };
        // Moves the panorama marker to each new panorama position, creating the marker on the
        // first call.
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
        initialZoomDone = false;
        isSyncing = false;
        cursor = null;
        satelliteLayer = false;
        languageIndex = 0;
        updWarningA = false;
        updWarningB = false;
        sortColumn = "pos";
        isUpdating = false;
        loadStep = 0;
        lastCellX = 0;
        lastCellY = 0;
        items = new Vector<>();
        clustered = false;
        clusterByZoom = false;
    }

    // Sends one removal request and reduces the reply to a string. It returns OK for HTTP 200 when
    // the JSON code is 1001 or absent, the code itself for any other value, the HTTP status for
    // other responses, and error.invalid url for any exception, such as a malformed URL or
    // unreadable JSON. ServerRequestTask turns these results into toasts.
    private String deleteDevice(String url) throws IOException {
        InputStream is = null;
        String result = "OK";
        try {
            // The part before the first question mark is the endpoint and the rest becomes the
            // POST body. The limit of 2 keeps any later question mark inside the body. For
            // a?k=1&d=5 the request goes to a with body k=1&d=5.
            String[] parts = url.split("\\?", 2);
            URL u = new URL(parts[0]);
            HttpURLConnection conn;
            // A URL whose text contains https anywhere is opened as an HttpsURLConnection; both
            // branches use POST.
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
            }
            // Read timeout 20 s and connect timeout 25 s. A timeout throws, and the catch turns it
            // into error.invalid url.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            Log.d("devlistact", "send deldev request " + parts[0]);
            // Without a query part the request is sent with no body, through connect.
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
                JsonReader json = new JsonReader(reader);
                json.beginObject();
                // Only the top-level code member is read; any other member is skipped, so extra
                // fields in the reply are ignored.
                while (json.hasNext()) {
                    String name = json.nextName();
                    if (name.equals("code")) {
                        result = json.nextString();
                        // 1001 is the server's success code
                        if (result.equals("1001")) {
                            result = "OK";
                        }
                    } else {
                        json.skipValue();
                    }
                }
                json.endObject();
                json.close();
            } else {
                // Non-200 statuses return early. The finally block still runs, but the stream is
                // still null at that point.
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

    // Uses the same request and reply handling as deleteDevice, for a group removal. Its result
    // goes to ServerUpdateTask.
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
                JsonReader json = new JsonReader(reader);
                json.beginObject();
                while (json.hasNext()) {
                    String name = json.nextName();
                    if (name.equals("code")) {
                        result = json.nextString();
                        // 1001 is the server's success code
                        if (result.equals("1001")) {
                            result = "OK";
                        }
                    } else {
                        json.skipValue();
                    }
                }
                json.endObject();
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

    // Loads devices and device types in one POST. It returns ok, auth error or monitoring error,
    // empty text for any other server code, and error.invalid url for a non-200 status or an
    // exception. It runs on the worker thread of LoadDeviceTypesTask and replaces the devices and
    // deviceTypes fields as a side effect.
    private String requestDeviceList(String url) throws IOException {
        onStatusText("dev inetrequest begin");
        InputStream is = null;
        String result = "";
        try {
            // This split has no limit and the body is parts[1] only, so text after a second
            // question mark is dropped. A URL without a question mark makes parts[1] throw, which
            // ends as error.invalid url.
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
            JsonReader json = new JsonReader(reader);
            json.beginObject();
            while (json.hasNext()) {
                String name = json.nextName();
                // devices and device_type are parsed only once result is already ok, so the reply
                // must put them after code. Members that come earlier are skipped.
                if (name.equals("code")) {
                    String code = json.nextString();
                    if (code.equals("1001")) {
                        result = "ok";
                    } else if (code.equals("2001") || code.equals("2115") || code.equals("2116")) {
                        result = "auth error";
                    } else if (code.equals("3001")) {
                        result = "monitoring error";
                    }
                } else if (result.equals("ok") && name.equals("devices")) {
                    // A new list for each parse, so devices from an earlier call do not remain.
                    devices = new ArrayList<>();
                    json.beginObject();
                    while (json.hasNext()) {
                        String deviceKey = json.nextName();
                        if (!deviceKey.equals("")) {
                            json.beginObject();
                            String imei = "";
                            String deviceName = "";
                            String phone = "";
                            String phone2 = "";
                            int id = -1;
                            int serverDeviceId = -1;
                            int deviceType = -1;
                            int owner = -1;
                            // Keys absent from an entry keep their defaults: -1 for the numbers
                            // and empty text for the strings.
                            while (json.hasNext()) {
                                String key = json.nextName();
                                if (key.equals("id")) {
                                    id = json.nextInt();
                                } else if (key.equals("server_device_id")) {
                                    serverDeviceId = json.nextInt();
                                } else if (key.equals("type")) {
                                    deviceType = json.nextInt();
                                } else if (key.equals("imei")) {
                                    // The IMEI arrives as a JSON number. Formatting it with
                                    // Locale.US keeps the digits ASCII.
                                    imei = String.format(Locale.US, "%d",
                                            json.nextLong());
                                    // The IMEI is normalised to 15 digits
                                    int pad = 15 - imei.length();
                                    // For example, 12345678901234 (14 digits) gets one leading 0.
                                    if (pad > 0) {
                                        for (int i = 0; i < pad; i++) {
                                            imei = "0" + imei;
                                        }
                                    } else if (pad < 0) {
                                        imei = imei.substring(0, 14);
                                    }
                                } else if (key.equals("phone")) {
                                    phone = json.nextString();
                                } else if (key.equals("phone_2")) {
                                    phone2 = json.nextString();
                                } else if (key.equals("name")) {
                                    deviceName = json.nextString();
                                } else if (key.equals("owner")) {
                                    owner = json.nextInt();
                                } else {
                                    json.skipValue();
                                }
                            }
                            json.endObject();
                            DeviceInfo info = new DeviceInfo(id, serverDeviceId, deviceType, imei, deviceName, phone, phone2, owner);
                            devices.add(info);
                        }
                    }
                    json.endObject();
                } else if (result.equals("ok") && name.equals("device_type")) {
                    deviceTypes = new ArrayList<>();
                    json.beginObject();
                    while (json.hasNext()) {
                        String typeKey = json.nextName();
                        if (!typeKey.equals("")) {
                            json.beginObject();
                            String typeName = "";
                            int id = -1;
                            int code = -1;
                            while (json.hasNext()) {
                                String key = json.nextName();
                                if (key.equals("id")) {
                                    id = json.nextInt();
                                } else if (key.equals("code")) {
                                    code = json.nextInt();
                                } else if (key.equals("name")) {
                                    typeName = json.nextString();
                                } else {
                                    json.skipValue();
                                }
                            }
                            json.endObject();
                            // id, code and name are later written as _id, sid and name in
                            // newdevtypes.
                            DeviceType dt = new DeviceType(id, code, typeName);
                            deviceTypes.add(dt);
                        }
                    }
                    json.endObject();
                } else {
                    json.skipValue();
                }
            }
            json.endObject();
            json.close();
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

    // Sends a GET to the full URL, query included. It returns ok for HTTP 200, error.invalid url
    // for any other status and exception for any exception; the body is never read. LoginTask uses
    // it for notifyNoShow.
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

    // Creates the panorama marker on first use, in the root collection with the pan_marker icon.
    // Later calls move it and make it visible again. Z index 8 draws it above objects with a lower
    // index.
    private void updatePanoramaMarker(Point point) {
        if (panoramaMarker == null) {
            panoramaMarker = mapObjects.addPlacemark(point);
            panoramaMarker.setIcon(ImageProvider.fromResource(appContext, R.drawable.pan_marker));
            panoramaMarker.setZIndex(8.0f);
            return;
        }
        panoramaMarker.setGeometry(point);
        panoramaMarker.setZIndex(8.0f);
        if (!panoramaMarker.isVisible()) {
            panoramaMarker.setVisible(true);
        }
    }

    // Posts the query part as the body, split the same way as in requestDeviceList. It returns the
    // raw JSON code, empty text when the reply has none, or error.invalid url for a non-200 status
    // or an exception. DeleteDeviceTask interprets the code.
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
            JsonReader json = new JsonReader(reader);
            json.beginObject();
            String result = "";
            while (json.hasNext()) {
                String name = json.nextName();
                if (name.equals("code")) {
                    result = json.nextString();
                } else {
                    json.skipValue();
                }
            }
            json.endObject();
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

    // Asks the server, in the background, to remove one device; when offline it only shows a
    // toast. The password is URL-encoded. If encoding throws, the URL lacks pwd and device_id, and
    // the server reply decides the outcome.
    public void removeDevice(String sid) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            Toast.makeText(this, getString(R.string.error_network_offline),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String url = serverUrl + "monitoring/device_remove?api_key=" + apiKey;
        try {
            url += "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&device_id=" + sid;
        } catch (UnsupportedEncodingException e) {
            Log.d("devlistact", e.toString());
        }
        // A new task for each call. It runs on the thread pool executor, so it does not queue
        // behind tasks started with plain execute.
        ServerRequestTask task = new ServerRequestTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

	// Requests the group removal from the server when online. In every case it also deletes the
	// group's rows locally by sid and requeries the list at once, without waiting for the server.
	// id must be a decimal long or Long.valueOf throws.
	public void removeGroup(String id) {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String stringUrl = serverUrl + "monitoring/group_remove?" +
					"api_key=" + apiKey;
			try {
				stringUrl += "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&id=" + id;
			} catch (UnsupportedEncodingException e) {
				Log.d("devlistact", e.toString());
			}
			ServerUpdateTask task = new ServerUpdateTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{stringUrl});
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
		DeviceDatabase dbHelper = new DeviceDatabase(appContext);
		dbHelper.removeStatsBySid(Long.valueOf(id));
		dbHelper.close();
		deviceListAdapter.getCursor().requery();
	}



	// Starts the server removal and then deletes the local row straight away. A server failure
	// only shows as ServerRequestTask's toast, and the row stays removed locally.
	public void deleteDevice(long id) {
		removeDevice(String.valueOf(id));
		DeviceDatabase dbHelper = new DeviceDatabase(appContext);
		dbHelper.removeDevice(id);
		dbHelper.close();
		deviceListAdapter.getCursor().requery();
	}

	// Asks DataUpdater for one immediate update when a network is connected; the result comes back
	// through deliver.
	public void requestDataUpdate() {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			dataUpdater.startOnceRequest();
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
	}

	// Starts LoadDeviceTypesTask on the device_type endpoint when online. ok becomes reloadMap,
	// which decides on first launch whether a one-off update is requested as well as the monitor.
	// Plain execute runs the task on the serial executor.
	public void loadDeviceTypes(boolean ok) {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String stringUrl = serverUrl + "monitoring/device_type?";
			try {
				stringUrl += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.d("devlistact", e.toString());
			}
			onStatusText("dev start getdevtypestask");
			LoadDeviceTypesTask task = new LoadDeviceTypesTask(ok);
			task.execute(new String[]{stringUrl});
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
	}

	// Looks up the drawable named marker_triangle_ followed by the colour; colour 3 gives
	// marker_triangle_3. getIdentifier returns 0 when no drawable has that name.
	public int triangleMarkerResId(int color) {
		String markerId = "marker_triangle_" + String.valueOf(color);
		return getResources().getIdentifier(markerId, "drawable", getPackageName());
	}

	// Builds the drawable name from the two arguments in the order given. Every caller in this
	// class passes the icon_color value first and the icon_type value second, so colour 5 with
	// type 2 looks up marker_5_2.
	public int markerResId(int icon_type, int icon_color) {
		String markerId = "marker_"+String.valueOf(icon_type)+"_"+String.valueOf(icon_color);
		return getResources().getIdentifier(markerId, "drawable", getPackageName());
	}

	// Returns an OR list for the direct subgroups (group_type=1) of parentId, or empty text when
	// there are none. For example, parent 7 with subgroups 12 and 15 gives " OR parent_id=12 OR
	// parent_id=15". Deeper levels are not included. Callers put the parent id before this text
	// and a closing parenthesis after it.
	public String buildParentIdFilter(int parentId) {
		// Строим запрос, включая в него только выбранную группу и подгруппы по ней
		DeviceDatabase dbHelper2 = new DeviceDatabase(appContext);
		// Opens and closes its own DeviceDatabase, so it works even when dbHelper is closed.
		Cursor gcursor2 = dbHelper2.database.query("newdevstats",
				new String[]{"sid", "group_type"}, "parent_id=" + String.valueOf(parentId) + " AND group_type=1",
				null, null, null, null);
		String subqueryParId = "";
		if (gcursor2.moveToFirst()) {
			while (!gcursor2.isAfterLast()) {
				subqueryParId += " OR parent_id=" + String.valueOf(gcursor2.getInt(gcursor2.getColumnIndex("sid")));
				gcursor2.moveToNext();
			}
		}
		gcursor2.close();
		dbHelper2.close();
		return subqueryParId;
	}

	// Opens the map screen for the current provider when the row has data and valid coordinates.
	// When lat or lng is 0 or has no digit, it shows a toast and opens the device states screen
	// instead. A row whose _on equals the nodata text opens nothing. Either screen finishes this
	// activity.
	public void openDeviceDetails(long id) {
		// Opening a device ends the first-launch state, and commit persists that immediately.
		if (firstLaunch) {
			firstLaunch = false;
			SharedPreferences settings = appContext.getSharedPreferences(
					getString(R.string.preference_file_key),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("ftload_fl", NewSolteTixActivity.firstLaunch);
			editor.commit();
		}
		Intent intent = null;
		if (mapProvider.equals("yandex")) {
			intent = new Intent(appContext, NewYMactivity.class);
		} else if (mapProvider.equals("osm")) {
			intent = new Intent(appContext, OSMMapActivity.class);
		}
		String[] columns = new String[]{"_on", "sid", "name", "lat", "lng"};

		// The row _id; Locale.US keeps the digits ASCII.
		String selection = "_id=" + String.format(Locale.US, "%d", id);

		Cursor cursor = dbHelper.database.query("newdevstats", columns, selection, null, null, null, null);
		if (cursor.moveToFirst()) {

			if (!cursor.getString(cursor.getColumnIndex("_on")).equals(getString(R.string.nodata))) {
				intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
				intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
				intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
				intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));

				// A coordinate is rejected only when it is exactly 0 or contains no digit, so 0.0
				// passes this test.
				if (cursor.getString(cursor.getColumnIndex("lat")).equals("0") ||
						!cursor.getString(cursor.getColumnIndex("lat")).matches(".*\\d+.*") ||
						cursor.getString(cursor.getColumnIndex("lng")).equals("0") ||
						!cursor.getString(cursor.getColumnIndex("lng")).matches(".*\\d+.*")) {

					Toast.makeText(appContext, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
					Intent intent2 = new Intent(appContext, NewDeviceStatesActivity.class);
					intent2.putExtra("id", String.valueOf(id));
					startActivity(intent2);
					finish();
				} else {
					startActivity(intent);
					finish();
				}
			}
		}
		cursor.close();
	}

	// Closes the list cursor and the database, builds the parent filter for the all-devices map
	// and finishes this activity. At the top level the filter covers the children of every group;
	// inside a group it covers that group and its direct subgroups.
	public void openAllMap() {

		Log.d("devlistact", "main gotoAllMap start");
		if (null != deviceListAdapter) deviceListAdapter.getCursor().close();
		if (null != dbHelper) dbHelper.close();

		Intent intent = new Intent(appContext, NewYMactivityAll.class);

		String subqueryParId = String.valueOf(curParentId); // Строим запрос, включая в него только выбранную группу и подгруппы по ней
		DeviceDatabase dbHelper2 = new DeviceDatabase(appContext);
		if (curParentId == 0) {
			String[] mGroupedColumns = new String[]{"sid", "parent_id", "group_type"};
			Cursor gcursor = dbHelper2.database.query("newdevstats",
					mGroupedColumns, "group_type=1",
					null,
					null,
					null,
					null);
			try {
				if (gcursor.moveToFirst()) {
					while (!gcursor.isAfterLast()) {
						subqueryParId += " OR parent_id=" + String.valueOf(gcursor.getLong(gcursor.getColumnIndex("sid")));
						gcursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.d("devlistact", "try to get parent ids before gotomapall w/ex: " + e.toString());
			}
			gcursor.close();
		} else {
			subqueryParId += buildParentIdFilter(curParentId);
		}
		dbHelper2.close();

		// The extra is the filter text plus a closing parenthesis. At the top level with groups 4
		// and 9 it is "0 OR parent_id=4 OR parent_id=9)".
		intent.putExtra("parent_id", subqueryParId + ")");
		if (structLevel > 0) {
			intent.putExtra("name", curGroupName);
		} else {
			intent.putExtra("name", "");
		}
		Log.d("devlistact", "main gotoallmap ends");

		// Keeps monitoring running through the coming onStop; see isRefreshing.
		isRefreshing = true;
		startActivity(intent);
		finish();
	}

	// Balloon placemarks carry the device sid, but openDeviceStates takes the row _id, so the sid
	// is mapped to _id first. An unknown sid opens nothing.
	public void onBalloonTap(long sid) {
		Cursor c = dbHelper.database.query("newdevstats", new String[]{"_id"}, "sid=?",
				new String[]{String.valueOf(sid)}, null, null, null);
		if (c.moveToFirst()) {
			openDeviceStates(c.getLong(0));
		}
		c.close();
	}

	// Passes the row _id as text to the states screen and finishes this activity.
	public void openDeviceStates(long id) {
		Intent intent = new Intent(appContext, NewDeviceStatesActivity.class);
		intent.putExtra("id",String.valueOf(id));
		startActivity(intent);
		finish();
	}


	// Reads the isTablet boolean resource, so the result follows the resource qualifiers of the
	// current configuration.
	public boolean isTablet(Context context) {
	    return context.getResources().getBoolean(R.bool.isTablet);
	}

	// Builds the map for the current provider, queries the map cursor, wires the listeners through
	// setupMap and creates the two reload handlers. It needs dbHelper and mapProvider set by
	// onCreate. Callers in onCreate, onStart and deliver normally call it only while both handlers
	// are null; the first-launch branch of deliver calls it without that check.
	public void createMap() {

		onStatusText("start mapcreate");

		Log.d("devlistact","map create start");
		if (mapProvider.equals("yandex")) {
			mapView = (MapView) findViewById(R.id.map);
			mapObjects = mapView.getMapWindow().getMap().getMapObjects();
			clusterCollection = mapObjects.addCollection();
			mapObjects2 = mapObjects.addCollection();

			findViewById(R.id.ya_map_myloc_btn)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				if (null != myLocationPlacemark) {

					// Centres the map on the user's position and zooms in one level past the current zoom.
					mapView.getMapWindow().getMap().move(
							new CameraPosition(myLocationPlacemark.getGeometry(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1, 0, 0)
					);
				} else {
					Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
				}
				}
			});
			findViewById(R.id.ya_map_zoomin)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				// Zooms in only while the next whole level stays within the camera bounds; at the
				// maximum the tap does nothing. The zoom-out button below applies the same rule at
				// the minimum.
				if(mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1 <= mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom()) {
					mapView.getMapWindow().getMap().move(
							new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1, 0, 0)
					);
				}
				}
			});
			findViewById(R.id.ya_map_zoomout)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				if (mapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1 >= mapView.getMapWindow().getMap().getCameraBounds().getMinZoom()) {
					mapView.getMapWindow().getMap().move(
							new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1, 0, 0)
					);
				}
				}
			});

			cameraListener = new CameraListener() {
				@Override
				public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished) {
					// Only finished camera moves are handled, so a pan or pinch triggers the grid
					// check once at its end rather than on every frame.
					if (finished) {
						DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
						int displayWidth = dm.widthPixels;
						int displayHeight = dm.heightPixels;
						// The grid step is the longitude spanned by one-fifth of the display
						// width, measured on the half-height row starting 100 px from the left,
						// times clusterLevel. DeviceLoadTask.onPreExecute uses the same formula,
						// so their cells line up.
						int lx = 100;
						Point wpoint0 = mapView.getMapWindow().screenToWorld(new ScreenPoint(lx, displayHeight / 2));
						Point wpoint2 = mapView.getMapWindow().screenToWorld(new ScreenPoint(lx + displayWidth / 5, displayHeight / 2));
						// For example, if one-fifth of the width spans 0.02 degrees and
						// clusterLevel is 1, clStep is 0.02 and a camera at longitude 37.61 is in
						// cell X = 1880. At clusterLevel 1, five cells make one screen width.
						double clStep = clusterLevel * (wpoint2.getLongitude() - wpoint0.getLongitude());
						Point nowPoint = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
						// X and Y are grid-cell indices of the camera target. lastCellX and
						// lastCellY hold the last cell that triggered a reload. A reload fires
						// only when X or Y differs from it by 5 or more.
						int X = (int) (nowPoint.getLongitude() / clStep);
						int Y = (int) (nowPoint.getLatitude() / clStep);
						// reload markers only once the camera has left the current grid cell
						if (!(X > lastCellX - 5 && X < lastCellX + 5 && Y > lastCellY - 5 && Y < lastCellY + 5)) {
							lastCellX = X;
							lastCellY = Y;
							// Code 4 has no meaning of its own: yandexHandler starts a
							// DeviceLoadTask for any message.
							yandexHandler.sendEmptyMessage(4);
						}

						// Ruler: the longitude span of the top edge at 111120 metres per degree,
						// divided by the view height, times the scale factor and 60. A span of 0.1
						// degree, a height of 1000 and a factor of 2 give 2 * 60 * 11.112 = 1333,
						// shown as 1333 followed by the metre suffix.
						double kef = (mapView.getMapWindow().getMap().getVisibleRegion().getTopRight().getLongitude() -
								mapView.getMapWindow().getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120.0 / mapView.getHeight();

		                        double scaleFactor =
		                                mapView.getMapWindow().getScaleFactor();
		                        double scaleWidth =
		                        		scaleFactor * 60.0 * kef;
		                        ((TextView) findViewById(R.id.ya_ruler)).
		                                setText(String.valueOf((int) scaleWidth) + getString(R.string.metr));
						Log.d("devlistact", "yamap scroll event");
					}
				}
			};
			mapView.getMapWindow().getMap().addCameraListener(cameraListener);

			// The task is created here but not started. Its status is PENDING, not RUNNING, so the
			// first handler message starts a new one.
			devicesTask = new DeviceLoadTask();
		} else if (mapProvider.equals("osm")) {

			osmMapView = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);

			SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key),
					Context.MODE_PRIVATE);

			// satelliteLayer comes from osmmap_sat_layer in onCreate, so the layer chosen with the
			// layers button survives a restart.
			if (satelliteLayer) {
				TextView copytxt_lbl = (TextView) findViewById(R.id.osmmap_copyright);
				copytxt_lbl.setText(getString(R.string.osm_copyright_lbl2));
				String[] arCDN = {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
				// Tiles are 256 px for zooms 0 to 18. The anonymous subclass changes only the
				// order of parts in the URL.
				osmMapView.setTileSource(new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", arCDN) {
					@Override
					public String getTileURLString(final long pMapTileIndex) {
						// ArcGIS tile order: zoom/y/x
						return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/"
								+ MapTileIndex.getY(pMapTileIndex) + "/"
								+ MapTileIndex.getX(pMapTileIndex) + ".png";
					}
				});
				((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
			} else {
				if (mapHdMode) {
					// 512 px tiles for zooms 1 to 18, with four base URLs among which osmdroid
					// spreads tile requests.
					XYTileSource AFtilesource = new XYTileSource("AF", 1, 18, 512, ".png",
							new String[]{"https://osm.soltetix.ru/osm/", "https://a.osm.soltetix.ru/osm/", "https://b.osm.soltetix.ru/osm/", "https://c.osm.soltetix.ru/osm/"}, "© OpenStreetMap contributors");
					osmMapView.setTileSource(AFtilesource);
				} else {
					//Берём из prefs, если нет, то в зависимости от локали
					String defLang;
					// The default language is 0 for a Russian locale and 1 otherwise; a stored
					// language value takes precedence.
					if (!getResources().getConfiguration().locale.getLanguage().equals("ru")) {
						defLang = "1";
					} else {
						defLang = "0";
					}
					int savedLang = settings.getInt("language", Integer.valueOf(defLang));

					if (savedLang == 0) {
						osmMapView.setTileSource(TileSourceFactory.MAPNIK);
					} else {
						osmMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
					}
				}
				((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
			}
			// Zoom goes through the custom buttons and pinch gestures, and tiles scale with screen
			// density.
			osmMapView.setBuiltInZoomControls(false);

			osmMapView.setMultiTouchControls(true);

			osmMapView.setTilesScaledToDpi(true);

			osmMapController = osmMapView.getController();

			// Like devicesTask, left PENDING until mapHandler's first message.
			groupsTask = new LoadGroupsTask();
		}

		// In the map query the WHERE clause wraps this text between "(parent_id=" and a closing
		// parenthesis. With parent 7 and subgroup 12 it reads "(group_type=0 OR group_type=2) AND
		// (parent_id=7 OR parent_id=12)".
		String subqueryParId = String.valueOf(curParentId);
		subqueryParId += buildParentIdFilter(curParentId);

		Log.d("devlistact", subqueryParId + ")");
		try {
			if (mapProvider.equals("yandex")) {
				// DeviceLoadTask reads these columns by index: 0 lat, 1 lng, 2 _id, 3 sid, 4
				// lbs_radius, 5 azimuth, 6 v_state. Keep that order.
				cursor = dbHelper.database.query("newdevstats",
						new String[]{"lat",
								"lng",
								"_id",
								"sid",
								"lbs_radius",
								"azimuth",
								"v_state",
								"name",
								"icon_type",
								"icon_color",
								"group_type"
						},
						"(group_type=0 OR group_type=2) AND (parent_id=" + subqueryParId + ")",
						null,
						null,
						null,
						null
				);

			} else {
				// LoadGroupsTask reads these by index too: 0 to 6 as in the Yandex query, then 7
				// name, 8 _on, 9 off_30days, 10 timeoff, 11 gps, 12 ts, 13 v and 16 group_type.
				cursor = dbHelper.database.query("newdevstats",
						new String[]{
								"lat",
								"lng",
								"_id",
								"sid",
								"lbs_radius",
								"azimuth",
								"v_state",
								"name",
								"_on",
								"off_30days",
								"timeoff",
								"gps",
								"ts",
								"v",
								"icon_type",
								"icon_color",
								"group_type",
								"place"
						},
						"(group_type=0 OR group_type=2) AND (parent_id=" + subqueryParId + ")",
						null,
						null,
						null,
						null
				);
			}
		} catch (Exception e) {
			Log.d("devlistact","read DB with " + e.toString());
		}

		SharedPreferences settings = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// With no map rows setupMap is skipped, so the map buttons and listeners stay unwired,
		// although the handlers below are still created.
		if (cursor.moveToFirst()) {
			// More than 9000 devices widens the grid fourfold.
			if (cursor.getCount() > 9000) clusterLevel = 4;
			int cCnt = 50;
			// Without a saved toggle, clustering defaults to on from 50 devices: 49 rows give
			// false and 50 give true.
			clusterByZoom = settings.getBoolean("map_cluster_toggle", (!(cursor.getCount() < cCnt)));
			refresh();

			Log.d("devlistact","pre initmap");
			onStatusText("pre initmap");
			setupMap();
			Log.d("devlistact","post initmap");
			onStatusText("post initmap");


		} else {
			Log.d("devlistact","no record, no markers to show");
		}

		// Both handlers ignore msg.what and only start a new load task when none is running.
		// Messages that arrive during a load are dropped, not queued, and the mapHandler below
		// works the same way for LoadGroupsTask.
		yandexHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (devicesTask.getStatus() != AsyncTask.Status.RUNNING) {
					devicesTask = new DeviceLoadTask();
					devicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		};
		mapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (groupsTask.getStatus() != AsyncTask.Status.RUNNING) {
					groupsTask = new LoadGroupsTask();
					groupsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}

		};

	}

    // Tells the server not to show notification recordId again, as a GET through LoginTask, which
    // shows a wait dialog until the reply arrives. Offline it does nothing and shows no toast.
    public void notifyNoShow(long recordId) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String urlStr = serverUrl + "user/notify_noshow?";
            try {
                urlStr = urlStr + "api_key=" + this.apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            urlStr = urlStr + "&id=" + String.valueOf(recordId);
            Log.d("devlistact", "notify noshow id=" + String.valueOf(recordId));
            LoginTask loginTask = new LoginTask();
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlStr});
        }
    }

    // Closes all info windows, then removes device markers, cluster markers and device overlays,
    // keeping other overlays such as the scale bar and the events overlay. Matching is by exact
    // class, so subclasses of these would remain.
    public void clearOverlays() {
        InfoWindow.closeAllInfoWindowsOn(osmMapView);
        for (Overlay overlay : osmMapView.getOverlays()) {
            if (overlay.getClass() == DeviceMarker.class) {
                ((Marker) overlay).closeInfoWindow();
                osmMapView.getOverlays().remove(overlay);
            }
            if (overlay.getClass() == ClusterMarker.class) {
                ((Marker) overlay).closeInfoWindow();
                osmMapView.getOverlays().remove(overlay);
            }
            if (overlay.getClass() == DeviceOverlay.class) {
                osmMapView.getOverlays().remove(overlay);
            }
        }
    }

    // Decides whether startup loading proceeds. It continues when the device offset matches the
    // stored system offset and user_tz_changed is false, or when it matches the user's offset.
    // Otherwise a dialog offers to send the device offset to the server, and both answers lead
    // back here. check true skips the one-time profile prompt.
    public void checkTimezone(boolean check) {
        SharedPreferences sp = this.getSharedPreferences(getString(R.string.preference_file_key),
                this.MODE_PRIVATE);
        String userTz = sp.getString("user_tz", "+03:00");
        String sysTz = sp.getString("system_tz", "+03:00");
        boolean tzChanged = sp.getBoolean("user_tz_changed", true);
        TimeZone tz = TimeZone.getDefault();
        Calendar mCalendar = Calendar.getInstance(tz);
        long offsetInMillis = tz.getOffset(mCalendar.getTimeInMillis());
        // Offset text from the zone offset in ms: 10800000 gives +03:00, and -16200000 gives hours
        // 4 and minutes abs(-270 % 60) = 30, so -04:30.
        String offset = String.format("%02d:%02d",
                Math.abs(offsetInMillis / 3600000),
                Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        currentTz = offset;
        Log.d("TIMEZONE", offset + " " + userTz + " " + sysTz + " " + tzChanged);
        // The stored defaults are +03:00 and user_tz_changed true. On a fresh install a device at
        // +03:00 therefore passes through the user_tz match, and any other offset shows the
        // dialog.
        if (((offset.equals(sysTz)) && (!tzChanged)) ||
                (userTz.equals(offset))) {
            if (!check) {
                String user_profile_phone = sp.getString("user_profile_phone", "");
                String user_profile_email = sp.getString("user_profile_email", "");
                boolean need_to_check_profile = sp.getBoolean("need_to_check_profile", false);
                // The prompt appears once. need_to_check_profile is cleared before the dialog is
                // shown, and Later calls back with check true, which skips the prompt on the
                // second pass.
                if ((
                        user_profile_phone.equals("") ||
                                user_profile_email.equals("")
                ) && need_to_check_profile) {
                    sp.edit().putBoolean("need_to_check_profile", false).apply();
                    AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(getString(R.string.profile_not_full));
                    alertDialogBuilder.setNegativeButton(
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
                    alertDialogBuilder.setPositiveButton(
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
                        alertDialogBuilder.show();
                        // Returning here defers loading until the user answers. Later re-enters
                        // checkTimezone, and To profile leaves for ProfileActivity.
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            // Calendar.MONTH is zero-based and typeloadmonth defaults to 0. Types are reloaded on
            // first launch or when the month differs from the one LoadDeviceTypesTask stored:
            // stored 2 with current 3 reloads, stored 3 with current 3 does not.
            Calendar c = Calendar.getInstance();
            int month = c.get(Calendar.MONTH);
            int sharedmonth = sp.getInt("typeloadmonth", 0);

            boolean isFirstPage = getIntent().getBooleanExtra("fromMapFirstPage", false);

            if (firstLaunch || month != sharedmonth) {
                // fromMapFirstPage becomes reloadMap in LoadDeviceTypesTask.
                loadDeviceTypes(isFirstPage);
            } else {
                // Without a reload the updater starts directly, the same steps as continueLoading.
                dataUpdated = true;
                clustered = true;
                dataUpdater.startOnceRequest();
                dataUpdater.startMonitor();
            }
        } else {
            // Shown when the offsets do not match. Yes posts currentTz, and TimezoneUpdateTask
            // calls checkTimezone(false) when done. No stores the device offset as system_tz with
            // user_tz_changed false, so the re-entry passes the first test.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.tzneedtochange));
            //сохранить что значение уже показано
            SharedPreferences.Editor ed = sp.edit();
            builder.setPositiveButton(getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ConnectivityManager connMgr = (ConnectivityManager)
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                            if (networkInfo != null && networkInfo.isConnected()) {
                                String urlStr = serverUrl + "user/edit_tz?api_key=" + apiKey;
                                try {
                                    urlStr = urlStr + "&pwd=" +
                                            URLEncoder.encode(
                                                    password,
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
            builder.setNegativeButton(
                    getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ed.putBoolean("user_tz_changed", false);
                            ed.putString("system_tz", currentTz);
                            ed.commit();
                            checkTimezone(check);
                        }
                    });

            builder.show();
        }
    }

    // Asks the server to end this user's delegated access to a device. recordId goes in the URL
    // and also as the task's second argument, so DeleteDeviceTask can delete the local row when
    // the server answers 1001.
    public void optOutDelegatedMonitoring(long recordId) {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String deviceId = "";

        if (networkInfo != null && networkInfo.isConnected()) {
            String urlStr = serverUrl + "monitoring/delegated_optout?api_key=" + this.apiKey;
            deviceId = String.valueOf(recordId);
            try {
                urlStr = urlStr + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + deviceId;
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

    // Requests updates from the GPS and network providers when they are enabled, at most every 35
    // seconds and with no distance threshold. locationManager is set at the end of setupMap, and
    // onResume wraps this call in a try because the manager may still be null or location
    // permission may be lacking.
    public void startLocationUpdates() {
        Log.d("devlistact", "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000,
                    0, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000,
                    0, locationListener);
    }

    // Checks for null because onDestroy on tablets clears the manager.
    public void stopLocationUpdates() {
        Log.d("devlistact", "location updates stopped");
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    // POSTs with no body, so the parameters stay in the URL query. It returns OK for a 200 reply
    // whose code is 1001 or absent, otherwise that code; the HTTP status for non-200 responses;
    // and error.invalid url on an exception. TimezoneUpdateTask acts on the result.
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
                JsonReader jsonReader = new JsonReader(reader);

                jsonReader.beginObject();
                myResult = "OK";
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        myResult = jsonReader.nextString();
                        // code 1001 is reported as OK
                        if (myResult.equals("1001")) {
                            myResult = "OK";
                        }
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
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

    // Moves the camera so every map device with valid coordinates is visible. The box is gathered
    // from the map cursor only while a bound still holds its start value, so later calls reuse the
    // first box. Any exception, such as a closed cursor, is logged and the camera stays where it
    // is.
    public void zoomToFitDevices() {
        try {
            if (cursor == null || cursor.isClosed()) return;
            // If any of the four bounds still holds its start value, the whole cursor is scanned
            // again.
            if (lastLatitude == -Double.MAX_VALUE || maxLng == -Double.MAX_VALUE || minLat == Double.MAX_VALUE || minLng == Double.MAX_VALUE) {

                cursor.moveToFirst();

                onStatusText("allmap zoomspan start calculate");
                while (!cursor.isAfterLast()) {
                    String latitudeStr = cursor.getString(cursor.getColumnIndex("lat"));
                    String longitudeStr = cursor.getString(cursor.getColumnIndex("lng"));

                    // Rows whose lat or lng is null, exactly 0 or without a digit stay out of the
                    // box.
                    if ((latitudeStr != null && !latitudeStr.equals("0")
                            && latitudeStr.matches(".*\\d+.*")) &&
                            (longitudeStr != null && !longitudeStr.equals("0")
                                    && longitudeStr.matches(".*\\d+.*"))) {
                        double latitude = Double.valueOf(latitudeStr);
                        double longitude = Double.valueOf(longitudeStr);
                        lastLatitude = Math.max(latitude, lastLatitude);
                        minLat = Math.min(latitude, minLat);
                        maxLng = Math.max(longitude, maxLng);
                        minLng = Math.min(longitude, minLng);
                    }
                    cursor.moveToNext();
                }
                onStatusText("allmap zoomspan end calculate");
            }
            if (mapProvider.equals("yandex")) {
                // Yandex: fits the box in a two-second linear move, then zooms out one level in a
                // second move so markers on the edge are not at the border.
                mapView.getMapWindow().getMap()
                        .move(
                                mapView.getMapWindow().getMap()
                                        .cameraPosition(
                                                Geometry.fromBoundingBox(
                                                        new BoundingBox(
                                                                new Point(
                                                                        minLat,
                                                                        minLng
                                                                ), new Point(
                                                                lastLatitude,
                                                                maxLng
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

                // osmdroid's BoundingBox takes north, east, south and west, so the maximum
                // latitude and longitude come first.
                org.osmdroid.util.BoundingBox boundingBoxE6 = new org.osmdroid.util.BoundingBox(
                        lastLatitude,
                        maxLng,
                        minLat,
                        minLng
                );

                osmMapController
                        .setCenter(
                                new GeoPoint(
                                        (lastLatitude + minLat) / 2,
                                        (maxLng + minLng) / 2
                                )
                        );

                // Zooms to the box without animation, after centring on the box's midpoint.
                osmMapView.zoomToBoundingBox(
                        boundingBoxE6,
                        false
                );

                osmMapView.invalidate();
            }

        } catch (Exception e) {
            Log.d("devlistact", "error read DB: " + e.toString());
        }
    }

    // Stops monitoring, clears the session, resets first launch and opens the login screen,
    // finishing the activity through appContext. The list cursor is closed here, so nothing may
    // requery it afterwards.
    public void logout() {
        onStatusText("dev unlogin begin");
        if (dataUpdater != null) {
            dataUpdater.stopMonitor();
        }
        SessionHelper.clearSession();
        activeFlag = false;
        deviceListAdapter.getCursor().close();
        firstLaunch = true;
        onStatusText("dev unlogin write sharedpref");
        onStatusText("dev unlogin db erase");
        Intent intent = new Intent(NewSolteTixActivity.appContext, loginActivity.class);
        NewSolteTixActivity.appContext.startActivity(intent);
        ((Activity) NewSolteTixActivity.appContext).finish();
    }

    void refresh() {

    }

    // After the monthly reload of the device types: starts the data updater as checkTimezone does
    // when no reload is due.
    void continueLoading() {
        dataUpdater.startOnceRequest();
        dataUpdater.startMonitor();
    }

    // Writes the current time at the user's offset as the toolbar subtitle, in the pattern
    // dd.MM.yyyy HH:mm followed by the offset text. The zone is GMT plus the stored offset, for
    // example GMT+03:00. The clock thread triggers this every 15 seconds through clockHandler.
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
        getSupportActionBar().setSubtitle(date);
    }

    /// Настройка обработчиков карты: Яндекс или OSM.
    public void setupMap() { 
        
        // Wires the map listeners for the current provider, adds the OSM events overlay and
        // fetches the location manager. Resetting this flag lets the next onStart or deliver fit
        // the camera to the devices again.
        initialZoomDone = false;
    if ( mapProvider.equals("yandex") ) {
         
        // Fits the camera to the bounding box of the cluster's placemarks. After that move it
        // zooms out one level so the outer members are not at the edge. Returning true marks the
        // tap as handled.
        clusterTapListener = new ClusterTapListener() {
        	
            @Override
            public boolean onClusterTap(Cluster cluster) {
   				
            	double minlat = Double.MAX_VALUE, minlon = Double.MAX_VALUE;
            	double maxlat = -Double.MAX_VALUE, maxlon = -Double.MAX_VALUE;
   				
   				for ( PlacemarkMapObject screenPoint : cluster.getPlacemarks() ) {
   					
   					maxlat = Math.max( screenPoint.getGeometry().getLatitude(), maxlat );
                    minlat = Math.min( screenPoint.getGeometry().getLatitude(), minlat );
                    maxlon = Math.max( screenPoint.getGeometry().getLongitude(), maxlon );
                    minlon = Math.min( screenPoint.getGeometry().getLongitude(), minlon );
   				}

            	com.yandex.mapkit.geometry.Geometry newGeom = 
            			Geometry.fromBoundingBox(new BoundingBox( new Point(minlat, minlon), new Point(maxlat, maxlon) ) );
            	
            	com.yandex.mapkit.map.CameraPosition pos = mapView.getMapWindow().getMap().cameraPosition( newGeom );
            	
                mapView.getMapWindow().getMap().move(pos, new Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {
                	
					@Override
					public void onMoveFinished(boolean finished) {
						
						mapView.getMapWindow().getMap().move(new com.yandex.mapkit.map.CameraPosition( mapView.getMapWindow().getMap().
										getCameraPosition().getTarget(), // target
										mapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1, // zoom
										0, // azimuth
										0.0f), // tilt
								new Animation(Animation.Type.LINEAR, 2.0f), null );
						}
                      });
                

                return true;
            }
        };

        clusterListener = new ClusterListener() {
        // Кластеры (группы маркеров). Нарисуем иконку для группы, используя класс ClusterIcon
            @Override
            public void onClusterAdded(Cluster cluster) {
                // The icon shows the member count, so a cluster of twelve devices shows 12. The
                // tap listener is attached per cluster because clusters are rebuilt on every
                // clustering pass.
                cluster.getAppearance().setIcon(
                        new ClusterIcon(appContext, Integer.toString(cluster.getSize())));
                
              cluster.addClusterTapListener(clusterTapListener);
            }
        };

        // Balloon placemarks store the device sid as a Long, set by the device tap listener. A
        // placemark without it throws on the cast, which is only logged.
        balloonTapListener = new MapObjectTapListener() {
            public boolean onMapObjectTap(MapObject mapobject, Point point) {
            	
            	long sid;
				try {
					sid = (long)(Long)mapobject.getUserData();
					onBalloonTap(sid);
				} catch (Exception e) {
					Log.d("devlistact", "balloon tap exception: " + e.toString());
				}

                return true;
            }
        };

        // Shows an info balloon for the tapped device, whose user data must be a PlacemarkData.
        // The balloon collection is cleared first, so at most one balloon exists. A second tap on
        // the same device leaves it cleared, which toggles the balloon off.
        deviceTapListener = new MapObjectTapListener() {
            @Override
            public boolean onMapObjectTap(MapObject mapobject, Point point) {

            	PlacemarkData mdata;
    			
				try {
					mdata = (PlacemarkData)mapobject.getUserData();
				} catch (Exception e)
				{
					Log.d("devlistact", "tap ya marker with exc.: " + e.toString());

                    return true;
				}
                clusterCollection.clear();

                DeviceDatabase dbdev = new DeviceDatabase(appContext);
			            
        		// Indexes used below: 1 name, 2 _on, 3 off_30days, 4 timeoff, 5 gps, 6 ts, 7 v, 8
        		// group_type, 9 place, 10 lbs_radius. Changing the projection order changes what
        		// the balloon shows.
        		Cursor balloonCursor = dbHelper.database.query("newdevstats", new String[] { "sid", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "group_type", "place", "lbs_radius", }, "sid=" + String.valueOf(mdata.sid), null, null, null, null);
        		balloonCursor.moveToFirst();        		                    		

			    if ( balloonCursor.getCount() > 0) {

                    if (lastMarkerId != mdata.sid) {
                    	
                    	 lastMarkerId = mdata.sid;

                        PlacemarkMapObject mo = clusterCollection.addPlacemark(point);
                        mo.setZIndex(MapStyle.LABEL_Z_INDEX);
                        mo.setUserData(mdata.sid);
                        
                        View rootView = NewSolteTixActivity.this.
                            getLayoutInflater().inflate(ru.soltetix.gps_iot.R.layout.yakit_baloon_layout, null);

                        ((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_name)).setText(balloonCursor.getString(1));
                            
                    	// Status icon: _on 1 gives green; _on 0 gives red when off_30days is 1 and
                    	// yellow otherwise; any other _on value keeps the layout's default image.
                    	if ( balloonCursor.getString(2).equals("1") ) {
                            ((ImageView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_simg)).setImageResource(ru.soltetix.gps_iot.R.drawable.green32);

                        } else if ( balloonCursor.getString(2).equals("0") ) {
                            if  ( balloonCursor.getString(3).equals("1") ) {
                                ((ImageView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_simg)).setImageResource(ru.soltetix.gps_iot.R.drawable.red32);
                            }
                            else
                                ((ImageView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_simg)).setImageResource(ru.soltetix.gps_iot.R.drawable.yellow32);
                        }
                                                           
                        ((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_stext)).setText( balloonCursor.getString(4) );
                        
                        // The text starts with ts and the GPS line. Voltage goes in front unless
                        // it equals the nodata text, and an accuracy line is appended when
                        // lbs_radius is positive. A device with voltage data and radius 300 gets
                        // four lines: voltage, ts, GPS source and the 300 m error.
                        String text2 =  balloonCursor.getString(6) + "\n" + getString(ru.soltetix.gps_iot.R.string.nm_gpsfrom) + " " + balloonCursor.getString(5);

                        if ( !balloonCursor.getString(7).equals( getString(ru.soltetix.gps_iot.R.string.nodata) ) )
                            text2 = balloonCursor.getString(7) + "\n" + text2;
                        
                        if (Double.valueOf(balloonCursor.getString(10)) > 0)
                            text2 = text2 + "\n" + getString(ru.soltetix.gps_iot.R.string.koord_error) + " " + balloonCursor.getString(10) + getString(ru.soltetix.gps_iot.R.string.metr);
                        
                        ((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_text)).setText(text2);
                        
                        String placeName = balloonCursor.getString(9);
                        
                        if (placeName != null && !placeName.isEmpty() && !placeName.equals(getString(ru.soltetix.gps_iot.R.string.nodata))) {
                        	
                        	((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_place)).setText(placeName);
                        	((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
                        }
                        
                        String groupName = "";
                        
                        int isGroup = balloonCursor.getInt(8);

                        // Rows with group_type above 0 show the gname label, filled from the
                        // placemark data's group name.
                        if (isGroup > 0)
                        	groupName = getString(ru.soltetix.gps_iot.R.string.allmap_balloon_group_hint);
                   		
                        if (groupName != null && !groupName.isEmpty()) {
                        	
                        	((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_gname)).setText(mdata.groupName);
                        	rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_gname).setVisibility(View.VISIBLE);
                        }
                            
                        // The balloon view is centred horizontally on the point and anchored
                        // vertically at LABEL_ANCHOR_Y.
                        mo.setView( new ViewProvider(rootView) , new IconStyle().setAnchor( new PointF(0.5f, MapStyle.LABEL_ANCHOR_Y) ) );

                        mo.addTapListener(balloonTapListener); 
                        
                    }
                    else {
                    	lastMarkerId = 0;
                    }
                }
			    
				balloonCursor.close();
			    dbdev.close();

                return true;
            }
        };
  } // Яндекс карты
  else if ( mapProvider.equals("osm")) {
        	
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_zoomin)).setOnClickListener( new View.OnClickListener() {
		    public void onClick(View view) {
			    osmMapView.getController().zoomIn();
		   }
	    });     
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_zoomout)).setOnClickListener( new View.OnClickListener() {
		    public void onClick(View view) {
			    osmMapView.getController().zoomOut();
	       }
	    });
	    
	    // DelayedMapListener delivers an event only after 300 ms without new ones, so one drag
	    // produces one onScroll.
	    osmMapView.setMapListener(new DelayedMapListener(new MapListener() {
	        @Override
	        public boolean onScroll(ScrollEvent event) {

	        	osmMapView.invalidate();
	        	
	        	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
	        	
	            // A cell is one-fifth of the visible longitude span, the same as in
	            // LoadGroupsTask.onPreExecute, so five cells equal the visible width.
	            double tileSize = osmMapView.getProjection().getBoundingBox().getLongitudeSpan() / 5.0; // разделяем x, y на 5 частей
	            
	            GeoPoint center = (GeoPoint) osmMapView.getProjection().fromPixels(metrics.widthPixels / 2, metrics.heightPixels / 2);
	            
	            // A scroll always redraws and records the centre cell in lastCellX and
	            // lastCellY, which onZoom then compares against.
	            lastCellX  = (int)(center.getLongitude() / tileSize);
	            lastCellY  = (int)(center.getLatitude() / tileSize);
	            
	            // Code 9 means nothing to mapHandler; any message starts a reload.
	            mapHandler.sendEmptyMessage(9);
	            Log.d("devlistact", "osmmap zoom event");
	            return true;
	        }

	        @Override
	        public boolean onZoom(ZoomEvent event) {
	        	
	        	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

	            double tileSize = osmMapView.getProjection().getBoundingBox().getLongitudeSpan() / 5.0; // разделяем x, y на 5 частей

	            GeoPoint center = (GeoPoint) osmMapView.getProjection().fromPixels(metrics.widthPixels / 2, metrics.heightPixels / 2);
	            
	            int cellX  = (int)(center.getLongitude() / tileSize);
	            int cellY  = (int)(center.getLatitude() / tileSize);

	            // Moving fewer than five cells on both axes, which is less than a screen width,
	            // keeps the current markers. With lastCellX 96, cellX 100 returns early and cellX
	            // 101 reloads.
	            int room = 5;
	            
	            if ( ( cellX > lastCellX - room ) && ( cellX < lastCellX + room ) ) 
	            	if ( (cellY > lastCellY - room) && (cellY < lastCellY + room) )
	            	{
	    	            Log.d("devlistact", "osmmap scroll event");
	            		return true;
	            	}
	            
	            osmMapView.invalidate();

	            lastCellX = cellX;
	            lastCellY = cellY;
	            
	            mapHandler.sendEmptyMessage(9);
	            Log.d("devlistact", "osmmap scroll event");
	            
	            return true;
	        }
	    }, 300));
	    
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_mylocation)).setOnClickListener( new View.OnClickListener() {
		 @Override
	      public void onClick(View view) 
		  {
			  try
			  {
				// Taps during a camera animation are ignored.
				if ( !osmMapView.isAnimating() )
				{
					// With no own-position marker, the user gets a toast instead of a camera move. Any
					// exception also ends in the same toast.
					if ( myLocationMarker != null )
						osmMapController.animateTo( myLocationMarker.getPosition() );
					else
						Toast.makeText(appContext, getString(ru.soltetix.gps_iot.R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
				}

			  } catch ( Exception e ) {
				  
				  Toast.makeText(appContext, getString(ru.soltetix.gps_iot.R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
				  Log.d("devlistact","osm my position failed:" + e.toString());
			  }
	     }
	    });
	    
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_layers)).setOnClickListener( new View.OnClickListener() {
		 @Override
	      public void onClick(View view) 
		  {
			  if (!osmMapView.isAnimating())
			  {
				    // The toggle saves osmmap_sat_layer below, so createMap restores the same
				    // layer next time.
				    SharedPreferences defaultPreferences = appContext.getSharedPreferences(
							getString(ru.soltetix.gps_iot.R.string.preference_file_key), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = defaultPreferences.edit();
				 
				  	if ( !satelliteLayer){
			  
				  		((TextView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_copyright)).setText(getString(ru.soltetix.gps_iot.R.string.osm_copyright_lbl2));
				  		satelliteLayer = true;
		  
				  		String[] ArcGisRoadUrls = {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
		  
				  		osmMapView.setTileSource( new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", ArcGisRoadUrls) {
				  			@Override
				  			public String getTileURLString(long pMapTileIndex) {
				  				// ArcGIS tile order: zoom/y/x
				  				return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + ".png";
		            			}
		  
					  	});
					  	
					  
						((ImageButton)findViewById(ru.soltetix.gps_iot.R.id.osmmap_layers)).setImageResource(ru.soltetix.gps_iot.R.drawable.maplayers_pressed);

				    } else {
				    	satelliteLayer = false;
				    	((TextView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_copyright)).setText(getString(ru.soltetix.gps_iot.R.string.osm_copyright_lbl));
	            	
				    	// Leaving imagery restores the HD source when mapHdMode is set. Otherwise
				    	// languageIndex 0 selects MAPNIK and any other value selects DEFAULT_TILE_SOURCE.
				    	if (mapHdMode) {
				    		
				    		XYTileSource mOsmSource = new XYTileSource( "HD", 1, 18, 512, ".png", 
				    				new String[] {"https://osm.soltetix.ru/osm/", 	    		 
							  	    		 	 "https://a.osm.soltetix.ru/osm/", 	    		 
							  	    		 	 "https://b.osm.soltetix.ru/osm/", 	    		 
							  	    		 	 "https://c.osm.soltetix.ru/osm/"}, "\u00a9 OpenStreetMap contributors");
				    	
				    	osmMapView.setTileSource(mOsmSource);
				    	
				    	} else {
				    		
				    		if (languageIndex == 0)
				    			osmMapView.setTileSource(TileSourceFactory.MAPNIK);
				    		else
				    			osmMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
				    		
				    	}
					  
						((ImageButton)findViewById(ru.soltetix.gps_iot.R.id.osmmap_layers)).setImageResource(ru.soltetix.gps_iot.R.drawable.maplayers);

				    }
				  	
				  	editor.putBoolean("osmmap_sat_layer" ,satelliteLayer).apply();
			  }
	      }
	    });
		
		// Initial zoom level 13, used until the camera is fitted to the devices.
		osmMapController.setZoom(13);
	    
	  	// The scale bar is added disabled, offset by the size computed below.
	  	scaleBar = new ScaleBarOverlay( osmMapView );
	  	scaleBar.setEnabled(false);
	  	osmMapView.getOverlays().add(scaleBar);

	  	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

	  	// The icon size is in dp scaled by density. At density 2.0 it is 160 px on a tablet and 96
	  	// px otherwise.
	  	int size = (int) ((tabletLayout ? 80 : 48) * metrics.density);
	  	scaleBar.setScaleBarOffset(size,size);
	  	
	  	findViewById(ru.soltetix.gps_iot.R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		
	        	  Uri uriUrl = null;
	        	  
	        	  if ( satelliteLayer )
	        	   uriUrl = Uri.parse(getString(ru.soltetix.gps_iot.R.string.osm_copyright_link2));
	        	  else
	        	   uriUrl = Uri.parse(getString(ru.soltetix.gps_iot.R.string.osm_copyright_link));
	        	  
	        	  Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	        	  startActivity(launchBrowser);
	        	}
	        	});

    } // Осм карты

        if (mapProvider.equals("osm")) {
        
        final MapEventsReceiver mReceive = new MapEventsReceiver(){
			@Override
			public boolean singleTapConfirmedHelper(GeoPoint point) {
		        InfoWindow.closeAllInfoWindowsOn(osmMapView);
				return false;
			}

			@Override
			public boolean longPressHelper(GeoPoint point) {
				return false;
			}};
		
		// Inserted at index 0, so it is drawn under every other overlay. osmdroid hands events to
		// the topmost overlays first, so it sees a tap only after the markers decline it. Its
		// single-tap handler closes all bubbles and returns false so the tap is not consumed.
		MapEventsOverlay olEvents = new MapEventsOverlay(appContext, mReceive);    	
		osmMapView.getOverlays().add(0, olEvents);
        
        } // osm
        
        // startLocationUpdates and stopLocationUpdates use this; before setupMap runs the field is
        // null.
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

    }

    public void onStatusText(String statusText)
    {

    }

    // Shows a server notification with a checkbox. Ticking the box and pressing OK asks the server
    // not to show this notification id again. The builder is kept in the alertDialog field.
    public void showLoginNotification(String text, long id) {

        alertDialog = new AlertDialog.Builder(appContext);

        alertDialog.setCancelable(true);

        final View loginView = getLayoutInflater().inflate(ru.soltetix.gps_iot.R.layout.login_notification, null);

        ((TextView)loginView.findViewById(ru.soltetix.gps_iot.R.id.login_noteText)).setText( text + "\n\n" );

        ((CheckBox)loginView.findViewById(ru.soltetix.gps_iot.R.id.login_noteHide)).setChecked(false);

        alertDialog.setView(loginView);

        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                if (((CheckBox)loginView.findViewById(ru.soltetix.gps_iot.R.id.login_noteHide)).isChecked())
                    notifyNoShow(id);
                dialog.dismiss();
            }});

        alertDialog.show();
    }

    
    // Removes everything in mapObjects2, including the clusterized collection added by the
    // previous DeviceLoadTask, before the next one draws.
    public void clearOverlays2() {

    		mapObjects2.clear();
    }

    // Back moves up one group level and updates the title, the list, the persisted level and, on
    // tablets, the map. At the top level it opens the all-devices map when that is the phone start
    // page; otherwise it asks whether to log out.
    @Override
    public void onBackPressed() {
        SharedPreferences autfonPreferences = appContext.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Cursor cursor;
        if (structLevel>0) {
            Log.d("devlistact", "struct_level "+String.valueOf(structLevel)+" cur_parent_id "+String.valueOf(curParentId));
            // Leaving a first-level group goes straight to the root and resets the persisted
            // level, parent and name. The logout icon comes back only when the list is the start
            // page.
            if (structLevel-1==0) {
                if (autfonPreferences.getInt("firstpage", 0) == 0) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
                }
                toolbar.setTitle(getString(R.string.newmain_activity_title));
                listSelection = "parent_id=0";
                SharedPreferences.Editor editor =
                        appContext.getSharedPreferences(getString(R.string.preference_file_key),
                                Context.MODE_PRIVATE).edit();
                editor.putInt("struct_level", 0);
                editor.putInt("cur_parent_id", 0);
                editor.putString("cur_group_name", "");
                editor.commit();
                curParentId = 0;
            } else {
                // Deeper levels look up the current group's row to find its parent_id, then the
                // parent's row for the title. If the current group's row is not found,
                // listSelection, curParentId and the saved preferences keep their values while
                // structLevel still drops below.
                String[] projection = {"sid","name","group_type","parent_id"};
                String selection = "sid = "+curParentId;
                cursor = dbHelper.database.query("newdevstats",
                        projection, selection, null, null, null, null);
                if (cursor.moveToFirst()) {
                    curParentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
                    listSelection = "parent_id=" + String.valueOf(curParentId);
                    if (curParentId>0) {
                        selection = "sid = "+curParentId;
                        Cursor parentCursor = dbHelper.database.query("newdevstats",
                                projection, selection, null, null, null, null);
                        if (parentCursor.moveToFirst()) {
                            curGroupName = parentCursor.getString(parentCursor.getColumnIndex("name"));
                            toolbar.setTitle(curGroupName);
                        }
                        parentCursor.close();
                    } else {
                        toolbar.setTitle(getString(R.string.newmain_activity_title));
                        Log.d("devlistact","set parent=0");
                    }
                    SharedPreferences.Editor editor =
                            appContext.getSharedPreferences(getString(R.string.preference_file_key),
                                    Context.MODE_PRIVATE).edit();
                    editor.putInt("struct_level", structLevel-1);
                    editor.putInt("cur_parent_id", curParentId);
                    editor.putString("cur_group_name", curGroupName);
                    editor.commit();
                }
                cursor.close();
            }
            // listSelection is a raw selection such as "parent_id=12". Groups sort first (group_type
            // DESC), then the sort column, then pos.
            cursor = dbHelper.database.query("newdevstats",
                    deviceColumns, listSelection, null, null, null,
                    "group_type DESC,"+sortColumn+",pos");
            deviceListAdapter.changeCursor(cursor);
            // The level drops only after the list query above. At that point listSelection already
            // holds the parent filter for the level being entered.
            structLevel = structLevel-1;
            // On tablets the map cursor is rebuilt for the new parent, and message 2 makes the
            // matching handler redraw.
            if (tabletLayout) {
                String parent_id_string = String.valueOf(curParentId);
                // The trailing ")" closes the "(parent_id=" group opened in the selection below,
                // so the text from buildParentIdFilter sits inside that parenthesis. Change both together
                // or the SQL will not parse.
                String sw = parent_id_string + buildParentIdFilter(curParentId)+")";
                try {
                    if (mapProvider.equals("yandex")) {
                        this.cursor = dbHelper.database.query("newdevstats",
                                new String[]{"lat", "lng", "_id", "sid",
                                        "lbs_radius","azimuth","v_state","name",
                                        "icon_type","icon_color","group_type"},
                                "(group_type=0 OR group_type=2"
                                        + ") AND (parent_id=" + sw,
                                null, null, null, null);
                    } else {
                        this.cursor = dbHelper.database.query("newdevstats",
                                new String[]{"lat", "lng", "_id", "sid",
                                        "lbs_radius","azimuth","v_state","name",
                                        "_on", "off_30days", "timeoff", "gps", "ts",
                                        "v","icon_type","icon_color","group_type","place"},
                                "(group_type=0 OR group_type=2"
                                        + ") AND (parent_id=" + sw,
                                null, null, null, null);
                    }
                } catch (Exception e) {
                    Log.d("devlistact","read DB with "+e.toString());
                }
                refresh();
                if (mapProvider.equals("yandex")) {
                    yandexHandler.sendEmptyMessage(2);
                } else {
                    if (mapProvider.equals("osm")) {
                        mapHandler.sendEmptyMessage(2);
                    }
                }
            }
            Log.d("devlistact", "after struct_level "+String.valueOf(structLevel)+" cur_parent_id "+String.valueOf(curParentId));
        } else {
            // A firstpage other than 0 means the map is the start screen, so on a phone layout
            // back returns to the map instead of offering logout.
            if ((autfonPreferences.getInt("firstpage",0)!=0) &&
                    ((!isTablet(appContext)) ||
                            (!autfonPreferences.getBoolean("show_as_tablet", isTablet(appContext))))) {
                    openAllMap();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewSolteTixActivity.this,
                        R.style.AlertDialogTheme);
                builder.setCancelable(true);
                builder.setTitle(appContext.getString(R.string.newmain_exitdialog_text));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK logs the user out rather than only closing the screen.
                        logout();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    // Dispatches the long-press menu by item id. Each branch re-reads the row by the adapter id,
    // which comes from the _id column, and returns true; the paste item falls through to the
    // superclass.
    @SuppressLint("ResourceType")
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Cursor cursor;
        // Delete has three paths. A device the user owns (owner 1) is deleted after confirmation
        // unless device_limit_edit is 1. A delegated device instead offers to end the delegation.
        // A group is removed by its sid.
        if ( aItem.getItemId()== deleteMenuId ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            final String[] projection = {"name","imei","owner","device_limit_edit","group_type","sid"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                final String deviceName = cursor.getString(cursor.getColumnIndex("name"));
                final long id = cursor.getLong(cursor.getColumnIndex("sid"));
                AlertDialog.Builder builder;
                if (cursor.getInt(cursor.getColumnIndex("group_type")) == 0 ) {
                    final String IMEI = cursor.getString(cursor.getColumnIndex("imei"));
                    int owner = cursor.getInt(cursor.getColumnIndex("owner"));
                    // device_limit_edit is read as an int and compared as text, so only the value
                    // 1 blocks deletion.
                    boolean isRestricted = String.valueOf(cursor.getInt(cursor.getColumnIndex("device_limit_edit"))).equals("1");
                    if (owner == 1) {
                        if (isRestricted) {
                            Toast.makeText(appContext, getString(R.string.delete_restricted), Toast.LENGTH_LONG).show();
                        } else {
                            builder = new AlertDialog.Builder(NewSolteTixActivity.this,
                                    R.style.AlertDialogTheme);
                            builder.setCancelable(true);
                            builder.setMessage(appContext.getString(R.string.newmain_deletedev) + " \"" +
                                    deviceName + "\" " + appContext.getString(R.string.with) + " IMEI " + IMEI + ". " +
                                    appContext.getString(R.string.newmain_deldevplus));
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteDevice(info.id);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        builder = new AlertDialog.Builder(NewSolteTixActivity.appContext,R.style.AlertDialogTheme);
                        builder.setCancelable(true);
                        // The message is assembled from spans so that the device name, the IMEI
                        // and the final line are bold.
                        SpannableString s1 = new SpannableString(getString(R.string.deleg_sec2_delstr_p1a));
                        SpannableString s2 = new SpannableString(" "+deviceName);
                        s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s2.length(), 0);
                        SpannableString s3 = new SpannableString(", "+getString(R.string.deleg_sec2_delstr_p2)+" ");
                        SpannableString s4 = new SpannableString(IMEI);
                        s4.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s4.length(), 0);
                        SpannableString s5 = new SpannableString( "?\n");
                        SpannableString s6 = new SpannableString(getString(R.string.deleg_sec2_delstr_p4a));
                        s6.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s6.length(), 0);
                        SpannableStringBuilder ssb = new SpannableStringBuilder(s1);
                        ssb.append(s2);
                        ssb.append(s3);
                        ssb.append(s4);
                        ssb.append(s5);
                        ssb.append(s6);
                        builder.setMessage(ssb);

                        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("devlistact","start refuse to delegate:"+deviceName);
                                optOutDelegatedMonitoring(info.id);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {
                    builder = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
                    builder.setCancelable(true);
                    SpannableString str = new SpannableString(appContext.getString(R.string.newmain_delgroup) + " \"" + deviceName + "\"?");
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), 0);
                    builder.setMessage(str);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Groups are removed by sid, which removeGroup also uses for the local
                            // deletion.
                            removeGroup(String.valueOf(id));
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }
            cursor.close();
            return true;
        }
        if ( aItem.getItemId()== editMenuId ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            Intent intent = new Intent(appContext, NewEditDeviceActivity.class);
            final String[] projection = {"sid","group_type"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Groups (group_type above 0) open the group editor and devices open the device
                // editor; both receive the sid.
                if (cursor.getInt(cursor.getColumnIndex("group_type")) > 0 ) {
                    Intent groupIntent = new Intent(appContext, AddGroupActivity.class);
                    groupIntent.putExtra("sid",cursor.getLong(cursor.getColumnIndex("sid")));
                    startActivity(groupIntent);
                } else {
                    intent.putExtra("sid",cursor.getLong(cursor.getColumnIndex("sid")));
                    startActivity(intent);
                }
            }
            cursor.close();
            return true;
        }
        if ( aItem.getItemId()== delegateMenuId ) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            Intent intent = new Intent(appContext, DelegateActivity.class);
            final String[] projection = {"name","imei","phone","device_limit_edit","owner"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                // The delegation screen receives the row _id together with the device fields read
                // here.
                intent.putExtra("dle",cursor.getString(cursor.getColumnIndex("device_limit_edit")));
                intent.putExtra("_id",info.id);
                intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                intent.putExtra("phone",cursor.getString(cursor.getColumnIndex("phone")));
                intent.putExtra("owner",cursor.getInt(cursor.getColumnIndex("owner")));
                startActivity(intent);
            }
            cursor.close();
            return true;
        }
        if ( aItem.getItemId()== MAP_MODE_OSM_THREE ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            Intent intent = new Intent(appContext, FriendLinks.class);
            final String[] projection = {"name", "sid"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                intent.putExtra("devname",cursor.getString(cursor.getColumnIndex("name")));
                // sid is read as an int and widened to long for the extra.
                intent.putExtra("devsid",(long)cursor.getInt(cursor.getColumnIndex("sid")));
                startActivity(intent);
            }
            cursor.close();
            return true;
        }

        // Paste puts plain-text clipboard content into the search box. Empty text and clips
        // without a plain-text type are ignored.
        if (aItem.getItemId() == pasteMenuId) {
            SearchView qView = (SearchView)findViewById(R.id.eSearch2);
            if (qView != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip.getDescription().hasMimeType("text/plain")) {
                        String str = clip.getItemAt(0).coerceToText(this).toString();
                        if (!TextUtils.isEmpty(str)) {
                            qView.setQuery(str, false);
                        }
                    }
                }
            }
        }
        return super.onContextItemSelected(aItem);
    }

    // Restores state from preferences, builds the tablet or phone layout, sets up the list with
    // its search and navigation, and creates the handlers. It then hands control to checkTimezone,
    // which starts the type load or the data updater. When the phone start page is the map, it
    // leaves for openAllMap before any of the list is built.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onStatusText("dev oncreate begin");

        // On API 35 and above, each insets pass adds a black view as tall as the status bar to the
        // content root.
        if (Build.VERSION.SDK_INT >= 35) {
            View rootView = findViewById(android.R.id.content);

            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());

                    View statusBarBackgroundView = new View(getWindow().getContext());
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarInsets.top);
                    statusBarBackgroundView.setLayoutParams(layoutParams);
                    statusBarBackgroundView.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(statusBarBackgroundView);
                    return insets;
                }
            });
        }

        // Must be set before LocaleIndexHelper and isTablet below, which are given
        // appContext.
        appContext = this;
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // read api_key, pwd from preferences
        apiKey = sharedPref.getString("api_key", "");
        password = sharedPref.getString("user_pwd", "");
        // firstLaunch defaults to true when ftload_fl was never written.
        firstLaunch = sharedPref.getBoolean("ftload_fl", true);
        dataUpdater = DataUpdater.getInstance(AppExecutors.getInstance(), getApplicationContext(), this);
        mapHdMode = sharedPref.getBoolean("map_hd_mode", false);

        serverUrl = sharedPref.getString("server", getString(R.string.newhost));
        serverPath = serverUrl.replace("/v1/", "/v1.3/");
        // initial map bounds
        lastLatitude = maxLng = -Double.MAX_VALUE;
        minLat =minLng = Double.MAX_VALUE;
        // init a new localized resources
        Resources res = getResources();
        Configuration cc = res.getConfiguration();
        // The locale is the entry of locale_list at the stored language index, or at the index
        // LocaleIndexHelper gives for the current language. Resources are updated before the
        // strings below are read, so later getString calls use it.
        cc.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", (new LocaleIndexHelper(appContext)).localeIndex(cc.locale.getLanguage()))]);
        res.updateConfiguration(cc, res.getDisplayMetrics());
        // languageIndex uses its own default from the locale just set: 0 for Russian and 1
        // otherwise.
        languageIndex = sharedPref.getInt("language", (cc.locale.getLanguage().equals("ru")? 0 : 1));
        // A Russian UI defaults to default_map_source and other languages to alt_map_source; a
        // stored map_source takes precedence.
        if (res.getConfiguration().locale.getLanguage().equals("ru"))
            mapProvider = sharedPref.getString("map_source", getString(R.string.default_map_source));
        else
            mapProvider = sharedPref.getString("map_source", getString(R.string.alt_map_source));


        satelliteLayer = sharedPref.getBoolean("osmmap_sat_layer", false);
        curGroupName = sharedPref.getString("cur_group_name", getString(R.string.nma_title));
        curParentId = sharedPref.getInt("cur_parent_id", 0);
        structLevel = sharedPref.getInt("struct_level", 0);
        menuTitles = getResources().getStringArray(R.array.mainlist_sort_lbls);
        menuItems = getResources().getStringArray(R.array.mainlist_sort_values);

        lastNotificationId = SessionHelper.getLastNotificationId();
        // show_as_tablet lets the user turn the tablet layout off; it defaults to the isTablet
        // resource value.
        boolean showAsTabletDefault = isTablet(appContext) ? true : false;
        boolean showAsTablet = sharedPref.getBoolean("show_as_tablet", showAsTabletDefault);

        Intent i = getIntent();
        boolean fromMapFirstPage = i.getBooleanExtra("fromMapFirstPage", false);

        if (isTablet(appContext) && showAsTablet) {
            onStatusText("is tablet");
            // tabletLayout is true only on this tablet path. Later it decides whether group navigation
            // refreshes the map and whether the map is built at startup.
            tabletLayout = true;
            // MapKit is initialised before the layout containing the map view is inflated.
            if (mapProvider.equals("yandex"))
                MapKitFactory.initialize(this);
            setContentView(R.layout.tablet_main_layout);
            if (mapProvider.equals("yandex")) {
                getLayoutInflater().inflate(R.layout.map_stub_ya, (LinearLayout) findViewById(R.id.main_map_pane_target));
            } else { // osm
                View osmStub = getLayoutInflater().inflate(R.layout.map_stub_osm, null);
                ((LinearLayout) findViewById(R.id.main_map_pane_target)).addView(osmStub);
                // The thread policy permits all operations on the main thread, and osmdroid's
                // configuration is loaded and given a user agent before its map view is used.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                Context ctx = getApplicationContext();
                org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
                org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix.gps_iot");
            }
            onStatusText("start calculation screen size");
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // The list pane takes a third of the width in landscape and width / 2.5 in portrait. A
            // 1920 px wide landscape screen gives 640 px; a 1200 px wide portrait screen gives 480
            // px.
            int leftPaneWidth = metrics.widthPixels / 3;
            // portrait orientation
            if (metrics.heightPixels > metrics.widthPixels) {
                leftPaneWidth = (int)(metrics.widthPixels/2.5);
                Log.d("devlistact", "orientation portrait");
                onStatusText("orientation portrait");
            }
            android.view.ViewGroup.LayoutParams lp = ((LinearLayout) findViewById(R.id.main_list_pane)).getLayoutParams();
            ((SlidingPaneLayout.LayoutParams)lp).width = leftPaneWidth;
            ((LinearLayout) findViewById(R.id.main_list_pane)).setLayoutParams(lp);

            slidingPane = (NoSlidingPaneLayout) findViewById(R.id.tablet_main_lay);

            // With the pane open, the map pane takes the remaining width plus 10 px; with it
            // closed, the full width plus 10.
            if (sharedPref.getBoolean("open_main_pane", true)) {
                slidingPane.openPane();
                android.view.ViewGroup.LayoutParams lp1 =
                        (SlidingPaneLayout.LayoutParams)((LinearLayout) findViewById(R.id.main_map_pane)).
                                getLayoutParams();
                ((SlidingPaneLayout.LayoutParams)lp1).
                        width = metrics.widthPixels - leftPaneWidth + 10;
                ((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(lp1);
            } else {
                ((ImageView)findViewById(R.id.slide_ruchka_img)).
                        setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                android.view.ViewGroup.LayoutParams lp1=
                        (SlidingPaneLayout.LayoutParams)((LinearLayout) findViewById(R.id.main_map_pane)).
                                getLayoutParams();
                ((SlidingPaneLayout.LayoutParams)lp1).
                        width = metrics.widthPixels + 10;
                ((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(lp1);
            }
            slidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

            findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidingPane.isOpen()) {
                        slidingPane.closePane();
                        ((ImageView)findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                    } else {
                        slidingPane.openPane();
                        ((ImageView)findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
                    }
                }
            });
            final int localLeftWidth = leftPaneWidth;
            // During a slide the map width shrinks with the offset v, which runs from 0 to 1.
            // Width 1920, list 640 and v 0.5 give 1920 - 320 + 10 = 1610 px.
            slidingPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                @Override
                public void onPanelOpened(View view) {
                    android.view.ViewGroup.LayoutParams lp = ((LinearLayout)findViewById(R.id.main_map_pane)).getLayoutParams();
                    ((SlidingPaneLayout.LayoutParams)lp).width = metrics.widthPixels - localLeftWidth + 10;
                    ((LinearLayout)findViewById(R.id.main_map_pane)).setLayoutParams(lp);
                }
                @Override
                public void onPanelClosed(View view) {
                    android.view.ViewGroup.LayoutParams lp = ((LinearLayout)findViewById(R.id.main_map_pane)).getLayoutParams();
                    ((SlidingPaneLayout.LayoutParams)lp).width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout)findViewById(R.id.main_map_pane)).setLayoutParams(lp);
                }
                @Override
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    android.view.ViewGroup.LayoutParams lp = ((LinearLayout)findViewById(R.id.main_map_pane)).getLayoutParams();
                    ((SlidingPaneLayout.LayoutParams)lp).width = metrics.widthPixels - (int)(v * localLeftWidth) + 10;
                    ((LinearLayout)findViewById(R.id.main_map_pane)).setLayoutParams(lp);
                }
            });
        } else {
            // On the phone path, start page 1 means the map, so openAllMap takes over and the rest
            // of onCreate is skipped. fromMapFirstPage means the map sent the user here, so the
            // list is shown.
            if (!fromMapFirstPage) {
                int firstScreen = sharedPref.getInt("firstpage", 0);
                switch (firstScreen) {
                    case 0: // 0 - main list, 1 - map
                        setContentView(R.layout.newmain);
                        break;
                    case 1:
                        openAllMap();
                        return;
                }
            }
            setContentView(R.layout.newmain);
            onStatusText("is phone. ususal startup");
        }
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The home icon matches what back will do: previous inside a group or when the map is the
        // phone start page, logout otherwise.
        if (structLevel > 0) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
        }
        else {
            if (sharedPref.getInt("firstpage", 0) != 0 && (!isTablet(appContext) || !showAsTablet))
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
            else
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.newmain_activity_title));
        onStatusText("dev read sharedpref for api key, pwd and ftl_flag");

        String filterStr = sharedPref.getString("filter", "");
        String appVer = sharedPref.getString("app_ver", "");
        PackageInfo pInfo;
        String newAppVer = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            newAppVer = pInfo.versionName;
        } catch (Exception e) {
            Log.d("devlistact", "couldn't get new_app_ver");
        }
        // A change of app version forces first-launch handling again, so types and data are loaded
        // afresh.
        if (!appVer.equals(newAppVer)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("ftload_fl", true);
            editor.putString("app_ver", newAppVer);
            editor.commit();
            firstLaunch = true;
            Log.d("devlistact", "new app version:" + newAppVer);
        }

        // init ui elements
        devices = new ArrayList<>();
        deviceTypes = new ArrayList<>();
        deviceListView = (ListView) findViewById(R.id.new_devices);

        // listSelection is the WHERE fragment that selects the current group's children. At top level
        // it is parent_id=0.
        if (structLevel > 0) {
            listSelection = "parent_id=" + String.valueOf(curParentId);
            toolbar.setTitle(curGroupName);
        }
        else {
            toolbar.setTitle(getString(R.string.newmain_activity_title));
            listSelection = "parent_id=0";
        }

        // Receives the clock thread's messages on the UI thread.
        clockHandler = new Handler () {
            @Override
            public void handleMessage(android.os.Message msg) {
                updateClockLabel();
            }
        };
        // The subtitle is set once here; updateClockLabel repeats the same formatting every 15 s.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + sharedPref.getString("user_tz", "+03:00")));
        String ut = sharedPref.getString("user_tz", "+03:00");
        toolbar.setSubtitle(sdf.format(new java.util.Date()) + ut);

        dbHelper = new DeviceDatabase(this);
        sortColumn = sharedPref.getString("main_list_sort", "pos");
        Cursor cursor;
        // A saved filter replaces the group view. The list then shows devices at any level whose
        // name, IMEI or phone contains the text, with name and phone matched case-insensitively.
        // Groups come first in the order, then sortColumn, then pos.
        if (!filterStr.equals("")) {
            cursor = dbHelper.database.query("newdevstats", deviceColumns,
                    "group_type=0 AND " +
                            "(name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)", new String[]{"%" + filterStr + "%", "%" + filterStr + "%", "%" + filterStr + "%"}, null, null,
                    "group_type DESC," + sortColumn + ",pos");
        }
        else
            cursor = dbHelper.database.query("newdevstats", deviceColumns,
                    listSelection, null, null, null,
                    "group_type DESC,"+sortColumn+",pos");

        deviceListAdapter = new DeviceListAdapter(this, cursor);

        // With no saved toggle, clustering defaults to on from 50 list rows.
        clustered = sharedPref.getBoolean("map_cluster_toggle", cursor.getCount() >= 50);

        // Обработка строки фильтра по имени
        SearchView searchView = (SearchView) findViewById(R.id.eSearch2);
        searchView.setQuery(sharedPref.getString("filter", ""), false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.main_search_hint));
        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.main_search_fg));
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // The close button clears both the box and the saved filter.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("devlistact", "main filter save=");
                searchView.setQuery("", false);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("filter", "");
                editor.commit();
                searchView.clearFocus();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            // Requeries the list on each edit. Non-empty text searches devices at all levels with
            // three LIKE arguments, and empty text returns to the current level's listSelection.
            // Typed text is saved only on submit.
            @Override
            public boolean onQueryTextChange(String query)
            {
                String filterWhere;
                if (!query.equals("")) {
                    filterWhere = "group_type=0 AND " +
                            "(name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)";
                } else {
                    filterWhere = listSelection;
                }
                String sql;
                String deviceColumnsStr = "";
                int leni = deviceColumns.length;
                for(int i=0; i < leni; i++) {
                    deviceColumnsStr = deviceColumnsStr + deviceColumns[i] + ",";
                }
                sql = "SELECT " + deviceColumnsStr.substring(0, deviceColumnsStr.length()-1) + " FROM newdevstats WHERE " + filterWhere +
                        " ORDER BY group_type DESC," + sortColumn + ",pos";
                try {
                    // Bind arguments are passed only when the SQL contains a question mark, which
                    // only the search WHERE does.
                    if (sql.contains("?")) {
                        Cursor cursor = dbHelper.database.rawQuery(sql, new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"});
                        deviceListAdapter.changeCursor(cursor);
                    } else {
                        Cursor cursor = dbHelper.database.rawQuery(sql, null);
                        deviceListAdapter.changeCursor(cursor);
                    }
                    Log.d("devlistact", "main filter=" + query );
                    query.equals("");
                } catch (Exception e) {
                    Log.d("devlistact", "query with exc.: " + e.getMessage());
                }
                // Returning false keeps the default SearchView behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("devlistact", "main filter save=" + s);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("filter", s);
                editor.commit();
                searchView.clearFocus();
                return false;
            }
        });
        // Closing the view clears the saved filter and leaves the current list cursor as it is.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.d("devlistact", "main filter save=");
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("filter", "");
                editor.commit();
                return true;
            }
        });

        // setup sort popup menu
        findViewById(R.id.main_header_sortselect).setOnClickListener(new SortMenuClickListener(this, sharedPref, searchView));
        deviceListView.setAdapter(deviceListAdapter);
        onStatusText("dev setup list query and list adapter");

        // A group row descends into that group: level, parent, name and title change and are
        // saved, and the list is requeried; on tablets the map cursor is also rebuilt and redrawn.
        // A device row opens its details.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("devlistact", "loadtimer = false");
                // If there its a group than go into this group
                String[] grpFields = {"sid", "name", "group_type"};
                Cursor cursorInner = dbHelper.database.query("newdevstats", grpFields,
                        "_id = " + String.valueOf(id), null, null, null, null);
                if (cursorInner.moveToFirst()) {
                    if (cursorInner.getInt(cursorInner.getColumnIndex("group_type")) > 0) {
                        curGroupName = cursorInner.getString(cursorInner.getColumnIndex("name"));
                        structLevel++;
                        curParentId = cursorInner.getInt(cursorInner.getColumnIndex("sid"));
                        listSelection = "parent_id=" + String.valueOf(curParentId);
                        toolbar.setTitle(curGroupName);
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
                        // store the current level
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("struct_level", structLevel);
                        editor.putInt("cur_parent_id", curParentId);
                        editor.putString("cur_group_name", curGroupName);
                        editor.commit();
                        Cursor levelCursor = dbHelper.database.query("newdevstats", deviceColumns,
                                listSelection , null, null, null,
                                "group_type DESC," + sortColumn + ",pos");
                        deviceListAdapter.changeCursor(levelCursor);
                        if (tabletLayout) {
                            String str = String.valueOf(curParentId);
                            str += buildParentIdFilter(curParentId) + ")";
                            try {
                                if (mapProvider.equals("yandex")) {
                                    NewSolteTixActivity.this.cursor = dbHelper.database.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"},
                                            "(group_type=0 OR group_type=2) AND " + "(parent_id=" + str, null, null, null, null);
                                } else {
                                    NewSolteTixActivity.this.cursor = dbHelper.database.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"},
                                            "(group_type=0 OR group_type=2) AND " + "(parent_id=" + str,
                                            null, null, null, null);
                                }
                            } catch (Exception e) {
                                Log.d("devlistact", "read DB with " + e.toString());
                            }
                            refresh();
                            // when switch to one level below - redraw icons
                            if (mapProvider.equals("yandex"))
                                yandexHandler.sendEmptyMessage(2);
                            else if (mapProvider.equals("osm"))
                                mapHandler.sendEmptyMessage(2);
                        }
                    }
                    else {
                        // For a device the level is raised in memory only, then the details screen
                        // opens.
                        structLevel++;
                        openDeviceDetails(id);
                    }
                }
                cursorInner.close();
            }
        });
        // The gesture detector only watches for a fast downward fling, and the touch listener
        // passes every event on by returning false.
        gestureDetector = new GestureDetectorCompat(this, new FlingGestureListener());
        deviceListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Return false here so that the OnItemClick callback is still available
                return false;
            }
        });

        registerForContextMenu(deviceListView);
        activeFlag = true;
        // Message 7 from a downward fling requests an update while the activity is active;
        // isActive is cleared each time.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (activeFlag) {
                    isActive = false;
                    requestDataUpdate();
                }
            }
        };
        // Requeries the list and dismisses the current progress dialog. ServerUpdateTask sends
        // message 11 here after a group is removed.
        handler = new Handler() {
            @Override
            @SuppressWarnings("deprecation")
            public void handleMessage(android.os.Message msg) {
                if (deviceListAdapter != null && deviceListAdapter.getCursor() != null)
                    deviceListAdapter.getCursor().requery();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };

        // On first launch the map waits for deliver, which creates it once the first data has
        // arrived.
        if (tabletLayout && !firstLaunch) {
            createMap();
        }
        try {
            // Restores the visibility of the not-ready panel that onDestroy saved.
            int linkVisibility = sharedPref.getInt("loadingplatestate",View.GONE);
            findViewById(R.id.newmain_download_notready_lay).setVisibility(linkVisibility);
        } catch(Exception exc) {}
        // The timezone check is the last step and decides whether loading starts now or after a
        // dialog.
        checkTimezone(false);
    }

    // Treats a fast downward vertical fling as a refresh request.
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d ("devlistact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Vertical speed must exceed horizontal and velocityY must be above 5000, which is
            // downward. (100, 6000) triggers; (7000, 6000) and (0, -6000) do not.
            if (Math.abs(velocityX) < Math.abs(velocityY) && velocityY > 5000) {
                uiHandler.sendEmptyMessage(7);
            }
            return true;
        }
    }

    // Builds the long-press menu. A row with id -1 gets only Paste. Other rows get Edit unless
    // delegate-limited, friend links and possibly Delegate when they are devices, and always
    // Delete.
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info.id == -1) {
            menu.add(0, pasteMenuId, 0, getString(android.R.string.paste));
            return;
        }
        final String[] columnlist = { "owner", "group_type", "device_delegate_limited",
                "device_limit_edit" };
        String wherestring =
                android.provider.BaseColumns._ID + "=" + String.valueOf(info.id);
        Cursor cur = dbHelper.database.query("newdevstats", columnlist, wherestring,
                null, null, null, null);
        if (cur.moveToFirst()) {
            if (cur.getInt(cur.getColumnIndex("device_delegate_limited")) == 0) {
                menu.add(0, editMenuId, 0, getString(R.string.newmain_editdev));
            }
            if (cur.getInt(cur.getColumnIndex("group_type")) <= 0) {
                menu.add(0, MAP_MODE_OSM_THREE, 0, getString(R.string.fl_title));
                // Owners can always delegate; others only when both device_delegate_limited and
                // device_limit_edit are 0.
                if (cur.getInt(cur.getColumnIndex("owner")) == 1) {
                    menu.add(0, delegateMenuId, 0, getString(R.string.newmain_delegatedev));
                } else {
                    if (cur.getInt(cur.getColumnIndex("device_delegate_limited")) == 0 &&
                            cur.getInt(cur.getColumnIndex("device_limit_edit")) == 0) {
                        menu.add(0, delegateMenuId, 0,
                                getString(R.string.newmain_delegatedev));
                    }
                }
            }
        }
        cur.close();
        menu.add(0, deleteMenuId, 0, getString(R.string.delete));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // tabletLayout selects the tablet menu, which matches the layout that carries the map pane.
        if (tabletLayout) {
            inflater.inflate(R.menu.newmain_menu_tablet, menu);
        } else {
            inflater.inflate(R.menu.newmain_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Closes the list cursor and the database, clears the static flags and saves UI state:
    // open_main_pane on tablets and the not-ready panel's visibility. firstLaunch is set to false
    // here without being persisted.
    @Override
    public void onDestroy() {
        Log.d("devlistact", "destroy dev");
        if (deviceListAdapter != null) deviceListAdapter.getCursor().close();
        if (dbHelper != null) dbHelper.close();
        firstLaunch = false;
        activeFlag = false;
        if (progressDialog != null) progressDialog.dismiss();
        onStatusText("dev ondestroy");
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (tabletLayout) {
            Log.d("devlistact", "is open " + String.valueOf(slidingPane.isOpen()));
            prefsEditor.putBoolean("open_main_pane", slidingPane.isOpen());
            prefsEditor.commit();
            if (cursor != null && !cursor.isClosed()) cursor.close();
            isSyncing = false;
            locationThread = null;
            if (locationListener != null) {
                locationListener = null;
            }
            if (locationManager != null) {
                locationManager = null;
            }
        }
        if (findViewById(R.id.newmain_download_notready_lay) != null) {
            prefsEditor.putInt("loadingplatestate",
                    findViewById(R.id.newmain_download_notready_lay).getVisibility()).apply();
        }
        super.onDestroy();
    }

    // Items are tested one after another without returning early, and every call ends in the
    // superclass. Home behaves like back.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_newmain_add) {
            startActivity(new Intent(appContext, NewAddDevice.class));
        }
        if (item.getItemId() == R.id.action_newmain_addgroup) {
            // Adding a group needs at least one list row; otherwise a toast is shown.
            if (deviceListView != null && deviceListAdapter.getCount() > 0) {
                startActivity(new Intent(appContext, AddGroupActivity.class));
            } else {
                Toast.makeText(appContext, getString(R.string.main_group_no_device),
                        Toast.LENGTH_LONG).show();
            }
        }
        if (item.getItemId() == R.id.action_newmain_about) {
            Intent i = new Intent(appContext, newAboutActivity.class);
            i.putExtra("from_main", true);
            startActivity(i);
        }
        if (item.getItemId() == R.id.action_contact_us) {
            Intent i = new Intent(appContext, ConnectUsActivity.class);
            i.putExtra("from_main", true);
            startActivity(i);
        }
        if (item.getItemId() == R.id.action_newmain_map) {
            openAllMap();
        }
        if (item.getItemId() == R.id.action_newmain_settings) {
            Intent i = new Intent(appContext, SettingsActivity.class);
            i.putExtra("source", true);
            // The settings screen receives the default for the clustering toggle: true from 50
            // rows in newdevstats. An empty table adds no extra at all.
            Cursor _cur = dbHelper.database.query("newdevstats", new String[] { "_id" }, null,
                    null, null, null, null);
            if (_cur.moveToFirst()) {
                i.putExtra("map_cluster_toggle", _cur.getCount() >= 50);
            }
            _cur.close();
            startActivity(i);
            finish();
        }
        if (item.getItemId() == R.id.action_newmain_profile) {
            startActivity(new Intent(appContext, ProfileActivity.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // A failed panorama search hides the panorama view.
    @Override
    public void onPanoramaSearchError(
            com.yandex.runtime.Error error) {
        Log.d("devlistact", "panorama search error: " + error.toString());
        panoramaView.setVisibility(View.GONE);
    }

    // Opens the found panorama with move, rotation, zoom and markers enabled, and places the
    // panorama marker at its position.
    @Override
    public void onPanoramaSearchResult(String id) {
        if (panoramaAttached) {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(id);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();
            updatePanoramaMarker(panoramaView.getPlayer().position());
        }
    }

    // Marks the activity active, re-reads the server address, starts location updates on tablets
    // and requeries the list. clustered is reset to false on every resume.
    @Override
    public void onResume() {
        super.onResume();
        activeFlag = true;

        SharedPreferences sprf = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        serverUrl = sprf.getString("server", getString(R.string.newhost));

        if (tabletLayout) {
            try {
                startLocationUpdates();
            } catch (Exception ex) {
                Log.d("devlistact", "try start locations update with exc." + ex.getMessage());
            }
            if (mapProvider.equals("osm")) {
            }
        }
        clustered = false;
        Log.d("devlistact", "resume dev");
        onStatusText("dev onresume");
        deviceListAdapter.getCursor().requery();
    }

    // Styles the toolbar subtitle and starts the clock thread. It then reloads the map settings
    // and restarts the map lifecycle on tablets, restores the list position and, when
    // restartMonitor is set, the monitor.
    @Override
    public void onStart() {
        super.onStart();
        Log.d("devlistact", "start dev");
        onStatusText("dev onstart");
        try {
            // Reach the toolbar's private text view by reflection
            Field field = Toolbar.class.getDeclaredField("mSubtitleTextView");
            // If the private field is absent, the lookup throws and the catch only logs it,
            // leaving the subtitle unstyled.
            field.setAccessible(true);
            TextView toolbarTitleView =
                    (TextView) field.get((Toolbar) findViewById(R.id.toolbar));
            // Update the font size and color
            toolbarTitleView.setTextSize(18.0F);
            toolbarTitleView.setTextColor(getResources().getColor(R.color.text_hint));
            // Add a MARQUEE effect on the text
            toolbarTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A limit of -1 repeats the marquee forever, and setSelected starts it.
            toolbarTitleView.setMarqueeRepeatLimit(-1);
            toolbarTitleView.setSelected(true);
        } catch (Exception ex) {
            Log.d("devlistact", "updatesubtitle with ex:" + ex.toString());
        }

        // Only one clock thread runs. onStop interrupts it, which makes sleep throw and ends the
        // loop, so the next onStart starts a new one. It posts message 1 to clockHandler every
        // 15 seconds.
        if (clockThread == null || !clockThread.isAlive()) {
            clockThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            TimeUnit.SECONDS.sleep(15);
                            clockHandler.sendEmptyMessage(1);
                        }
                    } catch (Exception ex) {
                        Log.d("devlistact", "header clock task run with ex:" + ex.toString());
                    }
                }
            });
            clockThread.start();
        }
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // mapProvider and mapHdMode are re-read from preferences on every start.
        if (getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            mapProvider = prefs.getString("map_source",
                    getString(R.string.default_map_source));
        } else {
            mapProvider = prefs.getString("map_source",
                    getString(R.string.alt_map_source));
        }
        mapHdMode = prefs.getBoolean("map_hd_mode", false);
        if (tabletLayout) {
            // MapKit and the MapView receive onStart here and onStop in onStop, in step with the
            // activity.
            if (mapProvider.equals("yandex")) {
                if (mapView != null)
                    mapView.onStart();
                MapKitFactory.getInstance().onStart();
            }
            // On first launch the map handlers are created from deliver instead. Later starts wait
            // 500 ms, create the handlers only if both are still null, and fit to the devices
            // only once while initialZoomDone stays set.
            if (!firstLaunch) {
                // After a 500 ms delay the map exists, is fitted once, and message 1 makes the
                // matching handler redraw.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (yandexHandler == null && mapHandler == null) createMap();
                        if (!initialZoomDone) {
                            initialZoomDone = true;
                            zoomToFitDevices();
                        }
                        if (mapProvider.equals("yandex")) {
                            yandexHandler.sendEmptyMessage(1);
                        } else {
                            mapHandler.sendEmptyMessage(1);
                        }
                    }
                }, 500);
            }
        }
        // last_vis_pos, saved in onStop, scrolls the list back to the row that was first visible.
        int lastPos = prefs.getInt("last_vis_pos", 0);
        if (!firstLaunch && lastPos > 0 && deviceListView.getAdapter() != null) {
            deviceListView.setSelection(lastPos);
        }
        // On later launches restartMonitor restarts monitoring 500 ms after start.
        if (!firstLaunch && restartMonitor) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dataUpdater.startMonitor();
                }
            }, 500);
        }
    }

    // Stops the clock thread and location updates, and saves the pane state, the list position and
    // one_device_enable as false. It stops monitoring unless openAllMap is leaving, which
    // isRefreshing signals.
    @Override
    public void onStop() {
        Log.d("devlistact", "stop dev");
        activeFlag = false;
        onStatusText("dev onstop loadtimer=false");
        if (clockThread.isAlive()) clockThread.interrupt();
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (tabletLayout) {
            Log.d("devlistact", "is open " + String.valueOf(slidingPane.isOpen()));
            prefsEditor.putBoolean("open_main_pane", slidingPane.isOpen());
            prefsEditor.commit();
            stopLocationUpdates();
            if (mapProvider.equals("yandex")) {
                if (mapView != null)
                    mapView.onStop();
                MapKitFactory.getInstance().onStop();
            }
            if (mapProvider.equals("osm")) {
            }
        }
        prefsEditor.putInt("last_vis_pos", deviceListView.getFirstVisiblePosition());
        if (!isRefreshing) {
            dataUpdater.stopMonitor();
        } else {
            isRefreshing = false;
        }
        // one_device_enable is cleared on every stop, so deliver auto-opens a single device only
        // after something sets it again.
        prefsEditor.putBoolean("one_device_enable", false);
        prefsEditor.commit();
        super.onStop();
    }

    // Handles each DataUpdater result: a one-time upgrade dialog, new server notifications, list
    // visibility and refresh, the tablet map and error toasts. Auth errors log out. Results are
    // ignored while the activity is finishing, and the first result ends first launch.
    @Override
    public void deliver(Intent intent) {
        if (isFinishing()) { return; }
        SharedPreferences sprf = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prfEd = sprf.edit();
        String _result;
        _result = intent.getStringExtra("result");
        Log.d("devlistact", "dataUpdater result: " + _result);
        updWarningA = intent.getBooleanExtra("updwarning_a", false);
        updWarningB = intent.getBooleanExtra("updwarning_b", false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Если есть предупреждение об обновлении приложения, показываем окно обновления (один раз)
        if ((updWarningA || updWarningB) && !sprf.getBoolean("onetimeupgradewarning", false)) {
            // onetimeupgradewarning is stored before the dialog is shown, so the dialog appears
            // once for as long as that preference stays.
            prfEd.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            AlertDialog.Builder alertDB = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
            alertDB.setCancelable(false);
            alertDB.setTitle(R.string.login_upd_warning_title);
            if (updWarningA) alertDB.setMessage(R.string.login_upd_warning_a);
            if (updWarningB) {
                alertDB.setMessage(R.string.login_upd_warning_b);
                alertDB.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            }
            alertDB.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // The market URI opens an installed store app; if none handles it, the web
                        // listing opens instead. Either way the activity then finishes.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
            });
            updWarningA = false;
            updWarningB = false;
            alertDB.show();
        }
        try {
            if (_result.equals("ok")) {
                lastNotificationId = intent.getLongExtra("notification_id", -1);
                newNotificationText = intent.getStringExtra("notification_new");
                // A notification is shown only with non-empty text, a non-negative id and an id
                // different from the last one shown. That id is stored first, so the same
                // notification does not show twice.
                if (!newNotificationText.isEmpty() && lastNotificationId >= 0 && lastNotificationId != SessionHelper.getLastNotificationId()) {
                    SessionHelper.setLastNotificationId(lastNotificationId);
                    showLoginNotification(newNotificationText, lastNotificationId);
                }
                if (deviceListView != null) {
                    deviceListView.setVisibility(View.VISIBLE);
                    TextView nodevView = findViewById(R.id.newmain_nodev);
                    findViewById(R.id.newmain_download_notready_lay).setVisibility(View.GONE);
                    nodevView.setVisibility(View.GONE);
                    deviceListAdapter.getCursor().requery();
                    // Auto-opens the only device: not on first launch, at structLevel 0, with
                    // exactly one row, when one_device_enable is set, and only if row 0 is a device
                    // with data.
                    if (!firstLaunch && structLevel == 0 && deviceListAdapter.getCursor().getCount() == 1 && sprf.getBoolean("one_device_enable", false)) {
                        if ( deviceListView.getAdapter().getItemViewType(0) == DeviceListAdapter.TYPE_DEVICE) {
                            deviceListView.performItemClick(deviceListView.getAdapter().getView(0, null, null), 0, deviceListView.getAdapter().getItemId(0));
                        }
                    }
                    if (tabletLayout) {
                        // On first launch onCreate did not build the map, so it is built here,
                        // fitted to the devices and drawn with message 3.
                        if (firstLaunch) {
                            createMap();
                            // clusterLevel is recomputed from the new map cursor: 9001 rows give 4
                            // and 9000 give 1.
                            clusterLevel = (cursor.getCount() > 9000) ? 4 : 1;
                            zoomToFitDevices();
                            if (mapProvider.equals("yandex")) {
                                yandexHandler.sendEmptyMessage(3);
                            } else {
                                mapHandler.sendEmptyMessage(3);
                            }
                        } else {
                            try {
                                // Later results create the map if needed, requery the map cursor,
                                // fit the camera once and redraw with message 2.
                                if (yandexHandler == null && mapHandler == null) { createMap(); }
                                if (!cursor.isClosed()) {
                                    cursor.requery();
                                    if (cursor.moveToFirst()) {
                                        clusterLevel = (cursor.getCount() > 9000) ? 4 : 1;
                                        if (!initialZoomDone) {
                                            initialZoomDone = true;
                                            Log.d("devlistact", "span once");
                                            zoomToFitDevices();
                                        }
                                        if (mapProvider.equals("yandex")) {
                                            yandexHandler.sendEmptyMessage(2);
                                        } else if (mapProvider.equals("osm")) {
                                            mapHandler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                onStatusText("try panto after db write with " + ex.toString());
                            }
                        }
                    }
                }
            } else {
                // no_devices empties the local table when the list still shows rows, and swaps the
                // list for the no-devices message.
                if (_result.equals("no_devices")) {
                    DeviceDatabase dbH = new DeviceDatabase(appContext);
                    if (deviceListAdapter.getCursor().getCount() > 0) {
                        dbH.database.delete("newdevstats", null, null);
                    }
                    dbH.close();
                    if (deviceListView != null) {
                        deviceListView.setVisibility(View.GONE);
                        findViewById(R.id.newmain_download_notready_lay).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.newmain_nodev)).setVisibility(View.VISIBLE);
                    }
                } else if (_result.equals("requery")) {
                    if (deviceListView != null) {
                        deviceListView.setVisibility(View.VISIBLE);
                        TextView nodevView = (TextView) findViewById(R.id.newmain_nodev);
                        if (progressDialog != null) progressDialog.dismiss();
                        nodevView.setVisibility(View.GONE);
                        deviceListAdapter.getCursor().requery();
                    }
                } else {
                    // A connection error is only logged, with no toast.
                    if (_result.equals("error.invalid url")) {
                        Log.d("devlistact", getString(R.string.error_conn_error));
                    } else {
                        if (_result.equals("auth error")) {
                            Toast toast = Toast.makeText(appContext,
                                                         getString(R.string.ec2001b),
                                                         Toast.LENGTH_LONG);
                            toast.show();
                            logout();
                        } else {
                            if (_result.equals("monitoring error")) {
                                Toast toast = Toast.makeText(appContext,
                                                             getString(R.string.monitoring_error),
                                                             Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("devlistact", "try process data update result with exc.: " + ex.toString());
        }
        // Persisted when the first result arrives, whatever that result was. The tablet map is
        // created here if it still does not exist.
        if (firstLaunch) {
            firstLaunch = false;
            prfEd.putBoolean("ftload_fl", false);
            prfEd.putBoolean("one_device_enable", false);
            prfEd.commit();
            if (tabletLayout && yandexHandler == null && mapHandler == null) createMap();
        }
    }

    // Redraws the Yandex device markers. All real work runs on the UI thread: onPreExecute sets
    // the grid from the camera, doInBackground does nothing, and onPostExecute groups the map
    // cursor's rows by cell and draws them. It depends on the column order of the map cursor.
    public class DeviceLoadTask extends AsyncTask<Void, Void, String> {
        double tileSize;      /* кластеризация по gps точкам */
        /**
         * Cell of the camera target and centre of the 15 by 15 cell window of devices that get
         * drawn.
         */
        int tileOriginX = 0;
        int tileOriginY = 0;
        /**
         * Maps each key, either a packed cell or a row _id, to the cursor positions of the devices
         * under it.
         */
        java.util.Map<Long, Vector<Integer> > devicesByTile = new HashMap<>();
        boolean hasRows = false;
        /**
         * True when the camera is at maximum zoom, which turns clustering off so every device is
         * drawn on its own.
         */
        boolean zoomMatchesMax = false;

        @Override
        protected String doInBackground(Void... p) {
            String result = "ok";
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Grouping and drawing both run here on the UI thread, since both move the shared map
            // cursor.
            showDevices(loadDevices());
        }

        protected String loadDevices(Void... p) {
            Log.d("devlistact", "yaRedotask do begin");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    hasRows = true;
                    while (!cursor.isAfterLast()) {
                        // Column 0 (lat) goes into lnstr and column 1 (lng) into ltstr; x cells
                        // come from longitude and y cells from latitude.
                        String lnstr = cursor.getString(0);
                        String ltstr = cursor.getString(1);
                        if ( (lnstr != null) && (lnstr.equals("0") == false) && (lnstr.matches(".*\\d+.*")) )
                            if ( (ltstr != null) && (ltstr.equals("0") == false) && (ltstr.matches(".*\\d+.*")) ) {
                                // With tileSize 0.02, longitude 37.61 and latitude 55.75 give
                                // xTile 1880 and yTile 2787.
                                int xTile = (int) (Double.valueOf(ltstr) / tileSize);
                                int yTile = (int) (Double.valueOf(lnstr) / tileSize);
                                // only tiles within 7 of the camera's tile are taken
                                if (xTile >= tileOriginX - 7 && xTile <= tileOriginX + 7) {
                                    if (yTile >= tileOriginY - 7 && yTile <= tileOriginY + 7) {
                                        // group by tile when clustering by zoom, otherwise by device key
                                        long clusterId = 0;
                                        // The key packs x into the high bits: x 3 and y 5 give 3 *
                                        // 65536 + 5 = 196613. The shift is done in int arithmetic
                                        // before the cast.
                                        if ((!zoomMatchesMax) && (clusterByZoom))
                                            clusterId = (long) (xTile << 16) + yTile;
                                        else
                                            clusterId = cursor.getLong(2);
                                        Vector<Integer> devicesInTile = devicesByTile.get(clusterId);
                                        if (devicesInTile == null) {
                                            devicesInTile = new Vector<>();
                                        }
                                        devicesInTile.add(cursor.getPosition());
                                        devicesByTile.put(clusterId, devicesInTile);
                                    }
                                }
                            }
                        cursor.moveToNext();
                    }
                }
                Log.d("devlistact", "yaRedotask do end");
                return "ok";
            }
            catch (Exception e) {
                Log.d("devlistact", "yaredotask exception:" + e.toString());
                return "";
            }
        }

        /**
         * Replaces the drawn markers. A cell with one device gets a plain placemark in
         * mapObjects2, plus an accuracy circle when lbs_radius is positive. Cells with several
         * devices go into a clusterized collection that MapKit groups on screen. Each placemark
         * carries PlacemarkData with the sid for the tap listener.
         */
        protected void showDevices(String result) {
            Log.d("devlistact", "yaRedotask post begin");
            if (isFinishing())
                return;

            clearOverlays2();

            ClusterizedPlacemarkCollection clusterizedPlacemarkCollection =
                    mapObjects2.addClusterizedPlacemarkCollection(clusterListener);
            for (java.util.Map.Entry<Long, Vector<Integer> > entry: devicesByTile.entrySet()) {
                try {
                    Vector<Integer> indexList = entry.getValue();
                    if (indexList != null) {
                        int clusterSize = indexList.size();
                        for (Integer index : indexList) {
                            try {
                                cursor.moveToPosition(index);
                                PlacemarkMapObject placemarkMapObject;
                                if (indexList.size() == 1) {
                                    if (Double.valueOf(cursor.getString(4)) > 0) {
                                        CircleMapObject circle = mapObjects2.addCircle(
                                                new Circle(new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))),
                                                        Float.valueOf(cursor.getString(4))));
                                        circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                                        circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                                        circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                                        circle.setZIndex(MapStyle.CIRCLE_Z_INDEX);
                                    }
                                    placemarkMapObject = mapObjects2.addPlacemark(
                                            new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                                } else
                                    placemarkMapObject = clusterizedPlacemarkCollection.addPlacemark(
                                            new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                                // Groups of more than 100 devices use the plain icon and skip the
                                // bitmap composition below.
                                if (clusterSize > 100) {
                                    placemarkMapObject.setIcon(
                                            ImageProvider.fromResource(appContext, markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
                                } else {
                                    Bitmap originalBitmap = null;
                                    // icon_type 2 rotates the device icon itself by the azimuth;
                                    // other types rotate a coloured triangle instead.
                                    if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                        originalBitmap = BitmapFactory.decodeResource(getResources(), markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                cursor.getInt(cursor.getColumnIndex("icon_type"))));
                                    } else {
                                        Bitmap colorBitmap = BitmapFactory.decodeResource(getResources(), triangleMarkerResId(cursor.getInt(cursor.getColumnIndex("icon_color"))));
                                        final double K_ANCHOR;
                                        switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                                            case 12:
                                            case 13:
                                                K_ANCHOR = 1.09;
                                                break;
                                            case 25:
                                                K_ANCHOR = 0.843;
                                                break;
                                            case 22:
                                                K_ANCHOR = 1.313;
                                                break;
                                            case 23:
                                                K_ANCHOR = 1.187;
                                                break;
                                            case 21:
                                                K_ANCHOR = 1.156;
                                                break;
                                            case 0:
                                                K_ANCHOR = 0.75;
                                                break;
                                            case 9:
                                            case 24:
                                                K_ANCHOR = 1.06;
                                                break;
                                            default:
                                                K_ANCHOR = 1;
                                        }
                                        // The canvas height is twice the triangle height plus
                                        // floor(K_ANCHOR * height), and the triangle is drawn at
                                        // its top, so rotating about the centre swings it around
                                        // the icon. A 32 px triangle with K_ANCHOR 1.09 gives 32 +
                                        // 34 = 66, so a 132 px canvas.
                                        int retHeight = colorBitmap.getHeight() + (int) Math.floor(K_ANCHOR * colorBitmap.getHeight());
                                        Bitmap retBitmap = Bitmap.createBitmap(colorBitmap.getWidth(), retHeight * 2, Bitmap.Config.ARGB_8888);
                                        Canvas cShape = new Canvas(retBitmap);
                                        cShape.drawBitmap(colorBitmap, 0, 0, null);
                                        originalBitmap = retBitmap;
                                    }
                                    Bitmap bmOriginalRotated = originalBitmap;
                                    Matrix matrix = new Matrix();
                                    // Column 5 is the azimuth in degrees; a rotated bitmap grows
                                    // to its rotated bounds.
                                    matrix.postRotate(cursor.getInt(5));
                                    bmOriginalRotated = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                                    Resources resources = getResources();
                                    BitmapDrawable bd = new BitmapDrawable(resources, bmOriginalRotated);
                                    if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                        placemarkMapObject.setIcon(ImageProvider.fromBitmap(bmOriginalRotated));
                                    } else {
                                        // Column 6 is v_state: below 2 shows only the device icon,
                                        // and 2 or above stacks the icon centred over the rotated
                                        // triangle.
                                        int pictype = cursor.getInt(6);
                                        Drawable icons = getResources().getDrawable(markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                cursor.getInt(cursor.getColumnIndex("icon_type"))));
                                        if (pictype < 2) {
                                            placemarkMapObject.setIcon(ImageProvider.fromResource(appContext, markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
                                        } else {
                                            Bitmap bitmap_one = ((BitmapDrawable) icons).getBitmap();
                                            Bitmap bmOverlay = Bitmap.createBitmap(Math.max(bitmap_one.getWidth(), bmOriginalRotated.getWidth()),
                                                    Math.max(bitmap_one.getHeight(), bmOriginalRotated.getHeight()),
                                                    bitmap_one.getConfig());
                                            Canvas canvas = new Canvas(bmOverlay);
                                            canvas.drawBitmap(bmOriginalRotated, (bmOverlay.getWidth() - bmOriginalRotated.getWidth()) / 2,
                                                    (bmOverlay.getHeight() - bmOriginalRotated.getHeight()) / 2, null);
                                            canvas.drawBitmap(bitmap_one, (bmOverlay.getWidth() - bitmap_one.getWidth()) / 2,
                                                    (bmOverlay.getHeight() - bitmap_one.getHeight()) / 2, null);
                                            placemarkMapObject.setIcon(ImageProvider.fromBitmap(bmOverlay));
                                        }
                                    }
                                }
                                placemarkMapObject.setUserData(new PlacemarkData(cursor.getLong(3)));
                                placemarkMapObject.addTapListener(deviceTapListener);
                            } catch (Exception e) {
                                Log.d("devlistact", "read device from cursor exc.: " + e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("devlistact", "yaredotask with exception: " + e.toString());
                }
            }
            // MapKit clusters placemarks within a radius of 30, with a minimum zoom of 15.
            clusterizedPlacemarkCollection.clusterPlacemarks(30,15);
            Log.d("devlistact", "yaRedoTask post ends");
        }

        /**
         * Computes the grid the same way the camera listener does: a cell is clusterLevel times
         * the longitude spanned by one-fifth of the display width, and the origin is the camera
         * target's cell.
         */
        @Override
        protected void onPreExecute() {
            Log.d("devlistact", "yaRedoTask pre");
            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels / 5;
            int height = displayMetrics.heightPixels / 2;
            Point p1 = mapView.getMapWindow().screenToWorld(new ScreenPoint(100, height));
            Point p2 = mapView.getMapWindow().screenToWorld(new ScreenPoint(100 + width, height));
            tileSize = clusterLevel * (p2.getLongitude() - p1.getLongitude());
            Point cameraPoint = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            tileOriginX = (int)(cameraPoint.getLongitude() / tileSize);
            tileOriginY = (int)(cameraPoint.getLatitude() / tileSize);
            zoomMatchesMax = (mapView.getMapWindow().getMap().getCameraPosition().getZoom() == mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom());
            Log.d("devlistact", "yaRedotask pre end");
        }
    }

	// OSM counterpart of DeviceLoadTask, started by mapHandler. It groups the map cursor's devices
	// into cells one-fifth of the visible longitude span wide, within 7 cells of the centre.
	// Single devices become DeviceMarker with an info bubble and larger groups become
	// ClusterMarker. All of this runs on the UI thread in onPostExecute.
	public class LoadGroupsTask extends
			AsyncTask<Void, Void, String> {

		// grid cell size in degrees, computed from the visible map span
		double keywidth2d;
		/**
		 * Cell of the screen centre, set in onPreExecute.
		 */
		int gridx = 0, gridy = 0;

		// cell key (or device id) -> cursor positions of the objects in it
		java.util.Map<Long, java.util.Vector<Integer>> objmap = new HashMap<>();
		boolean haveDevices = false;

		protected String doInBackground(Void... params) {
			return "ok";
		}

		protected String loadGroups() {
			Log.d("devlistact", "osmRedotask do begin");

			try {
				if ((cursor != null) && (cursor.moveToFirst())) {
					haveDevices = true;
					while (!cursor.isAfterLast()) {
						String lats  = cursor.getString(0);
						String longs = cursor.getString(1);
						if ((lats != null) && (!lats.equals("0")) && lats.matches(".*\\d+.*")
								&& (longs != null) && (!longs.equals("0")) && longs.matches(".*\\d+.*")) {
							// x comes from longitude (column 1) and y from latitude (column 0);
							// the window is 7 cells, that is 5 plus 2, either side of the centre.
							int x2 = (int)(Double.valueOf(longs)/keywidth2d);
							int y2 = (int)(Double.valueOf(lats)/keywidth2d);
							if ((x2 >= gridx - 5-2) &&(x2 <= gridx + 5+2) && (y2 >= gridy - 5-2) && (y2 <= gridy + 5+2)) {
								long objkey;
								// below max zoom objects of one grid cell share a key and form a cluster
								if ((osmMapView.getZoomLevel() != osmMapView.getMaxZoomLevel()) &&
										(clusterByZoom == true)) {
									// Packed as in DeviceLoadTask: x 3 and y 5 give 196613.
									objkey = (long)(x2 << 16) + y2;
								} else {
									objkey = cursor.getLong(2);
								}
								Vector<Integer> vector = objmap.get(objkey);
								if (vector == null) 
									vector = new Vector<>();								
								vector.add(cursor.getPosition());
								objmap.put(objkey, vector);
							}
						}
						cursor.moveToNext();		
					}
				}
			} catch (Exception e) {
				String msg = e.toString();
				Log.d("devlistact", "yaredotask exception:" + msg);
				return "";
			}
			Log.d("devlistact", "osmRedotask do end");
			return "ok";
		}

		
		/**
		 * Groups the devices, then clears the old overlays and adds new ones. It stops after
		 * grouping if the activity is finishing.
		 */
		protected void onPostExecute(final String result) {
			Log.d("devlistact", "osmRedoTask post begin");
			loadGroups();

			if (isFinishing()) {
				return;
			}
			clearOverlays();
			int markersCount = 0;
			int clustersCount = 0;
			for (java.util.Map.Entry<Long, java.util.Vector<Integer>> objectList : objmap
					.entrySet()) {
				try {
					java.util.Vector<Integer> v = objectList.getValue();
					if (v != null) {
		
						if (v.size() == 1) {
							cursor.moveToPosition(v.get(0));
							
							// DeviceMarker receives the accuracy radius from column 4.
							DeviceMarker mapmarker = new DeviceMarker(
									osmMapView, 
										Double.valueOf(cursor.getString(4)));
							
							double latMarker = Double.valueOf(cursor.getString(0));
							double lonMarker = Double.valueOf(cursor.getString(1));

							GeoPoint pnt = new GeoPoint(latMarker,
									lonMarker);
							mapmarker.setPosition(pnt);
							long deviceId = cursor.getLong(2);
							// The bubble stores the row _id from column 2, which its background
							// tap passes to openDeviceStates.
							mapmarker.setInfoWindow(new DeviceBubble(osmMapView, deviceId));
							mapmarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {

								@Override
								public boolean onMarkerClick(Marker device, org.osmdroid.views.MapView mapView) {
									Log.d("devlistact", "on marker click " + device.getTitle());
									// Tapping toggles this marker's bubble and closes any other.
									if (!device.isInfoWindowShown()) {
										InfoWindow.closeAllInfoWindowsOn(mapView);
										device.showInfoWindow();
									} else {
										InfoWindow.closeAllInfoWindowsOn(mapView);
									}
									return true;
								}
							});
					              
							mapmarker.setTitle(cursor.getString(7));
							// Status image as in the Yandex balloon: _on 1 is green, and _on 0 is
							// red when off_30days is 1 and yellow otherwise.
							if (cursor.getString(8).equals("1")) {
								mapmarker.setImage(appContext.getResources().
										getDrawable(R.drawable.green32));
							} else if (cursor.getString(8).equals("0")) {
								if (cursor.getString(9).equals("1"))
									mapmarker.setImage(appContext.getResources().
											getDrawable(R.drawable.red32));
								else
									mapmarker.setImage(appContext.getResources().
										getDrawable(R.drawable.yellow32));
							}

							mapmarker.setSnippet(cursor.getString(10));
							((DeviceBubble) mapmarker.getInfoWindow()).setCoordinates(
									getString(R.string.nm_gpsfrom) + " "
											+ cursor.getString(11));
							((DeviceBubble) mapmarker.getInfoWindow()).setTimestamp(cursor
									.getString(12));
							((DeviceBubble) mapmarker.getInfoWindow()).setVoltage(cursor
									.getString(13));
							// The accuracy line appears only for a positive lbs_radius; otherwise
							// it is hidden.
							if (Double.valueOf(cursor.getString(4)) > 0) {
								((DeviceBubble) mapmarker.getInfoWindow())
										.setLbsInfo(
												getString(R.string.koord_error)
														+ " "
														+ cursor.getString(4)
														+ getString(R.string.metr),
												true);
							} else
								((DeviceBubble) mapmarker.getInfoWindow())
										.setLbsInfo("",false);
							if (cursor.getInt(16) > 0)
								((DeviceBubble) mapmarker.getInfoWindow())
										.setGroupName(getString(R.string.allmap_balloon_group_hint));
							
							// Sets the plain icon first. The direction variants below replace it
							// for icon_type 2 or for v_state 2 and above.
							mapmarker.setIcon(appContext
									.getResources()
									.getDrawable(
											markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
													cursor.getInt(cursor.getColumnIndex("icon_type")))));							
							mapmarker.setAnchor(0.5f, 0.5f);
							
							Bitmap bitmap1 = ((BitmapDrawable) appContext
									.getResources()
									.getDrawable(
											markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
													cursor.getInt(cursor.getColumnIndex("icon_type"))))).getBitmap();
							markersCount += 1;
							
							Bitmap bitmap;
							if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
								bitmap = BitmapFactory.decodeResource(getResources(),
										markerResId(cursor.getInt(cursor.getColumnIndex("icon_color")),
												cursor.getInt(cursor.getColumnIndex("icon_type"))));
							} else {
								Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(),
										triangleMarkerResId(cursor.getInt(cursor.getColumnIndex("icon_color"))));
								// extra canvas height so the direction icon sits above the device icon
								double fwidth = 1;
								switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
									case 0:
										fwidth = 0.75;
										break;
									case 9:
									case 24:
										fwidth = 1.06;
										break;
									case 12:
									case 13:
										fwidth = 1.09;
										break;
									case 21:
										fwidth = 1.156;
										break;
									case 22:
										fwidth = 1.313;
										break;
									case 23:
										fwidth = 1.187;
										break;
									case 25:
										fwidth = 0.843;
										break;
								}
                                // A 32 px triangle with fwidth 0.75 (type 0) gives (32 + 24) * 2 =
                                // 112 px of height.
                                int bitmapHeight = bitmap2.getHeight();
								Bitmap bitmap1_ = Bitmap.createBitmap(bitmap2.getWidth(),
										(bitmapHeight + (int)Math.floor(fwidth*bitmapHeight))*2,
										Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmap1_);
								canvas.drawBitmap(bitmap2, 0, 0, null);
								bitmap = bitmap1_;
							}
							Matrix matrix = new Matrix();
							matrix.postRotate(cursor.getInt(5));
							Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, 
									bitmap.getWidth(), bitmap.getHeight(),
									matrix, true);
							BitmapDrawable dimage = new BitmapDrawable(
									getResources(), rotatedBitmap);
							if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
								mapmarker.setIcon(dimage);
							} else if (cursor.getInt(6) >= 2) {
								Bitmap bitmap3 = Bitmap.createBitmap(
										Math.max(
												bitmap1.getWidth(),
												rotatedBitmap.getWidth()),
										Math.max(
												bitmap1.getHeight(),
												rotatedBitmap
														.getHeight()),
										bitmap1.getConfig());
								Canvas canvas = new Canvas(bitmap3);
								canvas.drawBitmap(
										rotatedBitmap,
										(bitmap3.getWidth() - rotatedBitmap
												.getWidth()) / 2,
										(bitmap3.getHeight() - rotatedBitmap
												.getHeight()) / 2, null);
								canvas.drawBitmap(
										bitmap1,
										(bitmap3.getWidth() - bitmap1
												.getWidth()) / 2,
										(bitmap3.getHeight() - bitmap1
												.getHeight()) / 2, null);
								BitmapDrawable bd = new BitmapDrawable(
										getResources(), bitmap3);
								mapmarker.setIcon(bd);
							}
							osmMapView.getOverlays().add(mapmarker); // insert
						} else if (v.size() > 1) { // cluster objects here
							// The cluster extent comes from column 0 (lat) and column 1 (lng) of
							// its members; negative positions are skipped.
							double latMin = Double.MAX_VALUE;
							double latMax = -Double.MAX_VALUE;
							double lonMin = Double.MAX_VALUE;
							double lonMax = -Double.MAX_VALUE;
							for (int i : v) {
								if (i >= 0) {
									cursor.moveToPosition(i);
									lonMax = Math.max(Double.valueOf(cursor.getString(0)), lonMax);
									lonMin = Math.min(Double.valueOf(cursor.getString(0)), lonMin);
									latMax = Math.max(Double.valueOf(cursor.getString(1)), latMax);
									latMin = Math.min(Double.valueOf(cursor.getString(1)), latMin);
								}
							}
							// BoundingBox takes north, east, south and west, and the marker sits
							// at the centre of that box.
							org.osmdroid.util.BoundingBox bb = new org.osmdroid.util.BoundingBox(lonMax, latMax, lonMin, latMin);
							Marker mapmarker = new ClusterMarker(appContext, osmMapView, bb, v.size());
							mapmarker.setIcon(getResources().getDrawable(R.drawable.osm_cluster_icon));
							mapmarker.setAnchor(0.5f, 0.5f);
							mapmarker.setPosition(new GeoPoint((lonMax + lonMin) / 2, (latMax + latMin) / 2));
							mapmarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker device, org.osmdroid.views.MapView mapView) {
									// Tapping zooms to the members' box and posts 11 so the cells
									// are recomputed at the new zoom. Returning false does not
									// consume the tap.
									mapView.zoomToBoundingBox(((ClusterMarker) device).bounds, false);
									mapHandler.sendEmptyMessage(11);
									return false;
								}
							});
							osmMapView.getOverlays().add(mapmarker);
							clustersCount += 1;
						}
					}
				} catch (Exception e) {
					String msg = e.toString();
					Log.d("devlistact", "osmRedoTask exception: " + msg);
				}
			}
			
			Log.d("devlistact", "markers: " + String.valueOf(markersCount) + ", clusters: " + String.valueOf(clustersCount));
			osmMapView.invalidate();
		}

		
		/**
		 * The cell size is one-fifth of the visible longitude span. The centre is taken from the
		 * display size, not the view size.
		 */
		protected void onPreExecute() {
			Log.d("devlistact", "osmRedoTask pre");
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
			double spanLng = osmMapView.getProjection().getBoundingBox().getLongitudeSpan();
            keywidth2d = spanLng / 5.0;

			GeoPoint geoCenter = (GeoPoint) osmMapView.getProjection().fromPixels(metrics.widthPixels / 2, metrics.heightPixels / 2);
			
			gridx = (int) (geoCenter.getLongitude() / keywidth2d);
			gridy = (int) (geoCenter.getLatitude() / keywidth2d);
			Log.d("devlistact", "osmRedotask pre end");
		}
	}

	// Fetches devices and device types on a worker thread, stores the types and records the load
	// month. It then starts data loading: with a wait dialog and the not-ready panel on first
	// launch, through continueLoading otherwise. An error only shows a toast, and loading is not
	// started.
	public class LoadDeviceTypesTask extends AsyncTask<String,String,String> {
		boolean reloadMap = false;
		ProgressDialog progress_d = null;

		public LoadDeviceTypesTask(boolean aReloadMap) {
			reloadMap = aReloadMap;
		}

		protected String loadTypes(String... url) {
			String reply;
			try {
				reply = requestDeviceList(url[0]);
			} catch (IOException e) {
				if (progress_d.isShowing())
					progress_d.dismiss();
				return "error.invalid url";
			}
			return reply;
		}

		protected void onTypesLoaded(String r) {
			if (isFinishing()) {
				try {
					if (progress_d != null)
						progress_d.dismiss();
				} catch (Exception e) {
				}
				return;
			}
			try {
				if (progress_d != null)
					progress_d.dismiss();
			} catch (Exception e) {
			}

			if (r.equals("error.invalid url")) {
				Toast
					.makeText(appContext,getString(R.string.error_conn_error),
					Toast.LENGTH_LONG)
					.show();
			} else if (r.equals("auth error")) {
				Toast.makeText(appContext,	getString(R.string.auth_error),
					Toast.LENGTH_LONG).show();
			} else if (r.equals("monitoring error")) {
				Toast.makeText(appContext, getString(R.string.monitoring_error),
					Toast.LENGTH_LONG).show();
			} else if (r.equals("ok")) {
				// Types are written with insert or replace, so a row that conflicts on a unique
				// key of newdevtypes is overwritten rather than duplicated.
				if (!deviceTypes.isEmpty()) {
					Iterator<DeviceType> it = deviceTypes.iterator();
					DeviceDatabase DvDb = new DeviceDatabase(appContext);
					while (it.hasNext()) {
						DeviceType tt = it.next();
						DvDb.database.execSQL(
							"insert or replace into newdevtypes (_id,sid,name)"
							+ " values (?,?,?)",
							new Object[] {tt.id, tt.code, tt.name});
					}
					DvDb.close();
				}
				// Day and month are stored so checkTimezone skips the reload for the rest of the
				// month.
				Calendar cc = Calendar.getInstance();
				int ccd = cc.get(Calendar.DAY_OF_MONTH);
				int ccm = cc.get(Calendar.MONTH);
				SharedPreferences prf = appContext.getSharedPreferences(
					getString(R.string.preference_file_key),
					MODE_PRIVATE);
				SharedPreferences.Editor pe = prf.edit();
				pe.putInt("typeloadday", ccd);
				pe.putInt("typeloadmonth", ccm);
				pe.commit();
				if (firstLaunch) {
					initialLoadStarted = true;
					try {
						// reloadMap, which comes from fromMapFirstPage, adds a one-off request
						// before the monitor starts.
						if (reloadMap) {
							dataUpdater.startOnceRequest();
						}
						dataUpdater.startMonitor();
						findViewById(
							R.id.newmain_download_notready_lay)
							.setVisibility(View.VISIBLE);
						// This dialog stays until deliver, handler or another task dismisses
						// progressDialog.
						progressDialog = new ProgressDialog(
							appContext);
						progressDialog
							.setMessage(getString(R.string.newmain_wait));
						progressDialog.setCancelable(true);
						progressDialog.show();
					} catch (Exception e) {
						Log.d("devlistact","firsttimeload exc.: "
							+ e.toString());
					}
				} else {
					// Outside first launch, service_loop_stop is set to true if it is not set yet,
					// and loading then continues.
					boolean svcLoopStop =
						prf.getBoolean("service_loop_stop", false);
					if (!svcLoopStop) {
						pe.putBoolean("service_loop_stop", true);
						pe.commit();
						Log.d("devlistact","service_loop_stop=true");
					}
					NewSolteTixActivity.this.continueLoading();
				}
				typesLoaded = true;
			}
			onStatusText("dev getdevtypestask exit");
		}

		@Override
		protected String doInBackground(String... url) {
			return loadTypes(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onTypesLoaded(r);
		}

		/**
		 * The type-loading dialog is always created, so onTypesLoaded can dismiss it, but it is
		 * shown only on first launch.
		 */
		@Override
		protected void onPreExecute() {
			progress_d = new ProgressDialog(appContext);
			progress_d.setMessage(getString(R.string.newmain_wait2));
			progress_d.setCancelable(false);
			if (firstLaunch)
				progress_d.show();
		}
	}

	// Runs pingUrl for notifyNoShow behind a non-cancelable wait dialog. The reply is ignored
	// apart from closing the dialog.
	public class LoginTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = pingUrl(url[0]);
			} catch (IOException e) {
				progressDialog.dismiss();
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
            if (isFinishing())
                return;
            if (progressDialog != null)
            progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

	// Sends the delegation opt-out and maps the server code to an outcome. 1001 with a positive id
	// deletes the local row and requeries the list. Auth codes 2001, 2115 and 2116 log out. Other
	// known codes show their own string, and anything else shows a generic one.
	public class DeleteDeviceTask extends AsyncTask<String,String,String> {
        long ids = -1;


        protected String loading(String... url) {
			String reply;
			// url[1] must be a decimal id; it is parsed before the request is sent.
			ids = Long.valueOf(url[1]);
			try {
				reply = sendDelegateRequest(url[0]);
			} catch (IOException e) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				return "error.invalid url";
			}
			return reply;
		};

        protected void onOperationDone(String r) {
            if (isFinishing())
				return;
			if (progressDialog != null)
								progressDialog.dismiss();
            if (r.equals("1001") && ids > 0) {
                DeviceDatabase dbDeviceData;
                dbDeviceData = new DeviceDatabase(appContext);
                dbDeviceData.removeDevice(ids);
                dbDeviceData.close();
                deviceListAdapter.getCursor().requery();
            } else

            if (r.equals("3112")) {
				Toast.makeText(appContext,
					getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (r.equals("3113")) {
				Toast.makeText(appContext,
					getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (r.equals("2002")) {
				Toast.makeText(appContext,
					getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (r.equals("2001") || r.equals("2115") ||
				r.equals("2116")) {
				Toast.makeText(appContext,
					getString(R.string.ec2001b), Toast.LENGTH_LONG)
					.show();
				logout();
            } else if (r.equals("3001")) {
				Toast.makeText(appContext,
					getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            } else if (r.equals("1012")) {
                Toast.makeText(appContext,
                    getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else {
				Toast.makeText(appContext,
					getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact",r);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(appContext);
			progressDialog.setMessage(getString(R.string.deleg_wait_del));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	// Runs deleteDevice(String) for removeDevice. OK is silent; other codes get toasts as in
	// DeleteDeviceTask, plus 3120, and auth codes log out. It shows no dialog and does not touch
	// the local rows.
	public class ServerRequestTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = deleteDevice(url[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
			if (isFinishing())
				return;
			if (!r.equals("OK")) {
				if (r.equals("3112")) {
					Toast.makeText(appContext,
						getString(R.string.ec3112), Toast.LENGTH_LONG).show();
				} else if (r.equals("3113")) {
					Toast.makeText(appContext,
						getString(R.string.ec3113), Toast.LENGTH_LONG).show();
				} else if (r.equals("2002")) {
					Toast.makeText(appContext,
						getString(R.string.ec2002), Toast.LENGTH_LONG).show();
				} else if (r.equals("2001") || r.equals("2115") ||
					r.equals("2116")) {
					Toast.makeText(appContext,
						getString(R.string.ec2001b), Toast.LENGTH_LONG)
						.show();
					logout();
				} else if (r.equals("3001")) {
					Toast.makeText(appContext,
						getString(R.string.ec3001), Toast.LENGTH_LONG).show();
				} else if (r.equals("1012")) {
					Toast.makeText(appContext,
						getString(R.string.ec1012), Toast.LENGTH_LONG).show();
				} else if (r.equals("3120")) {
					Toast.makeText(appContext,
						getString(R.string.ec3120), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext,
						getString(R.string.ec), Toast.LENGTH_LONG).show();
				}
			}
			Log.d("devlistact",r);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	// Runs the group removal. OK sends message 11 to handler to requery the list; other codes show
	// toasts, and auth codes log out.
	public class ServerUpdateTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = deleteGroup(url[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
			if (isFinishing())
				return;
			if (r.equals("OK")) {
				handler.sendEmptyMessage(11);
			} else if (r.equals("3112")) {
				Toast.makeText(appContext,
					getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (r.equals("3113")) {
				Toast.makeText(appContext,
					getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (r.equals("2002")) {
				Toast.makeText(appContext,
					getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (r.equals("2001") || r.equals("2115") ||
				r.equals("2116")) {
				Toast.makeText(appContext,
					getString(R.string.ec2001b), Toast.LENGTH_LONG)
					.show();
				logout();
			} else if (r.equals("3001")) {
				Toast.makeText(appContext,
					getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else if (r.equals("1012")) {
				Toast.makeText(appContext,
					getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(appContext,
					getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact",r);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	// Info bubble for one OSM device marker, using the bonuspack_bubble layout. Its setters fill
	// or hide the labels, and tapping its background opens the device states for deviceId, the row
	// _id.
	private class DeviceBubble extends MarkerInfoWindow {
		public long deviceId;

		public DeviceBubble(org.osmdroid.views.MapView mapView,long deviceid) {
			super(R.layout.bonuspack_bubble, mapView);
			deviceId=deviceid;
		}

		public void setCoordinates(String address){
			TextView lbl=(TextView)mView.findViewById(R.id.bubble_coord_str);
			lbl.setText(address);
		}
		public void setGroupName(String group){
			TextView lbl=(TextView)mView.findViewById(R.id.bubble_gname);
			lbl.setVisibility(View.VISIBLE);
			lbl.setText(group);
		}
		/**
		 * Voltage equal to the nodata text hides the label.
		 */
		public void setVoltage(String voltage){
			TextView lbl=(TextView)mView.findViewById(R.id.bubble_v);
			if (!voltage.equals(getString(R.string.nodata))) {
				lbl.setText(voltage);
				lbl.setVisibility(View.VISIBLE);
			} else
				lbl.setVisibility(View.GONE);
		}
		public void setTimestamp(String thetime){
			TextView lbl=(TextView)mView.findViewById(R.id.bubble_ts);
			lbl.setText(thetime);
		}
		/**
		 * When canUpdate is false the label is hidden and txt is ignored.
		 */
		public void setLbsInfo(String txt,boolean canUpdate){
			TextView bl=(TextView)mView.findViewById(R.id.bubble_lbs_str);
			if (canUpdate) {
				bl.setText(txt);
				bl.setVisibility(View.VISIBLE);
			} else
				bl.setVisibility(View.GONE);
		}

		@Override public void onOpen(Object arg0) {
			super.onOpen(arg0);
			LinearLayout layout = (LinearLayout)mView.findViewById(
				R.id.bonuspack_buble_fon);
			 // The listener is set again on every open. Tapping the bubble background opens this
			 // device's states.
			 layout.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 outerActivity().openDeviceStates(deviceId);
				 }
			});
		}

		/**
		 * Gives the anonymous click listener a named route to the outer activity.
		 */
		final NewSolteTixActivity outerActivity() {
			return NewSolteTixActivity.this;
		}
	}

	// Posts the new offset. OK stores it as user_tz and system_tz with user_tz_changed false; any
	// other result shows a generic toast. Both paths end in checkTimezone(false), which then
	// either passes or asks again.
	public class TimezoneUpdateTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = sendTimezoneChange(url[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
			if (isFinishing())
				return;
			if (r.equals("OK")) {
				Log.d("devlistact","timezone changed:" + currentTz);
				SharedPreferences prf = appContext.getSharedPreferences(
					getString(R.string.preference_file_key),
					MODE_PRIVATE);
				SharedPreferences.Editor pre = prf.edit();
				pre.putBoolean("user_tz_changed", false);
				pre.putString("system_tz", currentTz);
				pre.putString("user_tz", currentTz);
				pre.commit();
			} else {
				Toast.makeText(appContext,
					getString(R.string.ec), Toast.LENGTH_LONG)
					.show();
			}
			Log.d("devlistact",r);
			checkTimezone(false);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
