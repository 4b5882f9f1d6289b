/*
 * Robolectric tests for the activity that puts all of a group's devices on one map, with osmdroid
 * or Yandex MapKit as the map. Each test drives it the way a user would, through the list's menu,
 * the login with firstpage set, or the map's own buttons and menu. Helpers open the map (fromList,
 * firstPage), wait for its marker redraw task to finish (shown, settle, drawn), and then read the
 * markers back from the osmdroid overlays or from the Yandex object collection. Time moves only
 * through AppHost.advance, and conditions are polled with AppHost.waitFor, so the order of these
 * calls decides which delayed task runs first.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import markers.ClusterMarker;
import markers.DeviceMarker;
import markers.PlacemarkData;
import ru.soltetix.gps_iot.R;

/** All the group's devices on one map (NewYMactivityAll), on osmdroid and on the Yandex stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapAllTest {
    /**
     * A fresh host for each test. Tests edit its server data before opening a screen, or through
     * host.change while a screen is running.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // appContext is static, so the cast is guarded: only a NewYMactivityAll has a dataService
        // to stop, and instanceof is also false when appContext is null.
        if (NewYMactivityAll.appContext instanceof NewYMactivityAll) {
            ((NewYMactivityAll) NewYMactivityAll.appContext).dataService.stopMonitor();
        }
        // The host is stopped only after the map's monitor, so no refresh is left running against
        // it.
        host.stop();
    }

    /** Signs in as demo, waits for the list and picks "map" in its menu. */
    static NewYMactivityAll fromList() {
        NewSolteTixActivity list = ListTest.open();
        // Clicking through the shadow runs the list's menu handler, which starts the map;
        // AppHost.next then takes the started activity of the given class.
        shadowOf(list).clickMenuItem(R.id.action_newmain_map);
        return shown(AppHost.next(list, NewYMactivityAll.class));
    }

    /** Keeps osmdroid off the network, runs the map's first draw and waits until its markers are placed. */
    static NewYMactivityAll shown(NewYMactivityAll map) {
        // osmMapView is null when the map uses Yandex; drawn and the final wait then read the
        // Yandex task and placemarks instead.
        if (map.osmMapView != null) {
            map.osmMapView.setUseDataConnection(false);
        }
        // osmdroid: the marker redraw that the map's first zoom starts (at 300 ms) reads the device cursor
        // in the background; the span of all devices (at 500 ms) reads the same cursor on the main thread.
        // The redraw is let end first, as it does at once on a phone.
        AppHost.advance(300);
        // With Yandex the first condition is already true, so only the second wait does any work.
        AppHost.waitFor(() -> map.osmMapView == null || drawn(map));
        // Together with the 300 ms above this reaches 500 ms, when the span of all devices runs.
        AppHost.advance(200);
        // Ready means the last redraw has finished and at least one marker or placemark exists. An
        // account with no devices never meets this, so anAccountWithoutDevicesIsToldSo uses
        // firstPage without shown.
        AppHost.waitFor(() -> drawn(map) && !(map.osmMapView != null ? devices(map) : placemarks(map)).isEmpty());
        return map;
    }

    static boolean drawn(NewYMactivityAll map) {
        // Picks the redraw task of the map source in use. A later redraw replaces this field, so
        // the check is always on the most recent task.
        AsyncTask<?, ?, ?> task = map.osmMapView != null ? map.osmRedoTask : map.yandexRedoTask;
        // Only FINISHED counts: a PENDING or RUNNING task may still replace the markers being
        // read.
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * Keeps the overlays that are instances of type, in overlay order, already cast. For example,
     * overlays(map, ClusterMarker.class) returns only the cluster markers.
     */
    static <T> List<T> overlays(NewYMactivityAll map, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Overlay o : map.osmMapView.getOverlays()) {
            if (type.isInstance(o)) {
                out.add(type.cast(o));
            }
        }
        return out;
    }

    /**
     * Titles of single-device markers only. The zoom-3 test relies on cluster markers not being
     * counted, so an empty list means every device is inside a cluster.
     */
    static List<String> devices(NewYMactivityAll map) {
        List<String> out = new ArrayList<>();
        for (DeviceMarker m : overlays(map, DeviceMarker.class)) {
            out.add(m.getTitle());
        }
        // A null comparator sorts by String's natural order, so assertions can compare against a
        // fixed alphabetical list whatever the overlay order is.
        out.sort(null);
        return out;
    }

    /**
     * Returns the first match in overlay order. A missing title fails the test at once instead of
     * returning null.
     */
    static Marker device(NewYMactivityAll map, String name) {
        for (DeviceMarker m : overlays(map, DeviceMarker.class)) {
            if (m.getTitle().equals(name)) {
                return m;
            }
        }
        // Because this throws, callers that poll during a redraw first check
        // devices(map).contains(name).
        throw new AssertionError("no marker " + name);
    }

    /**
     * Only direct placemark children count. A clusterized collection is a different MapObject and
     * is skipped, which is why the count drops to 0 once the devices are clustered.
     */
    static List<PlacemarkMapObject> placemarks(NewYMactivityAll map) {
        List<PlacemarkMapObject> out = new ArrayList<>();
        for (MapObject o : map.markerCollection.getObjects()) {
            if (o instanceof PlacemarkMapObject) {
                out.add((PlacemarkMapObject) o);
            }
        }
        return out;
    }

    /** A user's tap on an osmdroid marker: the map is drawn (so the marker knows its place), then tapped there. */
    static void tap(NewYMactivityAll map, Marker marker) {
        org.osmdroid.views.MapView view = map.osmMapView;
        // The bitmap is sized to the view. Bitmap.createBitmap throws for a zero width or height,
        // so the view must already be laid out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Converts the marker's geographic position to pixels using the projection of the draw
        // just made.
        android.graphics.Point p = view.getProjection().toPixels(marker.getPosition(), null);
        // An ACTION_UP event at that pixel is handed straight to the marker's own tap handler
        // instead of going through the view's gesture detection.
        marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0), view);
    }

    /** Lets the map's delayed move listener and the marker redraw it starts run. */
    static void settle(NewYMactivityAll map) {
        // The same 300 ms that shown advances before the first redraw finishes.
        AppHost.advance(300);
        AppHost.waitFor(() -> drawn(map));
    }

    @Test
    public void theListsMenuShowsTheGroupsDevicesAndATappedClusterZoomsIn() {
        // Set before the map opens, so the map starts with clustering on.
        AppHost.prefs().edit().putBoolean("map_cluster_toggle", true).commit();
        NewYMactivityAll map = fromList();
        // The exact parent_id extra the list built for the demo groups, compared verbatim.
        assertEquals("0 OR parent_id=203 OR parent_id=201)", map.getIntent().getStringExtra("parent_id"));
        assertEquals(List.of("Beacon", "Car", "Convoy", "Van"), devices(map));
        // At zoom 3 the four devices lie close enough together to form one cluster; settle lets
        // the move listener and the redraw it starts run.
        map.osmMapView.getController().setZoom(3.0);
        settle(map);
        assertEquals(0, devices(map).size());
        ClusterMarker cluster = overlays(map, ClusterMarker.class).get(0);
        // The cluster's bounds span all four devices. Tapping zooms the map in to them, past level
        // 8, where each device gets its own marker again.
        assertEquals("N:56.155; E:37.81; S:55.73; W:37.59", cluster.bounds.toString());
        tap(map, cluster);
        settle(map);
        assertTrue(map.osmMapView.getZoomLevelDouble() > 8);
        assertEquals(4, devices(map).size());
    }

    @Test
    public void devicesWestOfGreenwichAreFramedAsInTheEast() {
        // Negates every device's longitude in the server data before the map asks for it.
        for (com.google.gson.JsonElement d : host.server.list("devices")) {
            com.google.gson.JsonObject state = d.getAsJsonObject().getAsJsonObject("state");
            // String concatenation works because the stored longitudes are positive; a negative
            // value would become a double minus sign.
            state.addProperty("LNG", "-" + state.get("LNG").getAsString());
        }
        NewYMactivityAll map = fromList();
        // The framing zoom of the negated longitudes must still come out at 9.58.
        assertEquals(9.58, map.osmMapView.getZoomLevelDouble(), 0.01);
    }

    @Test
    public void withYandexTheDevicesArePlacemarksAndATappedClusterZoomsIn() {
        // Both preferences go in one commit before the map opens.
        AppHost.prefs().edit().putBoolean("map_cluster_toggle", true).putString("map_source", "yandex").commit();
        NewYMactivityAll map = fromList();
        assertEquals(4, placemarks(map).size());
        Map yandex = map.yandexMapView.getMap();
        // Keeps the camera target and sets zoom 3 with azimuth and tilt 0. Unlike osmdroid, no
        // clock advance is needed here before waiting for the redraw.
        yandex.move(new CameraPosition(yandex.getCameraPosition().getTarget(), 3f, 0f, 0f));
        AppHost.waitFor(() -> drawn(map));
        assertEquals(0, placemarks(map).size());
        // Once the devices are clustered, the first object in markerCollection is the clusterized
        // collection, and its first cluster holds all four devices.
        Cluster cluster = ((ClusterizedPlacemarkCollection) map.markerCollection.getObjects().get(0)).getClusters().get(0);
        assertEquals(4, cluster.getSize());
        cluster.tap();
        // The tap zooms the camera. The wait needs a zoom above 7, a finished redraw and four
        // single placemarks again.
        AppHost.waitFor(() -> yandex.getCameraPosition().getZoom() > 7 && drawn(map) && placemarks(map).size() == 4);
    }

    @Test
    public void theMonitorMovesTheMarkers() {
        // A one-unit update interval makes the monitor refresh often enough for the wait below.
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        NewYMactivityAll map = fromList();
        // Changes device 101 on the server while the map runs; only the monitor's next refresh can
        // bring the new latitude.
        host.change(() -> host.device(101).getAsJsonObject("state").addProperty("LAT", "55.8"));
        // contains is checked before device(), because device() would throw and end the polling if
        // a redraw had briefly removed the marker. The exact == works because the parsed "55.8"
        // and the literal 55.8 are the same double.
        AppHost.waitFor(() -> drawn(map) && devices(map).contains("Car") && device(map, "Car").getPosition().getLatitude() == 55.8);
    }

    /** With the preference firstpage set, the login's list opens the map at once. */
    static NewYMactivityAll firstPage(String user, String password) {
        // Must be committed before the login is launched.
        AppHost.prefs().edit().putInt("firstpage", 1).commit();
        loginActivity login = AppHost.launch();
        AppHost.signIn(login, user, password);
        // as on Android, the list that finishes in onCreate (opening the map) is not started or resumed
        Intent toList = shadowOf(login).getNextStartedActivity();
        // Only create() is called, so start and resume never run on a list that has already
        // finished.
        NewSolteTixActivity list = Robolectric.buildActivity(NewSolteTixActivity.class, toList).create().get();
        // Returned without shown, so each caller decides whether to wait for markers.
        return AppHost.next(list, NewYMactivityAll.class);
    }

    @Test
    public void asTheFirstPageTheMapShowsTheNoticeAndTheUpgradeWarning() {
        // A newer update code on the server makes the app show the upgrade warning.
        host.server.state.addProperty("update_code", "1002");
        NewYMactivityAll map = shown(firstPage("demo", "demo-pass"));
        assertTrue(devices(map).containsAll(List.of("Beacon", "Car", "Convoy", "Van")));
        AlertDialog warning = null;
        AlertDialog notice = null;
        // The dialogs are told apart by their content, not their order: the notice has the hide
        // checkbox, and the warning is an AlertDialog whose message is the upgrade text. If either
        // is missing, the test fails on null below.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.login_noteHide) != null) {
                notice = (AlertDialog) d;
            } else if (d instanceof AlertDialog && d.findViewById(android.R.id.message) != null
                    && ListTest.message((AlertDialog) d).equals(map.getString(R.string.login_upd_warning_a))) {
                warning = (AlertDialog) d;
            }
        }
        assertTrue(((TextView) notice.findViewById(R.id.login_noteText)).getText().toString().startsWith("Server maintenance"));
        ((CheckBox) notice.findViewById(R.id.login_noteHide)).setChecked(true);
        ListTest.ok(notice);
        // Ticking hide and pressing OK sends the notice id to the server; the wait lasts until the
        // account records it.
        AppHost.waitFor(() -> host.server.account("demo").has("notify_noshow"));
        // The session keeps the id of the notice it just showed, which is 3 in the server's data.
        assertEquals(3, SessionHelper.getLastNotificationId());
        ListTest.ok(warning);
        // OK on the warning opens a view intent and finishes the map.
        assertEquals(Intent.ACTION_VIEW, shadowOf(map).getNextStartedActivity().getAction());
        assertTrue(map.isFinishing());
    }

    @Test
    public void anAccountWithoutDevicesIsToldSo() {
        // An account with no devices; firstPage alone is used because shown would wait for markers
        // that never come.
        host.server.list("accounts").add(com.google.gson.JsonParser.parseString(
                "{\"login\": \"solo\", \"password\": \"solo-pass\", \"tz\": \"+03:00\"}"));
        NewYMactivityAll map = firstPage("solo", "solo-pass");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && map.getString(R.string.newmain_nodevices).equals(ListTest.message(ListTest.dialog())));
    }

    @Test
    public void anExpiredSessionLogsOut() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        NewYMactivityAll map = fromList();
        // Renewing the key on the server makes the map's old key fail on the next refresh.
        host.change(() -> host.server.account("demo").addProperty("api_key", "renewed"));
        AppHost.waitFor(() -> map.isFinishing());
        assertEquals(map.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        AppHost.next(map, loginActivity.class);
        // The default "x" tells a stored empty key apart from a removed one; the map must store
        // "".
        assertEquals("", AppHost.prefs().getString("api_key", "x"));
    }

    @Test
    public void aTappedMarkersBubbleOpensTheDeviceStates() {
        NewYMactivityAll map = fromList();
        Marker beacon = device(map, "Beacon");
        tap(map, beacon);
        // Tapping the marker opens its bubble.
        assertTrue(beacon.isInfoWindowShown());
        assertEquals("14.12.2026 11:00:00", ((TextView) beacon.getInfoWindow().getView().findViewById(R.id.bubble_ts)).getText().toString());
        // Clicking the bubble background opens the device states screen; its id extra is a string.
        beacon.getInfoWindow().getView().findViewById(R.id.bonuspack_buble_fon).performClick();
        Intent states = shadowOf(map).getNextStartedActivity();
        assertEquals(NewDeviceStatesActivity.class.getName(), states.getComponent().getClassName());
        assertEquals("7003", states.getStringExtra("id"));
    }

    @Test
    public void withYandexATappedPlacemarksBalloonOpensTheDeviceStates() {
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        NewYMactivityAll map = fromList();
        for (PlacemarkMapObject p : placemarks(map)) {
            // Finds the placemark whose user data has sid 103; tapping it adds the balloon that is
            // read from balloonCollection.
            if (((PlacemarkData) p.getUserData()).sid == 103) {
                p.tap(p.getGeometry());
            }
        }
        PlacemarkMapObject balloon = (PlacemarkMapObject) map.balloonCollection.getObjects().get(0);
        assertEquals("Beacon", ((TextView) balloon.getView().getView().findViewById(R.id.yk_balloon_name)).getText().toString());
        balloon.tap(balloon.getGeometry());
        Intent states = shadowOf(map).getNextStartedActivity();
        assertEquals(NewDeviceStatesActivity.class.getName(), states.getComponent().getClassName());
        assertEquals("7003", states.getStringExtra("id"));
    }

    @Test
    public void aGroupWithOneDeviceOpensItsMap() {
        // Gives device 102 a position before the list loads, so the single-device map gets lat and
        // lng.
        host.device(102).getAsJsonObject("state").addProperty("LAT", "55.7");
        host.device(102).getAsJsonObject("state").addProperty("LNG", "37.6");
        NewSolteTixActivity list = ListTest.open();
        // Opens Fleet, then City, reaching a group with a single device; advance(0) runs the main
        // looper's pending tasks.
        ListTest.tap(list, "Fleet");
        ListTest.tap(list, "City");
        AppHost.advance(0);
        // nothing in the app sets one_device_enable (it is only read and cleared): set here to reach the branch that reads it
        AppHost.prefs().edit().putBoolean("one_device_enable", true).commit();
        shadowOf(list).clickMenuItem(R.id.action_newmain_map);
        NewYMactivityAll map = AppHost.next(list, NewYMactivityAll.class);
        // The all-devices map forwards at once to the single-device osmdroid screen, with sid,
        // name and lat extras, and finishes.
        Intent own = shadowOf(map).getNextStartedActivity();
        assertEquals(OSMMapActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(102, own.getIntExtra("sid", 0));
        assertEquals("Bike", own.getStringExtra("name"));
        assertEquals("55.7", own.getStringExtra("lat"));
        assertTrue(map.isFinishing());
    }

    static void here(NewYMactivityAll map) {
        // A GPS fix at 55.8, 37.5 delivered through the shadow LocationManager; advance(0) runs
        // the callbacks posted to the main looper.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.8);
        here.setLongitude(37.5);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppHost.advance(0);
    }

    @Test
    public void ownPositionZoomLayersCopyrightAndClock() {
        // With HD on, the default tile source is "AF", and the layers button switches between it
        // and ARCGisOnline.
        AppHost.prefs().edit().putBoolean("map_hd_mode", true).commit();
        SimpleDateFormat clock = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The clock is read before and after opening, so the test still passes if a minute
        // boundary falls in between.
        String before = clock.format(new Date());
        NewYMactivityAll map = fromList();
        String subtitle = map.getSupportActionBar().getSubtitle().toString();
        assertTrue(subtitle, subtitle.equals(before + "+03:00") || subtitle.equals(clock.format(new Date()) + "+03:00"));
        here(map);
        map.findViewById(R.id.osmmap_mylocation).performClick();
        // The map center is checked within 0.01 and the location marker within 1e-6, as the center
        // only approximately matches the fix.
        assertEquals(55.8, map.osmMapView.getMapCenter().getLatitude(), 1e-2);
        assertEquals(55.8, map.myLocationMarker.getPosition().getLatitude(), 1e-6);
        double zoom = map.osmMapView.getZoomLevelDouble();
        map.findViewById(R.id.osmmap_zoomin).performClick();
        // One second lets the zoom animation finish.
        AppHost.advance(1000);
        assertTrue(map.osmMapView.getZoomLevelDouble() > zoom);
        assertEquals("AF", map.osmMapView.getTileProvider().getTileSource().name());
        map.findViewById(R.id.osmmap_layers).performClick();
        assertEquals("ARCGisOnline", map.osmMapView.getTileProvider().getTileSource().name());
        // The layer choice is saved to osmmap_sat_layer.
        assertTrue(AppHost.prefs().getBoolean("osmmap_sat_layer", false));
        map.findViewById(R.id.osmmap_copyright).performClick();
        assertEquals(map.getString(R.string.osm_copyright_link2), shadowOf(map).getNextStartedActivity().getDataString());
        map.findViewById(R.id.osmmap_layers).performClick();
        assertEquals("AF", map.osmMapView.getTileProvider().getTileSource().name());
    }

    @Test
    public void withYandexOwnPositionAndZoom() {
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        NewYMactivityAll map = fromList();
        here(map);
        Map yandex = map.yandexMapView.getMap();
        float zoom = yandex.getCameraPosition().getZoom();
        map.findViewById(R.id.ya_map_myloc_btn).performClick();
        assertEquals(55.8, yandex.getCameraPosition().getTarget().getLatitude(), 1e-6);
        // The location button also zooms in one step, and zoom out returns to the starting zoom.
        assertEquals(zoom + 1, yandex.getCameraPosition().getZoom(), 1e-6);
        map.findViewById(R.id.ya_map_zoomout).performClick();
        assertEquals(zoom, yandex.getCameraPosition().getZoom(), 1e-6);
    }

    /**
     * Clicks a menu item and returns the intent it started, or null if none was started, in which
     * case the caller fails on null.
     */
    static Intent started(NewYMactivityAll map, int item) {
        shadowOf(map).clickMenuItem(item);
        return shadowOf(map).getNextStartedActivity();
    }

    @Test
    public void asTheFirstPageItsMenuOpensTheAppsScreensAndBackAsksToLogOut() {
        NewYMactivityAll map = shown(firstPage("demo", "demo-pass"));
        assertEquals(NewAddDevice.class.getName(), started(map, R.id.action_newmain_add).getComponent().getClassName());
        assertEquals(AddGroupActivity.class.getName(), started(map, R.id.action_newmain_addgroup).getComponent().getClassName());
        assertTrue(started(map, R.id.action_newmain_about).getBooleanExtra("from_main", false));
        assertTrue(started(map, R.id.action_newmain_settings).getBooleanExtra("source", false));
        assertEquals(ProfileActivity.class.getName(), started(map, R.id.action_newmain_profile).getComponent().getClassName());
        Intent list = started(map, R.id.action_newmain_list);
        assertEquals(NewSolteTixActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("fromMapFirstPage", false));
        // On the first-page map, Back asks to log out; OK opens the login and clears the stored
        // key.
        map.onBackPressed();
        ListTest.ok(ListTest.dialog());
        AppHost.next(map, loginActivity.class);
        assertEquals("", AppHost.prefs().getString("api_key", "x"));
    }

    @Test
    public void upAndBackReturnToTheList() {
        NewYMactivityAll map = fromList();
        // Up finishes the map and returns to the list. Reopening the map from that list and
        // pressing Back also returns to it.
        shadowOf(map).clickMenuItem(android.R.id.home);
        assertTrue(map.isFinishing());
        NewSolteTixActivity list = AppHost.next(map, NewSolteTixActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_newmain_map);
        NewYMactivityAll again = shown(AppHost.next(list, NewYMactivityAll.class));
        again.onBackPressed();
        assertTrue(again.isFinishing());
        AppHost.next(again, NewSolteTixActivity.class);
    }
}
