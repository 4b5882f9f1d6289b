package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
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
}
