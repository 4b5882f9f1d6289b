/*
 * Robolectric tests for sharing a device: its delegates screen and its guest link screens, both
 * opened from the device's context menu on the list after signing in as demo. openFromList signs
 * in, waits for all four devices, filters to one and opens the chosen screen. openDelegates and
 * openLinks then wait for that screen's first load, and delegate waits for the reload after a
 * save. Results are checked both in the views and in host.server's lists (delegations,
 * friend_links, outbox, devices). host.change alters server data between steps, and the list field
 * keeps the signed-in list so tearDown can stop its monitor.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.gps_iot.R;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * One host per test. Its server lists are both the test's input data and the place where saved
     * changes are checked.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // list is null when a test never signed in. Otherwise its dataUpdater monitor is stopped
        // before the host itself.
        if (list != null) {
            list.dataUpdater.stopMonitor();
        }
        host.stop();
    }

    /**
     * Set by openFromList and replaced when a test signs in again, as ivan or a second time as
     * demo. tearDown stops only the list held last.
     */
    NewSolteTixActivity list;

    /** Signs in as demo, finds the device on the list and opens a screen from its context menu. */
    <T extends Activity> T openFromList(String device, int title, Class<T> screen) {
        list = AppHost.signInToList("demo", "demo-pass");
        // demo sees four devices. Waiting for the full count keeps the search from filtering a
        // list that is still loading.
        AppHost.waitFor(() -> ListTest.names(list).size() == 4);
        ListTest.search(list, device);
        AppHost.waitFor(() -> ListTest.names(list).contains(device));
        ListTest.contextMenu(list, device, title);
        return AppHost.next(list, screen);
    }

    /** The delegates screen once its list is loaded (its progress dialog dismissed with the answer). */
    DelegateActivity openDelegates(String device) {
        // Holding the screen in a local lets the waitFor lambda read its progressDialog.
        DelegateActivity a = openFromList(device, R.string.newmain_delegatedev, DelegateActivity.class);
        AppHost.waitFor(() -> !a.progressDialog.isShowing());
        return a;
    }

    FriendLinks openLinks(String device, int links) {
        return shown(openFromList(device, R.string.fl_title, FriendLinks.class), links);
    }

    /** The links screen once its list is in: the progress dialog it opened with gone and the links shown. */
    static FriendLinks shown(FriendLinks a, int links) {
        // Picks the ProgressDialog whose base context is this links screen, because the list or an
        // earlier links screen may also have shown dialogs. get() throws if this screen showed
        // none. The wait then needs that dialog closed and exactly links rows in fl_linkslay.
        android.app.Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.ProgressDialog
                && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == a).findFirst().get();
        AppHost.waitFor(() -> !loading.isShowing() && ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildCount() == links);
        return a;
    }

    /** Saves the logins with full or limited access and waits for the list loaded again. */
    static void delegate(DelegateActivity a, String logins, boolean limited) {
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText(logins);
        // The limited flag picks which radio button is clicked. false means full access.
        a.findViewById(limited ? R.id.deleg_rb_access_limit : R.id.deleg_rb_access_full).performClick();
        a.findViewById(R.id.deleg_save_btn).performClick();
        // Saving replaces progressDialog with a new one for the reload. Waiting for a different
        // instance that has closed keeps the old, already closed dialog from ending the wait
        // early.
        android.app.ProgressDialog adding = a.progressDialog;
        AppHost.waitFor(() -> a.progressDialog != adding && !a.progressDialog.isShowing());
    }

    static TextView delegateRow(DelegateActivity a, int i) {
        ListView lv = a.findViewById(R.id.deleg_dusers);
        // Builds row i straight from the adapter, so no layout pass is needed. Each call makes a
        // fresh view.
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.dui_login);
    }

    static int colorOf(TextView v) {
        Spanned s = (Spanned) v.getText();
        // Reads the first ForegroundColorSpan. It throws if the text is not Spanned or carries no
        // such span, so it only suits rows that colour the login.
        return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    static View linkRow(FriendLinks a, int i) {
        return ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildAt(i);
    }

    /**
     * Presses the positive button of the latest dialog, which must be an androidx AlertDialog
     * shown by the step just before.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The delegations of a device in the stand-in's state. */
    long delegations(int deviceId) {
        // Counts the server's delegation entries for that device_id, whatever their access level.
        return host.server.list("delegations").asList().stream()
                .filter(g -> g.getAsJsonObject().get("device_id").getAsInt() == deviceId).count();
    }

    /**
     * Linear search of friend_links by id. It returns null once the link is deleted, which
     * deleteLinkAfterConfirming relies on.
     */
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
        // Car starts with two delegates: ivan with full access in green (0, 136, 0) and newbie
        // with limited access in red (255, 0, 0).
        DelegateActivity a = openDelegates("Car");
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleg_sec2_lay).getVisibility());
        assertEquals("ivan", delegateRow(a, 0).getText().toString());
        assertEquals(Color.argb(255, 0, 136, 0), colorOf(delegateRow(a, 0)));
        assertEquals("newbie", delegateRow(a, 1).getText().toString());
        assertEquals(Color.argb(255, 255, 0, 0), colorOf(delegateRow(a, 1)));
    }

    @Test
    public void addSeveralLoginsWithLimitedAccessThenOneWithFullAccessWhoSeesTheDevice() {
        DelegateActivity a = openDelegates("Bike");
        // Logins go one per line. Both are saved as limited, shown red, and the input is cleared
        // after the save.
        delegate(a, "ivan\nnewbie", true);
        assertEquals(2, a.delegates.size());
        assertEquals("newbie", delegateRow(a, 1).getText().toString());
        assertEquals(Color.argb(255, 255, 0, 0), colorOf(delegateRow(a, 0)));
        assertEquals(Color.argb(255, 255, 0, 0), colorOf(delegateRow(a, 1)));
        assertEquals("", ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).getText().toString());
        // Saving ivan again with full access turns his row green, so a repeated login changes the
        // access level of the existing entry.
        delegate(a, "ivan", false);
        assertEquals("ivan", delegateRow(a, 0).getText().toString());
        assertEquals(Color.argb(255, 0, 136, 0), colorOf(delegateRow(a, 0)));
        // Stops the monitor of demo's list before list is replaced. ivan's list then has to
        // contain Bike, proving the delegation works for him.
        list.dataUpdater.stopMonitor();
        list = AppHost.signInToList("ivan", "ivan-pass");
        AppHost.waitFor(() -> ListTest.names(list).contains("Bike"));
    }

    @Test
    public void removeDelegateAfterConfirming() {
        DelegateActivity a = openDelegates("Car");
        ListView lv = a.findViewById(R.id.deleg_dusers);
        // Deletes the first row, ivan. The row is removed only after the confirm dialog's positive
        // button is pressed.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.dui_del_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        confirm();
        AppHost.waitFor(() -> a.delegates.size() == 1);
        assertEquals("newbie", delegateRow(a, 0).getText().toString());
        // One delegation, newbie, is left on the server for that device.
        assertEquals(1, delegations(7001));
    }

    @Test
    public void refusedLoginsAndRemovedDevicesShowTheirMessages() {
        DelegateActivity a = openDelegates("Bike");
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText("ivan\nnobody\ndemo");
        a.findViewById(R.id.deleg_save_btn).performClick();
        // The save button is enabled again once the reply has been handled.
        AppHost.waitFor(() -> a.findViewById(R.id.deleg_save_btn).isEnabled());
        // The refused logins are listed after ec3115, comma-separated in input order. None of the
        // three is stored, not even ivan.
        assertEquals(a.getString(R.string.ec3115) + ": nobody, demo", ShadowToast.getTextOfLatestToast());
        assertEquals(0, delegations(7002));

        // Deleting the device on the server between saves makes the next save answer ec2002.
        host.change(() -> host.server.list("devices").asList().removeIf(d -> d.getAsJsonObject().get("device_id").getAsInt() == 7002)); // removed meanwhile
        a.findViewById(R.id.deleg_save_btn).performClick();
        AppHost.waitFor(() -> a.findViewById(R.id.deleg_save_btn).isEnabled());
        assertEquals(a.getString(R.string.ec2002), ShadowToast.getTextOfLatestToast());
    }

    // -- job 2: guest links --

    @Test
    public void friendLinksListShowsExpiredInRed() {
        // Car has two links. Row 0 never expires and reads fli_expire0, and row 1 has expired and
        // is coloured text_red.
        FriendLinks a = openLinks("Car", 2);
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildCount());
        TextView never = linkRow(a, 0).findViewById(R.id.fli_expire);
        TextView old = linkRow(a, 1).findViewById(R.id.fli_expire);
        assertEquals(a.getString(R.string.fli_expire0), never.getText().toString());
        assertEquals(a.getColor(R.color.text_red), old.getCurrentTextColor());
        assertFalse(never.getCurrentTextColor() == a.getColor(R.color.text_red));
    }

    @Test
    public void switchTurnsLinkOffAndOn() {
        FriendLinks a = openLinks("Car", 2);
        View sw = linkRow(a, 0).findViewById(R.id.fli_state);
        sw.performClick();
        // The switch changes state on the server without a reload. polling link(1) waits for each
        // toggle to reach it: first 0, then 1.
        AppHost.waitFor(() -> link(1).get("state").getAsInt() == 0);
        sw.performClick();
        AppHost.waitFor(() -> link(1).get("state").getAsInt() == 1);
        // After turning the link back on, the switch reads fl_link_on_togle.
        assertEquals(a.getString(R.string.fl_link_on_togle), ((TextView) sw).getText().toString());
    }

    @Test
    public void copyPutsTheLinkOnTheClipboard() {
        FriendLinks a = openLinks("Car", 2);
        linkRow(a, 0).findViewById(R.id.fli_copy).performClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the full guest address, built from the server base and the link's
        // code, and a toast confirms it.
        assertEquals("http://127.0.0.1:8765/friend/4f1c2a9e0b7d", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.fli_copylinktoast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteLinkAfterConfirming() {
        FriendLinks a = openLinks("Car", 2);
        // Row 1 is the link with id 2. After confirming, one row is left and the server no longer
        // has that id.
        linkRow(a, 1).findViewById(R.id.fli_del).performClick();
        confirm();
        AppHost.waitFor(() -> ((ViewGroup) a.findViewById(R.id.fl_linkslay)).getChildCount() == 1);
        assertEquals(null, link(2));
    }

    @Test
    public void sendLinkByEmailAndSms() {
        FriendLinks a = openLinks("Car", 2);
        ((EditText) linkRow(a, 0).findViewById(R.id.fli_email)).setText("friend@example.com");
        linkRow(a, 0).findViewById(R.id.fli_sendmail).performClick();
        // The toast appends the address to fl_emailsended, so it waits for that exact text.
        AppHost.waitFor(() -> (a.getString(R.string.fl_emailsended) + " friend@example.com").equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) linkRow(a, 0).findViewById(R.id.fli_phone)).setText("+79005556677");
        linkRow(a, 0).findViewById(R.id.fli_sendphone).performClick();
        AppHost.waitFor(() -> (a.getString(R.string.fl_phonesended) + " +79005556677").equals(ShadowToast.getTextOfLatestToast()));
        // The SMS goes into the server outbox with the phone number as to.
        assertTrue(host.server.list("outbox").asList().stream().anyMatch(m -> m.getAsJsonObject().get("to").getAsString().equals("+79005556677")));
    }

    // -- job 3: add and edit a link --

    @Test
    public void addLinkFromTheMenuShowsItInTheList() {
        // Bike has no links, so the new link is the only row afterwards.
        FriendLinks a = openLinks("Bike", 0);
        shadowOf(a).clickMenuItem(R.id.fl_addlink_menu);
        AddEditFriendLink form = AppHost.next(a, AddEditFriendLink.class);
        ((EditText) form.findViewById(R.id.afl_name)).setText("Neighbours");
        ((EditText) form.findViewById(R.id.afl_date)).setText("31.12.2099 23:59");
        form.findViewById(R.id.afl_save).performClick();
        // Saving finishes the form, and a fresh links screen is started that must then load its
        // one row.
        AppHost.waitFor(() -> form.isFinishing());
        FriendLinks list = shown(AppHost.next(form, FriendLinks.class), 1);
        assertEquals("Neighbours", ((TextView) linkRow(list, 0).findViewById(R.id.fli_name)).getText().toString());
        // The new link gets id 1000 and is stored as limited, although afl_limited was never
        // touched.
        assertEquals(1, link(1000).get("limited").getAsInt());
        // Back from the form goes back to the links
        shadowOf(list).clickMenuItem(R.id.fl_addlink_menu);
        AddEditFriendLink again = AppHost.next(list, AddEditFriendLink.class);
        // Back finishes the form and also starts the links screen again.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        AppHost.next(again, FriendLinks.class);
    }

    @Test
    public void editLinkShowsTheChangeInTheList() {
        FriendLinks a = openLinks("Car", 2);
        linkRow(a, 1).findViewById(R.id.fli_edit).performClick();
        AddEditFriendLink form = AppHost.next(a, AddEditFriendLink.class);
        // The form is filled from the link: date as dd.MM.yyyy HH:mm and limited unticked.
        assertEquals("01.01.2020 10:00", ((EditText) form.findViewById(R.id.afl_date)).getText().toString());
        assertFalse(((CheckBox) form.findViewById(R.id.afl_limited)).isChecked());
        ((EditText) form.findViewById(R.id.afl_date)).setText("");
        form.findViewById(R.id.afl_save).performClick();
        AppHost.waitFor(() -> form.isFinishing());
        FriendLinks list = shown(AppHost.next(form, FriendLinks.class), 2);
        assertEquals(list.getString(R.string.fli_expire0),
                ((TextView) linkRow(list, 1).findViewById(R.id.fli_expire)).getText().toString());
    }

    // -- job 4: empty lists, bad input, session --

    @Test
    public void emptyListsShowNobodyAndNoLinks() {
        DelegateActivity a = openDelegates("Bike");
        // With no delegates, the deleg_sec2_zero placeholder shows and the list section is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleg_sec2_zero).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.deleg_sec2_lay).getVisibility());
        // openLinks signs in again as demo and replaces list.
        FriendLinks l = openLinks("Bike", 0);
        assertEquals(0, ((ViewGroup) l.findViewById(R.id.fl_linkslay)).getChildCount());
    }

    @Test
    public void badEmailPhoneOrDateIsRefused() {
        FriendLinks a = openLinks("Car", 2);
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
        // The empty outbox proves none of the three refused inputs reached the server.
        assertEquals(0, host.server.list("outbox").size());
    }

    @Test
    public void authErrorLogsOut() {
        DelegateActivity a = openDelegates("Car");
        // Changing demo's password on the server makes the next request fail its authorization.
        host.change(() -> host.server.account("demo").addProperty("password", "changed"));
        ((EditText) a.findViewById(R.id.deleg_sec3_eusers)).setText("ivan");
        a.findViewById(R.id.deleg_save_btn).performClick();
        // A failed authorization finishes the screen, opens login with ec2001b and clears the
        // saved api_key.
        AppHost.waitFor(() -> a.isFinishing());
        AppHost.next(a, loginActivity.class);
        assertEquals(a.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }
}
