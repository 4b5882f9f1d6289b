/*
 * Robolectric tests that drive registration, the user agreement, password recovery and About by
 * clicking views from the login screen, then check toasts, dialogs, action bar titles, saved
 * preferences and the accounts held by host.server. Each test builds its own AppHost in setUp and
 * stops it in tearDown. openRegistration must run before fill, because only it reveals the form
 * pane. fill types every field and presses register, so one test can submit several times on the
 * same screen. Replies from the server are awaited by polling AppHost.waitFor until the screen's
 * progress dialog closes, and only then are results read.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.gps_iot.R;

/** Registration, the user agreement, password recovery and About, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Built anew before each test and stopped after it. Tests read and change host.server to shape
     * the replies and then check what was stored.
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

    /** Login screen -> Register -> the quick registration pane. */
    static loginAboutActivity openRegistration() {
        // The title check proves that register first lands on the help pane. The form stays hidden
        // until the "no" button is pressed.
        loginActivity login = AppHost.launch();
        login.findViewById(R.id.login_register).performClick();
        loginAboutActivity reg = AppHost.next(login, loginAboutActivity.class);
        assertEquals(reg.getString(R.string.bn_howtologin), reg.getSupportActionBar().getTitle());
        reg.findViewById(R.id.al_bnno).performClick();
        // Guards that fill types into a pane that is shown, not into hidden fields.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.al_nolay).getVisibility());
        return reg;
    }

    /**
     * Each call is a full submit that ends with the register click. Email and phone are fixed, so
     * only the login, the two passwords and the agreement box vary between cases.
     */
    static void fill(loginAboutActivity reg, String login, String pass1, String pass2, boolean agree) {
        AccountTest.type(reg, R.id.al_elogin, login);
        AccountTest.type(reg, R.id.al_epass1, pass1);
        AccountTest.type(reg, R.id.al_epass2, pass2);
        AccountTest.type(reg, R.id.al_email, "new@example.com");
        AccountTest.type(reg, R.id.al_ephone, "+79001112233");
        ((CheckBox) reg.findViewById(R.id.ua_uacheck)).setChecked(agree);
        reg.findViewById(R.id.al_reg_bn).performClick();
    }

    @Test
    public void registerChecksLocallyThenSendsWithItsCrc() {
        loginAboutActivity reg = openRegistration();
        fill(reg, "newuser", "secret1", "secret2", true);
        // Passwords that differ are refused with al_pnomatch before anything is sent.
        assertEquals(reg.getString(R.string.al_pnomatch), ShadowToast.getTextOfLatestToast());
        fill(reg, "new user", "secret1", "secret1", true);
        // A login containing a space is refused locally with ec2102.
        assertEquals(reg.getString(R.string.ec2102), ShadowToast.getTextOfLatestToast());
        fill(reg, "newuser", "secret1", "secret1", false);
        // With the agreement unticked, the ua_uahint hint is shown instead of a submit.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.ua_uahint).getVisibility());
        // Proves the three refusals above never reached the server: its log holds no register
        // request.
        assertFalse(host.server.log.toString().contains("user/register"));
        fill(reg, "newuser", "secret1", "secret1", true);
        // The progress dialog closing marks the reply as handled. Checking the account and prefs
        // earlier could race the request.
        AppHost.waitFor(() -> !reg.progressDialog.isShowing());
        assertEquals("secret1", host.server.account("newuser").get("password").getAsString());
        // The api_key saved on the device must equal the one the server gave the new account.
        assertEquals(host.server.account("newuser").get("api_key").getAsString(), AppHost.prefs().getString("api_key", ""));
        assertEquals("newuser", AppHost.prefs().getString("user_login", ""));
        // the login screen opens with the new account filled in; signing in leads to its (empty) devices list
        loginActivity login = AppHost.next(reg, loginActivity.class);
        assertEquals("newuser", AccountTest.text(login, R.id.login_login));
        AppHost.signIn(login, "newuser", "secret1");
        AppHost.next(login, NewSolteTixActivity.class);
    }

    @Test
    public void notActivatedOpensLoginFilledInAndOtherCodesSaySo() {
        loginAboutActivity reg = openRegistration();
        // demo is an account the other tests sign in with. Registering it again gives the ec2101
        // toast and starts no screen.
        fill(reg, "demo", "secret1", "secret1", true);
        AppHost.waitFor(() -> !reg.progressDialog.isShowing());
        assertEquals(reg.getString(R.string.ec2101), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reg).getNextStartedActivity());
        // With activation set in the server state, registering opens the login screen with both
        // fields filled and the login_ec1010 dialog. No api_key is saved, so the user is not
        // signed in.
        host.server.state.addProperty("activation", true);
        fill(reg, "fresh", "secret1", "secret1", true);
        AppHost.waitFor(() -> !reg.progressDialog.isShowing());
        loginActivity login = AppHost.next(reg, loginActivity.class);
        assertEquals("fresh", AccountTest.text(login, R.id.login_login));
        assertEquals("secret1", AccountTest.text(login, R.id.login_password));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(login.getString(R.string.login_ec1010), ListTest.message(ListTest.dialog()));
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }

    @Test
    public void agreementOpensFromRegistration() {
        loginAboutActivity reg = openRegistration();
        reg.findViewById(R.id.al_ua_link).performClick();
        newUserAgreementActivity ua = AppHost.next(reg, newUserAgreementActivity.class);
        // Moves the clock on so the agreement lines are added to ua_lay before they are read.
        AppHost.advance(100);
        LinearLayout lines = ua.findViewById(R.id.ua_lay);
        // The last row is numbered 10 but holds ua_content11, so row numbers and string names are
        // not aligned one to one.
        assertEquals("10. " + ua.getString(R.string.ua_content11), ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void recoverySendsTheMailOnceAndKnowsNoSuchUser() {
        loginActivity login = AppHost.launch();
        login.findViewById(R.id.login_recovery).performClick();
        newPassRecoveryActivity npr = AppHost.next(login, newPassRecoveryActivity.class);
        // An address no account has gives npr_nouser and leaves the screen open for another try.
        AccountTest.type(npr, R.id.npr_email, "nobody@example.com");
        npr.findViewById(R.id.npr_send).performClick();
        AppHost.waitFor(() -> !npr.progressDialog.isShowing());
        assertEquals(npr.getString(R.string.npr_nouser), ShadowToast.getTextOfLatestToast());
        AccountTest.type(npr, R.id.npr_email, "demo@example.com");
        npr.findViewById(R.id.npr_send).performClick();
        AppHost.waitFor(() -> !npr.progressDialog.isShowing());
        // A known address gives npr_ok and starts the login screen.
        assertEquals(npr.getString(R.string.npr_ok), ShadowToast.getTextOfLatestToast());
        AppHost.next(npr, loginActivity.class);
        // Sending again for the same address gives pass_recovery_ec2113, so the mail goes out only
        // once.
        npr.findViewById(R.id.npr_send).performClick();
        AppHost.waitFor(() -> !npr.progressDialog.isShowing());
        assertEquals(npr.getString(R.string.pass_recovery_ec2113), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutFromTheListShowsVersionLoginYearAndLinks() {
        newAboutActivity about = AccountTest.fromList(R.id.action_newmain_about, newAboutActivity.class);
        assertTrue(AccountTest.text(about, R.id.na_ver).endsWith(" 1.50.5"));
        assertEquals(about.getString(R.string.na_login) + " demo", AccountTest.text(about, R.id.na_curlog));
        String copyright = AccountTest.text(about, R.id.na_copyright_tv);
        // Either the year the host began or the current year is accepted, so the check still holds
        // if the year changes during the run.
        assertTrue(copyright, copyright.contains(String.valueOf(host.begun.getYear())) || copyright.contains(String.valueOf(java.time.LocalDate.now(AppHost.ZONE).getYear())));
        about.findViewById(R.id.na_ua_link).performClick();
        AppHost.next(about, newUserAgreementActivity.class);
        about.findViewById(R.id.na_yaterms_link).performClick();
        // The terms link leaves the app as an ACTION_VIEW intent rather than opening a screen of
        // its own.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://legal.yandex.ru/maps_termsofuse/", web.getDataString());
    }

    @Test
    public void aboutFromTheLoginScreenShowsNoLogin() {
        // Opened without signing in, so there is no current login to show and na_curlog is hidden.
        loginActivity login = AppHost.launch();
        login.findViewById(R.id.login_about).performClick();
        newAboutActivity about = AppHost.next(login, newAboutActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.na_curlog).getVisibility());
    }

    @Test
    public void thePaneIsKeptBetweenVisitsAndBackLeadsToTheHelpPane() {
        loginAboutActivity reg = openRegistration();
        // Back from the form pane returns to the help pane, with the title back to bn_howtologin.
        reg.onBackPressed();
        assertEquals(reg.getString(R.string.bn_howtologin), reg.getSupportActionBar().getTitle());
        reg.findViewById(R.id.al_bnyes).performClick();
        assertEquals(reg.getString(R.string.al_title_card), reg.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.al_yeslay).getVisibility());
        // The "yes" choice shows the card pane with al_regcard_img hidden.
        assertEquals(View.GONE, reg.findViewById(R.id.al_regcard_img).getVisibility());
        loginActivity login = AppHost.launch();
        login.findViewById(R.id.login_register).performClick();
        loginAboutActivity again = AppHost.next(login, loginAboutActivity.class);
        // A newly launched login screen reopens registration on the card pane, so the last pane
        // chosen persists between visits.
        assertEquals(reg.getString(R.string.al_title_card), again.getSupportActionBar().getTitle());
    }
}
