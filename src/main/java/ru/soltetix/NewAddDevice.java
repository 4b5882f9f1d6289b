/*
 * Activity for registering a tracking device on the server. It fills the type spinner from the
 * local newdevtypes table, downloading the types when that table is empty, and draws the account's
 * group tree so a parent group can be chosen. On submit, collectFormParams serializes the form
 * into requestParams. addDeviceRequest, editDevice or editDeviceWithPin then prepend credentials,
 * and an AsyncTask POSTs the query part as the body. Each task's onPostExecute maps the server
 * code to a toast, a dialog, a PIN or delegation follow-up, or the next activity. The tasks share
 * progressDialog, deviceId, parentId and pinRequired, so requestParams must be built before any
 * send.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.commands.LocaleIndexHelper;
import app.tracker.DeviceDatabase;
import app.tracker.DeviceType;
import app.tracker.TreeNode;
import app.ui.DeviceTypeCursorAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.gps_iot.R;

public class NewAddDevice extends AppCompatActivity {
    /**
     * Credentials and server base read from the preference file in onCreate. Every request builder
     * below concatenates them into its URL, so they are assigned before loadDeviceTypes and
     * loadState start any task.
     */
    public String apiKey = "";
    public String password = "";
    public String userLogin = "";
    /**
     * Defaults to R.string.newhost when the preference is missing. Endpoint paths such as
     * "monitoring/device_add?" are appended to it directly, so the stored value needs its trailing
     * slash.
     */
    public String serverUrl = "";
    /**
     * Derived from serverUrl by replacing each "/v1/" with "/v1.3/"; a server string without
     * "/v1/" is used unchanged. Only loadState builds its URL from this field.
     */
    public String apiUrl = "";
    /**
     * Form parameters written by collectFormParams, each pair starting with "&", for example
     * "&imei=...&type=5...". The send paths skip sending when it is "". Dialog callbacks read it
     * later, after the user answers, so they use whatever the last collection produced.
     */
    String requestParams = "";
    ProgressDialog progressDialog;
    DeviceDatabase dbHelper;
    DeviceTypeCursorAdapter typeAdapter;
    MarkerIconAdapter iconAdapter;
    /**
     * Filled by fetchDeviceTypes on the worker thread and read by
     * DeviceTypesLoadTask.onPostExecute on the UI thread. It stays null until a response
     * containing a device_type object has been parsed.
     */
    List deviceTypes;
    /**
     * Static reference to the running activity, assigned in onCreate. The inner tasks use it as
     * the context for dialogs and toasts, and the static CanDelegateDialog casts it back to
     * NewAddDevice to reach addDelegate.
     */
    public static Context appContext;
    public ArrayList treeRoots; // Список корневых узлов дерева структуры
    /**
     * Server id of the device, -1 until an add response carries a numeric device_id, which
     * addDevice writes from the worker thread. editDevice and editDeviceWithPin append it as
     * device_id.
     */
    int deviceId = -1;
    /**
     * Group chosen in the tree. 0 is the root row that TreeLoadTask adds; other values are
     * TreeNode ids from the server. collectFormParams sends it as parent_id.
     */
    long parentId = 0;
    /**
     * Kept so DelegateTask can dismiss the delegation dialog once the server accepts the
     * delegation.
     */
    CanDelegateDialog delegateDialog = null;
    /**
     * Set by AddDeviceTask when the server answers 3109, 3110 or 3111. After that, btnclick sends
     * a submission without a PIN to editDevice instead of adding the device again.
     */
    private boolean pinRequired = false;

    /**
     * Handles clicks on the tree rows, so the clicked view must be a DeviceTreeItem because of the
     * cast. It paints every child of the row's parent layout white, then the clicked row with the
     * select color, leaving one row highlighted. It also records the row's itemId as parentId.
     */
    public View.OnClickListener treeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            parentId = ((DeviceTreeItem) v).itemId;
            ViewGroup tl = (ViewGroup) v.getParent();
            for(int i=0; i<tl.getChildCount(); i++){
                tl.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
            }
            v.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
            Log.d("adddevact", "parent selected:" + String.valueOf(((DeviceTreeItem) v).itemId));

        }
    };

    /**
     * Order matters here. The saved language is applied to the resources before setContentView, so
     * the layout inflates with that locale's strings. appContext and the credentials are set
     * before any task starts. loadState runs last, after the spinners and their adapters exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 35 and above the content view receives a black view as tall as the status bar
        // inset. The view is added each time insets are dispatched to the content view.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets bars = insets.getInsets(WindowInsets.Type.statusBars());
                    View view = new View(getWindow().getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bars.top));
                    view.setBackgroundColor(getColor(android.R.color.black));

                    ViewGroup vg=(ViewGroup)v;
                    vg.addView(view);
                    return insets;
                }
            });
        }
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The language preference stores an index into locale_list. When none is saved, the
        // default is the index LocaleIndexHelper gives for the current system language. The same
        // index later picks the span offsets.
        String[] locales = getResources().getStringArray(R.array.locale_list);
        LocaleIndexHelper lHelper = new LocaleIndexHelper(this);
        int localeIndex = lHelper.localeIndex(conf.locale.getLanguage());
        conf.locale = new Locale(locales[settings.getInt("language", localeIndex)]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.newadddevice);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.newad_activity_title);

        appContext = this;
        apiKey = settings.getString("api_key", "");
        userLogin = settings.getString("user_login", "");
        password = settings.getString("user_pwd", "");
        serverUrl = settings.getString("server", getString(R.string.newhost));
        apiUrl = serverUrl.replace("/v1/", "/v1.3/");

        // The link range of the first warning opens a dialog showing the card image. Its start and
        // end are character offsets into the translated string, chosen per language index below.
        SpannableString preWarning1 = new SpannableString(   getString(R.string.newad_prewarning));
        ClickableSpan clickableSpan2 = new ClickableSpan() {
                 @Override
                 public void onClick(View textView) {
                        // Untitled dialog with a transparent window background. Its only content
                        // is the card image, sized to match parent in both directions; the dismiss
                        // listener does nothing.
                        Dialog dialog = new Dialog(appContext);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                            @Override
                            public void onDismiss(DialogInterface dialog){
                }
                });
                        ImageView cardImageView = new ImageView(appContext);
                        Drawable dr = getResources().getDrawable(R.drawable.soltetix_card);
                        cardImageView.setImageDrawable(dr);
                        dialog.addContentView(cardImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                        dialog.show();
        }

        // super applies the default link styling and then only the underline is turned off; the
        // visible color comes from the fcs2 span over the same range.
        @Override
        public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                };
              ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.text_link));
        LocaleIndexHelper lh = new LocaleIndexHelper(appContext);
        // Offsets are tied to the exact length and wording of newad_prewarning in each language.
        // Index 0 uses 252 to 267 and index 1 uses 201 to 216; any other index gets no link. If a
        // translation changes, these numbers must move with it, because setSpan throws when an end
        // offset passes the string length.
        switch (settings.getInt("language", lh.localeIndex(getResources().getConfiguration().locale.getLanguage()))){
            case 0: preWarning1.setSpan(clickableSpan2, 252, 267, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    preWarning1.setSpan(fcs2, 252, 267, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            case 1: preWarning1.setSpan(clickableSpan2, 201, 216, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    preWarning1.setSpan(fcs2, 201, 216, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                 break;
        }

        SpannableString preWarning2 = new SpannableString(   getString(R.string.newad_prewarning2));
        // Makes the first nine characters of the second warning bold. TextUtils.concat keeps the
        // spans of both parts when joining them with a newline.
        preWarning2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 9, 0);
        CharSequence cs = TextUtils.concat(preWarning1,"\n",preWarning2);

        SpannableString iconHint = new SpannableString(getString(R.string.newad_icon_hint3));
        // ImageSpan draws the drawable at its bounds, so they are fixed at 27 by 27 pixels. The
        // span replaces the single character at the language's position: 6, 8 or 16 for indexes 0,
        // 1 and 2. Other indexes show the hint with no icon.
        Drawable dr2=getResources().getDrawable(R.drawable.marker_0_2);
        dr2.setBounds(0,0,27,27);
        ImageSpan iconSpan = new ImageSpan(dr2, DynamicDrawableSpan.ALIGN_BASELINE);
        switch (settings.getInt("language", new LocaleIndexHelper(appContext).localeIndex(conf.locale.getLanguage()))){
            case 0:
                iconHint.setSpan(iconSpan,6,7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case 1:
                iconHint.setSpan(iconSpan,8,9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case 2:
                iconHint.setSpan(iconSpan,16,17, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
        }


        ((TextView)findViewById(R.id.newad_icon_hint)).setText(iconHint);

        ((TextView)findViewById(R.id.newad_prewarning)).setText(cs);
        ((TextView)findViewById(R.id.newad_prewarning)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.newad_prewarning)).setHighlightColor(0);

        findViewById(R.id.newed_autooff).setVisibility(View.GONE);
        // Если типов устройств в БД нет, загружаем их с сервера
        dbHelper = new DeviceDatabase(appContext);
        // Unfiltered query over newdevtypes. The cursor becomes the type adapter's cursor and
        // stays open until onDestroy closes it. When the table is empty, the spinner starts empty
        // and is filled by the requery that DeviceTypesLoadTask performs after storing the
        // downloaded types.
        Cursor db = dbHelper.database.query("newdevtypes", null, null, null, null, null, null);
        if(db.getCount()==0) {
            loadDeviceTypes();
        }
        typeAdapter = new DeviceTypeCursorAdapter(this, db);

        Spinner sp2 = (Spinner) findViewById(R.id.newad_spmodel);
        sp2.setAdapter(typeAdapter);
        // The id passed here is the adapter row id of the chosen type. The list of ids that shows
        // the second phone must match the list in collectFormParams that sends phone_2. Otherwise
        // a visible second number would be dropped, or a hidden one sent.
        sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Для этих типов устройств показываем второе поле телефона
                if(   (id==14)
                        || (id==17)
                        || (id==21)
                        || (id==22)
                        || (id==23)
                        || (id==24)
                        || (id==26)
                        ){
                     findViewById(R.id.newad_etphone2).setVisibility(View.VISIBLE);
                     findViewById(R.id.newad_phone_bottom2).setVisibility(View.VISIBLE);
                     findViewById(R.id.newad_phone_head2).setVisibility(View.VISIBLE);
                     ((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newed_phonenum1_title));
                }
                else{
                    findViewById(R.id.newad_etphone2).setVisibility(View.GONE);
                    findViewById(R.id.newad_phone_bottom2).setVisibility(View.GONE);
                    findViewById(R.id.newad_phone_head2).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newad_lblphone));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the single-phone layout and its label are restored.
                findViewById(R.id.newad_etphone2).setVisibility(View.GONE);
                findViewById(R.id.newad_phone_bottom2).setVisibility(View.GONE);
                findViewById(R.id.newad_phone_head2).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newad_lblphone));
            }
        });
        // Color positions map to color resources named marker_color<position> in
        // MarkerColorAdapter. The strings in this array only set how many entries the spinner has.
        String[] colors = getResources().getStringArray(R.array.marker_colors);
        MarkerColorAdapter colorAdapter;
        colorAdapter = new MarkerColorAdapter(appContext, R.layout.new_markercolor_item, colors);
        ((Spinner)findViewById(R.id.newad_cspinner)).setAdapter(colorAdapter);
        ((Spinner)findViewById(R.id.newad_cspinner)).setSelection(0);
        ((Spinner)findViewById(R.id.newad_cspinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Иконки зависят от выбранного цвета, перерисовываем их
                int currentType = ((Spinner)findViewById(R.id.newad_tspinner)).getSelectedItemPosition();
                ((MarkerIconAdapter) iconAdapter).notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only the count matters, because MarkerIconAdapter ignores these strings and uses the
        // position. The 26 entries therefore need drawables marker_<color>_0 through
        // marker_<color>_25 for each selectable color. Otherwise getIdentifier yields 0 and
        // getDrawable throws.
        String[] iconsID = new String[]{"0", "1", "2", "3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25"};

        iconAdapter = new MarkerIconAdapter(appContext, R.layout.new_marker_item, iconsID);
        ((Spinner)findViewById(R.id.newad_tspinner)).setAdapter(iconAdapter);
        ((Spinner)findViewById(R.id.newad_tspinner)).setSelection(0);

        // Starts the group-tree download; TreeLoadTask draws the result into newad_tree_lay.
        loadState();

    }
    /**
     * Runs on the worker thread. It splits the URL at the first "?": the part before is the
     * endpoint and the rest is written as the POST body. A 200 reply is read as a JSON object. A
     * non-200 reply becomes the status number as text, and any exception becomes "error.invalid
     * url". Only an IOException from closing the stream propagates to the caller.
     */
    private AddDeviceResult addDevice(String urlString) throws IOException {
        HttpURLConnection connection;
        InputStream stream = null;
        AddDeviceResult result = new AddDeviceResult();
        try {
            String[] urls = urlString.split("\\?", 2);
            URL url = new URL(urls[0]);
            // HTTPS is chosen by the substring "https" anywhere in the URL; both branches end up
            // as a POST with the same settings.
            if(url.toString().contains("https")){
                connection = (HttpsURLConnection)url.openConnection() ;
                connection.setRequestMethod("POST");
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
            }
            // Read timeout is 20 s and connect timeout 25 s. doInput and doOutput are set before
            // connect, so the body can be written and the reply read.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            Log.d("adddevact","send adddev request");
            logDebug("send adddev request " + urls[0]);

            connection.connect();
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // A URL with no "?" sends an empty body.
            wr.writeBytes(urls.length > 1 ? urls[1] : "");
            wr.flush();
            wr.close();
            int status = connection.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
                // Preset to OK, so a 200 reply without any code field still counts as success.
                result.message="OK";
                Log.d("adddevact","got response on adddev");
                logDebug("got response on adddev");
                InputStreamReader sr;
                sr = new InputStreamReader(stream, "UTF-8");
                JsonReader jReader = new JsonReader(sr);
                jReader.beginObject();
                while(jReader.hasNext()){
                    String name = jReader.nextName();
                    if(name.equals("code")) {
                        String docString = jReader.nextString();
                        // Code 1001 becomes OK; any other code string is passed on unchanged for
                        // AddDeviceTask to match.
                        if(docString.equals("1001")) {
                            result.message = "OK";
                        }
                        else {
                            result.message = docString;
                        }
                    }
                    else if(name.equals("device_id")) {
                        // Only a bare JSON number is accepted; a quoted id is skipped, and both
                        // result.deviceId and the activity field keep their previous values. A
                        // number is stored in both places at once.
                        if(jReader.peek() == JsonToken.NUMBER) {
                            result.deviceId = deviceId = jReader.nextInt();
                        }
                        else{
                            jReader.skipValue();
                        }
                    }
                    else if(name.equals("can_delegate_from")){
                        // device_id is read with nextString and parsed as a long. This works for a
                        // quoted or a bare number, because Gson's nextString returns numbers as
                        // text. A parse failure is logged and leaves -1. Example:
                        // {"device_id":"57","login":"u"} gives deviceId 57 and login u.
                        if(jReader.peek() == JsonToken.BEGIN_OBJECT) {
                            jReader.beginObject();
                            while(jReader.hasNext()){
                                String name1 = jReader.nextName();
                                if(name1.equals("device_id")){
                                    try {
                                        result.delegate.deviceId = Long.valueOf(jReader.nextString());
                                    }
                                    catch(Exception e){
                                        logDebug(e.toString());
                                    }
                                }
                                else if(name1.equals("login")) {
                                        result.delegate.login = jReader.nextString();
                                }
                                else{
                                    jReader.skipValue();
                                }
                            }
                            jReader.endObject();
                        }
                        else{
                            jReader.skipValue();
                        }
                    }
                    else{
                        jReader.skipValue();
                    }
                }
                jReader.endObject();
                jReader.close();
            }
            else{
                // A non-200 status such as 404 is returned as "404". No AddDeviceTask branch
                // matches it, so it gets the fallback toast.
                result.message = String.valueOf(status);
            }
        }
        catch (Exception e) {
            Log.d("adddevact",e.toString());
            logDebug(e.toString());
            result.message = "error.invalid url";
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
        return result;
    }
    /**
     * collectFormParams returns "error" when validation fails, "" when no PIN was typed, or the
     * PIN itself; with no PIN it has already added pin_save_mode=1. With a PIN, a dialog asks for
     * the save mode. The positive button appends mode 3 and the negative button appends mode 2,
     * and either one then sends the add request. Cancel sends nothing.
     */
    public void btnclick(View v){
        String pin = collectFormParams();
        if(pin.equals("error")){
            return;
        }
        if(!pin.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(appContext.getString(R.string.newad_pidmode));
            builder.setPositiveButton(appContext.getString(R.string.newad_sendpin),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Appended after what collectFormParams built, e.g.
                                    // "...&pin=1234&parent_id=0&icon_type=0&icon_color=0&pin_save_mode=3".
                                    requestParams += "&pin_save_mode=3";
                                    if(!requestParams.equals(""))
                                        addDeviceRequest(requestParams);
                                    dialog.dismiss();
                                }
                            });
            builder.setNegativeButton(appContext.getString(R.string.newad_savepin),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    requestParams += "&pin_save_mode=2";
                                    if(!requestParams.equals(""))
                                        addDeviceRequest(requestParams);
                                    dialog.dismiss();
                                }
                            });
            builder.setNeutralButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }
        else{
            // With no PIN, once a 3109, 3110 or 3111 answer has set pinRequired, the form goes to
            // device_edit for the known deviceId. Otherwise it is a fresh add.
            if(!requestParams.equals("")) {
                if(pinRequired){
                    editDevice(requestParams);
                    return;
                }
                addDeviceRequest(requestParams);
            }

        }
    }
    /**
     * Has an empty body, so the logDebug calls in this file produce no output. The Log.d calls
     * beside them are what reach logcat.
     */
    public void logDebug(String message){
    }
    /**
     * Dismisses any progress dialog still shown, so its window is not left on a destroyed
     * activity. It then closes the type cursor opened in onCreate, and finally the database helper
     * if its database is open.
     */
    @Override
    public void onDestroy(){
        if(progressDialog != null)
            progressDialog.dismiss();
        if(typeAdapter != null)
            typeAdapter.getCursor().close();
        if(dbHelper != null && dbHelper.database.isOpen()) {
            dbHelper.close();
        }
        super.onDestroy();
    }
    // Класс для хранения данных о делегировании
    private class DelegateInfo{
        /**
         * -1 and an empty login mean no delegation source was reported. AddDeviceTask only offers
         * delegation when deviceId is 0 or more.
         */
        public long deviceId = -1;
        public String login = "";
    }

    /**
     * Outcome of one add or edit request. message holds OK, a server code, an HTTP status as text,
     * or error.invalid url. delegate is created with the object, so it is non-null unless
     * reassigned.
     */
    private class AddDeviceResult {
        public String message = "";
        public int deviceId = -1;
        public DelegateInfo delegate = new DelegateInfo();
    }

    /**
     * Uses the same POST scheme as addDevice; the connection is opened implicitly by
     * getOutputStream. It returns the server's code string unchanged, which TreeLoadTask compares
     * with 1001, or error.invalid url for a non-200 status or any exception. A top-level objects
     * array replaces treeRoots with a new list of parsed roots. Entries that are not objects, or
     * for which readTreeNode returns null, are left out.
     */
    private String fetchDeviceTree(String urlString) throws IOException {
        String docString="";
        Log.d("adddevact","get tree request begin");
        HttpURLConnection connection;
        InputStream stream = null;
        try {

            String[] urls = urlString.split("\\?");
            URL url = new URL(urls[0]);
            if(url.toString().contains("https")){
                connection = (HttpsURLConnection)url.openConnection() ;
                connection.setRequestMethod("POST");
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
            }
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urls[1]);
            wr.flush();
            wr.close();
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                Log.d("adddevact","deleg request error");
                return "error.invalid url";
            }
            stream = connection.getInputStream();
            InputStreamReader sr;
            sr = new InputStreamReader( stream, "UTF-8");
            JsonReader jReader = new JsonReader(sr);
            jReader.beginObject();

            while(jReader.hasNext()){
                String name = jReader.nextName();
                if(name.equals("code")) {
                    docString = jReader.nextString();
                }
                else if (name.equals("objects")) {
                    if(jReader.peek() == JsonToken.BEGIN_ARRAY){
                        treeRoots = new ArrayList<TreeNode>();
                        jReader.beginArray();
                        while(jReader.hasNext()) {
                            if (jReader.peek()==JsonToken.BEGIN_OBJECT) {
                                jReader.beginObject();
                                TreeNode node = readTreeNode(jReader);
                                jReader.endObject();
                                if(node != null)
                                    treeRoots.add(node);
                            }
                            else
                                jReader.skipValue();
                        }
                        jReader.endArray();
                    }
                    else
                        jReader.skipValue(); // Скипаем не массив
                }
                else jReader.skipValue();

            }

            jReader.endObject();
            jReader.close();
        }
        catch (Exception e) {
            docString = "error.invalid url";
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
        return docString;
    }
    /**
     * Expects the caller to have entered the object with beginObject and to call endObject
     * afterwards; it reads fields until hasNext is false. A nested objects array recurses under
     * the same contract and builds children in reply order. Unknown fields are skipped. Any
     * exception, such as a non-numeric value where nextInt expects a number, is logged and returns
     * null, and the caller then drops the node.
     */
    private TreeNode readTreeNode(JsonReader reader){
        TreeNode node = new TreeNode();
        try {
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("server_device_id")) {
                    node.id = reader.nextInt();
                }
                else if (name.equals("parent_id")) {
                    node.parentId = reader.nextInt();
                }
                else if (name.equals("descr")) {
                    node.title = reader.nextString();
                }
                else if (name.equals("type")) {
                    // addTreeNode shows a node only when node.groupType is above 0.
                    node.groupType = reader.nextInt();
                }
                else if (name.equals("level")) {
                    node.groupLevel = reader.nextInt();
                }
                else if (name.equals("objects_count")) {
                    node.objectCount = reader.nextInt();
                }

                else if (name.equals("objects")) {
                    if(reader.peek() == JsonToken.BEGIN_ARRAY){
                        // children is only created when objects is an array; otherwise it keeps
                        // whatever TreeNode initializes it to.
                        node.children = new ArrayList<TreeNode>();
                        reader.beginArray();
                        while(reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                TreeNode subNode = readTreeNode(reader);
                                reader.endObject();
                                if(subNode != null)
                                    node.children.add(subNode);
                            }
                            else
                                reader.skipValue();
                        }
                        reader.endArray();
                    }
                    else
                        reader.skipValue();
                }
                else {
                    reader.skipValue();
                }
            }
        }
        catch(Exception e){
            Log.d("adddevact","exception during structure reading:" + e.toString());
            return null;
        }
        return node;
    }
    /**
     * One row of the group tree: a single line, truncated with an ellipsis at the end, at least 4
     * ems wide. itemId starts at -1. addTreeNode sets it to the node id, and TreeLoadTask sets it
     * to 0 for the root row.
     */
    protected class DeviceTreeItem extends TextView{
        long itemId;
        public DeviceTreeItem(Context context) {
            super(context);
            super.setSingleLine(true);
            super.setEllipsize(TextUtils.TruncateAt.END);
            super.setMinEms(4);
            itemId = -1;
        }
    }
    /**
     * depth is the row's left margin in pixels. Each level adds 15 until the margin passes 200,
     * then 5. Roots start at 20, so the levels run 20, 35, ... 200, then 215, 220, 225.
     */
    public void addTreeNode(TreeNode tNode, int depth){
        // Nodes whose groupType is 0 or less are dropped together with their whole subtree. Children
        // are added right after their parent, so the linear layout lists the tree in pre-order.
        if( tNode.groupType > 0) {
            DeviceTreeItem itemView = new DeviceTreeItem(appContext);
            itemView.itemId = tNode.id;
            itemView.setText(getString(R.string.ag_prefix) + " " + tNode.title);
            itemView.setTextColor(getResources().getColor(R.color.text_black));
            LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linLayoutParam.setMargins(depth, 3, 5, 3);
            itemView.setLayoutParams(linLayoutParam);
            itemView.setOnClickListener(treeClickListener);
            ((LinearLayout)findViewById(R.id.newad_tree_lay)).addView(itemView);
            for (int j = 0; j < tNode.children.size(); j++) {
                if(depth>200)
                addTreeNode((TreeNode) tNode.children.get(j), depth+5);
                else
                addTreeNode((TreeNode) tNode.children.get(j), depth+15);
            }
        }
    }
    /**
     * Needs an active connection; otherwise it only shows a toast. The URL is the device_add
     * endpoint followed by api_key, the URL-encoded password and params, which supplies its own
     * leading ampersand. Example: "device_add?api_key=K&pwd=<encoded>&imei=...". addDevice then
     * sends everything after the "?" as the POST body. The thread pool executor lets this task run
     * alongside the others.
     */
    public void addDeviceRequest(String params){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String requestUrl = serverUrl + "monitoring/device_add?";
            try {
                requestUrl = requestUrl + "api_key=" + apiKey + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8") + params;
            }
            catch( UnsupportedEncodingException e) {
                Log.d("adddevact", e.toString());
            }
            new AddDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Locks the IMEI and type fields and relabels the send button with newed_bntedit. It is called
     * when the user cancels a PIN dialog; because pinRequired is already set, the next press of
     * the button goes to editDevice.
     */
    public void disableEditFields()
    {
        findViewById(R.id.newad_etimei).setEnabled(false);
        findViewById(R.id.newad_spmodel).setEnabled(false);
        Button b = findViewById(R.id.bntsenddev);
        b.setText(getString(R.string.newed_bntedit));
    }
    /**
     * Same as addDeviceRequest, but targets device_edit and appends device_id, which is -1 if no
     * add response has set it.
     */
    public void editDevice(String params){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String requestUrl = serverUrl + "monitoring/device_edit?";
            try {
                requestUrl = requestUrl + "api_key=" + apiKey + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8") + params + "&device_id=" + deviceId;
            } catch (UnsupportedEncodingException e) {
                Log.d("adddevact", e.toString());
            }
            new AddDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Called from the 3109, 3110 and 3111 dialogs. While deviceId is -1 nothing is sent and no
     * message appears.
     */
    public void editDeviceWithPin(String params){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Редактировать можно только устройство, id которого уже получен от сервера
            if(deviceId != -1) {
                String requestUrl = serverUrl + "monitoring/device_edit?";
                try {
                    requestUrl = requestUrl + "api_key=" + apiKey + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8") + params + "&device_id=" + deviceId;
                } catch (UnsupportedEncodingException e) {
                    Log.d("adddevact", e.toString());
                }
                new AddDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
            }
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Uses execute, which runs on AsyncTask's default serial executor, unlike the other requests
     * here. The URL carries only api_key and the password, and both end up in the POST body.
     */
    public void loadDeviceTypes(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String requestUrl = serverUrl + "monitoring/device_type?";
            try {
                requestUrl = requestUrl + "api_key=" + apiKey + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("adddevact", e.toString());
            }
            new DeviceTypesLoadTask().execute(requestUrl);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds its URL from apiUrl rather than serverUrl, so it uses the v1.3 path when the server
     * setting contains /v1/.
     */
    public void loadState(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String requestUrl = apiUrl + "monitoring/state?";
            try {
                requestUrl = requestUrl + "api_key=" + apiKey + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("adddevact", e.toString());
            }
            new TreeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Validates the form and serializes it into requestParams. It returns the PIN field as typed,
     * possibly "", or "error" after the IMEI toast. The IMEI check counts characters only, so any
     * 15 characters pass. Name and phones are URL-encoded; IMEI, fuel and PIN go in as typed.
     * Example, with name "Car 1", IMEI 123456789012345, type 5 and no PIN:
     * "&name=Car+1&imei=123456789012345&type=5&pin_save_mode=1&parent_id=0&icon_type=0&icon_color=0".
     */
    public String collectFormParams(){
        String params = "";
        requestParams = params;
        // Собираем параметры и проверяем что все было введено правильно
        EditText ename = (EditText) findViewById(R.id.newad_etname);
        EditText eimei = (EditText) findViewById(R.id.newad_etimei);
        EditText ephone = (EditText) findViewById(R.id.newad_etphone);
        EditText ephone2 = (EditText) findViewById(R.id.newad_etphone2);
        EditText epid = (EditText) findViewById(R.id.newad_etpid);
        EditText efuel = (EditText) findViewById(R.id.newad_etfuel);
        Spinner stype = (Spinner)findViewById(R.id.newad_spmodel);
        if(eimei.getText().length()!=15){
            Toast toast = Toast.makeText(appContext, getString(R.string.newad_badimei), Toast.LENGTH_LONG);
            toast.show();
            return "error";
        }
        String imei = eimei.getText().toString();
        String name = ename.getText().toString();
        String phone = ephone.getText().toString();
        String phone2 = ephone2.getText().toString();
        try{
            name = URLEncoder.encode(name, "UTF-8");
            phone = URLEncoder.encode(phone, "UTF-8");
            // Encoding is skipped for an empty second phone. For the two-phone types it is still
            // sent, as an empty phone_2.
            if(!phone2.isEmpty())
                phone2 = URLEncoder.encode(phone2, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            Log.d("adddevact",e.toString());
        }
        String pid = epid.getText().toString();
        String fuel = efuel.getText().toString();

        if(!name.equals(""))
            params += "&name=" + name;
        params += "&imei=" + imei;
        if(!phone.equals(""))
            params += "&phone=" + phone;
        // Для этих типов устройств передаем второй телефон
        if((stype.getSelectedItemId()==14)
                || (stype.getSelectedItemId()==17)
                || (stype.getSelectedItemId()==21)
                || (stype.getSelectedItemId()==22)
                || (stype.getSelectedItemId()==23)
                || (stype.getSelectedItemId()==24)
                || (stype.getSelectedItemId()==26)
        )
            params += "&phone_2=" + phone2;

        params += "&type=" + String.valueOf(stype.getSelectedItemId());

        if(!fuel.equals(""))
            params += "&fuel=" + fuel;
        // A typed PIN is sent as pin, and btnclick's dialog adds the save mode later. Without a
        // PIN, mode 1 is set here.
        if(!pid.equals(""))
            params += "&pin=" + pid;
        else
            params += "&pin_save_mode=1";
        params += "&parent_id=" + String.valueOf(parentId);
        // Icon type and color are spinner positions, matching the marker_<color>_<type> drawable
        // names the adapters display.
        params += "&icon_type=" + String.valueOf(((Spinner) findViewById(R.id.newad_tspinner)).getSelectedItemPosition())
                + "&icon_color=" + String.valueOf(((Spinner) findViewById(R.id.newad_cspinner)).getSelectedItemPosition());
        requestParams = params;
        return pid;
    }
    /**
     * Sends delegated_add for the device the server named in can_delegate_from. login and
     * device_id come from that response, and pwd is the URL-encoded password typed in the dialog.
     * logins is this user's login, and limited is 0 when full rights was chosen, else 1. This
     * request carries no api_key. A null response or delegate shows the R.string.ec toast and
     * sends nothing.
     */
    public void addDelegate(AddDeviceResult response, String password, boolean rights){
        if(response == null ||response.delegate == null){
            Toast.makeText(this, getString(R.string.ec), Toast.LENGTH_LONG).show();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String requestUrl = serverUrl + "monitoring/delegated_add?login=" + response.delegate.login;
            try {
                requestUrl += "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + String.valueOf(response.delegate.deviceId);
            } catch (UnsupportedEncodingException e) {
                Log.d("adddevact", e.toString());
            }
            requestUrl += "&logins=" + userLogin + "&limited=" + (rights ? "0" : "1");
            logDebug(requestUrl);
            new DelegateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Offers to request delegation of a device the server reports under another login. newInstance
     * stores the AddDeviceResult in a plain field. The radio buttons only show hint toasts; their
     * choice is read when the send button is pressed.
     */
    public static class CanDelegateDialog extends DialogFragment{
        AddDeviceResult result;
        public static CanDelegateDialog newInstance(AddDeviceResult res) {
            CanDelegateDialog f = new CanDelegateDialog();
            f.result = res;
            return f;
        }

        @Override
        public void onCancel(DialogInterface dialog){
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog){
            super.onDismiss(dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View v;
            // AddDeviceTask shows this fragment as a dialog, so getDialog() returns the window
            // whose title is set here.
            getDialog().setTitle(getString(R.string.ad_candelegate_title));
            v = inflater.inflate(R.layout.candelegatedialog, null);
            ((RadioButton)v.findViewById(R.id.ad_cdia_rbfull)).setOnClickListener(
                    new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Toast.makeText(appContext, getString(R.string.deleg_access_full_hint), Toast.LENGTH_LONG).show();
                }
            });
            ((RadioButton)v.findViewById(R.id.ad_cdia_rblimit)).setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            Toast.makeText(appContext, getString(R.string.deleg_access_limit_hint), Toast.LENGTH_LONG).show();
                        }
                    });
            ((Button)v.findViewById(R.id.ad_cdia_btnsend)).setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            // A blank or whitespace-only password is rejected with a toast.
                            // Otherwise the untrimmed text and the full-rights radio state go to
                            // addDelegate on the activity held in appContext.
                            if(!((EditText)v.findViewById(R.id.ad_cdia_epwd)).getText().toString().trim().equals("")) {
                                ((NewAddDevice)appContext).addDelegate(
                                        result
                                        , ((EditText)v.findViewById(R.id.ad_cdia_epwd)).getText().toString()
                                        , ((RadioButton)v.findViewById(R.id.ad_cdia_rbfull)).isChecked()
                                );
                            }
                            else{
                                Toast.makeText(appContext, getString(R.string.ad_candelegate_badpass), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            return v;
        }

    }
    /**
     * Downloads the device types. onPreExecute shows a non-cancelable wait dialog in the shared
     * progressDialog field. doInBackground returns the status word from fetchDeviceTypes, and
     * onPostExecute dismisses the dialog and acts on it. An empty status, produced by a code
     * outside the mapped ones, leads to no action.
     */
    public class DeviceTypesLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String docString) {


            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            if(docString.equals("error.invalid url")){
                Toast.makeText(appContext,getString(R.string.error_conn_error ), Toast.LENGTH_LONG).show();
            }
            else if(docString.equals("auth error")){
                // An auth error also logs out: the session is cleared, the login screen is started
                // and this activity is finished.
                Toast.makeText(appContext,getString(R.string.ec2001b ), Toast.LENGTH_LONG).show();
                logout();
            }
            else if(docString.equals("monitoring error")){
                Toast.makeText(appContext,getString(R.string.monitoring_error ), Toast.LENGTH_LONG).show();
            }
            else if(docString.equals("ok")){
                // insert or replace keyed on _id overwrites a type already stored with the same id
                // instead of failing. requery refreshes the cursor the type spinner already holds.
                if(!deviceTypes.isEmpty()){
                    Iterator it = deviceTypes.iterator();
                    DeviceDatabase dbHelper1 = new DeviceDatabase(appContext);
                    DeviceType t;

                    while(it.hasNext()){
                        t = (DeviceType)it.next();
                        dbHelper1.database.execSQL("insert or replace into newdevtypes (_id,sid,name) values (?,?,?)",
                                new Object[]{t.id, t.code, t.name});
                    }
                    dbHelper1.close();
                    typeAdapter.getCursor().requery();
                }
                // Records the load date as day of month and Calendar.MONTH, which is zero-based,
                // so the first month is stored as 0. The date is stored even when the downloaded
                // list was empty.
                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_MONTH);
                int thisMonth = calendar.get(Calendar.MONTH);
                SharedPreferences sp = appContext.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("typeloadday", today);
                ed.putInt("typeloadmonth", thisMonth);
                ed.commit();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.newmain_wait2));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only an IOException escaping fetchDeviceTypes reaches this catch, and that can
                // only come from closing the stream.
                return fetchDeviceTypes(urls[0]);
            } catch (IOException e) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return "error.invalid url";
            }
        }
    }
    /**
     * Uses the same POST scheme as addDevice. It maps the code: 1001 to ok; 2001, 2115 or 2116 to
     * auth error; 3001 to monitoring error. Other codes leave the result empty. Fields are only
     * parsed after code has set ok, so code must come before device_type in the reply, or the
     * types are skipped.
     */
    private String fetchDeviceTypes(String urlString) throws IOException {
        String docString="";
        HttpURLConnection connection;
        InputStream stream = null;
        try {
            String[] urls = urlString.split("\\?", 2);
            URL url = new URL(urls[0]);
            if(url.toString().contains("https")){
                connection = (HttpsURLConnection)url.openConnection() ;
                connection.setRequestMethod("POST");
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
            }
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.connect();
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urls.length > 1 ? urls[1] : "");
            wr.flush();
            wr.close();
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                return "error.invalid url";
            }
            stream = connection.getInputStream();
            InputStreamReader sr;
            sr = new InputStreamReader( stream, "UTF-8");
            JsonReader jReader = new JsonReader(sr);
            jReader.beginObject();

            while(jReader.hasNext()) {
                String name = jReader.nextName();
                if(name.equals("code")) {
                    String code = jReader.nextString();
                    if(code.equals("1001")) { docString = "ok"; }
                    else if(code.equals("2001") || code.equals("2115") || code.equals("2116")) {
                        docString = "auth error";
                    }
                    else if(code.equals("3001")) {
                        docString = "monitoring error";
                    }
                }
                else if (docString.equals("ok")) {
                    // device_type is an object whose keys are not used. Each value is an object
                    // with id, code and name, defaulting to -1, -1 and "" when missing. Example:
                    // {"a":{"id":5,"code":7,"name":"X"}} yields DeviceType(5, 7, "X"). Each parse
                    // starts a new deviceTypes list.
                    if (name.equals("device_type")) {
                        deviceTypes = new ArrayList<DeviceType>();
                        DeviceType typeItem;
                        jReader.beginObject();
                        while (jReader.hasNext()) {
                            name = jReader.nextName();
                            if (!name.equals("")) {
                                jReader.beginObject();
                                int typeId = -1;
                                String typeName = "";
                                int typeCode = -1;
                                while(jReader.hasNext()) {
                                    name = jReader.nextName();
                                    if(name.equals("id")) {
                                        typeId = jReader.nextInt();
                                    }
                                    else if(name.equals("code")) {
                                        typeCode = jReader.nextInt();
                                    }
                                    else if(name.equals("name")) {
                                        typeName = jReader.nextString();
                                    }
                                    else{
                                        jReader.skipValue();
                                    }
                                }
                                jReader.endObject();
                                typeItem = new DeviceType(typeId, typeCode, typeName);
                                deviceTypes.add(typeItem);
                            }
                        }
                        jReader.endObject();
                    }
                    else {
                        jReader.skipValue();
                    }
                }
                else{
                    jReader.skipValue();
                }
            }
            jReader.endObject();
            jReader.close();
        }
        catch (Exception e) {
            docString = "error.invalid url";
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
        return docString;
    }
    /**
     * On code 1001, adds a root row with itemId 0 and margin 5, highlighted while parentId is
     * still 0. It then adds each parsed root through addTreeNode at depth 20. Code 2001 gets the
     * ec2001b toast; every other result, including error.invalid url, gets the R.string.ec toast.
     */
    public class TreeLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String resp) {
            if(progressDialog!=null)
                progressDialog.dismiss();
            if(resp.equals("1001")){
                DeviceTreeItem rootNode = new DeviceTreeItem(appContext);
                rootNode.setText(getString(R.string.ag_rootnode_lbl));
                rootNode.setTextColor(getResources().getColor(R.color.text_black));
                rootNode.itemId = 0;
                LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linLayoutParam.setMargins(5, 3, 5, 3);
                rootNode.setLayoutParams(linLayoutParam);
                rootNode.setOnClickListener(treeClickListener);
                ((LinearLayout) findViewById(R.id.newad_tree_lay)).addView(rootNode);
                if(parentId==0){
                    rootNode.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
                }
                // With no parsed roots the root row still appears, so the device can be placed at
                // the top level.
                if(treeRoots != null && !(treeRoots.size()==0)){
                    for(int i=0;i<treeRoots.size();i++){
                        addTreeNode((TreeNode) treeRoots.get(i),20);
                    }
                }
            }
            else if(resp.equals("2001")){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG);
                toast.show();
            }
            else{
                Toast toast = Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG);
                toast.show();
            }
            Log.d("adddevact",resp);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.ag_tree_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return fetchDeviceTree(urls[0]);
            } catch (IOException e) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                return "error.invalid url";
            }

        }
    }
    /**
     * Both views inflate a fresh row without reusing convertView. Each row is colored from the
     * resource marker_color<position>, looked up by name, so the spinner needs one such color
     * resource per entry in marker_colors. The array's strings are not displayed.
     */
    public class MarkerColorAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private String[] colors;
        public MarkerColorAdapter(Context context, int mlt, String[] ids) {
            super(context, mlt, ids);
            inflater = LayoutInflater.from(context);
            colors = ids;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.new_markercolor_item, parent, false);
            TextView lbl = (TextView) convertView.findViewById(R.id.newad_marker_color);

            lbl.setBackgroundColor(appContext.getResources().getColor( appContext.getResources().getIdentifier("marker_color" + String.valueOf(position), "color", appContext.getPackageName())));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.new_markercolor_item, parent, false);
            TextView lbl = (TextView) convertView.findViewById(R.id.newad_marker_color);
            lbl.setBackgroundColor(appContext.getResources().getColor(appContext.getResources().getIdentifier("marker_color" + String.valueOf(position), "color", appContext.getPackageName())));
            return convertView;
        }
    }
    /**
     * Draws drawable marker_<color>_<position>, where color is the color spinner's position at the
     * moment of drawing; for example, color 2 and item 5 load marker_2_5. For this reason the
     * color listener calls notifyDataSetChanged on this adapter.
     */
    public class MarkerIconAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        public MarkerIconAdapter(Context context, int mlt, String[] ids) {
            super(context, mlt, ids);
            inflater = LayoutInflater.from(context);

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.new_marker_item, parent, false);
            ImageView img = (ImageView) convertView.findViewById(R.id.newad_marker_type);
            int markerColor = ((Spinner)findViewById(R.id.newad_cspinner)).getSelectedItemPosition();
            Drawable d = appContext.getResources().getDrawable( appContext.getResources().getIdentifier("marker_" + String.valueOf(markerColor) + "_" + String.valueOf(position) , "drawable", appContext.getPackageName()));
            img.setImageDrawable(d);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.new_marker_item, parent, false);
            ImageView img = (ImageView) convertView.findViewById(R.id.newad_marker_type);
            int markerColor = ((Spinner)findViewById(R.id.newad_cspinner)).getSelectedItemPosition();
            Drawable d = appContext.getResources().getDrawable( appContext.getResources().getIdentifier("marker_" + String.valueOf(markerColor) + "_" + String.valueOf(position) , "drawable", appContext.getPackageName()));
            img.setImageDrawable(d);
            return convertView;
        }
    }
    /**
     * POSTs the delegated_add request built by addDelegate, with 300000 ms (five-minute) timeouts
     * instead of the 20 and 25 seconds used elsewhere. It keeps code as the result and message in
     * errorMessage, which is shown with code 3115. A non-200 status or any exception becomes
     * error.invalid url, which falls through to the fallback toast.
     */
    public class DelegateTask extends AsyncTask<String, String, String> {
        String errorMessage;
        @Override
        protected String doInBackground(String... params) {
            Log.d("adddevact","delegate request begin");
            HttpURLConnection connection;
            InputStream stream = null;
            String resString = "";
            try {
                String requestUrl = params[0];
                String[] urls = requestUrl.split("\\?");
                URL url = new URL(urls[0]);
                if(url.toString().contains("https")){
                    connection = (HttpsURLConnection)url.openConnection() ;
                    connection.setRequestMethod("POST");
                }
                else {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                }
                connection.setReadTimeout(300000);
                connection.setConnectTimeout(300000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urls[1]);
                wr.flush();
                wr.close();
                int status = connection.getResponseCode();
                if (status != HttpsURLConnection.HTTP_OK) {
                    Log.d("adddevact","deleg request error");
                    return "error.invalid url";
                }
                stream = connection.getInputStream();
                InputStreamReader sr;
                sr = new InputStreamReader( stream, "UTF-8");
                JsonReader jReader = new JsonReader(sr);
                jReader.beginObject();

                while(jReader.hasNext()) {
                    String name = jReader.nextName();
                    if(name.equals("code")) {
                        resString = jReader.nextString();
                    }
                    else if(name.equals("message")) {
                        errorMessage = jReader.nextString();
                    }
                    else{
                        jReader.skipValue();
                    }
                }
                jReader.endObject();
                jReader.close();

            } catch (Exception e) {
                resString = "error.invalid url";
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        Log.d("adddevact",e.toString());
                    }
                }
            }
            return resString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips all UI work when the activity is already finishing.
            if(isFinishing()){
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.equals("1001")) {
                // The delegation dialog is dismissed only if it is attached. Any exception from
                // that is swallowed, so navigation still happens.
                try {
                    if (delegateDialog != null && delegateDialog.isAdded()) {
                        delegateDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                // Delegation succeeded: go to NewSolteTixActivity and close this screen.
                Intent intent = new Intent(appContext, NewSolteTixActivity.class);
                startActivity(intent);
                finish();
            } else if (result.equals("3112")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3112), Toast.LENGTH_LONG);
                toast.show();
            } else if (result.equals("3113")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3113), Toast.LENGTH_LONG);
                toast.show();
            } else if (result.equals("2002")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG);
                toast.show();
            } else if (result.equals("2001")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.login_error_mes), Toast.LENGTH_LONG);
                toast.show();
            } else if (result.equals("3001")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG);
                toast.show();
            } else if (result.equals("3115")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3115) + ": " + errorMessage, Toast.LENGTH_LONG);
                toast.show();
            } else if (result.equals("1012")) {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec1012), Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG);
                toast.show();
            }
            Log.d("adddevact", result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.deleg_wait_add));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    /**
     * Runs addDevice for the add path and both edit paths. The whole AddDeviceResult is kept in
     * the result field, because onPostExecute receives only the message and needs the delegation
     * data for code 3103.
     */
    public class AddDeviceTask extends AsyncTask<String, String, String> {
        AddDeviceResult result;

        @Override
        protected String doInBackground(String... params) {
                try {
                    result = addDevice(params[0]);
                    return result.message;
                } catch (IOException e) {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    return "error.invalid url";
                }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            logDebug(result);
            // Success opens NewSolteTixActivity but, unlike DelegateTask, does not finish this
            // activity.
            if (result.equals("OK")) {
                Intent intent = new Intent(appContext, NewSolteTixActivity.class);
                startActivity(intent);
            } else if(result.equals("3103")){
                // Если сервер сообщил, от кого можно делегировать устройство, предлагаем делегирование
                if(this.result.delegate != null
                        && this.result.delegate.deviceId >= 0) {
                    // The dialog receives the whole result, so its send button can pass the
                    // delegate login and device id to addDelegate.
                    delegateDialog = CanDelegateDialog.newInstance(this.result);
                    delegateDialog.show(getSupportFragmentManager(), "cddia");
                }
                else{
                    Toast toast = Toast.makeText(appContext, getString(R.string.ec3103), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if(result.equals("3105") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3105), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3106") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3106), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3108") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3108), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3114") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3114), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("2002") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("2003") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec2003), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3001") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("1012") ){
                Toast toast = Toast.makeText(appContext, getString(R.string.ec1012), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3109")){
                // Codes 3109, 3110 and 3111 share this flow and differ only in the message.
                // pinRequired is set; OK resends the current requestParams to device_edit with
                // deviceId, and cancel locks IMEI and type through disableEditFields.
                pinRequired = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ec3109));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(!requestParams.equals(""))
                                    editDeviceWithPin(requestParams);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                disableEditFields();
                                dialog.dismiss();
                            }
                        });
                builder.show();

            }
            else if(result.equals("3110")){
                pinRequired = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ec3110));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(!requestParams.equals(""))
                                    editDeviceWithPin(requestParams);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                disableEditFields();
                                dialog.dismiss();
                            }
                        });
                builder.show();

            }
            else if(result.equals("3111")){
                pinRequired = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ec3111));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(!requestParams.equals(""))
                                    editDeviceWithPin(requestParams);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                disableEditFields();
                                dialog.dismiss();
                            }
                        });
                builder.show();

            }
            else if(result.equals("3122")){
                // 3122 shows a dialog with only an OK button instead of a toast; no state changes.
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ecNoSuchDevice));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();

            }

            else {
                // Codes not listed above, HTTP statuses as text, and error.invalid url all end up
                // here.
                Toast toast = Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG);
                toast.show();
            }
            Log.d("adddevact", result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.newad_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    /**
     * Calls SessionHelper.clearSession, opens loginActivity and finishes the activity held in
     * appContext, which must be an Activity for the cast.
     */
    public void logout(){
        SessionHelper.clearSession();
        Intent intent = new Intent(appContext, loginActivity.class);
        appContext.startActivity(intent);
        ((Activity) appContext).finish();
    }
}
