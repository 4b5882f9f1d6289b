/*
 * Exercises the track screen: reaching it from the map or the state card, choosing a period in
 * DateIntPickerActivity, and what NewTrackActivity then draws and does. The helpers chain these
 * steps. trackButton reaches the picker, track sets the options and the whole-day range, loaded
 * waits for the progress dialog to close, and tap draws the map before touching it so markers know
 * their screen places. setUp adds an LBS report of the Car between its GPS fixes, and the colour,
 * marker and filter tests count on it. tearDown stops a card's timer thread, as in StatesTest.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    AppHost host;
    /**
     * Set only by the test that opens a card, so tearDown knows whether a timer thread must be
     * stopped.
     */
    NewDeviceStatesActivity card;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // an LBS fix of the Car between its GPS fixes
        host.server.list("reports").add(JsonParser.parseString("{\"server_device_id\": 101, \"time\": \"2026-12-14T08:15:00+03:00\","
                + " \"lat\": 55.85, \"lng\": 37.7, \"speed\": 55, \"msg\": \"Harsh braking\", \"lvl\": 2, \"radius\": 700}"));
    }

    @After
    public void tearDown() throws InterruptedException {
        if (card != null) {
            NewDeviceStatesActivity.timerRunning = false;
            card.timerThread.join();
        }
        host.stop();
    }

    /** The list, the device's map (osmdroid), its Track button: the track screen, which asks for the period at once. */
    static DateIntPickerActivity trackButton(String name) {
        // The map screen of the named device, reached through the list.
        OSMMapActivity map = MapOneTest.osm(name);
        map.findViewById(R.id.map_bn_track).performClick();
        NewTrackActivity asking = AppHost.next(map, NewTrackActivity.class);
        // With no period given, the track screen finishes at once and opens the picker in its
        // place.
        assertTrue(asking.isFinishing());
        return AppHost.next(asking, DateIntPickerActivity.class);
    }

    /** The track of the named device for whole days ("14.12.2026") chosen in the picker, with its option boxes
     * ticked or unticked, once it has loaded. */
    NewTrackActivity track(String name, String from, String to, int... options) {
        DateIntPickerActivity picker = trackButton(name);
        // Each click toggles one box from its default. dp_color starts ticked and the other three
        // start unticked, as the kept options show later.
        for (int box : options) {
            picker.findViewById(box).performClick();
        }
        // From 00:00 on the first day to 23:59 on the last.
        HistoryTest.range(picker, from, "00:00", to, "23:59");
        picker.findViewById(R.id.dp_bnIntReady).performClick();
        return loaded(AppHost.next(picker, NewTrackActivity.class));
    }

    static NewTrackActivity loaded(NewTrackActivity track) {
        // With the data connection off, osmdroid does not fetch tiles during the test.
        track.mapView.setUseDataConnection(false);
        // The progress dialog closes once the track request is answered, whether it succeeded or
        // not, so the empty, refused and auth cases wait here too.
        AppHost.waitFor(() -> !track.progressDialog.isShowing());
        return track;
    }

    /** A finger's tap on the map at the point, dy pixels lower. */
    static void tap(NewTrackActivity track, GeoPoint at, int dy) {
        // markers know where they are shown once drawn
        track.mapView.draw(new Canvas(Bitmap.createBitmap(track.mapView.getWidth(), track.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Converts the geographic point to screen pixels with the map's current projection.
        Point p = track.mapView.getProjection().toPixels(at, null);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot make a tap, not a drag. dy shifts the spot
        // on screen, and a negative value means higher.
        track.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        track.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        // Half a second of looper time lets the map's tap handling and any delayed work run.
        AppHost.advance(500);
    }

    static <T> List<T> overlays(NewTrackActivity track, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Keeps the map's overlay order, so the results follow the order in which they were added.
        for (Overlay o : track.mapView.getOverlays()) {
            if (type.isInstance(o)) {
                out.add(type.cast(o));
            }
        }
        return out;
    }

    static GeoPoint middle(NewTrackActivity track, int segment) {
        // reducedPoints are the drawn vertices, and segment i joins points i and i+1, so segment
        // must stay below size minus one.
        GeoPoint a = track.reducedPoints.get(segment), b = track.reducedPoints.get(segment + 1);
        return new GeoPoint((a.getLatitude() + b.getLatitude()) / 2, (a.getLongitude() + b.getLongitude()) / 2);
    }

    @Test
    public void withoutAPeriodItAsksForOneThroughThePicker() {
        DateIntPickerActivity picker = trackButton("Car");
        // parentScreen 1 and sid 101 tie the picker to the Car's track screen.
        assertEquals(1, picker.parentScreen);
        assertEquals("101", picker.sid);
        HistoryTest.range(picker, "14.12.2026", "08:05", "14.12.2026", "08:25");
        picker.findViewById(R.id.dp_bnIntReady).performClick();
        NewTrackActivity track = loaded(AppHost.next(picker, NewTrackActivity.class));
        // The track request writes the date as dd-MM-yyyy, followed by the time and the offset.
        assertTrue(host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/track?") && c.contains("date_from=14-12-2026T08:05:00+03:00")));
        // Of the day's six points, only 08:10, 08:15 and 08:20 fall between 08:05 and 08:25.
        assertEquals(3, track.allPoints.size());
        assertEquals("14.12.2026 08:10:00", track.allPoints.get(0).time);
    }

    @Test
    public void theCardsDayOpensItsTrack() {
        OSMMapActivity map = MapOneTest.osm("Car");
        map.findViewById(R.id.map_bn_state).performClick();
        card = AppHost.next(map, NewDeviceStatesActivity.class);
        // More than one call for 101 means the card's own request has followed the map's.
        AppHost.waitFor(() -> host.server.log.stream().filter(call -> call.contains("server_device_id=101")).count() > 1);
        card.findViewById(R.id.newds_dayly_datepick).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 11 is December.
        day.updateDate(2026, 11, 14);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !day.isShowing());
        card.findViewById(R.id.newds_ll19).performClick();
        NewTrackActivity track = loaded(AppHost.next(card, NewTrackActivity.class));
        // The whole day holds six points: the GPS and parking fixes plus the LBS report added in
        // setUp.
        assertEquals(6, track.allPoints.size());
        track.findViewById(R.id.nt_bnTrack).performClick();
        DateIntPickerActivity picker = AppHost.next(track, DateIntPickerActivity.class);
        // The picker reopens on the day the track shows.
        assertEquals("14.12.2026", ((TextView) picker.findViewById(R.id.dp_bnDate1)).getText().toString());
    }

    @Test
    public void aPeriodsTrackIsDrawnColouredBySpeedWithDotsAndFitted() {
        NewTrackActivity track = track("Car", "14.12.2026", "14.12.2026", R.id.dp_dots);
        List<Integer> colours = new ArrayList<>();
        // One polyline per segment, so six points give five colours.
        for (Polyline segment : overlays(track, Polyline.class)) {
            colours.add(segment.getOutlinePaint().getColor());
        }
        int mid = track.getResources().getColor(R.color.nt_speed_mid), stop = track.getResources().getColor(R.color.nt_speed_stop);
        // 08:00, 08:10, 08:15 (LBS), 08:20, 08:30, 09:30 (parking)
        assertEquals(Arrays.asList(mid, mid, mid, mid, stop), colours);
        // With dots there is one marker per point plus the start and end markers, which makes 6 +
        // 2.
        assertEquals(6 + 2, overlays(track, Marker.class).size());
        // The start marker sits on the first point and the end marker on the last.
        assertEquals(new GeoPoint(55.752, 37.6175), track.startMarker.getPosition());
        assertEquals(new GeoPoint(55.89, 37.74), track.endMarker.getPosition());
        // After the map is fitted to the track, every drawn point lies inside the visible box.
        for (GeoPoint p : track.reducedPoints) {
            assertTrue(track.mapView.getBoundingBox().contains(p));
        }
        assertTrue(track.mapView.getZoomLevelDouble() > 10);
    }

    @Test
    public void theOptionsGiveOneColourAndLeaveOutLbsAndParkingAndAreKept() {
        // dp_color starts ticked, so clicking it turns the speed colouring off, while the other
        // three boxes are turned on.
        NewTrackActivity track = track("Car", "14.12.2026", "14.12.2026", R.id.dp_color, R.id.dp_dots, R.id.dp_nolbs, R.id.dp_noparking);
        List<String> times = new ArrayList<>();
        for (app.tracker.ServerConfig p : track.allPoints) {
            // substring(11) keeps HH:mm:ss of a dd.MM.yyyy HH:mm:ss time.
            times.add(p.time.substring(11));
        }
        // Leaving out LBS drops 08:15 and leaving out parking drops 09:30, so four points remain.
        assertEquals(Arrays.asList("08:00:00", "08:10:00", "08:20:00", "08:30:00"), times);
        for (Polyline segment : overlays(track, Polyline.class)) {
            assertEquals(track.getResources().getColor(R.color.nt_line), segment.getOutlinePaint().getColor());
        }
        // Four dots plus the start and end markers.
        assertEquals(4 + 2, overlays(track, Marker.class).size());
        // the picker shows the options again the next time
        track.findViewById(R.id.nt_bnTrack).performClick();
        DateIntPickerActivity picker = AppHost.next(track, DateIntPickerActivity.class);
        // The options chosen last are offered again, in the order colour, dots, no LBS, no
        // parking.
        assertEquals(Arrays.asList(false, true, true, true), Arrays.asList(((CheckBox) picker.findViewById(R.id.dp_color)).isChecked(),
                ((CheckBox) picker.findViewById(R.id.dp_dots)).isChecked(), ((CheckBox) picker.findViewById(R.id.dp_nolbs)).isChecked(),
                ((CheckBox) picker.findViewById(R.id.dp_noparking)).isChecked()));
    }

    @Test
    public void aTappedSegmentShowsItsBalloonAndItsPinTheWholeTrack() {
        NewTrackActivity track = track("Car", "14.12.2026", "14.12.2026");
        // Segment 2 joins the third and fourth reduced points, here 08:15 and 08:20, and its
        // middle is tapped.
        tap(track, middle(track, 2), 0);
        assertTrue(track.balloonMarker.isInfoWindowShown());
        assertEquals("14.12.2026 08:15:00 - 14.12.2026 08:20:00", track.balloonMarker.getTitle());
        // The balloon's snippet carries the segment's speed.
        assertTrue(track.balloonMarker.getSnippet().contains("62 km/h"));
        // its head, above the line
        tap(track, track.balloonMarker.getPosition(), -30);
        // Tapping the balloon's head switches it to the whole track's span, from the first point
        // to the last.
        assertEquals("14.12.2026 08:00:00 - 14.12.2026 09:30:00", track.balloonMarker.getTitle());
    }

    @Test
    public void aTappedMarkerTogglesItsWindowAndATapOnTheMapClosesThem() {
        NewTrackActivity track = track("Car", "14.12.2026", "14.12.2026", R.id.dp_dots);
        // Each tap on a marker toggles its window: open, closed, then open again.
        tap(track, track.startMarker.getPosition(), 0);
        assertTrue(track.startMarker.isInfoWindowShown());
        tap(track, track.startMarker.getPosition(), 0);
        assertFalse(track.startMarker.isInfoWindowShown());
        tap(track, track.startMarker.getPosition(), 0);
        tap(track, track.endMarker.getPosition(), 0);
        // The start and end windows can be open together.
        assertTrue(track.startMarker.isInfoWindowShown() && track.endMarker.isInfoWindowShown());
        // the event's dot (08:15, harsh braking) opens its own window alone
        Marker braking = overlays(track, Marker.class).stream().filter(m -> "14.12.2026 08:15:00".equals(m.getTitle())).findFirst().get();
        tap(track, braking.getPosition(), 0);
        assertTrue(braking.isInfoWindowShown());
        // Opening an event dot's window closes the start and end windows.
        assertFalse(track.startMarker.isInfoWindowShown() || track.endMarker.isInfoWindowShown());
        // a plain position's dot leaves the tap to the line
        tap(track, track.reducedPoints.get(1), 0);
        // The tap fell through to the line, so the balloon opens.
        assertTrue(track.balloonMarker.isInfoWindowShown());
        tap(track, track.startMarker.getPosition(), 0);
        tap(track, track.endMarker.getPosition(), 0);
        // A tap on the map away from the track closes the open windows.
        tap(track, new GeoPoint(55.75, 37.78), 0);
        assertFalse(track.startMarker.isInfoWindowShown() || track.endMarker.isInfoWindowShown());
    }

    @Test
    public void aPeriodWithNoPointsSaysSo() {
        // There are no reports on that day, so the note shows and nothing is drawn.
        NewTrackActivity track = track("Car", "01.12.2026", "01.12.2026");
        TextView note = track.findViewById(R.id.nt_errmsg);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(track.getString(R.string.nt_notrack), note.getText().toString());
        assertEquals(0, overlays(track, Polyline.class).size());
        // a tap on the empty map does nothing
        tap(track, new GeoPoint(55.75, 37.62), 0);
        // The empty map ignores the tap and the screen stays open.
        assertFalse(track.isFinishing());
    }

    @Test
    public void aRefusedTrackSaysWhyAndAsksForAnotherPeriod() {
        // the Van is delegated to demo with limits
        NewTrackActivity track = track("Van", "14.12.2026", "14.12.2026");
        // After the limitation toast, the picker reopens on the refused period's first day and
        // start time so that another period can be chosen.
        assertEquals(track.getString(R.string.grouptype2_limitation_tr), ShadowToast.getTextOfLatestToast());
        Intent picker = shadowOf(track).getNextStartedActivity();
        assertEquals(DateIntPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("14.12.2026", picker.getStringExtra("ofdate"));
        assertEquals("00:00", picker.getStringExtra("oftime"));
    }

    @Test
    public void anAuthErrorLogsOut() {
        DateIntPickerActivity picker = trackButton("Car");
        HistoryTest.range(picker, "14.12.2026", "00:00", "14.12.2026", "23:59");
        // Changing the stored password before confirming makes the track request fail
        // authentication.
        AppHost.prefs().edit().putString("user_pwd", "changed-elsewhere").commit();
        picker.findViewById(R.id.dp_bnIntReady).performClick();
        NewTrackActivity track = loaded(AppHost.next(picker, NewTrackActivity.class));
        assertEquals(track.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        assertEquals(loginActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
        // The screen shows the error, clears the key, opens login and finishes.
        assertTrue(track.isFinishing());
    }

    @Test
    public void theBottomBarAndBackGoWhereTheDeviceScreensGo() {
        NewTrackActivity track = track("Car", "14.12.2026", "14.12.2026");
        track.findViewById(R.id.nt_bnHistory).performClick();
        Intent history = shadowOf(track).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // History gets sid and imei as string extras.
        assertEquals("101", history.getStringExtra("sid"));
        assertEquals("356938035643809", history.getStringExtra("imei"));
        track.findViewById(R.id.nt_bnCommand).performClick();
        assertEquals(NewShortCommands.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        track.findViewById(R.id.nt_bnState).performClick();
        Intent state = shadowOf(track).getNextStartedActivity();
        assertEquals(NewDeviceStatesActivity.class.getName(), state.getComponent().getClassName());
        // The state card is opened with an id extra rather than the sid.
        assertEquals("7001", state.getStringExtra("id"));
        track.findViewById(R.id.nt_bnMap).performClick();
        Intent map = shadowOf(track).getNextStartedActivity();
        assertEquals(OSMMapActivity.class.getName(), map.getComponent().getClassName());
        // The map takes sid as an int extra, unlike the string sid of the other screens.
        assertEquals(101, map.getIntExtra("sid", 0));
        // another period, from the one shown
        track.findViewById(R.id.nt_bnTrack).performClick();
        DateIntPickerActivity picker = AppHost.next(track, DateIntPickerActivity.class);
        assertEquals(1, picker.parentScreen);
        // The picker opens on the period shown, with the first day and the end time 23:59.
        assertEquals("14.12.2026", ((TextView) picker.findViewById(R.id.dp_bnDate1)).getText().toString());
        assertEquals("23:59", ((TextView) picker.findViewById(R.id.dp_bnTime2)).getText().toString());
        track.onBackPressed();
        // Back and Up both start the list.
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        track.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
    }
}
