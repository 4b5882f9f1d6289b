/*
 * Shows every device of the selected group on either a Yandex MapKit map or an osmdroid map,
 * chosen by the "map_source" preference ("yandex" or "osm"). onCreate reads preferences, builds a
 * parent_id SQL filter and opens deviceCursor over the newdevstats table; that cursor is the
 * shared state read by the redo tasks, the zoom-span calculation and the result handler. Camera or
 * scroll events turn the map centre into a grid cell, and when the centre moves five or more cells
 * a Handler message starts a redo task that groups cursor rows by cell and repaints markers or
 * clusters. DataUpdater reports server results through deliver, which reopens the cursor and asks
 * for a redraw. The lifecycle methods start and stop location updates, the header clock thread,
 * the MapKit view and the data monitor.
 */
package ru.soltetix;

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
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import app.ui.AppExecutors;
import app.commands.LocaleIndexHelper;
import markers.ClusterIcon;
import markers.MapStyle;
import markers.PlacemarkData;
import markers.ClusterMarker;
import markers.DeviceMarker;
import markers.DeviceOverlay;
import app.tracker.DeviceDatabase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.location.Location;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.gps_iot.R;

/**
 * Implements DataUpdater.ResultListener, so server results arrive in deliver, and
 * PanoramaService.SearchListener, so panorama lookups started from inputListener arrive in
 * onPanoramaSearchResult or onPanoramaSearchError.
 */
public class NewYMactivityAll extends AppCompatActivity implements DataUpdater.ResultListener, PanoramaService.SearchListener {

    /**
     * множитель размера ячейки, если в базе более 9000 устройств
     */
    private final int largeScaleFactor = 4;
    /**
     * true до первого вызова onResume
     */
    public boolean resumed;
    /**
     * Read from preferences in onCreate. sendNotifyNoShow puts both into a GET query string, with
     * the password URL-encoded.
     */
    public String apiKey;
    public String userPassword;
    /**
     * Decides which layout is inflated, which cursor columns are queried, which single-device
     * activity opens and which redo handler gets messages. Any value other than "yandex" or "osm"
     * leaves both map views null.
     */
    public String mapSource;
    public String serverUrl;
    public String serverUrlV13;
    public AlertDialog.Builder noDevicesDialog;
    /**
     * Set by deliver from the "notification_id" extra, -1 when absent. A notification is shown
     * only when this differs from the id kept by SessionHelper.
     */
    public long notificationId;

    public boolean hdMapMode;

    /**
     * Static, so it can be read without an instance. True from onCreate and onResume until onStop
     * or onDestroy.
     */
    public static boolean mapVisible;

    /**
     * Assigned to this activity in onCreate and used as the Context for dialogs, toasts and
     * resources. inputListener and logoutToLogin cast it back to an activity, so it must hold this
     * activity before those run.
     */
    public static Context appContext;

    AlertDialog.Builder notificationDialog;

    public String notificationText;
    int mapMode;

    /**
     * Shared DataUpdater instance, obtained in onCreate with this activity as listener.
     * startMonitor, stopMonitor and startOnceRequest control the polling whose results come back
     * through deliver.
     */
    DataUpdater dataService;

    /**
     * A plain tap looks up the nearest panorama to the tapped point, but only while panoramaLayer
     * reports valid. Long taps are ignored.
     */
    private final InputListener inputListener = new InputListener() {
        @Override
        public void onMapTap(@NonNull Map map, @NonNull Point point) {
            // The session is kept in a field, and appContext is passed as the SearchListener, so
            // the result lands in onPanoramaSearchResult.
            if (panoramaLayer.isValid()) {
                panoramaSearchSession = panoramaService.findNearest(point, (NewYMactivityAll)appContext);
            }
        }

        @Override
        public void onMapLongTap(@NonNull Map map, @NonNull Point point) {
        }
    };

    /**
     * Each time the viewer's heading changes, pan_marker is redrawn and rotated by the player's
     * azimuth so the map marker shows the viewing direction.
     */
    private final DirectionChangeListener panoramaDirectionListener = new DirectionChangeListener() {
        @Override
        public void onPanoramaDirectionChanged(@NonNull Player player) {
            Log.d("mapact", "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            if (panoramaMarker != null) {
                Drawable mIcon = ContextCompat.getDrawable(appContext, R.drawable.pan_marker);
                // The drawable is painted into an ARGB bitmap because ImageProvider.fromBitmap
                // needs a bitmap. The drawable's intrinsic size gives the canvas size.
                Bitmap bitmap = Bitmap.createBitmap(mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                mIcon.draw(canvas);
                Matrix matrix = new Matrix();
                // With filtering on, a non-right-angle rotation gives a larger bitmap that holds
                // the whole rotated square.
                matrix.postRotate((float)player.direction().getAzimuth());
                panoramaMarker.setIcon(ImageProvider.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
            }
        }
    };

    /**
     * When the viewer steps to another panorama, the map marker follows to the player's new
     * position.
     */
    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        @Override
        public void onPanoramaChanged(@NonNull Player player) {
            Log.d("mapact", "panorama changed: " + String.valueOf(player.position().getLatitude()) + ", " + String.valueOf(player.position().getLongitude()));
            updatePanoramaMarker(player.position());
        }
    };

    /**
     * SQL fragment that lists parent ids and always ends with ")", which closes the "(parent_id="
     * opened in every newdevstats query. Example: "5 OR parent_id=7)" makes the clause
     * "(parent_id=5 OR parent_id=7)".
     */
    String parentIdFilter;
    /**
     * максимальная широта на карте
     */
    Double maxLat;
    /**
     * The bounds start at the opposite extremes (max at -Double.MAX_VALUE, min at
     * Double.MAX_VALUE). calculateZoomSpan rescans the cursor only while any bound still holds its
     * start value, so the span is measured once per activity instance.
     */
    Double maxLon;
    /**
     * минимальная широта на карте
     */
    Double minLat;
    Double minLon;
    /**
     * курсор базы данных с устройствами
     */
    Cursor deviceCursor;
    /**
     * From the "firstpage" preference. 0 means the map was opened from the list, so Back returns
     * there. 1 means the map is the start page, so Back asks to log out, the logout icon and the
     * options menu appear, and an empty device list does not leave the screen.
     */
    int firstPage;
    /**
     * Any message shows noDevicesDialog. Both redo tasks send message 1 when the cursor had no
     * rows.
     */
    Handler messageHandler;
    ProgressDialog progressDialog;
    /**
     * clockThread posts to clockHandler every 15 seconds, and the handler calls updateHeaderTime
     * on the main thread, because the toolbar may only be changed there.
     */
    Handler clockHandler;
    Thread clockThread;
    /**
     * Yandex map view
     */
    MapView yandexMapView;
    /**
     * OSM map
     */
    org.osmdroid.views.MapView osmMapView;
    /**
     * Both are children of the root collection. balloonCollection holds at most one info balloon.
     * markerCollection holds placemarks, accuracy circles and the clustered collection, and
     * clearMarkers empties it before each redraw.
     */
    MapObjectCollection balloonCollection;
    MapObjectCollection markerCollection;
    /**
     * sid of the device whose balloon is open, 0 when none. Tapping the same marker again resets
     * it to 0 and leaves the balloon cleared, which toggles it off.
     */
    long selectedSid;
    /**
     * From "ftload_fl", true until the first successful deliver stores false. While true, onCreate
     * shows a spinner and defers setupMapMarkers and the zoom span to deliver.
     */
    boolean firstLoad;
    public int fetchCount;
    /**
     * All five listeners are created in setupMapMarkers. YandexRedoTask uses clusterListener and
     * yandexMarkerTapListener, so a Yandex redraw needs setupMapMarkers to have run first.
     */
    private ClusterTapListener clusterTapListener;
    private ClusterListener clusterListener;
    private CameraListener cameraListener;
    private MapObjectTapListener balloonTapListener;
    private MapObjectTapListener yandexMarkerTapListener;
    /**
     * радиус области отрисовки маркеров (в ячейках)
     */
    private int clusterRadius;
    /**
     * zoom factor for calculation cell size
     */
    private int zoomFactor;
    int zoomLevelCount;
    private boolean satelliteLayer;

    private PanoramaService panoramaService;
    private PanoramaService.SearchSession panoramaSearchSession;
    private PanoramaLayer panoramaLayer;
    private PanoramaView panoramaView;
    /**
     * Starts false; onPanoramaSearchResult opens a panorama only while it is true.
     */
    private boolean panoramaEnabled;

    /**
     * Set just before leaving for the device list. onStop then keeps the data monitor running once
     * and resets the flag.
     */
    private boolean returningToList;

    /**
     * DB Helper
     */
    DeviceDatabase deviceDb;
    ScaleBarOverlay scaleBar;
    IMapController osmMapController;
    /**
     * current center cell coordinates
     */
    int cellX, cellY;
    /**
     * current cell size
     */
    double osmCellSize;
    /**
     * Cell size in degrees of longitude for the Yandex map, recomputed by the camera listener. The
     * activity's cellX and cellY hold the centre cell of the last redraw, while each redo task
     * computes its own cell in onPreExecute.
     */
    double yandexCellSize;
    /**
     * use clustering
     */
    private boolean useClustering;
    /**
     * Checked by the my-location buttons. While they are null a "no location" toast is shown
     * instead of moving the map.
     */
    Marker myLocationMarker;
    PlacemarkMapObject myLocationPlacemark;
    /**
     * Created lazily by updatePanoramaMarker in the root collection, so clearMarkers, which only
     * clears markerCollection, never removes it.
     */
    PlacemarkMapObject panoramaMarker;
    Vector pendingDevices;
    /**
     * Value of the "language" preference. When switching back from the satellite layer without HD
     * mode, 0 selects MAPNIK and anything else the default tile source.
     */
    private int languageIndex;
    MapObjectCollection rootMapObjects;
    /**
     * Latest task of each kind. An AsyncTask runs only once, so the redo handlers create a new
     * instance each time and only when the current one is not RUNNING.
     */
    YandexRedoTask yandexRedoTask;
    OsmRedoTask osmRedoTask;
    /**
     * true - область показа устройств уже рассчитана
     */
    volatile boolean spanCalculated;
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * Set from the "updwarning_a" and "updwarning_b" extras in deliver and cleared after the
     * upgrade dialog is built.
     */
    boolean upgradeWarningA;
    boolean upgradeWarningB;

    /**
     * Static and replaced in each onCreate. Every message, whatever its what code (1 to 4 here),
     * triggers the same redraw; the code only tells where the request came from.
     */
    static Handler yandexRedoHandler;
    Handler osmRedoHandler;
    /**
     * Any message calls refreshIfOnline.
     */
    Handler networkHandler;

    /**
     * Puts the zoom-span bounds at their sentinel values and every other field at its starting
     * value, before onCreate reads preferences.
     */
    public NewYMactivityAll() {
        maxLat = maxLon = -Double.MAX_VALUE;
        minLat = minLon = Double.MAX_VALUE;
        selectedSid = 0;
        clusterRadius = 7;
        zoomFactor = 1;
        satelliteLayer = false;
        languageIndex = 0;
        panoramaEnabled = false;
        yandexRedoTask = null;
        osmRedoTask = null;
        spanCalculated = false;
        // The listener receives this activity so location fixes can reach its map objects.
        locationListener = new YandexOsmLocationListener(this);
        apiKey = "";
        userPassword = "";
        mapSource = "";
        hdMapMode = false;
        serverUrl = "";
        serverUrlV13 = "";
        deviceCursor = null;
        activityAlive = false;
        mapMode = 0;
        notificationText = "";
        notificationDialog = null;
        upgradeWarningA = false;
        upgradeWarningB = false;
        firstPage = 0;
        parentIdFilter = "";
        fetchCount = 0;
        messageHandler = null;
        zoomLevelCount = 0;
        cellX = 0;
        cellY = 0;
        pendingDevices = new Vector();
        resumed = false;
        returningToList = false;
    }



    /**
     * Blocking GET that returns only a status word: "ok" for HTTP 200, "error.invalid url" for any
     * other code, "exception" when an exception is caught. The body is never read. Only
     * UrlFetchTask calls it, from its background thread.
     */
    private String fetchUrlStatus(String strURL) throws IOException {

        InputStream stream = null;
        try {
            URL url = new URL(strURL);

            HttpURLConnection conn;
            // The check finds "https" anywhere in the URL text, not just in the scheme. Both
            // branches issue the same GET.
            if (url.toString().contains("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)conn).setRequestMethod("GET");
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection)conn).setRequestMethod("GET");
            }
            // Read timeout 10 s and connect timeout 15 s. A timeout throws, is caught below and
            // gives "exception".
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            // Example: a 404 returns "error.invalid url" without opening the input stream.
            if (response != HttpURLConnection.HTTP_OK)
                return "error.invalid url";

            stream = conn.getInputStream();

            // stream не используется дальше
            if (stream == null) {
                return "ok";
            }
            return "ok";

        } catch (Exception e) {
            // Network and URL errors are only logged, and the method falls through to "exception".
            Log.d("mapact",e.toString());
        }
        finally {
            // Closes the stream only if it was opened. An IOException from close leaves the method
            // and UrlFetchTask maps it to "error.invalid url".
            if (stream != null) {
                stream.close();
            }
        }
        // Reached only after an exception was caught above.
        return "exception";
    }

