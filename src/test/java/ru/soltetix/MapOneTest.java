/*
 * Robolectric tests for the single-device map, which opens as OSMMapActivity when map_source is
 * "osm" and as NewYMactivity when it is "yandex". Most checks are written once as helpers taking
 * an Activity and are run for both screens. open signs in, taps the device in the list, stops the
 * list's monitor and returns the started map after 300 ms; yandex also waits for the marker group.
 * Tests change server data through state before opening, or through host.change while the map
 * runs, and read the server's request log through sidRequests and lastCall to see which requests
 * the map made.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.yandex.mapkit.geometry.Point;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import markers.DeviceOverlay;
import ru.soltetix.gps_iot.R;

/** One device on the map, opened from the list: OSMMapActivity (map_source "osm") and NewYMactivity ("yandex"). */
@RunWith(RobolectricTestRunner.class)
public class MapOneTest {
    /**
     * Robolectric qualifiers: smallest width 800dp, 1280 by 800dp, landscape. The state pane tests
     * run with them.
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The stand-in's state of a device, to change before the app asks for it. */
    JsonObject state(int sid) {
        // Used both before open and inside host.change.
        return host.device(sid).getAsJsonObject("state");
    }

    /** One-device state requests the map made (monitoring/state with server_device_id). */
    int sidRequests() {
        // Counts the state queries that name a single device. The stream's long count is cast to
        // int.
        return (int) host.server.log.stream().filter(l -> l.startsWith("monitoring/state?") && l.contains("server_device_id=")).count();
    }

    /**
     * Scans the whole log and keeps the last match, so this returns the most recent call to that
     * endpoint, or null if there was none. The appended "?" keeps a longer endpoint name that
     * shares the prefix from matching.
     */
    String lastCall(String name) {
        String out = null;
        for (String l : host.server.log) {
            if (l.startsWith(name + "?")) {
                out = l;
            }
        }
        return out;
    }

    /** Signs in with this map source and taps the device in the list (Car: in the group Fleet); the list stops as the map covers it. */
    static <T extends Activity> T open(String source, Class<T> screen, String device) {
        // The source is set before sign-in, so the tapped device opens the matching screen.
        AppHost.prefs().edit().putString("map_source", source).commit();
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        // The top level shows four entries. Car sits inside Fleet, so Fleet is opened first and
        // the test waits until Car is listed.
        AppHost.waitFor(() -> ListTest.names(list).size() == 4);
        if (device.equals("Car")) {
            ListTest.tap(list, "Fleet");
            AppHost.waitFor(() -> ListTest.names(list).contains("Car"));
        }
        ListTest.tap(list, device);
        // Stopping the list's monitor leaves only the map's own refreshes running during the test.
        list.dataUpdater.stopMonitor();
        return next(list, screen);
    }

    /** The map the list started, with osmdroid's tile downloads off; after its first 300 ms. */
    static <T extends Activity> T next(NewSolteTixActivity list, Class<T> screen) {
        T map = AppHost.next(list, screen);
        // Tile downloads are turned off before the clock moves, so osmdroid never reaches the
        // network.
        if (map instanceof OSMMapActivity) {
            ((OSMMapActivity) map).mapView.setUseDataConnection(false);
        }
        // The first 300 ms of the map's delayed tasks run before it is returned.
        AppHost.advance(300);
        return map;
    }

    static OSMMapActivity osm(String device) {
        return open("osm", OSMMapActivity.class, device);
    }

