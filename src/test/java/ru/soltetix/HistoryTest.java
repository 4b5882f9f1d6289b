/*
 * Robolectric tests for a device's history: HistoryActivity opened from the device's map, the
 * period chosen in DateIntPickerActivity, events loaded in pages, shown, filtered and opened on
 * HistoryMap. The picker's and the map's results are handed back to history with receiveResult,
 * and helpers wait on history's progress dialog for each load to finish. Reports are added to
 * host.server's reports list through host.change before a screen asks for them. Helpers such as
 * row, messages and shown read the screens' views, and hold simulates a press kept down for a set
 * time.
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
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import app.tracker.DeviceDatabase;
import markers.DeviceMarker;
import ru.soltetix.gps_iot.R;

/** The device's history: the period picker, the event list and the event's map, from the device list on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The offset of every report time the tests add, and of the "now" the preset test compares
     * against.
     */
    static final ZoneOffset TZ = ZoneOffset.of("+03:00");
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // the phone in the account's zone: the list then polls without asking to change the zone
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in, taps the device in the list (the Car in its group Fleet) and the history button of the map it opens. */
    static HistoryActivity openHistory(String device) {
        // The stored map source chooses which map screen the device opens: NewYMactivity for
        // "yandex", otherwise OSMMapActivity.
        String source = AppHost.prefs().getString("map_source", "osm");
        Class<? extends Activity> screen = source.equals("yandex") ? NewYMactivity.class : OSMMapActivity.class;
        Activity map = MapOneTest.open(source, screen, device);
        map.findViewById(R.id.map_bn_history).performClick();
        // the map's onStop, once history covers it
        OSMMapActivity.isDataLoaded = false;
        // Both flags are static, so without this they would outlast this map into the next map
        // screen the test opens.
        NewYMactivity.loadingInProgress = false;
        return AppHost.next(map, HistoryActivity.class);
    }

    /** Taps the preset (or runs the action) on the picker history opened and hands its answer back to history. */
    static DateIntPickerActivity pick(HistoryActivity history, java.util.function.Consumer<DateIntPickerActivity> choose) {
        DateIntPickerActivity picker = AppHost.next(history, DateIntPickerActivity.class);
        choose.accept(picker);
        // A picker that finished has accepted the period; one still open refused it, and history
        // is left untouched so the test can correct the picker it gets back.
        if (picker.isFinishing()) {
            shadowOf(history).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            // The progress dialog exists only once history has started loading, so both conditions
            // are needed to know the load has ended.
            AppHost.waitFor(() -> history.progressDialog != null && !history.progressDialog.isShowing());
        }
        return picker;
    }

    /** The custom range, chosen in the picker's date and time dialogs ("14.12.2026", "08:00"). */
    static void range(DateIntPickerActivity picker, String fromDate, String fromTime, String toDate, String toTime) {
        picker.findViewById(R.id.dp_bnPer).performClick();
        setDate(picker, R.id.dp_bnDate1, fromDate);
        setTime(picker, R.id.dp_bnTime1, fromTime);
        setDate(picker, R.id.dp_bnDate2, toDate);
        setTime(picker, R.id.dp_bnTime2, toTime);
    }

    static void setDate(DateIntPickerActivity picker, int button, String date) {
        // Dates come as day.month.year and are split on the dot, which the regex must escape.
        String[] d = date.split("\\.");
        picker.findViewById(button).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, hence month minus 1: day d, month M gives
        // updateDate(y, M - 1, d).
        dialog.updateDate(Integer.parseInt(d[2]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[0]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !dialog.isShowing());
    }

    static void setTime(DateIntPickerActivity picker, int button, String time) {
        String[] t = time.split(":");
        picker.findViewById(button).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours are passed on the 24-hour clock, as written in the test.
        dialog.updateTime(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !dialog.isShowing());
    }

    /** History of the Car (101) for one custom range. */
    HistoryActivity carHistory(String fromDate, String fromTime, String toDate, String toTime) {
        HistoryActivity history = openHistory("Car");
        pick(history, p -> {
            range(p, fromDate, fromTime, toDate, toTime);
            p.findViewById(R.id.dp_bnIntReady).performClick();
        });
        return history;
    }

    static ListView events(HistoryActivity history) {
        return history.findViewById(R.id.historyView);
    }

    static View row(HistoryActivity history, int position) {
        // A null convertView makes the adapter build a fresh row each call, so rows not on screen
        // can be read too.
        return events(history).getAdapter().getView(position, null, events(history));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> messages(HistoryActivity history) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < events(history).getAdapter().getCount(); i++) {
            out.add(text(row(history, i), R.id.nhi_msg));
        }
        return out;
    }

    /** Adds a report of the Car at the time (+03:00, "2026-12-12T10:00"), as a tracker would send it. */
    JsonObject report(String time, String msg, int lvl) {
        // Every report has the same position and zero speed; only time, message and level change.
        JsonObject rep = JsonParser.parseString("{\"server_device_id\":101,\"lat\":55.8,\"lng\":37.6,\"speed\":0}").getAsJsonObject();
        // "10:00" becomes "10:00:00+03:00", matching TZ.
        rep.addProperty("time", time + ":00+03:00");
        rep.addProperty("msg", msg);
        rep.addProperty("lvl", lvl);
        host.change(() -> host.server.list("reports").add(rep));
        return rep;
    }

    /** n reports of the Car on 12.12.2026 from 10:00, one a minute. */
    void manyReports(int n) {
        for (int i = 0; i < n; i++) {
            // Report i falls at hour 10 + i / 60, minute i % 60: i = 64 gives 11:04, i = 69 gives
            // 11:09.
            report(String.format("2026-12-12T%02d:%02d", 10 + i / 60, i % 60), "Point " + i, 0);
        }
    }

    @Test
    public void customRangeWithImportantOnlyLoadsThatPeriod() {
        HistoryActivity history = openHistory("Car");
        DateIntPickerActivity picker = pick(history, p -> {
            // From 08:30 to 08:00 ends before it starts, so the picker refuses it with
            // dp_wrong_per and stays open.
            range(p, "14.12.2026", "08:30", "14.12.2026", "08:00");
            p.findViewById(R.id.dp_bnIntReady).performClick();
        });
        assertFalse("a period that ends before it starts is refused", picker.isFinishing());
        assertEquals(picker.getString(R.string.dp_wrong_per), ShadowToast.getTextOfLatestToast());

        setTime(picker, R.id.dp_bnTime1, "08:00");
        setTime(picker, R.id.dp_bnTime2, "08:30");
        ((CheckBox) picker.findViewById(R.id.dp_imponly2)).setChecked(true);
        picker.findViewById(R.id.dp_bnIntReady).performClick();
        Intent period = shadowOf(picker).getResultIntent();
        // The start gets seconds :00 and the end :59, so 08:30 covers the whole final minute;
        // dates come back as d-M-yyyy with dashes.
        assertEquals("14-12-2026 08:00:00 14-12-2026 08:30:59 true", period.getStringExtra("fdate") + " " + period.getStringExtra("ftime")
                + " " + period.getStringExtra("tdate") + " " + period.getStringExtra("ttime") + " " + period.getBooleanExtra("imponly", false));
        shadowOf(history).receiveResult(picker.getIntent(), Activity.RESULT_OK, period);
        AppHost.waitFor(() -> !history.progressDialog.isShowing());

        assertEquals("[Ignition on, Ignition off]", messages(history).toString());
        // Important only is sent as level=3, and the start as date with T, time and the +03:00
        // offset.
        assertTrue(host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/history_get_first?")
                && c.contains("server_device_id=101") && c.contains("date_from=14-12-2026T08:00:00+03:00") && c.contains("level=3")));
        assertEquals("History: 14.12.2026 08:00:00 - 14.12.2026 08:30:59 ", history.getSupportActionBar().getSubtitle().toString());
    }

    static String period(DateIntPickerActivity picker) {
        Intent p = shadowOf(picker).getResultIntent();
        return p.getStringExtra("fdate") + " " + p.getStringExtra("ftime") + " - " + p.getStringExtra("tdate") + " " + p.getStringExtra("ttime");
    }

    /** The first day ("d-M-yyyy") of an n-day preset ending on the day given, by the picker's rule: n - 1 days back, over a month's end by the table of month lengths, February's 28. */
    static String firstDay(String last, int n) {
        // Example: last day 3 and n = 7 gives 3 - 6 = -3, and with a previous month of 30 days the
        // first day is 27 of that month; after February 28 is added even in a leap year.
        java.time.LocalDate end = java.time.LocalDate.parse(last, DateTimeFormatter.ofPattern("d-M-yyyy")), before = end.minusMonths(1);
        int day = end.getDayOfMonth() - (n - 1);
        return day > 0 ? day + "-" + end.getMonthValue() + "-" + end.getYear()
                : (day + (before.getMonthValue() == 2 ? 28 : before.lengthOfMonth())) + "-" + before.getMonthValue() + "-" + before.getYear();
    }

    @Test
    public void presetsGiveTheirPeriodAndTheHistoryLoadsForIt() {
        OffsetDateTime now = OffsetDateTime.now(TZ);
        // A report at the current minute, which the Day preset must include.
        report(now.truncatedTo(ChronoUnit.MINUTES).toLocalDateTime().toString(), "Just now", 0);
        HistoryActivity history = openHistory("Car");
        DateIntPickerActivity picker = pick(history, p -> p.findViewById(R.id.dp_bnDay).performClick());
        String[] today = period(picker).split(" ");
        // Today's period runs from 00:00:00 to a time ending in :59 on the same day.
        assertTrue(period(picker), host.isToday(today[0], "d-M-yyyy") && today[1].equals("00:00:00") && today[3].equals(today[0]) && today[4].endsWith(":59"));
        // the report of a moment ago, unless midnight came between
        assertEquals(today[0].equals(now.format(DateTimeFormatter.ofPattern("d-M-yyyy"))), messages(history).contains("Just now"));

        List<String[]> periods = new ArrayList<>();
        for (int button : new int[]{R.id.dp_bnHour, R.id.dp_bnVchera, R.id.dp_bn3day, R.id.dp_bnWeek, R.id.dp_bnMonth}) {
            // A fresh picker from the same intent for each button, so each preset is read from an
            // untouched screen.
            DateIntPickerActivity p = Robolectric.buildActivity(DateIntPickerActivity.class, picker.getIntent()).setup().get();
            p.findViewById(button).performClick();
            periods.add(period(p).split(" "));
        }
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("d-M-yyyy H:m");
        String[] hour = periods.get(0);
        // Dropping the last three characters removes ":59" from the end time so it parses with the
        // H:m pattern.
        java.time.LocalDateTime until = java.time.LocalDateTime.parse(hour[3] + " " + hour[4].substring(0, hour[4].length() - 3), shown);
        // The hour preset starts one hour before its end, at :00 seconds.
        assertEquals("the last hour", until.minusHours(1).format(shown) + ":00", hour[0] + " " + hour[1]);
        // Yesterday is the first day of a two-day range: one day back, with the same month-end
        // rule.
        String yesterday = firstDay(hour[3], 2);
        assertEquals(yesterday + " 00:00:00 - " + yesterday + " 23:59:59", String.join(" ", periods.get(1)));
        int[] days = {3, 7, 30};
        for (int i = 0; i < days.length; i++) {
            String[] p = periods.get(2 + i);
            assertTrue(String.join(" ", p), host.isToday(p[3], "d-M-yyyy") && p[4].endsWith(":59"));
            assertEquals(days[i] + " days", firstDay(p[3], days[i]) + " 00:00:00", p[0] + " " + p[1]);
        }
    }

    @Test
    public void listShowsDaySeparatorsAndLevelColours() {
        report("2026-12-14T12:00", "Alarm", 5);
        HistoryActivity history = carHistory("13.12.2026", "00:00", "14.12.2026", "23:59");
        // Six seeded events over the two days, then the Alarm added at 12:00.
        assertEquals("[Parked, Ignition on, Moving, Moving, Ignition off, Parked, Alarm]", messages(history).toString());
        // Only the first row of a new day shows the separator with that day's date; the first row
        // overall and later rows of the same day hide it.
        assertEquals(View.GONE, row(history, 0).findViewById(R.id.nhi_daybreak).getVisibility());
        assertEquals(View.VISIBLE, row(history, 1).findViewById(R.id.nhi_daybreak).getVisibility());
        assertEquals("14.12.2026", text(row(history, 1), R.id.nhi_daybreak));
        assertEquals(View.GONE, row(history, 2).findViewById(R.id.nhi_daybreak).getVisibility());
        assertEquals("Device time: 14.12.2026 08:00:00+03:00", text(row(history, 1), R.id.nhi_dtime));
        int[] colours = new int[7];
        for (int i = 0; i < 7; i++) {
            colours[i] = ((TextView) row(history, i).findViewById(R.id.nhi_msg)).getCurrentTextColor();
        }
        // Row 1 takes the level-1 colour and the Alarm (level 5) the level-5 colour, while the
        // plain row 0 differs from both.
        assertEquals(history.getColor(R.color.history_lv1), colours[1]);
        assertEquals(history.getColor(R.color.history_lv5), colours[6]);
        assertTrue("an ordinary report keeps the plain colour", colours[0] != colours[1] && colours[0] != colours[6]);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        manyReports(70);
        HistoryActivity history = carHistory("12.12.2026", "00:00", "12.12.2026", "23:59");
        // 70 reports, but the first page holds 66 rows; selecting the last row asks for the next
        // page.
        assertEquals(66, events(history).getAdapter().getCount());
        events(history).setSelection(65);
        AppHost.waitFor(() -> events(history).getAdapter().getCount() == 70);
        assertEquals("Point 69", messages(history).get(69));
        // The follow-up request is history_get_next with limit=14, after which all 70 rows are
        // present.
        assertTrue(host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/history_get_next?") && c.contains("limit=14")));
    }

    @Test
    public void searchFiltersTheEvents() {
        HistoryActivity history = carHistory("13.12.2026", "00:00", "14.12.2026", "23:59");
        SearchView search = history.findViewById(R.id.nh_search);
        // Matching ignores case: IGNITION finds Ignition on and Ignition off.
        search.setQuery("IGNITION", false);
        assertEquals("[Ignition on, Ignition off]", messages(history).toString());
        search.setQuery("tow truck", false);
        assertEquals(0, events(history).getAdapter().getCount());
        // An empty result hides nothing silently: nh_errmsg says Nothing found.
        assertEquals("Nothing found", ((TextView) history.findViewById(R.id.nh_errmsg)).getText().toString());
        search.setQuery("", false);
        // Clearing the query restores all six events and hides the message.
        assertEquals(6, events(history).getAdapter().getCount());
        assertEquals(View.GONE, history.findViewById(R.id.nh_errmsg).getVisibility());
    }

    @Test
    public void tappingAnEventShowsItsMessagesAndCopies() {
        JsonObject pkg = report("2026-12-14T10:00", "SMS package", 1);
        pkg.add("messages", JsonParser.parseString("[{\"msg\":\"Balance 100\",\"lvl\":0},{\"msg\":\"Heater on\",\"lvl\":2}]"));
        HistoryActivity history = carHistory("14.12.2026", "09:00", "14.12.2026", "23:59");
        assertEquals("[Parked, SMS package]", messages(history).toString());
        // Only a report that carries a messages array shows the package mark; others keep it
        // invisible, not gone, so rows keep their layout.
        assertEquals(View.INVISIBLE, row(history, 0).findViewById(R.id.nhi_pkg).getVisibility());
        assertEquals(View.VISIBLE, row(history, 1).findViewById(R.id.nhi_pkg).getVisibility());

        // Tapping the package row opens the child panel with the row's own message as header and
        // its two messages listed below.
        events(history).performItemClick(row(history, 1), 1, events(history).getAdapter().getItemId(1));
        assertEquals(View.VISIBLE, history.findViewById(R.id.nh_child_lay).getVisibility());
        assertEquals("SMS package", ((TextView) history.findViewById(R.id.nhpi_msg)).getText().toString());
        ListView children = history.findViewById(R.id.historyChildView);
        assertEquals(2, children.getAdapter().getCount());
        assertEquals("Heater on", text(children.getAdapter().getView(1, null, children), R.id.nhi_msg));

        history.findViewById(R.id.nhcpi_copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is device time, server time, then "\n\r" and the message.
        assertEquals("Device time: 14.12.2026 10:00:00+03:00 Server time: 14.12.2026 10:00:00+03:00\n\rSMS package",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The message has been copied", ShadowToast.getTextOfLatestToast());
        row(history, 0).findViewById(R.id.nhi_copy_btn).performClick();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\n\rParked"));
    }

    /** Presses the view, keeps it pressed for the given time, then lets it go. */
    static void hold(View view, long millis) {
        // The press goes down at time 0 and up at millis, with the clock moved between them so the
        // button's repeat timer runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.advance(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
        // The extra two seconds let work posted after the release finish before the test reads the
        // map.
        AppHost.advance(2000);
    }

    /** The time of the event the map shows. */
    static String shown(HistoryMap map) {
        return ((TextView) map.findViewById(R.id.hismap_ts_text)).getText().toString().trim();
    }

    /** Back on the map: its answer goes to history, and is returned. */
    static Intent back(HistoryActivity history, HistoryMap map) {
        map.onBackPressed();
        assertTrue(map.isFinishing());
        Intent result = shadowOf(map).getResultIntent();
        shadowOf(history).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), result);
        return result;
    }

    @Test
    public void mapShowsTheEventOnOsmAndWalksTheEventsIntoTheNextPage() throws Exception {
        manyReports(70);
        HistoryActivity history = carHistory("12.12.2026", "00:00", "12.12.2026", "23:59");
        row(history, 64).findViewById(R.id.nhi_map).performClick();
        HistoryMap map = AppHost.next(history, HistoryMap.class);
        // Row 64 is Point 64, which manyReports timed at 11:04.
        assertEquals("12.12.2026 11:04:00", shown(map));
        Marker marker = map.osmMarkers[0];
        assertEquals(55.8, marker.getPosition().getLatitude(), 1e-9);
        assertTrue(map.mapView.getOverlays().contains(map.osmCircles[0]));
        // The marker's click listener is private, so it is read by reflection and called as a tap
        // on the map would.
        java.lang.reflect.Field tap = Marker.class.getDeclaredField("mOnMarkerClickListener");
        tap.setAccessible(true);
        ((Marker.OnMarkerClickListener) tap.get(marker)).onMarkerClick(marker, map.mapView);
        assertTrue(marker.isInfoWindowOpen());
        View bubble = marker.getInfoWindow().getView();
        assertEquals("Date and time: 12.12.2026 11:04:00", text(bubble, R.id.bubble_title));
        assertEquals("Latitude: 55.8 N", text(bubble, R.id.bubble_v));
        assertEquals("Longitude: 37.6 E", text(bubble, R.id.bubble_ts));

        View next = map.findViewById(R.id.hismap_next);
        hold(next, 0);
        // One step moves to 11:05, row 65, the last of the first page.
        assertEquals("the last loaded event", "12.12.2026 11:05:00", shown(map));
        // At the page's end the button stays hidden until the next page has loaded.
        AppHost.waitFor(() -> next.getVisibility() == View.VISIBLE);
        hold(next, 1000);
        assertEquals("a press, then a repeat after 100 ms and another 900 ms later", "12.12.2026 11:08:00", shown(map));
        hold(map.findViewById(R.id.hismap_prev), 0);
        assertEquals("12.12.2026 11:07:00", shown(map));

        Intent result = back(history, map);
        // The map returns the index of the event it ended on (Point 67), and history moves its
        // header there with all 70 rows loaded.
        assertEquals(67, result.getIntExtra("current_dot", -1));
        assertEquals("Point 67", ((TextView) history.findViewById(R.id.nhpi_msg)).getText().toString());
        assertEquals(70, events(history).getAdapter().getCount());
    }

    @Test
    public void mapShowsTheEventOnTheYandexMapAndWalksTheEvents() {
        // The radius of 300 makes the map draw a circle and label the fix as coming from GSM base
        // stations.
        report("2026-12-14T08:05", "LBS fix", 0).addProperty("radius", 300);
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        HistoryActivity history = carHistory("14.12.2026", "08:00", "14.12.2026", "23:59");
        row(history, 1).findViewById(R.id.nhi_map).performClick();
        HistoryMap map = AppHost.next(history, HistoryMap.class);
        assertEquals("14.12.2026 08:05:00", shown(map));
        markers.MapStyle dot = map.placemarks[0];
        assertEquals(55.8, dot.placemark.getGeometry().getLatitude(), 1e-9);
        assertEquals(300, dot.circle.getGeometry().getRadius(), 1e-9);
        View balloon = dot.label.getView().getView();
        assertEquals("Coordinates from GSM base stations", text(balloon, R.id.yk_balloon_coordsfrom));
        // The label stays hidden until the placemark is tapped.
        assertFalse(dot.label.isVisible());
        dot.placemark.tap(dot.placemark.getGeometry());
        assertTrue(dot.label.isVisible());

        hold(map.findViewById(R.id.hismap_next), 100);
        assertEquals("14.12.2026 08:20:00", shown(map));
        // The following event is at latitude 55.88, and only one circle remains after the step.
        assertEquals(55.88, map.placemarks[0].placemark.getGeometry().getLatitude(), 1e-9);
        assertEquals(1, map.mapObjects.getObjects().stream().filter(o -> o instanceof com.yandex.mapkit.map.CircleMapObject).count());
        hold(map.findViewById(R.id.hismap_next), 1000);
        // A long hold walks to the last event of the period and stops at 09:30.
        assertEquals("stops at the last event", "14.12.2026 09:30:00", shown(map));
        // Reaching the end still asks the server for a next page; a further press finds nothing
        // and stays at 09:30.
        AppHost.waitFor(() -> host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/history_get_next?")));
        hold(map.findViewById(R.id.hismap_next), 0);
        assertEquals("nothing followed", "14.12.2026 09:30:00", shown(map));

        // Index 5 is the last event, and history's header then shows Parked.
        assertEquals(5, back(history, map).getIntExtra("current_dot", -1));
        assertEquals("Parked", ((TextView) history.findViewById(R.id.nhpi_msg)).getText().toString());
    }

    /** The class and extras of the activity the screen started last. */
    static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        StringBuilder out = new StringBuilder(intent.getComponent().getShortClassName());
        // Keys are sorted by the TreeSet so the string has a fixed order for comparison.
        for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) {
            out.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return out.toString();
    }

    @Test
    public void bottomBarsOpenTheDeviceScreens() {
        HistoryActivity history = openHistory("Car");
        DateIntPickerActivity picker = AppHost.next(history, DateIntPickerActivity.class);
        // Track, history and commands get the full device extras; the map only position, name and
        // sid; the state screen only the id.
        String device = " id=" + history.itemId + " imei=356938035643809 lat=55.89 lng=37.74 name=Car sid=101";
        picker.findViewById(R.id.dp_bnMap).performClick();
        assertEquals(OSMMapActivity.class.getName() + " lat=55.89 lng=37.74 name=Car sid=101", started(picker));
        picker.findViewById(R.id.dp_bnTarck).performClick();
        assertEquals(NewTrackActivity.class.getName() + device, started(picker));
        picker.findViewById(R.id.dp_bnHistory).performClick();
        assertEquals(HistoryActivity.class.getName() + device, started(picker));
        picker.findViewById(R.id.dp_bnCommand).performClick();
        assertEquals(NewShortCommands.class.getName() + device, started(picker));
        picker.findViewById(R.id.dp_bnState).performClick();
        assertEquals(NewDeviceStatesActivity.class.getName() + " id=" + history.itemId, started(picker));

        // With the source set to yandex, history's map button opens NewYMactivity instead.
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        history.findViewById(R.id.nh_bnMap).performClick();
        assertEquals(NewYMactivity.class.getName() + " lat=55.89 lng=37.74 name=Car sid=101", started(history));
        history.findViewById(R.id.nh_bnTrack).performClick();
        assertEquals(NewTrackActivity.class.getName() + device, started(history));
        history.findViewById(R.id.nh_bnCommand).performClick();
        assertEquals(NewShortCommands.class.getName() + device, started(history));
        history.findViewById(R.id.nh_bnState).performClick();
        assertEquals(NewDeviceStatesActivity.class.getName() + " id=" + history.itemId, started(history));
        // Opening the state screen from history also finishes history.
        assertTrue(history.isFinishing());
    }

    @Test
    public void backClosesTheMessagesThenClearsTheTableAndReopensThePicker() {
        report("2026-12-14T08:15", "SMS package", 0).add("messages", JsonParser.parseString("[{\"msg\":\"Balance 100\",\"lvl\":0}]"));
        HistoryActivity history = carHistory("14.12.2026", "08:00", "14.12.2026", "08:30");
        // Row 2 is the SMS package report at 08:15.
        events(history).performItemClick(row(history, 2), 2, events(history).getAdapter().getItemId(2));
        assertEquals(View.VISIBLE, history.findViewById(R.id.nh_child_lay).getVisibility());
        // The first back only closes the open panel and starts nothing.
        history.onBackPressed();
        assertEquals(View.GONE, history.findViewById(R.id.nh_child_lay).getVisibility());
        assertNull(shadowOf(history).peekNextStartedActivity());

        // The second back empties the historymes table and reopens the picker.
        history.onBackPressed();
        DeviceDatabase db = new DeviceDatabase(history);
        try (Cursor c = db.database.query("historymes", null, null, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        db.close();
        DateIntPickerActivity picker = pick(history, p -> p.findViewById(R.id.dp_bnPer).performClick());
        // The reopened picker gets parent=2 and shows the previous range in its date and time
        // buttons.
        assertEquals(2, picker.getIntent().getIntExtra("parent", 0));
        assertEquals("14.12.2026 08:00 14.12.2026 08:30", text(picker.getWindow().getDecorView(), R.id.dp_bnDate1) + " "
                + text(picker.getWindow().getDecorView(), R.id.dp_bnTime1) + " " + text(picker.getWindow().getDecorView(), R.id.dp_bnDate2)
                + " " + text(picker.getWindow().getDecorView(), R.id.dp_bnTime2));
    }

    @Test
    public void aPeriodWithNoEventsSaysSo() {
        // The server has no Car reports on this day, so nh_errmsg replaces the hidden list.
        HistoryActivity history = carHistory("01.12.2026", "00:00", "01.12.2026", "23:59");
        assertEquals(View.VISIBLE, history.findViewById(R.id.nh_errmsg).getVisibility());
        assertEquals("No messages for the selected period", ((TextView) history.findViewById(R.id.nh_errmsg)).getText().toString());
        assertEquals(View.GONE, events(history).getVisibility());
    }

    @Test
    public void anAuthErrorLogsOut() {
        HistoryActivity history = openHistory("Car");
        // The password changes on the server, so the next history request fails authentication.
        host.change(() -> host.server.account("demo").addProperty("password", "changed elsewhere"));
        pick(history, p -> p.findViewById(R.id.dp_bnDay).performClick());
        assertEquals("Your session has expired. Please sign in again", ShadowToast.getTextOfLatestToast());
        // the screens left below (the list, the map) may meet the changed password too and start theirs first
        Intent started;
        // Skips other screens started first until the login screen is found; null means it was
        // never started.
        do {
            started = shadowOf(history).getNextStartedActivity();
        } while (started != null && !loginActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        assertTrue(history.isFinishing());
        // Logging out empties the stored api_key.
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }

    @Test
    @Config(qualifiers = MapOneTest.TABLET)
    public void devicesWithLimitedAccessGiveNoHistory() {
        // the device-group Convoy's row opens the group: on a tablet the list's map shows it, its bubble opens its state card
        NewSolteTixActivity list = ListTabletTest.open();
        list.dataUpdater.stopMonitor();
        DeviceMarker convoy = ListTabletTest.markers(list, DeviceMarker.class).stream().filter(m -> m.getTitle().equals("Convoy")).findFirst().get();
        convoy.showInfoWindow();
        convoy.getInfoWindow().getView().findViewById(R.id.bonuspack_buble_fon).performClick();
        NewDeviceStatesActivity card = AppHost.next(list, NewDeviceStatesActivity.class);
        ArrayList<View> history = new ArrayList<>();
        card.getWindow().getDecorView().findViewsWithText(history, card.getString(R.string.nds_bn_history), View.FIND_VIEWS_WITH_TEXT);
        history.get(0).performClick();
        NewDeviceStatesActivity.timerRunning = false;
        DateIntPickerActivity picker = AppHost.next(AppHost.next(card, HistoryActivity.class), DateIntPickerActivity.class);
        assertEquals("Message history is not available with limited access to the device",
                ((TextView) picker.findViewById(R.id.dp_head)).getText().toString());
        // For a device with limited access the picker states this in its heading and hides the
        // period choices.
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.dp_int_lay).getVisibility());

        HistoryActivity van = openHistory("Van");
        pick(van, p -> p.findViewById(R.id.dp_bnDay).performClick());
        // Van, opened from the list, gets a request error and history starts the picker again.
        assertEquals("Request error. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals("the picker again", DateIntPickerActivity.class.getName(), shadowOf(van).getNextStartedActivity().getComponent().getClassName());
    }
}
