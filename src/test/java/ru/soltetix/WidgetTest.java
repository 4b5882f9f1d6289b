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
}
