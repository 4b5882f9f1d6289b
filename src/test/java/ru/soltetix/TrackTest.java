package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    AppHost host;
    NewSolteTixActivity list;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        host = new AppHost();
        // an LBS fix of the Car between its GPS fixes
        host.server.list("reports").add(JsonParser.parseString("{\"server_device_id\": 101, \"time\": \"2026-12-14T08:15:00+03:00\","
                + " \"lat\": 55.85, \"lng\": 37.7, \"speed\": 55, \"msg\": \"Harsh braking\", \"lvl\": 2, \"radius\": 700}"));
        list = ListTest.open();
    }

    @After
    public void tearDown() {
        list.dataUpdater.stopMonitor();
        host.stop();
        TimeZone.setDefault(ListTest.ZONE);
    }

    /** The Intent the device screens' track buttons build (the state card's bnTrackAction) for the named device. */
    Intent trackButton(String name) {
        Cursor c = list.dbHelper.database.query("newdevstats", null, "name=?", new String[]{name}, null, null, null);
        c.moveToFirst();
        Intent intent = new Intent(list, NewTrackActivity.class);
        intent.putExtra("name", c.getString(c.getColumnIndex("name")));
        intent.putExtra("sid", String.valueOf(c.getInt(c.getColumnIndex("sid"))));
        intent.putExtra("id", String.valueOf(c.getInt(c.getColumnIndex("_id"))));
        intent.putExtra("lat", c.getString(c.getColumnIndex("lat")));
        intent.putExtra("lng", c.getString(c.getColumnIndex("lng")));
        intent.putExtra("imei", c.getString(c.getColumnIndex("imei")));
        c.close();
        return intent;
    }

    /** The track screen as DateIntPickerActivity (parent 1) opens it with a whole-day period, once it has loaded. */
    NewTrackActivity track(String name, String from, String to) {
        Intent intent = trackButton(name);
        intent.putExtra("fortrack", true);
        intent.putExtra("fdate", from);
        intent.putExtra("ftime", "0:0:00");
        intent.putExtra("tdate", to);
        intent.putExtra("ttime", "23:59:59");
        NewTrackActivity track = Robolectric.buildActivity(NewTrackActivity.class, intent).setup().get();
        track.mapView.setUseDataConnection(false);
        AppHost.waitFor(() -> !track.progressDialog.isShowing());
        return track;
    }

    /** A finger's tap on the map at the point, dy pixels lower. */
    static void tap(NewTrackActivity track, GeoPoint at, int dy) {
        // markers know where they are shown once drawn
        track.mapView.draw(new Canvas(Bitmap.createBitmap(track.mapView.getWidth(), track.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = track.mapView.getProjection().toPixels(at, null);
        long now = SystemClock.uptimeMillis();
        track.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        track.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        AppHost.advance(500);
    }

    static <T> List<T> overlays(NewTrackActivity track, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Overlay o : track.mapView.getOverlays()) {
            if (type.isInstance(o)) {
                out.add(type.cast(o));
            }
        }
        return out;
    }

    static GeoPoint middle(NewTrackActivity track, int segment) {
        GeoPoint a = track.reducedPoints.get(segment), b = track.reducedPoints.get(segment + 1);
        return new GeoPoint((a.getLatitude() + b.getLatitude()) / 2, (a.getLongitude() + b.getLongitude()) / 2);
    }

    @Test
    public void withoutAPeriodItAsksForOneThroughThePicker() {
        NewTrackActivity track = Robolectric.buildActivity(NewTrackActivity.class, trackButton("Car")).setup().get();
        Intent picker = shadowOf(track).getNextStartedActivity();
        assertEquals("ru.soltetix.DateIntPickerActivity", picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("parent", 0));
        assertEquals("101", picker.getStringExtra("sid"));
        assertEquals("Car", picker.getStringExtra("name"));
        assertEquals("", picker.getStringExtra("ofdate"));
        assertTrue(track.isFinishing());
    }

    @Test
    public void aPeriodsTrackIsDrawnColouredBySpeedWithDotsAndFitted() {
        AppHost.prefs().edit().putBoolean("track_color", true).putBoolean("track_dots", true).commit();
        NewTrackActivity track = track("Car", "14-12-2026", "14-12-2026");
        assertTrue(host.server.log.get(host.server.log.size() - 1).contains("date_from=14-12-2026T0:0:00+03:00"));
        List<Integer> colours = new ArrayList<>();
        for (Polyline segment : overlays(track, Polyline.class)) {
            colours.add(segment.getOutlinePaint().getColor());
        }
        int mid = track.getResources().getColor(R.color.nt_speed_mid), stop = track.getResources().getColor(R.color.nt_speed_stop);
        // 08:00, 08:10, 08:15 (LBS), 08:20, 08:30, 09:30 (parking)
        assertEquals(Arrays.asList(mid, mid, mid, mid, stop), colours);
        assertEquals(6 + 2, overlays(track, Marker.class).size());
        assertEquals(new GeoPoint(55.752, 37.6175), track.startMarker.getPosition());
        assertEquals(new GeoPoint(55.89, 37.74), track.endMarker.getPosition());
        for (GeoPoint p : track.reducedPoints) {
            assertTrue(track.mapView.getBoundingBox().contains(p));
        }
        assertTrue(track.mapView.getZoomLevelDouble() > 10);
    }

    @Test
    public void theOptionsGiveOneColourAndLeaveOutLbsAndParking() {
        AppHost.prefs().edit().putBoolean("track_color", false).putBoolean("track_nolbs", true).putBoolean("track_noparking", true).commit();
        NewTrackActivity track = track("Car", "14-12-2026", "14-12-2026");
        List<String> times = new ArrayList<>();
        for (app.tracker.ServerConfig p : track.allPoints) {
            times.add(p.host.substring(11));
        }
        assertEquals(Arrays.asList("08:00:00", "08:10:00", "08:20:00", "08:30:00"), times);
        for (Polyline segment : overlays(track, Polyline.class)) {
            assertEquals(track.getResources().getColor(R.color.nt_line), segment.getOutlinePaint().getColor());
        }
        assertEquals(2, overlays(track, Marker.class).size());
    }

    @Test
    public void aTappedSegmentShowsItsBalloonAndItsPinTheWholeTrack() {
        NewTrackActivity track = track("Car", "14-12-2026", "14-12-2026");
        tap(track, middle(track, 2), 0);
        assertTrue(track.balloonMarker.isInfoWindowShown());
        assertEquals("14.12.2026 08:15:00 - 14.12.2026 08:20:00", track.balloonMarker.getTitle());
        assertTrue(track.balloonMarker.getSnippet().contains("62 km/h"));
        // its head, above the line
        tap(track, track.balloonMarker.getPosition(), -30);
        assertEquals("14.12.2026 08:00:00 - 14.12.2026 09:30:00", track.balloonMarker.getTitle());
    }

    @Test
    public void aTappedMarkerTogglesItsWindowAndATapOnTheMapClosesThem() {
        AppHost.prefs().edit().putBoolean("track_dots", true).commit();
        NewTrackActivity track = track("Car", "14-12-2026", "14-12-2026");
        tap(track, track.startMarker.getPosition(), 0);
        assertTrue(track.startMarker.isInfoWindowShown());
        tap(track, track.startMarker.getPosition(), 0);
        assertFalse(track.startMarker.isInfoWindowShown());
        tap(track, track.startMarker.getPosition(), 0);
        tap(track, track.endMarker.getPosition(), 0);
        assertTrue(track.startMarker.isInfoWindowShown() && track.endMarker.isInfoWindowShown());
        // the event's dot (08:15, harsh braking) opens its own window alone
        Marker braking = overlays(track, Marker.class).get(2);
        tap(track, braking.getPosition(), 0);
        assertTrue(braking.isInfoWindowShown());
        assertFalse(track.startMarker.isInfoWindowShown() || track.endMarker.isInfoWindowShown());
        // a plain position's dot leaves the tap to the line
        tap(track, track.reducedPoints.get(1), 0);
        assertTrue(track.balloonMarker.isInfoWindowShown());
        tap(track, track.startMarker.getPosition(), 0);
        tap(track, track.endMarker.getPosition(), 0);
        tap(track, new GeoPoint(55.75, 37.78), 0);
        assertFalse(track.startMarker.isInfoWindowShown() || track.endMarker.isInfoWindowShown());
    }

    @Test
    public void aPeriodWithNoPointsSaysSo() {
        NewTrackActivity track = track("Car", "1-12-2026", "1-12-2026");
        TextView note = track.findViewById(R.id.nt_errmsg);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(track.getString(R.string.nt_notrack), note.getText().toString());
        assertEquals(0, overlays(track, Polyline.class).size());
    }

    @Test
    public void aRefusedTrackSaysWhyAndAsksForAnotherPeriod() {
        // the Van is delegated to demo with limits
        NewTrackActivity track = track("Van", "14-12-2026", "14-12-2026");
        assertEquals(track.getString(R.string.grouptype2_limitation_tr), ShadowToast.getTextOfLatestToast());
        Intent picker = shadowOf(track).getNextStartedActivity();
        assertEquals("ru.soltetix.DateIntPickerActivity", picker.getComponent().getClassName());
        assertEquals("14.12.2026", picker.getStringExtra("ofdate"));
        assertEquals("0:0", picker.getStringExtra("oftime"));
    }

    @Test
    public void anAuthErrorLogsOut() {
        AppHost.prefs().edit().putString("user_pwd", "changed-elsewhere").commit();
        NewTrackActivity track = track("Car", "14-12-2026", "14-12-2026");
        assertEquals(track.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        assertEquals(loginActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
        assertTrue(track.isFinishing());
    }

    @Test
    public void theBottomBarAndBackGoWhereTheDeviceScreensGo() {
        NewTrackActivity track = track("Car", "14-12-2026", "14-12-2026");
        track.findViewById(R.id.nt_bnHistory).performClick();
        Intent history = shadowOf(track).getNextStartedActivity();
        assertEquals("ru.soltetix.HistoryActivity", history.getComponent().getClassName());
        assertEquals("101", history.getStringExtra("sid"));
        assertEquals("356938035643809", history.getStringExtra("imei"));
        track.findViewById(R.id.nt_bnCommand).performClick();
        assertEquals("ru.soltetix.NewShortCommands", shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        track.findViewById(R.id.nt_bnState).performClick();
        Intent state = shadowOf(track).getNextStartedActivity();
        assertEquals("ru.soltetix.NewDeviceStatesActivity", state.getComponent().getClassName());
        assertEquals(trackButton("Car").getStringExtra("id"), state.getStringExtra("id"));
        track.findViewById(R.id.nt_bnMap).performClick();
        Intent map = shadowOf(track).getNextStartedActivity();
        assertEquals("ru.soltetix.OSMMapActivity", map.getComponent().getClassName());
        assertEquals(101, map.getIntExtra("sid", 0));
        track.findViewById(R.id.nt_bnTrack).performClick();
        Intent picker = shadowOf(track).getNextStartedActivity();
        assertEquals(1, picker.getIntExtra("parent", 0));
        assertEquals("14.12.2026", picker.getStringExtra("ofdate"));
        assertEquals("23:59", picker.getStringExtra("ottime"));
        track.onBackPressed();
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
        track.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
    }
}
