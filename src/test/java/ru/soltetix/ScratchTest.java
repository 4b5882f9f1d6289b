package ru.soltetix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    AppHost host;
    static String STATE = "{\"code\":\"1001\",\"result\":\"OK\",\"notification\":{\"id\":0,\"text\":\"\"},"
        + "\"objects\":[{\"server_device_id\":10,\"parent_id\":0,\"descr\":\"Fleet\",\"type\":1,\"level\":0,\"objects_count\":1,\"objects\":["
        + "{\"server_device_id\":101,\"parent_id\":10,\"descr\":\"Truck\",\"type\":0,\"level\":1,\"objects_count\":0,\"objects\":[]}]},"
        + "{\"server_device_id\":102,\"parent_id\":0,\"descr\":\"Car\",\"type\":0,\"level\":0,\"objects_count\":0,\"objects\":[]}],"
        + "\"devices\":{\"1\":{\"device_id\":5001,\"device_imei\":\"123456789012345\",\"device_descr\":\"Truck\",\"device_type\":1,\"device_phone\":\"+79001111111\",\"device_owner\":1,\"delegate_count\":0,\"device_delegate_limited\":0,\"device_limit_edit\":\"0\",\"server_device_id\":101,\"device_icon_type\":0,\"device_icon_color\":1,"
        + "\"state\":{\"LAT\":\"55.75\",\"LNG\":\"37.61\",\"ON\":\"1\",\"OFF_30DAYS\":\"0\",\"TS\":\"15.12.2026 10:00\",\"V\":\"10 km/h\"}},"
        + "\"2\":{\"device_id\":5002,\"device_imei\":\"223456789012345\",\"device_descr\":\"Car\",\"device_type\":1,\"device_phone\":\"+79002222222\",\"device_owner\":1,\"delegate_count\":0,\"device_delegate_limited\":0,\"device_limit_edit\":\"0\",\"server_device_id\":102,\"device_icon_type\":0,\"device_icon_color\":2,"
        + "\"state\":{\"LAT\":\"0\",\"LNG\":\"0\",\"ON\":\"0\",\"OFF_30DAYS\":\"1\",\"TS\":\"14.12.2026 10:00\",\"V\":\"0 km/h\"}}}}";

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        java.lang.reflect.Field f = DataUpdater.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        DataUpdater.running = false;
        host = new AppHost();
        host.server.on("monitoring/state", true, r -> JsonParser.parseString(STATE).getAsJsonObject());
        host.server.on("monitoring/device_type", true, r -> JsonParser.parseString("{\"code\":\"1001\",\"device_type\":{\"1\":{\"id\":1,\"code\":5,\"name\":\"M1\"}}}").getAsJsonObject());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void fills() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        AppHost.waitFor(() -> list.deviceAdapter2.getCount() > 0);
        System.out.println(AppHost.describe(list));
        android.database.Cursor c = list.dbHelper.database.rawQuery("select _id,sid,name,parent_id,group_type,_on,lat,pos from newdevstats", null);
        while (c.moveToNext()) System.out.println("ROW " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " p=" + c.getString(3) + " gt=" + c.getString(4) + " on=" + c.getString(5) + " lat=" + c.getString(6) + " pos=" + c.getString(7));
        System.out.println("COUNT " + list.deviceAdapter2.getCount());
        list.dataUpdater.stopMonitor();
    }

    static android.widget.ListView listView(NewSolteTixActivity list) {
        return list.findViewById(ru.soltetix.gps_iot.R.id.new_devices);
    }
    static int row(NewSolteTixActivity list, String name) {
        android.database.Cursor c = list.deviceAdapter2.getCursor();
        for (int i = 0; i < c.getCount(); i++) { c.moveToPosition(i); if (name.equals(c.getString(c.getColumnIndex("name")))) return i; }
        return -1;
    }
    static void tap(NewSolteTixActivity list, String name) {
        int i = row(list, name);
        listView(list).performItemClick(null, i, list.deviceAdapter2.getItemId(i));
    }

    @Test
    public void interact() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        AppHost.waitFor(() -> list.deviceAdapter2.getCount() == 2);
        tap(list, "Fleet");
        System.out.println("IN GROUP title=" + list.getSupportActionBar().getTitle() + " count=" + list.deviceAdapter2.getCount());
        android.view.View child = null;
        android.widget.ListView lv = listView(list);
        lv.measure(1000, 1000); lv.layout(0, 0, 1000, 1000);
        System.out.println("children " + lv.getChildCount());
        boolean r = lv.getChildAt(0).performLongClick();
        System.out.println("long " + r + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        list.onBackPressed();
        System.out.println("BACK title=" + list.getSupportActionBar().getTitle() + " count=" + list.deviceAdapter2.getCount());
        ((androidx.appcompat.widget.SearchView) list.findViewById(ru.soltetix.gps_iot.R.id.eSearch2)).setQuery("2345", false);
        System.out.println("SEARCH count=" + list.deviceAdapter2.getCount());
        list.findViewById(ru.soltetix.gps_iot.R.id.main_header_sortselect).performClick();
        android.view.ViewGroup pop = (android.view.ViewGroup) list.popupWindow.getContentView();
        System.out.println("POPUP " + pop.getChildCount());
        list.dataUpdater.stopMonitor();
    }
}
