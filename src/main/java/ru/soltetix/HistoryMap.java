/*
 * Shows one stored history entry of a tracked device at a time, on either a Yandex MapKit map or
 * an osmdroid map chosen by the saved map_source preference, with a pin, a hidden balloon or info
 * bubble and an accuracy circle for each location of the entry. Entries are the top-level rows
 * (parent=0) of the local historymes table. onCreate places historyCursor on the row whose _id
 * came in the intent and draws it. changePoint then moves one row at a time, deserializing each
 * row's locations blob and rebuilding the map objects. Reaching the last row starts
 * HistoryFetchTask, which posts to history_get_next, stores the parsed page as new rows and child
 * message rows, and then requeries the cursor on the UI thread; historyId and hasMorePages are
 * written by that task and read by the activity.
 */
package ru.soltetix;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import org.osmdroid.api.IMapController;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import app.commands.LocaleIndexHelper;
import app.commands.RepeatClickTouchListener;

import app.tracker.DeviceDatabase;
import app.tracker.GeoPoint;
import app.tracker.Marker;

import org.osmdroid.views.overlay.infowindow.InfoWindow;
import map.overlay.MarkerInfoWindow;

import markers.MapStyle;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.gps_iot.R;

public class HistoryMap extends AppCompatActivity {
    //class content and variables for all maps
    public static Context appContext;
    /**
     * Both are read from shared preferences in onCreate and sent as query parameters by
     * loadNextPage; only the password is URL-encoded there.
     */
    public String apiKey = "", userPwd = "";
    public String mapSource = "";
    public boolean mapHdMode = false;
    /**
     * server is the base API URL from preferences; onCreate derives apiV13Url and apiV14Url from
     * it by swapping the "/v1/" path segment, and loadNextPage builds its request from apiV14Url.
     */
    public String server = "", apiV13Url = "";

    public String deviceSid = "", deviceName = "";
    /**
     * Loaded from the device's newdevstats row in onCreate and passed to markerIconId for every
     * pin; both stay 0 when no stats row matches the sid.
     */
    public int iconType = 0, iconColor = 0;

    /**
     * Points of the row being shown, restored from its serialized locations blob; every placemark,
     * marker and circle on the map is built from this list.
     */
    ArrayList locations;
    /**
     * Cursor over top-level historymes rows (parent=0); showResult replaces it with a fresh query
     * after a fetched page has been inserted.
     */
    Cursor historyCursor;
    /**
     * Cursor position of the row on screen; the prev and next button visibility and the bounds
     * check in changePoint are all derived from it.
     */
    int currentIndex = 0;
    /**
     * Number of rows asked for per page; a page shorter than this clears hasMorePages.
     */
    public static int pageLimit = 14;
    /**
     * _id of the row on screen; it starts as the id passed in the intent and is returned to the
     * caller by onBackPressed.
     */
    long currentDotId;      //actual (loaded) history variables
    /**
     * Server-side history id passed in the intent, -1 when absent; each response's history_id
     * replaces it, so the following request continues after the page just received.
     */
    int historyId = -1;
    DeviceDatabase dbHelper;
    ProgressDialog waitDialog;
    public String apiV14Url = "";
    /**
     * Read from preferences in onCreate with "+03:00" as the default.
     */
    public static String userTimeZone = "";
    /**
     * Starts true and is set by each fetched page; changePoint only starts loadNextPage at the
     * last row while it is true.
     */
    public boolean hasMorePages = true;

    //osm map section
    MapStyle[] placemarks; //markers on map
    /**
     * Recomputes the ruler text in onCreate's listener each time a camera move finishes.
     */
    CameraListener cameraListener; //for zoom scale to yandex map
    Double scaleValue = 100.0;
    org.osmdroid.views.MapView mapView;//osm view
    IMapController mapController; //osm map controller,
    ScaleBarOverlay scaleBar;
    /**
     * osmMarkers and osmCircles are parallel arrays built together from locations, so index i of
     * each belongs to the same point; zoomToOsmMarkers and zoomToOsmAll read them.
     */
    org.osmdroid.views.overlay.Marker[] osmMarkers;//placemarkers on map
    Polygon[] osmCircles;//radius overlay circle on map

    //yandex map section
    MapView yandexMapView;//yandex map view
    /**
     * Root collection of the Yandex map; changePoint clears it as a whole before drawing a new
     * row, which removes every pin, label and circle at once.
     */
    MapObjectCollection mapObjects;//map places object collection

