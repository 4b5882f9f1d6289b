/*
 * Robolectric tests that drive the account screens reached from the devices list: profile,
 * password change, account removal, settings and contact us. They run against a server that
 * AppHost starts for each test and stops in tearDown. Most tests reach their screen through
 * fromList, which launches the app, signs in as demo and clicks a menu entry of the list. They
 * then wait with waitIdle or AppHost.waitFor until the screen's request has answered before
 * checking toasts, stored preferences and the server's account JSON. Expected values such as
 * demo's email and +03:00 zone come from the server's data file.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import app.tracker.DeviceInfo;
import ru.soltetix.gps_iot.R;
import stub.server.StandInServer;

/** Profile, password change, account removal, settings and contact us, from the devices list. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test starts a new server and rewrites the server preference, so no test
        // sees another test's server changes.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Restores the default time zone and stops the server and the app's refresh work, even
        // after a failed test.
        host.stop();
    }

    /**
     * Sets an EditText's text directly, without focus or key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in as demo and picks the list's menu entry that opens this screen. */
    static <T extends Activity> T fromList(int menuItem, Class<T> screen) {
        loginActivity login = AppHost.launch();
        AppHost.signIn(login, "demo", "demo-pass");
        // The list is built from the intent the login started, so it gets the same extras as in
        // the app.
        ActivityController<NewSolteTixActivity> list = Robolectric.buildActivity(NewSolteTixActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        shadowOf(list.get()).clickMenuItem(menuItem);
        // When the menu action finished the list, the list is taken down to destroy, as the system
        // would, before the new screen is built.
        if (list.get().isFinishing()) {
            list.pause().stop().destroy();
        }
        return AppHost.next(list.get(), screen);
    }

    /** Waits until the screen's own progress dialog (its request under way) is dismissed with the answer. */
    static void waitIdle(java.util.function.Supplier<ProgressDialog> progress) {
        // The dialog has to exist and be hidden: before a screen starts its request the field is
        // null, so the wait cannot end early.
        AppHost.waitFor(() -> progress.get() != null && !progress.get().isShowing());
    }

    /**
     * Presses OK on the most recent dialog, then runs whatever the click posted to the main
     * looper.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.advance(0);
    }

    @Test
    public void profileShowsAndCompletesTheProfile() {
        // With the phone cleared, the list shows a dialog after sign-in, and its OK opens the
        // profile.
        host.server.account("demo").addProperty("phone", "");
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        ok();
        ProfileActivity profile = AppHost.next(list, ProfileActivity.class);
        waitIdle(() -> profile.progressDialog);
        assertEquals(profile.getString(R.string.profile_login) + " demo", text(profile, R.id.profile_login));
        assertEquals("demo@example.com", text(profile, R.id.profile_email));
        Spinner tz = profile.findViewById(R.id.profile_tz);
        assertEquals("GMT+03:00 Moscow", tz.getSelectedItem());
        type(profile, R.id.profile_phone, "+79005550011");
        // Selection 6 has to stand for +05:00, as the preference and server checks below show.
        tz.setSelection(6);
        profile.findViewById(R.id.profile_save).performClick();
        waitIdle(() -> profile.progressDialog);
        assertEquals(profile.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("+79005550011", AppHost.prefs().getString("user_profile_phone", ""));
        assertEquals("+05:00", AppHost.prefs().getString("user_tz", ""));
        assertEquals("+05:00", host.server.account("demo").get("tz").getAsString());
        // Back from the profile starts the list again.
        profile.onBackPressed();
        AppHost.next(profile, NewSolteTixActivity.class);
    }

    @Test
    public void profileRefusesWhatTheServerRefuses() {
        ProfileActivity profile = fromList(R.id.action_newmain_profile, ProfileActivity.class);
        waitIdle(() -> profile.progressDialog);
        type(profile, R.id.profile_email, "no-at-sign");
        profile.findViewById(R.id.profile_save).performClick();
        // The refusal shows only after the request answers, so the wait comes before the toast
        // check.
        waitIdle(() -> profile.progressDialog);
        assertEquals(profile.getString(R.string.profile_wrong_email), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.profile_email, "demo@example.com");
        type(profile, R.id.profile_phone, "+79007654321");
        profile.findViewById(R.id.profile_save).performClick();
        waitIdle(() -> profile.progressDialog);
        // This phone is refused with the ec2108 message, and the stored phone keeps its earlier
        // value.
        assertEquals(profile.getString(R.string.ec2108), ShadowToast.getTextOfLatestToast());
        assertEquals("+79001234567", AppHost.prefs().getString("user_profile_phone", ""));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndBecomesTheStoredPassword() {
        ProfileActivity profile = fromList(R.id.action_newmain_profile, ProfileActivity.class);
        waitIdle(() -> profile.progressDialog);
        profile.findViewById(R.id.profile_changepwd).performClick();
        ChangepwdActivity change = AppHost.next(profile, ChangepwdActivity.class);
        type(change, R.id.changepwd_old, "guess");
        type(change, R.id.changepwd_new, "new-pass");
        type(change, R.id.changepwd_verify, "new-pass");
        change.findViewById(R.id.changepwd_save).performClick();
        // No wait comes before this check, so the refusal toast is already shown when the click
        // returns.
        assertEquals(change.getString(R.string.ec2001a), ShadowToast.getTextOfLatestToast());
        type(change, R.id.changepwd_old, "demo-pass");
        type(change, R.id.changepwd_verify, "new-pas");
        change.findViewById(R.id.changepwd_save).performClick();
        assertEquals(change.getString(R.string.changepwd_verify_fail), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached user/setpassword on the server.
        assertFalse(host.server.log.toString().contains("user/setpassword"));
        type(change, R.id.changepwd_verify, "new-pass");
        change.findViewById(R.id.changepwd_save).performClick();
        AppHost.waitFor(change::isFinishing);
        assertEquals("new-pass", host.server.account("demo").get("password").getAsString());
        // Handing change's result to profile by hand is what makes profile store the new password
        // in user_pwd.
        shadowOf(profile).receiveResult(new Intent(profile, ChangepwdActivity.class), shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("new-pass", AppHost.prefs().getString("user_pwd", ""));
    }

    @Test
    public void removeAccountRefusesAWrongPasswordThenRemovesAndSignsOut() {
        ProfileActivity profile = fromList(R.id.action_newmain_profile, ProfileActivity.class);
        waitIdle(() -> profile.progressDialog);
        profile.findViewById(R.id.profile_remove).performClick();
        RemoveAccountActivity remove = AppHost.next(profile, RemoveAccountActivity.class);
        type(remove, R.id.rem_acc_pwd, "wrong");
        remove.findViewById(R.id.rem_acc_remove_btn).performClick();
        waitIdle(() -> remove.progressDialog);
        // A wrong password gets the ec1006 message and leaves the account in place.
        assertEquals(remove.getString(R.string.ec1006), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.account("demo") != null);
        type(remove, R.id.rem_acc_pwd, "demo-pass");
        remove.findViewById(R.id.rem_acc_remove_btn).performClick();
        // Both conditions are needed: the account can be gone on the server before the app has
        // finished with the reply.
        AppHost.waitFor(() -> host.server.account("demo") == null && !remove.progressDialog.isShowing());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
        // Pressing OK on the notice leads back to the login screen.
        ok();
        AppHost.next(remove, loginActivity.class);
    }

    /** Signs in, opens the settings from the list, lets the test change them, and goes Back to the list. */
    interface Change {
        void on(SettingsActivity settings);
    }

    /**
     * Back from settings starts a new list, so the returned list reflects the stored choices.
     */
    static NewSolteTixActivity changeSettings(Change change) {
        SettingsActivity settings = fromList(R.id.action_newmain_settings, SettingsActivity.class);
        change.on(settings);
        settings.onBackPressed();
        return AppHost.next(settings, NewSolteTixActivity.class);
    }

    @Test
    public void settingsLanguageAndServerAreWhatTheListUses() throws Exception {
        // A second server from the same data file; when the server setting points to it, the
        // list's requests go there.
        StandInServer other = new StandInServer(Paths.get("stubs/server/trackers.json"));
        other.start(0);
        try {
            NewSolteTixActivity list = changeSettings(settings -> {
                ((Spinner) settings.findViewById(R.id.set_language)).setSelection(0);
                type(settings, R.id.set_server, other.url());
            });
            assertEquals("ru", list.getResources().getConfiguration().locale.getLanguage());
            assertEquals("Мои устройства", list.getSupportActionBar().getTitle().toString());
            assertEquals("Настройки", shadowOf(list).getOptionsMenu().findItem(R.id.action_newmain_settings).getTitle().toString());
            // The list's monitoring request reaching the second server shows it uses the new
            // address.
            AppHost.waitFor(() -> other.log.toString().contains("monitoring/state"));
        } finally {
            // Stopped in finally, so its port is freed even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void settingsMapEngineIsTheOneADeviceOpensOn() {
        // With the Yandex option checked, a tap on a device starts NewYMactivity.
        NewSolteTixActivity list = changeSettings(settings -> ((RadioButton) settings.findViewById(R.id.set_map_yandex)).setChecked(true));
        // Waits for the four devices from the data file before tapping.
        AppHost.waitFor(() -> ListTest.names(list).size() == 4);
        ListTest.tap(list, "Beacon");
        assertEquals(NewYMactivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsFirstPageMapOpensTheMapAndRefreshPeriodIsStored() {
        SettingsActivity settings = fromList(R.id.action_newmain_settings, SettingsActivity.class);
        ((Spinner) settings.findViewById(R.id.set_firstpage)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.set_upd_interval)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.set_map_hd)).setChecked(true);
        settings.onBackPressed();
        // the list finishes in onCreate when the map is the first page
        NewSolteTixActivity list = Robolectric.buildActivity(NewSolteTixActivity.class, shadowOf(settings).getNextStartedActivity()).create().get();
        assertTrue(list.isFinishing());
        assertEquals(NewYMactivityAll.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Entry 2 of the interval spinner is stored as 60.
        assertEquals(60, AppHost.prefs().getInt("upd_interval", 0));
        assertTrue(AppHost.prefs().getBoolean("map_hd_mode", false));
        assertFalse(AppHost.prefs().contains("map_cluster_toggle"));
    }

    static ConnectUsActivity contactUs() {
        ConnectUsActivity cu = fromList(R.id.action_contact_us, ConnectUsActivity.class);
        // The form's defaults come from both the device list and the profile, so both loads must
        // finish first.
        AppHost.waitFor(() -> cu.devicesLoaded && cu.profileLoaded);
        return cu;
    }

    /**
     * Clicks send and waits until the server holds a feedback entry and a showing dialog's message
     * equals cu_success. Only the first entry is returned, since each test sends one message that
     * the server accepts.
     */
    static JsonObject lastFeedback(AppHost host, ConnectUsActivity cu) {
        cu.findViewById(R.id.cu_send_btn).performClick();
        // the reply's dialog (the list below may show its own server notice meanwhile)
        AppHost.waitFor(() -> host.server.state.has("feedback") && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals(cu.getString(R.string.cu_success))));
        return host.server.list("feedback").get(0).getAsJsonObject();
    }

    @Test
    public void contactUsListsTheDevicesRepliesToTheProfileAndRefusesAnEmptyMessage() {
        ConnectUsActivity cu = contactUs();
        Spinner devices = cu.findViewById(R.id.cu_device_spinner);
        // Position 0 is the no-device entry, ahead of the server's devices.
        assertEquals(cu.getString(R.string.cu_zerodevice_entry), ((DeviceInfo) devices.getItemAtPosition(0)).name);
        assertEquals("Beacon", ((DeviceInfo) devices.getItemAtPosition(1)).name);
        assertEquals("demo@example.com", text(cu, R.id.cu_response_dir));
        // A message of spaces only counts as empty, is refused, and never reaches user/feedback.
        type(cu, R.id.cu_msg, "  ");
        cu.findViewById(R.id.cu_send_btn).performClick();
        assertEquals(cu.getString(R.string.cu_msg_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(host.server.log.toString().contains("user/feedback"));
        type(cu, R.id.cu_msg, "The car is not shown");
        // Selects Car by name rather than by position, so the order of the list does not matter.
        for (int i = 0; i < devices.getCount(); i++) {
            if (((DeviceInfo) devices.getItemAtPosition(i)).name.equals("Car")) {
                devices.setSelection(i);
            }
        }
        JsonObject sent = lastFeedback(host, cu);
        // Car's server_device_id in the server data is 101.
        assertEquals(101, sent.get("server_device_id").getAsInt());
        assertEquals("demo@example.com", sent.get("respond_to").getAsString());
        assertEquals("The car is not shown", sent.get("message").getAsString());
    }

    @Test
    public void contactUsTakesATypedReplyAndAnImeiWithoutADevice() {
        ConnectUsActivity cu = contactUs();
        type(cu, R.id.cu_msg, "Hello");
        type(cu, R.id.cu_response_dir, "not an address");
        cu.findViewById(R.id.cu_send_btn).performClick();
        // A reply address that is neither an email nor a phone is refused before sending.
        assertEquals(cu.getString(R.string.cu_dir_wrong), ShadowToast.getTextOfLatestToast());
        type(cu, R.id.cu_response_dir, "+79001110000");
        type(cu, R.id.cu_imei, "123456789012345");
        JsonObject sent = lastFeedback(host, cu);
        // With no device chosen, server_device_id is sent as 0, and the typed IMEI goes with it.
        assertEquals(0, sent.get("server_device_id").getAsInt());
        assertEquals("+79001110000", sent.get("respond_to").getAsString());
        assertEquals("123456789012345", sent.get("imei").getAsString());
    }

    @Test
    public void contactUsWithNoAddressInTheProfileStopsWaitingAndTakesAnEmailInCapitals() {
        // Each removal runs under the server's lock, so no request is answered halfway through a
        // change.
        host.change(() -> host.server.account("demo").remove("email"));
        host.change(() -> host.server.account("demo").remove("phone"));
        ConnectUsActivity cu = contactUs();
        // The screen has stopped waiting even though the profile gave no address to fill in.
        assertFalse(cu.progressDialog.isShowing());
        type(cu, R.id.cu_msg, "Hello");
        type(cu, R.id.cu_response_dir, "Me@Example.com");
        // The address is sent with its capitals as typed.
        assertEquals("Me@Example.com", lastFeedback(host, cu).get("respond_to").getAsString());
    }
}
