/*
 * Tests the home-screen widget under Robolectric. A widget id is made through the shadow
 * AppWidgetManager, and WidgetConfigure is launched for it. Picking a device in that screen's list
 * stores the device in preferences, arms a repeating alarm and draws the widget's views. Every
 * test gets a fresh AppHost in setUp, stopped in tearDown, whose server lists and call log the
 * tests edit and read. Most tests sign in and wait for devices first, since the configure screen
 * only offers them after login. The launcher's and the system's part is played by firing alarms,
 * clicking the drawn views and sending explicit broadcasts.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    AppHost host;
    Context app;
    /**
     * Shadow of the application's AppWidgetManager: it hands out widget ids and returns the views
     * last drawn for each id.
     */
    ShadowAppWidgetManager widgets;
    /**
     * Shadow of the application's AlarmManager, used to read the alarm the configure screen
     * schedules and to fire it by hand.
     */
    ShadowAlarmManager alarms;


    @Before
    public void setUp() throws Exception {
        // the phone is in the account's zone, so the list asks nothing about it
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failing ones included, so each test starts with its
        // own AppHost.
        host.stop();
    }

    /** The launcher places a widget and opens its configuration screen. */
    WidgetConfigure place(int id) {
        // The widget id extra tells WidgetConfigure which widget it is configuring. setup() drives
        // the activity through create, start and resume, so its views exist when it is returned.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
    }

    @Test
    public void configureWithoutLoginSaysSo() {
        int id = widgets.createWidget(SoltetixWidget.class, R.layout.widget_layout);
        WidgetConfigure configure = place(id);
        assertEquals(View.VISIBLE, configure.findViewById(R.id.wc_login_hint).getVisibility());
        assertEquals(View.GONE, configure.findViewById(R.id.wc_list).getVisibility());
        // A configure activity that ends with RESULT_CANCELED makes the launcher drop the widget,
        // so without login nothing is placed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
    }

    /** Signs in as demo; the list that opens fills newdevstats from the stand-in (its polling stops once it shows). */
    static void signedInWithDevices() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        // Blocks until the list adapter holds at least one device, so the configure screen opened
        // afterwards has devices to show.
        AppHost.waitFor(() -> list.deviceListAdapter.getCount() > 0);
        list.dataUpdater.stopMonitor();
    }

    @Test
    public void configureListsDevicesStoresThemAndArmsTheAlarm() {
        signedInWithDevices();
        int id = widgets.createWidget(SoltetixWidget.class, R.layout.widget_layout);
        WidgetConfigure configure = place(id);
        ListView list = configure.findViewById(R.id.wc_list);
        // populateItems makes the ListView build its rows. Without it getChildCount stays 0
        // outside a laid-out window, and the names loop reads nothing.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int k = 0; k < list.getChildCount(); k++) {
            names.add(((TextView) list.getChildAt(k).findViewById(R.id.wci_name)).getText().toString());
        }
        assertEquals(List.of("Bike", "Car", "Convoy", "Truck", "Beacon", "Van"), names);
        ((Spinner) configure.findViewById(R.id.wc_period)).setSelection(1);
        // Position 1 is "Car" in the order asserted above, and its server_device_id 101 is stored
        // under the key "widget" + id.
        shadowOf(list).performItemClick(1);
        assertEquals("101", AppHost.prefs().getString("widget" + id, ""));
        assertEquals(3600000, AppHost.prefs().getInt("widget_period", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(3600000, alarm.interval);
        // The alarm's PendingIntent wraps an intent with action "updateAll". Firing that alarm
        // later refreshes the widget, as alarmAndATapOnTheNameRefreshTheWidget checks.
        assertEquals("updateAll", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        assertEquals("Car", text(id, R.id.w_name));
    }

    /** A widget configured for the device at this place in the list, drawn with the server's answer. */
    int configured(int position) {
        int id = widgets.createWidget(SoltetixWidget.class, R.layout.widget_layout);
        shadowOf((ListView) place(id).findViewById(R.id.wc_list)).performItemClick(position);
        // Waiting until w_upd_lay is GONE means the returned widget already shows the server's
        // answer, not its loading layout.
        AppHost.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.w_upd_lay).getVisibility() == View.GONE);
        return id;
    }

    String text(int id, int view) {
        // Each read waits again because a refresh may still be running. The waitFor calls in the
        // tests retry this whole read until the expected text appears.
        AppHost.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.w_upd_lay).getVisibility() == View.GONE);
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    int image(int id, int view) {
        // Compares the drawable resource id set on the ImageView, not pixels.
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    int visibility(int id, int view) {
        return widgets.getViewFor(id).findViewById(view).getVisibility();
    }

    @Test
    public void updateShowsTheDeviceState() {
        // today's first fix of the Car, and one now 1.11 km further north
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.of("+03:00")).withNano(0);
        // time == now compares references. It holds only for the second element, because List.of
        // keeps the very object now.
        for (OffsetDateTime time : List.of(now.truncatedTo(ChronoUnit.DAYS), now)) {
            host.server.list("reports").add(JsonParser.parseString("{\"server_device_id\": 101, \"time\": \"" + time
                    + "\", \"lat\": " + (time == now ? 55.81 : 55.8) + ", \"lng\": 37.6, \"speed\": 0}"));
        }
        signedInWithDevices();
        int id = configured(1);
        // Proves the widget asked monitoring/state for device 101 rather than using the list's
        // cached data.
        assertTrue(host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/state?") && c.contains("server_device_id=101")));
        assertEquals("Car", text(id, R.id.w_name));
        assertEquals("Mytishchi, Olimpiyskiy Ave. 10", text(id, R.id.w_place));
        assertEquals("-2 °C", text(id, R.id.w_temp2));
        assertEquals("1.11 km", text(id, R.id.w_path));
        assertEquals("68 dB", text(id, R.id.w_gsm));
        assertEquals("9", text(id, R.id.w_sat));
        // Only the leading voltage is checked; the text after it is not fixed.
        assertTrue(text(id, R.id.w_power).startsWith("4.05 V"));
        assertEquals(View.VISIBLE, visibility(id, R.id.w_park));
        assertEquals(View.GONE, visibility(id, R.id.w_speed));
        assertEquals(View.VISIBLE, visibility(id, R.id.w_off_lay));
        assertEquals(R.drawable.ic_model_1, image(id, R.id.w_type));
        assertEquals(R.drawable.widget_green32, image(id, R.id.w_state));
    }

    /** The tracker reports a new temperature to the stand-in. */
    void report(String temperature) {
        // Writes TMP into device 101's state, which the widget shows as "<value> °C" after its
        // next refresh.
        host.change(() -> host.device(101).getAsJsonObject("state").addProperty("TMP", temperature));
    }

    @Test
    public void alarmAndATapOnTheNameRefreshTheWidget() {
        signedInWithDevices();
        int id = configured(1);
        report("7");
        // The two refresh paths are tested in turn: the alarm's broadcast here, and a tap on
        // w_name below.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.waitFor(() -> text(id, R.id.w_temp2).equals("7 °C"));
        report("9");
        widgets.getViewFor(id).findViewById(R.id.w_name).performClick();
        AppHost.waitFor(() -> text(id, R.id.w_temp2).equals("9 °C"));
    }

    @Test
    public void tapOpensTheMapOrTheStateScreenWithoutAPosition() {
        signedInWithDevices();
        int car = configured(1);
        // Position 0 is "Bike", which the end of this test shows opens the state screen instead of
        // the map.
        int bike = configured(0);
        widgets.getViewFor(car).findViewById(R.id.w_base_lay).performClick();
        // getNextStartedActivity removes and returns the oldest started intent, so each click's
        // intent is read exactly once, in order.
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OSMMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(101, map.getIntExtra("sid", -1));
        assertEquals("Car", map.getStringExtra("name"));
        assertEquals("55.89", map.getStringExtra("lat"));
        assertEquals("37.74", map.getStringExtra("lng"));
        // Changing LAT alone does not change the map extras. The widget must refresh first, and
        // the wait for "7 °C" proves it has before the second click.
        host.change(() -> host.device(101).getAsJsonObject("state").addProperty("LAT", "55.91"));
        report("7");
        widgets.getViewFor(car).findViewById(R.id.w_name).performClick();
        AppHost.waitFor(() -> text(car, R.id.w_temp2).equals("7 °C"));
        widgets.getViewFor(car).findViewById(R.id.w_base_lay).performClick();
        assertEquals("55.91", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("lat"));
        widgets.getViewFor(bike).findViewById(R.id.w_base_lay).performClick();
        Intent states = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewDeviceStatesActivity.class.getName(), states.getComponent().getClassName());
        // The state screen gets the device as a String extra "id", while the map gets an int
        // "sid".
        assertEquals("7002", states.getStringExtra("id"));
    }

    /** What the system sends the provider: an explicit broadcast with the widget id. */
    void system(String action, int id) {
        // setClassName makes the broadcast explicit, so it reaches SoltetixWidget as the system's
        // own widget broadcasts do.
        app.sendBroadcast(new Intent(action).setClassName(app, SoltetixWidget.class.getName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppHost.advance(0);
    }

    @Test
    public void deletingTheLastWidgetDropsItsDeviceAndCancelsTheAlarm() {
        signedInWithDevices();
        int id = configured(0);
        // One configured widget leaves exactly one scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        system(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        // DELETED removes only this widget's device entry. DISABLED, which the system sends when
        // the last widget goes, cancels the shared alarm.
        assertFalse(AppHost.prefs().contains("widget" + id));
        system(AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