    static NewYMactivity yandex(String device) {
        NewYMactivity map = open("yandex", NewYMactivity.class, device);
        // The Yandex checks read the group's placemark, circle and label at once, so they need it
        // built first.
        AppHost.waitFor(() -> map.markerGroup != null);
        return map;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String clipboard() {
        ClipboardManager cb = (ClipboardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the app clipboard's primary clip; this is null if nothing was
        // copied, and the test then fails.
        return cb.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The Car moving east at 90 degrees, known within 50 m. */
    void carMovingEast() {
        // An azimuth of 90 turns the arrow icon, so the tests expect it to be wider than it is
        // tall; LBS_RADIUS 50 becomes the accuracy circle and the bubble's accuracy line.
        state(101).addProperty("AZIMUTH", 90);
        state(101).addProperty("V_STATE", 2);
        state(101).addProperty("LBS_RADIUS", "50");
    }

    @Test
    public void osmMarkerIsTurnedToItsAzimuthWithItsCircleAndBubble() {
        carMovingEast();
        OSMMapActivity map = osm("Car");
        Bitmap icon = ((BitmapDrawable) map.deviceMarker.getIcon()).getBitmap();
        assertTrue(icon.getWidth() > icon.getHeight());
        // Exactly one DeviceOverlay is drawn for the single device.
        assertEquals(1, map.mapView.getOverlays().stream().filter(o -> o instanceof DeviceOverlay).count());
        View bubble = map.deviceMarker.getInfoWindow().getView();
        // the place comes with the map's own request (address=1)
        AppHost.waitFor(() -> text(bubble, R.id.bubble_place).equals("Mytishchi, Olimpiyskiy Ave. 10"));
        assertTrue(map.deviceMarker.isInfoWindowShown());
        assertEquals("Car", text(bubble, R.id.bubble_title));
        assertEquals(R.drawable.green32, shadowOf(map.deviceMarker.getImage()).getCreatedFromResId());
        assertEquals("14.12.2026 09:30:00", text(bubble, R.id.bubble_ts));
        assertEquals("0 km/h", text(bubble, R.id.bubble_v));
        assertEquals(map.getString(R.string.koord_error) + " 50" + map.getString(R.string.metr), text(bubble, R.id.bubble_lbs_str));
        // Clicking the bubble background copies the place to the clipboard and shows a toast.
        bubble.findViewById(R.id.bonuspack_buble_fon).performClick();
        assertEquals("Mytishchi, Olimpiyskiy Ave. 10", clipboard());
        assertEquals(map.getString(R.string.dsi_loc_toast_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yandexMarkerIsTurnedToItsAzimuthWithItsCircleAndBalloon() {
        carMovingEast();
        NewYMactivity map = yandex("Car");
        Bitmap icon = map.markerGroup.placemark.getIcon().getImage();
        assertTrue(icon.getWidth() > icon.getHeight());
        // The Yandex circle's radius equals the 50 m LBS radius, within 0.01.
        assertEquals(50, map.markerGroup.circle.getGeometry().getRadius(), 0.01);
        AppHost.waitFor(() -> text(map.markerGroup.label.getView().getView(), R.id.yk_balloon_place).equals("Mytishchi, Olimpiyskiy Ave. 10"));
        View balloon = map.markerGroup.label.getView().getView();
        assertEquals("Car", text(balloon, R.id.yk_balloon_name));
        assertEquals(R.drawable.green32, shadowOf(((android.widget.ImageView) balloon.findViewById(R.id.yk_balloon_simg)).getDrawable()).getCreatedFromResId());
        assertTrue(text(balloon, R.id.yk_balloon_text).startsWith("0 km/h\n14.12.2026 09:30:00\n"));
        // Tapping the label copies the place; tapping the placemark afterwards hides the label.
        map.markerGroup.label.tap(map.markerGroup.label.getGeometry());
        assertEquals("Mytishchi, Olimpiyskiy Ave. 10", clipboard());
        map.markerGroup.placemark.tap(map.markerGroup.placemark.getGeometry());
        assertFalse(map.markerGroup.label.isVisible());
    }

    @Test
    public void osmRefreshEveryIntervalMovesTheMarker() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        OSMMapActivity map = osm("Car");
        // First the initial 55.89 fix and at least one state query arrive. Then two server changes
        // follow, each awaited, and the request count must grow between them, so the marker moves
        // by repeated polling.
        AppHost.waitFor(() -> map.deviceMarker.getPosition().getLatitude() == 55.89 && sidRequests() >= 1);
        host.change(() -> state(101).addProperty("LAT", "55.95"));
        AppHost.waitFor(() -> map.deviceMarker.getPosition().getLatitude() == 55.95);
        int asked = sidRequests();
        host.change(() -> state(101).addProperty("LAT", "55.96"));
        AppHost.waitFor(() -> map.deviceMarker.getPosition().getLatitude() == 55.96);
        assertTrue(sidRequests() > asked);
    }

    @Test
    public void yandexRefreshEveryIntervalMovesTheMarker() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        NewYMactivity map = yandex("Car");
        AppHost.waitFor(() -> map.markerGroup.placemark.getGeometry().getLatitude() == 55.89 && sidRequests() >= 1);
        host.change(() -> state(101).addProperty("LAT", "55.95"));
        AppHost.waitFor(() -> map.markerGroup.placemark.getGeometry().getLatitude() == 55.95);
        int asked = sidRequests();
        host.change(() -> state(101).addProperty("LAT", "55.96"));
        AppHost.waitFor(() -> map.markerGroup.placemark.getGeometry().getLatitude() == 55.96);
        assertTrue(sidRequests() > asked);
    }

    static void here(Activity map) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.8);
        here.setLongitude(37.5);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppHost.advance(0);
    }

    @Test
    public void osmOwnPositionZoomScaleLayersAndCopyright() {
        OSMMapActivity map = osm("Car");
        // Before any fix, the location button only shows a no-location toast.
        map.findViewById(R.id.osmmap_mylocation).performClick();
        assertEquals(map.getString(R.string.newmap_nomylocation), ShadowToast.getTextOfLatestToast());
        here(map);
        map.findViewById(R.id.osmmap_mylocation).performClick();
        assertEquals(55.8, map.myPositionMarker.getPosition().getLatitude(), 1e-9);
        assertEquals(55.8, map.mapView.getMapCenter().getLatitude(), 1e-5);
        double zoom = map.mapView.getZoomLevelDouble();
        // Each zoom step is one level, and one second lets its animation end; zooming out then in
        // returns to the same zoom within 1e-6.
        map.findViewById(R.id.osmmap_zoomout).performClick();
        AppHost.advance(1000);
        assertEquals(zoom - 1, map.mapView.getZoomLevelDouble(), 1e-6);
        map.findViewById(R.id.osmmap_zoomin).performClick();
        AppHost.advance(1000);
        assertEquals(zoom, map.mapView.getZoomLevelDouble(), 1e-6);
        assertTrue(map.mapView.getOverlays().stream().anyMatch(o -> o instanceof ScaleBarOverlay));
        // Without HD mode the default tile source is Mapnik.
        assertEquals("Mapnik", map.mapView.getTileProvider().getTileSource().name());
        map.findViewById(R.id.osmmap_layers).performClick();
        assertEquals("ARCGisOnline", map.mapView.getTileProvider().getTileSource().name());
        map.findViewById(R.id.osmmap_copyright).performClick();
        assertEquals(map.getString(R.string.osm_copyright_link2), shadowOf(map).getNextStartedActivity().getDataString());
        // the layer is remembered; with HD maps on, the other layer is the HD one
        AppHost.prefs().edit().putBoolean("map_hd_mode", true).commit();
        // Back returns to the list; reopening Car shows the remembered satellite layer, and the
        // other layer is now the HD "AF" one.
        map.onBackPressed();
        NewSolteTixActivity list = AppHost.next(map, NewSolteTixActivity.class);
        ListTest.tap(list, "Car");
        OSMMapActivity again = next(list, OSMMapActivity.class);
        assertEquals("ARCGisOnline", again.mapView.getTileProvider().getTileSource().name());
        again.findViewById(R.id.osmmap_layers).performClick();
        assertEquals("AF", again.mapView.getTileProvider().getTileSource().name());
        assertEquals(again.getString(R.string.osm_copyright_lbl), text(again.getWindow().getDecorView(), R.id.osmmap_copyright));
    }

    @Test
    public void yandexOwnPositionZoomAndScale() {
        NewYMactivity map = yandex("Car");
        map.findViewById(R.id.ya_map_myloc_btn).performClick();
        assertEquals(map.getString(R.string.newmap_nomylocation), ShadowToast.getTextOfLatestToast());
        here(map);
        // deviceMarker here is the own-position placemark, which the simulated fix moves.
        assertEquals(55.8, map.deviceMarker.getGeometry().getLatitude(), 1e-9);
        map.findViewById(R.id.ya_map_myloc_btn).performClick();
        assertEquals(55.8, map.mapView.getMap().getCameraPosition().getTarget().getLatitude(), 1e-9);
        // The ruler text minus the metre unit is parsed as an integer; zooming in must make it
        // shorter.
        int ruler = Integer.parseInt(text(map.getWindow().getDecorView(), R.id.ya_ruler).replace(map.getString(R.string.metr), ""));
        map.findViewById(R.id.ya_map_zoomin).performClick();
        // The location button leaves zoom 15, so one zoom-in gives 16 and two zoom-outs give 14.
        assertEquals(16f, map.mapView.getMap().getCameraPosition().getZoom(), 0.001);
        int closer = Integer.parseInt(text(map.getWindow().getDecorView(), R.id.ya_ruler).replace(map.getString(R.string.metr), ""));
        assertTrue(closer < ruler);
        map.findViewById(R.id.ya_map_zoomout).performClick();
        map.findViewById(R.id.ya_map_zoomout).performClick();
        assertEquals(14f, map.mapView.getMap().getCameraPosition().getZoom(), 0.001);
    }

    /** Taps each bottom button and returns the screens they start, in order. */
    static Intent[] bottomButtons(Activity map) {
        // The button order matches the screen order in checkBottomButtons.
        int[] buttons = {R.id.map_bn_commands, R.id.map_bn_history, R.id.map_bn_state, R.id.map_bn_track, R.id.map_bn_details};
        Intent[] out = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            map.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes each intent, so every slot gets the one its own
            // click started.
            out[i] = shadowOf(map).getNextStartedActivity();
        }
        return out;
    }

    static void checkBottomButtons(Activity map) {
        Intent[] started = bottomButtons(map);
        Class<?>[] screens = {NewShortCommands.class, HistoryActivity.class, NewDeviceStatesActivity.class, NewTrackActivity.class, NewDevStatsDetails.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        // Each screen gets the device in its own form: sid as a string, imei, lat, the states id,
        // and sid as an int with the timer and SMS extras.
        assertEquals("101", started[0].getStringExtra("sid"));
        assertEquals("356938035643809", started[1].getStringExtra("imei"));
        assertEquals("55.89", started[3].getStringExtra("lat"));
        assertEquals("7001", started[2].getStringExtra("id"));
        assertEquals(101, started[4].getIntExtra("sid", 0));
        assertEquals("15.12.2026 08:00 , 24 h, 1", started[4].getStringExtra("t1"));
        assertEquals("60", started[4].getStringExtra("smswtgr"));
        // The map finishes once it has started the other screens.
        assertTrue(map.isFinishing());
    }

    @Test
    public void osmBottomButtonsOpenTheirScreens() {
        checkBottomButtons(osm("Car"));
    }

    @Test
    public void yandexBottomButtonsOpenTheirScreens() {
        checkBottomButtons(yandex("Car"));
    }

    /** The state pane: the state, the SIM balance asked for again, the daily statistics of a day picked, the day before, back to it. */
    void checkDailyStats(Activity map) {
        View pane = map.findViewById(R.id.state_state_pane);
        assertEquals("68 dB", text(pane, R.id.newds_gsm));
        assertEquals("Balance 250.00 RUB", text(pane, R.id.newds_simbal));
        // Changes the balance on the server, then taps the balance row, which asks sim_get_balance
        // again for device 101.
        host.change(() -> state(101).addProperty("TEXTINFO", "Balance 99.00 RUB"));
        pane.findViewById(R.id.newds_simbal_lay).performClick();
        AppHost.waitFor(() -> text(pane, R.id.newds_simbal).equals("Balance 99.00 RUB"));
        assertTrue(lastCall("monitoring/sim_get_balance").contains("server_device_id=101"));
        assertTrue(host.isToday(text(pane, R.id.newds_dayly_datepick), "dd.MM.yyyy"));
        // The picker starts on today, so the next-day button is disabled.
        assertFalse(pane.findViewById(R.id.newds_dayly_nextdate).isEnabled());
        pane.findViewById(R.id.newds_dayly_datepick).performClick();
        AppHost.advance(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 is the twelfth month, matching the -12- in the
        // expected request.
        picker.updateDate(2026, 11, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state request covers the whole picked day, from 00:00:00 to 23:59:59 in the
        // account's +03:00.
        AppHost.waitFor(() -> lastCall("monitoring/state").contains("date_from=2026-12-14T00:00:00+03:00, date_to=2026-12-14T23:59:59+03:00"));
        // The mileage must start with a non-zero digit.
        AppHost.waitFor(() -> text(pane, R.id.newds_mileage).matches("[1-9].* km"));
        assertTrue(pane.findViewById(R.id.newds_dayly_nextdate).isEnabled());
        pane.findViewById(R.id.newds_dayly_prevdate).performClick();
        AppHost.waitFor(() -> lastCall("monitoring/state").contains("date_from=2026-12-13T00:00:00+03:00, date_to=2026-12-13T23:59:59+03:00"));
        assertEquals("13.12.2026", text(pane, R.id.newds_dayly_datepick));
        assertTrue(pane.findViewById(R.id.newds_dayly_nextdate).isEnabled());
        // Returning to the later day updates the picker text at once, without a wait.
        pane.findViewById(R.id.newds_dayly_nextdate).performClick();
        assertEquals("14.12.2026", text(pane, R.id.newds_dayly_datepick));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void osmTabletPaneShowsTheStateAndTheDaysStatistics() {
        checkDailyStats(osm("Car"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void yandexTabletPaneShowsTheStateAndTheDaysStatistics() {
        checkDailyStats(yandex("Car"));
    }

    /** The cards of a beacon (type 13) in the state pane, a hint and the place copied. */
    static void checkCards(Activity map) {
        LinearLayout cards = map.findViewById(R.id.newds_late_lay);
        // bound again with the address once the map's own request is answered
        AppHost.waitFor(() -> text(cards, R.id.dsi_content_loc).equals("Moscow, Vorobyovy Gory"));
        // A beacon's state pane shows nine cards.
        assertEquals(9, cards.getChildCount());
        assertEquals("861234050012345", text(cards, R.id.dsi_content_imei));
        assertEquals("68 dB", text(cards, R.id.dsi_content_gsm_tv));
        assertEquals("9", text(cards, R.id.dsi_content_gps));
        assertEquals("4.12" + map.getString(R.string.volt), text(cards, R.id.dsi_content_bat));
        assertEquals(map.getString(R.string.dsi_inout_line1_on), text(cards, R.id.dsi_content_line1));
        assertEquals("T1  24 h", text(cards, R.id.dsi_content_t1));
        assertEquals("Balance 250.00 RUB", text(cards, R.id.dsi_content_bal));
        // Cards are found by tag; tapping the GSM card shows its hint as a toast.
        cards.findViewWithTag("gsm_1").performClick();
        assertEquals(map.getString(R.string.dsi_hint_gsm1), ShadowToast.getTextOfLatestToast());
        cards.findViewById(R.id.dsi_content_copyloc).performClick();
        assertEquals("Moscow, Vorobyovy Gory", clipboard());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void osmTabletPaneShowsABeaconsCards() {
        checkCards(osm("Beacon"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void yandexTabletPaneShowsABeaconsCards() {
        checkCards(yandex("Beacon"));
    }

    /** A new server notice on the map, hidden for good with "don't show again"; Back goes to the list. */
    void checkNoticeAndBack(Class<? extends Activity> screen, String source) {
        // A notice with a new id and text on the server; the map shows it after opening.
        JsonObject note = host.server.state.getAsJsonObject("notification");
        note.addProperty("id", 4);
        note.addProperty("text", "Maps are updated tonight");
        Activity map = open(source, screen, "Car");
        // The notice is the latest showing AlertDialog that holds the note text view.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.login_noteText) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The notice text is followed by two newlines.
        assertEquals("Maps are updated tonight\n\n", ((TextView) dialog.findViewById(R.id.login_noteText)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.login_noteHide)).setChecked(true);
        // Hide ticked plus OK sends user/notify_noshow with id=4, and the server then lists 4
        // first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> lastCall("user/notify_noshow") != null);
        assertTrue(lastCall("user/notify_noshow").contains("id=4"));
        assertEquals(4, host.server.account("demo").getAsJsonArray("notify_noshow").get(0).getAsInt());
        // Back from the single-device map returns to the list.
        map.onBackPressed();
        AppHost.next(map, NewSolteTixActivity.class);
        assertTrue(map.isFinishing());
    }

    @Test
    public void osmServerNoticeAndBack() {
        checkNoticeAndBack(OSMMapActivity.class, "osm");
    }

    @Test
    public void yandexServerNoticeAndBack() {
        checkNoticeAndBack(NewYMactivity.class, "yandex");
    }

    /** A password changed elsewhere: the next refresh is refused, the map says so and signs out to the login. */
    void checkSignedOutWhenRefused(Class<? extends Activity> screen, String source) {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        Activity map = open(source, screen, "Car");
        // Changing the password on the server makes the next refresh fail.
        host.change(() -> host.server.account("demo").addProperty("password", "changed-elsewhere"));
        AppHost.waitFor(() -> map.getString(R.string.ec2001b).equals(ShadowToast.getTextOfLatestToast()));
        AppHost.next(map, loginActivity.class);
        assertTrue(map.isFinishing());
        // With "" as the default, this passes whether the key was stored empty or removed.
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }

    @Test
    public void osmSignsOutWhenTheServerRefuses() {
        checkSignedOutWhenRefused(OSMMapActivity.class, "osm");
    }

    @Test
    public void yandexSignsOutWhenTheServerRefuses() {
        checkSignedOutWhenRefused(NewYMactivity.class, "yandex");
    }
}
