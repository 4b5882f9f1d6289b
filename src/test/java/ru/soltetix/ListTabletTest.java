/*
 * Runs the device list in a landscape tablet configuration, where a map pane sits beside the list,
 * and checks what that pane draws. Each test gets its own AppHost and stops it afterwards, so
 * server state and prefs do not leak between tests. open signs in and waits until the groups task
 * has finished and markers exist. markers filters the map's overlays by class, and redraw queues a
 * marker rebuild through the map handler and waits for the groups task again. Together they let
 * tests compare marker counts across redraws, zoom changes, group entry and a second map source.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import markers.ClusterMarker;
import markers.DeviceMarker;
import ru.soltetix.gps_iot.R;

/** The tablet layout: the list with the current group's devices on the map pane beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class ListTabletTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // A fresh host per test gives each test its own server data; tearDown stops it so the next
        // test starts clean.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static NewSolteTixActivity open() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        // A finished task alone is not enough, because markers appear only once its result is
        // drawn. The null check covers polls that come before the task has been created.
        AppHost.waitFor(() -> list.groupsTask != null && list.groupsTask.getStatus() == AsyncTask.Status.FINISHED
                && !markers(list, Marker.class).isEmpty());
        return list;
    }

    /** Redraws the map's markers as a move of the map does, and waits for it. */
    static void redraw(NewSolteTixActivity list) {
        list.mapHandler.sendEmptyMessage(9);
        // Lets the queued message run before waiting, so the wait sees the task the redraw started
        // rather than the earlier finished one.
        AppHost.advance(0);
        AppHost.waitFor(() -> list.groupsTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    static <T> List<T> markers(NewSolteTixActivity list, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Overlay o : list.osmMapView.getOverlays()) {
            // isInstance also accepts subclasses, and overlays of any other type are skipped.
            if (type.isInstance(o)) {
                out.add(type.cast(o));
            }
        }
        return out;
    }

    @Test
    public void theMapPaneShowsTheCurrentGroupsDevices() {
        NewSolteTixActivity list = open();
        assertTrue(list.tabletLayout);
        assertEquals(4, markers(list, DeviceMarker.class).size());
        redraw(list);
        // A second redraw in a row must leave the count at 4, so a redraw replaces the markers
        // instead of adding to them.
        redraw(list);
        assertEquals(4, markers(list, DeviceMarker.class).size());
        ListTest.tap(list, "Fleet");
        // After entering Fleet, the pane narrows to that group's own devices: one marker, Car.
        AppHost.waitFor(() -> list.groupsTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, markers(list, DeviceMarker.class).size());
        assertEquals("Car", markers(list, DeviceMarker.class).get(0).getTitle());
    }

    @Test
    public void zoomedOutTheDevicesFormOneCluster() {
        // Set before the activity exists, so the pane clusters from its first draw.
        AppHost.prefs().edit().putBoolean("map_cluster_toggle", true).commit();
        NewSolteTixActivity list = open();
        // At zoom 3 all four devices merge into a single cluster, and no DeviceMarker is left on
        // the map.
        list.osmMapView.getController().setZoom(3.0);
        redraw(list);
        assertEquals(0, markers(list, DeviceMarker.class).size());
        assertEquals(1, markers(list, ClusterMarker.class).size());
    }

    @Test
    public void aMarkersBubbleOpensTheDeviceStates() {
        NewSolteTixActivity list = open();
        DeviceMarker beacon = null;
        for (DeviceMarker m : markers(list, DeviceMarker.class)) {
            if (m.getTitle().equals("Beacon")) {
                // If no marker is titled Beacon, beacon stays null and the call below throws,
                // failing the test.
                beacon = m;
            }
        }
        beacon.showInfoWindow();
        assertEquals("14.12.2026 11:00:00", ((TextView) beacon.getInfoWindow().getView().findViewById(R.id.bubble_ts)).getText().toString());
        // A click on the bubble's background starts the state card, read back as the next started
        // activity.
        beacon.getInfoWindow().getView().findViewById(R.id.bonuspack_buble_fon).performClick();
        assertEquals(NewDeviceStatesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownPositionLayersAndZoomButtons() {
        // Stops the signed-in activity's monitor so that only the second instance, built directly
        // on the kept session, is polling.
        open().dataUpdater.stopMonitor();
        NewSolteTixActivity list = org.robolectric.Robolectric.buildActivity(NewSolteTixActivity.class).setup().get();
        AppHost.waitFor(() -> list.groupsTask.getStatus() == AsyncTask.Status.FINISHED && !markers(list, Marker.class).isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.8);
        here.setLongitude(37.5);
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Lets the simulated GPS fix reach the activity before its marker is read.
        AppHost.advance(0);
        assertEquals(55.8, list.myLocationMarker.getPosition().getLatitude(), 1e-6);
        // The layers button sets the satellite pref and swaps the tile source in one click.
        list.findViewById(R.id.osmmap_layers).performClick();
        assertTrue(AppHost.prefs().getBoolean("osmmap_sat_layer", false));
        assertEquals("ARCGisOnline", list.osmMapView.getTileProvider().getTileSource().name());
        double zoom = list.osmMapView.getZoomLevelDouble();
        list.findViewById(R.id.osmmap_zoomin).performClick();
        // Gives the zoom animation time to finish before the level is compared.
        AppHost.advance(1000);
        assertTrue(list.osmMapView.getZoomLevelDouble() > zoom);
    }

    @Test
    public void withYandexAsTheMapSourceThePanePlacesTheDevicesOnItsMap() {
        // With this source, devices are placemarks in mapObjects2 rather than osmdroid overlays,
        // so the wait is on the devices task and those objects.
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        AppHost.waitFor(() -> list.devicesTask != null && list.devicesTask.getStatus() == AsyncTask.Status.FINISHED
                && !list.mapObjects2.getObjects().isEmpty());
        int placemarks = 0;
        for (com.yandex.mapkit.map.MapObject o : list.mapObjects2.getObjects()) {
            if (o instanceof com.yandex.mapkit.map.PlacemarkMapObject) {
                placemarks++;
            }
        }
        assertEquals(4, placemarks);
        // a tapped device shows its balloon; the balloon opens that device's state card
        for (com.yandex.mapkit.map.MapObject o : list.mapObjects2.getObjects()) {
            // sid 103 is Beacon. Its tap opens the balloon, which is then tapped in
            // clusterCollection, where balloons carry Long user data. The started card gets
            // Beacon's device id, 7003, not its sid.
            if (o.getUserData() instanceof markers.PlacemarkData && ((markers.PlacemarkData) o.getUserData()).sid == 103) {
                o.tap(((com.yandex.mapkit.map.PlacemarkMapObject) o).getGeometry());
            }
        }
        AppHost.advance(100);
        for (com.yandex.mapkit.map.MapObject o : list.clusterCollection.getObjects()) {
            if (o.getUserData() instanceof Long) {
                o.tap(((com.yandex.mapkit.map.PlacemarkMapObject) o).getGeometry());
            }
        }
        assertEquals("7003", AppHost.next(list, NewDeviceStatesActivity.class).getIntent().getStringExtra("id"));
    }
}
