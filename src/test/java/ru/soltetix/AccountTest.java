package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.gps_iot.R;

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
        return Robolectric.buildActivity(screen, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)).setup().get();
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
}
