/*
 * Drives the app's command screens through Robolectric as a user would. Each test signs in and
 * reaches a device through the list, or through its bubble on a tablet map. It opens the commands
 * screen or a state-card icon, taps by visible text and answers the confirmation dialog. It then
 * checks the toast and the command the in-process server recorded. `commands` does the navigation
 * and returns the started screen, `tap`/`view`/`type`/`info` find shown views by their text, and
 * `press` clicks a dialog button and compares per-device command counts to find the stored
 * command. Each test gets a fresh AppHost, and tearDown stops the state cards' timer threads
 * before stopping it.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import markers.DeviceMarker;
import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Created anew before each test and stopped after it; tests edit its data directly before
     * navigating, and through host.change once a screen is already open.
     */
    AppHost host;
    /** The timers of the state cards passed on the way. */
    final java.util.List<Thread> timers = new java.util.ArrayList<>();


    @Before
    public void setUp() throws Exception {
        // the phone's zone as the demo account's, so the list asks no time-zone question
        host = new AppHost();
    }

    /**
     * The static timerRunning flag would otherwise carry into the next test, so it is cleared
     * first; every collected timer is then interrupted and joined, and only after that is the host
     * stopped.
     */
    @After
    public void tearDown() throws InterruptedException {
        NewDeviceStatesActivity.timerRunning = false;
        for (Thread timer : timers) {
            timer.interrupt();
            // join blocks until the thread has ended, so no card timer runs on against the host
            // stopped below.
            timer.join();
        }
        host.stop();
    }

    /** The demo account's delegation from ivan of the Van (105). */
    JsonObject vanDelegation() {
        // Scans the delegations for device_id 7005 and returns the first match; tests add
        // properties to it or remove it from the list by it.
        for (JsonElement e : host.server.list("delegations")) {
            if (e.getAsJsonObject().get("device_id").getAsInt() == 7005) {
                return e.getAsJsonObject();
            }
        }
        // Failing here, rather than returning null, stops a test whose data lacks the delegation
        // at its first use.
        throw new AssertionError("no delegation of the Van");
    }

    /**
     * As a user: signs in as demo (from null), or goes back from the screen `from` to the list; then taps the device, its
     * row in the list (found by the list's search) or, on a tablet, its marker's bubble on the list's map pane (the one way
     * to a device-group such as Convoy). The list opens the device's map, or the state card of a device without a
     * position; the bubble opens the card. For an icon of the card (line 2, config) the map's State button leads on to
     * the card, and the icon is tapped once the card shows its own answer from the server; else the commands button.
     * Returns the screen started.
     */
    <T extends Activity> T commands(Activity from, String device, int icon, Class<T> screen) {
        // Read from resources, so a test's @Config qualifiers choose the path: a tablet clicks the
        // map marker, a phone searches the list and taps the row.
        boolean tablet = RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isTablet);
        // Taken before any navigation, so the later wait can tell the card's own new request from
        // earlier ones, since the count only grows during a test.
        long asked = cardRequests();
        NewSolteTixActivity list;
        // null means a fresh start with sign-in; otherwise back from the previous screen returns
        // to the list, which lets one test visit several devices in turn.
        if (from == null) {
            list = AppHost.signInToList("demo", "demo-pass");
        } else {
            from.onBackPressed();
            list = AppHost.next(from, NewSolteTixActivity.class);
        }
        // On a tablet the wait also needs markers, because the device is reached through its
        // marker there.
        AppHost.waitFor(() -> list.deviceListAdapter.getCount() > 0 && (!tablet || !ListTabletTest.markers(list, DeviceMarker.class).isEmpty()));
        if (tablet) {
            for (DeviceMarker m : ListTabletTest.markers(list, DeviceMarker.class)) {
                if (m.getTitle().equals(device)) {
                    m.showInfoWindow();
                    // The click goes to the bubble's background view, which opens the state card.
                    m.getInfoWindow().getView().findViewById(R.id.bonuspack_buble_fon).performClick();
                }
            }
        } else {
            ListTest.search(list, device);
            ListTest.tap(list, device);
        }
        // the list's onStop, once the next screen covers it
        list.dataUpdater.stopMonitor();
        // peek leaves the started intent in place; it only decides which helper follows it. A
        // device with a position opens the map, one without opens the card directly.
        from = shadowOf(list).peekNextStartedActivity().getComponent().getClassName().equals(OSMMapActivity.class.getName())
                ? MapOneTest.next(list, OSMMapActivity.class) : AppHost.next(list, NewDeviceStatesActivity.class);
        // A card icon needs the card, and from the map the card is reached by its State button.
        if (icon != 0 && from instanceof OSMMapActivity) {
            from.findViewById(R.id.map_bn_state).performClick();
            from = AppHost.next(from, NewDeviceStatesActivity.class);
        }
        // Collected so tearDown can interrupt and join the card's timer.
        if (from instanceof NewDeviceStatesActivity) {
            timers.add(((NewDeviceStatesActivity) from).timerThread);
        }
        // An icon of 0 means the commands button, found by its label text.
        if (icon == 0) {
            tap(from, str(R.string.nds_bn_commands));
        } else {
            // the card's request was made and its thread has handed the answer over
            AppHost.waitFor(() -> cardRequests() > asked
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DataUpdater.SidStatsThread));
            // Runs pending main-thread work without moving the clock on, so the answer is on the
            // card before its icon is tapped.
            AppHost.advance(0);
            from.findViewById(icon).performClick();
        }
        // Follows whichever screen of the requested class starts next from the last screen.
        return AppHost.next(from, screen);
    }

    /** The state cards' requests so far (monitoring/state for one device, with a date range). */
    long cardRequests() {
        // The count is over the whole test's log, so callers compare it with a value taken earlier
        // rather than with zero.
        return host.server.log.stream().filter(l -> l.contains("date_from=")).count();
    }

    /** The shown view with this text. */
    static View find(View root, String text) {
        // A hidden view ends the search of its whole subtree, so a label under a GONE parent is
        // never matched; tests use this to tell a shown level from a hidden one.
        if (!root.isShown()) {
            return null;
        }
        // Only a whole-text match counts, not a substring; buttons and checkboxes are TextViews
        // too, so their labels match.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        // Depth-first in child order, and the first match wins, so of two equal labels the earlier
        // one in the layout is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View view(Activity a, String text) {
        // Lets 100 ms of queued work run first, so views shown by a just-made click or reply are
        // in the tree.
        AppHost.advance(100);
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view \"" + text + "\"", v);
        return v;
    }

    static void tap(Activity a, String text) {
        View v = view(a, text);
        // A label is often a child of a clickable row, so the loop climbs to the nearest clickable
        // ancestor and stops at an AdapterView item, which is clicked through its list instead.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.isClickable()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // List rows are not clickable themselves; performItemClick calls the list's item
            // listener with the row's position, as a real tap would.
            list.performItemClick(v, list.getPositionForView(v), 0);
        }
        // Lets the click's effects run before the caller checks them.
        AppHost.advance(100);
    }

    /** The info button beside the view with this text. */
    static void info(Activity a, String text) {
        // The info button is taken as the last child of the label's row; in a row of three
        // children it is index 2.
        ViewGroup row = (ViewGroup) view(a, text).getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A screen that refused to ask leaves an older, closed dialog as the latest, and the test
        // fails here.
        assertTrue(d.isShowing());
        return d;
    }

    /** Presses the dialog's button, waits for the reply's toast and returns the command the server stored (null if none). */
    JsonObject press(int button) {
        // Both the toast count and the command counts are taken before the click, because the
        // reply and the stored command are only seen as rises above them.
        int toasts = ShadowToast.shownToastCount();
        java.util.Map<Integer, Integer> before = commandCounts();
        dialog().getButton(button).performClick();
        // The toast shows for success and for refusal alike, so it marks the reply's arrival
        // either way.
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // Returns the last entry of the first device whose count rose; on refusal nothing rose and
        // null comes back. E.g. before {105=2} and after {105=3} gives device 105's third command.
        for (java.util.Map.Entry<Integer, Integer> after : commandCounts().entrySet()) {
            // getOrDefault counts a device missing from the first snapshot as having had 0.
            if (after.getValue() > before.getOrDefault(after.getKey(), 0)) {
                JsonArray log = host.device(after.getKey()).getAsJsonArray("commands");
                return log.get(log.size() - 1).getAsJsonObject();
            }
        }
        return null;
    }

    /** How many commands each of the stand-in's devices (by server_device_id) has stored. */
    java.util.Map<Integer, Integer> commandCounts() {
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
        // Reads while holding the server object's lock, so it does not read while another thread
        // holds that lock.
        synchronized (host.server) {
            for (JsonElement d : host.server.list("devices")) {
                JsonObject o = d.getAsJsonObject();
                // A device without a commands array counts as 0, so its first command still shows
                // as a rise.
                counts.put(o.get("server_device_id").getAsInt(), o.has("commands") ? o.getAsJsonArray("commands").size() : 0);
            }
        }
        return counts;
    }

    static String str(int id) {
        // Assertions compare with the app's string resources rather than fixed text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void fixedButtonsOfType1And2AskThenSendAndShowTheReply() {
        // Set to 0 so the delegated Van gets its buttons rather than the limit hint seen in the
        // limited-devices test.
        vanDelegation().addProperty("limited", 0);
        NewShortCommands type1 = commands(null, "Van", 0, NewShortCommands.class);
        tap(type1, str(R.string.nsc_type1_cid1_name));
        String question = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // The question names the device in quotes and ends with the tapped button's label.
        assertTrue(question, question.contains("\"Van\"") && question.endsWith(str(R.string.nsc_type1_cid1_name)));
        assertEquals("17432832", press(DialogInterface.BUTTON_POSITIVE).get("command_id").getAsString());
        assertEquals(str(R.string.nc_sendsuccessshort), ShadowToast.getTextOfLatestToast());

        // Back to the list and on to the Car. Here the neutral button sends, and the toast is the
        // longer success text rather than the short one.
        NewShortCommands type2 = commands(type1, "Car", 0, NewShortCommands.class);
        tap(type2, str(R.string.nsc_type2_cid3_name));
        assertEquals("9", press(DialogInterface.BUTTON_NEUTRAL).get("command_id").getAsString());
        assertEquals(str(R.string.nc_sendsuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void microConfigIsFilledFromTheRowsSentWholeAndABadIntervalIsRefused() {
        // Written before sign-in, so the client's first answer already carries these values and
        // the config screen fills its fields from them.
        JsonObject state = host.device(103).getAsJsonObject("state");
        for (String[] kv : new String[][]{{"ALARMDATE_12", "08:30"}, {"ALARMDATE_22", "20:00"}, {"INTERVAL_1", "30 min"},
                {"INTERVAL_2", "2 h"}, {"WORKINGMODE_1", "G1 S1"}, {"WORKINGMODE_2", "F"}}) {
            state.addProperty(kv[0], kv[1]);
        }
        state.getAsJsonObject("MICROMAYAKSETUP").addProperty("TimeZone", "GMT+03:00");
        state.getAsJsonObject("MICROMAYAKSETUP").addProperty("Line1Mode_raw", 5);
        // Reached through the card's config icon, not the commands button.
        NewShortCommands screen = commands(null, "Beacon", R.id.dsi_content_toconfig, NewShortCommands.class);
        EditText t1int = screen.findViewById(R.id.nc_custom_micro_config_t1int);
        // "30 min" splits into the number 30 and the minutes radio; "2 h" checks the hours radio
        // of interval 2.
        assertEquals("30", t1int.getText().toString());
        assertTrue(((RadioButton) screen.findViewById(R.id.nc_custom_micro_config_t1intm)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.nc_custom_micro_config_t2inth)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.nc_custom_micro_config_t1m4)).isChecked());
        assertEquals("20:00", ((TextView) screen.findViewById(R.id.nc_custom_micro_config_t2dtpicktime)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) screen.findViewById(R.id.nc_custom_micro_config_server)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.nc_custom_micro_config_smsm3)).isChecked());

        // 5 is refused before any dialog: the toast starts with the interval-range text, and the
        // latest dialog is still the one seen before the tap.
        t1int.setText("5");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap(screen, str(R.string.nc_send));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.nc_custom2_intout)));
        assertSame(before, ShadowDialog.getLatestDialog());

        // 45 passes, and the command carries the whole configuration, not only the edited field.
        // That includes interval 2's type H, the working mode and the time zone from the state,
        // and the event flags and line mode from the rows.
        t1int.setText("45");
        tap(screen, str(R.string.nc_send));
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("33357824", sent.get("command_id").getAsString());
        assertEquals("45", sent.get("ALARM_INTERVAL1").getAsString());
        assertEquals("H", sent.get("ALARM_INTERVAL_TYPE2").getAsString());
        assertEquals("G1 S1", sent.get("WORKINGMODE_1").getAsString());
        assertTrue(sent.get("ALARMDATE_TIME1").getAsString().endsWith(" 08:30"));
        assertEquals("GMT+03:00", sent.get("TIMEZONE").getAsString());
        assertEquals("1 2 3 5", sent.get("EVENT_FLAGS").getAsString());
        assertEquals("5", sent.get("LINE_MODE").getAsString());
        assertEquals("+79001234567", sent.get("PHONE1").getAsString());
        assertFalse(sent.has("PHONE2"));
    }

    /**
     * Finds the row by its label and fills its compar_et field, so label and field must share a
     * parent.
     */
    static void type(Activity a, String label, String text) {
        ViewGroup row = (ViewGroup) view(a, label).getParent();
        ((EditText) row.findViewById(R.id.compar_et)).setText(text);
    }

    @Test
    public void omegaTreeDrillsDownGoesBackUpAndSendsAOneParameterCommand() {
        NewShortCommands screen = commands(null, "Truck", 0, NewShortCommands.class);
        // Settings opens a level of the tree, and its name shows in the tree's title view.
        tap(screen, "Settings");
        assertEquals("Settings", ((TextView) screen.findViewById(R.id.nsc_tr_comname)).getText().toString());
        tap(screen, "Admin phone");
        // Seven digits are refused on the spot with the wrong-phone toast and no dialog; eleven
        // digits pass, and the stored phone gains a leading plus.
        type(screen, "Phone number, 11 digits", "7900123");
        tap(screen, "Send");
        assertEquals(str(R.string.fl_wrongphone), ShadowToast.getTextOfLatestToast());
        type(screen, "Phone number, 11 digits", "79001234567");
        tap(screen, "Send");
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("201", sent.get("command_id").getAsString());
        assertEquals("+79001234567", sent.get("phone").getAsString());

        // Back from a command returns to its parent level, where Time zone is listed; a second
        // back returns to the top.
        screen.onBackPressed();
        view(screen, "Time zone");
        screen.onBackPressed();
        tap(screen, "Location");
        tap(screen, "Request location");
        sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("17235968", sent.get("command_id").getAsString());
        // A command with no parameters sends no custom field.
        assertFalse(sent.has("custom"));
    }

    @Test
    public void severalParametersSendEachTypeByItsRule() {
        NewShortCommands screen = commands(null, "Truck", 0, NewShortCommands.class);
        tap(screen, "Settings");
        tap(screen, "Notification channels");
        // LBS is shown but disabled, and its hint line is shown too.
        assertFalse(view(screen, "LBS").isEnabled());
        view(screen, "Finds the location more precisely but uses more battery");
        // After SMS is tapped, E-mail is checked and can no longer be changed.
        tap(screen, "SMS");
        assertTrue(((CheckBox) view(screen, "E-mail")).isChecked());
        assertFalse(view(screen, "E-mail").isEnabled());
        type(screen, "E-mail or phone for notifications", "not an address");
        tap(screen, "Send");
        assertEquals(str(R.string.profile_wrong_email), ShadowToast.getTextOfLatestToast());
        type(screen, "E-mail or phone for notifications", "me@example.com");
        tap(screen, "Send");
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("204", sent.get("command_id").getAsString());
        // Boxes go as 1 or 0 and the address as typed, so "1 0 1 1" is LBS on, GPS off, SMS on and
        // E-mail on.
        assertEquals("0", sent.get("custom").getAsString());
        assertEquals("1 0 1 1 me@example.com", sent.get("lbs").getAsString() + " " + sent.get("gps").getAsString() + " "
                + sent.get("sms").getAsString() + " " + sent.get("email").getAsString() + " " + sent.get("addr").getAsString());

        screen.onBackPressed();
        tap(screen, "Operating mode");
        tap(screen, "Normal");
        ((android.widget.SeekBar) screen.findViewById(R.id.compar_seek)).setProgress(10);
        view(screen, "6" + str(R.string.hours));
        // Tapping an option enables its field; wake keeps its default 12:00, and 99 for sleep is
        // sent as 60 rather than refused.
        tap(screen, "Daily wake-up at");
        tap(screen, "Sleep after idle, min");
        type(screen, "Sleep after idle, min", "99");
        tap(screen, "Send");
        sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", sent.get("mode_normal").getAsString());
        assertFalse(sent.has("mode_eco"));
        assertEquals("360M", sent.get("period").getAsString());
        assertEquals("12:00", sent.get("wake").getAsString());
        assertEquals("60", sent.get("sleep").getAsString());

        screen.onBackPressed();
        tap(screen, "Phones and limits");
        assertEquals("90", ((EditText) ((ViewGroup) view(screen, "Speed limit, km/h").getParent()).findViewById(R.id.compar_et)).getText().toString());
        android.widget.Spinner tz = screen.findViewById(R.id.compar_spin);
        // The spinner's selection is awaited, not asserted at once, because the zone list is
        // filled after the level opens.
        AppHost.waitFor(() -> "GMT+03:00 Moscow".equals(String.valueOf(tz.getSelectedItem())));
        type(screen, "Phone 1", "79005554433");
        // 500 goes out as 200, the phone gains a plus and the zone goes as its offset, +03.
        type(screen, "Speed limit, km/h", "500");
        type(screen, "Label", "van");
        tap(screen, "Send");
        sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+79005554433", sent.get("phone1").getAsString());
        assertEquals("200", sent.get("speed").getAsString());
        assertEquals("van", sent.get("label").getAsString());
        assertEquals("+03", sent.get("tz").getAsString());
    }

    @Test
    public void notificationSettingsSendEveryFlagAndTheLightOnesFrom84On() {
        // Version 8.4 adds the light settings, and the shown Light threshold item proves it.
        host.device(104).getAsJsonObject("state").addProperty("VERSION", "8.4");
        NewShortCommands screen = commands(null, "Truck", 0, NewShortCommands.class);
        tap(screen, "Settings");
        view(screen, "Light threshold");
        tap(screen, "Notification settings");
        // An event's SMS box stays disabled until the event itself is ticked.
        assertFalse(screen.findViewById(R.id.fcpn_accel_start_move_sms).isEnabled());
        tap(screen, "Start of movement");
        screen.findViewById(R.id.fcpn_accel_start_move_sms).performClick();
        tap(screen, "Temperature below, °C");
        ((EditText) screen.findViewById(R.id.fcpn_temp_under_et)).setText("-60");
        tap(screen, "Send");
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("777028", sent.get("command_id").getAsString());
        assertEquals("1 1 0", sent.get("accel_start_move").getAsString() + " " + sent.get("accel_start_move_sms").getAsString()
                + " " + sent.get("accel_accident").getAsString());
        assertEquals("0", sent.get("light_under").getAsString());
        assertEquals("-50", sent.get("temp_under").getAsString());
        assertFalse(sent.has("temp_above") || sent.has("radius"));

        // Turning all off clears every event box, SMS boxes included.
        tap(screen, "Turn off all notifications");
        assertFalse(((CheckBox) screen.findViewById(R.id.fcpn_accel_start_move)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.fcpn_accel_start_move_sms)).isChecked());
    }

    static void assertInfo(Activity from, String name, String text) {
        // Follows the started description screen and checks its name and text, and that its action
        // bar shows the commands screen's device name.
        CommandInfoActivity info = AppHost.next(from, CommandInfoActivity.class);
        assertEquals(name, ((TextView) info.findViewById(R.id.ci_comname)).getText().toString());
        assertEquals(text, ((TextView) info.findViewById(R.id.ci_cominfo)).getText().toString());
        assertEquals(((NewShortCommands) from).deviceName, info.getSupportActionBar().getTitle());
    }

    @Test
    public void infoButtonsOpenTheCommandsDescription() {
        NewShortCommands type2 = commands(null, "Bike", 0, NewShortCommands.class);
        info(type2, str(R.string.nsc_type2_cid4_name));
        assertInfo(type2, str(R.string.nsc_type2_cid4_name), str(R.string.nsc_type2_cid4_info));

        // Back to the list and on to the Truck, whose descriptions come with its tree of commands.
        NewShortCommands omega = commands(type2, "Truck", 0, NewShortCommands.class);
        info(omega, "Reboot");
        assertInfo(omega, "Reboot", "Restarts the device.");
        tap(omega, "Settings");
        assertEquals(View.GONE, ((ViewGroup) view(omega, "Time zone").getParent()).getChildAt(1).getVisibility());
    }

    @Test
    public void allCommandsListsTheKindsCommandsWithInfoAndSendsThem() {
        NewShortCommands screen = commands(null, "Car", 0, NewShortCommands.class);
        tap(screen, str(R.string.nsc_all_commands));
        NewCommandsActivity all = AppHost.next(screen, NewCommandsActivity.class);
        // All commands replaces the short screen, which is finishing once the list starts.
        assertTrue(screen.isFinishing());
        assertEquals(7, ((android.widget.ListView) all.findViewById(R.id.ncl_list)).getCount());
        info(all, "Request location");
        assertInfo(all, "Request location", "The device determines its location and sends it to the server.");
        info(all, "Siren: on");
        assertInfo(all, "Siren: on", "Turns the siren of the device on or off.");
        // Tapping an item asks first, and the positive button sends.
        tap(all, "Siren: on");
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10", sent.get("command_id").getAsString());
        assertEquals(str(R.string.nc_sendsuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineTwoIconsGoStraightToTheirCommand() {
        NewCommandsActivity on = commands(null, "Beacon", R.id.dsi_content_line2_iv, NewCommandsActivity.class);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("Line 2: close"));
        assertEquals("33357825", press(DialogInterface.BUTTON_POSITIVE).get("command_id").getAsString());
        // The client is already polling, so the change goes through host.change; the next visit to
        // the card sends the other id.
        host.change(() -> host.device(103).getAsJsonObject("state").getAsJsonObject("MICROMAYAKSETUP").addProperty("Line2Active", true));
        commands(on, "Beacon", R.id.dsi_content_line2_iv, NewCommandsActivity.class);
        assertEquals("33357826", press(DialogInterface.BUTTON_POSITIVE).get("command_id").getAsString());
    }

    @Test
    @Config(qualifiers = MapOneTest.TABLET)
    public void limitedDevicesShowTheLimitationInsteadOfCommands() {
        // the Beacon as ivan's, delegated to demo with limits: its card's line-2 icon opens all its commands (below)
        host.device(103).addProperty("owner", "ivan");
        // deepCopy gives device 7003 a separate delegation with the Van's limits; adding the Van's
        // own object would tie the two.
        JsonObject beacon = vanDelegation().deepCopy();
        beacon.addProperty("device_id", 7003);
        host.server.list("delegations").add(beacon);
        // Convoy, a device-group, is reached only by its bubble on the map pane, hence the tablet
        // qualifiers.
        NewShortCommands group2 = commands(null, "Convoy", 0, NewShortCommands.class);
        // The command buttons' scroll view is hidden, and the group-type notice is shown instead.
        assertEquals(View.GONE, group2.findViewById(R.id.scrollView6).getVisibility());
        view(group2, str(R.string.grouptype2_limitation_com));

        NewShortCommands delegated = commands(group2, "Van", 0, NewShortCommands.class);
        assertEquals(View.GONE, delegated.findViewById(R.id.scrollView6).getVisibility());
        view(delegated, str(R.string.deleg_access_limit_hint));
        // The line-2 icon of a limited device opens all its commands, which show the same limit
        // hint.
        view(commands(delegated, "Beacon", R.id.dsi_content_line2_iv, NewCommandsActivity.class), str(R.string.deleg_access_limit_hint));
    }

    static Intent started(Activity from, String button) {
        tap(from, button);
        // getNextStartedActivity takes the intent off the queue, so successive calls each see
        // their own.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void bottomBarOpensHistoryTrackStateAndMap() {
        NewShortCommands noPosition = commands(null, "Bike", 0, NewShortCommands.class);
        // the list told of the Bike's missing position too
        ShadowToast.reset();
        tap(noPosition, "Map");
        // For a device without a position, Map only shows a toast and starts nothing.
        assertEquals(str(R.string.newds_badgeo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noPosition).getNextStartedActivity());
        // back goes to the list (the helper follows it there)
        NewShortCommands car = commands(noPosition, "Car", 0, NewShortCommands.class);
        Intent history = started(car, "History");
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // History gets sid and id as strings, while the map gets sid as an int.
        assertEquals("101", history.getStringExtra("sid"));
        assertEquals("7001", history.getStringExtra("id"));
        assertEquals(NewTrackActivity.class.getName(), started(car, "Track").getComponent().getClassName());
        Intent state = started(car, "State");
        assertEquals(NewDeviceStatesActivity.class.getName(), state.getComponent().getClassName());
        assertEquals("7001", state.getStringExtra("id"));
        Intent map = started(car, "Map");
        assertEquals(OSMMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(101, map.getIntExtra("sid", 0));
        // commit writes the preference at once, so the next tap starts the other map screen.
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        assertEquals(NewYMactivity.class.getName(), started(car, "Map").getComponent().getClassName());
    }

    @Test
    public void theServersRefusalShowsItsReason() {
        // The Van starts unlimited so its buttons show; each later step changes the server after
        // the screen is open, so only the server's reply can refuse.
        vanDelegation().addProperty("limited", 0);
        NewShortCommands screen = commands(null, "Van", 0, NewShortCommands.class);
        host.change(() -> vanDelegation().addProperty("limited", 1));
        tap(screen, str(R.string.nsc_type1_cid2_name));
        // No command was stored, and the toast gives the limited refusal's text.
        assertNull(press(DialogInterface.BUTTON_POSITIVE));
        assertEquals(str(R.string.ec3113), ShadowToast.getTextOfLatestToast());

        // With the delegation removed, the reply's error text changes.
        host.change(() -> host.server.list("delegations").remove(vanDelegation()));
        tap(screen, str(R.string.nsc_type1_cid2_name));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.ec2002), ShadowToast.getTextOfLatestToast());

        // With the device itself gone, a third error text is shown.
        host.change(() -> host.server.list("devices").remove(host.device(105)));
        tap(screen, str(R.string.nsc_type1_cid2_name));
        assertNull(press(DialogInterface.BUTTON_POSITIVE));
        assertEquals(str(R.string.ec1007), ShadowToast.getTextOfLatestToast());
    }
}
