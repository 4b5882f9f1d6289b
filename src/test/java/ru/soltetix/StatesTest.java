package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import app.tracker.DeviceDatabase;
import app.ui.AppExecutors;
import ru.soltetix.gps_iot.R;

/** The device state card (NewDeviceStatesActivity) and its settings details, after signing in as demo. */
@RunWith(RobolectricTestRunner.class)
public class StatesTest {
    AppHost host;
    NewDeviceStatesActivity card;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        if (card != null) {
            NewDeviceStatesActivity.timerRunning = false;
            card.timerThread.join();
        }
        host.stop();
    }

    /**
     * Signs in, lets one poll fill the rows as the devices list does before it opens a card, then opens the card
     * with the list's Intent (extra id = the row's _id) and waits for the card's own reply (it brings the address).
     */
    NewDeviceStatesActivity open(long sid) {
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
        List<Intent> polled = new ArrayList<>();
        DataUpdater updater = DataUpdater.getInstance(AppExecutors.getInstance(), RuntimeEnvironment.getApplication(), polled::add);
        updater.startMonitor();
        AppHost.waitFor(() -> !polled.isEmpty());
        updater.stopMonitor();
        // the list shows the server's notice of that poll and keeps its id
        SessionHelper.setLastNotificationId(polled.get(0).getLongExtra("notification_id", -1));
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        long id;
        try (Cursor c = db.database.query("newdevstats", new String[]{"_id"}, "sid=?", new String[]{String.valueOf(sid)}, null, null, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewDeviceStatesActivity.class);
        intent.putExtra("id", String.valueOf(id));
        card = Robolectric.buildActivity(NewDeviceStatesActivity.class, intent).setup().get();
        String address = address(sid);
        AppHost.waitFor(() -> place().equals(address));
        return card;
    }

    String address(long sid) {
        return host.server.list("devices").asList().stream().map(e -> e.getAsJsonObject())
                .filter(d -> d.get("server_device_id").getAsLong() == sid).findFirst().get()
                .getAsJsonObject("state").get("ADDRESS").getAsString();
    }

    /** The place the card shows: the place panel, or the place row of the older trackers' rows. */
    String place() {
        TextView loc = card.findViewById(R.id.dsi_content_loc);
        return text(loc != null ? R.id.dsi_content_loc : R.id.newds_geo2);
    }

    /** Changes the device's address on the server, as its next report would. */
    void moveOnServer(long sid, String newAddress) {
        synchronized (host.server) {
            host.server.list("devices").asList().stream().map(e -> e.getAsJsonObject())
                    .filter(d -> d.get("server_device_id").getAsLong() == sid).findFirst().get()
                    .getAsJsonObject("state").addProperty("ADDRESS", newAddress);
        }
    }

    String lastStateCall() {
        List<String> calls = new ArrayList<>(host.server.log);
        calls.removeIf(c -> !c.startsWith("monitoring/state?"));
        return calls.get(calls.size() - 1);
    }

    Intent started() {
        return shadowOf(card).getNextStartedActivity();
    }

    String text(int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void olderTrackerShowsItsStateRows() {
        open(101);
        assertEquals(View.VISIBLE, card.findViewById(R.id.newds_early_lay).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.newds_late_lay).getVisibility());
        assertEquals("Car", card.getSupportActionBar().getTitle().toString());
        assertEquals("online", text(R.id.newds_curstate));
        assertEquals("68 dB", text(R.id.newds_gsm));
        assertEquals("9", text(R.id.newds_sat));
        assertTrue(text(R.id.newds_ipwr).startsWith("4.05 V"));
        assertEquals("12.6 V", text(R.id.newds_epwr));
        assertEquals("37.74  55.89", text(R.id.newds_geo));
        assertEquals("Balance 250.00 RUB", text(R.id.newds_simbal));
        assertEquals("14.12.2026 06:00:00", text(R.id.nds_simbalts));
    }

    @Test
    public void microBeaconShowsItsPanels() {
        open(103);
        assertEquals(View.GONE, card.findViewById(R.id.newds_early_lay).getVisibility());
        assertEquals("861234050012345", text(R.id.dsi_content_imei));
        assertEquals("+79001110003", text(R.id.dsi_content_sim));
        assertEquals("68 dB", text(R.id.dsi_content_gsm_tv));
        assertEquals("MTS", text(R.id.dsi_content_gsmoper));
        assertEquals("9", text(R.id.dsi_content_gps));
        assertEquals("Line 1: closed", text(R.id.dsi_content_line1));
        assertEquals("Line 2: open", text(R.id.dsi_content_line2));
        assertEquals("Balance 250.00 RUB", text(R.id.dsi_content_bal));
        assertEquals("Not moving", text(R.id.dsi_content_dir));
    }

    @Test
    public void twoSimTrackerShowsBothSimsAndNoInputs() {
        open(104);
        assertEquals("+79001110014", text(R.id.dsi_content_sim2));
        assertEquals("MTS", text(R.id.dsi_content_gsmoper));
        assertEquals("MegaFon", text(R.id.dsi_content_gsmoper2));
        assertEquals("250", text(R.id.dsi_content_gsm_sim1bal));
        assertEquals("120", text(R.id.dsi_content_gsm_sim2bal));
        assertNull(card.findViewById(R.id.dsi_content_line1));
        assertTrue(text(R.id.dsi_content_coords).endsWith("56.155 37.705"));
    }

    @Test
    public void timerRefreshesTheCardEveryInterval() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        open(101);
        moveOnServer(101, "Moscow, Tverskaya St. 1");
        AppHost.waitFor(() -> place().equals("Moscow, Tverskaya St. 1"));
        assertTrue(lastStateCall().contains("server_device_id=101"));
    }

    @Test
    public void datePickerShowsThatDaysStatistics() {
        open(101);
        card.findViewById(R.id.newds_dayly_datepick).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 11, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> text(R.id.newds_mileage).equals("17.26 km"));
        assertEquals("62 km/h", text(R.id.newds_maxsp));
        assertEquals("14.12.2026", text(R.id.newds_dayly_datepick));
        assertTrue(lastStateCall().contains("date_from=2026-12-14T00:00:00+03:00"));
        assertTrue(lastStateCall().contains("date_to=2026-12-14T23:59:59+03:00"));
        assertTrue(card.findViewById(R.id.newds_dayly_nextdate).isEnabled());
    }

    @Test
    public void previousAndNextDayAskForThoseDays() {
        open(103);
        LocalDate today = LocalDate.now(ZoneOffset.of("+03:00"));
        assertFalse(card.findViewById(R.id.newds_dayly_nextdate).isEnabled());
        moveOnServer(103, "Moscow, Arbat St. 2");
        card.findViewById(R.id.newds_dayly_prevdate).performClick();
        AppHost.waitFor(() -> place().equals("Moscow, Arbat St. 2"));
        assertTrue(lastStateCall().contains("date_from=" + today.minusDays(1) + "T00:00:00+03:00"));
        assertEquals("Daily statistics", text(R.id.newds_daily));

        moveOnServer(103, "Moscow, Arbat St. 3");
        card.findViewById(R.id.newds_dayly_nextdate).performClick();
        AppHost.waitFor(() -> place().equals("Moscow, Arbat St. 3"));
        assertTrue(lastStateCall().contains("date_from=" + today + "T00:00:00+03:00"));
        assertEquals("Daily statistics (today)", text(R.id.newds_daily));
        assertFalse(card.findViewById(R.id.newds_dayly_nextdate).isEnabled());
    }

    @Test
    public void pullDownFlingRefreshes() {
        open(104);
        moveOnServer(104, "Sergiev Posad, Mira St. 5");
        View scroll = card.findViewById(R.id.newds_scroll);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 250, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 400, 0));
        AppHost.waitFor(() -> place().equals("Sergiev Posad, Mira St. 5"));
    }
}
