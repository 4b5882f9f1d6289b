/*
 * Robolectric tests that drive the device-add form, the device-edit screen and the group form
 * through their fields, spinners and parent trees, then read back what host.server recorded. Each
 * test gets a fresh AppHost in setUp and stops it in tearDown. The static helpers open a screen
 * from the list's options menu or a row's context menu and wait through AppHost.waitFor for its
 * asynchronous loads. AppHost.next picks up the activity that was started. Dialog flows go through
 * press, which clicks a button and then drains the main looper so the queued request runs. device,
 * group and sent scan the server's lists and request log to check the result.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.tracker.DeviceDatabase;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.gps_iot.R;

/** Adding and editing devices and groups (NewAddDevice, NewEditDeviceActivity, AddGroupActivity) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * A 15-digit IMEI that the add tests can register; the first test shows that dropping its
     * first digit (14 digits) makes the form refuse it with no request sent.
     */
    static final String FREE = "356938035643833";
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Stored before any screen opens, so every activity started in the test reads this update
        // interval from the beginning.
        AppHost.prefs().edit().putInt("upd_interval", 1).commit();
    }

    @After
    public void tearDown() {
        // Stops this test's host so the next test starts against a new one.
        host.stop();
    }

    /** Opens the add form from the devices list's options menu and waits for its types, tree and model. */
    static NewAddDevice openAdd(NewSolteTixActivity list) {
        // The add form loads its types, parent tree and model list asynchronously; returning
        // before all three conditions hold would let a test's typing or selections be overwritten
        // by the load.
        shadowOf(list).clickMenuItem(R.id.action_newmain_add);
        NewAddDevice a = AppHost.next(list, NewAddDevice.class);
        AppHost.waitFor(() -> tree(a, R.id.newad_tree_lay).getChildCount() > 0
                && ((Spinner) a.findViewById(R.id.newad_spmodel)).getSelectedItemPosition() == 0
                && !a.progressDialog.isShowing());
        return a;
    }

    /** Signs in as demo, then the add form from the list. */
    static NewAddDevice openAdd() {
        return openAdd(ListTest.open());
    }

    /** The screen a row's context menu "edit" opens. */
    static <T extends Activity> T edit(NewSolteTixActivity list, String row, Class<T> screen) {
        // The same "edit" item opens NewEditDeviceActivity for a device row and AddGroupActivity
        // for a group row, so the caller names the screen it expects.
        ListTest.contextMenu(list, row, R.string.newmain_editdev);
        return AppHost.next(list, screen);
    }

    /** The list opened after a save, once it shows the named row (inside the group, when given). */
    static NewSolteTixActivity listShows(Activity from, String group, String row) {
        // Saving is asynchronous, so the list is only started once the server answers;
        // AppHost.next would find nothing before that.
        AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        NewSolteTixActivity list = AppHost.next(from, NewSolteTixActivity.class);
        // The group row must exist before it can be tapped open, so this waits for the list's
        // first load.
        AppHost.waitFor(() -> !ListTest.names(list).isEmpty());
        if (group != null) {
            ListTest.tap(list, group);
        }
        AppHost.waitFor(() -> ListTest.names(list).contains(row));
        return list;
    }

    static void clearTypes() {
        // Empties the cached newdevtypes table, so the next add or edit form has to fetch the
        // device types from the server instead of reading them locally.
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        db.database.delete("newdevtypes", null, null);
        db.close();
    }

    static LinearLayout tree(Activity a, int id) {
        return a.findViewById(id);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Presses a button of the dialog shown last and lets its request run. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Advancing by zero runs only the tasks already queued, such as the request the button
        // posted, without moving the clock.
        AppHost.advance(0);
    }

    static String latestDialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" while the latest dialog is not a showing AlertDialog, so waitFor loops keep
        // polling until the expected message appears instead of failing on a cast or a closed
        // dialog.
        return d instanceof AlertDialog && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    JsonObject device(String imei) {
        // Linear scan of the server's devices; the first IMEI match wins and null means the server
        // has no such device.
        for (JsonElement e : host.server.list("devices")) {
            if (e.getAsJsonObject().get("imei").getAsString().equals(imei)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject group(String name) {
        for (JsonElement e : host.server.list("groups")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    long sent(String call) {
        // Matching on the call name plus "?" counts only requests to exactly that call, not to
        // calls whose names merely begin the same way.
        return host.server.log.stream().filter(l -> l.startsWith(call + "?")).count();
    }

    /** Sends the add form. */
    static void send(NewAddDevice a) {
        a.findViewById(R.id.bntsenddev).performClick();
    }

    @Test
    public void addDeviceLoadsTypesAndTreeChecksImeiAndTheListShowsIt() {
        NewSolteTixActivity list = ListTest.open();
        // Cleared after the list has opened, so the types the form shows (six) come from the
        // server.
        clearTypes();
        NewAddDevice a = openAdd(list);
        assertEquals(6, a.typeAdapter.getCount());
        LinearLayout tree = tree(a, R.id.newad_tree_lay);
        // The tree holds four rows; row 1 is the group Fleet, shown with the ag_prefix label.
        assertEquals(4, tree.getChildCount());
        assertEquals(a.getString(R.string.ag_prefix) + " Fleet", ((TextView) tree.getChildAt(1)).getText().toString());

        type(a, R.id.newad_etname, "Tractor");
        // 14 digits is refused on the device with the bad-IMEI toast, and no device_add request
        // leaves.
        type(a, R.id.newad_etimei, FREE.substring(1));
        send(a);
        assertEquals(a.getString(R.string.newad_badimei), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("monitoring/device_add"));

        type(a, R.id.newad_etimei, FREE);
        type(a, R.id.newad_etphone, "+79001112233");
        type(a, R.id.newad_etpid, "7777");
        ((Spinner) a.findViewById(R.id.newad_spmodel)).setSelection(2);
        ((Spinner) a.findViewById(R.id.newad_cspinner)).setSelection(3);
        ((Spinner) a.findViewById(R.id.newad_tspinner)).setSelection(6);
        // Tapping tree row 1 picks Fleet as the parent, which the server then stores as parent_id
        // 201.
        tree.getChildAt(1).performClick();
        send(a);
        // The dialog shown after sending is answered with its negative button; the device is still
        // added, since the list then shows it inside Fleet.
        press(DialogInterface.BUTTON_NEGATIVE);
        listShows(a, "Fleet", "Tractor");
        JsonObject d = device(FREE);
        // Model position 2 is saved as type 12, while the icon spinners' positions are sent
        // unchanged: icon-type position 6 gives 6, colour position 3 gives 3.
        assertEquals(12, d.get("type").getAsInt());
        assertEquals(201, d.get("parent_id").getAsInt());
        assertEquals(6, d.get("icon_type").getAsInt());
        assertEquals(3, d.get("icon_color").getAsInt());
        assertEquals("7777", d.get("pin").getAsString());
    }

    @Test
    public void deviceOfAnotherUserAsksTheOwnersPasswordAndGetsAccess() {
        NewAddDevice a = openAdd();
        // An IMEI held by another account: instead of adding it, the form opens delegateDialog and
        // asks for the owner's password.
        type(a, R.id.newad_etimei, "356938035643825");
        send(a);
        // The dialog's view exists only after the server's answer, so the fields are looked up
        // after this wait.
        AppHost.waitFor(() -> a.delegateDialog != null && a.delegateDialog.getView() != null);
        View v = a.delegateDialog.getView();
        ((EditText) v.findViewById(R.id.ad_cdia_epwd)).setText("ivan-pass");
        // The limited radio button is what makes the request carry limited=1.
        v.findViewById(R.id.ad_cdia_rblimit).performClick();
        v.findViewById(R.id.ad_cdia_btnsend).performClick();
        listShows(a, null, "Boat");
        assertTrue(a.isFinishing());
        // The delegated_add request names the owner (ivan), the account receiving access (demo),
        // the device and the limited flag together.
        assertTrue(host.server.log.stream().anyMatch(l -> l.startsWith("monitoring/delegated_add?") && l.contains("login=ivan")
                && l.contains("logins=demo") && l.contains("device_id=7006") && l.contains("limited=1")));
    }

    @Test
    public void pinRequiredThenWrongThenRightAddsTheDevice() {
        NewAddDevice a = openAdd();
        type(a, R.id.newad_etimei, FREE);
        send(a);
        // Sent without a pin, the server answers with ec3109; the negative button keeps the form
        // open for the pin.
        AppHost.waitFor(() -> latestDialogText().equals(a.getString(R.string.ec3109)));
        press(DialogInterface.BUTTON_NEGATIVE);
        // After that answer the IMEI is locked and the send button carries the edit caption, so
        // the next send retries the same device.
        assertFalse(a.findViewById(R.id.newad_etimei).isEnabled());
        assertEquals(a.getString(R.string.newed_bntedit), ((Button) a.findViewById(R.id.bntsenddev)).getText().toString());

        type(a, R.id.newad_etpid, "1234");
        send(a);
        press(DialogInterface.BUTTON_POSITIVE);
        // The wrong pin 1234 brings ec3110, and the form stays open for another try.
        AppHost.waitFor(() -> latestDialogText().equals(a.getString(R.string.ec3110)));
        press(DialogInterface.BUTTON_NEGATIVE);

        type(a, R.id.newad_etpid, "7777");
        send(a);
        press(DialogInterface.BUTTON_POSITIVE);
        listShows(a, null, FREE);
        assertEquals("7777", device(FREE).get("pin").getAsString());
        // The successful retry is a device_add sent with pin_save_mode=3, and the server keeps the
        // pin 7777.
        assertTrue(host.server.log.stream().anyMatch(l -> l.startsWith("monitoring/device_add?") && l.contains("pin_save_mode=3")));
    }

    @Test
    public void unknownImeiAndExpiredPinSaySo() {
        NewAddDevice a = openAdd();
        // The server knows no device with this IMEI, so ecNoSuchDevice is shown.
        type(a, R.id.newad_etimei, "356938035649999");
        send(a);
        AppHost.waitFor(() -> latestDialogText().equals(a.getString(R.string.ecNoSuchDevice)));
        press(DialogInterface.BUTTON_POSITIVE);

        // This IMEI with pin 8888 gets ec3111 after the confirmation's negative button.
        type(a, R.id.newad_etimei, "356938035643841");
        type(a, R.id.newad_etpid, "8888");
        send(a);
        press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> latestDialogText().equals(a.getString(R.string.ec3111)));
    }

    @Test
    public void editDeviceFillsTheFormAndSavesNameParentColourAndPin() {
        NewSolteTixActivity list = ListTest.open();
        // Bike sits inside City inside Fleet, so both groups are opened before its row can be
        // found.
        ListTest.tap(list, "Fleet");
        ListTest.tap(list, "City");
        clearTypes();
        NewEditDeviceActivity a = edit(list, "Bike", NewEditDeviceActivity.class);
        EditText model = a.findViewById(R.id.newad_etmodel);
        // The model text and the hidden progress dialog mark the end of the form's load; checking
        // fields earlier would see empty values.
        AppHost.waitFor(() -> model.getText().toString().equals("T2 tracker") && !a.progressDialog.isShowing());
        assertEquals("Bike", ((EditText) a.findViewById(R.id.newad_etname)).getText().toString());
        assertEquals("356938035643817", ((EditText) a.findViewById(R.id.newad_etimei)).getText().toString());
        assertFalse(a.findViewById(R.id.newad_etimei).isEnabled());
        LinearLayout tree = tree(a, R.id.newad_tree_lay);
        // The device's current parent is the highlighted tree row (row 2), and colour position 4
        // is preselected.
        assertEquals(a.getColor(R.color.ag_parent_select), ((ColorDrawable) tree.getChildAt(2).getBackground()).getColor());
        assertEquals(4, ((Spinner) a.findViewById(R.id.newad_cspinner)).getSelectedItemPosition());

        type(a, R.id.newad_etname, "Bicycle");
        type(a, R.id.newad_etpid, "9999");
        // Row 1 (Fleet) becomes the new parent, so parent_id changes to 201 while icon_type stays
        // 5.
        tree.getChildAt(1).performClick();
        ((Spinner) a.findViewById(R.id.newad_cspinner)).setSelection(1);
        a.findViewById(R.id.bntsenddev).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(a::isFinishing);
        // The edit screen only finishes; going back to the list makes it show the renamed row.
        list.onBackPressed();
        AppHost.waitFor(() -> ListTest.names(list).contains("Bicycle"));
        JsonObject d = device("356938035643817");
        assertEquals(201, d.get("parent_id").getAsInt());
        assertEquals(1, d.get("icon_color").getAsInt());
        assertEquals(5, d.get("icon_type").getAsInt());
        assertEquals("9999", d.get("pin").getAsString());
    }

    @Test
    public void limitedEditHidesPhoneAndPinAndTheOwnerTurnsItOff() {
        // ivan sees Van under limited edit access, so phone and pin fields are hidden and the
        // locked notice is shown.
        NewSolteTixActivity list = AppHost.signInToList("ivan", "ivan-pass");
        AppHost.waitFor(() -> ListTest.names(list).contains("Van"));
        NewEditDeviceActivity a = edit(list, "Van", NewEditDeviceActivity.class);
        AppHost.waitFor(() -> ((EditText) a.findViewById(R.id.newad_etname)).getText().toString().equals("Van"));
        assertEquals(View.GONE, a.findViewById(R.id.newad_etphone).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.newad_etpid).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.newed_lockedtext).getVisibility());
        ((CheckBox) a.findViewById(R.id.newed_autooff)).setChecked(false);
        a.findViewById(R.id.bntsenddev).performClick();
        // Turning off the auto-off box makes the send ask for confirmation first, with the
        // newed_autooff text.
        assertEquals(a.getString(R.string.newed_autooff), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(a::isFinishing);
        assertEquals("0", device("861234050034567").get("limit_edit").getAsString());
        // The request turns limit_edit off and carries no phone parameter, since the phone field
        // was hidden.
        assertTrue(host.server.log.stream().anyMatch(l -> l.startsWith("monitoring/device_edit?") && l.contains("limit_edit=off")
                && !l.contains("phone=")));
    }

    @Test
    public void addGroupAndEditOne() {
        NewSolteTixActivity list = ListTest.open();
        shadowOf(list).clickMenuItem(R.id.action_newmain_addgroup);
        AddGroupActivity a = AppHost.next(list, AddGroupActivity.class);
        // Four tree rows mean the group form has finished loading its parents.
        AppHost.waitFor(() -> tree(a, R.id.ag_tree_lay).getChildCount() == 4);
        type(a, R.id.ag_name_e, "Trucks");
        // The second type radio button is stored as group type 2.
        a.findViewById(R.id.ag_type_rb2).performClick();
        tree(a, R.id.ag_tree_lay).getChildAt(1).performClick();
        a.findViewById(R.id.ag_addgroup).performClick();
        NewSolteTixActivity fleet = listShows(a, "Fleet", "Trucks");
        assertEquals(2, group("Trucks").get("type").getAsInt());

        AddGroupActivity e = edit(fleet, "City", AddGroupActivity.class);
        // One more row than before, because Trucks was added to the tree.
        AppHost.waitFor(() -> tree(e, R.id.ag_tree_lay).getChildCount() == 5);
        assertEquals("City", ((EditText) e.findViewById(R.id.ag_name_e)).getText().toString());
        assertTrue(((RadioButton) e.findViewById(R.id.ag_type_rb1)).isChecked());
        // An existing group's type is shown but cannot be changed.
        assertFalse(e.findViewById(R.id.ag_type_rb1).isEnabled());
        type(e, R.id.ag_name_e, "Town");
        tree(e, R.id.ag_tree_lay).getChildAt(0).performClick();
        e.findViewById(R.id.ag_addgroup).performClick();
        AppHost.waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
        NewSolteTixActivity after = AppHost.next(e, NewSolteTixActivity.class);
        // The screen started after the save is the list, and backing out of it returns to the list
        // below, which then shows the rename.
        after.onBackPressed();
        AppHost.waitFor(() -> ListTest.names(after).contains("Town"));
        // Renaming and moving keeps the group's id: City, now Town, is still 203.
        assertEquals(203, group("Town").get("id").getAsInt());
    }

    @Test
    public void serverErrorsShowTheirMessages() {
        NewSolteTixActivity list = ListTest.open();
        ListTest.tap(list, "Fleet");
        AddGroupActivity g = edit(list, "City", AddGroupActivity.class);
        AppHost.waitFor(() -> tree(g, R.id.ag_tree_lay).getChildCount() == 4);
        // Tree row 2 as parent is refused by the server with ec3113.
        tree(g, R.id.ag_tree_lay).getChildAt(2).performClick();
        g.findViewById(R.id.ag_addgroup).performClick();
        AppHost.waitFor(() -> toast(R.string.ec3113, g));
        type(g, R.id.ag_name_e, "Convoy");
        // Renamed to Convoy with row 0 as parent, the server answers ec3108.
        tree(g, R.id.ag_tree_lay).getChildAt(0).performClick();
        g.findViewById(R.id.ag_addgroup).performClick();
        AppHost.waitFor(() -> toast(R.string.ec3108, g));

        NewEditDeviceActivity e = edit(list, "Car", NewEditDeviceActivity.class);
        AppHost.waitFor(() -> ((EditText) e.findViewById(R.id.newad_etname)).getText().toString().equals("Car"));
        // A phone that is not a number is refused with ec2003; the screen stays open and the
        // server keeps the old phone.
        type(e, R.id.newad_etphone, "call me");
        e.findViewById(R.id.bntsenddev).performClick();
        AppHost.waitFor(() -> toast(R.string.ec2003, e));
        assertFalse(e.isFinishing());
        assertEquals("+79001110001", device("356938035643809").get("phone").getAsString());
    }

    static boolean toast(int message, Activity screen) {
        return screen.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAuthErrorWhileLoadingTypesLogsOut() {
        NewSolteTixActivity list = ListTest.open();
        // Stops the list's polling so that the add form, not the list, is the first to meet the
        // renewed key.
        list.dataUpdater.stopMonitor();
        // Cleared so that opening the add form must request types, and that request is the one
        // refused.
        clearTypes();
        // The server's key changes while the app keeps the old one, so the next request fails
        // authentication.
        host.change(() -> host.server.account("demo").addProperty("api_key", "renewed"));
        shadowOf(list).clickMenuItem(R.id.action_newmain_add);
        NewAddDevice a = AppHost.next(list, NewAddDevice.class);
        AppHost.waitFor(a::isFinishing);
        AppHost.next(a, loginActivity.class);
        // Logging out empties the stored api_key.
        assertEquals("", AppHost.prefs().getString("api_key", ""));
    }
}
