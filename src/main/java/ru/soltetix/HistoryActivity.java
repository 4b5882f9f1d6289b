/*
 * Shows a device's event history for a chosen period: a date picker opens first, the first page is
 * fetched from the monitoring server, and the parsed events are written to the local historymes
 * table and listed from there. Further pages are appended when the list is scrolled to its end.
 * Top-level events are stored with parent 0, their nested messages as rows whose parent is the
 * event's row id, and each event's route points as a serialized list in the locations column.
 * Search, the detail panel and the child list all re-query that table. The table is emptied before
 * each first-page request, on going back to the picker and on destroy, so it only ever holds the
 * current period.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;

import app.ui.HistoryAdapter;
import app.tracker.DeviceDatabase;
import app.tracker.GeoPoint;
import app.tracker.Marker;
import app.commands.LocaleIndexHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import ru.soltetix.gps_iot.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HistoryActivity extends AppCompatActivity  {

    /**
     * Set to this activity in onCreate and used as the Context for intents, dialogs, adapters and
     * toasts, including from the task callbacks; logoutToLogin casts it back to Activity to finish
     * it.
     */
    public static Context appContext;
    public String apiKey = "";
    public String userPassword = "";
    public String deviceSid = "";
    public String itemId = "";
    public String deviceName = "";
    public String latitude = "";
    public String longitude = "";
    public String imei = "";
    public String server = "";
    /**
     * Offset string read from user_tz (default "+03:00"). It is appended to the picked date-times
     * in the request and to the copied text, and handed to every HistoryAdapter.
     */
    public static String timeZone = "";
    /**
     * Sent as limit on the first-page request only; later pages use nextPageSize.
     */
    public static int pageLimit = 66;
    /**
     * Used both as the limit of each following page and as the threshold in loadNextPage: a page
     * with fewer events than this clears hasMore.
     */
    public static int nextPageSize = 14;
    /**
     * totalCount and nextTotalCount hold the server's count values and are only written to the
     * log.
     */
    public int totalCount;
    public int nextTotalCount;
    /**
     * Stays -1 until a response carries history_id. Both loaders overwrite it, so each next-page
     * request continues from the latest value. The scroll listener only requests more when it is
     * positive, and it is passed to the adapters and to HistoryMap.
     */
    public int historyId = -1;
    /**
     * Built in onCreate by replacing "/v1/" with "/v1.4/" in the server address; endpoint paths
     * such as "monitoring/history_get_first?" are appended directly to it.
     */
    public String baseUrl = "";
    /**
     * Cleared by loadFirstPage when fewer than 33 events arrive and by loadNextPage when fewer
     * than nextPageSize arrive; reset to true when a new period is picked.
     */
    public boolean hasMore = true;
    /**
     * Set to true by the scroll listener when the end is reached and back to false only by a
     * GetNextTask result or a new period, so while it is true further end-of-list events do
     * nothing.
     */
    public boolean loading = false;
    ProgressDialog progressDialog;
    /**
     * Raw date and time strings from the picker result, kept so the picker can be prefilled on
     * back or after an error. Before the first pick they are empty strings.
     */
    private String fromDate = "";
    private String toDate = "";
    private String fromTime = "";
    private String toTime = "";
    Calendar calendar = Calendar.getInstance();
    /**
     * Default for the current_dot extra when a HistoryMap result does not carry one.
     */
    int currentDot = 0;
    int pendingCount = 0;

    /**
     * Created in onCreate and closed in onDestroy; its database holds the historymes table that
     * every list and query in this activity reads.
     */
    DeviceDatabase historyDbHelper;
    public ProgressBar progressBar;
    ListView historyList;
    ListView childList;
    SearchView searchView;


    /**
     * Reads the isTablet boolean resource, so the answer follows whichever resource qualifiers
     * match the current configuration.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


    // отладочный вывод отключен
    public void logDebug(String message) {
    }

    /**
     * Picks the map activity from the map_source preference and starts it only when both
     * coordinates are neither "0" nor the nodata text; otherwise a toast is shown. The sid goes as
     * an Integer, so deviceSid must parse as an int or Integer.valueOf throws
     * NumberFormatException.
     */
    public void bnMapAction(View view)
    {
        Intent intent = null;
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String mapSource = sharedPref.getString("map_source", getString(R.string.default_map_source));
        if(mapSource.equals("yandex"))
        {
            intent = new Intent(appContext, NewYMactivity.class);
        }

        if(mapSource.equals("osm"))
        {
            intent = new Intent(appContext, OSMMapActivity.class);
        }
        intent.putExtra("sid", Integer.valueOf(deviceSid));
        intent.putExtra("name", deviceName); // название
        intent.putExtra("lat", latitude); // широта
        intent.putExtra("lng", longitude); // долгота
        // проверить широту
        if(!latitude.equals("0") && !latitude.equals(getString(R.string.nodata))
                && !longitude.equals("0") && !longitude.equals(getString(R.string.nodata)))
        {
            startActivity(intent);
        }
        else {
            Toast.makeText(appContext, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Forwards the device extras (sid as a string here) to the track screen and finishes this
     * activity; finishing runs onDestroy, which empties historymes. A failure is only logged and
     * the activity stays open.
     */
    public void bnTrackAction(View view)
    {
        Intent intent = null;
        try {
            intent  = new Intent(appContext, NewTrackActivity.class);
            intent.putExtra("name", deviceName);
            intent.putExtra("sid", deviceSid);
            intent.putExtra("id", itemId);
            intent.putExtra("lat", latitude);
            intent.putExtra("lng", longitude);
            intent.putExtra("imei", imei);
            startActivity(intent);
            finish();
        }
        catch (Exception ex)
        {
            Log.d("historyact", "map try gotoTrack with:"+ex.toString());
        }
    }

    /**
     * Same hand-off as bnTrackAction but to the short-commands screen; this activity finishes
     * after the start, and any exception is only logged.
     */
    public void bnCommandAction(View view)
    {
        Intent intent = null;
        try {
            intent  = new Intent(appContext, NewShortCommands.class);
            intent.putExtra("name", deviceName);
            intent.putExtra("sid", deviceSid);
            intent.putExtra("id", itemId);
            intent.putExtra("lat", latitude);
            intent.putExtra("lng", longitude);
            intent.putExtra("imei", imei);
            startActivity(intent);
            finish();
        }
        catch (Exception ex)
        {
            Log.d("historyact", "track try gotoCommand with:"+ex.toString());
        }
    }

    /**
     * Only the item id is forwarded to the states screen before this activity finishes.
     */
    public void bnStateAction(View view)
    {
        Intent intent = new Intent(appContext, NewDeviceStatesActivity.class);
        intent.putExtra("id", itemId);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1) // ответ от компонента выбора дат
        {
            if (data != null) {

                // Paging flags are reset so the new period can load more pages on scroll, even if
                // the previous period had stopped paging or left loading set.
                loading = false;
                hasMore = true;

                String fdate = data.getStringExtra("fdate");
                String tdate = data.getStringExtra("tdate");
                String ftime = data.getStringExtra("ftime");
                String ttime = data.getStringExtra("ttime");
                fromDate = fdate;
                toDate = tdate;
                fromTime = ftime;
                toTime = ttime;

                boolean onlyImportant = data.getBooleanExtra("imponly", false);

                // The padded strings below only feed the subtitle; the request further down uses
                // the raw fdate, tdate, ftime and ttime values.
                String fmDate = fdate.replace('-', '.');
                String tmDate = tdate.replace('-', '.');
                // убедиться что даты в правильном формате для заголовка окна
                if(fmDate.indexOf(".")<2) fmDate = "0"+fmDate; // в начале
                if(fmDate.lastIndexOf(".")<5)
                {
                    String[] parts = fmDate.split("\\.");
                    fmDate = parts[0]+".0"+parts[1]+"."+parts[2];
                }

                if(tmDate.indexOf(".")<2) tmDate = "0"+tmDate; // в начале
                if(tmDate.lastIndexOf(".")<5)
                {
                    String[] parts = tmDate.split("\\.");
                    tmDate = parts[0]+".0"+parts[1]+"."+parts[2];
                }

                // Times are padded the same way, for example "9:5:0" becomes "09:5:0" after the
                // first check and "09:05:0" after the second; the seconds are never padded.
                String fmTime = ftime;
                if(fmTime.indexOf(":")<2) fmTime = "0"+fmTime; // в начале
                if(fmTime.lastIndexOf(":")<5)
                {
                    String[] parts = fmTime.split(":");
                    fmTime = parts[0]+":0"+parts[1]+":"+parts[2];
                }

                String tmTime = ttime;
                if(tmTime.indexOf(":")<2) tmTime = "0"+tmTime; // в начале
                if(tmTime.lastIndexOf(":")<5)
                {
                    String[] parts = tmTime.split(":");
                    tmTime = parts[0]+":0"+parts[1]+":"+parts[2];
                }


                // The subtitle shows the period as "<title> from - to" using the padded forms;
                // onStart turns this subtitle into a scrolling marquee.
                getSupportActionBar().setSubtitle(getString(R.string.nh_title)+" "+fmDate+" "+fmTime+" - "+tmDate+" "+tmTime+" ");

                // запрос - обязательно границы!
                try {
                    // Each bound is date, "T", time and offset, for example a time of "10:00:00"
                    // with timeZone "+03:00" gives "...T10:00:00+03:00"; URLEncoder then writes
                    // "+" as %2B and ":" as %3A.
                    String startDate = fdate + "T" + ftime + timeZone;
                    String endDate = tdate + "T" + ttime + timeZone;

                    // The string starts with the bare device sid because startFirstFetch appends
                    // it directly after "&server_device_id=", giving for sid 42
                    // "...&server_device_id=42&limit=66&date_from=...&date_to=...".
                    String request = deviceSid  // +"&server_device_id="  - добавляется при запросе
                            + "&limit=" + String.valueOf(pageLimit)
                            + "&date_from=" + URLEncoder.encode(startDate, "UTF-8")
                            + "&date_to=" + URLEncoder.encode(endDate, "UTF-8");

                    // The imponly flag from the picker adds level=3 to the request.
                    if(onlyImportant) request+="&level=3"; // показываем только важные события

                    Log.d("historyact", "got period:"+request);
                    startFirstFetch(request);
                }
                catch (Exception ed)
                {
                    Log.d("historyact", "error data convertion from picker:"+ed.toString());
                }

            } else {
                Toast.makeText(appContext, getString(R.string.nt_datepickerror), Toast.LENGTH_SHORT).show();
            }
        }

        // Result of HistoryMap, which showItemDetails starts with request code 2.
        if(requestCode==2)
        {
            // почистить фокус!
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
            }

            // The child panel is hidden whatever the result, so the panel reopened below shows
            // only the returned row's children.
            findViewById(R.id.nh_child_lay).setVisibility(View.GONE);
            if(resultCode==RESULT_OK)
            {
                Cursor cursor = null;

                // перечитать записи с учетом строки поиска
                if(!searchView.getQuery().toString().trim().equals(""))
                {
                    cursor = historyDbHelper.database.query("historymes", null,
                            "hmes_lc LIKE ? COLLATE NOCASE",
                            new String[]{"%"+searchView.getQuery().toString().toLowerCase()+"%"}, null, null, null);
                }
                else
                {
                    cursor = historyDbHelper.database.query("historymes", null, "parent=0",
                            null, null, null, null);
                }

                // The existing adapter gets the new cursor; an adapter is only created here if
                // none was set yet.
                if(historyList.getAdapter() != null) {
                    ((HistoryAdapter)historyList.getAdapter()).swapCursor(cursor);
                }
                else {
                    HistoryAdapter historyAdapter = new HistoryAdapter(
                            appContext, cursor, timeZone, deviceSid, deviceName, historyId);
                    // Связываем данные из адаптера с нашим ListView
                    historyList.setAdapter(historyAdapter);

                }

                // из map пришло - текущая точка
                int currentDot = data.getIntExtra("current_dot", this.currentDot);

                // сместить список на одну позицию назад
                if(currentDot>0)
                {
                    // The local currentDot shadows the field; stepping back one row means a value
                    // of 5 scrolls to position 4, while 0 stays 0.
                    currentDot-=1;
                }

                // Reopens the detail panel for the row id returned by the map, then scrolls the
                // list.
                showItemDetails(data.getLongExtra("current_id", 0));
                historyList.smoothScrollToPosition(currentDot);

            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes the child panel and its cursor if it is open; otherwise the history is
        // cleared and the picker reopens. super.onBackPressed is never called, so this activity is
        // not finished here.
        if(findViewById(R.id.nh_child_lay).getVisibility()==View.VISIBLE)
        {
            findViewById(R.id.nh_child_lay).setVisibility(View.GONE);

            if(childList!=null && childList.getAdapter()!=null) {
                ((HistoryAdapter)childList.getAdapter()).getCursor().close();
            }
        }
        else
        {
            // Emptying the table before the picker opens means no rows of the old period remain
            // when the new first page arrives.
            historyDbHelper.database.delete("historymes", null, null);
            Intent intent = new Intent(appContext, DateIntPickerActivity.class);
            intent.putExtra("sid", deviceSid);
            intent.putExtra("id", itemId);
            intent.putExtra("imei", imei);
            intent.putExtra("name", deviceName);
            intent.putExtra("lat", latitude);
            intent.putExtra("lng", longitude);
            intent.putExtra("parent", 2);

            // подставить те-же даты, что были
            intent.putExtra("ofdate", fromDate.replace('-', '.'));
            intent.putExtra("otdate", toDate.replace('-', '.'));
            // The last three characters are cut off, so "10:05:00" becomes "10:05"; a time shorter
            // than three characters, such as the empty string before the first pick, is not sent.
            // Dates get '-' turned back into '.'.
            if(fromTime.length()>=3) intent.putExtra("oftime", fromTime.substring(0, fromTime.length()-3));
            if(toTime.length()>=3) intent.putExtra("ottime", toTime.substring(0, toTime.length()-3));

            // The picker's answer comes back to onActivityResult with request code 1, which starts
            // a new first-page fetch.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        // On Android 15 and newer the content root gets an insets listener that adds a black view
        // as tall as the status bar inset, and passes the insets on unchanged.
        if (Build.VERSION.SDK_INT >= Build. VERSION_CODES.VANILLA_ICE_CREAM) {
            View rootView = findViewById(android.R.id.content);
            rootView.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());

                View statusBarBg = new View(getWindow().getContext());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.top);
                statusBarBg.setLayoutParams(params);
                statusBarBg.setBackgroundColor(getColor(android.R.color.black));
                ((ViewGroup) view).addView(statusBarBg);

                return windowInsets;
            });
        }
        // переключить локаль
        Resources res = getResources();
        // The locale is applied before setContentView so the inflated layout and later getString
        // calls use it. The saved language index defaults to LocaleIndexHelper's index for the
        // system language and selects an entry of locale_list.
        Configuration conf = res.getConfiguration();
        // подгрузить настройки в локаль
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int languageIndex = sharedPref.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()));
        String[] locList = getResources().getStringArray(R.array.locale_list);
        conf.locale = new Locale(locList[languageIndex]);
        res.updateConfiguration(conf, res.getDisplayMetrics());


        setContentView(R.layout.newhistory_layout);

        MaterialToolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle("");
        Log.d("historyact", "history create");

        // Credentials and server come from the same preferences file; the password is URL-encoded
        // when requests are built, the api key is appended as is.
        apiKey = sharedPref.getString("api_key", "");
        userPassword = sharedPref.getString("user_pwd", "");
        server = sharedPref.getString("server", getString(R.string.newhost));
        timeZone = sharedPref.getString("user_tz", "+03:00");

        // appContext is set before any task or dialog can use it.
        baseUrl = server.replace("/v1/","/v1.4/");
        appContext = this;

        // The linearLayout38 block is hidden only when the device is a tablet and the
        // show_as_tablet preference, which defaults to that same check, is on.
        boolean isTabletUI = sharedPref.getBoolean("show_as_tablet", isTablet(this));

        if(isTablet(appContext) && isTabletUI)
        {
            findViewById(R.id.linearLayout38).setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // All device values arrive as string extras and are forwarded unchanged to the other
        // screens; an absent extra leaves the field null.
        deviceSid = intent.getStringExtra("sid");
        deviceName = intent.getStringExtra("name");
        itemId = intent.getStringExtra("id");
        latitude = intent.getStringExtra("lat");
        longitude = intent.getStringExtra("lng");
        imei = intent.getStringExtra("imei");

        getSupportActionBar().setTitle(deviceName);

        Log.d("historyact", "goto date pick");
        // The picker is started before the rest of onCreate runs, with empty previous dates, and
        // the list stays empty until its result arrives.
        Intent pickdateintent = new Intent(appContext, DateIntPickerActivity.class);
        pickdateintent.putExtra("sid", deviceSid);
        pickdateintent.putExtra("id", itemId);
        pickdateintent.putExtra("imei", imei);
        pickdateintent.putExtra("name", deviceName);
        pickdateintent.putExtra("lat", latitude);
        pickdateintent.putExtra("lng", longitude);
        pickdateintent.putExtra("parent", 2);

        // подставить те-же даты, что были
        pickdateintent.putExtra("ofdate", fromDate);
        pickdateintent.putExtra("otdate", toDate);
        pickdateintent.putExtra("oftime", fromTime);
        pickdateintent.putExtra("ottime", toTime);

        startActivityForResult(pickdateintent, 1);


        // Creating the database after starting the picker still works because onActivityResult is
        // delivered only after onCreate has returned.
        historyDbHelper = new DeviceDatabase(appContext);
        progressBar = (ProgressBar) findViewById(R.id.nh_pbar);
        historyList = (ListView) findViewById(R.id.historyView);

        // Listener, который отслеживает, когда пользователь доскроллил до конца списка
        // если больше нет данных - не надо и посылать запрос!
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the list is longer than the screen and its last row is visible, for
                // example 66 rows with 10 visible and the first visible at 56; the loading flag
                // keeps repeated scroll callbacks from firing twice.
                if (totalItemCount > visibleItemCount && (firstVisibleItem == (totalItemCount - visibleItemCount)) && !loading) {
                    Log.d("historyact", "end of scroll");
                    loading = true;
                    // Without a positive history id or more pages nothing is requested, and
                    // loading stays true until a new period is picked.
                    if(historyId>0 && hasMore)
                    {
                        // The next-page query carries only the paging cursor and size, for example
                        // "&history_id=17&limit=14"; startNextFetch adds the credentials in front.
                        String curlString = "&history_id=" + String.valueOf(historyId)
                                + "&limit=" + String.valueOf(nextPageSize);
                        progressBar.setVisibility(View.VISIBLE);
                        startNextFetch(curlString);
                    }
                }
            }
        });

        // A tap hides the keyboard and opens the detail panel for the id the list reports, which
        // showItemDetails looks up as the _id column.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                searchView.clearFocus();
                // почистить фокус!
                View v = getCurrentFocus();

                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }

                showItemDetails(id);
            }
        });


        childList = (ListView) findViewById(R.id.historyChildView);
        // Tapping the child overlay closes the child adapter's cursor and hides it; the overlay is
        // only shown after showItemDetails has set that adapter.
        findViewById(R.id.nh_child_lay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HistoryAdapter)childList.getAdapter()).getCursor().close();
                view.setVisibility(View.GONE);
            }
        });
        searchView = findViewById(R.id.nh_search);
        searchView.setQueryHint(getString(R.string.nh_search_hint));
        searchView.setIconifiedByDefault(false);

        // извлечь кнопку закрыть
        ImageView closeButtonItem = (ImageView)searchView.findViewById(R.id.search_close_btn);
        // The close button empties the query without submitting it and drops focus.
        closeButtonItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                findViewById(R.id.nh_errmsg).setVisibility(View.GONE);

                // A non-empty query matches the lower-cased hmes_lc text of all rows, top-level
                // and children, with "%" and "_" typed by the user acting as LIKE wildcards; no
                // match shows the empty-result message.
                if(!s.trim().equals("")) {
                    Cursor srcCursor = historyDbHelper.database.query("historymes", null, "hmes_lc LIKE ? COLLATE NOCASE",
                            new String[]{"%" + s.toLowerCase() + "%"}, null, null, null);
                    if (historyList.getAdapter() != null) {
                        ((HistoryAdapter) historyList.getAdapter()).swapCursor(srcCursor);
                    }
                    if(srcCursor.getCount()==0) showEmptyMessage();
                }
                else
                {
                    // An empty query restores the top-level rows; an empty table shows the
                    // no-messages text instead.
                    Cursor cursor = historyDbHelper.database.query("historymes", null, "parent=0",
                            null, null, null, null);
                    // пустота по сообщениям
                    if(cursor.getCount()==0) {
                        findViewById(R.id.nh_errmsg).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.nh_errmsg)).setText(getString(R.string.nh_nomsg));
                    }

                    if (historyList.getAdapter() != null) {
                        ((HistoryAdapter) historyList.getAdapter()).swapCursor(cursor);
                    }
                    searchView.clearFocus();
                }
                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchWord) {

                findViewById(R.id.nh_errmsg).setVisibility(View.GONE);

                // Typing filters live with the same two branches as submit, but the empty branch
                // keeps focus on the field.
                if(!searchWord.trim().equals("")) {
                    Cursor cursor = historyDbHelper.database.query("historymes", null,
                            "hmes_lc LIKE ? COLLATE NOCASE",
                            new String[]{"%"+searchWord.toLowerCase()+"%"}, null, null, null);
                    if (historyList.getAdapter() != null) {
                        ((HistoryAdapter) historyList.getAdapter()).swapCursor(cursor);
                    }
                    if(cursor.getCount()==0) showEmptyMessage();
                }
                else
                {
                    Cursor cursor = historyDbHelper.database.query("historymes", null, "parent=0",
                            null, null, null, null);
                    // пустота по сообщениям
                    if(cursor.getCount()==0) {
                        findViewById(R.id.nh_errmsg).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.nh_errmsg)).setText(getString(R.string.nh_nomsg));
                    }

                    if (historyList.getAdapter() != null) {
                        ((HistoryAdapter) historyList.getAdapter()).swapCursor(cursor);
                    }
                }

                return false;
            }

        });

        searchView.clearFocus();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar uses the newtrack_menu; only the home item is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.newtrack_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {

        // The dialog is dismissed before the window goes away.
        if(progressDialog!=null)
        {
            progressDialog.dismiss();
        }

        // The table is emptied, the list cursor closed and then the helper closed, in that order,
        // so no cursor outlives the database.
        historyDbHelper.database.delete("historymes", null, null);
        if ((HistoryAdapter)historyList.getAdapter() != null) {
            ((HistoryAdapter)historyList.getAdapter()).getCursor().close();
        }
        historyDbHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is routed through onBackPressed, so it either closes the child panel or clears the
        // data and reopens the picker.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // почистить фокус с задержкой
        Handler handler = new Handler();
        // Focus and the keyboard are cleared 500 ms after resume, after the window has taken its
        // initial focus.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.clearFocus();
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
            }
        }, 500);

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // The toolbar's private subtitle view is reached by reflection to shrink its text and
            // make it scroll; any exception, such as the field being absent or null, is only
            // logged.
            Field field = Toolbar.class.getDeclaredField("mSubtitleTextView");
            field.setAccessible(true);
            TextView tv = (TextView)field.get(toolbar);
            tv.setTextSize(12);
            tv.setMaxEms(25);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 repeats the marquee forever, and setSelected(true) is needed
            // for the marquee to start moving.
            tv.setMarqueeRepeatLimit(-1);
            tv.setSelected(true);
        }
        catch (Exception ex)
        {
            Log.d("historyact", "updatesubtitle with ex:"+ex.toString());
        }
    }

    /**
     * Builds the first-page URL and starts GetFirstTask only when a network is connected; offline,
     * a toast is shown and the current list stays.
     */
    public void startFirstFetch(String curlString) {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String initialURL=baseUrl+"monitoring/history_get_first?"
                    + "api_key="+apiKey;

            try {
                // The password is URL-encoded and curlString completes the server_device_id
                // parameter; if encoding throws, both parts are left out of the URL.
                initialURL+="&pwd="+ URLEncoder.encode(userPassword, "UTF-8")+"&server_device_id="+curlString;
            } catch (UnsupportedEncodingException e) {
                Log.d("historyact", e.toString());
            }

            // Runs on the UI thread; GetFirstTask clears the table and shows the wait dialog
            // before the download starts.
            new GetFirstTask().execute(new String[]{initialURL});
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Runs on the background thread. Returns "OK" for server code 1001, the raw code string for
     * other codes, "no_history" when no events came, or "error.invalid url" on a bad HTTP status
     * or any exception. Events are written to historymes as they are read.
     */
    private String loadFirstPage(String urlString) throws IOException {
        logDebug("dev devstatrequest begin");
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;

            // The https check looks anywhere in the URL; both branches send POST with all
            // parameters in the query string and no body.
            if(url.toString().contains("https")) {

                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(45000 /* milliseconds */);
            conn.setDoInput(true);

            // Starts the query
            Log.d("historyact", "send history getfirst request");

            conn.connect();
            int response = conn.getResponseCode();
            // Any non-200 status returns the same string as a failed connection.
            if (response != HttpsURLConnection.HTTP_OK) {
                logDebug("history getfirst error");
                return "error.invalid url";
            }

            is = conn.getInputStream();
            Log.d("historyact", "got response on history getfirst");

            InputStreamReader isr = new InputStreamReader(is, "UTF-8");

            Marker marker;
            JsonReader jsonReader = new JsonReader(isr);
            String codeValue="";

            jsonReader.beginObject();
            int gotEvents=0;
            try {
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        String codeString = jsonReader.nextString();
                        // Only 1001 is turned into "OK"; any other code is returned verbatim and
                        // chooses the toast in showFirstResult.
                        if(codeString.equals("1001")) codeValue="OK";
                        else codeValue=codeString;
                    }
                    else if(name.equals("history_id"))
                    {
                        historyId = jsonReader.nextInt();
                    }
                    else if(name.equals("count"))
                    {
                        totalCount = jsonReader.nextInt();
                    }
                    else if(name.equals("history") && codeValue.equals("OK"))
                    {
                        // массив состояний
                        if(jsonReader.peek()==JsonToken.BEGIN_ARRAY)
                        {
                            jsonReader.beginArray();
                        }
                        else
                        {
                            // A history value that is not an array ends parsing at once with
                            // "no_history".
                            jsonReader.close();
                            Log.d("historyact", "got history list - no history");
                            if(is!=null) is.close();
                            return "no_history";
                        }

                        // начинаем читать детали
                        while(jsonReader.hasNext())
                        {
                            // проверить начало объекта - иначе пропустить
                            if(jsonReader.peek()==JsonToken.BEGIN_OBJECT)
                            {
                                // Array elements that are not objects are skipped.
                                jsonReader.beginObject();
                            }
                            else
                            {
                                jsonReader.skipValue();
                                continue;
                            }

                            // The Marker holds the event: title gets the labelled dtime, subtitle
                            // the labelled stime, note the msg text, count the lvl. lat and lng
                            // are read but not written to the table.
                            marker = new Marker();
                            while(jsonReader.hasNext())
                            {
                                String stName = jsonReader.nextName();

                                if(stName.equals("stime")) marker.subtitle = getString(R.string.nh_stime)+": "+jsonReader.nextString(); // s_ts
                                else if(stName.equals("dtime")) marker.title = getString(R.string.nh_dtime)+": "+jsonReader.nextString(); // d_ts
                                else if(stName.equals("msg"))
                                {
                                    // A msg that is not a string, such as null, is skipped and
                                    // note keeps its prior value.
                                    if(jsonReader.peek()==JsonToken.STRING) {
                                        marker.note = jsonReader.nextString(); // hmes
                                    }
                                    else
                                    {
                                        jsonReader.skipValue();
                                    }

                                }
                                else if(stName.equals("lvl")) marker.count = jsonReader.nextInt();
                                else if(stName.equals("lat")) marker.latitude = jsonReader.nextDouble();
                                else if(stName.equals("lng")) marker.longitude = jsonReader.nextDouble();
                                else if(stName.equals("location"))
                                {
                                    // Each location object becomes a GeoPoint: gps goes to valid,
                                    // radius to accuracy and the point's dtime to address; a
                                    // non-array location leaves children unset.
                                    if(jsonReader.peek()==JsonToken.BEGIN_ARRAY)
                                    {
                                        jsonReader.beginArray();
                                        // начинаем читать точки маршрута в маркер
                                        marker.children = new  ArrayList<GeoPoint>();

                                        while (jsonReader.hasNext())
                                        {
                                            if(jsonReader.peek()==JsonToken.BEGIN_OBJECT)
                                            {
                                                jsonReader.beginObject();
                                            }
                                            else
                                            {
                                                jsonReader.skipValue();
                                                continue;
                                            }

                                            GeoPoint point = new GeoPoint();
                                            while(jsonReader.hasNext())
                                            {
                                                String pstName = jsonReader.nextName();
                                                if(pstName.equals("lat")) point.latitude = jsonReader.nextDouble();
                                                else if(pstName.equals("lng")) point.longitude = jsonReader.nextDouble();
                                                else if(pstName.equals("gps")) point.valid = jsonReader.nextBoolean();
                                                else if(pstName.equals("radius")) point.accuracy = jsonReader.nextInt();
                                                else if(pstName.equals("dtime")) point.address = jsonReader.nextString();
                                                else jsonReader.skipValue();
                                            }
                                            jsonReader.endObject();
                                            marker.children.add(point);
                                        }
                                        jsonReader.endArray();
                                    }
                                    else
                                    {
                                        jsonReader.skipValue();
                                    }
                                }
                                else if(stName.equals("messages"))
                                {
                                    // Nested messages are read recursively; readMessages returns
                                    // null on a non-array or a parse error.
                                    marker.items = readMessages(jsonReader);
                                }

                                else jsonReader.skipValue();
                            }

                            // Counted before insertion, so the count is of parsed events, not of
                            // successful inserts.
                            gotEvents++;

                            // пишем маркер в базу
                            ContentValues cv = new ContentValues();
                            // d_ts and s_ts keep the label prefixes; hmes_lc holds the lower-cased
                            // text that every search queries.
                            cv.put("d_ts", marker.title);
                            cv.put("s_ts", marker.subtitle);
                            cv.put("hmes", marker.note);
                            cv.put("hmes_lc", marker.note.toLowerCase());
                            cv.put("lvl", marker.count);
                            cv.put("parent", 0); // root element

                            // пишем массив точек - bytearray
                            try {
                                // The point list is stored as a Java-serialized blob that
                                // showItemDetails reads back. A missing list writes a null
                                // reference that reads back as null, and a serialization failure
                                // leaves the column out.
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                ObjectOutputStream dataOut = new ObjectOutputStream(bos);
                                dataOut.writeObject(marker.children);
                                dataOut.flush();
                                byte[] byteArray = bos.toByteArray();

                                cv.put("locations", byteArray);
                            }
                            catch (Exception e)
                            {
                                Log.d("historyact", "try to convert locations to bytes with ex:"+e.toString());
                            }

                            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and
                            // that value becomes the parent of the child rows.
                            long result = historyDbHelper.database.insert("historymes", null, cv);

                            // если есть дочерние сообщения - записать их
                            if(marker.items!=null && marker.items.size()>0)
                            {
                                // Only direct child messages become rows; messages nested deeper
                                // inside a child are not stored.
                                for(Marker item : (ArrayList<Marker>) marker.items)
                                {
                                    ContentValues cvsub = new ContentValues();
                                    cvsub.put("d_ts", item.title);
                                    cvsub.put("s_ts", item.subtitle);
                                    cvsub.put("hmes", item.note);
                                    cvsub.put("hmes_lc", item.note.toLowerCase());
                                    cvsub.put("lvl", item.count);
                                    cvsub.put("parent", result); // родительская запись

                                    historyDbHelper.database.insert("historymes", null, cvsub);
                                }
                            }

                            jsonReader.endObject();
                        }
                        jsonReader.endArray();

                        // An empty array yields "no_history" rather than "OK".
                        if(gotEvents==0) codeValue="no_history";
                        Log.d("historyact", "history getfirst got:"+String.valueOf(gotEvents)+" must cnt:"+String.valueOf(totalCount));
                        // A first page of fewer than 33 events clears hasMore, so for example 20
                        // events stop paging while 40 allow it.
                        if(gotEvents<33)
                        {
                            hasMore = false;
                        }
                        else
                        {
                            hasMore = true;
                        }
                    }
                    else
                    {
                        // Unknown keys are skipped, and so is a history key that arrives before a
                        // code of 1001, since codeValue is not yet "OK".
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();
                if(is!=null) is.close();
                // Success leaves through this return; the stream is closed here and again by the
                // finally blocks.
                return codeValue;
            }
            catch (Exception ex)
            {
                // A parse error is logged and control falls through to the final error return.
                Log.d("historyact", ex.toString());
                logDebug("his getfirst exception "+ex.toString());
            }
            finally {
                if(is!=null) is.close();
            }

        }
        catch (Exception e)
        {
            Log.d("historyact", e.toString());
            logDebug("his getfirst exception "+e.toString());
        }
        finally {
            if(is!=null) is.close();
        }

        // Reached only after an exception in either try block.
        return "error.invalid url";
    }

    /**
     * Reads an array of child messages into Markers with the same labelled fields as top-level
     * events, recursing for deeper messages arrays. Returns null for a non-array value or a parse
     * error, and stops at the first non-object element, returning what it has collected so far.
     */
    public ArrayList readMessages(JsonReader reader) {

        ArrayList gotItems = new ArrayList<Marker>();
        try {
            // проверить начало массива
            if(reader.peek()== JsonToken.BEGIN_ARRAY)
            {
                reader.beginArray();
            } else {
                reader.skipValue();
                return null;
            }

            while (reader.hasNext()) {
                // проверить начало объекта
                if(reader.peek()==JsonToken.BEGIN_OBJECT)
                {
                    reader.beginObject();
                }
                else
                {
                    reader.skipValue();
                    return gotItems;
                }

                Marker subitem = new Marker();

                while (reader.hasNext()) {
                    String stName = reader.nextName();
                    if(stName.equals("stime")) subitem.subtitle = getString(R.string.nh_stime)+": "+reader.nextString();
                    else if(stName.equals("dtime")) subitem.title = getString(R.string.nh_dtime)+": "+reader.nextString();
                    else if(stName.equals("msg")) subitem.note = reader.nextString();
                    else if(stName.equals("lvl")) subitem.count = reader.nextInt();
                    else if(stName.equals("lat")) subitem.latitude = reader.nextDouble();
                    else if(stName.equals("lng")) subitem.longitude = reader.nextDouble();
                    else if(stName.equals("messages")) subitem.items = readMessages(reader);
                    else reader.skipValue();
                }
                reader.endObject();
                gotItems.add(subitem);
            }
            reader.endArray(); // массив внутренний
            return gotItems;
        }
        catch (Exception e)
        {
            Log.d("historyact", "get pkg messages with ex:"+e.toString());
            return null;
        }
    }


    /**
     * Raw AsyncTask: doInBackground and onPostExecute only cast and delegate to fetchFirstPage and
     * showFirstResult.
     */
    public class GetFirstTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download: a non-cancelable wait dialog is shown and
            // the table is emptied, so the first page rebuilds it from scratch.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.nh_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            historyDbHelper.database.delete("historymes", null, null);
        }

        /**
         * An IOException that escapes loadFirstPage, such as from closing the stream, dismisses
         * the dialog and maps to the generic error string.
         */
        protected String fetchFirstPage(String... params) {

            try {
                return loadFirstPage(params[0]);
            }
            catch (IOException e) {

                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return "error.invalid url";
            }
        }

        protected void showFirstResult(String result) {
            // When the activity is finishing, the result is dropped and no view is touched.
            if(isFinishing()) return; // защита от смерти активити, если за время запроса активити убили!


            searchView.clearFocus();
            // почистить фокус!
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
            }

            // убрать фильтрацию старой строки
            searchView.setEnabled(false);
            // The search query is reset so the new period's list is not filtered by old text.
            searchView.setQuery("", false);
            searchView.setEnabled(true);

            // On success a new adapter over the top-level rows replaces the old one, and the wait
            // dialog is closed.
            if(result.equals("OK"))
            {
                findViewById(R.id.nh_errmsg).setVisibility(View.GONE);
                // Generate ListView from Cursor
                Cursor cursor =  historyDbHelper.database.query("historymes",
                        null,  "parent=0", null, null, null, null);
                HistoryAdapter historyAdapter = new HistoryAdapter(
                        appContext, cursor, timeZone, deviceSid, deviceName, historyId);

                // Связываем данные из адаптера с нашим ListView
                historyList.setAdapter(historyAdapter);
                historyList.setVisibility(View.VISIBLE);

                if(progressDialog!=null) progressDialog.dismiss();
            }
            else
            {
                if(progressDialog!=null) progressDialog.dismiss();

                // "no_history" hides the list and shows the no-messages text; the user stays on
                // this screen.
                if(result.equals("no_history")) {
                    TextView errorView = (TextView)findViewById(R.id.nh_errmsg);
                    errorView.setText(getString(R.string.nh_nomsg));
                    errorView.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                }
                else {
                    // Each known server code gets its own toast. Codes 2001, 2115 and 2116 log the
                    // user out and return; every other failure reopens the picker with the
                    // previous period.
                    if (result.equals("3112")) {
                        Toast.makeText(appContext, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                    } else if (result.equals("1007")) {
                        Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                    } else if (result.equals("1009")) {
                        Toast.makeText(appContext, getString(R.string.ec1009), Toast.LENGTH_LONG).show();
                    } else if (result.equals("2001") || result.equals("2115")|| result.equals("2116")) {
                        Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                        logoutToLogin();
                        return;
                    } else if (result.equals("3001")) {
                        Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();

                    // вызов на выбор дат и переход назад!!!
                    Log.d("historyact", "goto date pick");
                    Intent pickdateintent = new Intent(appContext, DateIntPickerActivity.class);
                    pickdateintent.putExtra("sid", deviceSid);
                    pickdateintent.putExtra("id", itemId);
                    pickdateintent.putExtra("imei", imei);
                    pickdateintent.putExtra("name", deviceName);
                    pickdateintent.putExtra("lat", latitude);
                    pickdateintent.putExtra("lng", longitude);
                    pickdateintent.putExtra("parent", 2);
                    // подставить те-же даты, что были
                    pickdateintent.putExtra("ofdate", fromDate.replace('-', '.'));
                    pickdateintent.putExtra("otdate", toDate.replace('-', '.'));
                    // The seconds are cut off as in onBackPressed, so "10:05:00" becomes "10:05".
                    pickdateintent.putExtra("oftime", fromTime.substring(0, fromTime.length() - 3));
                    pickdateintent.putExtra("ottime", toTime.substring(0, toTime.length() - 3));

                    startActivityForResult(pickdateintent, 1);
                }
            }

            Log.d("historyact", result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFirstPage((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFirstResult((String)result);
        }
    } // конец класс таск




    /**
     * Like startFirstFetch but calls history_get_next, with the api key right after "?" and
     * curlString carrying history_id and limit instead of a device id.
     */
    public void startNextFetch(String curlString) {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String initialURL=baseUrl+"monitoring/history_get_next?";

            try {
                initialURL+="api_key="+apiKey+"&pwd="+URLEncoder.encode(userPassword, "UTF-8")+curlString;
            } catch (UnsupportedEncodingException e) {
                Log.d("historyact", e.toString());
            }

            // The progress bar was already shown by the scroll listener; showResult hides it
            // again.
            new GetNextTask().execute(new String[]{initialURL});
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Raw AsyncTask with no onPreExecute, so the table is not cleared and each page's rows are
     * added to those already stored.
     */
    public class GetNextTask extends AsyncTask {

        protected String fetch(String... params) {
            try {
                return loadNextPage(params[0]);
            } catch (IOException e) {
                return "error.invalid url";
            }
        }

        protected void showResult(String result) {

            // On success loading is cleared and the list is re-queried with the current search
            // text, so the new rows appear under the same filter.
            if(result.equals("OK"))
            {
                loading = false;

                if(!searchView.getQuery().toString().trim().equals(""))
                {
                    Cursor cursor =  historyDbHelper.database.query("historymes",
                            null,  "hmes_lc LIKE ? COLLATE NOCASE",
                            new String[]{"%"+searchView.getQuery().toString().toLowerCase()+"%"}, null, null, null);

                    if(historyList.getAdapter() != null) {
                        ((HistoryAdapter)historyList.getAdapter()).swapCursor(cursor);
                    }
                }
                else {
                    // This branch uses the list adapter without a null check, since paging is only
                    // triggered once a first-page list exists.
                    Cursor cursor = historyDbHelper.database.query("historymes",
                            null, "parent=0", null, null, null, null);

                    ((HistoryAdapter) historyList.getAdapter()).swapCursor(cursor);
                }

                progressBar.setVisibility(View.GONE);
            }
            else
            {
                // Every failure clears loading so the next scroll to the end can try again; 2001,
                // 2115 and 2116 also log the user out.
                progressBar.setVisibility(View.GONE);
                loading = false;
                if(result.equals("3112")) {
                    Toast.makeText(appContext, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                }
                else if(result.equals("1007")) {
                    Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                } else if(result.equals("2002")) {
                    Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else if(result.equals("2001") || result.equals("2115")|| result.equals("2116")) {
                    Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                    logoutToLogin();
                }
                else if(result.equals("1011")) {
                    Toast.makeText(appContext, getString(R.string.ec1011), Toast.LENGTH_LONG).show();
                }
                else if(result.equals("3001")) {
                    Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("historyact", result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }
    }

    /**
     * Same parsing and storage as loadFirstPage, except that count goes to nextTotalCount, an
     * empty page still returns "OK", and hasMore follows nextPageSize. A "no_history" result
     * reaches showResult's generic error toast.
     */
    private String loadNextPage(String urlString) throws IOException {
        logDebug("his getnext begin");
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;

            if(url.toString().contains("https")) {

                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(45000 /* milliseconds */);
            conn.setDoInput(true);

            // Starts the query
            Log.d("historyact", "send history getnext request");
            conn.connect();
            int response = conn.getResponseCode();
            if (response != HttpsURLConnection.HTTP_OK) {
                logDebug("history getnext error");
                return "error.invalid url";
            }

            is = conn.getInputStream();
            Log.d("historyact", "got response on history getnext");

            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            Marker marker;
            JsonReader jsonReader = new JsonReader(isr);
            String codeValue="";

            jsonReader.beginObject();

            int gotEvents=0;
            try {
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        String codeString = jsonReader.nextString();
                        if(codeString.equals("1001")) codeValue="OK";
                        else codeValue=codeString;
                    }
                    else if(name.equals("history_id")) historyId = jsonReader.nextInt();
                    else if(name.equals("count")) nextTotalCount = jsonReader.nextInt();
                    else if(name.equals("history") && codeValue.equals("OK"))
                    {
                        // массив состояний
                        if(jsonReader.peek()==JsonToken.BEGIN_ARRAY)
                        {
                            jsonReader.beginArray();
                        }
                        else
                        {
                            jsonReader.close();
                            Log.d("historyact", "got history list - no history");
                            if(is!=null) is.close();
                            return "no_history";
                        }

                        // начинаем читать детали
                        while(jsonReader.hasNext())
                        {
                            // проверить начало объекта - иначе пропустить
                            if(jsonReader.peek()==JsonToken.BEGIN_OBJECT)
                            {
                                jsonReader.beginObject();
                            }
                            else
                            {
                                jsonReader.skipValue();
                                continue;
                            }

                            marker = new Marker();
                            while(jsonReader.hasNext())
                            {
                                String stName = jsonReader.nextName();

                                if(stName.equals("stime")) marker.subtitle = getString(R.string.nh_stime)+": "+jsonReader.nextString();
                                else if(stName.equals("dtime")) marker.title = getString(R.string.nh_dtime)+": "+jsonReader.nextString();
                                else if(stName.equals("msg"))
                                {
                                    if(jsonReader.peek()==JsonToken.STRING) {
                                        marker.note = jsonReader.nextString();
                                    }
                                    else
                                    {
                                        jsonReader.skipValue();
                                    }
                                }
                                else if(stName.equals("lvl")) marker.count = jsonReader.nextInt();
                                else if(stName.equals("lat")) marker.latitude = jsonReader.nextDouble();
                                else if(stName.equals("lng")) marker.longitude = jsonReader.nextDouble();
                                else if(stName.equals("location"))
                                {
                                    if(jsonReader.peek()==JsonToken.BEGIN_ARRAY)
                                    {
                                        jsonReader.beginArray();
                                        // начинаем читать точки маршрута в маркер
                                        marker.children = new  ArrayList<GeoPoint>();

                                        while (jsonReader.hasNext())
                                        {
                                            if(jsonReader.peek()==JsonToken.BEGIN_OBJECT)
                                            {
                                                jsonReader.beginObject();
                                            }
                                            else
                                            {
                                                jsonReader.skipValue();
                                                continue;
                                            }

                                            GeoPoint point = new GeoPoint();
                                            while(jsonReader.hasNext())
                                            {
                                                String pstName = jsonReader.nextName();
                                                if(pstName.equals("lat")) point.latitude = jsonReader.nextDouble();
                                                else if(pstName.equals("lng")) point.longitude = jsonReader.nextDouble();
                                                else if(pstName.equals("gps")) point.valid = jsonReader.nextBoolean();
                                                else if(pstName.equals("radius")) point.accuracy = jsonReader.nextInt();
                                                else if(pstName.equals("dtime")) point.address = jsonReader.nextString();
                                                else jsonReader.skipValue();
                                            }
                                            jsonReader.endObject();
                                            marker.children.add(point);
                                        }
                                        jsonReader.endArray();
                                    }
                                    else
                                    {
                                        jsonReader.skipValue();
                                    }
                                }
                                else if(stName.equals("messages"))
                                {
                                    marker.items = readMessages(jsonReader);
                                }
                                else jsonReader.skipValue();
                            }
                            gotEvents++;
                            // пишем маркер в базу
                            ContentValues cv = new ContentValues();
                            cv.put("d_ts", marker.title);
                            cv.put("s_ts", marker.subtitle);
                            cv.put("hmes", marker.note);
                            cv.put("hmes_lc", marker.note.toLowerCase());
                            cv.put("lvl", marker.count);
                            cv.put("parent", 0); // root element

                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                ObjectOutputStream dataOut = new ObjectOutputStream(bos);
                                dataOut.writeObject(marker.children);
                                dataOut.flush();
                                byte[] byteArray = bos.toByteArray();
                                cv.put("locations", byteArray);
                            }
                            catch (Exception e)
                            {
                                Log.d("historyact", "try to convert locations to bytes with ex:"+e.toString());
                            }

                            long result = historyDbHelper.database.insert("historymes", null, cv);

                            // --------------------------------------------------------------
                            // если есть дочерние сообщения - записать их
                            if(marker.items!=null && marker.items.size()>0)
                            {
                                for(Marker item : (ArrayList<Marker>) marker.items)
                                {
                                    ContentValues cvsub = new ContentValues();
                                    cvsub.put("d_ts", item.title);
                                    cvsub.put("s_ts", item.subtitle);
                                    cvsub.put("hmes", item.note);
                                    cvsub.put("hmes_lc", item.note.toLowerCase());
                                    cvsub.put("lvl", item.count);
                                    cvsub.put("parent", result); // родительская запись

                                    historyDbHelper.database.insert("historymes", null, cvsub);
                                }
                            }
                            // --------------------------------------------------------------

                            jsonReader.endObject(); // end of detail object
                        }
                        jsonReader.endArray();

                        Log.d("historyact", "history getnext got:"+String.valueOf(gotEvents)+" must cnt:"+String.valueOf(nextTotalCount));
                        // With nextPageSize 14, a page of 10 events stops paging while 14 allow
                        // another request.
                        if(gotEvents < nextPageSize)
                        {
                            hasMore = false;
                        }
                        else
                        {
                            hasMore = true;
                        }
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();
                if(is!=null) is.close();
                return codeValue;
            }
            catch (Exception ex)
            {
                Log.d("historyact", ex.toString());
                logDebug("his getnext exception "+ex.toString());
            }
            finally {
                if(is!=null) is.close();
            }
        }
        catch (Exception e)
        {
            Log.d("historyact", e.toString());
            logDebug("his getnext exception "+e.toString());
        }
        finally {
            if(is!=null) is.close();
        }

        return "error.invalid url";
    }


    /**
     * The parameter itemId is a historymes row id and shadows the string field of the same name.
     * Fills the detail texts, sets up the copy and map buttons, and lists the row's children in
     * the child panel, keeping the search filter.
     */
    public void showItemDetails(long itemId)
    {
        // получить курсор - где ид
        Cursor cursor = historyDbHelper.database.query("historymes",
                null, "_id="+String.valueOf(itemId), null, null, null, null);

        // The map button starts hidden and is shown only when the row has stored route points.
        findViewById(R.id.nhcpi_map).setVisibility(View.GONE);
        // The previous child cursor is closed before a new child adapter replaces it.
        if(childList.getAdapter()!=null) {
            ((HistoryAdapter)childList.getAdapter()).getCursor().close();
        }

        // подставить элементы - и показать
        if(cursor.moveToFirst()) {

            final String dtime = cursor.getString(cursor.getColumnIndex("d_ts"));
            final String stime = cursor.getString(cursor.getColumnIndex("s_ts"));
            final String msg = cursor.getString(cursor.getColumnIndex("hmes"));

            ((TextView)findViewById(R.id.nhpi_dtime)).setText(dtime);
            ((TextView)findViewById(R.id.nhpi_stime)).setText(stime);
            ((TextView)findViewById(R.id.nhpi_msg)).setText(msg);

            // кнопка копирования - в буфер
            findViewById(R.id.nhcpi_copy_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Toast.makeText(appContext, getString(R.string.nh_item_copied), Toast.LENGTH_LONG).show();
                        // The copied text puts the offset after each labelled time and "\n\r"
                        // before the message, for example "<label>: 10:00:00+03:00 <label>:
                        // 10:00:05+03:00" followed by the text.
                        String copyString = dtime + timeZone+" " + stime + timeZone +"\n\r" + msg;
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("1", copyString);
                        clipboard.setPrimaryClip(clip);
                    }
                    catch (Exception vx)
                    {
                        // If copying throws, an error dialog is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(appContext.getString(R.string.error));
                        builder.setMessage(appContext.getString(R.string.nh_item_copy_fail));
                        builder.show();

                    }
                }
            });

            byte[] child_locations = cursor.getBlob(cursor.getColumnIndex("locations"));

            if(child_locations!=null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(child_locations);
                    ObjectInputStream pis = new ObjectInputStream(bais);
                    // The blob written by the loaders is deserialized back into the point list; a
                    // null blob, null list, empty list or read error leaves the map button hidden.
                    final ArrayList<GeoPoint> gotPoints = (ArrayList<GeoPoint>) pis.readObject();
                    if(gotPoints!=null && gotPoints.size()>0) {

                        findViewById(R.id.nhcpi_map).setVisibility(View.VISIBLE);
                        findViewById(R.id.nhcpi_map).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(appContext, HistoryMap.class);
                                intent.putExtra("sid", deviceSid);
                                intent.putExtra("name", deviceName);
                                // The row id passed in is sent as current_dot; HistoryMap's answer
                                // returns to onActivityResult with request code 2.
                                intent.putExtra("current_dot", itemId);
                                intent.putExtra("history_id", historyId);
                                startActivityForResult(intent, 2);
                            }
                        });
                    }
                }
                catch (Exception cb)
                {
                    Log.d("hist_adp", "try retreive locations with ex:"+cb.toString());
                }
            }

            // Children are the rows whose parent equals this row id, further narrowed by the
            // search text when one is set.
            Cursor childCursor = null;

            // дочерние записи с учетом строки поиска
            if(!searchView.getQuery().toString().trim().equals(""))
            {
                childCursor = historyDbHelper.database.query("historymes", null, "parent="+String.valueOf(itemId)+" AND hmes_lc LIKE ? COLLATE NOCASE",
                        new String[]{"%"+searchView.getQuery().toString().toLowerCase()+"%"}, null, null, null);
            }
            else
            {
                childCursor = historyDbHelper.database.query("historymes", null, "parent="+String.valueOf(itemId),
                        null, null, null, null);
            }

            // создать адаптер и положить в результат
            HistoryAdapter childAdapter = new HistoryAdapter(
                        appContext, childCursor,timeZone,deviceSid,deviceName, historyId);

            // Связываем данные из адаптера с нашим ListView
            childList.setAdapter(childAdapter);

            // The child panel opens only when there are children; the child cursor stays open with
            // its adapter until back, an overlay tap or the next call closes it.
            if(childCursor.getCount()>0) {
                findViewById(R.id.nh_child_lay).setVisibility(View.VISIBLE);
            }
        }
        // Only the detail cursor is closed here; the child cursor belongs to the child adapter.
        cursor.close();
    }

    /**
     * Shows the empty-search text in the shared error view; the search listeners hide that view
     * again on the next query.
     */
    public void showEmptyMessage()
    {
        TextView vx = (TextView)findViewById(R.id.nh_errmsg);
        vx.setText(getString(R.string.hist_queryresult_empty));
        vx.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the stored session, opens the login screen and finishes this activity through
     * appContext.
     */
    public void logoutToLogin()
    {
        SessionHelper.clearSession();

        // reconstruct login activity
        Intent loginintent = new Intent(appContext, loginActivity.class);
        appContext.startActivity(loginintent);
        ((Activity)appContext).finish();
    }
}
