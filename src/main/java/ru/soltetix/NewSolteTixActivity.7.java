package ru.soltetix;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.DeviceListAdapter;
import database.DeviceDatabase;
import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import ru.soltetix.gps_iot.R;

/**
 * Device list screen that also drives a map pane and a sliding pane when isPaused is set. It
 * receives DataUpdater results through deliver and panorama lookups through the SearchListener
 * callbacks.
 */
@SuppressWarnings("deprecation")
public class NewSolteTixActivity extends AppCompatActivity
        implements DataUpdater.ResultListener, PanoramaService.SearchListener {
    /**
     * Context-menu item ids 1 to 5. onContextItemSelected-style handling tells entries apart by
     * these values, so they must stay distinct.
     */
    public static int deleteMenuId = 1;
    public static int delegateMenuId = 2;
    public static int editMenuId = 3;
    public static int MAP_MODE_OSM_THREE = 4;
    public static int pasteMenuId = 5;
    public static Context appContext;
    /**
     * Static, so it outlives this instance within the process. It is cleared after the first
     * delivered result and in onDestroy, so a recreated activity takes the non-first paths in
     * onStart and deliver.
     */
    public static boolean firstLaunch = true;
    public static int    structLevel;
    public static boolean activeFlag;
    private ListView     deviceListView;
    DeviceListAdapter    deviceAdapter2;
    Handler              yandexHandler;
    Handler              mapHandler;
    Thread               locationThread;
    DeviceDatabase       dbHelper;
    DataUpdater          dataUpdater;
    ProgressDialog       progressDialog;
    public long          lastUpdateTime;
    Handler              refreshHandler;
    Thread               clockThread;
    NoSlidingPaneLayout  slidingPane;
    Double               minLat;
    MapView              mapView;
    private LocationManager locationManager;
    MaterialToolbar      toolbar;
    private CameraListener cameraListener;
    private PanoramaView panoramaView;
    public String  mapProvider    = "";
    public boolean mapHdMode      = false;
    public String  serverUrl      = "";
    public boolean restartMonitor = false;
    public String  newNotificationText = "";
    public boolean isPaused       = false;
    private LocationListener locationListener = new LocationTracker(this);
    private int clusterLevel = 1;
    private boolean panoramaAttached;
    boolean isRequesting;
    boolean isSyncing;
    Cursor cursor;
    boolean isSelecting;
    boolean isExpanded;
    String statusText;
    int loadStep;
    Vector items;
    public boolean clustered;
    private boolean isRefreshing;

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A row id of -1 means no concrete device row was pressed, so only paste is offered.
        if (info.id == -1) {
            menu.add(0, pasteMenuId, 0, getString(android.R.string.paste));
            return;
        }
        final String[] columnlist = { "owner", "group_type", "device_delegate_limited",
                "device_limit_edit" };
        String wherestring =
                android.provider.BaseColumns._ID + "=" + String.valueOf(info.id);
        Cursor cur = dbHelper.database.query("newdevstats", columnlist, wherestring,
                null, null, null, null);
        if (cur.moveToFirst()) {
            // Editing is offered only when device_delegate_limited is 0.
            if (cur.getInt(cur.getColumnIndex("device_delegate_limited")) == 0) {
                menu.add(0, editMenuId, 0, getString(R.string.newmain_editdev));
            }
            // Rows with group_type above zero get neither the fl_title entry nor delegation.
            if (cur.getInt(cur.getColumnIndex("group_type")) <= 0) {
                menu.add(0, MAP_MODE_OSM_THREE, 0, getString(R.string.fl_title));
                // Owners can always delegate. Non-owners can delegate only when neither limit flag
                // is set.
                if (cur.getInt(cur.getColumnIndex("owner")) == 1) {
                    menu.add(0, delegateMenuId, 0, getString(R.string.newmain_delegatedev));
                } else {
                    if (cur.getInt(cur.getColumnIndex("device_delegate_limited")) == 0 &&
                            cur.getInt(cur.getColumnIndex("device_limit_edit")) == 0) {
                        menu.add(0, delegateMenuId, 0,
                                getString(R.string.newmain_delegatedev));
                    }
                }
            }
        }
        // The cursor is closed whether or not a row matched. Delete is always added, last.
        cur.close();
        menu.add(0, deleteMenuId, 0, getString(R.string.delete));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // isPaused selects the tablet menu, which matches the layout that carries the map pane.
        if (isPaused) {
            inflater.inflate(R.menu.newmain_menu_tablet, menu);
        } else {
            inflater.inflate(R.menu.newmain_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Log.d("devlistact", "destroy dev");
        // The adapter's cursor is closed before the database helper that produced it.
        if (deviceAdapter2 != null) deviceAdapter2.getCursor().close();
        if (dbHelper != null) dbHelper.close();
        firstLaunch = false;
        activeFlag = false;
        if (progressDialog != null) progressDialog.dismiss();
        onStatusText("dev ondestroy");
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (isPaused) {
            Log.d("devlistact", "is open " + String.valueOf(slidingPane.isOpen()));
            // commit writes synchronously, so the pane state is stored before the activity goes
            // away.
            prefsEditor.putBoolean("open_main_pane", slidingPane.isOpen());
            prefsEditor.commit();
            if (cursor != null && !cursor.isClosed()) cursor.close();
            isSyncing = false;
            locationThread = null;
            if (locationListener != null) {
                locationListener = null;
            }
            if (locationManager != null) {
                locationManager = null;
            }
        }
        // The raw View visibility value is stored, for example View.GONE, not a boolean.
        if (findViewById(R.id.newmain_download_notready_lay) != null) {
            prefsEditor.putInt("loadingplatestate",
                    findViewById(R.id.newmain_download_notready_lay).getVisibility()).apply();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_newmain_add) {
            startActivity(new Intent(appContext, NewAddDevice.class));
        }
        if (item.getItemId() == R.id.action_newmain_addgroup) {
            if (deviceListView != null && deviceAdapter2.getCount() > 0) {
                startActivity(new Intent(appContext, AddGroupActivity.class));
            } else {
                Toast.makeText(appContext, getString(R.string.main_group_no_device),
                        Toast.LENGTH_LONG).show();
            }
        }
        if (item.getItemId() == R.id.action_newmain_about) {
            Intent i = new Intent(appContext, newAboutActivity.class);
            i.putExtra("from_main", true);
            startActivity(i);
        }
        if (item.getItemId() == R.id.action_contact_us) {
            Intent i = new Intent(appContext, ConnectUsActivity.class);
            i.putExtra("from_main", true);
            startActivity(i);
        }
        if (item.getItemId() == R.id.action_newmain_map) {
            showMap();
        }
        if (item.getItemId() == R.id.action_newmain_settings) {
            Intent i = new Intent(appContext, SettingsActivity.class);
            i.putExtra("source", true);
            // The cluster toggle extra is added only when at least one device row exists. It is
            // true from 50 rows up: 49 rows gives false, and 0 rows leaves the extra absent.
            Cursor _cur = dbHelper.database.query("newdevstats", new String[] { "_id" }, null,
                    null, null, null, null);
            if (_cur.moveToFirst()) {
                i.putExtra("map_cluster_toggle", _cur.getCount() >= 50);
            }
            _cur.close();
            startActivity(i);
            // This activity finishes here, so returning from settings creates a fresh instance
            // that rereads the preferences.
            finish();
        }
        if (item.getItemId() == R.id.action_newmain_profile) {
            startActivity(new Intent(appContext, ProfileActivity.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanoramaSearchError(
            com.yandex.runtime.Error error) {
        Log.d("devlistact", "panorama search error: " + error.toString());
        panoramaView.setVisibility(View.GONE);
    }

    @Override
    public void onPanoramaSearchResult(String id) {
        // Results that arrive while the panorama view is not attached are ignored.
        if (panoramaAttached) {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(id);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();
            updatePanoramaMarker(panoramaView.getPlayer().position());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activeFlag = true;

        SharedPreferences sprf = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        // Reread on every resume, so a server changed in settings takes effect without a restart.
        serverUrl = sprf.getString("server", getString(R.string.newhost));

        if (isPaused) {
            try {
                // Any failure to start location updates is only logged, and the list refresh below
                // still runs.
                startLocationUpdates();
            } catch (Exception ex) {
                Log.d("devlistact", "try start locations update with exc." + ex.getMessage());
            }
            if (mapProvider.equals("osm")) {
            }
        }
        clustered = false;
        Log.d("devlistact", "resume dev");
        onStatusText("dev onresume");
        deviceAdapter2.getCursor().requery();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("devlistact", "start dev");
        onStatusText("dev onstart");
        try {
            // Reach the toolbar's private text view by reflection
            Field field = Toolbar.class.getDeclaredField("c");
            field.setAccessible(true);
            TextView toolbarTitleView =
                    (TextView) field.get((Toolbar) findViewById(R.id.toolbar));
            // Update the font size and color
            toolbarTitleView.setTextSize(18.0F);
            toolbarTitleView.setTextColor(getResources().getColor(R.color.text_hint));
            // Add a MARQUEE effect on the text
            toolbarTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee without limit. The view must be selected for the marquee to
            // scroll at all.
            toolbarTitleView.setMarqueeRepeatLimit(-1);
            toolbarTitleView.setSelected(true);
        } catch (Exception ex) {
            Log.d("devlistact", "updatesubtitle with ex:" + ex.toString());
        }

        // Only one clock thread runs. onStop interrupts it, which makes sleep throw and ends the
        // loop, so the next onStart starts a new one. It posts message 1 to refreshHandler every
        // 15 seconds.
        if (clockThread == null || !clockThread.isAlive()) {
            clockThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            TimeUnit.SECONDS.sleep(15);
                            refreshHandler.sendEmptyMessage(1);
                        }
                    } catch (Exception ex) {
                        Log.d("devlistact", "header clock task run with ex:" + ex.toString());
                    }
                }
            });
            clockThread.start();
        }
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The fallback map source depends on whether the device locale language is "ru".
        if (getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            mapProvider = prefs.getString("map_source",
                    getString(R.string.default_map_source));
        } else {
            mapProvider = prefs.getString("map_source",
                    getString(R.string.alt_map_source));
        }
        mapHdMode = prefs.getBoolean("map_hd_mode", false);
        if (isPaused) {
            if (mapProvider.equals("yandex")) {
                if (mapView != null)
                    mapView.onStart();
                // This is paired with MapKitFactory onStop in onStop.
                MapKitFactory.getInstance().onStart();
            }
            // On first launch the map handlers are created from deliver instead. Later starts wait
            // 500 ms, create the handlers only if both are still null, and fit to the track points
            // only once while isRequesting stays set.
            if (!firstLaunch) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (yandexHandler == null && mapHandler == null) initMapHandlers();
                        if (!isRequesting) {
                            isRequesting = true;
                            zoomToFitTrackPoints();
                        }
                        if (mapProvider.equals("yandex")) {
                            yandexHandler.sendEmptyMessage(1);
                        } else {
                            mapHandler.sendEmptyMessage(1);
                        }
                    }
                }, 500);
            }
        }
        int lastPos = prefs.getInt("last_vis_pos", 0);
        // Restores the scroll position that onStop saved under last_vis_pos. This is skipped on
        // first launch.
        if (!firstLaunch && lastPos > 0 && deviceListView.getAdapter() != null) {
            deviceListView.setSelection(lastPos);
        }
        if (!firstLaunch && restartMonitor) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dataUpdater.startMonitor();
                }
            }, 500);
        }
    }

    @Override
    public void onStop() {
        Log.d("devlistact", "stop dev");
        activeFlag = false;
        onStatusText("dev onstop loadtimer=false");
        // clockThread is always non-null here, because onStart creates it.
        if (clockThread.isAlive()) clockThread.interrupt();
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (isPaused) {
            Log.d("devlistact", "is open " + String.valueOf(slidingPane.isOpen()));
            prefsEditor.putBoolean("open_main_pane", slidingPane.isOpen());
            prefsEditor.commit();
            stopLocationUpdates();
            if (mapProvider.equals("yandex")) {
                if (mapView != null)
                    mapView.onStop();
                MapKitFactory.getInstance().onStop();
            }
            if (mapProvider.equals("osm")) {
            }
        }
        prefsEditor.putInt("last_vis_pos", deviceListView.getFirstVisiblePosition());
        // isRefreshing is a one-shot skip: it keeps the monitor running across one stop and is
        // then cleared.
        if (!isRefreshing) {
            dataUpdater.stopMonitor();
        } else {
            isRefreshing = false;
        }
        // Cleared on every stop, so the single-device auto-open in deliver happens only after the
        // flag is set again.
        prefsEditor.putBoolean("one_device_enable", false);
        prefsEditor.commit();
        super.onStop();
    }

    @Override
    public void deliver(Intent intent) {
        // Results arriving after finish() has been called are dropped.
        if (isFinishing()) { return; }
        SharedPreferences sprf = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prfEd = sprf.edit();
        String _result;
        _result = intent.getStringExtra("result");
        Log.d("devlistact", "dataUpdater result: " + _result);
        isSelecting = intent.getBooleanExtra("updwarning_a", false);
        isExpanded = intent.getBooleanExtra("updwarning_b", false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Если есть предупреждение об обновлении приложения, показываем окно обновления (один раз)
        if ((isSelecting || isExpanded) && !sprf.getBoolean("onetimeupgradewarning", false)) {
            prfEd.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            AlertDialog.Builder alertDB = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
            alertDB.setCancelable(false);
            alertDB.setTitle(R.string.login_upd_warning_title);
            if (isSelecting) alertDB.setMessage(R.string.login_upd_warning_a);
            if (isExpanded) {
                alertDB.setMessage(R.string.login_upd_warning_b);
                alertDB.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            }
            alertDB.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // The market: scheme is tried first. When no app can open it, the store's
                        // web page opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
            });
            // Both flags are cleared before showing, so they do not carry into the next result.
            isSelecting = false;
            isExpanded = false;
            alertDB.show();
        }
        // Any exception in result handling, including a missing "result" extra, is caught and
        // logged. The firstLaunch block below still runs.
        try {
            if (_result.equals("ok")) {
                lastUpdateTime = intent.getLongExtra("notification_id", -1);
                newNotificationText = intent.getStringExtra("notification_new");
                // The notification is shown only when the text is non-empty, the id is not
                // negative (a missing extra yields -1), and it differs from the last shown id. The
                // id is stored first, so the same notice is not shown again.
                if (!newNotificationText.isEmpty() && lastUpdateTime >= 0 && lastUpdateTime != SessionHelper.getLastNotificationId()) {
                    SessionHelper.setLastNotificationId(lastUpdateTime);
                    showLoginNotification(newNotificationText, lastUpdateTime);
                }
                if (deviceListView != null) {
                    deviceListView.setVisibility(View.VISIBLE);
                    TextView nodevView = findViewById(R.id.newmain_nodev);
                    findViewById(R.id.newmain_download_notready_lay).setVisibility(View.GONE);
                    nodevView.setVisibility(View.GONE);
                    deviceAdapter2.getCursor().requery();
                    // Auto-opens the only device: not on first launch, at structLevel 0, with
                    // exactly one row, when one_device_enable is set, and only if row 0 has view
                    // type 2.
                    if (!firstLaunch && structLevel == 0 && deviceAdapter2.getCursor().getCount() == 1 && sprf.getBoolean("one_device_enable", false)) {
                        if ( deviceListView.getAdapter().getItemViewType(0) == 2) {
                            deviceListView.performItemClick(deviceListView.getAdapter().getView(0, null, null), 0, deviceListView.getAdapter().getItemId(0));
                        }
                    }
                    if (isPaused) {
                        if (firstLaunch) {
                            initMapHandlers();
                            // More than 9000 map rows switches to cluster level 4, otherwise 1.
                            // For example, 9001 rows gives 4 and 9000 rows gives 1.
                            clusterLevel = (cursor.getCount() > 9000) ? 4 : 1;
                            zoomToFitTrackPoints();
                            if (mapProvider.equals("yandex")) {
                                // Message 3 is sent on the first result, message 2 on later ones,
                                // and message 1 from onStart.
                                yandexHandler.sendEmptyMessage(3);
                            } else {
                                mapHandler.sendEmptyMessage(3);
                            }
                        } else {
                            try {
                                if (yandexHandler == null && mapHandler == null) { initMapHandlers(); }
                                if (!cursor.isClosed()) {
                                    cursor.requery();
                                    if (cursor.moveToFirst()) {
                                        clusterLevel = (cursor.getCount() > 9000) ? 4 : 1;
                                        if (!isRequesting) {
                                            isRequesting = true;
                                            Log.d("devlistact", "span once");
                                            zoomToFitTrackPoints();
                                        }
                                        if (mapProvider.equals("yandex")) {
                                            yandexHandler.sendEmptyMessage(2);
                                        } else if (mapProvider.equals("osm")) {
                                            mapHandler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                onStatusText("try panto after db write with " + ex.toString());
                            }
                        }
                    }
                }
            } else {
                if (_result.equals("no_devices")) {
                    // A separate helper is opened just to empty the local device table, and only
                    // if rows are present. It is closed right after.
                    DeviceDatabase dbH = new DeviceDatabase(appContext);
                    if (deviceAdapter2.getCursor().getCount() > 0) {
                        dbH.database.delete("newdevstats", null, null);
                    }
                    dbH.close();
                    if (deviceListView != null) {
                        deviceListView.setVisibility(View.GONE);
                        findViewById(R.id.newmain_download_notready_lay).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.newmain_nodev)).setVisibility(View.VISIBLE);
                    }
                } else if (_result.equals("requery")) {
                    if (deviceListView != null) {
                        deviceListView.setVisibility(View.VISIBLE);
                        TextView nodevView = (TextView) findViewById(R.id.newmain_nodev);
                        if (progressDialog != null) progressDialog.dismiss();
                        nodevView.setVisibility(View.GONE);
                        deviceAdapter2.getCursor().requery();
                    }
                } else {
                    if (_result.equals("error.invalid url")) {
                        Log.d("devlistact", getString(R.string.error_conn_error));
                    } else {
                        if (_result.equals("auth error")) {
                            Toast toast = Toast.makeText(appContext,
                                                         getString(R.string.ec2001b),
                                                         Toast.LENGTH_LONG);
                            toast.show();
                            logout();
                        } else {
                            if (_result.equals("monitoring error")) {
                                Toast toast = Toast.makeText(appContext,
                                                             getString(R.string.monitoring_error),
                                                             Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("devlistact", "try process data update result with exc.: " + ex.toString());
        }
        // After the first result, firstLaunch is cleared and the one-time flags are committed
        // synchronously. Map handlers are created here if onStart could not do so yet.
        if (firstLaunch) {
            firstLaunch = false;
            prfEd.putBoolean("ftload_fl", false);
            prfEd.putBoolean("one_device_enable", false);
            prfEd.commit();
            if (isPaused && yandexHandler == null && mapHandler == null) initMapHandlers();
        }
    }
}
