package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.tracker.DeviceDatabase;
import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The device's row in newdevstats as DataUpdater writes it from monitoring/state, plus the server's device. */
    void device(int sid, int type, String version, int groupType, int delegateLimited, String... extra) {
        ContentValues v = new ContentValues();
        v.put("_id", sid + 1000);
        v.put("sid", sid);
        v.put("type", type);
        v.put("name", "Car " + sid);
        v.put("imei", "86000000000" + sid);
        v.put("lat", "55.75");
        v.put("lng", "37.61");
        v.put("version", version);
        v.put("group_type", groupType);
        v.put("device_delegate_limited", delegateLimited);
        v.put("device_limit_edit", "0");
        for (int i = 0; i < extra.length; i += 2) {
            v.put(extra[i], extra[i + 1]);
        }
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        db.database.insert("newdevstats", null, v);
        db.close();
        host.server.list("devices").add(JsonParser.parseString("{\"server_device_id\":" + sid + ",\"owner\":\"demo\"}"));
    }

    /** The screen opened with the extras its callers put (the state screen's command button, its line-2 and config icons). */
    static <T extends Activity> T open(Class<T> screen, int sid, String gotocom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("name", "Car " + sid);
        intent.putExtra("sid", String.valueOf(sid));
        intent.putExtra("id", String.valueOf(sid + 1000));
        intent.putExtra("lat", "55.75");
        intent.putExtra("lng", "37.61");
        intent.putExtra("imei", "86000000000" + sid);
        if (gotocom != null) {
            intent.putExtra("gotocom", gotocom);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The shown view with this text. */
    static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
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
        AppHost.advance(100);
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view \"" + text + "\"", v);
        return v;
    }

    static void tap(Activity a, String text) {
        View v = view(a, text);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.isClickable()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        }
        AppHost.advance(100);
    }

    /** The info button beside the view with this text. */
    static void info(Activity a, String text) {
        ViewGroup row = (ViewGroup) view(a, text).getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Presses the dialog's button, waits for the reply's toast and returns the command the server stored (null if none). */
    JsonObject press(int button) {
        int toasts = ShadowToast.shownToastCount();
        dialog().getButton(button).performClick();
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        JsonObject last = null;
        for (JsonElement d : host.server.list("devices")) {
            if (d.getAsJsonObject().has("commands")) {
                for (JsonElement c : d.getAsJsonObject().getAsJsonArray("commands")) {
                    last = c.getAsJsonObject();
                }
            }
        }
        return last;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void fixedButtonsOfType1And2AskThenSendAndShowTheReply() {
        device(21, 12, "", 0, 0);
        NewShortCommands type1 = open(NewShortCommands.class, 21, null);
        tap(type1, str(R.string.nsc_type1_cid1_name));
        String question = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(question, question.contains("Car 21") && question.endsWith(str(R.string.nsc_type1_cid1_name)));
        assertEquals("17432832", press(DialogInterface.BUTTON_POSITIVE).get("command_id").getAsString());
        assertEquals(str(R.string.nc_sendsuccessshort), ShadowToast.getTextOfLatestToast());

        device(22, 5, "", 0, 0);
        NewShortCommands type2 = open(NewShortCommands.class, 22, null);
        tap(type2, str(R.string.nsc_type2_cid3_name));
        assertEquals("9", press(DialogInterface.BUTTON_NEUTRAL).get("command_id").getAsString());
        assertEquals(str(R.string.nc_sendsuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void microConfigIsFilledFromTheRowsSentWholeAndABadIntervalIsRefused() {
        device(31, 13, "", 0, 0, "alarmdate_12", "08:30", "alarmdate_22", "20:00", "interval_1", "30 min",
                "interval_2", "2 h", "workingmode_1", "G1 S1", "workingmode_2", "F");
        ContentValues m = new ContentValues();
        m.put("sid", 31);
        for (String[] kv : new String[][]{{"Mserveraddrprimary", "gps.example.com"}, {"Mserverport", "5055"}, {"Mapn", "internet"},
                {"Mphonenum1", "+79001112233"}, {"Mphonenum2", ""}, {"Musersmspwd", "1234"}, {"Mtimezone", "GMT+03:00"}}) {
            m.put(kv[0], kv[1]);
        }
        m.put("Mline1mode_raw", 5);
        m.put("Mstartmove_raw", 1);
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        db.database.insert("newdevMicrostats", null, m);
        db.close();

        NewShortCommands screen = open(NewShortCommands.class, 31, "micro_config");
        EditText t1int = screen.findViewById(R.id.nc_custom_micro_config_t1int);
        assertEquals("30", t1int.getText().toString());
        assertTrue(((RadioButton) screen.findViewById(R.id.nc_custom_micro_config_t1intm)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.nc_custom_micro_config_t2inth)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.nc_custom_micro_config_t1m4)).isChecked());
        assertEquals("20:00", ((TextView) screen.findViewById(R.id.nc_custom_micro_config_t2dtpicktime)).getText().toString());
        assertEquals("gps.example.com", ((EditText) screen.findViewById(R.id.nc_custom_micro_config_server)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.nc_custom_micro_config_smsm3)).isChecked());

        t1int.setText("5");
        tap(screen, str(R.string.nc_send));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.nc_custom2_intout)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        t1int.setText("45");
        tap(screen, str(R.string.nc_send));
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("33357824", sent.get("command_id").getAsString());
        assertEquals("45", sent.get("ALARM_INTERVAL1").getAsString());
        assertEquals("H", sent.get("ALARM_INTERVAL_TYPE2").getAsString());
        assertEquals("G1 S1", sent.get("WORKINGMODE_1").getAsString());
        assertTrue(sent.get("ALARMDATE_TIME1").getAsString().endsWith(" 08:30"));
        assertEquals("GMT+03:00", sent.get("TIMEZONE").getAsString());
        assertEquals("3", sent.get("EVENT_FLAGS").getAsString());
        assertEquals("5", sent.get("LINE_MODE").getAsString());
        assertEquals("+79001112233", sent.get("PHONE1").getAsString());
        assertFalse(sent.has("PHONE2"));
    }

    static void type(Activity a, String label, String text) {
        ViewGroup row = (ViewGroup) view(a, label).getParent();
        ((EditText) row.findViewById(R.id.compar_et)).setText(text);
    }

    @Test
    public void omegaTreeDrillsDownGoesBackUpAndSendsAOneParameterCommand() {
        device(41, 14, "8.2", 0, 0);
        NewShortCommands screen = open(NewShortCommands.class, 41, null);
        tap(screen, "Settings");
        assertEquals("Settings", ((TextView) screen.findViewById(R.id.nsc_tr_comname)).getText().toString());
        tap(screen, "Admin phone");
        type(screen, "Phone number, 11 digits", "7900123");
        tap(screen, "Send");
        assertEquals(str(R.string.fl_wrongphone), ShadowToast.getTextOfLatestToast());
        type(screen, "Phone number, 11 digits", "79001234567");
        tap(screen, "Send");
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("201", sent.get("command_id").getAsString());
        assertEquals("+79001234567", sent.get("phone").getAsString());

        screen.onBackPressed();
        view(screen, "Time zone");
        screen.onBackPressed();
        tap(screen, "Location");
        tap(screen, "Request location");
        sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("17235968", sent.get("command_id").getAsString());
        assertFalse(sent.has("custom"));
    }

    @Test
    public void severalParametersSendEachTypeByItsRule() {
        device(42, 14, "8.2", 0, 0);
        NewShortCommands screen = open(NewShortCommands.class, 42, null);
        tap(screen, "Settings");
        tap(screen, "Notification channels");
        assertFalse(view(screen, "LBS").isEnabled());
        view(screen, "Finds the location more precisely but uses more battery");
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
        assertEquals("0", sent.get("custom").getAsString());
        assertEquals("1 0 1 1 me@example.com", sent.get("lbs").getAsString() + " " + sent.get("gps").getAsString() + " "
                + sent.get("sms").getAsString() + " " + sent.get("email").getAsString() + " " + sent.get("addr").getAsString());

        screen.onBackPressed();
        tap(screen, "Operating mode");
        tap(screen, "Normal");
        ((android.widget.SeekBar) screen.findViewById(R.id.compar_seek)).setProgress(10);
        view(screen, "6" + str(R.string.hours));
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
        AppHost.waitFor(() -> "GMT+03:00 Moscow".equals(String.valueOf(tz.getSelectedItem())));
        type(screen, "Phone 1", "79005554433");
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
        device(43, 17, "8.4", 0, 0);
        NewShortCommands screen = open(NewShortCommands.class, 43, null);
        tap(screen, "Settings");
        view(screen, "Light threshold");
        tap(screen, "Notification settings");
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

        tap(screen, "Turn off all notifications");
        assertFalse(((CheckBox) screen.findViewById(R.id.fcpn_accel_start_move)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.fcpn_accel_start_move_sms)).isChecked());
    }

    static void assertInfo(Activity from, String name, String text) {
        CommandInfoActivity info = AppHost.next(from, CommandInfoActivity.class);
        assertEquals(name, ((TextView) info.findViewById(R.id.ci_comname)).getText().toString());
        assertEquals(text, ((TextView) info.findViewById(R.id.ci_cominfo)).getText().toString());
        assertEquals(((NewShortCommands) from).deviceName, info.getSupportActionBar().getTitle());
    }

    @Test
    public void infoButtonsOpenTheCommandsDescription() {
        device(51, 3, "", 0, 0);
        NewShortCommands type2 = open(NewShortCommands.class, 51, null);
        info(type2, str(R.string.nsc_type2_cid4_name));
        assertInfo(type2, str(R.string.nsc_type2_cid4_name), str(R.string.nsc_type2_cid4_info));

        device(52, 21, "8.2", 0, 0);
        NewShortCommands omega = open(NewShortCommands.class, 52, null);
        info(omega, "Reboot");
        assertInfo(omega, "Reboot", "Restarts the device.");
        tap(omega, "Settings");
        assertEquals(View.GONE, ((ViewGroup) view(omega, "Time zone").getParent()).getChildAt(1).getVisibility());
    }

    @Test
    public void allCommandsListsTheKindsCommandsWithInfoAndSendsThem() {
        device(61, 5, "", 0, 0);
        NewShortCommands screen = open(NewShortCommands.class, 61, null);
        tap(screen, str(R.string.nsc_all_commands));
        NewCommandsActivity all = AppHost.next(screen, NewCommandsActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(7, ((android.widget.ListView) all.findViewById(R.id.ncl_list)).getCount());
        info(all, "Request location");
        assertInfo(all, "Request location", "The device determines its location and sends it to the server.");
        tap(all, "Siren: on");
        JsonObject sent = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10", sent.get("command_id").getAsString());
        assertEquals(str(R.string.nc_sendsuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineTwoIconsGoStraightToTheirCommand() {
        device(62, 20, "", 0, 0);
        open(NewCommandsActivity.class, 62, "micro_line2_turnon");
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("Line 2: close"));
        assertEquals("33357825", press(DialogInterface.BUTTON_POSITIVE).get("command_id").getAsString());
        open(NewCommandsActivity.class, 62, "micro_line2_turnoff");
        assertEquals("33357826", press(DialogInterface.BUTTON_POSITIVE).get("command_id").getAsString());
    }

    @Test
    public void limitedDevicesShowTheLimitationInsteadOfCommands() {
        device(71, 5, "", 2, 0);
        NewShortCommands group2 = open(NewShortCommands.class, 71, null);
        assertEquals(View.GONE, group2.findViewById(R.id.scrollView6).getVisibility());
        view(group2, str(R.string.grouptype2_limitation_com));

        device(72, 14, "8.2", 0, 1);
        NewShortCommands delegated = open(NewShortCommands.class, 72, null);
        assertEquals(View.GONE, delegated.findViewById(R.id.scrollView6).getVisibility());
        view(delegated, str(R.string.deleg_access_limit_hint));
        view(open(NewCommandsActivity.class, 72, "micro_line2_turnon"), str(R.string.deleg_access_limit_hint));
    }

    static Intent started(Activity from, String button) {
        tap(from, button);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void bottomBarOpensHistoryTrackStateAndMap() {
        device(73, 5, "", 0, 0);
        Intent history = started(open(NewShortCommands.class, 73, null), "History");
        assertEquals("ru.soltetix.HistoryActivity", history.getComponent().getClassName());
        assertEquals("73", history.getStringExtra("sid"));
        assertEquals("1073", history.getStringExtra("id"));
        assertEquals("ru.soltetix.NewTrackActivity", started(open(NewShortCommands.class, 73, null), "Track").getComponent().getClassName());
        Intent state = started(open(NewShortCommands.class, 73, null), "State");
        assertEquals("ru.soltetix.NewDeviceStatesActivity", state.getComponent().getClassName());
        assertEquals("1073", state.getStringExtra("id"));
        Intent map = started(open(NewShortCommands.class, 73, null), "Map");
        assertEquals("ru.soltetix.OSMMapActivity", map.getComponent().getClassName());
        assertEquals(73, map.getIntExtra("sid", 0));
        AppHost.prefs().edit().putString("map_source", "yandex").commit();
        assertEquals("ru.soltetix.NewYMactivity", started(open(NewShortCommands.class, 73, null), "Map").getComponent().getClassName());
        NewShortCommands screen = open(NewShortCommands.class, 73, null);
        screen.onBackPressed();
        assertEquals("ru.soltetix.NewSolteTixActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServersRefusalShowsItsReason() {
        device(81, 5, "", 0, 0);
        host.server.list("devices").get(host.server.list("devices").size() - 1).getAsJsonObject().addProperty("owner", "someone");
        NewShortCommands screen = open(NewShortCommands.class, 81, null);
        tap(screen, str(R.string.nsc_type2_cid1_name));
        assertNull(press(DialogInterface.BUTTON_POSITIVE));
        assertEquals(str(R.string.ec2002), ShadowToast.getTextOfLatestToast());

        host.server.list("devices").get(0).getAsJsonObject().add("delegates", JsonParser.parseString("[{\"login\":\"demo\",\"limited\":1}]"));
        tap(screen, str(R.string.nsc_type2_cid1_name));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.ec3113), ShadowToast.getTextOfLatestToast());

        host.server.list("devices").remove(0);
        tap(screen, str(R.string.nsc_type2_cid1_name));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.ec1007), ShadowToast.getTextOfLatestToast());
    }
}
