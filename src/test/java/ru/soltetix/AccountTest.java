package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import java.nio.file.Paths;

import app.tracker.DeviceInfo;

import ru.soltetix.gps_iot.R;
import stub.server.StandInServer;

/** Issue 13: profile, password change, account removal, settings and contact us, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in as demo and opens the screen the list's menu opens, with the list's own Intent. */
    static <T extends Activity> T fromList(Class<T> screen, Intent intent) {
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
        return open(screen, intent);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    static void waitIdle(Activity a) {
        AppHost.waitFor(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing() || !(d instanceof android.app.ProgressDialog);
        });
    }

    @Test
    public void profileShowsAndCompletesTheProfile() {
        host.server.account("demo").addProperty("phone", "");
        ProfileActivity profile = fromList(ProfileActivity.class, new Intent());
        waitIdle(profile);
        assertEquals(profile.getString(R.string.profile_login) + " demo", text(profile, R.id.profile_login));
        assertEquals("demo@example.com", text(profile, R.id.profile_email));
        Spinner tz = profile.findViewById(R.id.profile_tz);
        assertEquals("GMT+03:00 Moscow", tz.getSelectedItem());
        type(profile, R.id.profile_phone, "+79005550011");
        tz.setSelection(6);
        profile.findViewById(R.id.profile_save).performClick();
        waitIdle(profile);
        assertEquals(profile.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("+79005550011", AppHost.prefs().getString("user_profile_phone", ""));
        assertEquals("+05:00", AppHost.prefs().getString("user_tz", ""));
        assertEquals("+05:00", host.server.account("demo").get("tz").getAsString());
    }

    @Test
    public void changePasswordNeedsTheOldOneAndBecomesTheStoredPassword() {
        ProfileActivity profile = fromList(ProfileActivity.class, new Intent());
        waitIdle(profile);
        profile.findViewById(R.id.profile_changepwd).performClick();
        ChangepwdActivity change = AppHost.next(profile, ChangepwdActivity.class);
        type(change, R.id.changepwd_old, "guess");
        type(change, R.id.changepwd_new, "new-pass");
        type(change, R.id.changepwd_verify, "new-pass");
        change.findViewById(R.id.changepwd_save).performClick();
        assertEquals(change.getString(R.string.ec2001a), ShadowToast.getTextOfLatestToast());
        type(change, R.id.changepwd_old, "demo-pass");
        type(change, R.id.changepwd_verify, "new-pas");
        change.findViewById(R.id.changepwd_save).performClick();
        assertEquals(change.getString(R.string.changepwd_verify_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(host.server.log.toString().contains("user/setpassword"));
        type(change, R.id.changepwd_verify, "new-pass");
        change.findViewById(R.id.changepwd_save).performClick();
        AppHost.waitFor(change::isFinishing);
        assertEquals("new-pass", host.server.account("demo").get("password").getAsString());
        shadowOf(profile).receiveResult(new Intent(profile, ChangepwdActivity.class), shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("new-pass", AppHost.prefs().getString("user_pwd", ""));
    }

    @Test
    public void removeAccountRefusesAWrongPasswordThenRemovesAndSignsOut() {
        ProfileActivity profile = fromList(ProfileActivity.class, new Intent());
        waitIdle(profile);
        profile.findViewById(R.id.profile_remove).performClick();
        RemoveAccountActivity remove = AppHost.next(profile, RemoveAccountActivity.class);
        type(remove, R.id.rem_acc_pwd, "wrong");
        remove.findViewById(R.id.rem_acc_remove_btn).performClick();
        AppHost.waitFor(() -> !remove.progressDialog.isShowing());
        assertEquals(remove.getString(R.string.ec1006), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.account("demo") != null);
        type(remove, R.id.rem_acc_pwd, "demo-pass");
        remove.findViewById(R.id.rem_acc_remove_btn).performClick();
        AppHost.waitFor(() -> !remove.progressDialog.isShowing());
        assertNull(host.server.account("demo"));
        assertEquals("", AppHost.prefs().getString("api_key", ""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(remove::isFinishing);
        AppHost.next(remove, loginActivity.class);
    }

    static Intent settingsIntent() {
        return new Intent().putExtra("source", true).putExtra("map_cluster_toggle", false);
    }

    @Test
    public void settingsLanguageAndServerAreWhatTheNextScreensUse() throws Exception {
        StandInServer other = new StandInServer(Paths.get("stubs/server/trackers.json"));
        other.start(0);
        try {
            SettingsActivity settings = fromList(SettingsActivity.class, settingsIntent());
            ((Spinner) settings.findViewById(R.id.set_language)).setSelection(0);
            type(settings, R.id.set_server, other.url());
            settings.onBackPressed();
            ProfileActivity profile = open(ProfileActivity.class, new Intent());
            waitIdle(profile);
            assertEquals("ru", profile.getResources().getConfiguration().locale.getLanguage());
            assertTrue(other.log.toString().contains("user/profile"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void settingsWriteMapRefreshAndFirstPageAsTheScreensReadThem() {
        SettingsActivity settings = fromList(SettingsActivity.class, settingsIntent());
        ((RadioButton) settings.findViewById(R.id.set_map_yandex)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.set_upd_interval)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.set_firstpage)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.set_map_hd)).setChecked(true);
        settings.onBackPressed();
        assertEquals("yandex", AppHost.prefs().getString("map_source", ""));
        assertEquals(60, AppHost.prefs().getInt("upd_interval", 0));
        assertEquals(1, AppHost.prefs().getInt("firstpage", 0));
        assertTrue(AppHost.prefs().getBoolean("map_hd_mode", false));
        assertFalse(AppHost.prefs().contains("map_cluster_toggle"));
    }

    static ConnectUsActivity contactUs() {
        ConnectUsActivity cu = fromList(ConnectUsActivity.class, new Intent().putExtra("from_main", true));
        AppHost.waitFor(() -> cu.devicesLoaded && cu.profileLoaded);
        return cu;
    }

    static JsonObject lastFeedback(AppHost host, ConnectUsActivity cu) {
        cu.findViewById(R.id.cu_send_btn).performClick();
        AppHost.waitFor(() -> host.server.state.has("feedback") && !cu.progressDialog.isShowing());
        assertEquals(cu.getString(R.string.cu_success), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        return host.server.list("feedback").get(0).getAsJsonObject();
    }

    @Test
    public void contactUsListsTheDevicesRepliesToTheProfileAndRefusesAnEmptyMessage() {
        ConnectUsActivity cu = contactUs();
        Spinner devices = cu.findViewById(R.id.cu_device_spinner);
        assertEquals(cu.getString(R.string.cu_zerodevice_entry), ((DeviceInfo) devices.getItemAtPosition(0)).model);
        assertEquals("Beacon", ((DeviceInfo) devices.getItemAtPosition(1)).model);
        assertEquals("demo@example.com", text(cu, R.id.cu_response_dir));
        type(cu, R.id.cu_msg, "  ");
        cu.findViewById(R.id.cu_send_btn).performClick();
        assertEquals(cu.getString(R.string.cu_msg_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(host.server.log.toString().contains("user/feedback"));
        type(cu, R.id.cu_msg, "The car is not shown");
        for (int i = 0; i < devices.getCount(); i++) {
            if (((DeviceInfo) devices.getItemAtPosition(i)).model.equals("Car")) {
                devices.setSelection(i);
            }
        }
        JsonObject sent = lastFeedback(host, cu);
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
        assertEquals(cu.getString(R.string.cu_dir_wrong), ShadowToast.getTextOfLatestToast());
        type(cu, R.id.cu_response_dir, "+79001110000");
        type(cu, R.id.cu_imei, "123456789012345");
        JsonObject sent = lastFeedback(host, cu);
        assertEquals(0, sent.get("server_device_id").getAsInt());
        assertEquals("+79001110000", sent.get("respond_to").getAsString());
        assertEquals("123456789012345", sent.get("imei").getAsString());
    }
}
