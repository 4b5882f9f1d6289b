package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.tracker.DeviceDatabase;
import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    AppHost host;
    Context app;
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The launcher places a widget and opens its configuration screen. */
    WidgetConfigure place(int id) {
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
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
    }

    /** Two devices and a group, as DataUpdater stores them in newdevstats. */
    static void deviceRows() {
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        Object[][] rows = {{1, 101, 14, "Car", 0, 1}, {2, 7, 0, "Family", 1, 0}, {3, 102, 20, "Bike", 2, 2}};
        for (Object[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("_id", (Integer) r[0]);
            v.put("sid", (Integer) r[1]);
            v.put("type", (Integer) r[2]);
            v.put("name", (String) r[3]);
            v.put("name_lc", ((String) r[3]).toLowerCase());
            v.put("group_type", (Integer) r[4]);
            v.put("pos", (Integer) r[5]);
            db.database.insert("newdevstats", null, v);
        }
        db.close();
    }

    @Test
    public void configureListsDevicesStoresThemAndArmsTheAlarm() {
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
        deviceRows();
        int id = widgets.createWidget(SoltetixWidget.class, R.layout.widget_layout);
        WidgetConfigure configure = place(id);
        ListView list = configure.findViewById(R.id.wc_list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Car", ((TextView) list.getChildAt(0).findViewById(R.id.wci_name)).getText().toString());
        assertEquals("Bike", ((TextView) list.getChildAt(1).findViewById(R.id.wci_name)).getText().toString());
        ((Spinner) configure.findViewById(R.id.wc_period)).setSelection(1);
        shadowOf(list).performItemClick(1);
        assertEquals("102", AppHost.prefs().getString("widget" + id, ""));
        assertEquals(3600000, AppHost.prefs().getInt("widget_period", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(3600000, alarm.interval);
        assertEquals("updateAll", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.w_upd_lay).getVisibility());
    }

    /** What the system sends the provider: an explicit broadcast with the widget id. */
    void system(String action, int id) {
        app.sendBroadcast(new Intent(action).setClassName(app, SoltetixWidget.class.getName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppHost.advance(0);
    }

    @Test
    public void deletingTheLastWidgetDropsItsDeviceAndCancelsTheAlarm() {
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
        deviceRows();
        int id = widgets.createWidget(SoltetixWidget.class, R.layout.widget_layout);
        shadowOf((ListView) place(id).findViewById(R.id.wc_list)).performItemClick(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        system(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        assertFalse(AppHost.prefs().contains("widget" + id));
        system(AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