    /**
     * Opens the found panorama in panoramaView, enables move, rotation, zoom and markers, then
     * places the map marker at the player's position.
     */
    @Override
    public void onPanoramaSearchResult(@NonNull String id) {
        if (panoramaEnabled) {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(id);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();
            updatePanoramaMarker(panoramaView.getPlayer().position());
        }
    }

    /**
     * On a failed search the viewer is hidden. The map marker is left as it was.
     */
    @Override
    public void onPanoramaSearchError(@NonNull com.yandex.runtime.Error error) {
        Log.d("mapact", "panorama search error: " + error.toString());
        panoramaView.setVisibility(View.GONE);
    }

    /**
     * First call creates the placemark with the panorama icon. Later calls move it, reassert
     * z-index 8 and make it visible again if hidden.
     */
    private void updatePanoramaMarker(@NonNull Point position) {
        if (panoramaMarker == null) {
            // Added to the root collection rather than markerCollection, so marker redraws do not
            // delete it.
            panoramaMarker = rootMapObjects.addPlacemark(position);
            panoramaMarker.setIcon(ImageProvider.fromResource(appContext, R.drawable.pan_marker));
            panoramaMarker.setZIndex(8.0f);
            return;
        }
        panoramaMarker.setGeometry(position);
        panoramaMarker.setZIndex(8.0f);
        if (!panoramaMarker.isVisible()) {
            panoramaMarker.setVisible(true);
        }
    }

    /**
     * всплывающее окно маркера устройства на карте OSM
     */
    private class BubbleOverlay extends MarkerInfoWindow  {

        long deviceId;

        /**
         * Uses the bonuspack_bubble layout. sid is the device's _id (cursor column 2), which
         * openDeviceStates forwards as the "id" extra.
         */
        public BubbleOverlay(org.osmdroid.views.MapView mapView, long sid) {
            super(R.layout.bonuspack_bubble, mapView);
            deviceId = sid;

        }

