/*
 * Reaches the device state card as a user would and checks what it shows for each kind of tracker.
 * It also checks how the card refreshes: by timer, date picker, previous and next day, a pull-down
 * fling and balance taps. Further tests cover where its buttons lead and how it reacts to a lost
 * delegation, an auth error and a server notice. open() keeps list and card across calls within a
 * test and reaches the list again through the last card's Back. Server data changes go through
 * host.change, and checks read the server's call log, so most of them wait for a request or a text
 * change. tearDown must stop the card's timer thread before the host goes down.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import ru.soltetix.gps_iot.R;

/** The device state card (NewDeviceStatesActivity) and its settings details, after signing in as demo. */
@RunWith(RobolectricTestRunner.class)
public class StatesTest {
    AppHost host;
    /**
     * The device list passed on the way to the card, replaced on every open.
     */
    NewSolteTixActivity list;
    /**
     * The last card opened. It stays null until the first open, which is how open chooses between
     * signing in and going Back.
     */
    NewDeviceStatesActivity card;

    @Before
    public void setUp() throws Exception {
        // a phone in the profile's time zone
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        if (card != null) {
            // timerRunning is static, so it is cleared here for the card's thread to stop. join
            // then waits for that thread to end, so it cannot call the server after the host
            // stops.
            NewDeviceStatesActivity.timerRunning = false;
            card.timerThread.join();
        }
        host.stop();
    }

