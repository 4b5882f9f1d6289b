package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GestureDetectorCompat;

import app.commands.LocaleIndexHelper;
import maps.MapEngineHolder;
import slidingpane.SlidingPanelLayout;
import tracker.DeviceDatabase;
import ui.AppExecutors;
import app.ui.DeviceListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.soltetix.gps_iot.R;

/**
 * Device list screen: on tablets (when allowed) it shows the list and a map side by side in a
 * sliding pane, otherwise a phone layout. It listens for DataUpdater results and panorama
 * searches.
 */
public class NewSolteTixActivity extends AppCompatActivity
        implements ru.soltetix.DataUpdater.ResultListener, PanoramaService.SearchListener {
    public static Context appContext;
    Handler mapHandler;
    MapObjectCollection mapObjects;
    Double lastLatitude;
    Double maxLng;
    Double minLat;
    Double minLng;
    DataUpdater dataUpdater;
    public long lastUpdateTime;
    // Gesture related
    private GestureDetectorCompat gestureDetector;
    Handler clockHandler;
    // Wait dialog
    ProgressDialog progressDialog;
    Handler handler;
    Thread loadThread;
    List devices;
    List deviceTypes;
    private ListView deviceListView;
    DeviceDatabase dbHelper;
    DeviceListAdapter deviceAdapter2;
    MaterialToolbar toolbar;
    public String apiKey = "";
    public String password = "";
    public static String curGroupName = "";
    public static int curParentId;
    public String mapProvider = "";
    public boolean mapHdMode = false;
    public static boolean firstLaunch = true;
    private boolean clustered;
    public static int structLevel;
    NoSlidingPaneLayout slidingPane;
    public static boolean activeFlag;
    public String serverUrl = "";
    public String serverPath = "";
    String currentTz = "";
    public final String[] deviceColumns = {"_id", "sid", "name", "v", "v_state", "ts", "_on",
            "off_30days", "owner", "type", "delegatecount", "group_type", "group_level",
            "obj_count", "gsm", "sat", "epwr_n", "ipwr", "tmp", "alarm_n", "panic_n",
            "textinfopak", "textinfo", "device_limit_edit", "version"};
    public static String cachedUser = "";
    public static int deleteMenuId = 1, delegateMenuId = 2;
    public static int editMenuId = 3;
    Handler yandexHandler;
    public boolean isActive = true;
    public boolean isPaused = false;
    Handler uiHandler;
    public boolean statusFlag = false;
    int loadStep;
    private boolean isFiltered;
    private int filterIndex;
    public static int MAP_MODE_OSM_THREE = 4;
    private final int initialFlag;
    String[] menuTitles, menuItems;
    String activeTab;
    Cursor mapCursor;
    public boolean optionFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onStatusText("dev oncreate begin");

        // From API 35 the window draws behind the status bar. A black strip as tall as the status
        // bar's top inset is added to the content root so the bar stays readable.
        if (Build.VERSION.SDK_INT >= 35) {
            View rootView = findViewById(android.R.id.content);

            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());

                    View statusBarBackgroundView = new View(getWindow().getContext());
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarInsets.top);
                    statusBarBackgroundView.setLayoutParams(layoutParams);
                    statusBarBackgroundView.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(statusBarBackgroundView);
                    return insets;
                }
            });
        }

        // Must be set before LocaleIndexHelper and isTabletDevice below, which are given
        // appContext.
        appContext = this;
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // read api_key, pwd from preferences
        apiKey = sharedPref.getString("api_key", "");
        password = sharedPref.getString("user_pwd", "");
        firstLaunch = sharedPref.getBoolean("ftload_fl", true);
        dataUpdater = DataUpdater.getInstance(AppExecutors.getInstance(), getApplicationContext(), this);
        mapHdMode = sharedPref.getBoolean("map_hd_mode", false);

        serverUrl = sharedPref.getString("server", getString(R.string.newhost));
        // Derives the versioned path from the server setting, e.g. ".../api/v1/" becomes
        // ".../api/v1.3/". replace changes every "/v1/" in the string.
        serverPath = serverUrl.replace("/v1/", "/v1.3/");
        // initial map bounds
        lastLatitude = maxLng = Double.MIN_VALUE;
        minLat =minLng = Double.MAX_VALUE;
        // init a new localized resources
        Resources res = getResources();
        Configuration cc = res.getConfiguration();
        // The stored "language" value indexes locale_list. With no stored value, the index comes
        // from the system language. A stored index outside the array throws here. The
        // configuration is updated before any string below is read, so those strings come from the
        // chosen locale.
        cc.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", (new LocaleIndexHelper(appContext)).localeIndex(cc.locale.getLanguage()))]);
        res.updateConfiguration(cc, res.getDisplayMetrics());
        // Reads the same "language" key. Its default is taken after the locale switch above: 0 for
        // Russian, 1 otherwise.
        filterIndex = sharedPref.getInt("language", (cc.locale.getLanguage().equals("ru")? 0 : 1));
        // The default map source depends on the applied locale, not the system one.
        if (res.getConfiguration().locale.getLanguage().equals("ru"))
            mapProvider = sharedPref.getString("map_source", getString(R.string.default_map_source));
        else
            mapProvider = sharedPref.getString("map_source", getString(R.string.alt_map_source));


        isFiltered = sharedPref.getBoolean("osmmap_sat_layer", false);
        curGroupName = sharedPref.getString("cur_group_name", getString(R.string.nma_title));
        curParentId = sharedPref.getInt("cur_parent_id", 0);
        structLevel = sharedPref.getInt("struct_level", 0);
        menuTitles = getResources().getStringArray(R.array.mainlist_sort_lbls);
        menuItems = getResources().getStringArray(R.array.mainlist_sort_values);

        lastUpdateTime = SessionHelper.getLastNotificationId();
        boolean showAsTabletDefault = isTabletDevice(appContext) ? true : false;
        boolean showAsTablet = sharedPref.getBoolean("show_as_tablet", showAsTabletDefault);

        Intent i = getIntent();
        boolean fromMapFirstPage = i.getBooleanExtra("fromMapFirstPage", false);

        // The tablet layout is used only when the device is a tablet and "show_as_tablet"
        // (default: the tablet check) allows it.
        if (isTabletDevice(appContext) && showAsTablet) {
            onStatusText("is tablet");
            // isPaused is true only on this tablet path. Later it decides whether group navigation
            // refreshes the map and whether the map is built at startup.
            isPaused = true;
            // MapKit has to be initialized before setContentView and the stub inflation create
            // Yandex map views.
            if (mapProvider.equals("yandex"))
                MapKitFactory.initialize(this);
            setContentView(R.layout.tablet_main_layout);
            if (mapProvider.equals("yandex")) {
                getLayoutInflater().inflate(R.layout.map_stub_ya, (LinearLayout) findViewById(R.id.main_map_pane_target));
            } else { // osm
                View osmStub = getLayoutInflater().inflate(R.layout.map_stub_osm, null);
                ((LinearLayout) findViewById(R.id.main_map_pane_target)).addView(osmStub);
                // The thread policy is relaxed for this thread before the OSM engine is set up.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                Context ctx = getApplicationContext();
                MapEngineHolder.getInstance().init(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
                MapEngineHolder.getInstance().setAppName("ru.soltetix.gps_iot");
            }
            onStatusText("start calculation screen size");
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // The list pane takes a third of the width in landscape and width/2.5 in portrait. For
            // example, 1800 px wide gives 600; 800 px wide in portrait gives 320.
            int leftPaneWidth = metrics.widthPixels / 3;
            // portrait orientation
            if (metrics.heightPixels > metrics.widthPixels) {
                leftPaneWidth = (int)(metrics.widthPixels/2.5);
                Log.d("devlistact", "orientation portrait");
                onStatusText("orientation portrait");
            }
            android.view.ViewGroup.LayoutParams lp = ((LinearLayout) findViewById(R.id.main_list_pane)).getLayoutParams();
            ((SlidingPanelLayout.SlidingPanelLayoutParams)lp).width = leftPaneWidth;
            ((LinearLayout) findViewById(R.id.main_list_pane)).setLayoutParams(lp);

            slidingPane = (NoSlidingPaneLayout) findViewById(R.id.tablet_main_lay);

            // When open, the map pane gets the remaining width plus 10 px, e.g. 1800 - 600 + 10 =
            // 1210. When closed, it gets the full width plus 10.
            if (sharedPref.getBoolean("open_main_pane", true)) {
                slidingPane.openPane();
                android.view.ViewGroup.LayoutParams lp1 =
                        (SlidingPanelLayout.SlidingPanelLayoutParams)((LinearLayout) findViewById(R.id.main_map_pane)).
                                getLayoutParams();
                ((SlidingPanelLayout.SlidingPanelLayoutParams)lp1).
                        width = metrics.widthPixels - leftPaneWidth + 10;
                ((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(lp1);
            } else {
                ((ImageView)findViewById(R.id.slide_ruchka_img)).
                        setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                android.view.ViewGroup.LayoutParams lp1=
                        (SlidingPanelLayout.SlidingPanelLayoutParams)((LinearLayout) findViewById(R.id.main_map_pane)).
                                getLayoutParams();
                ((SlidingPanelLayout.SlidingPanelLayoutParams)lp1).
                        width = metrics.widthPixels + 10;
                ((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(lp1);
            }
            slidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

            findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidingPane.isOpen()) {
                        slidingPane.closePane();
                        ((ImageView)findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                    } else {
                        slidingPane.openPane();
                        ((ImageView)findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
                    }
                }
            });
            // The anonymous listener below needs a final copy of the computed width.
            final int localLeftWidth = leftPaneWidth;
            slidingPane.setPanelSlideListener(new SlidingPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelOpened(View view) {
                    android.view.ViewGroup.LayoutParams lp = ((LinearLayout)findViewById(R.id.main_map_pane)).getLayoutParams();
                    ((SlidingPanelLayout.SlidingPanelLayoutParams)lp).width = metrics.widthPixels - localLeftWidth + 10;
                    ((LinearLayout)findViewById(R.id.main_map_pane)).setLayoutParams(lp);
                }
                @Override
                public void onPanelClosed(View view) {
                    android.view.ViewGroup.LayoutParams lp = ((LinearLayout)findViewById(R.id.main_map_pane)).getLayoutParams();
                    ((SlidingPanelLayout.SlidingPanelLayoutParams)lp).width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout)findViewById(R.id.main_map_pane)).setLayoutParams(lp);
                }
                @Override
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    android.view.ViewGroup.LayoutParams lp = ((LinearLayout)findViewById(R.id.main_map_pane)).getLayoutParams();
                    ((SlidingPanelLayout.SlidingPanelLayoutParams)lp).width = metrics.widthPixels - (int)(v * localLeftWidth) + 10;
                    ((LinearLayout)findViewById(R.id.main_map_pane)).setLayoutParams(lp);
                }
            });
        } else {
            // On phones, "firstpage" = 1 opens the map instead and returns at once, so none of the
            // setup below runs. Any other value falls through to the list layout.
            if (!fromMapFirstPage) {
                int firstScreen = sharedPref.getInt("firstpage", 0);
                switch (firstScreen) {
                    case 0: // 0 - main list, 1 - map
                        setContentView(R.layout.newmain);
                        break;
                    case 1:
                        openMapFirstPage();
                        return;
                }
            }
            setContentView(R.layout.newmain);
            onStatusText("is phone. ususal startup");
        }
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // "previous" is shown inside a group, or at top level when the phone layout started from a
        // non-list first page. Otherwise "logout" is shown.
        if (structLevel > 0) {
            getSupportActionBar().u(R.drawable.previous);
        }
        else {
            if (sharedPref.getInt("firstpage", 0) != 0 && (!isTabletDevice(appContext) || !showAsTablet))
                getSupportActionBar().u(R.drawable.previous);
            else
                getSupportActionBar().u(R.drawable.logout);
        }
        getSupportActionBar().t(true);
        getSupportActionBar().y(getString(R.string.newmain_activity_title));
        onStatusText("dev read sharedpref for api key, pwd and ftl_flag");

        String filterStr = sharedPref.getString("filter", "");
        String appVer = sharedPref.getString("app_ver", "");
        PackageInfo pInfo;
        String newAppVer = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            newAppVer = pInfo.versionName;
        } catch (Exception e) {
            Log.d("devlistact", "couldn't get new_app_ver");
        }
        // A changed (or unreadable) app version sets "ftload_fl" back to true, so first-load
        // handling runs again. commit writes synchronously before the flag is used below.
        if (!appVer.equals(newAppVer)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("ftload_fl", true);
            editor.putString("app_ver", newAppVer);
            editor.commit();
            firstLaunch = true;
            Log.d("devlistact", "new app version:" + newAppVer);
        }

        // init ui elements
        devices = new ArrayList<>();
        deviceTypes = new ArrayList<>();
        deviceListView = (ListView) findViewById(R.id.new_devices);

        // cachedUser is the WHERE fragment that selects the current group's children. At top level
        // it is parent_id=0.
        if (structLevel > 0) {
            cachedUser = "parent_id=" + String.valueOf(curParentId);
            toolbar.setTitle(curGroupName);
        }
        else {
            toolbar.setTitle(getString(R.string.newmain_activity_title));
            cachedUser = "parent_id=0";
        }

        clockHandler = new Handler () {
            @Override
            public void handleMessage(android.os.Message msg) {
                updateClockLabel();
            }
        };
        // The stored offset is appended to "GMT", e.g. "+03:00" gives "GMT+03:00". The subtitle is
        // the time in that zone followed by the raw offset string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + sharedPref.getString("user_tz", "+03:00")));
        String ut = sharedPref.getString("user_tz", "+03:00");
        toolbar.setSubtitle(sdf.format(new java.util.Date()) + ut);

        dbHelper = new DeviceDatabase(this);
        activeTab = sharedPref.getString("main_list_sort", "pos");
        Cursor cursor;
        // A non-empty filter searches devices only (group_type=0) across all levels and ignores
        // the current group. The ORDER BY puts groups first, then the chosen sort column, then
        // pos. The sort column comes from the "main_list_sort" preference.
        if (!filterStr.equals("")) {
            cursor = dbHelper.database.query("newdevstats", deviceColumns,
                    "group_type=0 AND " +
                            "(name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)", new String[]{"%" + filterStr + "%", "%" + filterStr + "%", "%" + filterStr + "%"}, null, null,
                    "group_type DESC," + activeTab + ",pos");
        }
        else
            cursor = dbHelper.database.query("newdevstats", deviceColumns,
                    cachedUser, null, null, null,
                    "group_type DESC,"+activeTab+",pos");

        deviceAdapter2 = new DeviceListAdapter(this, cursor);

        // With no stored choice, clustering is on when the list has 50 or more rows.
        clustered = sharedPref.getBoolean("map_cluster_toggle", cursor.getCount() >= 50);

        // Обработка строки фильтра по имени
        SearchView searchView = (SearchView) findViewById(R.id.eSearch2);
        searchView.setQuery(sharedPref.getString("filter", ""), false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.main_search_hint));
        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.main_search_fg));
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("devlistact", "main filter save=");
                searchView.setQuery("", false);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("filter", "");
                editor.commit();
                searchView.clearFocus();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean a(String query)
            {
                String filterWhere;
                if (!query.equals("")) {
                    filterWhere = "group_type=0 AND " +
                            "(name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)";
                } else {
                    filterWhere = cachedUser;
                }
                String sql;
                String deviceColumnsStr = "";
                // Joins the column names with commas; the substring below drops the trailing
                // comma.
                int leni = deviceColumns.length;
                for(int i=0; i < leni; i++) {
                    deviceColumnsStr = deviceColumnsStr + deviceColumns[i] + ",";
                }
                sql = "SELECT " + deviceColumnsStr.substring(0, deviceColumnsStr.length()-1) + " FROM newdevstats WHERE " + filterWhere +
                        " ORDER BY group_type DESC," + activeTab + ",pos";
                try {
                    // Only the filter clause has placeholders. It takes three identical "%text%"
                    // arguments, one each for name_lc, imei and phone.
                    if (sql.contains("?")) {
                        Cursor cursor = dbHelper.database.rawQuery(sql, new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"});
                        deviceAdapter2.changeCursor(cursor);
                    } else {
                        Cursor cursor = dbHelper.database.rawQuery(sql, null);
                        deviceAdapter2.changeCursor(cursor);
                    }
                    Log.d("devlistact", "main filter=" + query );
                    query.equals("");
                } catch (Exception e) {
                    Log.d("devlistact", "query with exc.: " + e.getMessage());
                }
                return false;
            }

            // Saves the submitted text so the next start restores the filter, then hides the
            // keyboard by clearing focus.
            @Override
            public boolean b(String s) {
                Log.d("devlistact", "main filter save=" + s);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("filter", s);
                editor.commit();
                searchView.clearFocus();
                return false;
            }
        });
        // Returning true tells SearchView that the close was handled here.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.d("devlistact", "main filter save=");
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("filter", "");
                editor.commit();
                return true;
            }
        });

        // setup sort popup menu
        findViewById(R.id.main_header_sortselect).setOnClickListener(new SortMenuClickListener(this, sharedPref, searchView));
        deviceListView.setAdapter(deviceAdapter2);
        onStatusText("dev setup list query and list adapter");

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("devlistact", "loadtimer = false");
                // If there its a group than go into this group
                String[] grpFields = {"sid", "name", "group_type"};
                Cursor cursorInner = dbHelper.database.query("newdevstats", grpFields,
                        "_id = " + String.valueOf(id), null, null, null, null);
                if (cursorInner.moveToFirst()) {
                    if (cursorInner.getInt(cursorInner.getColumnIndex("group_type")) > 0) {
                        curGroupName = cursorInner.getString(cursorInner.getColumnIndex("name"));
                        structLevel++;
                        curParentId = cursorInner.getInt(cursorInner.getColumnIndex("sid"));
                        cachedUser = "parent_id=" + String.valueOf(curParentId);
                        toolbar.setTitle(curGroupName);
                        getSupportActionBar().u(R.drawable.previous);
                        // store the current level
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("struct_level", structLevel);
                        editor.putInt("cur_parent_id", curParentId);
                        editor.putString("cur_group_name", curGroupName);
                        editor.commit();
                        Cursor levelCursor = dbHelper.database.query("newdevstats", deviceColumns,
                                cachedUser , null, null, null,
                                "group_type DESC," + activeTab + ",pos");
                        deviceAdapter2.changeCursor(levelCursor);
                        if (isPaused) {
                            String str = String.valueOf(curParentId);
                            // str continues the "(parent_id=" in the query below, so the closing
                            // parenthesis here balances it. For id 12, if the helper adds nothing,
                            // the clause ends "(parent_id=12)".
                            str += buildChildGroupsFilter(curParentId) + ")";
                            try {
                                if (mapProvider.equals("yandex")) {
                                    // The Yandex map reads fewer columns than the OSM map.
                                    mapCursor = dbHelper.database.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"},
                                            "(group_type=0 OR group_type=2) AND " + "(parent_id=" + str, null, null, null, null);
                                } else {
                                    mapCursor = dbHelper.database.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"},
                                            "(group_type=0 OR group_type=2) AND " + "(parent_id=" + str,
                                            null, null, null, null);
                                }
                            } catch (Exception e) {
                                Log.d("devlistact", "read DB with " + e.toString());
                            }
                            refresh();
                            // when switch to one level below - redraw icons
                            if (mapProvider.equals("yandex"))
                                yandexHandler.sendEmptyMessage(2);
                            else if (mapProvider.equals("osm"))
                                mapHandler.sendEmptyMessage(2);
                        }
                    }
                    else {
                        structLevel++;
                        openDevice(id);
                    }
                }
                cursorInner.close();
            }
        });
        gestureDetector = new GestureDetectorCompat(this, new FlingGestureListener());
        // Every touch goes to the fling detector. Returning false lets the list still scroll and
        // deliver item clicks.
        deviceListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Return false here so that the OnItemClick callback is still available
                return false;
            }
        });

        registerForContextMenu(deviceListView);
        activeFlag = true;
        // Any message reloads the devices, but only while activeFlag is set. isActive is cleared
        // before the reload.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (activeFlag) {
                    isActive = false;
                    reloadDevices();
                }
            }
        };
        // Requeries the current list cursor and closes the wait dialog if one is shown.
        handler = new Handler() {
            @Override
            @SuppressWarnings("deprecation")
            public void handleMessage(android.os.Message msg) {
                if (deviceAdapter2 != null && deviceAdapter2.getCursor() != null)
                    deviceAdapter2.getCursor().requery();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };

        // On first launch the tablet map is not built here.
        if (isPaused && !firstLaunch) {
            initTabletMap();
        }
        try {
            // The saved visibility defaults to GONE. Errors applying it are ignored.
            int linkVisibility = sharedPref.getInt("loadingplatestate",View.GONE);
            findViewById(R.id.newmain_download_notready_lay).setVisibility(linkVisibility);
        } catch(Exception exc) {}
        checkTimezone(false);
    }

    /**
     * Turns a fast downward fling on the list into a reload request.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is required for the detector to go on and report the
            // fling.
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d ("devlistact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Only flings that are more vertical than horizontal and move downward faster than
            // 5000 px/s trigger it. uiHandler ignores the message code, so 7 just means reload.
            if (Math.abs(velocityX) < Math.abs(velocityY) && velocityY > 5000) {
                uiHandler.sendEmptyMessage(7);
            }
            return true;
        }
    }

}
