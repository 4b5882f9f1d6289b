package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    static final TimeZone ZONE = TimeZone.getDefault();
    AppHost host;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
        TimeZone.setDefault(ZONE);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signInOpensTheList() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        assertEquals(list.getString(R.string.newmain_activity_title), list.getSupportActionBar().getTitle());
        AppHost.waitFor(() -> host.server.log.stream().anyMatch(c -> c.startsWith("monitoring/device_type")));
    }

    @Test
    public void anotherTimeZoneIsSavedOnTheServerWhenTheUserAgrees() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        assertEquals(list.getString(R.string.tzneedtochange), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "+05:00".equals(AppHost.prefs().getString("user_tz", "")));
        assertEquals("+05:00", host.server.account("demo").get("tz").getAsString());
        assertEquals(false, AppHost.prefs().getBoolean("user_tz_changed", true));
    }

    /** The class of the next activity `from` started (screens not in the build yet are named only). */
    static String started(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void optionsMenuOpensItsScreens() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        shadowOf(list).clickMenuItem(R.id.action_newmain_add);
        assertEquals("ru.soltetix.NewAddDevice", started(list));
        shadowOf(list).clickMenuItem(R.id.action_newmain_about);
        assertEquals("ru.soltetix.newAboutActivity", started(list));
        shadowOf(list).clickMenuItem(R.id.action_contact_us);
        assertEquals("ru.soltetix.ConnectUsActivity", started(list));
        shadowOf(list).clickMenuItem(R.id.action_newmain_settings);
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals("ru.soltetix.SettingsActivity", settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("source", false));
        assertTrue(list.isFinishing());
    }

    @Test
    public void backAtTheTopAsksAndLogsOut() {
        NewSolteTixActivity list = AppHost.signInToList("demo", "demo-pass");
        list.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.advance(0);
        AppHost.next(list, loginActivity.class);
        assertEquals("", AppHost.prefs().getString("api_key", "x"));
        assertTrue(list.isFinishing());
    }
}
