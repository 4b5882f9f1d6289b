package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.list("devices").add(JsonParser.parseString(
                "{\"device_id\":1,\"server_device_id\":101,\"owner\":\"demo\",\"imei\":\"123456789012345\",\"name\":\"Car\"}"));
        host.server.list("accounts").add(JsonParser.parseString(
                "{\"login\":\"ivan\",\"password\":\"ivan-pass\",\"email\":\"ivan@example.com\",\"api_key\":\"ivan0key\"}"));
        host.server.list("accounts").add(JsonParser.parseString(
                "{\"login\":\"petr\",\"password\":\"petr-pass\",\"email\":\"petr@example.com\",\"api_key\":\"petr0key\"}"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void seedSharing() {
        host.server.list("delegations").add(JsonParser.parseString("{\"id\":1,\"device_id\":1,\"login\":\"ivan\",\"by\":\"demo\",\"limited\":0}"));
        host.server.list("delegations").add(JsonParser.parseString("{\"id\":2,\"device_id\":1,\"login\":\"petr\",\"by\":\"demo\",\"limited\":1}"));
        host.server.list("friend_links").add(JsonParser.parseString("{\"id\":1,\"URL\":\"http://h/friend/a\",\"state\":1,\"server_device_id\":101,\"name\":\"Family\",\"expire_date\":\"0\",\"limited\":1}"));
        host.server.list("friend_links").add(JsonParser.parseString("{\"id\":2,\"URL\":\"http://h/friend/b\",\"state\":0,\"server_device_id\":101,\"name\":\"Old\",\"expire_date\":\"01.01.2020 10:00\",\"limited\":0}"));
    }

    static void signIn() {
        AppHost.signIn(AppHost.launch(), "demo", "demo-pass");
    }

    static void waitDone() {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The access screen of demo's device, started with the Intent the list builds. */
    static DelegateActivity openDelegates() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegateActivity.class);
        intent.putExtra("dle", "0");
        intent.putExtra("_id", 1L);
        intent.putExtra("name", "Car");
        intent.putExtra("imei", "123456789012345");
        intent.putExtra("phone", "+79001112233");
        intent.putExtra("owner", 1);
        DelegateActivity a = Robolectric.buildActivity(DelegateActivity.class, intent).setup().get();
        waitDone();
        return a;
    }

    /** The guest links of demo's device, started with the Intent the list builds. */
    static FriendLinks openLinks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendLinks.class);
        intent.putExtra("devname", "Car");
        intent.putExtra("devsid", 101L);
        FriendLinks a = Robolectric.buildActivity(FriendLinks.class, intent).setup().get();
        waitDone();
        return a;
    }

    static TextView delegateRow(DelegateActivity a, int i) {
        ListView lv = a.findViewById(R.id.deleg_dusers);
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.dui_login);
    }

    static int colorOf(TextView v) {
        Spanned s = (Spanned) v.getText();
        return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    static View linkRow(FriendLinks a, int i) {
        return ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildAt(i);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    JsonObject link(int id) {
        for (JsonElement e : host.server.list("friend_links")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // -- job 1: delegates --

    @Test
    public void delegatesListShowsFullAccessGreenAndLimitedRed() {
        seedSharing();
        signIn();
        DelegateActivity a = openDelegates();
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleg_sec2_lay).getVisibility());
        assertEquals("ivan", delegateRow(a, 0).getText().toString());
        assertEquals(Color.argb(255, 0, 136, 0), colorOf(delegateRow(a, 0)));
        assertEquals("petr", delegateRow(a, 1).getText().toString());
        assertEquals(Color.argb(255, 255, 0, 0), colorOf(delegateRow(a, 1)));
    }

    @Test
    public void addSeveralLoginsWithLimitedAccess() {
        signIn();
        DelegateActivity a = openDelegates();
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText("ivan\npetr");
        a.findViewById(R.id.deleg_rb_access_limit).performClick();
        a.findViewById(R.id.deleg_save_btn).performClick();
        AppHost.waitFor(() -> a.delegates != null && a.delegates.size() == 2);
        waitDone();
        assertEquals("petr", delegateRow(a, 1).getText().toString());
        assertEquals(Color.argb(255, 255, 0, 0), colorOf(delegateRow(a, 1)));
        assertEquals("", ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).getText().toString());
        assertEquals(2, host.server.list("delegations").size());
    }

    @Test
    public void addOneLoginWithFullAccess() {
        signIn();
        DelegateActivity a = openDelegates();
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText("ivan");
        a.findViewById(R.id.deleg_save_btn).performClick();
        AppHost.waitFor(() -> a.delegates != null && a.delegates.size() == 1);
        assertEquals(Color.argb(255, 0, 136, 0), colorOf(delegateRow(a, 0)));
        assertEquals(0, host.server.list("delegations").get(0).getAsJsonObject().get("limited").getAsInt());
    }

    @Test
    public void removeDelegateAfterConfirming() {
        seedSharing();
        signIn();
        DelegateActivity a = openDelegates();
        ListView lv = a.findViewById(R.id.deleg_dusers);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.dui_del_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        confirm();
        AppHost.waitFor(() -> a.delegates.size() == 1);
        assertEquals("petr", delegateRow(a, 0).getText().toString());
        assertEquals(1, host.server.list("delegations").size());
    }

    @Test
    public void refusedLoginsAndForeignDevicesShowTheirMessages() {
        signIn();
        DelegateActivity a = openDelegates();
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText("ivan\nnobody");
        a.findViewById(R.id.deleg_save_btn).performClick();
        AppHost.waitFor(() -> a.findViewById(R.id.deleg_save_btn).isEnabled());
        assertEquals(a.getString(R.string.ec3115) + ": nobody", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.server.list("delegations").size());

        host.server.list("devices").get(0).getAsJsonObject().addProperty("owner", "petr");
        a.findViewById(R.id.deleg_save_btn).performClick();
        AppHost.waitFor(() -> a.findViewById(R.id.deleg_save_btn).isEnabled());
        assertEquals(a.getString(R.string.ec2002), ShadowToast.getTextOfLatestToast());
    }

    // -- job 2: guest links --

    @Test
    public void friendLinksListShowsExpiredInRed() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildCount());
        TextView never = linkRow(a, 0).findViewById(R.id.fli_expire);
        TextView old = linkRow(a, 1).findViewById(R.id.fli_expire);
        assertEquals(a.getString(R.string.fli_expire0), never.getText().toString());
        assertEquals(a.getColor(R.color.text_red), old.getCurrentTextColor());
        assertFalse(never.getCurrentTextColor() == a.getColor(R.color.text_red));
    }

    @Test
    public void switchTurnsLinkOffAndOn() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        View sw = linkRow(a, 0).findViewById(R.id.fli_state);
        sw.performClick();
        AppHost.waitFor(() -> link(1).get("state").getAsInt() == 0);
        sw.performClick();
        AppHost.waitFor(() -> link(1).get("state").getAsInt() == 1);
        assertEquals(a.getString(R.string.fl_link_on_togle), ((TextView) sw).getText().toString());
    }

    @Test
    public void copyPutsTheLinkOnTheClipboard() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        linkRow(a, 0).findViewById(R.id.fli_copy).performClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://h/friend/a", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.fli_copylinktoast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteLinkAfterConfirming() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        linkRow(a, 1).findViewById(R.id.fli_del).performClick();
        confirm();
        AppHost.waitFor(() -> ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildCount() == 1);
        assertEquals(null, link(2));
    }

    @Test
    public void sendLinkByEmailAndSms() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        ((EditText) linkRow(a, 0).findViewById(R.id.fli_email)).setText("friend@example.com");
        linkRow(a, 0).findViewById(R.id.fli_sendmail).performClick();
        waitDone();
        assertEquals(a.getString(R.string.fl_emailsended) + " friend@example.com", ShadowToast.getTextOfLatestToast());
        ((EditText) linkRow(a, 0).findViewById(R.id.fli_phone)).setText("+79005556677");
        linkRow(a, 0).findViewById(R.id.fli_sendphone).performClick();
        waitDone();
        assertEquals(a.getString(R.string.fl_phonesended) + " +79005556677", ShadowToast.getTextOfLatestToast());
        assertEquals("+79005556677", host.server.list("outbox").get(1).getAsJsonObject().get("to").getAsString());
    }

    // -- job 3: add and edit a link --

    @Test
    public void addLinkFromTheMenuShowsItInTheList() {
        signIn();
        FriendLinks a = openLinks();
        shadowOf(a).clickMenuItem(R.id.fl_addlink_menu);
        AddEditFriendLink form = AppHost.next(a, AddEditFriendLink.class);
        ((EditText) form.findViewById(R.id.afl_name)).setText("Guests");
        ((EditText) form.findViewById(R.id.afl_date)).setText("31.12.2099 23:59");
        form.findViewById(R.id.afl_save).performClick();
        AppHost.waitFor(() -> form.isFinishing());
        FriendLinks list = AppHost.next(form, FriendLinks.class);
        waitDone();
        assertEquals("Guests", ((TextView) linkRow(list, 0).findViewById(R.id.fli_name)).getText().toString());
        assertEquals(1, link(1000).get("limited").getAsInt());
    }

    @Test
    public void editLinkShowsTheChangeInTheList() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        linkRow(a, 1).findViewById(R.id.fli_edit).performClick();
        AddEditFriendLink form = AppHost.next(a, AddEditFriendLink.class);
        assertEquals("01.01.2020 10:00", ((EditText) form.findViewById(R.id.afl_date)).getText().toString());
        assertFalse(((CheckBox) form.findViewById(R.id.afl_limited)).isChecked());
        ((EditText) form.findViewById(R.id.afl_date)).setText("");
        form.findViewById(R.id.afl_save).performClick();
        AppHost.waitFor(() -> form.isFinishing());
        FriendLinks list = AppHost.next(form, FriendLinks.class);
        waitDone();
        assertEquals(list.getString(R.string.fli_expire0),
                ((TextView) linkRow(list, 1).findViewById(R.id.fli_expire)).getText().toString());
    }

    // -- job 4: empty lists, bad input, session --

    @Test
    public void emptyListsShowNobodyAndNoLinks() {
        signIn();
        DelegateActivity a = openDelegates();
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleg_sec2_zero).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.deleg_sec2_lay).getVisibility());
        FriendLinks l = openLinks();
        assertEquals(0, ((ViewGroup) l.findViewById(R.id.fl_linkslay)).getChildCount());
    }

    @Test
    public void badEmailPhoneOrDateIsRefused() {
        seedSharing();
        signIn();
        FriendLinks a = openLinks();
        ((EditText) linkRow(a, 0).findViewById(R.id.fli_email)).setText("friend@");
        linkRow(a, 0).findViewById(R.id.fli_sendmail).performClick();
        assertEquals(a.getString(R.string.fl_wrongmail), ShadowToast.getTextOfLatestToast());
        ((EditText) linkRow(a, 0).findViewById(R.id.fli_phone)).setText("call me");
        linkRow(a, 0).findViewById(R.id.fli_sendphone).performClick();
        assertEquals(a.getString(R.string.fl_wrongphone), ShadowToast.getTextOfLatestToast());
        linkRow(a, 0).findViewById(R.id.fli_edit).performClick();
        AddEditFriendLink form = AppHost.next(a, AddEditFriendLink.class);
        ((EditText) form.findViewById(R.id.afl_date)).setText("31.02.2030 10:00");
        form.findViewById(R.id.afl_save).performClick();
        assertEquals(form.getString(R.string.afl_wrongdate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.server.list("outbox").size());
    }

    @Test
    public void authErrorLogsOut() {
        signIn();
        host.server.account("demo").addProperty("password", "changed");
        DelegateActivity a = openDelegates();
        AppHost.next(a, loginActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }
}