    /**
     * Reaches the card of the device sid as a user does: signs in (or, from a card, goes Back to the list), searches
     * the device and taps it. The Bike (no position) opens the card; the others open their map, whose state button
     * opens it.
     */
    NewDeviceStatesActivity open(long sid) {
        // Counts the card requests made so far, so the wait below reacts only to a new one.
        long asked = cardRequests(sid);
        if (card == null) {
            list = AppHost.signInToList("demo", "demo-pass");
        } else {
            // From an open card, Back is the way to the list.
            card.onBackPressed();
            list = AppHost.next(card, NewSolteTixActivity.class);
        }
        // The demo account's list holds four devices, and searching before all of them have
        // arrived could miss the target.
        AppHost.waitFor(() -> list.deviceListAdapter.getCount() == 4);
        // The search and the tap use the device's name as the server stores it.
        String name = host.device((int) sid).get("name").getAsString();
        ListTest.search(list, name);
        ListTest.tap(list, name);
        // the list's onStop, once the next screen covers it
        list.dataUpdater.stopMonitor();
        android.app.Activity from = list;
        // 102 is the device without a position, whose tap opens the card directly. Every other sid
        // goes through its map first.
        if (sid != 102) {
            from = MapOneTest.next(list, OSMMapActivity.class);
            from.findViewById(R.id.map_bn_state).performClick();
            // the map's onStop
            OSMMapActivity.isDataLoaded = false;
        }
        card = AppHost.next(from, NewDeviceStatesActivity.class);
        // the card's own request (with its day) answered, and the map's too
        AppHost.waitFor(() -> cardRequests(sid) > asked && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DataUpdater.SidStatsThread));
        // Runs main-thread work the answers posted, so the card already shows the data when the
        // test reads it.
        AppHost.advance(0);
        return card;
    }

    long cardRequests(long sid) {
        // A card request is any logged call for this sid that carries date_from. Calls for the
        // list or the map without a date are not counted.
        return host.server.log.stream().filter(c -> c.contains("server_device_id=" + sid) && c.contains("date_from")).count();
    }

    /** The device's state on the server. */
    JsonObject state(long sid) {
        // This is the live object inside the server's data, so adding a property to it changes
        // what the next request returns.
        return host.device((int) sid).getAsJsonObject("state");
    }

    /** The place the card shows: the place panel, or the place row of the older trackers' rows. */
    String place() {
        TextView loc = card.findViewById(R.id.dsi_content_loc);
        // Newer trackers have the place panel. When that view is absent, the older trackers'
        // second geo row is read instead.
        return text(loc != null ? R.id.dsi_content_loc : R.id.newds_geo2);
    }

    /** Changes the device's address on the server, as its next report would. */
    void moveOnServer(long sid, String newAddress) {
        host.change(() -> state(sid).addProperty("ADDRESS", newAddress));
    }

    String lastCall(String name) {
        // Calls are logged as path?query. reduce keeps the last match, and get() throws when the
        // call was never made, which fails the test.
        return host.server.log.stream().filter(c -> c.startsWith(name + "?")).reduce((a, b) -> b).get();
    }

    String lastStateCall() {
        return lastCall("monitoring/state");
    }

    Intent started() {
        // Each call takes the next started intent off the queue, so consecutive calls see
        // consecutive launches. It returns null when nothing new was started.
        return shadowOf(card).getNextStartedActivity();
    }

    /** A button of the card by its label. */
    View button(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so
        // looser matches are collected too.
        card.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Keeps only exact matches. With "Map", a longer text that merely contains it is dropped,
        // and get(0) throws when no exact match exists.
        found.removeIf(v -> !((TextView) v).getText().toString().equals(label));
        return found.get(0);
    }

    String text(int id) {
        return text(card, id);
    }

    static String text(android.app.Activity activity, int id) {
        // A missing id or a view that is not a TextView throws here, which fails the test at the
        // read.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void olderTrackerShowsItsStateRows() {
        // The Car uses the early layout with state rows, and the later panel layout is hidden.
        open(101);
        assertEquals(View.VISIBLE, card.findViewById(R.id.newds_early_lay).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.newds_late_lay).getVisibility());
        assertEquals("Car", card.getSupportActionBar().getTitle().toString());
        assertEquals("online", text(R.id.newds_curstate));
        assertEquals("68 dB", text(R.id.newds_gsm));
        assertEquals("9", text(R.id.newds_sat));
        assertEquals("4.05 V", text(R.id.newds_ipwr));
        assertEquals("12.6 V", text(R.id.newds_epwr));
        // Longitude comes first, then latitude, two spaces apart. These are the same 55.89 / 37.74
        // the track test finds at its end marker.
        assertEquals("37.74  55.89", text(R.id.newds_geo));
        assertEquals("Balance 250.00 RUB", text(R.id.newds_simbal));
        assertEquals("14.12.2026 06:00:00", text(R.id.nds_simbalts));
    }

    @Test
    public void microBeaconShowsItsPanels() {
        // 103 uses the panel layout: the early rows are hidden and the dsi_ panels carry the data.
        open(103);
        assertEquals(View.GONE, card.findViewById(R.id.newds_early_lay).getVisibility());
        assertEquals("861234050012345", text(R.id.dsi_content_imei));
        assertEquals("Micro beacon IMEI", text(R.id.dsi_content_imei_hint));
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
        // The two-SIM tracker's layout has no input line views at all, so findViewById returns
        // null.
        assertNull(card.findViewById(R.id.dsi_content_line1));
        // Only the end of the text is compared, latitude then longitude.
        assertTrue(text(R.id.dsi_content_coords).endsWith("56.155 37.705"));
    }

    @Test
    public void timerRefreshesTheCardEveryInterval() {
        // The interval is stored before the card opens so that its timer uses it. The wait below
        // then relies on the timer, not on a tap, to fetch the new address.
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        open(101);
        moveOnServer(101, "Moscow, Tverskaya St. 1");
        AppHost.waitFor(() -> place().equals("Moscow, Tverskaya St. 1"));
        // The refresh that brought the address was a monitoring/state call for this device.
        assertTrue(lastStateCall().contains("server_device_id=101"));
    }

    @Test
    public void datePickerShowsThatDaysStatistics() {
        open(101);
        card.findViewById(R.id.newds_dayly_datepick).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 selects December.
        picker.updateDate(2026, 11, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen day's mileage appears only after the new request is answered, so it shows
        // that the whole round trip happened.
        AppHost.waitFor(() -> text(R.id.newds_mileage).equals("17.26 km"));
        assertEquals("62 km/h", text(R.id.newds_maxsp));
        assertEquals("14.12.2026", text(R.id.newds_dayly_datepick));
        // The day is asked as a whole, from midnight to 23:59:59, in the profile zone's offset.
        assertTrue(lastStateCall().contains("date_from=2026-12-14T00:00:00+03:00"));
        assertTrue(lastStateCall().contains("date_to=2026-12-14T23:59:59+03:00"));
        // a day before today has a next day
        assertEquals(!host.isToday("14.12.2026", "dd.MM.yyyy"), card.findViewById(R.id.newds_dayly_nextdate).isEnabled());
    }

    @Test
    public void previousAndNextDayAskForThoseDays() {
        open(103);
        // The card opens on today, and the parsed label is the reference for the previous-day and
        // next-day requests.
        LocalDate today = LocalDate.parse(text(R.id.newds_dayly_datepick), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(host.isToday(text(R.id.newds_dayly_datepick), "dd.MM.yyyy"));
        assertFalse(card.findViewById(R.id.newds_dayly_nextdate).isEnabled());
        // Moving the device before each tap lets the wait tell a fresh answer from the old one.
        moveOnServer(103, "Moscow, Arbat St. 2");
        card.findViewById(R.id.newds_dayly_prevdate).performClick();
        AppHost.waitFor(() -> place().equals("Moscow, Arbat St. 2"));
        // LocalDate.toString gives yyyy-MM-dd, which is the form the request uses.
        assertTrue(lastStateCall().contains("date_from=" + today.minusDays(1) + "T00:00:00+03:00"));
        assertEquals("Daily statistics", text(R.id.newds_daily));

        moveOnServer(103, "Moscow, Arbat St. 3");
        card.findViewById(R.id.newds_dayly_nextdate).performClick();
        AppHost.waitFor(() -> place().equals("Moscow, Arbat St. 3"));
        assertTrue(lastStateCall().contains("date_from=" + today + "T00:00:00+03:00"));
        assertEquals("Daily statistics (today)", text(R.id.newds_daily));
        // Back on today, the next-day button is disabled again.
        assertFalse(card.findViewById(R.id.newds_dayly_nextdate).isEnabled());
    }

    @Test
    public void pullDownFlingRefreshes() {
        open(104);
        moveOnServer(104, "Sergiev Posad, Mira St. 5");
        View scroll = card.findViewById(R.id.newds_scroll);
        long t = SystemClock.uptimeMillis();
        // Down, a move 150 px lower, then up 300 px below the start, all within 40 ms: a fast
        // downward drag on the scroll view, which the card answers with a refresh.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 250, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 400, 0));
        AppHost.waitFor(() -> place().equals("Sergiev Posad, Mira St. 5"));
    }

    @Test
    public void tappingAnOperatorAsksForThatSimsBalance() {
        open(104);
        // Only the second SIM's balance changes, so the first SIM staying at 250 shows that the
        // request asked for sim=2 alone.
        host.change(() -> state(104).addProperty("SIM2_BALANCE", "95.40"));
        card.findViewById(R.id.dsi_content_gsmoper2).performClick();
        AppHost.waitFor(() -> text(R.id.dsi_content_gsm_sim2bal).equals("95.40"));
        assertEquals("250", text(R.id.dsi_content_gsm_sim1bal));
        assertTrue(lastCall("monitoring/sim_get_balance").contains("server_device_id=104"));
        assertTrue(lastCall("monitoring/sim_get_balance").contains("sim=2"));
    }

    @Test
    public void limitedDelegateSeesThePackageBalanceUntilTheOwnerRevokesAccess() {
        open(105);
        // The limited delegate sees the package text rather than a money balance.
        assertEquals("SMS 40, 300 MB", text(R.id.newds_simbal));
        host.change(() -> state(105).addProperty("TEXTINFOPAK", "SMS 35, 250 MB"));
        card.findViewById(R.id.newds_simbal_lay).performClick();
        AppHost.waitFor(() -> text(R.id.newds_simbal).equals("SMS 35, 250 MB"));

        // Removing demo's delegation on the server makes the next balance request refused.
        host.change(() -> host.server.list("delegations").asList().removeIf(d -> d.getAsJsonObject().get("login").getAsString().equals("demo")));
        card.findViewById(R.id.newds_simbal_lay).performClick();
        AppHost.waitFor(() -> "You have no access to this device".equals(ShadowToast.getTextOfLatestToast()));
        // A refused refresh leaves the last shown package text in place.
        assertEquals("SMS 35, 250 MB", text(R.id.newds_simbal));
    }

    @Test
    public void settingsDetailsFollowTheDeviceType() {
        open(101);
        // The Car opens details from the overflow button, while the panel-layout trackers use
        // their settings panel.
        card.findViewById(R.id.newsd_overflow).performClick();
        NewDevStatsDetails details = AppHost.next(card, NewDevStatsDetails.class);
        assertEquals("off", text(details, R.id.newsd_alwon));
        assertEquals("180", text(details, R.id.newsd_satsmt));
        assertEquals("no data", text(details, R.id.newsd_alan));
        details.onBackPressed();
        // open from a card goes Back to the list and taps the next device, so card is replaced
        // before next is called on it.
        open(103).findViewById(R.id.dsi_content_settings).performClick();
        details = AppHost.next(card, NewDevStatsDetails.class);
        assertEquals("+79001234567", text(details, R.id.newsdmphone1));
        assertEquals("internet", text(details, R.id.newsdmapn));
        // A micro beacon's details have none of the older tracker's rows.
        assertNull(details.findViewById(R.id.newsd_alwon));
        details.onBackPressed();
        open(104).findViewById(R.id.dsi_content_settings).performClick();
        details = AppHost.next(card, NewDevStatsDetails.class);
        assertEquals("Statistics details", details.getSupportActionBar().getTitle().toString());
        // The two-SIM tracker's details use their own set of views.
        assertEquals("Tracking", text(details, R.id.newsdv7_WorkingModeText));
        assertEquals("3", text(details, R.id.newsdv7_MaxSmsAttepmts));
        assertEquals("every 60 min", text(details, R.id.newsdv7_TaskInfoGprs));
    }

    @Test
    public void lineTwoAndConfigIconsOpenTheirCommands() {
        open(103);
        card.findViewById(R.id.dsi_content_line2_iv).performClick();
        Intent intent = started();
        assertEquals(NewCommandsActivity.class.getName(), intent.getComponent().getClassName());
        // The line's state picks the command: an inactive line gives turnon and an active one
        // gives turnoff.
        assertEquals("micro_line2_turnon", intent.getStringExtra("gotocom"));
        // sid and imei travel as string extras.
        assertEquals("103", intent.getStringExtra("sid"));
        assertEquals("861234050012345", intent.getStringExtra("imei"));

        card.findViewById(R.id.dsi_content_toconfig_lbl).performClick();
        intent = started();
        assertEquals(NewShortCommands.class.getName(), intent.getComponent().getClassName());
        assertEquals("micro_config", intent.getStringExtra("gotocom"));

        // Setting Line2Active on the server and reopening the card flips both the line's label and
        // its command.
        host.change(() -> state(103).getAsJsonObject("MICROMAYAKSETUP").addProperty("Line2Active", true));
        open(103);
        AppHost.waitFor(() -> text(R.id.dsi_content_line2).equals("Line 2: closed"));
        card.findViewById(R.id.dsi_content_line2_iv).performClick();
        assertEquals("micro_line2_turnoff", started().getStringExtra("gotocom"));
    }

    @Test
    public void bottomBarOpensCommandsHistoryMapAndTrack() {
        open(101);
        // Each button is found by its label and must start its screen with the device's name and
        // latitude as extras.
        String[] buttons = {"Commands", "History", "Map", "Track"};
        Class<?>[] screens = {NewShortCommands.class, HistoryActivity.class, OSMMapActivity.class, NewTrackActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            button(buttons[i]).performClick();
            Intent intent = started();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("Car", intent.getStringExtra("name"));
            assertEquals("55.89", intent.getStringExtra("lat"));
        }
        // The track row opens the track for the card's day with fortrack set, and the day goes in
        // fdate as yyyy-MM-dd.
        card.findViewById(R.id.newds_ll19).performClick();
        Intent track = started();
        assertEquals(NewTrackActivity.class.getName(), track.getComponent().getClassName());
        assertTrue(track.getBooleanExtra("fortrack", false));
        assertTrue(host.isToday(track.getStringExtra("fdate"), "yyyy-MM-dd"));
    }

    @Test
    public void deviceWithoutPositionHasNoMap() {
        open(102);
        assertEquals("offline for more than 30 days", text(R.id.newds_curstate));
        button("Map").performClick();
        // No intent is started for a device without coordinates, and a toast explains why.
        assertNull(started());
        assertEquals("The device has no valid coordinates", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authErrorLogsOut() {
        open(101);
        // Changing the account's password on the server makes the card's next request fail
        // authentication.
        host.change(() -> host.server.account("demo").addProperty("password", "changed-elsewhere"));
        card.findViewById(R.id.newds_dayly_prevdate).performClick();
        // The card finishes, starts login and clears the stored key.
        AppHost.waitFor(() -> card.isFinishing());
        assertEquals(loginActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Your session has expired. Please sign in again", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }

    @Test
    public void backAndUpReturnToTheList() {
        open(102);
        // Back starts the list explicitly and finishes the card.
        card.onBackPressed();
        assertEquals(NewSolteTixActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(card.isFinishing());
        // Up in the action bar also starts the list.
        shadowOf(card).clickMenuItem(android.R.id.home);
        assertEquals(NewSolteTixActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void serverNoticeCanBeHiddenForGood() {
        open(101);
        host.change(() -> {
            // A notice with a new id makes the next request show the dialog, and this id is what
            // the app later stores.
            host.server.state.getAsJsonObject("notification").addProperty("id", 4);
            host.server.state.getAsJsonObject("notification").addProperty("text", "Maintenance on 22.12.2026");
        });
        card.findViewById(R.id.newds_dayly_prevdate).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice dialog uses the login screen's note layout.
        assertEquals("Maintenance on 22.12.2026", ((TextView) notice.findViewById(R.id.login_noteText)).getText().toString().trim());
        ((CheckBox) notice.findViewById(R.id.login_noteHide)).setChecked(true);
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ticking hide and confirming sends notify_noshow with the notice's id and stores that id
        // in preferences.
        AppHost.waitFor(() -> host.server.log.stream().anyMatch(c -> c.startsWith("user/notify_noshow?")));
        assertTrue(lastCall("user/notify_noshow").contains("id=4"));
        assertEquals(4L, AppHost.prefs().getLong("last_notification_id", 0));
    }
}
