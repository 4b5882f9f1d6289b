/*
 * Drives the main device list against the test server: loading and group navigation, search and
 * sort, opening maps and state cards, context-menu actions and deletion, and the time-zone, notice
 * and upgrade dialogs. It also covers the monthly device-type reload, the options menu, logout and
 * the monitor's refresh. open, names and tap work through the adapter's cursor, and contextMenu
 * lays out the ListView so a row can be long-pressed. has and calls read the server's lists and
 * request log, so tests can wait for a server-side effect rather than for a fixed time.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and prefs. tearDown stops the host, so state such as
        // deletions or renamed devices never reaches the next test.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in as demo and waits until the list shows the top of demo's tree. */
    static NewSolteTixActivity open() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        // Four rows is the top of demo's tree (Convoy, Fleet, Beacon, Van), so waiting for that
        // count means the first load is shown.
        AppHost.waitFor(() -> names(list).size() == 4);
        return list;
    }

    static List<String> names(NewSolteTixActivity list) {
        List<String> out = new ArrayList<>();
        Cursor c = list.deviceListAdapter.getCursor();
        // Reads the adapter's own cursor, so the names follow whatever search filter and sort are
        // active. The cursor is left on the last row.
        for (int i = 0; i < list.deviceListAdapter.getCount(); i++) {
            c.moveToPosition(i);
            out.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return out;
    }

    static ListView listView(Activity list) {
        return list.findViewById(R.id.new_devices);
    }

    static void tap(NewSolteTixActivity list, String name) {
        // The name must be among the current rows. Nested devices have to be reached by entering
        // groups or by searching first.
        int i = names(list).indexOf(name);
        listView(list).performItemClick(null, i, list.deviceListAdapter.getItemId(i));
    }

    static void search(Activity list, String text) {
        ((SearchView) list.findViewById(R.id.eSearch2)).setQuery(text, false);
    }

    /** Long-presses the row and picks the context menu's entry with this title. */
    static void contextMenu(NewSolteTixActivity list, String name, int title) {
        ListView view = listView(list);
        // A ListView with no size has no child views, so it is measured and laid out by hand. The
        // child index is counted from the first visible position.
        view.measure(1000, 2000);
        view.layout(0, 0, 1000, 2000);
        view.getChildAt(names(list).indexOf(name) - view.getFirstVisiblePosition()).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their visible text, so the title resource must equal the
            // menu's label.
            if (items.getAdapter().getItem(i).toString().equals(list.getString(title))) {
                items.performItemClick(null, i, i);
                AppHost.advance(0);
                return;
            }
        }
        // A missing entry fails loudly instead of leaving the test to assert on stale state.
        throw new AssertionError("no " + list.getString(title) + " for " + name);
    }

    static AlertDialog dialog() {
        // Only valid when the newest dialog is an appcompat AlertDialog; any other kind throws
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button before the caller asserts.
        AppHost.advance(0);
    }

    /** Whether the stand-in's list holds an entry with this value. */
    boolean has(String list, String key, int value) {
        for (com.google.gson.JsonElement e : host.server.list(list)) {
            // Compares the key as an int, so the server entries must hold a numeric value under
            // this key.
            if (e.getAsJsonObject().get(key).getAsInt() == value) {
                return true;
            }
        }
        return false;
    }

    static Intent started(Activity from) {
        // Each call takes the next intent from the queue and returns null when none is left. Tests
        // therefore read every started activity once, in order.
        return shadowOf(from).getNextStartedActivity();
    }

    static String startedClass(Activity from) {
        Intent intent = started(from);
        // Null when nothing was started, so a missing start reads as a failed equality rather than
        // a crash.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void listFillsFromTheServerWithGroupsAsGroups() {
        NewSolteTixActivity list = open();
        // Fleet sits at position 1 and is shown as a group row. Its count of 2 is its two
        // children, City and Car.
        assertEquals(Arrays.asList("Convoy", "Fleet", "Beacon", "Van"), names(list));
        assertEquals(app.ui.DeviceListAdapter.TYPE_GROUP, list.deviceListAdapter.getItemViewType(1));
        android.view.View beacon = list.deviceListAdapter.getView(2, null, listView(list));
        assertEquals("Beacon", ((TextView) beacon.findViewById(R.id.device_item_name)).getText().toString());
        assertEquals("14.12.2026 11:00:00", ((TextView) beacon.findViewById(R.id.device_item_ts)).getText().toString());
        android.view.View fleet = list.deviceListAdapter.getView(1, null, listView(list));
        assertEquals("2", ((TextView) fleet.findViewById(R.id.group_item_count)).getText().toString());
    }

    @Test
    public void aGroupIsEnteredAndLeftWithTheLevelKept() {
        NewSolteTixActivity list = open();
        tap(list, "Fleet");
        tap(list, "City");
        assertEquals(Arrays.asList("Bike"), names(list));
        // A new activity reopens at the saved level, City. Each back press climbs one level, and
        // the top stores struct_level 0.
        NewSolteTixActivity again = Robolectric.buildActivity(NewSolteTixActivity.class).setup().get();
        assertEquals("City", again.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Bike"), names(again));
        again.onBackPressed();
        assertEquals("Fleet", again.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("City", "Car"), names(again));
        again.onBackPressed();
        assertEquals(Arrays.asList("Convoy", "Fleet", "Beacon", "Van"), names(again));
        assertEquals(0, AppHost.prefs().getInt("struct_level", -1));
    }

    @Test
    public void searchFindsByNameImeiAndPhoneAndTakesAPaste() {
        NewSolteTixActivity list = open();
        // "bik" finds Bike inside Fleet/City, so search covers the whole tree without regard to
        // case. The IMEI fragment matches three devices, and the phone number matches only Van.
        search(list, "bik");
        assertEquals(Arrays.asList("Bike"), names(list));
        search(list, "8612340500");
        assertEquals(3, names(list).size());
        search(list, "+79005550105");
        assertEquals(Arrays.asList("Van"), names(list));
        ((ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Car"));
        // The paste entry puts the clipboard text into the search, narrowing the list to Car.
        list.onContextItemSelected(new RoboMenuItem(NewSolteTixActivity.pasteMenuId));
        assertEquals(Arrays.asList("Car"), names(list));
    }

    @Test
    public void theSortPopupOrdersTheList() {
        NewSolteTixActivity list = open();
        search(list, "8612340500");
        assertEquals(Arrays.asList("Truck", "Beacon", "Van"), names(list));
        list.findViewById(R.id.main_header_sortselect).performClick();
        android.view.ViewGroup popup = (android.view.ViewGroup) list.popupWindow.getContentView();
        // The second sort entry orders by name, turning Truck, Beacon, Van into Beacon, Truck,
        // Van. It stores name_lc and closes the popup.
        popup.getChildAt(1).findViewById(R.id.main_sort_item_text).performClick();
        assertEquals(Arrays.asList("Beacon", "Truck", "Van"), names(list));
        assertEquals("name_lc", AppHost.prefs().getString("main_list_sort", ""));
        assertFalse(list.popupWindow.isShowing());
    }

    @Test
    public void aDeviceOpensItsMapOrWithoutAPositionItsStates() {
        NewSolteTixActivity list = open();
        // Beacon has a position, so it opens the osmdroid map with sid 103 and its latitude. With
        // the yandex source the same tap opens NewYMactivity instead.
        tap(list, "Beacon");
        Intent map = started(list);
        assertEquals(OSMMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(103, map.getIntExtra("sid", 0));
        assertEquals("55.73", map.getStringExtra("lat"));
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        NewSolteTixActivity again = Robolectric.buildActivity(NewSolteTixActivity.class).setup().get();
        tap(again, "Beacon");
        assertEquals(NewYMactivity.class.getName(), startedClass(again));
        NewSolteTixActivity third = Robolectric.buildActivity(NewSolteTixActivity.class).setup().get();
        // Bike sits two groups deep, so it is reached by search. Lacking a position, it shows a
        // toast and opens its state card with id 7002.
        search(third, "Bike");
        tap(third, "Bike");
        assertEquals(third.getString(R.string.newds_badgeo), ShadowToast.getTextOfLatestToast());
        Intent states = started(third);
        assertEquals(NewDeviceStatesActivity.class.getName(), states.getComponent().getClassName());
        assertEquals("7002", states.getStringExtra("id"));
    }

    @Test
    public void theContextMenuOpensEditFriendLinksAndDelegate() {
        NewSolteTixActivity list = open();
        // Edit opens the device editor for a device (sid 103) and the group editor for a group.
        // Friend links get the device's name, and delegation gets the device id 7003 rather than
        // the sid.
        contextMenu(list, "Beacon", R.string.newmain_editdev);
        Intent edit = started(list);
        assertEquals(NewEditDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(103L, edit.getLongExtra("sid", 0));
        contextMenu(list, "Fleet", R.string.newmain_editdev);
        assertEquals(AddGroupActivity.class.getName(), startedClass(list));
        contextMenu(list, "Beacon", R.string.fl_title);
        Intent links = started(list);
        assertEquals(FriendLinks.class.getName(), links.getComponent().getClassName());
        assertEquals("Beacon", links.getStringExtra("devname"));
        contextMenu(list, "Beacon", R.string.newmain_delegatedev);
        Intent delegate = started(list);
        assertEquals(DelegateActivity.class.getName(), delegate.getComponent().getClassName());
        assertEquals(7003L, delegate.getLongExtra("_id", 0));
    }

    @Test
    public void devicesAndGroupsAreDeletedAndADelegatedDeviceLeft() {
        NewSolteTixActivity list = open();
        // Deleting Beacon removes device 7003 on the server. Deleting Van removes its delegation
        // 7005. Deleting Fleet calls group_remove and drops group 201; the list is checked once
        // each server change is seen.
        contextMenu(list, "Beacon", R.string.delete);
        ok(dialog());
        AppHost.waitFor(() -> !has("devices", "device_id", 7003));
        assertFalse(names(list).contains("Beacon"));
        contextMenu(list, "Van", R.string.delete);
        ok(dialog());
        AppHost.waitFor(() -> !names(list).contains("Van"));
        assertFalse(has("delegations", "device_id", 7005));
        contextMenu(list, "Fleet", R.string.delete);
        ok(dialog());
        AppHost.waitFor(() -> host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/group_remove")));
        AppHost.waitFor(() -> !has("groups", "id", 201));
        assertFalse(names(list).contains("Fleet"));
    }

    @Test
    public void anotherTimeZoneIsSavedOnTheServerWhenTheUserAgrees() {
        // A default zone that differs from the account's brings up the prompt. Agreeing stores
        // +05:00 locally and on the server and clears user_tz_changed.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        assertEquals(list.getString(R.string.tzneedtochange), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "+05:00".equals(AppHost.prefs().getString("user_tz", "")));
        assertEquals("+05:00", host.server.account("demo").get("tz").getAsString());
        assertFalse(AppHost.prefs().getBoolean("user_tz_changed", true));
    }

    @Test
    public void theServerNoticeCanBeHiddenForGood() {
        NewSolteTixActivity list = open();
        // The notice can arrive after the list has loaded, so the wait is for a dialog that holds
        // the hide checkbox.
        AppHost.waitFor(() -> dialog() != null && dialog().findViewById(R.id.login_noteHide) != null);
        AlertDialog notice = dialog();
        assertTrue(((TextView) notice.findViewById(R.id.login_noteText)).getText().toString().startsWith("Server maintenance"));
        ((CheckBox) notice.findViewById(R.id.login_noteHide)).setChecked(true);
        // With hide checked, OK sends notice id 3 to the account's notify_noshow and records 3 as
        // the last notification id.
        ok(notice);
        AppHost.waitFor(() -> host.server.account("demo").has("notify_noshow"));
        assertEquals(3, host.server.account("demo").getAsJsonArray("notify_noshow").get(0).getAsInt());
        assertEquals(3, SessionHelper.getLastNotificationId());
    }

    /** The upgrade warnings shown so far with this message. */
    static List<AlertDialog> warnings(Activity list, int text) {
        List<AlertDialog> out = new ArrayList<>();
        // Scans every dialog shown so far and skips those without a message view, so counts reveal
        // a warning shown more than once.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.findViewById(android.R.id.message) != null && message((AlertDialog) d).equals(list.getString(text))) {
                out.add((AlertDialog) d);
            }
        }
        return out;
    }

    long calls(String name) {
        // The "?" after the name limits the count to calls on exactly this path, leaving out
        // longer paths that start with the same text.
        return host.server.log.stream().filter(c -> c.startsWith(name + "?")).count();
    }

    @Test
    public void theUpgradeWarningIsShownOnceASessionAndOpensTheStore() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        host.server.state.addProperty("update_code", "1003");
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        // the poll that warns is saved all the same; the next poll warns no more
        AppHost.waitFor(() -> names(list).size() == 4);
        long polls = calls("monitoring/state");
        // Waits for two polls past the one counted, so at least one poll runs after the warning.
        // The assert then proves the warning appeared only once.
        AppHost.waitFor(() -> calls("monitoring/state") > polls + 1);
        AppHost.advance(0);
        assertEquals(1, warnings(list, R.string.login_upd_warning_b).size());
        // The negative button dismisses the optional warning and leaves the list running.
        warnings(list, R.string.login_upd_warning_b).get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(list.isFinishing());
        // a required update, in the next session
        host.change(() -> host.server.state.addProperty("update_code", "1002"));
        // Back at the top asks to log out. OK leads to login, and the new session must show the
        // required warning a.
        list.onBackPressed();
        ok(dialog());
        loginActivity login = AppHost.next(list, loginActivity.class);
        AppHost.signIn(login, "demo", "demo-pass");
        NewSolteTixActivity again = AppHost.next(login, NewSolteTixActivity.class);
        AppHost.waitFor(() -> warnings(again, R.string.login_upd_warning_a).size() == 1);
        ok(warnings(again, R.string.login_upd_warning_a).get(0));
        // Accepting the required warning opens a view intent for the store and finishes the list.
        assertEquals(Intent.ACTION_VIEW, started(again).getAction());
        assertTrue(again.isFinishing());
    }

    @Test
    public void deviceTypesAreLoadedAgainInANewMonthOnly() {
        NewSolteTixActivity list = open();
        int month = AppHost.prefs().getInt("typeloadmonth", -1);
        // The stored month is zero-based. Either the start month or the current one is accepted,
        // in case the test crosses a month boundary.
        List<Integer> months = Arrays.asList(host.begun.getMonthValue() - 1, java.time.LocalDate.now(AppHost.ZONE).getMonthValue() - 1);
        assertTrue(months.contains(month));
        // Stops the old monitor so its polls do not land in the cleared log.
        list.dataUpdater.stopMonitor();
        host.server.log.clear();
        NewSolteTixActivity same = Robolectric.buildActivity(NewSolteTixActivity.class).setup().get();
        AppHost.waitFor(() -> calls("monitoring/state") > 0);
        assertEquals("the same month", 0, calls("monitoring/device_type"));
        same.dataUpdater.stopMonitor();
        // Adding 6 modulo 12 always gives a different month: 11 becomes 5 and 3 becomes 9. This
        // forces a reload.
        AppHost.prefs().edit().putInt("typeloadmonth", (month + 6) % 12).commit();
        host.server.log.clear();
        NewSolteTixActivity again = Robolectric.buildActivity(NewSolteTixActivity.class).setup().get();
        AppHost.waitFor(() -> calls("monitoring/state") > 0);
        List<String> log = new ArrayList<>(host.server.log);
        int state = 0;
        // Finds the first state poll. The wait above ensures one exists, so the loop ends inside
        // the log.
        while (!log.get(state).startsWith("monitoring/state?")) {
            state++;
        }
        // Types must be fetched before the first poll, and the month is stored again. The local
        // table then holds type 1 with sid 101.
        assertTrue("the types before the first poll: " + log, log.subList(0, state).stream().anyMatch(c -> c.startsWith("monitoring/device_type?")));
        assertTrue(months.contains(AppHost.prefs().getInt("typeloadmonth", -1)));
        Cursor types = again.dbHelper.database.rawQuery("SELECT sid FROM newdevtypes WHERE _id=1", null);
        assertTrue(types.moveToFirst());
        assertEquals(101, types.getInt(0));
        types.close();
    }

    @Test
    public void optionsMenuOpensItsScreens() {
        NewSolteTixActivity list = open();
        shadowOf(list).clickMenuItem(R.id.action_newmain_add);
        assertEquals(NewAddDevice.class.getName(), startedClass(list));
        shadowOf(list).clickMenuItem(R.id.action_newmain_addgroup);
        assertEquals(AddGroupActivity.class.getName(), startedClass(list));
        shadowOf(list).clickMenuItem(R.id.action_newmain_about);
        assertEquals(newAboutActivity.class.getName(), startedClass(list));
        shadowOf(list).clickMenuItem(R.id.action_contact_us);
        assertEquals(ConnectUsActivity.class.getName(), startedClass(list));
        shadowOf(list).clickMenuItem(R.id.action_newmain_map);
        Intent map = started(list);
        assertEquals(NewYMactivityAll.class.getName(), map.getComponent().getClassName());
        // The map receives the tail of a parent_id filter covering groups 203 and 201.
        assertEquals("0 OR parent_id=203 OR parent_id=201)", map.getStringExtra("parent_id"));
    }

    @Test
    public void backAtTheTopAsksAndLogsOut() {
        NewSolteTixActivity list = open();
        // At the top level, back asks first. OK logs out, which empties api_key and the
        // newdevstats table.
        list.onBackPressed();
        ok(dialog());
        AppHost.next(list, loginActivity.class);
        assertEquals("", AppHost.prefs().getString("api_key", "x"));
        assertEquals(0, new app.tracker.DeviceDatabase(list).database.query("newdevstats", null, null, null, null, null, null).getCount());
    }

    @Test
    public void theMonitorRefreshesTheList() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        NewSolteTixActivity list = open();
        // With a one-second interval, the monitor's next poll brings the server-side rename into
        // the list.
        host.change(() -> host.device(103).addProperty("name", "Lighthouse"));
        AppHost.waitFor(() -> names(list).contains("Lighthouse"));
    }

    @Test
    public void anExpiredSessionLogsOut() {
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
        NewSolteTixActivity list = open();
        // Changing the key on the server invalidates the session. The next poll finishes the list
        // with the ec2001b toast and opens login.
        host.change(() -> host.server.account("demo").addProperty("api_key", "renewed"));
        AppHost.waitFor(() -> list.isFinishing());
        assertEquals(list.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        AppHost.next(list, loginActivity.class);
    }
}