    //class application functions
    public boolean changePoint(int step){
        // Returns true once the row at the new index is drawn, and false when the move is refused
        // or anything inside throws; the buttons call it with -1 and 1. A row with no points is
        // passed over by calling itself again with the same step, so the recursion keeps moving
        // until a row with points is drawn or an end of the cursor is reached.
        try {
            // A move needs at least two rows and is allowed from a middle index in either
            // direction, from index 0 only forward and from the last index only backward. With 5
            // rows, index 4 and step 1 the test fails and false is returned, while index 4 and
            // step -1 goes on to index 3.
            if ((historyCursor != null) && (historyCursor.getCount() > 1) &&
                    ((currentIndex > 0) && (currentIndex < (historyCursor.getCount() - 1)) || //it's point in middle
                            ((currentIndex == 0) && (step > 0)) || // start point and forward
                            ((currentIndex == (historyCursor.getCount() - 1)) && (step < 0)))) { //finish point and backward
                // The index changes before the blob is read, so the button visibility below and
                // the recursive skip of an empty row both work from the new position.
                currentIndex += step;
                //update view ctrl
                if (currentIndex == 0) {
                    // Hiding prev at index 0 matches the bounds test above, where the first row
                    // can only go forward.
                    findViewById(R.id.hismap_prev).setVisibility(View.INVISIBLE);
                } else
                    findViewById(R.id.hismap_prev).setVisibility(View.VISIBLE);
                // At the last row next is hidden; showResult makes it visible again after a
                // fetched page has been stored and the cursor requeried.
                if (currentIndex == (historyCursor.getCount() - 1)) { //move to last point
                    findViewById(R.id.hismap_next).setVisibility(View.INVISIBLE);
                    // The fetch runs asynchronously, so this call returns at once and the current
                    // row is still drawn below; rows from the new page become reachable only after
                    // the task finishes.
                    if (hasMorePages) loadNextPage();

                } else
                    findViewById(R.id.hismap_next).setVisibility(View.VISIBLE);
                //try fetch locations object
                try {
                    // The locations column holds a Java-serialized list written by
                    // HistoryFetchTask through ObjectOutputStream, so it is read back with
                    // ObjectInputStream and cast to a list of GeoPoint items.
                    historyCursor.moveToPosition(currentIndex);
                    byte[] locationsBlob = historyCursor.getBlob(historyCursor.getColumnIndex("locations"));
                    // currentDotId follows the shown row so that onBackPressed reports the _id of
                    // the point the user stopped on.
                    currentDotId = historyCursor.getLong(historyCursor.getColumnIndex("_id"));
                    ByteArrayInputStream bis = new ByteArrayInputStream(locationsBlob);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    locations = (ArrayList) ois.readObject();
                }
                catch(Exception e){
                    Log.d("historyMap", "try get locations with ex:" + e.toString());
                }

                // The timestamp label keeps only the part of d_ts after its first colon: rows are
                // stored as a localized prefix, ": " and the server dtime, so a stored "Time:
                // 10:15:00" shows " 10:15:00".
                if ((locations != null) && (locations.size() != 0)) {
                    ((TextView) findViewById(R.id.hismap_ts_text)).setText(historyCursor.getString(historyCursor.getColumnIndex("d_ts")).
                            substring(historyCursor.getString(historyCursor.getColumnIndex("d_ts")).indexOf(":")+1));
                    //foreach location refresh on map
                    if (mapSource.equals("yandex")) { //yandex map

                        // After the clear, the placemarks array is rebuilt with one MapStyle per
                        // location, so tapListener and centerYandexMarkers see only the new row's
                        // objects.
                        mapObjects.clear();
                        placemarks = new MapStyle[locations.size()];
                        Iterator it = locations.iterator();
                        int pCnt= 0;
                        while (it.hasNext()) {
                            GeoPoint geopoint = (GeoPoint) it.next();
                            // Each location yields three objects: a pin, a hidden balloon
                            // placemark on the same point and an accuracy circle. The pin and the
                            // balloon get the same userData index, and tapListener uses that index
                            // to find the balloon to toggle from a tap on either one.
                            MapStyle maps = new MapStyle(0L);
                            //placemark on map
                            maps.placemark = mapObjects.addPlacemark(new Point(geopoint.latitude, geopoint.longitude));
                            maps.placemark.setIcon(ImageProvider.fromResource(appContext, markerIconId(iconColor, iconType)));
                            maps.placemark.setZIndex(MapStyle.PLACEMARK_Z_INDEX);
                            maps.placemark.setUserData(pCnt);
                            maps.placemark.addTapListener(tapListener);
                            //bubble on map
                            maps.label = mapObjects.addPlacemark(new Point(geopoint.latitude, geopoint.longitude));
                            // The balloon is an inflated layout rendered through ViewProvider; its
                            // texts are filled before setView. Coordinates show the absolute value
                            // and a hemisphere string, so latitude -33.9 is written as "33.9"
                            // followed by the latitude_S text.
                            View map_balloon = getLayoutInflater().inflate(R.layout.history_ya_balloon, null);
                            ((TextView) map_balloon.findViewById(R.id.yk_balloon_dtime)).setText(getString(R.string.nh_dtime_full) + ": " + geopoint.address);
                            ((TextView) map_balloon.findViewById(R.id.yk_balloon_lattext)).setText(getString(R.string.latitude) + ": " + String.valueOf(Math.abs(geopoint.latitude)) + " " + ((geopoint.latitude < 0) ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
                            ((TextView) map_balloon.findViewById(R.id.yk_balloon_lngtext)).setText(getString(R.string.lontitude) + ": " + String.valueOf(Math.abs(geopoint.longitude)) + " " + ((geopoint.longitude < 0) ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
                            ((TextView) map_balloon.findViewById(R.id.yk_balloon_coordsfrom)).setText((geopoint.valid) ? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
                            // The anchor centres the view horizontally on the point and takes the
                            // vertical anchor from MapStyle.LABEL_ANCHOR_Y; the label starts
                            // hidden and only a tap on its pin or on itself shows it.
                            maps.label.setView(new ViewProvider(map_balloon), new IconStyle().setAnchor(new PointF(.5f, MapStyle.LABEL_ANCHOR_Y)));
                            maps.label.setZIndex(MapStyle.LABEL_Z_INDEX);
                            maps.label.setUserData(pCnt);
                            maps.label.setVisible(false);
                            maps.label.addTapListener(tapListener);
                            //circle radius on map
                            maps.circle = mapObjects.addCircle(new Circle(new Point(geopoint.latitude, geopoint.longitude), geopoint.accuracy));
                            // The circle was created with the point's accuracy as its radius,
                            // which MapKit's Circle takes in metres.
                            maps.circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                            maps.circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                            maps.circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                            // placemarks[pCnt] and the userData set above hold the same index,
                            // which is what tapListener relies on; after the loop
                            // centerYandexMarkers recentres on the new pins without changing zoom.
                            placemarks[pCnt] = maps;
                            pCnt++;
                        }
                        //while end, all markers appended
                        //move to center of markers
                        centerYandexMarkers();
                    } else { //open street map
                        //reset markers & circles
                        for (Overlay mapOverlay : mapView.getOverlays()) {
                            //remove markers from map view
                            if (mapOverlay.getClass() == org.osmdroid.views.overlay.Marker.class) {
                                ((org.osmdroid.views.overlay.Marker) mapOverlay).onDestroy();
                                // Only overlays whose exact class is osmdroid Marker or Polygon
                                // are removed, so the ScaleBarOverlay added in onCreate stays on
                                // the map; each removed marker also gets onDestroy.
                                mapView.getOverlays().remove(mapOverlay);
                            }
                            //remove circles
                            if (mapOverlay.getClass() == Polygon.class) {
                                mapView.getOverlays().remove(mapOverlay);
                            }
                        }
                        // Both arrays are sized to the new point count and filled in step, so
                        // osmMarkers[j] and osmCircles[j] always describe the same point.
                        osmMarkers = new org.osmdroid.views.overlay.Marker[locations.size()];
                        osmCircles = new Polygon[locations.size()];
                        //foreach add mark & circle to map overlay
                        int j = 0;
                        Iterator it = locations.iterator();
                        while (it.hasNext()) {
                            GeoPoint geopoint = (GeoPoint) it.next();
                            //create marker
                            org.osmdroid.views.overlay.Marker m = new org.osmdroid.views.overlay.Marker(mapView);
                            m.setPosition(new org.osmdroid.util.GeoPoint(geopoint.latitude, geopoint.longitude));
                            m.setAnchor(.5f, .5f);
                            // Each marker gets its own CoordBubble: the title carries the dtime
                            // text, setVText gets the latitude line, setTsText the longitude line
                            // and setLbsText whether the point came from GPS or LBS, while the
                            // layout's coordinate row is hidden.
                            m.setInfoWindow(new CoordBubble(mapView));
                            m.setTitle(getString(R.string.nh_dtime_full) + ": " + geopoint.address);
                            ((CoordBubble) m.getInfoWindow()).setVText(getString(R.string.latitude) + ": " + String.valueOf(Math.abs(geopoint.latitude)) + " " + ((geopoint.latitude < 0) ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
                            ((CoordBubble) m.getInfoWindow()).setTsText(getString(R.string.lontitude) + ": " + String.valueOf(Math.abs(geopoint.longitude)) + " " + ((geopoint.longitude < 0) ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
                            ((CoordBubble) m.getInfoWindow()).setLbsText((geopoint.valid) ? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
                            m.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);
                            // The listener toggles: a tap on the marker whose bubble is open
                            // closes all bubbles, a tap on any other closes all of them and opens
                            // this one, so this listener leaves at most one bubble open. Returning
                            // true consumes the tap.
                            m.setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
                                //click on marker event
                                @Override
                                public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, org.osmdroid.views.MapView osmView) {
                                    if (marker.isInfoWindowOpen()) {
                                        InfoWindow.closeAllInfoWindowsOn(mapView);
                                    } else {
                                        InfoWindow.closeAllInfoWindowsOn(mapView);
                                        marker.showInfoWindow();
                                    }
                                    return true;
                                }
                            });
                            // Every marker of the row uses the same drawable, chosen from the
                            // device's colour and type by markerIconId.
                            m.setIcon(appContext.getResources().getDrawable(markerIconId(iconColor, iconType)));
                            //create circle
                            Polygon circle = new Polygon();
                            // pointsAsCircle gives a polygon tracing a circle of the accuracy
                            // radius around the marker; the stroke width is a string resource
                            // parsed as an integer, so a non-numeric value throws and the outer
                            // catch makes the method return false.
                            circle.setPoints(Polygon.pointsAsCircle(m.getPosition(), geopoint.accuracy));
                            circle.setFillColor(appContext.getResources().getColor(R.color.soltetix_history_map_aprox));
                            circle.setStrokeWidth(Integer.parseInt(getString(R.string.osm_oval_stroke)));
                            circle.setStrokeColor(appContext.getResources().getColor(R.color.soltetix_map_aprox_stroke));
                            //append to collections & view
                            osmMarkers[j] = m;
                            osmCircles[j] = circle;
                            mapView.getOverlays().add(m);
                            // Circles go to index 0 of the overlay list so they are drawn first,
                            // under the markers and the scale bar; markers are appended at the
                            // end.
                            mapView.getOverlays().add(0, circle);
                            j++;
                        }
                        //refresh map view
                        mapView.invalidate();
                        //move to center
                        zoomToOsmMarkers();
                    }
                    // Reached after either branch has drawn the row; on OSM the map was
                    // invalidated and recentred by zoomToOsmMarkers, which keeps the current zoom
                    // level.
                    return true;
                } else {
                    // A row without points is skipped: the recursive call applies the same step
                    // again and ends with false once the index sits at an end that the bounds test
                    // refuses.
                    logMessage("no locations in dot at:" + String.valueOf(currentIndex));
                    return changePoint(step); //try load next point
                }
            } else return false;
        } catch (Exception e){
            // Any exception, including a missing column, ends the move with false, possibly after
            // currentIndex and the buttons have already changed.
            Log.d("historyMap", "try to change history point with ex:" + e.toString());
            logMessage("historyMap try to change history point with ex:" + e.toString());
            return false;
        }
    }

    /**
     * Reads a JSON array of message objects from the reader's current position into Marker items;
     * it serves the messages field of a history entry and, recursively, of each message. stime and
     * dtime fill subtitle and title with localized prefixes, msg fills note, lvl count, lat and
     * lng the coordinates, and other keys are skipped. A value that is not an array is skipped and
     * null returned, and any exception also gives null.
     */
    public ArrayList parseMessages(JsonReader reader){
        ArrayList<Marker> result = new ArrayList<>();
        Marker marker;
        try {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue();
                return null;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                // A non-object element ends the parse early: it is consumed and the markers read
                // so far are returned without reading the rest of the array.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) { //not an object, stop parsing
                    reader.skipValue();
                    return result;
                }
                reader.beginObject();
                marker = new Marker();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("stime")) {  //marker stime
                        marker.subtitle = getString(R.string.nh_stime) + ": " + reader.nextString();
                    }
                    else if (name.equals("dtime")) {  //marker dtime
                        marker.title = getString(R.string.nh_dtime) + ": " + reader.nextString();
                    } else if (name.equals("msg")) {
                        marker.note = reader.nextString();
                    } else if (name.equals("lvl")) {
                        marker.count = reader.nextInt();
                    } else if (name.equals("lat")) {
                        marker.latitude = reader.nextDouble();
                    } else if (name.equals("lng")) {
                        marker.longitude = reader.nextDouble();
                    }else if (name.equals("messages")){ //inner marker list
                        // Nested messages are parsed with the same rules into items, to any depth
                        // the JSON has.
                        marker.items = parseMessages(reader);
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                result.add(marker);
            }
            reader.endArray();
            return result;
        }
        catch(Exception e){
            Log.d("historyMap", "get pkg messages with ex:" + e.toString());
            return null;
        }
    }

    /**
     * Builds the drawable name marker_<color>_<type>, so colour 2 and type 1 give marker_2_1, and
     * looks it up by name in this package; Resources.getIdentifier returns 0 when no drawable has
     * that name.
     */
    public int markerIconId(int color, int type){
        int markerId;
        //build res name for get id
        String markerResName = "marker_" + String.valueOf(color) + "_" + String.valueOf(type);
        markerId = getResources().getIdentifier(markerResName, "drawable", getPackageName());
        return markerId;
    }

    /**
     * Requests the page after historyId from the v1.4 API. It first needs an active, connected
     * network and otherwise only shows a toast; the request itself runs in HistoryFetchTask, whose
     * result reaches showResult on the UI thread.
     */
    public void loadNextPage(){
        //need an internet access
        NetworkInfo nw = ((ConnectivityManager) (getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
        if ((nw != null) && nw.isConnected()) {
            //build url for next history page
            String apiUrl = apiV14Url+"monitoring/history_get_next?";

            try {
                apiUrl += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8") +
                        "&history_id=" + String.valueOf(historyId)+ //specified device history id
                        "&limit="+ String.valueOf(pageLimit);

            } catch(UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so this branch is not expected to run; if it
                // did, apiUrl would keep only the endpoint path without parameters.
                Log.d("historyMap", e.toString());
            }
            //run HistoryFetchTask
            HistoryFetchTask hftask = new HistoryFetchTask();
            // AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread,
            // so the fetch never blocks the buttons.
            hftask.execute(new String[]{apiUrl});
        }
        else{ //internet offline
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Raw AsyncTask whose background step downloads, parses and stores one history page and whose
     * post step reacts to the returned code. The background step writes historyId and hasMorePages
     * and inserts through the activity's dbHelper, while showResult on the UI thread replaces
     * historyCursor.
     */
    public class HistoryFetchTask extends AsyncTask {
        /**
         * Returns "OK" when the response's code field was 1001, the server's own code string for
         * other codes, an empty string when no code field appeared, "no_history" when history is
         * not an array, and "error.invalid url" for a non-200 status or any exception. Only url[0]
         * is used.
         */
        protected String fetchNextHistory(String... url){
            URL u;
            InputStream is = null;
            logMessage("his getnext begin");
            try {
                u = new URL(url[0]);
                HttpURLConnection conn;
                // The connection class is chosen by whether the URL text contains "https";
                // HttpsURLConnection extends HttpURLConnection, so conn holds either.
                if (!u.toString().contains("https")) {
                    conn = (HttpURLConnection) u.openConnection();
                } else {
                    conn = (HttpsURLConnection) u.openConnection();
                }
                conn.setRequestMethod("POST");
                // A read waiting longer than 30 s or a connect longer than 45 s throws a timeout,
                // which ends in the catch below.
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(45000 /* milliseconds */);
                conn.setDoInput(true);
                Log.d("historyMap", "send history getnext request");
                conn.connect();
                int responseCode = conn.getResponseCode();
                // HTTP_OK is the constant 200 inherited from HttpURLConnection; any other status
                // returns the error string without reading the body.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    Log.d("historyMap", "got response on history getnext");
                    //parse response
                    InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                    JsonReader reader = new JsonReader(isReader);
                    ArrayList<GeoPoint> markerList;
                    GeoPoint point;
                    Marker marker;
                    int count = 0;
                    // The body must be a JSON object whose fields are handled in arrival order.
                    // code must come before history: result_code starts empty, so a history field
                    // met before code is skipped as an unknown value.
                    reader.beginObject();
                    String name;
                    String result_code = "";
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("code")) {
                            String code = reader.nextString();
                            // The server code 1001 is turned into "OK"; any other code is returned
                            // unchanged and showResult picks a toast from it.
                            result_code = (code.equals("1001"))? "OK" : code;
                        }
                        else if (name.equals("history_id")){
                            // The new history_id replaces the field, so the next loadNextPage call
                            // asks for the page after this one.
                            historyId = reader.nextInt();
                        }
                        else if (name.equals("history") && result_code.equals("OK")) { //history node and ok
                            // A history value that is not an array closes the reader and returns
                            // "no_history" at once, which showResult treats with the generic error
                            // text.
                            if (reader.peek() == JsonToken.BEGIN_ARRAY) { //valid history array
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    // Each object element becomes one Marker; elements of any
                                    // other kind are skipped and not counted.
                                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                        reader.beginObject();
                                        marker = new Marker();
                                        while (reader.hasNext()) {
                                            String histKeyName = reader.nextName();
                                            if (histKeyName.equals("stime")) {//get date & time
                                                marker.subtitle = getString(R.string.nh_stime) + ": " + reader.nextString();
                                            }
                                            else if (histKeyName.equals("dtime")) {//get date & time
                                                marker.title = getString(R.string.nh_dtime) + ": " + reader.nextString();
                                            } else if (histKeyName.equals("msg")) {//get markers text
                                                // A msg that is not a string, such as a JSON null,
                                                // is skipped and leaves note as the Marker's
                                                // default.
                                                if (reader.peek() == JsonToken.STRING) {
                                                    marker.note = reader.nextString();
                                                } else {
                                                    reader.skipValue();
                                                }
                                            } else if (histKeyName.equals("lvl")) {//get markers lvl
                                                marker.count = reader.nextInt();
                                            } else if (histKeyName.equals("lat")) {//get markers lat
                                                marker.latitude = reader.nextDouble();
                                            } else if (histKeyName.equals("lng")) {//get markers lng
                                                marker.longitude = reader.nextDouble();
                                            } else if (histKeyName.equals("location")) {
                                                // location holds the entry's points. Each object
                                                // becomes a GeoPoint with lat and lng, gps as the
                                                // valid flag, radius as accuracy and dtime as
                                                // address, which the map code shows as the time line
                                                // of each balloon or bubble.
                                                if (reader.peek() == JsonToken.BEGIN_ARRAY) { //valid array gps coordinates
                                                    reader.beginArray();
                                                    //get gps coordinates
                                                    markerList = new ArrayList<>();
                                                    while (reader.hasNext()) {
                                                        if (reader.peek() != JsonToken.BEGIN_OBJECT) { //skip non-object entries
                                                            reader.skipValue();
                                                            continue;
                                                        }
                                                        reader.beginObject();
                                                        point = new GeoPoint();
                                                        while (reader.hasNext()) {
                                                            // The outer name variable is reused here; the outer
                                                            // loop assigns it again on its next field, so the
                                                            // outer parse reads its keys as before.
                                                            name = reader.nextName();
                                                            if (name.equals("lat")) {
                                                                point.latitude = reader.nextDouble();
                                                            }
                                                            else if (name.equals("lng")) {
                                                                point.longitude = reader.nextDouble();
                                                            }
                                                            else if (name.equals("gps")) {
                                                                point.valid = reader.nextBoolean();
                                                            }
                                                            else if (name.equals("radius")) {
                                                                point.accuracy = reader.nextInt();
                                                            }
                                                            else if (name.equals("dtime")) {
                                                                point.address = reader.nextString();
                                                            }
                                                            else {
                                                                reader.skipValue();
                                                            }
                                                        }
                                                        reader.endObject();
                                                        markerList.add(point);
                                                    }
                                                    reader.endArray();
                                                    // children is set only when location was an array;
                                                    // otherwise the entry keeps the Marker's default
                                                    // list.
                                                    marker.children = markerList;
                                                }
                                                else reader.skipValue();
                                            } else if (histKeyName.equals("messages")) {
                                                marker.items = parseMessages(reader);
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        // count counts each stored entry and decides hasMorePages
                                        // after the array ends.
                                        count++;
                                        //now we have marker with full locations array
                                        //save to db as parent mark
                                        ContentValues newValues = new ContentValues();
                                        newValues.put("d_ts", marker.title);
                                        newValues.put("s_ts", marker.subtitle);
                                        newValues.put("hmes", marker.note);
                                        newValues.put("hmes_lc", marker.note.toLowerCase());
                                        newValues.put("lvl", marker.count);
                                        newValues.put("parent", 0);
                                        //serialize locations
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                                        try{
                                            oos.writeObject(marker.children);
                                            oos.flush();
                                            byte[] locationsBlob = bos.toByteArray();
                                            newValues.put("locations", locationsBlob);
                                        }
                                        catch (Exception e){
                                            Log.d("historyMap", "try to convert locations to bytes with ex:" + e.toString());
                                        }
                                        // The id returned for the inserted entry becomes the
                                        // parent value of that entry's message rows.
                                        long giveParentId = dbHelper.database.insert("historymes", null, newValues);
                                        // Only the entry's direct messages are written, one row
                                        // each with the same columns and parent set to the entry's
                                        // id.
                                        if (marker.items != null && marker.items.size() > 0) { //get parent inserted mes id and children
                                            ArrayList<Marker> markerStack = marker.items;
                                            for (Marker histMarker : markerStack) {
                                                ContentValues cValues = new ContentValues();
                                                cValues.put("d_ts", histMarker.title);
                                                cValues.put("s_ts", histMarker.subtitle);
                                                cValues.put("hmes", histMarker.note);
                                                cValues.put("hmes_lc", histMarker.note.toLowerCase());
                                                cValues.put("lvl", histMarker.count);
                                                cValues.put("parent", giveParentId);
                                                dbHelper.database.insert("historymes", null, cValues);
                                            }
                                        }
                                        reader.endObject();
                                    } else reader.skipValue();
                                }
                                reader.endArray();
                            } else {
                                reader.close();
                                Log.d("historyMap", "got history list - no history");
                                return "no_history";
                            }
                            //log fetched history array size
                            Log.d("historyMap", "got next messages cnt:" + String.valueOf(count));
                            // With pageLimit 14, a page of 9 entries clears hasMorePages and a
                            // page of 14 keeps it set, so a full last page leads to one more
                            // request.
                            if (count < pageLimit) hasMorePages = false;
                            else hasMorePages = true;
                        }
                        else reader.skipValue();
                    }
                    // endObject closes the top-level object; the code is returned only after the
                    // whole body has been read and stored.
                    reader.endObject();
                    reader.close();
                    //and return result code
                    return result_code;
                } else {
                    //show result
                    logMessage("history getnext error");
                    // Any status other than 200 gives the same error string as an exception, so
                    // showResult shows the generic message.
                    return "error.invalid url";
                }
            } catch (Exception e) {
                //handle the exceptions
                Log.d("historyMap", e.toString());
                logMessage("his getnext exception " + e.toString());
                // Parse, connection and database errors all land here; rows stored before the
                // failure stay in the table.
                return "error.invalid url";
            } finally {
                //close the inputstream
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        return "error.invalid url";
                    }
            }
        }

        /**
         * Runs on the UI thread with the string from fetchNextHistory. On "OK" it shows next again
         * and requeries the top-level rows so the new page is reachable from changePoint, keeping
         * currentIndex. The listed server codes each get their own toast; 2001, 2115 and 2116 also
         * log the user out, and anything else, including "no_history" and "error.invalid url",
         * gets the generic message.
         */
        protected void showResult(String result){
            if (result.equals("OK")) { //requery history records
                try{
                    findViewById(R.id.hismap_next).setVisibility(View.VISIBLE);
                    // The new cursor covers old and new rows; moving it to currentIndex restores
                    // the position the buttons and changePoint count from.
                    historyCursor = dbHelper.database.query("historymes", null, "parent=0", null, null, null, null);
                    historyCursor.moveToPosition(currentIndex); //reset to current dot
                }
                catch (Exception e){
                    // If the query throws, the helper is closed and reopened from appContext and
                    // the query is run again outside any try, so a second failure propagates out
                    // of onPostExecute.
                    Log.d("historyMap", "requery w/exc:" + e.toString());
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                    dbHelper = new DeviceDatabase(appContext);
                    historyCursor = dbHelper.database.query("historymes", null, "parent=0", null, null, null, null);
                    historyCursor.moveToPosition(currentIndex); //reset to current dot
                }
            }
            else if (result.equals("3112")){
                Toast.makeText(appContext, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("1007")){
                Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("2002")){
                Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("2001") || result.equals("2115") || result.equals("2116")){
                Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                // After the toast the session is cleared and the login screen replaces this
                // activity.
                logoutAndOpenLogin();
            }
            else if (result.equals("1011")){
                Toast.makeText(appContext, getString(R.string.ec1011), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("3001")){
                Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("historyMap", result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // loadNextPage passes a String[] as the whole varargs array, so params has that
            // runtime type and the cast succeeds.
            return fetchNextHistory((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            // fetchNextHistory returns a String on every path, so the cast holds.
            showResult((String) data);
        }
    }

    @Override
    public void onBackPressed() { //return last fetched point id
        // Returns the shown row to the caller with RESULT_OK: its cursor index under current_dot
        // and its _id under current_id, then finishes the activity.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("current_dot", currentIndex);
        returnIntent.putExtra("current_id", currentDotId);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads preferences and locale, builds the Yandex or OSM layout, loads the device's icon
        // settings, finds the starting row and draws its points, then wires the prev and next
        // buttons. The first row is drawn here directly, since changePoint only draws after a
        // move.
        super.onCreate(savedInstanceState);
        // Edge-to-edge support
        if (Build.VERSION.SDK_INT >= 35) { // Build.VERSION_CODES.VANILLA_ICE_CREAM
            View decorView = findViewById(android.R.id.content);
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                    View statusBarBackground = new View(getWindow().getContext());
                    statusBarBackground.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            statusBars.top
                    ));
                    statusBarBackground.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(statusBarBackground);
                    return insets;
                }
            });
        }
        // Save current context
        appContext = this;
        //load user settings from shared preferences
        Log.d("historyMap", "tracks create");
        // appContext is set to this activity before it is needed; the static field serves
        // resources, the database helper, toasts and logoutAndOpenLogin, which finishes it as an
        // Activity.
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        //update application context with user preffered locale
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The saved language index selects an entry of locale_list; when none is saved,
        // LocaleIndexHelper maps the current language to an index. updateConfiguration applies it
        // before any layout is inflated, so later getString calls use that locale.
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sPref.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        apiKey = sPref.getString("api_key", "");
        userPwd = sPref.getString("user_pwd", "");
        mapSource = sPref.getString("map_source", getString(R.string.default_map_source));
        mapHdMode = sPref.getBoolean("map_hd_mode", false);
        server = sPref.getString("server", getString(R.string.newhost));
        // The time zone is kept in a static field with "+03:00" as the default when none is saved.
        userTimeZone = sPref.getString("user_tz", "+03:00");
        // For a server value ending in "/api/v1/" these give "/api/v1.3/" and "/api/v1.4/"; a URL
        // without "/v1/" is left as it is.
        apiV13Url = server.replace("/v1/", "/v1.3/");
        apiV14Url = server.replace("/v1/", "/v1.4/");
        if (mapSource.equals("yandex")) { //for yandex maps api
            // MapKitFactory.initialize runs before setContentView because the layout contains the
            // MapKit MapView.
            MapKitFactory.initialize(this);
            setContentView(R.layout.history_map_yandex);
            yandexMapView = findViewById(R.id.map);
            mapObjects = yandexMapView.getMapWindow().getMap().getMapObjects();
            /* map ctrl click action */
            findViewById(R.id.his_map_ya_zoomin).setOnClickListener(new View.OnClickListener() {
                // Zooms in by one level only if that stays within the camera bounds: at zoom 16
                // with a maximum of 17 the camera moves to 17, and at 17 nothing happens; target
                // is kept, azimuth and tilt reset to 0.
                @Override
                public void onClick(View v) {
                    //check upper bound
                    if (yandexMapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1 <= yandexMapView.getMapWindow().getMap().getCameraBounds().getMaxZoom())
                        yandexMapView.getMapWindow().getMap().move(new CameraPosition(yandexMapView.getMapWindow().getMap().getCameraPosition().getTarget(), yandexMapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1, 0, 0));
                }
            });
            findViewById(R.id.his_map_ya_zoomout).setOnClickListener(new View.OnClickListener() {
                // The same check against the minimum zoom: one level out only while the result
                // stays at or above it.
                @Override
                public void onClick(View v) {
                    //check lower bound
                    if (yandexMapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1 >= yandexMapView.getMapWindow().getMap().getCameraBounds().getMinZoom())
                        yandexMapView.getMapWindow().getMap().move(new CameraPosition(yandexMapView.getMapWindow().getMap().getCameraPosition().getTarget(), yandexMapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1, 0, 0));
                }
            });
            //add zoom listener
            cameraListener = new CameraListener() {
                @Override
                public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finish) {
                    // Only final camera positions update the ruler. The visible longitude span is
                    // multiplied by 111120 and divided by the view height in pixels, then scaled
                    // by the map scale factor and 60: a 0.01 span on a 1000 px tall view gives
                    // 1.1112, and with scale factor 2 the label reads 133 and the metre string.
                    if (finish) {
                        //update scale ruler text
                        double latDiff = yandexMapView.getMapWindow().getMap().getVisibleRegion().getTopRight().getLongitude() - yandexMapView.getMapWindow().getMap().getVisibleRegion().getTopLeft().getLongitude();
                        double metrDiff = 111120 * latDiff / yandexMapView.getHeight();
                        double scaleFactor = yandexMapView.getMapWindow().getScaleFactor();
                        ((TextView) findViewById(R.id.ya_ruler)).setText(String.valueOf((int) (scaleFactor * 60 * metrDiff)) + getString(R.string.metr));
                    }
                }
            };
            yandexMapView.getMapWindow().getMap().addCameraListener(cameraListener);
        } else if ("osm".equals(mapSource)) {
            //init & setup osm map view
            setContentView(R.layout.history_map_osm);
            // Permitting everything in the thread policy stops StrictMode from flagging disk and
            // network work on the main thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            Context ctx = getApplicationContext();
            // osmdroid loads its settings from the default shared preferences, and the user agent
            // set next is sent with its tile requests.
            org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix.gps_iot");
            //hide layers button
            findViewById(R.id.osmmap_layers).setVisibility(View.GONE);
        }
        /* setup action toolbar */
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which forwards it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //extract extras
        Intent deviceIntent = getIntent();
        deviceSid = deviceIntent.getStringExtra("sid");
        deviceName = deviceIntent.getStringExtra("name");
        // The extra current_dot is read here as a long row id and matched against _id in the loop
        // below.
        currentDotId = deviceIntent.getLongExtra("current_dot", 0);
        // The server history id defaults to -1 when the caller did not pass one.
        historyId = deviceIntent.getIntExtra("history_id", -1); //specified device history id
        getSupportActionBar().setTitle(deviceName);
        //init database
        dbHelper = new DeviceDatabase(appContext);
        //get device stats
        String[] devStatFields = new String[] {"icon_type", "icon_color"};
        Cursor stats;
        // Only icon_type and icon_color are read; when no row matches, iconType and iconColor keep
        // 0.
        stats = dbHelper.database.query("newdevstats",
                devStatFields,
                "sid=" + deviceSid,
                null, null, null, null);
        if ((stats != null) && stats.moveToFirst()) {
            iconType = stats.getInt(stats.getColumnIndex("icon_type"));
            iconColor = stats.getInt(stats.getColumnIndex("icon_color"));
            stats.close();
        }
        //get device history records
        historyCursor = dbHelper.database.query("historymes", null, "parent=0", null, null, null, null);
        // The loop stops on the row whose _id equals currentDotId; with no match it runs past the
        // last row, currentIndex becomes the row count, and the reads in the try below throw and
        // are only logged.
        historyCursor.moveToFirst();
        while(!historyCursor.isAfterLast()){
            if (historyCursor.getLong(historyCursor.getColumnIndex("_id")) == currentDotId) break;
            historyCursor.moveToNext(); //try find last dot id
        }
        //get current history index for start point
        currentIndex = historyCursor.getPosition(); //reset to current dot
        try{
            ((TextView)findViewById(R.id.hismap_ts_text)).setText(historyCursor.getString(historyCursor.getColumnIndex("d_ts")).
                    substring(historyCursor.getString(historyCursor.getColumnIndex("d_ts")).indexOf(":")+1)); //cut option nh_dtime
            // Button visibility follows the same end rules as changePoint, so a lone row hides
            // both buttons.
            if (currentIndex == 0){
                findViewById(R.id.hismap_prev).setVisibility(View.INVISIBLE);
            }
            if (currentIndex == (historyCursor.getCount() - 1)){
                findViewById(R.id.hismap_next).setVisibility(View.INVISIBLE);
            }
            // The Yandex objects are built as in changePoint, without clearing since the map is
            // new, and without recentring here; onStart fits the view after a delay.
            if (mapSource.equals("yandex")) { //for yandex maps
                //get locations object
                try
                {
                    byte[] locationsBlob = historyCursor.getBlob(historyCursor.getColumnIndex("locations"));
                    ByteArrayInputStream bis = new ByteArrayInputStream(locationsBlob);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    locations = (ArrayList) ois.readObject();
                }
                catch(Exception e){
                    Log.d("historyMap", "try get locations with ex:" + e.toString());
                }
                //foreach create Map's objects
                placemarks = new MapStyle[locations.size()];
                Iterator it = locations.iterator();
                int pCnt= 0;
                while (it.hasNext()) {
                    GeoPoint geopoint = (GeoPoint) it.next();
                    MapStyle maps = new MapStyle(0L);
                    //placemark on map
                    maps.placemark = mapObjects.addPlacemark( new Point(geopoint.latitude, geopoint.longitude));
                    maps.placemark.setIcon(ImageProvider.fromResource(appContext, markerIconId(iconColor, iconType)));
                    maps.placemark.setZIndex(MapStyle.PLACEMARK_Z_INDEX);
                    maps.placemark.setUserData(pCnt);
                    maps.placemark.addTapListener(tapListener);
                    //bubble on map
                    maps.label = mapObjects.addPlacemark( new Point(geopoint.latitude, geopoint.longitude));
                    View map_balloon = getLayoutInflater().inflate(R.layout.history_ya_balloon, null);
                    ((TextView)map_balloon.findViewById(R.id.yk_balloon_dtime)).setText(getString(R.string.nh_dtime_full) + ": " + geopoint.address);
                    ((TextView)map_balloon.findViewById(R.id.yk_balloon_lattext)).setText(getString(R.string.latitude) + ": " + String.valueOf(Math.abs(geopoint.latitude)) + " " + ((geopoint.latitude < 0) ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
                    ((TextView)map_balloon.findViewById(R.id.yk_balloon_lngtext)).setText(getString(R.string.lontitude) + ": " + String.valueOf(Math.abs(geopoint.longitude)) + " " + ((geopoint.longitude < 0) ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
                    ((TextView)map_balloon.findViewById(R.id.yk_balloon_coordsfrom)).setText((geopoint.valid)? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
                    maps.label.setView(new ViewProvider(map_balloon), new IconStyle().setAnchor(new PointF(.5f, MapStyle.LABEL_ANCHOR_Y)));
                    maps.label.setZIndex(MapStyle.LABEL_Z_INDEX);
                    maps.label.setUserData(pCnt);
                    maps.label.setVisible(false);
                    maps.label.addTapListener(tapListener);
                    //circle radius on map
                    maps.circle = mapObjects.addCircle(new Circle(new Point(geopoint.latitude, geopoint.longitude), geopoint.accuracy));
                    maps.circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                    maps.circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                    maps.circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                    placemarks[pCnt] = maps;
                    pCnt ++;
                }
            }
            else if (mapSource.equals("osm")){ //open street map
                //change map source
                mapView = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);
                // HD mode uses an XYTileSource with zoom levels 1 to 18, 512 px tiles, .png files,
                // several base URLs and an attribution. Otherwise a saved language index of 0, or
                // a "ru" locale when none is saved, selects MAPNIK, and any other index selects
                // DEFAULT_TILE_SOURCE.
                if (mapHdMode) {
                    XYTileSource HD = new XYTileSource("AF", 1, 18, 512, ".png", new String[]{
                            "https://osm.tiles.example/osm/",
                            "https://a.osm.tiles.example/osm/",
                            "https://b.osm.tiles.example/osm/",
                            "https://c.osm.tiles.example/osm/"
                    }, "© OpenStreetMap contributors");
                    mapView.setTileSource(HD);
                }
                else if (sPref.getInt("language", (conf.locale.getLanguage().equals("ru")) ? 0 : 1) == 0)
                    mapView.setTileSource(TileSourceFactory.MAPNIK);
                else
                    mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                // osmdroid's own zoom buttons are off and the layout's buttons below call the
                // controller instead; multi-touch allows pinch zoom and tiles are scaled to screen
                // density.
                mapView.setBuiltInZoomControls(false);
                mapView.setMultiTouchControls(true);
                mapView.setTilesScaledToDpi(true);
                mapController = mapView.getController();
                //add listeners
                findViewById(R.id.osmmap_zoomin).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        //zoom in
                        mapView.getController().zoomIn();
                    }
                });
                findViewById(R.id.osmmap_zoomout).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        //zoom out
                        mapView.getController().zoomOut();
                    }
                });
                //add scale bar overlay
                scaleBar = new ScaleBarOverlay(mapView);
                // The scale bar is added but disabled; its offset is 32 dp in pixels on both axes,
                // so density 2.0 gives 64 px.
                scaleBar.setEnabled(false);
                mapView.getOverlays().add(scaleBar);
                //define icon & sizes
                int markerSize = (int) (32 * appContext.getResources().getDisplayMetrics().density);
                scaleBar.setScaleBarOffset(markerSize, markerSize);
                //copyright click
                findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //open copyright link in browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.osm_copyright_link)));
                        startActivity(browserIntent);
                    }
                });
                //set initial zoom
                mapController.setZoom(13);
                //get locations object
                try
                {
                    byte[] locationsBlob = historyCursor.getBlob(historyCursor.getColumnIndex("locations"));
                    ByteArrayInputStream bis = new ByteArrayInputStream(locationsBlob);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    locations = (ArrayList) ois.readObject();
                }
                catch(Exception e){
                    Log.d("historyMap", "try get locations with ex:" + e.toString());
                }
                // Markers, bubbles and circles are built as in changePoint, but the overlay list
                // is new, so nothing has to be removed first.
                osmMarkers = new org.osmdroid.views.overlay.Marker[locations.size()];
                osmCircles = new Polygon[locations.size()];
                //foreach create Device Markers object
                Iterator it = locations.iterator();
                int j = 0;
                while (it.hasNext()) {
                    GeoPoint geopoint = (GeoPoint) it.next();
                    //create marker
                    org.osmdroid.views.overlay.Marker m = new org.osmdroid.views.overlay.Marker(mapView);
                    m.setPosition(new org.osmdroid.util.GeoPoint(geopoint.latitude, geopoint.longitude));
                    m.setAnchor(.5f, .5f);
                    // create infowindow (custom bonuspack)
                    m.setInfoWindow(new CoordBubble(mapView));
                    m.setTitle(getString(R.string.nh_dtime_full) + ": " + geopoint.address);
                    //add text messages
                    ((CoordBubble)m.getInfoWindow()).setVText(getString(R.string.latitude) + ": " + String.valueOf(Math.abs(geopoint.latitude)) + " " + ((geopoint.latitude < 0) ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
                    ((CoordBubble)m.getInfoWindow()).setTsText(getString(R.string.lontitude) + ": " + String.valueOf(Math.abs(geopoint.longitude)) + " " + ((geopoint.longitude < 0) ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
                    ((CoordBubble)m.getInfoWindow()).setLbsText((geopoint.valid)? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
                    m.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);
                    // register custom event listener
                    m.setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, org.osmdroid.views.MapView osmView) {
                            if (marker.isInfoWindowOpen()){
                                // on already-opened marker
                                InfoWindow.closeAllInfoWindowsOn(mapView);
                            } else {
                                InfoWindow.closeAllInfoWindowsOn(mapView);
                                marker.showInfoWindow();
                            }
                            return true;
                        }
                    });
                    // marker icon
                    m.setIcon(appContext.getResources().getDrawable(markerIconId(iconColor, iconType)));
                    //create circle
                    Polygon circle = new Polygon();
                    circle.setPoints(Polygon.pointsAsCircle(m.getPosition(), geopoint.accuracy));
                    circle.setFillColor(appContext.getResources().getColor(R.color.soltetix_history_map_aprox));
                    circle.setStrokeWidth(Integer.parseInt(getString(R.string.osm_oval_stroke)));
                    circle.setStrokeColor(appContext.getResources().getColor(R.color.soltetix_map_aprox_stroke));
                    //append to collections
                    osmMarkers[j] = m;
                    osmCircles[j] = circle;
                    j ++;
                    //add marker
                    mapView.getOverlays().add(m);
                    // Index 0 again keeps each circle under the markers and the scale bar.
                    mapView.getOverlays().add(0, circle);
                }
            }
        }
        catch(Exception e){
            // Reached when the starting row cannot be read or drawn, for example when the table
            // has no top-level rows; the buttons are still wired below.
            Log.d("historyMap", "error read historymessage: " + e.toString());  //parent mark list empty
        }
        //add view listener with auto repeat
        findViewById(R.id.hismap_prev).setOnTouchListener(new RepeatClickTouchListener(100, 900, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each click moves one row back; changePoint catches its own errors, so this catch
                // only adds a second log line for anything that escapes.
                try {
                    changePoint(-1);
                } catch (Exception e) {
                    Log.d("historyMap", "try to change history point with ex:" + e.toString());
                }
            }
        }));
        findViewById(R.id.hismap_next).setOnTouchListener(new RepeatClickTouchListener(100, 900, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each click moves one row forward and, at the last row, may start loading the
                // next page.
                try {
                    changePoint(1);
                } catch (Exception e) {
                    Log.d("historyMap", "try to change history point with ex:" + e.toString());
                }
            }
        }));
        // The dialog is built non-cancelable with the wait text and is dismissed in onDestroy.
        waitDialog = new ProgressDialog(appContext);
        waitDialog.setMessage(getString(R.string.nh_wait));
        waitDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        // Closes the database helper and the cursor currently held in historyCursor before the
        // activity is torn down.
        dbHelper.close();
        historyCursor.close();
        if (waitDialog != null) waitDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle touch home button in action bar
        switch (item.getItemId()) {
            // The toolbar's home arrow goes through onBackPressed, so it returns the same result
            // as the back key; other items go to super.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapKit's view and factory must get onStart and onStop with the activity; the fit runs
        // 500 ms later on the main thread through a Handler bound to its looper.
        if (mapSource.equals("yandex")) {
            //when view available
            yandexMapView.onStart();
            MapKitFactory.getInstance().onStart();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoomToYandexMarkers();
                }
            }, 500);
        }
        else{
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any source other than Yandex ends here, and zoomToOsmAll returns without
                    // action when no markers were built.
                    zoomToOsmAll();
                }
            }, 500);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart so MapKit stops rendering while the activity is not visible.
        if (mapSource.equals("yandex")){
            yandexMapView.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }

    /**
     * Toggles the balloon that belongs to a tapped pin or balloon; circles are not placemarks and
     * have no tap listener.
     */
    private MapObjectTapListener tapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            if ((mapObject instanceof PlacemarkMapObject) && (mapObject.getUserData() != null)) {
                for (MapStyle maps : placemarks) {
                    // Pin and balloon share their userData index, so the label with the tapped
                    // object's index is the one to show or hide.
                    if ((maps.label.getUserData() != null) && (((Integer) maps.label.getUserData()).intValue() == ((Integer) mapObject.getUserData()).intValue())) {
                        //found this marker
                        maps.label.setVisible(!maps.label.isVisible());
                        return true;
                    }
                }
            }
            // The tap is consumed in every case, including taps on objects without userData.
            return true;
        }
    };

    /**
     * osmdroid info window using the bonuspack_bubble layout with three extra text rows for
     * latitude, longitude and coordinate source.
     */
    private class CoordBubble extends MarkerInfoWindow {
        public CoordBubble(org.osmdroid.views.MapView mapView) {
            super(R.layout.bonuspack_bubble, mapView);
        }

        /**
         * mView is the root view inflated by the base info window, so these setters fill rows of
         * that same layout.
         */
        public void setLbsText(String text) {
            ((TextView) mView.findViewById(R.id.bubble_lbs_str)).setText(text);
        }

        public void setVText(String text) {
            ((TextView) mView.findViewById(R.id.bubble_v)).setText(text);
        }

        public void setTsText(String text) {
            ((TextView) mView.findViewById(R.id.bubble_ts)).setText(text);
        }
    }

    /**
     * Centres the OSM map on the middle of the markers' bounding box and keeps the current zoom.
     * The arrays start at extreme values so the first marker sets all four bounds; with markers at
     * latitudes 55.70 and 55.80 the centre latitude becomes 55.75.
     */
    public void zoomToOsmMarkers(){
        double centerLat = 0;
        double centerLon = 0;
        double maxLat = -Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        for (int i = 0; i < osmMarkers.length; i++) {
            if (osmMarkers[i] != null) {
                org.osmdroid.util.GeoPoint markerPosition = osmMarkers[i].getPosition();
                double latitude = markerPosition.getLatitude();
                double longitude = markerPosition.getLongitude();
                maxLat = Math.max(latitude, maxLat);
                minLat = Math.min(latitude, minLat);
                maxLon = Math.max(longitude, maxLon);
                minLon = Math.min(longitude, minLon);
            }
        }
        //update view
        centerLat = (minLat + maxLat) /2;
        // The centre is the midpoint of the extremes, not the average of all markers, so a cluster
        // with one far point is centred between the cluster and that point.
        centerLon = (minLon + maxLon) /2;
        //move to center
        mapController.setCenter(new org.osmdroid.util.GeoPoint(centerLat, centerLon));
        mapView.invalidate();
    }

    /**
     * Fits the OSM view to all markers and to every vertex of their accuracy circles, so large
     * radii stay fully visible; it does nothing when no markers exist.
     */
    public void zoomToOsmAll(){
        if ((osmMarkers != null) && (osmMarkers.length > 0)) {
            double centerLat = 0;
            double centerLon = 0;
            double maxLat = -Double.MAX_VALUE;
            double maxLon = -Double.MAX_VALUE;
            double minLat = Double.MAX_VALUE;
            double minLon = Double.MAX_VALUE;
            for (int i = 0; i < osmMarkers.length; i++) {
                if (osmMarkers[i] != null) {
                    org.osmdroid.util.GeoPoint markerPosition = osmMarkers[i].getPosition();
                    double latitude = markerPosition.getLatitude();
                    double longitude = markerPosition.getLongitude();
                    maxLat = Math.max(latitude, maxLat);
                    minLat = Math.min(latitude, minLat);
                    maxLon = Math.max(longitude, maxLon);
                    minLon = Math.min(longitude, minLon);
                }
            }
            //+ circles bounds check
            for (int i = 0; i < osmCircles.length; i++) {
                // Circle vertices widen the box beyond the marker positions, by about the accuracy
                // radius around each point.
                if (osmCircles[i] != null) {
                    List<org.osmdroid.util.GeoPoint> circlePoints = osmCircles[i].getPoints();
                    for (org.osmdroid.util.GeoPoint point : circlePoints) {
                        double latitude = point.getLatitude();
                        double longitude = point.getLongitude();
                        maxLat = Math.max(latitude, maxLat);
                        minLat = Math.min(latitude, minLat);
                        maxLon = Math.max(longitude, maxLon);
                        minLon = Math.min(longitude, minLon);
                    }
                }
            }
            //update map boundary box and view
            org.osmdroid.util.BoundingBox zoomBox = new org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon);
            //update view
            centerLat = (minLat + maxLat) /2;
            centerLon = (minLon + maxLon) /2;
            //move to center & re-fit bound box
            mapController.setCenter(new org.osmdroid.util.GeoPoint(centerLat, centerLon));
            // The box is passed north, east, south, west as osmdroid's BoundingBox expects; false
            // makes the fit immediate, with no animation.
            mapView.zoomToBoundingBox(zoomBox, false);
            mapView.invalidate();
        }
    }

    public void logMessage(String message){
        // intentionally does nothing
    }

    /**
     * Moves the Yandex camera to the middle of the pins' bounding box at the current zoom, with no
     * animation. topLefLat and topLefLon collect the largest values and bottomRightLat and
     * bottomRightLon the smallest, so the sums halved below are the centre.
     */
    public void centerYandexMarkers(){
        double topLefLat = -Double.MAX_VALUE;
        double topLefLon = -Double.MAX_VALUE;
        double bottomRightLat = Double.MAX_VALUE;
        double bottomRightLon = Double.MAX_VALUE;
        for (int i = 0; i < placemarks.length; i ++) {
            if (placemarks[i] != null) {
                MapStyle maps = placemarks[i];
                Point markerPosition = maps.placemark.getGeometry();
                double latitude = markerPosition.getLatitude();
                double longitude = markerPosition.getLongitude();
                // The first placemark replaces all four starting extremes, since every real
                // coordinate is inside the range of Double.MAX_VALUE.
                topLefLat = Math.max(latitude, topLefLat);
                bottomRightLat = Math.min(latitude, bottomRightLat);
                topLefLon = Math.max(longitude, topLefLon);
                bottomRightLon = Math.min(longitude, bottomRightLon);
            }
        }

        //move to center
        yandexMapView.getMapWindow().getMap().move(new CameraPosition(new Point((topLefLat +
                bottomRightLat) /2, (topLefLon + bottomRightLon) /2),
                yandexMapView.getMapWindow().getMap().getCameraPosition().getZoom(),0,0));
    }

    /**
     * Fits the Yandex camera to the bounding box of the pins only, not the circles, with a smooth
     * 3-second move; when the move finishes the callback steps out one zoom level, so a fitted
     * zoom of 15 ends at 14.
     */
    private void zoomToYandexMarkers(){
        if ((placemarks != null) && (placemarks.length > 0)) {
            double maxLat = -Double.MAX_VALUE;
            double maxLon = -Double.MAX_VALUE;
            double minLat = Double.MAX_VALUE;
            double minLon = Double.MAX_VALUE;
            for (int i = 0; i < placemarks.length; i++) {
                if (placemarks[i] != null) {
                    MapStyle maps = placemarks[i];
                    Point markerPosition = maps.placemark.getGeometry();
                    double latitude = markerPosition.getLatitude();
                    double longitude = markerPosition.getLongitude();
                    maxLat = Math.max(latitude, maxLat);
                    minLat = Math.min(latitude, minLat);
                    maxLon = Math.max(longitude, maxLon);
                    minLon = Math.min(longitude, minLon);
                }
            }
            //update map boundary box and view
            BoundingBox boundingBox = new BoundingBox(new Point(minLat, minLon), new Point(maxLat, maxLon));
            // cameraPosition computes the camera that shows the whole geometry in the current
            // view.
            Geometry boxBuilder = Geometry.fromBoundingBox(boundingBox);
            CameraPosition geometryBox = yandexMapView.getMapWindow().getMap().cameraPosition(boxBuilder);
            //animate moving with callback
            yandexMapView.getMapWindow().getMap().move(geometryBox, new Animation(Animation.Type.SMOOTH, 3),
                  new Map.CameraCallback() { //finally callback executes
                    // The extra move keeps the target, lowers the zoom by one and resets azimuth
                    // and tilt to 0, leaving margin around the outermost pins.
                    @Override
                    public void onMoveFinished(boolean completed) {
                        //decrease zoom for one level
                        yandexMapView.getMapWindow().getMap().move(new CameraPosition(yandexMapView.getMapWindow().getMap().getCameraPosition().getTarget(), yandexMapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1, 0, 0));
                    }
                });
        }
    }

    /**
     * Clears the session through SessionHelper, opens the login activity and finishes the activity
     * held in appContext, which is this one.
     */
    public void logoutAndOpenLogin(){
        SessionHelper.clearSession();
        // go to Login screen
        Intent login = new Intent(appContext, loginActivity.class);
        appContext.startActivity(login);
        ((Activity) appContext).finish();
    }
}
