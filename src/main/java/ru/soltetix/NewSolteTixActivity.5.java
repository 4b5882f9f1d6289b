package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import db.DeviceDatabase;
import app.ui.DeviceListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.places.panorama.PanoramaService;

import ru.soltetix.gps_iot.R;

/**
 * getColumnIndex may return -1 for an unknown column. Lint's Range check on that is silenced for
 * the whole class, so column names must match the projections exactly.
 */
@SuppressLint({"Range"})
public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.ResultListener,
        PanoramaService.SearchListener {
    Cursor cursor;
    DeviceListAdapter deviceAdapter2;
    String activeTab;
    int pendingCount;
    // Static, so the current depth and group survive activity recreation. Depth 0 is the root list
    // with parent_id=0.
    public static int structLevel, curParentId;
    public static String curGroupName = "";
    public static String cachedUser = "";
    public static Context appContext;
    public String mapProvider = "";
    boolean isSyncing;
    private boolean isFiltered;
    // Context-menu item ids compared in onContextItemSelected: 1 delete, 2 delegate, 3 edit, 4
    // FriendLinks, 5 paste. They must stay distinct.
    public static int pasteMenuId = 5;
    Handler yandexHandler;
    Handler mapHandler;
    String[] menuTitles;
    public static int deleteMenuId = 1;
    public static int delegateMenuId = 2;
    public static int editMenuId = 3;
    public static int MAP_MODE_OSM_THREE = 4;
    DeviceDatabase dbHelper;
    MaterialToolbar toolbar;
    MapObjectCollection mapObjects;
    Thread clockThread;
    // Projection for the device list adapter. "_id" must stay, because the adapter row ids used by
    // the context menu come from it.
    public final String[] deviceColumns = {"_id", "sid", "name",
          "v", "v_state", "ts", "_on",
          "off_30days", "owner", "type",
          "delegatecount", "group_type", "group_level",
          "obj_count", "gsm", "sat","epwr_n","ipwr",
          "tmp","alarm_n","panic_n","textinfopak","textinfo",
          "device_limit_edit","version"};
    public boolean clustered;
    public boolean ready = false;
    public boolean isPaused = false;

    @Override
    public void onBackPressed() {
        SharedPreferences autfonPreferences = appContext.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Cursor cursor;
        if (structLevel>0) {
            Log.d("devlistact", "struct_level "+String.valueOf(structLevel)+" cur_parent_id "+String.valueOf(curParentId));
            // Leaving level 1 goes straight to the root. There the filter is always parent_id=0
            // and the persisted position is reset.
            if (structLevel-1==0) {
                // The up arrow turns into the logout icon only at the root, and only when no first
                // page is configured.
                if (autfonPreferences.getInt("firstpage", 0) == 0) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
                }
                toolbar.setTitle(getString(R.string.newmain_activity_title));
                cachedUser = "parent_id=0";
                SharedPreferences.Editor editor =
                        appContext.getSharedPreferences(getString(R.string.preference_file_key),
                                Context.MODE_PRIVATE).edit();
                editor.putInt("struct_level", 0);
                editor.putInt("cur_parent_id", 0);
                editor.putString("cur_group_name", "");
                // Persisting struct_level, cur_parent_id and cur_group_name lets the same group
                // position be restored from preferences. They must stay in step with the static
                // fields.
                editor.commit();
                curParentId = 0;
            } else {
                // Not at the top yet: read the current group's row to find its parent_id. Then
                // read the parent's own row to get the title.
                String[] projection = {"sid","name","group_type","parent_id"};
                String selection = "sid = "+curParentId;
                cursor = dbHelper.database.query("newdevstats",
                        projection, selection, null, null, null, null);
                if (cursor.moveToFirst()) {
                    curParentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
                    cachedUser = "parent_id=" + String.valueOf(curParentId);
                    if (curParentId>0) {
                        selection = "sid = "+curParentId;
                        Cursor parentCursor = dbHelper.database.query("newdevstats",
                                projection, selection, null, null, null, null);
                        if (parentCursor.moveToFirst()) {
                            curGroupName = parentCursor.getString(parentCursor.getColumnIndex("name"));
                            toolbar.setTitle(curGroupName);
                        }
                        parentCursor.close();
                    } else {
                        toolbar.setTitle(getString(R.string.newmain_activity_title));
                        Log.d("devlistact","set parent=0");
                    }
                    SharedPreferences.Editor editor =
                            appContext.getSharedPreferences(getString(R.string.preference_file_key),
                                    Context.MODE_PRIVATE).edit();
                    editor.putInt("struct_level", structLevel-1);
                    editor.putInt("cur_parent_id", curParentId);
                    editor.putString("cur_group_name", curGroupName);
                    editor.commit();
                }
                cursor.close();
            }
            // cachedUser is a raw selection such as "parent_id=12". Groups sort first (group_type
            // DESC), then the active tab's column, then pos.
            cursor = dbHelper.database.query("newdevstats",
                    deviceColumns, cachedUser, null, null, null,
                    "group_type DESC,"+activeTab+",pos");
            deviceAdapter2.changeCursor(cursor);
            // The level drops only after the list query above. At that point cachedUser already
            // holds the parent filter for the level being entered.
            structLevel = structLevel-1;
            if (isPaused) {
                String parent_id_string = String.valueOf(curParentId);
                // The trailing ")" closes the "(parent_id=" group opened in the selection below,
                // so the text from getMenuTitle sits inside that parenthesis. Change both together
                // or the SQL will not parse.
                String sw = parent_id_string + getMenuTitle(curParentId)+")";
                try {
                    // The Yandex map reads fewer columns than the other providers. Both queries
                    // keep only rows with group_type 0 or 2.
                    if (mapProvider.equals("yandex")) {
                        this.cursor = dbHelper.database.query("newdevstats",
                                new String[]{"lat", "lng", "_id", "sid",
                                        "lbs_radius","azimuth","v_state","name",
                                        "icon_type","icon_color","group_type"},
                                "(group_type=0 OR group_type=2"
                                        + ") AND (parent_id=" + sw,
                                null, null, null, null);
                    } else {
                        this.cursor = dbHelper.database.query("newdevstats",
                                new String[]{"lat", "lng", "_id", "sid",
                                        "lbs_radius","azimuth","v_state","name",
                                        "_on", "off_30days", "timeoff", "gps", "ts",
                                        "v","icon_type","icon_color","group_type","place"},
                                "(group_type=0 OR group_type=2"
                                        + ") AND (parent_id=" + sw,
                                null, null, null, null);
                    }
                } catch (Exception e) {
                    Log.d("devlistact","read DB with "+e.toString());
                }
                refresh();
                // Only "yandex" and "osm" get a redraw message. Any other provider gets no
                // message.
                if (mapProvider.equals("yandex")) {
                    yandexHandler.sendEmptyMessage(2);
                } else {
                    if (mapProvider.equals("osm")) {
                        mapHandler.sendEmptyMessage(2);
                    }
                }
            }
            Log.d("devlistact", "after struct_level "+String.valueOf(structLevel)+" cur_parent_id "+String.valueOf(curParentId));
        } else {
            // At the root, back opens the first page only if one is configured and the list is not
            // shown in tablet layout. "show_as_tablet" falls back to the device's actual tablet
            // status. Otherwise back asks before logging out.
            if ((autfonPreferences.getInt("firstpage",0)!=0) &&
                    ((!isTablet(appContext)) ||
                            (!autfonPreferences.getBoolean("show_as_tablet", isTablet(appContext))))) {
                    goToFirstPage();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewSolteTixActivity.this,
                        R.style.AlertDialogTheme);
                builder.setCancelable(true);
                builder.setTitle(appContext.getString(R.string.newmain_exitdialog_text));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Cursor cursor;
        // Each handled item looks up its row by _id. The adapter's row id is the "_id" column, and
        // each such branch returns true to consume the event.
        if ( aItem.getItemId()== deleteMenuId ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            final String[] projection = {"name","imei","owner","device_limit_edit","group_type","sid"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            // The dialog buttons run after cursor.close() below. Every value they need is copied
            // into a final local first.
            if (cursor.moveToFirst()) {
                final String deviceName = cursor.getString(cursor.getColumnIndex("name"));
                final long id = cursor.getLong(cursor.getColumnIndex("sid"));
                AlertDialog.Builder builder;
                // group_type 0 is a single device; any other value is handled as a group and
                // removed by sid.
                if (cursor.getInt(cursor.getColumnIndex("group_type")) == 0 ) {
                    final String IMEI = cursor.getString(cursor.getColumnIndex("imei"));
                    int owner = cursor.getInt(cursor.getColumnIndex("owner"));
                    // Same as comparing device_limit_edit with 1. A restricted device cannot be
                    // deleted even by its owner.
                    boolean isRestricted = String.valueOf(cursor.getInt(cursor.getColumnIndex("device_limit_edit"))).equals("1");
                    // Only the owner (owner == 1) deletes the device itself. Anyone else can only
                    // opt out of delegated monitoring.
                    if (owner == 1) {
                        if (isRestricted) {
                            Toast.makeText(appContext, getString(R.string.delete_restricted), Toast.LENGTH_LONG).show();
                        } else {
                            builder = new AlertDialog.Builder(NewSolteTixActivity.this,
                                    R.style.AlertDialogTheme);
                            builder.setCancelable(true);
                            builder.setMessage(appContext.getString(R.string.newmain_deletedev) + " \"" +
                                    deviceName + "\" " + appContext.getString(R.string.with) + " IMEI " + IMEI + ". " +
                                    appContext.getString(R.string.newmain_deldevplus));
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // deleteDevice takes the list row _id (info.id), while
                                    // removeGroup below takes the server sid.
                                    deleteDevice(info.id);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        builder = new AlertDialog.Builder(NewSolteTixActivity.appContext,R.style.AlertDialogTheme);
                        builder.setCancelable(true);
                        SpannableString s1 = new SpannableString(getString(R.string.deleg_sec2_delstr_p1a));
                        SpannableString s2 = new SpannableString(" "+deviceName);
                        s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s2.length(), 0);
                        SpannableString s3 = new SpannableString(", "+getString(R.string.deleg_sec2_delstr_p2)+" ");
                        SpannableString s4 = new SpannableString(IMEI);
                        s4.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s4.length(), 0);
                        SpannableString s5 = new SpannableString( "?\n");
                        SpannableString s6 = new SpannableString(getString(R.string.deleg_sec2_delstr_p4a));
                        s6.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s6.length(), 0);
                        // Built from spans so that the name, the IMEI and the closing line show in
                        // bold, and the plain parts do not.
                        SpannableStringBuilder ssb = new SpannableStringBuilder(s1);
                        ssb.append(s2);
                        ssb.append(s3);
                        ssb.append(s4);
                        ssb.append(s5);
                        ssb.append(s6);
                        builder.setMessage(ssb);

                        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("devlistact","start refuse to delegate:"+deviceName);
                                optOutDelegatedMonitoring(info.id);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {
                    builder = new AlertDialog.Builder(appContext,R.style.AlertDialogTheme);
                    builder.setCancelable(true);
                    SpannableString str = new SpannableString(appContext.getString(R.string.newmain_delgroup) + " \"" + deviceName + "\"?");
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), 0);
                    builder.setMessage(str);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeGroup(String.valueOf(id));
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }
            cursor.close();
            return true;
        }
        if ( aItem.getItemId()== editMenuId ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            Intent intent = new Intent(appContext, NewEditDeviceActivity.class);
            final String[] projection = {"sid","group_type"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                // group_type above 0 opens the group editor. Devices open the device editor; both
                // get sid as a long extra.
                if (cursor.getInt(cursor.getColumnIndex("group_type")) > 0 ) {
                    Intent groupIntent = new Intent(appContext, AddGroupActivity.class);
                    groupIntent.putExtra("sid",cursor.getLong(cursor.getColumnIndex("sid")));
                    startActivity(groupIntent);
                } else {
                    intent.putExtra("sid",cursor.getLong(cursor.getColumnIndex("sid")));
                    startActivity(intent);
                }
            }
            cursor.close();
            return true;
        }
        if ( aItem.getItemId()== delegateMenuId ) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            Intent intent = new Intent(appContext, DelegateActivity.class);
            final String[] projection = {"name","imei","phone","device_limit_edit","owner"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                // device_limit_edit is sent as a String here. At the delete branch it is read as
                // an int.
                intent.putExtra("dle",cursor.getString(cursor.getColumnIndex("device_limit_edit")));
                intent.putExtra("_id",info.id);
                intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                intent.putExtra("phone",cursor.getString(cursor.getColumnIndex("phone")));
                intent.putExtra("owner",cursor.getInt(cursor.getColumnIndex("owner")));
                startActivity(intent);
            }
            cursor.close();
            return true;
        }
        if ( aItem.getItemId()== MAP_MODE_OSM_THREE ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
            Intent intent = new Intent(appContext, FriendLinks.class);
            final String[] projection = {"name", "sid"};
            String selection = "_id="+String.valueOf(info.id);
            cursor = dbHelper.database.query("newdevstats",
                    projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                intent.putExtra("devname",cursor.getString(cursor.getColumnIndex("name")));
                // Widened to long so the extra has the same type as the long sid extras sent
                // elsewhere.
                intent.putExtra("devsid",(long)cursor.getInt(cursor.getColumnIndex("sid")));
                startActivity(intent);
            }
            cursor.close();
            return true;
        }

        // Pastes only the first clip item, only for plain-text clips and only when it is
        // non-empty. Passing false fills the search field without submitting it.
        if (aItem.getItemId() == pasteMenuId) {
            SearchView qView = (SearchView)findViewById(R.id.eSearch2);
            if (qView != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip.getDescription().hasMimeType("text/plain")) {
                        String str = clip.getItemAt(0).coerceToText(this).toString();
                        if (!TextUtils.isEmpty(str)) {
                            qView.setQuery(str, false);
                        }
                    }
                }
            }
        }
        // The paste branch does not return true, so it also reaches super and yields its result.
        return super.onContextItemSelected(aItem);
    }

}
