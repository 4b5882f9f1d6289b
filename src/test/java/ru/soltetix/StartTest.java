/*
 * Checks the way into the app: the launcher's login screen, and what a successful sign-in stores
 * in preferences. It also covers the two refusals, a wrong password and an account not yet
 * activated, and LoadingActivity's path after a denied location permission. A further test checks
 * that a remembered login refills the fields after logout. Each test gets a fresh AppHost in setUp
 * that tearDown stops, so server state and preferences do not carry over between tests.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Created before each test and stopped after it.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherOpensLoginAndSignInStoresTheKey() {
        loginActivity login = AppHost.launch();
        assertEquals(login.getString(R.string.login_title), login.getSupportActionBar().getTitle());
        AppHost.signIn(login, "demo", "demo-pass");
        // Sign-in stores the key together with the login, the password and the profile email under
        // these preference names.
        assertEquals("demo0key", AppHost.prefs().getString("api_key", ""));
        assertEquals("demo", AppHost.prefs().getString("user_login", ""));
        assertEquals("demo-pass", AppHost.prefs().getString("user_pwd", ""));
        assertEquals("demo@example.com", AppHost.prefs().getString("user_profile_email", ""));
    }

    @Test
    public void wrongPasswordIsRefused() {
        loginActivity login = AppHost.launch();
        AppHost.signIn(login, "demo", "wrong");
        // A refused password only shows a toast. No key is written, so api_key reads back its
        // empty default.
        assertEquals(login.getString(R.string.login_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }

    @Test
    public void accountNotActivatedSaysSo() {
        loginActivity login = AppHost.launch();
        AppHost.signIn(login, "newbie", "newbie-pass");
        // An account that is not activated is reported in a dialog rather than a toast, and
        // ListTest.message reads the dialog's text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.login_ec1010), ListTest.message(dialog));
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }

    @Test
    public void refusedPermissionIsExplainedBeforeLogin() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Feeds the denial straight into the callback, as if the user had refused the location
        // request.
        loading.onRequestPermissionsResult(100, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting the explanation must lead on to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the click queued run before the next screen is checked.
        AppHost.advance(0);
        AppHost.next(loading, loginActivity.class);
    }

    @Test
    public void rememberedSessionFillsTheFieldsAfterLogout() {
        loginActivity login = AppHost.launch();
        ((android.widget.CheckBox) login.findViewById(R.id.login_remember)).setChecked(true);
        AppHost.signIn(login, "demo", "demo-pass");
        // Clears the session as a logout would, while the remembered login stays.
        SessionHelper.clearSession();
        loginActivity again = AppHost.launch();
        // The remembered login returns in its field and the remember box stays ticked.
        assertEquals("demo", ((android.widget.EditText) again.findViewById(R.id.login_login)).getText().toString());
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.login_remember)).isChecked());
    }
}