        /**
         * The click listener is set on every open, and tapping anywhere on the bubble background
         * opens the device's states screen and finishes the map.
         */
        @Override public void onOpen(Object item){
            super.onOpen(item);

            final LinearLayout layout = (LinearLayout)mView.findViewById(R.id.bonuspack_buble_fon);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDeviceStates(deviceId);
                }
            });

        }

        /**
         * Every setter looks up its view in mView on each call, so they work whether or not the
         * bubble is open.
         */
        public void setCoordinates(String coord) {
            TextView coord_str = (TextView)mView.findViewById(R.id.bubble_coord_str);
            coord_str.setText(coord);
        }

        public void setGroupName(String group_name) {
            TextView gname_str = (TextView)mView.findViewById(R.id.bubble_gname);
            gname_str.setVisibility(View.VISIBLE);
            gname_str.setText(group_name);
        }

        public void setVoltageText(String voltage) {

            TextView ts_str = (TextView)mView.findViewById(R.id.bubble_v);

            // The line is hidden when the value equals the "nodata" string. The value must not be
            // null, since equals is called on it.
            if (!voltage.equals(getString(R.string.nodata))) {
                ts_str.setText(voltage);
                ts_str.setVisibility(View.VISIBLE);

            }
            else
                ts_str.setVisibility(View.GONE);

        }

        public void setTimestampText(String ts) {

            TextView ts_str = (TextView)mView.findViewById(R.id.bubble_ts);
            ts_str.setText(ts);
        }

        /**
         * show=false hides the accuracy line and ignores lbsStr.
         */
        public void setLbsText(String lbsStr, boolean show) {

            TextView lbs_str = (TextView)mView.findViewById(R.id.bubble_lbs_str);
            if (show) {
                lbs_str.setText(lbsStr);
                lbs_str.setVisibility(View.VISIBLE);
            }
            else {
                lbs_str.setVisibility(View.GONE);
            }

        }

        public void setPlaceName(String placeName) {

            TextView place_str = (TextView)mView.findViewById(R.id.bubble_place);
            place_str.setVisibility(View.VISIBLE);
            place_str.setText(placeName);
        }
    }

    /**
     * Recursive: starts with parentId and, for every child group with group_type>0 and a nonzero
     * obj_count, appends " OR parent_id=" plus the id list of that child's subtree. The result has
     * no closing parenthesis; callers add ")". Example: group 5 with leaf child groups 7 (type 1)
     * and 8 (type 2) gives "5 OR parent_id=7 OR parent_id=7 OR parent_id=8", since type 1 adds its
     * id once more, which does not change the OR.
     */
    String buildParentIdFilter(int parentId) {
        String result;

        result = String.valueOf(parentId);

        // Each recursion level opens its own DeviceDatabase and closes it after its loop.
        DeviceDatabase tmpDb = new DeviceDatabase(appContext);
        // The parent id is an int, so only digits and a sign go into the SQL text.
        Cursor groups = tmpDb.database.rawQuery("select sid,group_type from newdevstats where group_type>0 AND parent_id=" + result + " AND obj_count<>0", null);

        if (groups.moveToFirst()) {
            while (!groups.isAfterLast()) {
                // Type 1 groups add their own sid directly in addition to the recursive result
                // below.
                if (groups.getInt(groups.getColumnIndex("group_type")) == 1)
                    result += " OR parent_id=" + String.valueOf(groups.getInt(groups.getColumnIndex("sid")));

                // The recursive call returns at least the child's sid, so every listed child
                // contributes itself even when it has no subgroups.
                result += " OR parent_id=" + buildParentIdFilter(groups.getInt(groups.getColumnIndex("sid")));

                groups.moveToNext();
            }
        }
        tmpDb.close();

        return result;
    }

    /**
     * проверяет, что фильтр имеет вид, формируемый buildParentIdFilter (с закрывающей скобкой)
     */
    private static boolean isParentIdFilter(String filter) {
        // Accepts only a list of integers such as "12 OR parent_id=-3)", the shape
        // buildParentIdFilter plus ")" produces. onCreate replaces any other intent value with a
        // filter built from "cur_parent_id".
        return filter.matches("-?\\d+( OR parent_id=-?\\d+)*\\)");
    }

    /**
     * Asks DataUpdater for a single refresh when a connected network exists; otherwise shows an
     * offline toast and does nothing more.
     */
    public void refreshIfOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            dataService.startOnceRequest();
        }
        else {
            Toast.makeText(this,getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * doInBackground does nothing. onPreExecute takes the cell size, centre cell and max-zoom flag
     * on the UI thread, and onPostExecute both groups the rows and draws them, so all cursor
     * access stays on the main thread.
     */
    public class YandexRedoTask extends AsyncTask  {

        int cellX;
        int cellY;
        double cellSize;
        /**
         * Maps a bucket key (Long) to a Vector of cursor positions (Integer) for the rows in that
         * bucket.
         */
        java.util.Map clusterMap;
        boolean hasRows;
        /**
         * True when the camera zoom equals the camera bounds' maximum. Then every device gets its
         * own bucket and nothing is clustered.
         */
        boolean atMaxZoom;

        public YandexRedoTask() {

            cellX = 0;
            cellY = 0;

            clusterMap = new HashMap();
            hasRows = false;
            atMaxZoom = false;
        }


        /**
         * Walks the whole cursor, drops rows without usable coordinates or outside the block of
         * cells around the centre, and groups the rest into clusterMap.
         */
        protected String collectVisibleMarkers(Void... params) {

            Log.d("mapact","yaRedotask do begin");

            try {

                // A null or empty cursor leaves hasRows false, which later shows the no-devices
                // dialog.
                if (deviceCursor != null
                    && deviceCursor.moveToFirst()) {
                    hasRows = true;

                    while (!deviceCursor.isAfterLast()) {
                        String lat = deviceCursor.getString(0);
                        String lng = deviceCursor.getString(1);

                        // A coordinate is rejected when it is null, exactly "0", or has no digit
                        // at all. "0.0" still passes because it is not the literal "0".
                        if (lat == null
                            || lat.equals("0")
                            || (!lat.matches(".*\\d+.*"))
                            || lng == null
                            || lng.equals("0")
                            || (!lng.matches(".*\\d+.*"))) {
                            deviceCursor.moveToNext();
                            continue;
                        }

                        // The cast truncates toward zero. Example: lng 37.6 with cellSize 0.5
                        // gives cell 75, while -0.3 gives 0, so cell 0 spans both sides of zero.
                        int lngCell = (int)(Double.valueOf(lng) / cellSize);
                        int latCell = (int)(Double.valueOf(lat) / cellSize);

                        // Only cells within clusterRadius of the centre cell, a 15 by 15 block for
                        // radius 7, are drawn.
                        if (lngCell < cellX - clusterRadius
                                || lngCell > cellX + clusterRadius
                                || latCell < cellY - clusterRadius
                                || latCell > cellY + clusterRadius) {
                            deviceCursor.moveToNext();
                            continue;
                        }

                        long mapKey;

                        // With clustering on and below max zoom, lngCell shifted left 16 bits plus
                        // latCell is the key, so rows in one cell share a bucket. Example: lngCell
                        // 75, latCell 111 gives 75*65536+111 = 4915311. Otherwise the row's _id
                        // (column 2) is the key, one bucket per device.
                        if (!atMaxZoom && useClustering)
                            mapKey = (long) (lngCell << 16) + latCell;
                        else
                            mapKey = deviceCursor.getLong(2);

                        Vector objects = (Vector) clusterMap.get(mapKey);

                        if (objects == null)
                            objects = new Vector();

                        // The cursor position is stored so onPostExecute can moveToPosition back
                        // to the same row.
                        objects.add(Integer.valueOf(deviceCursor.getPosition()));
                        clusterMap.put(mapKey, objects);

                        deviceCursor.moveToNext();
                    }
                }
                Log.d("mapact","yaRedotask do end");
            } catch (Exception e) {
                // Any exception ends the scan early. Buckets collected so far are still drawn.
                Log.d("mapact", "yaredo backgroung with exc: " + e.toString());
            }
            // Always "ok". The return value is not used by onPostExecute.
            return "ok";
        }

        /**
         * Returns immediately. The real work happens in onPostExecute on the UI thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return "ok";
        }

        /**
         * Runs on the UI thread, where the map window may be queried.
         */
        @Override
        protected void onPreExecute() {
            Log.d("mapact", "yaRedoTask pre");
            final DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            // Two screen points at mid-height, 100 px from the left and one fifth of the screen
            // width further right. Example: width 1080 gives x=100 and x=316, and their longitude
            // difference times zoomFactor is the cell size.
            Point c0 = yandexMapView.getMapWindow().screenToWorld(new ScreenPoint(100f, dm.heightPixels / 2));
            Point c1 = yandexMapView.getMapWindow().screenToWorld(new ScreenPoint(100 + dm.widthPixels / 5, dm.heightPixels / 2));
            // ячейка - пятая часть ширины экрана
            cellSize = (c1.getLongitude() - c0.getLongitude()) * zoomFactor;

            // The camera target decides the centre cell, so the drawn block follows the visible
            // area.
            Point current = yandexMapView.getMap().getCameraPosition().getTarget();

            cellX = (int)(current.getLongitude() / cellSize);
            cellY = (int)(current.getLatitude() / cellSize);


            // Exact float equality, so only a camera zoom at exactly the maximum disables
            // clustering.
            atMaxZoom = ((yandexMapView.getMap().getCameraPosition().getZoom() == yandexMapView.getMapWindow().getMap().getCameraBounds().getMaxZoom()));

            Log.d("mapact", "yaRedotask pre end");
        }

        /**
         * Order matters: rows are grouped first, then the old objects are cleared, then a fresh
         * clustered collection is added, so no stale placemark survives a redraw.
         */
        @Override
        protected void onPostExecute(Object result) {

            Log.d("mapact","yaRedotask post begin");
            collectVisibleMarkers();

            // Removes placemarks, circles and the previous clustered collection, all children of
            // markerCollection.
            clearMarkers();
            // New clustered collection for this redraw. clusterListener styles each cluster it
            // forms.
            ClusterizedPlacemarkCollection ymapCluster = markerCollection.addClusterizedPlacemarkCollection(clusterListener);

                // Each entry is one bucket: a cell when clustering, or one device otherwise.
                for (java.util.Map.Entry device : (Set<java.util.Map.Entry>)clusterMap.entrySet()) {
                    try {
                        Vector markers = (Vector) device.getValue();

                    if (markers != null) {
                        PlacemarkMapObject mark;

                        for (int i = 0, count = markers.size(); i < count; i++) {

                            Integer markerIndex = (Integer) markers.get(i);
                            // Moves the shared cursor to the stored row, so every column read
                            // below belongs to that device.
                            deviceCursor.moveToPosition(markerIndex);

                            // A single-device bucket gets a plain placemark and, if needed, an
                            // accuracy circle. Larger buckets go into the clustered collection,
                            // which the library merges when clusterPlacemarks runs.
                            if (markers.size() == 1) {


                                // если радиус больше 0 то отображаем окружность неточности
                                if (Double.valueOf(deviceCursor.getString(4)) > 0.0) {

                                    // Circle centred at the device with radius lbs_radius (column
                                    // 4), which MapKit takes in metres, drawn with the map style's
                                    // stroke width and z-index.
                                    CircleMapObject circle = markerCollection.addCircle(new Circle(new Point(Double.valueOf(deviceCursor.getString(0)), Double.valueOf(deviceCursor.getString(1))), Float.valueOf(deviceCursor.getString(4))));
                                    circle.setStrokeColor(appContext.getResources().getColor(R.color.soltetix_map_aprox_stroke));
                                    circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                                    circle.setFillColor(appContext.getResources().getColor(R.color.soltetix_map_aprox));
                                    circle.setZIndex(MapStyle.CIRCLE_Z_INDEX);

                                }




                                mark = markerCollection.addPlacemark(new Point(Double.valueOf(deviceCursor.getString(0)),Double.valueOf(deviceCursor.getString(1))));


                            }
                            else {
                                // Placemarks of multi-device buckets join the clustered
                                // collection.
                                mark =  ymapCluster.addPlacemark(new Point(Double.valueOf(deviceCursor.getString(0)),Double.valueOf(deviceCursor.getString(1))));

                            }


                            // Buckets over 100 members get the plain marker resource without
                            // building a direction arrow.
                            if (markers.size() > 100) {
                                mark.setIcon(ImageProvider.fromResource(appContext,markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")),deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")))));
                            }
                            else {
                                Bitmap b3;

                                // icon_type 2 rotates the marker image itself. Other types use the
                                // colour's triangle drawn at the top of a taller transparent
                                // canvas.
                                if (deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")) == 2) {

                                    b3 = BitmapFactory.decodeResource(getResources(), markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")), deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type"))));

                                }
                                else {
                                    Bitmap b = BitmapFactory.decodeResource(getResources(), triangleMarkerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color"))));
                                    // Per-icon-type height factor for the arrow canvas; unlisted
                                    // types use 1.0.
                                    double pp = 1;

                                    switch (deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type"))) {
                                        case 0:
                                            pp = 0.75;
                                            break;
                                        case 9:
                                            pp = 1.06;
                                            break;
                                        case 21:
                                            pp = 1.156;
                                            break;
                                        case 22:
                                            pp = 1.313;
                                            break;
                                        case 23:
                                            pp = 1.187;
                                            break;
                                        case 24:
                                            pp = 1.06;
                                            break;
                                        case 25:
                                            pp = 0.843;
                                            break;
                                        case 12:
                                            pp = 1.09;
                                            break;
                                        case 13:
                                            pp = 1.09;
                                            break;
                                        default:
                                            pp = 1.0;
                                    }

                                    // Canvas height is (h + floor(h*pp))*2. Example: triangle
                                    // height 20 and pp 0.75 give (20+15)*2 = 70. The triangle sits
                                    // at the top of this tall canvas, so after rotation and
                                    // centring it points away from the marker in the azimuth
                                    // direction.
                                    int h = (b.getHeight() + (int) Math.floor(b.getHeight() * pp)) * 2;
                                    b3 = Bitmap.createBitmap(b.getWidth(), h, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(b3);
                                    canvas.drawBitmap(b, 0, 0, null);

                                }


                                Matrix matrix = new Matrix();
                                // Azimuth (column 5) is in degrees.
                                matrix.postRotate(deviceCursor.getInt(5));

                                // Rotating with filtering gives a bitmap large enough for the
                                // rotated canvas, which is then centred under the marker.
                                Bitmap rotatedBitmap = Bitmap.createBitmap(b3, 0, 0, b3.getWidth(), b3.getHeight(), matrix, true);

                                Resources res = getResources();

                                Drawable arrowDrawable = new BitmapDrawable(res, rotatedBitmap);
                                if (deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")) == 2) {
                                    mark.setIcon(ImageProvider.fromBitmap(rotatedBitmap));
                                }
                                else {
                                // v_state (column 6): below 2 the plain marker icon is used, 2 or
                                // more the marker is drawn over the rotated arrow.
                                int vers = deviceCursor.getInt(6);


                                Drawable mDrawable = getResources().getDrawable(markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")), deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type"))));

                                // Devices below version 2 get no direction arrow.
                                if (vers < 2) {
                                    mark.setIcon(ImageProvider.fromResource(appContext,markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")), deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")))));
                                }
                                else {
                                Bitmap mbmp = ((BitmapDrawable) mDrawable).getBitmap();


                                // Composite canvas sized to the larger width and height of the two
                                // images, with both centred, so the marker sits on top of the
                                // arrow's centre.
                                Bitmap overlay = Bitmap.createBitmap(Math.max(mbmp.getWidth(), rotatedBitmap.getWidth()), Math.max(mbmp.getHeight(), rotatedBitmap.getHeight()), mbmp.getConfig());
                                Canvas canvas = new Canvas(overlay);

                                canvas.drawBitmap(rotatedBitmap, (overlay.getWidth() - rotatedBitmap.getWidth()) / 2, (overlay.getHeight() - rotatedBitmap.getHeight()) / 2, null);
                                canvas.drawBitmap(mbmp, (overlay.getWidth() - mbmp.getWidth()) / 2, (overlay.getHeight() - mbmp.getHeight()) / 2, null);

                                mark.setIcon(ImageProvider.fromBitmap(overlay));
                                }
                                }
                            }

                            // Column 3 is sid. The tap listener reads it back from PlacemarkData
                            // to look up the device.
                            long mapId = deviceCursor.getLong(3);

                                // The tap listener is added to every placemark, including those
                                // that end up inside clusters.
                                mark.setUserData(new PlacemarkData(mapId));
                                mark.addTapListener(yandexMarkerTapListener);


                        }
                    }
                } catch (Exception e) {
                    // A failure in one bucket is logged and the loop goes on to the next.
                    Log.d("mapact","add to yandex map with ex:" + e.toString());
                }
            }


            // Passes radius 30 and zoom 15 to the library's clustering for the placemarks added to
            // ymapCluster.
            ymapCluster.clusterPlacemarks(30,15);

            // hasRows is false only when the cursor was null or empty; message 1 shows the
            // no-devices dialog.
            if (!hasRows) {
                messageHandler.sendEmptyMessage(1);
            }
            Log.d("mapact", "yaRedoTask post ends");
        }
    }

    /**
     * Same grouping as YandexRedoTask, for osmdroid overlays. Its block radius is its own fixed
     * cellRadius, and the max-zoom check is made per row.
     */
    public class OsmRedoTask extends AsyncTask  {

        int cellX;
        int cellY;
        double cellSize;
        /**
         * container for markers data, created in background thread
         */
        java.util.Map clusterMap;
        boolean hasRows;
        /**
         * Fixed at 7, so the OSM block is always 15 by 15 cells, whatever clusterRadius holds.
         */
        private int cellRadius = 7;

        public OsmRedoTask() {

            cellX = 0;
            cellY = 0;

            clusterMap = new HashMap();
            hasRows = false;
        }

        /**
         * Same filtering, cell and key rules as collectVisibleMarkers, using the cell snapshot
         * from onPreExecute.
         */
        protected String collectOsmCells(Void... params) {

            Log.d("mapact", "osmRedotask do begin");

            try {

                if (deviceCursor != null
                        && deviceCursor.moveToFirst()) {
                    hasRows = true;

                    while (!deviceCursor.isAfterLast()) {

                        String lat = deviceCursor.getString(0);
                        String lng = deviceCursor.getString(1);

                        if (lat == null
                                || lat.equals("0")
                                || (!lat.matches(".*\\d+.*"))
                                || lng == null
                                || lng.equals("0")
                                || (!lng.matches(".*\\d+.*"))) {
                            deviceCursor.moveToNext();
                            continue;
                        }

                        int lngCell = (int)(Double.valueOf(lng) / cellSize);
                        int latCell = (int)(Double.valueOf(lat) / cellSize);

                        if (lngCell < cellX - this.cellRadius
                                || lngCell > cellX + this.cellRadius
                                || latCell < cellY - this.cellRadius
                                || latCell > cellY + this.cellRadius) {
                            deviceCursor.moveToNext();
                            continue;
                        }

                        // если находимся на максимальном масштабе кластеры не показываем
                        long mapKey;
                        // The zoom level is compared for every row. At max zoom or with clustering
                        // off the _id becomes the key, one bucket per device.
                        if ( osmMapView.getZoomLevel() != osmMapView.getMaxZoomLevel() && useClustering)
                            mapKey = (long) (lngCell << 16) + latCell;
                        else
                            mapKey = deviceCursor.getLong(2);


                        Vector objects = (Vector) clusterMap.get(mapKey);

                        if (objects == null)
                            objects = new Vector();

                        objects.add(Integer.valueOf(deviceCursor.getPosition()));
                        clusterMap.put(mapKey, objects);

                        deviceCursor.moveToNext();
                    }
                }
                Log.d("mapact","osmRedotask do end");
            }
            catch (Exception e) {
                Log.d("mapact", "osm redo background with exc: " + e.toString());
            }
            return "ok";
        }

        /**
         * Runs on the UI thread and fixes the grid for this redraw before any row is read.
         */
        @Override
        protected void onPreExecute() {

            Log.d("mapact","osmRedoTask pre");

            final DisplayMetrics dm = appContext.getResources().getDisplayMetrics();

            // A cell is one fifth of the visible longitude span. Example: a 10° wide view gives 2°
            // cells.
            cellSize = osmMapView.getProjection().getBoundingBox().getLongitudeSpan() / 5d;

            // The screen centre pixel is converted to a geopoint. Example: lng 37.6 with 2° cells
            // gives cellX 18.
            GeoPoint c0 = (GeoPoint)osmMapView.getProjection().fromPixels(dm.widthPixels/2, dm.heightPixels/2);
            cellX = (int)(c0.getLongitude() / cellSize);
            cellY = (int)(c0.getLatitude() / cellSize);

            Log.d("mapact", "osmRedotask pre end");
        }

        /**
         * create cluster overlays and add device geopoint overlays to map
         * */
        protected void addOsmMarkers(String result) {

            // Clears the old overlays, adds one DeviceMarker per single-device bucket and one
            // ClusterMarker per larger bucket, then redraws the map.
            Log.d("mapact","osmRedotask post begin");

            // Old device and cluster overlays must go first, or every redraw would stack new ones
            // on top.
            removeOsmOverlays();

            int nodes_count = 0;
            int clusters_count = 0;

            Set<java.util.Map.Entry> clusterSet = clusterMap.entrySet();

            for (java.util.Map.Entry devices : clusterSet) {

                try {
                    Vector markers = (Vector) devices.getValue();
                    if (markers == null)
                        continue;

                    // Reads the OSM cursor layout: 8 _on, 9 off_30days, 10 timeoff, 11 gps, 12 ts,
                    // 13 v, 16 group_type.
                    if (markers.size() == 1) {

                        deviceCursor.moveToPosition((Integer) markers.get(0));

                        // The marker receives lbs_radius (column 4) as a double.
                        DeviceMarker deviceMarker = new DeviceMarker(osmMapView, Double.valueOf(deviceCursor.getString(4)));
                        double tmplat = Double.valueOf(deviceCursor.getString(0));
                        double tmplng = Double.valueOf(deviceCursor.getString(1));
                        deviceMarker.setPosition(new GeoPoint(tmplat, tmplng));
                        // Keyed by _id (column 2), which the bubble passes to openDeviceStates
                        // when tapped.
                        MarkerInfoWindow bbl = new BubbleOverlay(osmMapView,deviceCursor.getLong(2));
                        deviceMarker.setInfoWindow(bbl);
                        // Tapping toggles the bubble: other open bubbles are always closed first,
                        // and this one is shown only if it was hidden. Returning true keeps
                        // osmdroid's default click handling from running.
                        deviceMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker fmarker, org.osmdroid.views.MapView map) {
                                Log.d("mapact", "on marker click " + fmarker.getTitle());

                                if (!fmarker.isInfoWindowShown()) {
                                    InfoWindow.closeAllInfoWindowsOn(map);
                                    fmarker.showInfoWindow();
                                } else {
                                    InfoWindow.closeAllInfoWindowsOn(map);
                                }

                                return true;
                            }
                        });
                        deviceMarker.setTitle(deviceCursor.getString(7));

                        // Status image: _on "1" green; _on "0" with off_30days "1" red, otherwise
                        // yellow. Any other _on value sets no image.
                        if (deviceCursor.getString(8).equals("1"))
                            deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.green32));
                        else if (deviceCursor.getString(8).equals("0"))
                            if (deviceCursor.getString(9).equals("1"))
                                deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.red32));
                            else
                                deviceMarker.setImage(appContext.getResources().getDrawable(R.drawable.yellow32));

                        // timeoff (column 10) becomes the snippet.
                        deviceMarker.setSnippet(deviceCursor.getString(10));


                        ((BubbleOverlay)deviceMarker.getInfoWindow()).setCoordinates(getString(R.string.nm_gpsfrom) + " " + deviceCursor.getString(11));
                        ((BubbleOverlay)deviceMarker.getInfoWindow()).setTimestampText(deviceCursor.getString(12));
                        ((BubbleOverlay)deviceMarker.getInfoWindow()).setVoltageText(deviceCursor.getString(13));

                        // A positive radius adds an accuracy line such as the "koord_error" text,
                        // the radius and the "metr" suffix. Zero or less hides the line.
                        if (Double.valueOf(deviceCursor.getString(4)) > 0) {
                            ((BubbleOverlay)deviceMarker.getInfoWindow()).setLbsText(getString(R.string.koord_error)
                                                                                + " " + deviceCursor.getString(4)
                                                                                + getString(R.string.metr), true);
                        }
                        else {
                            ((BubbleOverlay)deviceMarker.getInfoWindow()).setLbsText("", false);
                        }

                        // Any group_type above 0 shows the fixed group hint string rather than a
                        // group name.
                        if (deviceCursor.getInt(16) > 0) {
                            ((BubbleOverlay)deviceMarker.getInfoWindow()).setGroupName(getString(R.string.allmap_balloon_group_hint));
                        }
                        // place is looked up by column name and shown only when it is non-null,
                        // non-empty and not the "nodata" text.
                        String placeName = deviceCursor.getString(deviceCursor.getColumnIndex("place"));
                        if (placeName != null && (!placeName.isEmpty() && !placeName.equals(getString(R.string.nodata)))) {
                            ((BubbleOverlay)deviceMarker.getInfoWindow()).setPlaceName(placeName);
                        }
                        // The plain icon is set first, centred on the position. The arrow steps
                        // below may replace it.
                        deviceMarker.setIcon(appContext.getResources().getDrawable(markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")),deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")))));
                        deviceMarker.setAnchor(0.5f, 0.5f);

                        // Plain marker bitmap kept for the composite with the direction arrow.
                        Bitmap mbmp = ((BitmapDrawable) appContext.getResources().getDrawable(markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")),deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type"))))).getBitmap();
                        nodes_count++;

                        // стрелка направления движения
                        Bitmap b3;

                        // Same arrow construction as the Yandex task: type 2 rotates the marker
                        // itself, other types use the triangle canvas.
                        if (deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")) == 2) {

                            b3 = BitmapFactory.decodeResource(getResources(), markerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color")), deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type"))));

                        }
                        else {
                            Bitmap b = BitmapFactory.decodeResource(getResources(), triangleMarkerResId(deviceCursor.getInt(deviceCursor.getColumnIndex("icon_color"))));
                            double pp = 1;

                            switch (deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type"))) {
                                case 0:
                                    pp = 0.75;
                                    break;
                                case 9:
                                    pp = 1.06;
                                    break;
                                case 21:
                                    pp = 1.156;
                                    break;
                                case 22:
                                    pp = 1.313;
                                    break;
                                case 23:
                                    pp = 1.187;
                                    break;
                                case 24:
                                    pp = 1.06;
                                    break;
                                case 25:
                                    pp = 0.843;
                                    break;
                                case 12:
                                    pp = 1.09;
                                    break;
                                case 13:
                                    pp = 1.09;
                                    break;
                                default:
                                    pp = 1.0;
                            }

                            // Same height rule as the Yandex task. Example: height 16 with pp 1.06
                            // gives (16+16)*2 = 64, since floor(16.96) is 16.
                            int h = (b.getHeight() + (int) Math.floor(b.getHeight() * pp)) * 2;
                            b3 = Bitmap.createBitmap(b.getWidth(), h, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(b3);
                            canvas.drawBitmap(b, 0, 0, null);

                        }


                        Matrix matrix = new Matrix();
                        matrix.postRotate(deviceCursor.getInt(5));

                        Bitmap rotatedBitmap = Bitmap.createBitmap(b3, 0, 0, b3.getWidth(), b3.getHeight(), matrix, true);

                        BitmapDrawable arrowDrawable = new BitmapDrawable(getResources(), rotatedBitmap);
                        if (deviceCursor.getInt(deviceCursor.getColumnIndex("icon_type")) == 2) {
                            deviceMarker.setIcon(arrowDrawable);
                        }
                        else {
                            // Version 2 and above get the marker-over-arrow composite. Lower
                            // versions keep the plain icon set above.
                            int vers = deviceCursor.getInt(6);
                            if (vers >= 2) {


                                Bitmap overlay = Bitmap.createBitmap(Math.max(mbmp.getWidth(), rotatedBitmap.getWidth()), Math.max(mbmp.getHeight(), rotatedBitmap.getHeight()), mbmp.getConfig());
                                Canvas canvas = new Canvas(overlay);

                                canvas.drawBitmap(rotatedBitmap, (overlay.getWidth() - rotatedBitmap.getWidth()) / 2, (overlay.getHeight() - rotatedBitmap.getHeight()) / 2, null);
                                canvas.drawBitmap(mbmp, (overlay.getWidth() - mbmp.getWidth()) / 2, (overlay.getHeight() - mbmp.getHeight()) / 2, null);

                                deviceMarker.setIcon(new BitmapDrawable(getResources(), overlay));
                            }
                        }

                        // The marker is added on top of the existing overlays.
                        osmMapView.getOverlays().add(deviceMarker);
                    }
                    else if (markers.size() > 1) {

                        // Bounds start at opposite extremes so the first member sets all four.
                        double n_lat = -Double.MAX_VALUE;
                        double s_lat = Double.MAX_VALUE;
                        double e_lon = -Double.MAX_VALUE;
                        double w_lon = Double.MAX_VALUE;

                        for (Iterator i = markers.iterator(); i.hasNext(); ) {
                            int row = (Integer) i.next();
                            // Positions come from getPosition after moveToFirst, so they are never
                            // negative.
                            if (row >= 0) {
                                deviceCursor.moveToPosition(row);

                                n_lat = Math.max(Double.valueOf(deviceCursor.getString(0)), n_lat);
                                s_lat = Math.min(Double.valueOf(deviceCursor.getString(0)), s_lat);
                                e_lon = Math.max(Double.valueOf(deviceCursor.getString(1)), e_lon);
                                w_lon = Math.min(Double.valueOf(deviceCursor.getString(1)), w_lon);
                            }

                        }
                        // osmdroid's BoundingBox takes north, east, south, west in that order.
                        org.osmdroid.util.BoundingBox osmmBox = new org.osmdroid.util.BoundingBox(n_lat, e_lon, s_lat, w_lon);

                        Marker clusterMarker = new ClusterMarker(appContext, osmMapView, osmmBox, markers.size());
                        clusterMarker.setIcon(getResources().getDrawable(R.drawable.osm_cluster_icon));
                        clusterMarker.setAnchor(0.5f, 0.5f);
                        // The cluster sits at the centre of its members' box, not at their
                        // average. Example: latitudes 55 and 57 give 56 whatever the member count.
                        double tmplat = (n_lat + s_lat) / 2;
                        double tmplng = (e_lon + w_lon) / 2;
                        clusterMarker.setPosition(new GeoPoint(tmplat, tmplng));


                        clusterMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker fmarker, org.osmdroid.views.MapView map) {
                                // Zooms to the members' box without animation, then message 11
                                // asks for a redraw at the new zoom.
                                map.zoomToBoundingBox(((ClusterMarker)fmarker).bounds, false);
                                osmRedoHandler.sendEmptyMessage(11);
                                // Returning false leaves the tap unconsumed.
                                return false;
                            }
                        });

                        osmMapView.getOverlays().add(clusterMarker);
                        clusters_count++;
                    }
                } catch (Exception e) {
                    Log.d("mapact", "add to OSM map with ex:" + e.toString());
                }
            }

            // Counts only successfully added overlays.
            Log.d("mapact","markers: " + String.valueOf(nodes_count) + ", clusters: " + String.valueOf(clusters_count));
            osmMapView.invalidate();

            // Same empty-cursor signal as the Yandex task.
            if (!hasRows) {
                messageHandler.sendEmptyMessage(1);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return "ok";
        }

        /**
         * Grouping and drawing both run here on the UI thread. The value from collectOsmCells is
         * not used by addOsmMarkers.
         */
        @Override
        protected void onPostExecute(Object result) {
            addOsmMarkers(collectOsmCells());
        }

    }

    /**
     * Clears only markerCollection. Balloons and the panorama marker live in other collections.
     */
    public void clearMarkers() {
        markerCollection.clear();
    }


    /**
     * Closes all bubbles, then removes overlays whose class is exactly DeviceMarker, ClusterMarker
     * or DeviceOverlay. The scale bar and the map-events overlay stay.
     */
    public void removeOsmOverlays() {

        // прячем баблы
        InfoWindow.closeAllInfoWindowsOn(osmMapView);


        List<Overlay> osmMapOverlays = osmMapView.getOverlays();


        for (Overlay overlay : osmMapOverlays) {

            // getClass() equality matches only the exact class, not subclasses.
            if (overlay.getClass() == DeviceMarker.class) {
                ((Marker) overlay).closeInfoWindow();
                osmMapOverlays.remove(overlay);
            }

            if (overlay.getClass() == ClusterMarker.class) {
                ((Marker) overlay).closeInfoWindow();

                osmMapOverlays.remove(overlay);
            }
            if (overlay.getClass() == DeviceOverlay.class) {
                osmMapOverlays.remove(overlay);
            }

        }

        // Forces a repaint so removed overlays disappear at once.
        osmMapView.invalidate();
    }

    /**
     * Registers the shared listener for each enabled provider. If setupMapMarkers has not run,
     * locationManager is null and the call throws, which onResume catches and logs.
     */
    public void startLocationUpdates() {

        Log.d("mapact", "location updates started");

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Minimum interval 35000 ms and minimum distance 0, so fixes come by time only.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000, 0, locationListener);
        }
    }

    /**
     * Unregisters the listener from all providers; nothing happens when setupMapMarkers never set
     * locationManager.
     */
    public void stopLocationUpdates() {
        Log.d("mapact", "location updates stopped");
        // если уже запущен апдейт - убиваем
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);

    }


    /**
     * рассчитывает область, в которую попадают все устройства, и показывает её на карте
     */
    public void calculateZoomSpan() {

        // Any exception, from the cursor or from the map camera, is logged and the camera stays
        // where it was.
        try {

            // A missing or closed cursor leaves the map untouched.
            if ((deviceCursor == null) || deviceCursor.isClosed())
                return;
            // The box is rescanned only while any bound still holds its sentinel; after one full
            // scan later calls reuse it.
            if (maxLat.doubleValue() == -Double.MAX_VALUE || maxLon.doubleValue() == -Double.MAX_VALUE
                || minLat.doubleValue() == Double.MAX_VALUE || minLon.doubleValue() == Double.MAX_VALUE) {

                deviceCursor.moveToFirst();
                    logMapEvent("allmap zoomspan start calculate");
                while (!deviceCursor.isAfterLast()) {
                    String lat = deviceCursor.getString(0);
                    String lng = deviceCursor.getString(1);
                    // Same coordinate filter as the redo tasks.
                    if (lat == null ||lat.equals("0") || (!lat.matches(".*\\d+.*"))
                            || lng == null || lng.equals("0") || (!lng.matches(".*\\d+.*"))) {
                        deviceCursor.moveToNext();
                        continue;
                    }

                    double mlat = Double.valueOf(lat);
                    double mlon = Double.valueOf(lng);
                    // Autoboxing stores the new extremes back into the Double fields.
                    maxLat = Math.max(mlat, maxLat.doubleValue());
                    minLat = Math.min(mlat, minLat.doubleValue());
                    maxLon = Math.max(mlon, maxLon.doubleValue());
                    minLon = Math.min(mlon, minLon.doubleValue());

                    deviceCursor.moveToNext();
                }
                    logMapEvent("allmap zoomspan end calculate");
            }


            // Flies to the position that fits all devices, then, once that move finishes, zooms
            // out one level around the same target.
            if (mapSource.equals("yandex")) {
                yandexMapView.getMap().move(yandexMapView.getMap().cameraPosition(Geometry
                        .fromBoundingBox(new BoundingBox(new Point(minLat, minLon), new Point(maxLat, maxLon)))),
                        new Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {

                            @Override public void onMoveFinished(boolean completed) {
                                // The second move runs in the first move's callback, so it starts
                                // from the fitted position.
                                yandexMapView.getMap().move(
                                        new CameraPosition(yandexMapView.getMap().getCameraPosition().getTarget(), yandexMapView.getMap().getCameraPosition().getZoom() - 1, 0f, 0f),
                                        new Animation(Animation.Type.LINEAR, 2),
                                        null
                                );
                            }
                        }
                );

            } else if (mapSource.equals("osm")) {

                // osmdroid's BoundingBox order: north, east, south, west.
                org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(maxLat.doubleValue(), maxLon.doubleValue(), minLat.doubleValue(), minLon.doubleValue());

                // Centring before zoomToBoundingBox puts the box's middle in view even if the zoom
                // change is clamped.
                osmMapController.setCenter(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2));
                osmMapView.zoomToBoundingBox(box, false);

                osmMapView.invalidate();

            }
        } catch (Exception e) {
            Log.d("mapact","error read DB: " + e.toString());
        }
    }

    /**
     * сбрасываем сессию и переходим на экран входа
     */
    public void logoutToLogin() {
        // Clears the session, opens the login screen and finishes this activity through
        // appContext.
        SessionHelper.clearSession();
        Intent i = new Intent(appContext, loginActivity.class);
        appContext.startActivity(i);
        ((Activity)appContext).finish();
    }


    void onDataLoaded() {

    }



    /**
     * обновление часов в header
     */
    public void updateHeaderTime() {


        // Formats the current time in the user's offset and appends the offset. Example: "user_tz"
        // "+05:00" gives zone GMT+05:00 and a subtitle of the dd.MM.yyyy HH:mm time followed
        // directly by "+05:00".
        final SharedPreferences global_prefs = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // "+03:00" is used when the preference is absent.
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT" + global_prefs.getString("user_tz", "+03:00")));
        String subtitle = (String)sdf1.format(new Date()) + global_prefs.getString("user_tz", "+03:00");

        getSupportActionBar().setSubtitle(subtitle);
    }



    public int triangleMarkerResId(int color_id) {
        // Resolves drawable "marker_triangle_<color>" by name. getIdentifier returns 0 when no
        // such drawable exists.
        String mname = "marker_triangle_" + String.valueOf(color_id);
        return getResources().getIdentifier(mname, "drawable", getPackageName());
    }

    public int markerResId(int color_id, int marker_id) {
        // Example: colour 3 and type 21 look up drawable "marker_3_21". The result is 0 when it is
        // missing.
        String mname = "marker_" + String.valueOf(color_id) + "_" + String.valueOf(marker_id);
        return getResources().getIdentifier(mname, "drawable", getPackageName());
    }



    /**
     * Passes the device _id as the string extra "id" and finishes the map.
     */
    public void openDeviceStates(long mapId) {
        Intent in = new Intent(appContext, NewDeviceStatesActivity.class);
        in.putExtra("id", String.valueOf(mapId));
        startActivity(in);
        finish();

    }

    /**
     * Opens the single-device map for the row with this _id, or its states screen when it has no
     * coordinates. Nothing opens when _on holds the "nodata" text.
     */
    public void openDeviceDetails(long mapId) {
        // Clears and persists the first-load flag so the next map start skips the spinner.
        if (firstLoad) {
            firstLoad = false;
            SharedPreferences.Editor ed_global = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

            ed_global.putBoolean("ftload_fl", firstLoad);
            ed_global.commit();

        }

        Intent in = null;
        // The single-device activity matches the current map source.
        if (mapSource.equals("yandex")) {
            in = new Intent(appContext, NewYMactivity.class);

        }
        else if (mapSource.equals("osm"))
            in = new Intent(appContext, OSMMapActivity.class);

        String[] projection = {"_on","sid","name","lat","lng"};

        // A local cursor, separate from the field deviceCursor, closed at the end of this method.
        Cursor deviceCursor = deviceDb.database.query("newdevstats",projection,"_id=" + String.format("%d",mapId),null,null,null,null);
        if (deviceCursor.moveToFirst()) {
            // Rows whose _on equals "nodata" are skipped, and the map stays open.
            if (!deviceCursor.getString(deviceCursor.getColumnIndex("_on")).equals(NewYMactivityAll.this.getString(R.string.nodata))) {

                in.putExtra("sid", deviceCursor.getInt(deviceCursor.getColumnIndex("sid")));
                in.putExtra("name", deviceCursor.getString(deviceCursor.getColumnIndex("name")));

                in.putExtra("lat", deviceCursor.getString(deviceCursor.getColumnIndex("lat")));
                in.putExtra("lng", deviceCursor.getString(deviceCursor.getColumnIndex("lng")));

                // Same rule as the redo tasks: "0" or digit-free coordinates count as missing.
                if (deviceCursor.getString(deviceCursor.getColumnIndex("lat")).equals("0")
                        || !deviceCursor.getString(deviceCursor.getColumnIndex("lat")).matches(".*\\d+.*")
                        || deviceCursor.getString(deviceCursor.getColumnIndex("lng")).equals("0")
                        || !deviceCursor.getString(deviceCursor.getColumnIndex("lng")).matches(".*\\d+.*")) {
                    // нет координат - переходим к состояниям устройства
                    Toast.makeText(appContext,getString(R.string.newds_badgeo),Toast.LENGTH_LONG).show();

                    Intent ins = new Intent(appContext, NewDeviceStatesActivity.class);
                    ins.putExtra("id", String.valueOf(mapId));
                    startActivity(ins);
                    finish();

                } else {
                    startActivity(in);
                    finish();
                }

            }
        }
        // Closed on every path, including when no row matched.
        deviceCursor.close();

    }


    /**
     * Tells the server not to show this notification again. Offline nothing is sent and no message
     * is shown.
     */
    public void sendNotifyNoShow(long mapId) {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            String funcName = "user/notify_noshow?";

            String url = serverUrl + funcName;

            try {
                // Only the password is URL-encoded. UTF-8 always exists on the JVM, so the catch
                // only logs.
                url = url + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("mapact",e.toString());
            }

            // Example result: serverUrl + "user/notify_noshow?api_key=K&pwd=P&id=42".
            url = url + "&id=" + String.valueOf(mapId);
            Log.d("mapact", funcName + "id=" + String.valueOf(mapId));
            new UrlFetchTask().execute(new String[]{url});
        }
    }

    /**
     * Shows a blocking progress dialog, runs fetchUrlStatus in the background and dismisses the
     * dialog when done. The status string is not acted on.
     */
    public class UrlFetchTask extends AsyncTask {

        public UrlFetchTask() {
            super();
        }


        /**
         * An IOException from the fetch turns into "error.invalid url".
         */
        protected String fetchInBackground(String... urls) {
            try {
                return fetchUrlStatus(urls[0]);
            } catch (IOException e) {
                progressDialog.dismiss();
                // Error reading the data.
                return("error.invalid url");
            }
        }

        /**
         * The dialog is dismissed only while the activity is not finishing and a dialog exists.
         */
        protected void onFetchFinished(String result) {
            if (!isFinishing() && (progressDialog != null)) {
                progressDialog.dismiss();
            }
        }



        /**
         * The Object array from execute is cast to String[]; only urls[0] is used.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFetchFinished((String)result);
        }



        @Override
        protected void onPreExecute() {

            // Built with appContext and not cancelable, so the user waits until onPostExecute.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

    }


    @Override
    public void onBackPressed() {
        // firstPage 0 returns to the list. firstPage 1 asks before logging out. Any other value
        // does nothing.
        switch (firstPage) {
            case 0:
                Intent ty = new Intent(appContext, NewSolteTixActivity.class);
                // Set before startActivity so the onStop that follows keeps the data monitor
                // running.
                returningToList = true;
                startActivity(ty);
                finish();
                break;
            case 1:

                // OK calls logoutToLogin; Cancel only closes the dialog.
                AlertDialog.Builder logoutB = new AlertDialog.Builder(this);
                logoutB.setCancelable(true);
                logoutB.setTitle(appContext.getString(R.string.newmain_exitdialog_text));

                logoutB.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logoutToLogin();
                            }
                        });
                logoutB.setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                logoutB.show();
                break;
        }

    }

    @SuppressLint({"LongLogTag", "ResourceType"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: appContext and preferences come first, then locale, data service, map
        // view, toolbar, parent filter and cursor. The redo handlers are created last, so redraw
        // requests come later from onStart's delayed runnable or from deliver.
        super.onCreate(savedInstanceState);

        // From API 35, when insets are applied a black view as tall as the status bar inset is
        // added to the content root.
        if (Build.VERSION.SDK_INT >= 35) {
            View v = (View) this.findViewById(android.R.id.content);
            v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // подложка под строку состояния
                    Insets incl = insets.getInsets(android.view.WindowInsets.Type.statusBars());

                    View statusBarBackgroundView = new View(getWindow().getContext());
                    statusBarBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, incl.top));
                    statusBarBackgroundView.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(statusBarBackgroundView);

                    return insets;
                }
            });
        }

        // Must be set before any dialog or resource lookup below.
        appContext = this;

        // read preferences
        SharedPreferences global_prefs = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Empty strings are the defaults when no credentials are stored.
        apiKey = global_prefs.getString("api_key", "");
        userPassword = global_prefs.getString("user_pwd", "");
        mapSource = global_prefs.getString("map_source", getString(R.string.default_map_source));
        hdMapMode = global_prefs.getBoolean("map_hd_mode", false);

        serverUrl = global_prefs.getString("server", getString(R.string.newhost));
        // Derived from serverUrl by replacing "/v1/" with "/v1.3/".
        serverUrlV13 = serverUrl.replace("/v1/", "/v1.3/");

        SessionHelper.getLastNotificationId();

        global_prefs.getLong("notificationId", 0);

        Resources res = getResources();
        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();

        // The "language" preference indexes locale_list. Without it, LocaleIndexHelper maps the
        // system language to an index.
        final String[] locales = getResources().getStringArray(R.array.locale_list);
        int defaultLang = new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage());
        int loc_nb = global_prefs.getInt("language", defaultLang);
        conf.locale = new Locale(locales[loc_nb]);

        // Applies the locale to resources, so later getString calls use the chosen language.
        res.updateConfiguration(conf, res.getDisplayMetrics());

        // Default 0 for a Russian locale and 1 otherwise, used only when the preference is absent.
        languageIndex = global_prefs.getInt("language", conf.locale.getLanguage().equals("ru") ? 0 : 1);

        satelliteLayer = global_prefs.getBoolean("osmmap_sat_layer",false);

        // This activity becomes the listener that receives deliver calls.
        dataService = DataUpdater.getInstance(AppExecutors.getInstance(),getApplicationContext(),this);

        firstLoad = global_prefs.getBoolean("ftload_fl", true);
        firstPage = global_prefs.getInt("firstpage", 0);

        // Built once here and shown by messageHandler whenever a redraw finds no rows.
        noDevicesDialog = new AlertDialog.Builder(appContext);
        noDevicesDialog.setMessage(getString(R.string.no_dev_for_map));
        noDevicesDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
                    public void onClick(DialogInterface dlg, int arg1) {
                dlg.dismiss();
            }
        });

        // The dialog is not shown while finishing. A failure to show it, such as a lost window, is
        // only logged.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {

                try {
                    if (!isFinishing()) {
                        noDevicesDialog.show();
                    }
                } catch (Exception e) {
                    Log.d("mapact","try to show ndfm message with exc: " + e.toString());
                }
            }
        };

        // Yandex branch: MapKit is initialised before setContentView, because the layout creates
        // the MapView.
        if (mapSource.equals("yandex")) {

            // Runs before setContentView, since inflating the MapView needs MapKit set up.
            MapKitFactory.initialize(this);
            setContentView(R.layout.newyandexmapall);
            yandexMapView = (MapView) findViewById(R.id.map);
            rootMapObjects = yandexMapView.getMap().getMapObjects();
            // Balloons and markers get separate collections under the root, so each can be cleared
            // on its own.
            balloonCollection = rootMapObjects.addCollection();
            markerCollection = rootMapObjects.addCollection();

            findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Centres on the current location placemark and zooms in one level. Without a
                    // fix a toast is shown.
                    if (myLocationPlacemark != null) {
                        yandexMapView.getMap().move(new CameraPosition(myLocationPlacemark.getGeometry(), yandexMapView.getMap().getCameraPosition().getZoom() + 1, 0f, 0f)
                        );
                    }
                    else
                        Toast.makeText(appContext,getString(R.string.newmap_nomylocation),Toast.LENGTH_LONG).show();

                }
            });
            findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zoom steps are clamped to the camera bounds. Example: at zoom 20 with max
                    // 20, zoom-in does nothing.
                    if (yandexMapView.getMap().getCameraPosition().getZoom() + 1 <= yandexMapView.getMapWindow().getMap().getCameraBounds().getMaxZoom())
                        yandexMapView.getMap().move(new CameraPosition(yandexMapView.getMap().getCameraPosition().getTarget(), yandexMapView.getMap().getCameraPosition().getZoom() + 1, 0f, 0f));
                }
            });
            findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (yandexMapView.getMap().getCameraPosition().getZoom() - 1 >= yandexMapView.getMapWindow().getMap().getCameraBounds().getMinZoom())
                        yandexMapView.getMap().move(new CameraPosition(yandexMapView.getMap().getCameraPosition().getTarget(), yandexMapView.getMap().getCameraPosition().getZoom() - 1, 0f, 0f));
                }
            });
            // On a finished camera move it recomputes the cell size and centre cell the way
            // YandexRedoTask does, asks for a redraw when the centre has moved far enough, and
            // updates the ruler text.
            cameraListener = new CameraListener() {
                @Override
                public void onCameraPositionChanged(
                        @NonNull Map map,
                        @NonNull CameraPosition cameraPosition,
                        @NonNull CameraUpdateReason cameraUpdateReason,
                        boolean b) {
                    // The last parameter is MapKit's "finished" flag, so intermediate animation
                    // frames are ignored.
                    if (b) {
                        DisplayMetrics dm =  appContext.getResources().getDisplayMetrics();
                        Point c0 = yandexMapView.getMapWindow().screenToWorld(new ScreenPoint(100f, dm.heightPixels / 2));
                        Point c1 = yandexMapView.getMapWindow().screenToWorld(new ScreenPoint(100 + dm.widthPixels / 5, dm.heightPixels / 2));
                        // ячейка - пятая часть ширины экрана
                        yandexCellSize = (c1.getLongitude() - c0.getLongitude()) * zoomFactor;

                        Point current = yandexMapView.getMap().getCameraPosition().getTarget();

                        int cx = (int)(current.getLongitude() / yandexCellSize);
                        int cy =  (int)(current.getLatitude() / yandexCellSize);

                        // Example: with cellX 100, cx 104 keeps the current drawing, while cx 105
                        // or 95 triggers a redraw. Since a redraw covers 7 cells each way, this
                        // happens before the centre leaves the drawn block.
                        if (cx > cellX - 5 && cx < cellX + 5
                                && cy > cellY - 5 && cy < cellY + 5) {
                            // no redo
                        }
                        else {
                            cellX = cx;
                            cellY = cy;
                            yandexRedoHandler.sendEmptyMessage(4);
                        }

                        // sf is the visible longitude width times 111120 divided by the view
                        // height. The ruler shows sf2*60*sf truncated. Example: 0.1° width, height
                        // 2000 and sf2 2.75 give 5.556 and 916, shown with the "metr" suffix.
                        double sf = (yandexMapView.getMap().getVisibleRegion().getTopRight().getLongitude() - yandexMapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120 / (double)yandexMapView.getHeight();
                        double sf2 = yandexMapView.getMapWindow().getScaleFactor();
                        TextView ymap_ruler = findViewById(R.id.ya_ruler);
                        ymap_ruler.setText(String.valueOf((int)(sf2 * 60.0 * sf)) + getString(R.string.metr));

                        Log.d("mapact","yamap scroll event");

                    }
                }
            };

            // The listener is kept in the field cameraListener, so the activity holds a reference
            // to it for its lifetime.
            yandexMapView.getMap().addCameraListener(cameraListener);

            // Gives the redo handler a non-null task whose status can be checked on the first
            // message.
            yandexRedoTask = new YandexRedoTask();

        } else if (mapSource.equals("osm")) {
            // OSM branch: inflates the OSM layout, loads osmdroid configuration and chooses the
            // tile source.
            setContentView(R.layout.osmmaplayoutall);
            osmMapView = (org.osmdroid.views.MapView)findViewById(R.id.osmmapview);

            // Lifts StrictMode thread checks for this thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Context ctx = getApplicationContext();
            // osmdroid settings are loaded from the default preferences and the user agent set
            // before any tile is requested.
            org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix.gps_iot");

            if (satelliteLayer) {
                // sat layer enabled
                TextView osmMapCopyright = (TextView) findViewById(R.id.osmmap_copyright);
                osmMapCopyright.setText(getString(R.string.osm_copyright_lbl2));
                // Satellite source: zoom 0 to 18, 256-pixel tiles from the World_Imagery server.
                OnlineTileSourceBase osmMapTileSource = new OnlineTileSourceBase(
                        "ARCGisOnline", 0, 18, 256, "",
                        new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"}) {


                    @Override
                    public String getTileURLString(long index) {
                            // The URL order is zoom/y/x. Example: zoom 5, x 19, y 10 gives base +
                            // "5/10/19.png".
                            StringBuilder sb = new StringBuilder();
                            sb.append(getBaseUrl());
                            sb.append(MapTileIndex.getZoom(index));
                            sb.append("/").append(MapTileIndex.getY(index)).append("/").append(MapTileIndex.getX(index));
                            sb.append(".png");
                            return sb.toString();
                    }

                };

                osmMapView.setTileSource(osmMapTileSource);
                ImageButton layersBtn = (ImageButton)findViewById(R.id.osmmap_layers);
                // The pressed layers icon marks the satellite layer as active.
                layersBtn.setImageResource(R.drawable.maplayers_pressed);

            }


            else {

                if (hdMapMode) {
                    // HD mode: 512-pixel tiles, zoom 1 to 18, from four mirrors.
                    XYTileSource hdTileProvider = new XYTileSource("AF", 1, 18, 512, ".png", new String[]{"https://osm.tiles.example/osm/", "https://a.osm.tiles.example/osm/", "https://b.osm.tiles.example/osm/", "https://c.osm.tiles.example/osm/"},
                            "\u00a9 OpenStreetMap contributors");
                    osmMapView.setTileSource(hdTileProvider);
                } else {

                    // Without HD the "language" preference picks the layer: 0 selects MAPNIK,
                    // anything else the default tile source.
                    int layerIndexSelected = global_prefs.getInt("language", conf.locale.getLanguage().equals("ru") ? 0 : 1);

                    if (layerIndexSelected == 0) {
                        osmMapView.setTileSource(TileSourceFactory.MAPNIK);
                    } else {
                        osmMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                    }
                }
                ImageButton layersBtn = (ImageButton) findViewById(R.id.osmmap_layers);
                layersBtn.setImageResource(R.drawable.maplayers);
            }



            // Built-in zoom buttons are off; the layout's own buttons, wired in setupMapMarkers,
            // zoom instead, together with pinch zoom.
            osmMapView.setBuiltInZoomControls(false);


            osmMapView.setMultiTouchControls(true);


            osmMapView.setTilesScaledToDpi(true);
            osmMapController = osmMapView.getController();

            // Initial task so osmRedoHandler's status check has an object.
            osmRedoTask = new OsmRedoTask();

        }


        // установить тул бар
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as action bar before getSupportActionBar is used below.
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On the start page the Up icon is the logout icon, and Up runs onBackPressed.
        if (firstPage == 1) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
        }


        // The stored group name is the title unless the intent's "name" extra overrides it.
        String titleText = global_prefs.getString("cur_group_name", getString(R.string.nma_title));
        int groupId = global_prefs.getInt("cur_parent_id", 0);


        Intent curIntent = getIntent();
        parentIdFilter = curIntent.getStringExtra("parent_id");
        // The "parent_id" extra is kept only if it matches isParentIdFilter and is not "0)".
        // Example: "12 OR parent_id=15)" is kept, "abc" is replaced by
        // buildParentIdFilter("cur_parent_id") plus ")".
        if (parentIdFilter == null || parentIdFilter.equals("0)") || !isParentIdFilter(parentIdFilter))
            parentIdFilter = buildParentIdFilter(groupId) + ")";


        String paramTitle = curIntent.getStringExtra("name");

        if (paramTitle != null)
            titleText = paramTitle;

        // An empty title falls back to the default map title.
        if (!titleText.equals(""))
            getSupportActionBar().setTitle(titleText);
        else
            getSupportActionBar().setTitle(getString(R.string.nma_title));

        // Only updates the header clock; it runs on the main thread for clockThread's messages.
        clockHandler = new Handler() {
            public void handleMessage(Message msg) {

                updateHeaderTime();

            }
        };

        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        sdf1.setTimeZone(TimeZone.getTimeZone("GMT" + global_prefs.getString("user_tz", "+03:00")));
        // Sets the subtitle now, so the clock shows before the thread's first 15-second tick.
        String subtitle = (String)sdf1.format(new Date()) + global_prefs.getString("user_tz", "+03:00");

        getSupportActionBar().setSubtitle(subtitle);


        // Opened here and closed in onDestroy; every deviceCursor query uses it.
        deviceDb = new DeviceDatabase(this);


        try {
            // Column order is fixed: 0 lat, 1 lng, 2 _id, 3 sid, 4 lbs_radius, 5 azimuth, 6
            // v_state, 7 name. The OSM query adds 8 _on through 17 place, and code reads by these
            // indexes. The clause "(parent_id=" is closed by the filter's ")".
            if (mapSource.equals("yandex"))
                deviceCursor = deviceDb.database.query("newdevstats",
                        new String[]{"lat", "lng", "_id","sid","lbs_radius","azimuth","v_state","name","icon_type","icon_color","group_type"},
                        "(group_type=0 OR group_type=2) AND (parent_id=" + parentIdFilter, null, null, null, null
                        );
            else
                deviceCursor = deviceDb.database.query("newdevstats",
                        new String[]{"lat", "lng", "_id","sid","lbs_radius","azimuth","v_state","name","_on","off_30days","timeoff","gps","ts","v","icon_type","icon_color","group_type","place"},
                        "(group_type=0 OR group_type=2) AND (parent_id=" + parentIdFilter, null, null, null, null
                );


            // With exactly one row and "one_device_enable" set, the single-device screen opens at
            // once and this activity finishes.
            if (deviceCursor.getCount() == 1) {
                if (global_prefs.getBoolean("one_device_enable", false)) {
                    deviceCursor.moveToFirst();
                    openDeviceDetails(deviceCursor.getLong(deviceCursor.getColumnIndex( "_id")));
                }
            }
        } catch (Exception e) {
            Log.d("mapact", "read DB with " + e.toString());
        }


        // Rows exist: choose the cell scale and, unless this is the first load, the clustering
        // mode and listeners. No rows: leave for the list unless the map is the start page.
        if (deviceCursor.moveToFirst()) {
            // More than 9000 rows make Yandex cells four times wider, so each cell holds more
            // devices.
            if (deviceCursor.getCount() > 9000) {
                clusterRadius = 7;
                zoomFactor = largeScaleFactor;
            }
            // Clustering defaults to on for 50 or more rows unless "map_cluster_toggle" says
            // otherwise. setupMapMarkers must run before the first redraw.
            if (!firstLoad) {
                    useClustering = global_prefs.getBoolean("map_cluster_toggle", (deviceCursor.getCount() >= 50));

                    setupMapMarkers();
            }
        } else {

            // The start page stays open even with no devices.
            if (firstPage != 1) {
                logMapEvent("no record, goto main");

                // открываем основное приложение
                Intent in = new Intent(appContext, NewSolteTixActivity.class);
                startActivity(in);
                finish();
            }
        }
        // for first time load launch splash form
        if (firstLoad) {
            // First load: a non-cancelable spinner waits for the first deliver, which dismisses it
            // and sets up the markers.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.newmain_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            dataService.startMonitor();
        }

        // Both flags are set at the end of onCreate; onResume clears resumed again.
        resumed = true;
        mapVisible = true;


        // Lets code elsewhere request an online refresh by sending any message.
        networkHandler = new Handler() {
            public void handleMessage(Message msg) {
                refreshIfOnline();
            }
        };

        // A request is dropped while the current task is RUNNING. Otherwise a fresh task runs on
        // the thread pool, whose empty background step leads straight to the UI-thread redraw.
        yandexRedoHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (yandexRedoTask.getStatus() != AsyncTask.Status.RUNNING) {
                    yandexRedoTask = new YandexRedoTask();
                    yandexRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        };

        // Same gating as the Yandex handler, for OsmRedoTask.
        osmRedoHandler = new Handler() {
            public void handleMessage(Message msg) {

                if (osmRedoTask.getStatus() != AsyncTask.Status.RUNNING) {
                    osmRedoTask = new OsmRedoTask();
                    osmRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        };

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Only the start page inflates a menu.
        switch (firstPage) {
            case 0:
                break;
            case 1:
                inflater.inflate(R.menu.newmainmap_menu, menu);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the cursor and database, dismisses any progress dialog and drops the location
     * references before the superclass call.
     */
    @Override
    public void onDestroy() {
        mapVisible = false;
        Log.d("mapact", "map destroy");
        logMapEvent("map destroy");


        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A closed cursor is left alone.
        if (deviceCursor != null)
            if (!deviceCursor.isClosed())
                deviceCursor.close();


        if (deviceDb.database.isOpen()) {
            deviceDb.close();
        }

        activityAlive = false;

        // onStop already stopped updates through onPause; these references are only cleared.
        if (locationListener != null)
            locationListener = null;

        if (locationManager != null)
            locationManager = null;

        super.onDestroy();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // No break: after onBackPressed the code goes on to the firstPage switch below.
            case android.R.id.home:
                onBackPressed();
            default:
        }

        // Menu actions exist only on the start page.
        switch (firstPage) {
            case 0:
                break;
            case 1:
                // Add device, add group and about open on top of the map; list, settings and
                // profile finish it.
                if (item.getItemId() == R.id.action_newmain_add) {
                    Intent intent = new Intent(appContext,NewAddDevice.class);
                    startActivity(intent);
                }

                if (item.getItemId() == R.id.action_newmain_addgroup) {
                    Intent gintent = new Intent(appContext,AddGroupActivity.class);
                    startActivity(gintent);
                }

                if (item.getItemId() == R.id.action_newmain_about) {

                    Intent sintent = new Intent(appContext,newAboutActivity.class);
                    sintent.putExtra("from_main",true);
                    startActivity(sintent);
                }



                // returningToList keeps the data monitor alive through this activity's onStop.
                if (item.getItemId() == R.id.action_newmain_list) {
                    Intent sintent = new Intent(appContext,NewSolteTixActivity.class);
                    sintent.putExtra("fromMapFirstPage",true);
                    returningToList = true;
                    startActivity(sintent);
                    finish();
                }

                if (item.getItemId() == R.id.action_newmain_settings) {
                    Intent msettingsService = new Intent(appContext, SettingsActivity.class);
                    msettingsService.putExtra("source", true);
                    startActivity(msettingsService);
                    finish();
                }

                if (item.getItemId() == R.id.action_newmain_profile) {
                    final Intent args = new Intent(appContext, ProfileActivity.class);
                    startActivity(args);
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void logMapEvent(String event) {
        // заглушка
    }

    /**
     * Wires map-specific listeners and controls, then gets the LocationManager. onCreate calls it
     * when this is not the first load, and deliver calls it after the first load.
     */
    public void setupMapMarkers() {

        // Reset so the next onStart or deliver recomputes and shows the zoom span.
        spanCalculated = false;
        if (mapSource.equals("yandex")) {

            // A cluster tap zooms to the box holding its placemarks, using the same
            // fit-then-step-out move as calculateZoomSpan.
            clusterTapListener = new ClusterTapListener() {
                @Override
                public boolean onClusterTap(@NonNull Cluster cluster) {
                    // приближаем карту к области кластера
                    double n_lat = -Double.MAX_VALUE;
                    double s_lat = Double.MAX_VALUE;
                    double e_lon = -Double.MAX_VALUE;
                    double w_lon = Double.MAX_VALUE;

                    for (PlacemarkMapObject pmo: cluster.getPlacemarks()) {
                        n_lat = Math.max(pmo.getGeometry().getLatitude(), n_lat);
                        s_lat = Math.min(pmo.getGeometry().getLatitude(), s_lat);
                        e_lon = Math.max(pmo.getGeometry().getLongitude(), e_lon);
                        w_lon = Math.min(pmo.getGeometry().getLongitude(), w_lon);
                    }

                    // Moves to a position fitting the box, then zooms out one level once that move
                    // finishes.
                    yandexMapView.getMap().move(

                            yandexMapView.getMap().cameraPosition(Geometry
                                    .fromBoundingBox(new BoundingBox(new Point(s_lat, w_lon), new Point(n_lat, e_lon)))),
                            new Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {

                        @Override public void onMoveFinished(boolean completed) {
                            yandexMapView.getMap().move(
                                    new CameraPosition(yandexMapView.getMap().getCameraPosition().getTarget(), yandexMapView.getMap().getCameraPosition().getZoom() - 1, 0f, 0f),
                                    new Animation(Animation.Type.LINEAR, 2),
                                    null
                            );
                        }
                    }

                    );
                    return true;
                }
            };

            // Every new cluster gets an icon showing its member count and the shared tap listener.
            clusterListener = new ClusterListener() {
                @Override
                public void onClusterAdded(@NonNull Cluster cluster) {
                    cluster.getAppearance().setIcon(new ClusterIcon(appContext,Integer.toString(cluster.getSize())));
                    cluster.addClusterTapListener(clusterTapListener);
                }
            };

            // Balloon taps open the states screen for the _id stored as the balloon's user data.
            balloonTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {

                    try {
                        // The user data is a boxed Long from the marker tap listener. Any other
                        // type throws and is only logged.
                        long mapId = (long) mapObject.getUserData();
                        openDeviceStates(mapId);
                    } catch (Exception e) {
                        Log.d("mapact", "balloon tap exception: " + e.toString());
                    }
                    return true;
                }
            };

            // Looks up the tapped device by sid and shows a balloon with status, time, voltage,
            // GPS source, accuracy, place and group, or hides it when the same device is tapped
            // again.
            yandexMarkerTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {
                    PlacemarkData tappedObject;
                    try {
                        // Placemarks without PlacemarkData user data are ignored.
                        tappedObject = (PlacemarkData) mapObject.getUserData();
                    } catch (Exception e) {
                        Log.d("mapact","tap ya marker with exc.: " + e.toString());
                        return true;
                    }
                    // запрашиваем данные об объекте и меняем стили


                    balloonCollection.clear();

                    // Opened here and closed at the end, while the query itself uses deviceDb.
                    DeviceDatabase tmpDb = new DeviceDatabase(appContext);

                    // Column order read below: 0 sid, 1 name, 2 _on, 3 off_30days, 4 timeoff, 5
                    // gps, 6 ts, 7 v, 8 group_type, 9 place, 10 lbs_radius, 11 _id.
                    Cursor deviceCursor = deviceDb.database.query("newdevstats",
                            new String[]{"sid","name","_on","off_30days","timeoff","gps","ts","v","group_type", "place","lbs_radius","_id"},
                            "sid=" + String.valueOf(tappedObject.sid), null, null, null, null
                    );
                    if (deviceCursor.moveToFirst()) {
                        try {


                            // The balloon was already cleared above, so a repeat tap on the
                            // selected device only resets selectedSid, which hides the balloon.
                            if (selectedSid != tappedObject.sid) {
                            String oName = deviceCursor.getString(1);
                            String oOn = deviceCursor.getString(2);
                            String oOff30 = deviceCursor.getString(3);
                            String oTimeoff = deviceCursor.getString(4);
                            String oGps = deviceCursor.getString(5);
                            String oTs = deviceCursor.getString(6);
                            String oV = deviceCursor.getString(7);
                            int oGtype = deviceCursor.getInt(8);
                            String oPlace = deviceCursor.getString(9);
                            String oLbs_r = deviceCursor.getString(10);

                                // Recorded before the balloon is built, so a repeat tap is seen as
                                // a deselect.
                                selectedSid = tappedObject.sid;

                                // The balloon is placed at the tapped point, not at the device's
                                // stored coordinates.
                                PlacemarkMapObject balloon = balloonCollection.addPlacemark(point);
                                balloon.setZIndex(MapStyle.LABEL_Z_INDEX);
                                // The _id goes to balloonTapListener, which passes it to
                                // openDeviceStates.
                                balloon.setUserData(deviceCursor.getLong(11));

                                // The balloon is a view rendered by ViewProvider rather than an
                                // icon.
                                View v = (View) getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);
                                ((TextView) v.findViewById(R.id.yk_balloon_name)).setText(oName);

                                // Same status colours as the OSM marker image.
                                if (oOn.equals("1")) {
                                    ((ImageView) v.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
                                } else if (oOn.equals("0")) {
                                    if (oOff30.equals("1")) {
                                        ((ImageView) v.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);

                                    } else {
                                        ((ImageView) v.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
                                    }
                                }

                                ((TextView) v.findViewById(R.id.yk_balloon_stext)).setText(oTimeoff);

                                // Example: ts "12:00", gps "GPS", v "3.9V", radius "150" give
                                // "3.9V", "12:00", the gps label plus "GPS", and the accuracy
                                // label with "150" and the metre suffix, on separate lines.
                                String tmpDesc = oTs + "\n" + getString(R.string.nm_gpsfrom) + " " + oGps;

                                if (!oV.equals(getString(R.string.nodata))) {

                                    tmpDesc = oV + "\n" + tmpDesc;
                                }



                                // A null or non-numeric lbs_radius throws, is caught below, and
                                // the balloon is not finished.
                                if (Double.parseDouble(oLbs_r) > 0) {
                                    tmpDesc = tmpDesc + "\n" + getString(R.string.koord_error) + " " + oLbs_r + getString(R.string.metr);
                                }

                                ((TextView) v.findViewById(R.id.yk_balloon_text)).setText(tmpDesc);
                                if (oPlace != null && (!oPlace.isEmpty() && !oPlace.equals(getString(R.string.nodata)))) {
                                    ((TextView) v.findViewById(R.id.yk_balloon_place)).setText(oPlace);
                                    ((TextView) v.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
                                }

                                // For group members the balloon shows tappedObject.groupName
                                // instead of the hint text.
                                String tmpGroup = (oGtype > 0 ? getString(R.string.allmap_balloon_group_hint) : "");

                                if (!tmpGroup.isEmpty()) {
                                    ((TextView) v.findViewById(R.id.yk_balloon_gname)).setText(tappedObject.groupName);
                                    v.findViewById(R.id.yk_balloon_gname).setVisibility(View.VISIBLE);

                                }

                                // Anchored at x 0.5 and y MapStyle.LABEL_ANCHOR_Y, so the balloon
                                // sits above the tap point.
                                balloon.setView(new ViewProvider(v), new IconStyle().setAnchor(new PointF(0.5f, MapStyle.LABEL_ANCHOR_Y)));
                                balloon.addTapListener(balloonTapListener);
                            }
                            else {
                                // Deselected: no balloon remains.
                                selectedSid = 0;
                            }

                        } catch (Exception e) {
                            // Returns without closing the cursor or tmpDb.
                            Log.d("mapact", "tap ya marker get db data with exc.: " + e.toString());
                            return true;
                        }

                    }

                    deviceCursor.close();
                    tmpDb.close();

                    return true;
                }
            };

        }



        else if (mapSource.equals("osm")) {

            // OSM zoom buttons ignore taps while an animation runs.
            ImageView zoomin = (ImageView)findViewById(R.id.osmmap_zoomin);

            zoomin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!osmMapView.isAnimating())
                        osmMapView.getController().zoomIn();
                }
            });

            ImageView zoomout = (ImageView)findViewById(R.id.osmmap_zoomout);

            zoomout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!osmMapView.isAnimating())
                        osmMapView.getController().zoomOut();
                }
            });
            // The listener is wrapped so zoom and scroll callbacks arrive only after the map has
            // been still for 300 ms.
            osmMapView.setMapListener(new DelayedMapListener(new MapListener() {

                @Override
                public boolean onZoom(ZoomEvent e) {
                    osmMapView.invalidate();
                    final DisplayMetrics dm = appContext.getResources().getDisplayMetrics();

                        // Same one-fifth-of-visible-width cell size as OsmRedoTask.
                        osmCellSize = osmMapView.getProjection().getBoundingBox().getLongitudeSpan() / 5d;

                        GeoPoint c0 = (GeoPoint)osmMapView.getProjection().fromPixels(dm.widthPixels/2, dm.heightPixels/2);

                    cellX = (int)(c0.getLongitude() / osmCellSize);
                    cellY = (int)(c0.getLatitude() / osmCellSize);

                        // A zoom always asks for a redraw, since the cell size changed.
                        osmRedoHandler.sendEmptyMessage(9);

                    Log.d("mapact","osmmap zoom event");

                    return false;
                }

                @Override
                public boolean onScroll(ScrollEvent e) {

                    final DisplayMetrics dm =  appContext.getResources().getDisplayMetrics();

                        osmCellSize = osmMapView.getProjection().getBoundingBox().getLongitudeSpan() / 5d;
                        GeoPoint c0 = (GeoPoint)osmMapView.getProjection().fromPixels(dm.widthPixels/2, dm.heightPixels/2);

                    // A scroll keeps the cell size and redraws only when the centre cell leaves
                    // the plus or minus 4 window.
                    int cx = (int)(c0.getLongitude() / osmCellSize);
                    int cy = (int)(c0.getLatitude() / osmCellSize);

                        // Example: with cellY 40, cy 44 keeps the drawing and cy 45 redraws.
                        if (cx > cellX - 5 && cx < cellX + 5
                                && cy > cellY - 5 && cy < cellY + 5) {
                            // ничего не делаем
                        }
                        else {

                            osmMapView.invalidate();
                            cellX = cx;
                            cellY = cy;

                            osmRedoHandler.sendEmptyMessage(9);
                        }
                        Log.d("mapact","osmmap scroll event");


                    // Returning false leaves the event unconsumed.
                    return false;
                }
            }, 300));

            // Centres on the location marker; without a fix, or on failure, shows the "no
            // location" toast.
            ImageView mylocation = (ImageView)findViewById(R.id.osmmap_mylocation);

            mylocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!osmMapView.isAnimating()) {
                            if (myLocationMarker != null) {
                                osmMapController.setCenter(myLocationMarker.getPosition());
                            } else {
                                Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        Log.d("mapact", "osm my position failed:" + e.toString());
                    }
                }
            });


            ImageView maplayers = (ImageView)findViewById(R.id.osmmap_layers);

            maplayers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!osmMapView.isAnimating()) {

                        final SharedPreferences.Editor ed = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

                        // Builds the same World_Imagery source as onCreate so the URL format
                        // matches.
                        if (!satelliteLayer) {

                            TextView osmMapCopyright = (TextView) findViewById(R.id.osmmap_copyright);
                            osmMapCopyright.setText(getString(R.string.osm_copyright_lbl2));

                            satelliteLayer = true;

                            OnlineTileSourceBase osmMapTileSource = new OnlineTileSourceBase(
                                    "ARCGisOnline", 0, 18, 256, "",
                                    new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"}) {


                                @Override
                                public String getTileURLString(long index) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(getBaseUrl());
                                    sb.append(MapTileIndex.getZoom(index));
                                    sb.append("/").append(MapTileIndex.getY(index)).append("/").append(MapTileIndex.getX(index));
                                    sb.append(".png");
                                    return sb.toString();
                                }

                            };

                            osmMapView.setTileSource(osmMapTileSource);

                            ImageButton layersBtn = (ImageButton) findViewById(R.id.osmmap_layers);
                            layersBtn.setImageResource(R.drawable.maplayers_pressed);
                        } else {

                            satelliteLayer = false;

                            TextView osmMapCopyright = (TextView) findViewById(R.id.osmmap_copyright);
                            osmMapCopyright.setText(getString(R.string.osm_copyright_lbl));

                            // HD mode takes priority. Otherwise languageIndex picks the street
                            // layer, as in onCreate.
                            if (hdMapMode) {
                                XYTileSource hdTileProvider = new XYTileSource("AF", 1, 18, 512, ".png", new String[]{"https://osm.tiles.example/osm/", "https://a.osm.tiles.example/osm/", "https://b.osm.tiles.example/osm/", "https://c.osm.tiles.example/osm/"},
                                        "\u00a9 OpenStreetMap contributors");
                                osmMapView.setTileSource(hdTileProvider);
                            } else if (languageIndex == 0) {
                                osmMapView.setTileSource(TileSourceFactory.MAPNIK);
                            } else {
                                osmMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                            }
                            ImageButton layersBtn = (ImageButton) findViewById(R.id.osmmap_layers);
                            layersBtn.setImageResource(R.drawable.maplayers);
                        }

                        // apply() saves asynchronously, and onCreate reads the choice back.
                        ed.putBoolean("osmmap_sat_layer",satelliteLayer).apply();


                    }
                }
            });

            // Initial zoom before calculateZoomSpan fits the devices.
            osmMapController.setZoom(4);

            // Scale bar offset from the top-left corner rather than centred.
            scaleBar = new ScaleBarOverlay(osmMapView);
            scaleBar.setCentred(false);
            osmMapView.getOverlays().add(scaleBar);
            float scaleFactor = appContext.getResources().getDisplayMetrics().density;
            // 48 dp in pixels. Example: density 2.75 gives 132.
            int N = (int) ((48 * scaleFactor));

            scaleBar.setScaleBarOffset(N, N);

            findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri webpage = null;
                    if (satelliteLayer)
                        webpage = Uri.parse(getString(R.string.osm_copyright_link2));
                    else
                        webpage = Uri.parse(getString(R.string.osm_copyright_link));

                    Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(browser);
                }
            });

        }

        // закрываем всплывающие окна по тапу на карту
        if (mapSource.equals("osm")) {
            // A single tap on empty map closes every open bubble. Returning false lets other
            // overlays see the tap.
            MapEventsOverlay dl = new MapEventsOverlay(appContext, new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint eGeoPoint) {
                    InfoWindow.closeAllInfoWindowsOn(osmMapView);
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint eGeoPoint) {
                    return false;
                }

            });
            // Index 0 puts the receiver under the markers, so marker taps reach the markers first.
            osmMapView.getOverlays().add(0, dl);

        }

        // From the application context, so the manager is not tied to this activity's context.
        locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);


    }

    @Override
    public void onPause() {
        // Stops fixes while the map is not in front.
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        
        Log.d("mapact", "map resume");
        logMapEvent("map resume");
        
        // The superclass call comes after logging, before the location work.
        super.onResume();


        mapVisible = true;

        try {

            // Fails while locationManager is still null, for example on a first load before
            // deliver; the exception is only logged.
            startLocationUpdates();

        } catch (Exception e) {
            Log.d("mapact", "try start locations update with exc." + e.getMessage());
        }



        // Cleared after the first resume; onCreate set it true.
        resumed = false;
    }


    @SuppressLint("LongLogTag")
    @Override
    public void onStart() {
        // Styles the subtitle, starts the clock thread, schedules the first redraw when this is
        // not the first load, and starts the MapKit view.
        super.onStart();

        try {
            // Reads the toolbar's private subtitle view by reflection to set size, colour and an
            // endless marquee. If the field cannot be read, the change is skipped and logged.
            Field titleField = Toolbar.class.getDeclaredField("mSubtitleTextView");
            titleField.setAccessible(true);
            TextView subTitleTextView = (TextView) titleField.get((Toolbar) findViewById(R.id.toolbar));
            subTitleTextView.setTextSize(18);
            subTitleTextView.setTextColor(getResources().getColor(R.color.text_hint));
            subTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            subTitleTextView.setMarqueeRepeatLimit(-1);
            subTitleTextView.setSelected(true);
        } catch (Exception e) {
            Log.d("mapact", "updatesubtitle with ex:" + e.toString() );
        }

        // A new thread starts only when none exists or the old one has ended, so at most one ticks
        // at a time.
        if ((clockThread == null) || (!clockThread.isAlive())) {
            clockThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Every 15 s the header clock is updated. An interrupt from onStop
                            // throws here and ends the loop.
                            TimeUnit.SECONDS.sleep(15);
                            clockHandler.sendEmptyMessage(1);

                        }
                    } catch (Exception e) {
                        Log.d("mapact", "header clock task run with ex:" + e.toString());
                    }

                }
            });
            clockThread.start();
        }

        if (!firstLoad) {
            // After 500 ms the monitor starts, the zoom span is shown once, and a redraw is
            // requested.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {

                    dataService.startMonitor();

                    // spanCalculated stops a second span calculation if deliver already did it.
                    if (!spanCalculated) {
                        spanCalculated = true;
                        onDataLoaded();
                        calculateZoomSpan();
                    }

                    // Message 1 to the handler of the active map source.
                    if (mapSource.equals("yandex")) {
                        yandexRedoHandler.sendEmptyMessage(1);
                    } else {
                        osmRedoHandler.sendEmptyMessage(1);
                    }
                }
            }, 500);
        }



        if (mapSource.equals("yandex")) {

            // MapKit needs the view and factory started on onStart and stopped on onStop.
            yandexMapView.onStart();
            MapKitFactory.getInstance().onStart();
        }

    }

    @Override
    public void onStop() {
        // Stops the clock thread and MapKit and, unless the user is going back to the list, the
        // data monitor.
        Log.d("mapact", "stop map");
        logMapEvent("map stop");

        // The interrupt ends the sleep loop in the clock thread.
        if (clockThread.isAlive())
            clockThread.interrupt();

        mapVisible = false;

        if (mapSource.equals("yandex")) {
            yandexMapView.onStop();
            MapKitFactory.getInstance().onStop();
        }

        // returningToList is consumed here, so only the next stop keeps the monitor running.
        if (!returningToList)
            dataService.stopMonitor();
        else
            returningToList = false;

        super.onStop();
    }

    /**
     * Обработка результата обновления данных с сервера
     *
     * @param result интент с результатом запроса
     */
    @Override
    public void deliver(Intent result) {

        // The first-load spinner or any other progress dialog is dismissed on every result.
        if (progressDialog != null)
            progressDialog.dismiss();

        SharedPreferences global_prefs = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor ed_global = global_prefs.edit();
        boolean f;

        // "result" decides the branch below: "ok", "no_devices", "error.invalid url", "auth error"
        // or "monitoring error".
        String res = result.getStringExtra("result");
        Log.d("mapact",
                "dataservice result: " + res);

        // An upgrade warning is shown at most once per install, guarded by
        // "onetimeupgradewarning".
        upgradeWarningA = result.getBooleanExtra("updwarning_a",false);
        upgradeWarningB = result.getBooleanExtra("updwarning_b",false);


        if (upgradeWarningA || upgradeWarningB) {
            // The flag is saved before the dialog is shown, so a crash or cancel does not repeat
            // it.
            if (!global_prefs.getBoolean("onetimeupgradewarning", false)) {

                ed_global.putBoolean("onetimeupgradewarning", true).apply();

                final String appPackageName = getPackageName();
                AlertDialog.Builder updWarning = new AlertDialog.Builder(appContext);

                updWarning.setCancelable(false);
                updWarning.setTitle(R.string.login_upd_warning_title);
                if (upgradeWarningA) {
                    updWarning.setMessage(R.string.login_upd_warning_a);
                }
                // When both flags are set, B's message replaces A's and a Cancel button is added.
                if (upgradeWarningB) {
                    updWarning.setMessage(R.string.login_upd_warning_b);
                    updWarning.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                updWarning.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Tries the store app URI first, then the store web page if no
                            // activity handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        // OK finishes the map after opening the store.
                        finish();
                    }
                });

                upgradeWarningA = false;
                upgradeWarningB = false;

                updWarning.show();

            }
        }

        // On "ok": show a new notification if any, take the single-device shortcut, then reload
        // the cursor and redraw.
        if (res.equals("ok")) {

            notificationId = result.getLongExtra("notification_id", -1);
            notificationText = result.getStringExtra("notification_new");

            // Shown only when the text is non-empty, the id is 0 or more, and the id differs from
            // the last stored one, which is saved first.
            if (!notificationText.isEmpty() && (notificationId >= 0))
                if (notificationId != SessionHelper.getLastNotificationId()) {
                    // если добавился id нотификации - сохраняем
                    SessionHelper.setLastNotificationId(notificationId);
                    showNotification(notificationText, notificationId);
                }


            // On the start page, one plain device (group_type 0) with "one_device_enable" opens
            // its own screen.
            if (deviceCursor.getCount() == 1) {


                if (global_prefs.getBoolean("one_device_enable", false) && firstPage == 1) {
                    deviceCursor.moveToFirst();

                    if (deviceCursor.getInt(deviceCursor.getColumnIndex("group_type")) == 0)
                        openDeviceDetails(deviceCursor.getLong(deviceCursor.getColumnIndex("_id")));
                }

            }


            // Later loads reuse parentIdFilter, reopen the cursor with the same columns and
            // redraw.
            if (!firstLoad) {

                    try {

                        if ((deviceCursor != null) && (!deviceCursor.isClosed())) {
                            // The old cursor is closed before being replaced, so the redo tasks
                            // always read the fresh query.
                            deviceCursor.close();

                            if ( mapSource.equals("yandex")) {
                                deviceCursor = deviceDb.database.query("newdevstats",
                                        new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"},
                                        "(group_type=0 OR group_type=2) AND (parent_id=" + parentIdFilter, null, null, null, null
                                );
                            }
                            else {
                                deviceCursor = deviceDb.database.query("newdevstats",
                                        new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"},
                                        "(group_type=0 OR group_type=2) AND (parent_id=" + parentIdFilter, null, null, null, null
                                );

                            }

                            onDataLoaded();

                            if (deviceCursor.moveToFirst()) {
                                int cnt = deviceCursor.getCount();
                                clusterRadius = 7;
                                // Example: 12000 rows give zoomFactor 4, 50 rows give 1.
                                zoomFactor = (cnt > 9000 ? largeScaleFactor : 1);

                                // Only the first result after setupMapMarkers moves the camera, so
                                // later polls keep the user's view.
                                if (!spanCalculated) {
                                    spanCalculated = true;
                                    Log.d("mapact", "span once");
                                    calculateZoomSpan();
                                }

                                // Message 2 marks a redraw caused by new data.
                                if (mapSource.equals("yandex"))
                                    yandexRedoHandler.sendEmptyMessage(2);
                                else if (mapSource.equals("osm")) {

                                    osmRedoHandler.sendEmptyMessage(2);
                                }

                            } else {

                                // при нулевом кол-ве записей перемещаемся на основную страницу
                                if (firstPage != 1) {
                                    // No rows and not the start page: go to the list.
                                    Log.d("mapact", "no record, goto main");
                                    Intent in = new Intent(appContext, NewSolteTixActivity.class);
                                    startActivity(in);
                                    finish();
                                }
                            }
                        }
                    }
                    catch (Exception ec) {
                        logMapEvent("try panto after db write with " + ec.toString());
                    }

            } else {

                // First load: the filter is rebuilt from "cur_parent_id", ignoring the intent
                // extra.
                parentIdFilter = buildParentIdFilter(global_prefs.getInt("cur_parent_id", 0)) + ")";
                deviceCursor.close();

                if ( mapSource.equals("yandex")) {
                    deviceCursor = deviceDb.database.query("newdevstats",
                            new String[]{"lat", "lng", "_id", "sid","lbs_radius","azimuth","v_state","name","icon_type","icon_color","group_type"},
                            "(group_type=0 OR group_type=2) AND (parent_id=" + parentIdFilter, null, null, null, null
                    );
                }
                else {
                    deviceCursor = deviceDb.database.query("newdevstats",
                            new String[]{"lat", "lng", "_id", "sid","lbs_radius","azimuth","v_state","name","_on","off_30days","timeoff","gps","ts","v","icon_type","icon_color","group_type","place"},
                            "(group_type=0 OR group_type=2) AND (parent_id=" + parentIdFilter, null, null, null, null
                    );

                }



                // Rows are counted after moving to the first row; an empty cursor gives 0.
                deviceCursor.moveToFirst();

                int cnt = deviceCursor.getCount();
                clusterRadius = 7;
                zoomFactor = (cnt > 9000 ? largeScaleFactor : 1);

                // Clustering defaults to on for 50 or more rows unless "map_cluster_toggle" says
                // otherwise.
                f = global_prefs.getBoolean("map_cluster_toggle", (deviceCursor.getCount() >= 50));
                useClustering = f;

                onDataLoaded();

                // Listeners are set up only now, because onCreate skipped them while firstLoad was
                // true.
                setupMapMarkers();

                // Called directly because onStart's delayed runnable does not run on a first load.
                calculateZoomSpan();

                if (mapSource.equals("yandex")) {
                    yandexRedoHandler.sendEmptyMessage(3);
                }
                else {
                    osmRedoHandler.sendEmptyMessage(3);
                }
            }

            // commit() writes synchronously, so a restart right after skips the first-load path.
            if (firstLoad) {
                firstLoad = false;
                ed_global.putBoolean("ftload_fl", firstLoad);
                ed_global.commit();
            }

        } else if (res.equals("no_devices")) {
            // очищаем базу устройств
            DeviceDatabase tmpDb = new DeviceDatabase(appContext);
            // The local table is emptied only when the current cursor had rows.
            if (deviceCursor.getCount() > 0)
                tmpDb.database.delete("newdevstats", null, null);
            tmpDb.close();
            // Shows the server's no-devices message once per result; OK only closes it.
            AlertDialog.Builder no_devices_found = new AlertDialog.Builder(appContext);
            no_devices_found.setMessage(getString(R.string.newmain_nodevices));
            no_devices_found.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                    dlg.dismiss();
                }
            });


            no_devices_found.show();

        } else if (res.equals("error.invalid url")) {
            // Connection errors are only logged; the map keeps its data.
            Log.d("mapact", getString(R.string.error_conn_error));

        } else if (res.equals("auth error")) {

            // An authentication failure shows a toast and returns to login.
            Toast.makeText(appContext,getString(R.string.ec2001b),Toast.LENGTH_LONG).show();

            logoutToLogin();

        } else if (res.equals("monitoring error")) {

            // Monitoring errors show a toast and leave the map as it is.
            Toast.makeText(appContext,getString(R.string.monitoring_error),Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Shows a cancelable notification dialog. If "do not show again" is ticked when OK is pressed,
     * the server is told through sendNotifyNoShow.
     */
    public void showNotification(String note, long curId) {

        // Final copy so the click listener can use the id.
        final long curId2 = curId;

        notificationDialog = new AlertDialog.Builder(appContext);

        notificationDialog.setCancelable(true);

        final View infoLayout = getLayoutInflater().inflate(R.layout.login_notification, null);

        ((TextView) infoLayout.findViewById(R.id.login_noteText)).setText(note + "\n\n");

        ((CheckBox) infoLayout.findViewById(R.id.login_noteHide)).setChecked(false);

        notificationDialog.setView(infoLayout);

        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int arg1) {
                // The checkbox is read at click time, so only its final state counts.
                if (((CheckBox) infoLayout.findViewById(R.id.login_noteHide)).isChecked()) {

                    sendNotifyNoShow(curId2);
                }
                dlg.dismiss();
            }
        });


        notificationDialog.show();

    }

    boolean activityAlive;

}
