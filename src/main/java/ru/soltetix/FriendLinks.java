/*
 * Shows and manages the shareable links a server keeps for one tracked device. On start it reads
 * the server address and credentials from shared preferences and applies the stored language. When
 * the intent carries a positive device id, it runs FriendListTask, which fills the shared links
 * list with DeviceOption records and then calls showLinks to build one row per link. Each row's
 * controls call back into the activity, which checks for a live network, builds a query URL with
 * the API key and URL-encoded password, and starts one AsyncTask subclass per action. Every task
 * reduces the JSON reply to one result string, where "OK" means success.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import app.commands.LocaleIndexHelper;
import app.tracker.DeviceOption;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import ru.soltetix.gps_iot.R;

/**
 * The tasks are inner, non-static classes, so they read the activity's server, links and context
 * fields directly, and their pre- and post-execute steps run on the UI thread.
 */
public class FriendLinks extends AppCompatActivity
{
    /**
     * Shared log tag for the activity and all of its tasks.
     */
    public static String TAG="friend links activity";
    /**
     * Set to this in onCreate. Row listeners cast it back to FriendLinks to reach the activity's
     * methods, and the tasks use it for dialogs and toasts.
     */
    public Context context;
    /**
     * Read from the "devsid" extra, with -1 when the extra is absent. Only a positive value starts
     * a load, and the value is passed on to the editor as "devid".
     */
    long deviceId;
    /**
     * Endpoint paths such as user/friend_list are appended to server with no separator, so the
     * stored base value must already end with a slash for the URL to be valid.
     */
    String server,apiKey,userPwd,deviceName="";
    /**
     * todayEnd holds today's date at 23:59, in the same dd.MM.yyyy HH:mm pattern that showLinks
     * uses to parse link expiry dates.
     */
    String infoText="",extraText="",todayEnd="";
    /**
     * Raw list of DeviceOption records. It stays null until a list reply contains a "links"
     * object. FriendListTask replaces it, RemoveLinkTask removes entries from it, and showLinks
     * renders it, all on the UI thread apart from the parse.
     */
    ArrayList links=null;

    /**
     * The order of steps matters: insets listener, preferences, locale, then layout. The locale
     * must be in place before setContentView so the inflated views and every later getString use
     * the chosen language.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only on API level 35 and later does a listener on the content root add a view whose
        // height matches the status bar inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                // The top edge of the status bar insets gives the bar's height in
                                // pixels. This becomes the height of the black view added below.
                                Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                                View statusBar = new View(getWindow().getContext());
                                statusBar.setLayoutParams(
                                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBars.top));
                                statusBar.setBackgroundColor(getColor(android.R.color.black));

                                ((ViewGroup) v).addView(statusBar);
                                // The insets are returned unchanged, so child views still receive
                                // them.
                                return insets;
                        }
                });
        }
        // The same private preference file provides server, api_key, user_pwd and language.
        // Missing keys fall back to the resource host or to empty strings.
        SharedPreferences sp=getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        server=sp.getString("server", getString(R.string.newhost));
        apiKey=sp.getString("api_key", "");
        userPwd=sp.getString("user_pwd","");
        context=this;
        //SET LANG
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] locale_values = getResources().getStringArray(R.array.locale_list);
        // LocaleIndexHelper turns the device's current language into an index into locale_list.
        // That index is used only when no "language" preference has been saved.
        int default_lang = new LocaleIndexHelper(context).localeIndex(conf.locale.getLanguage());
        int lang = sp.getInt("language", default_lang);
        // The saved index selects a locale code from locale_list, so it must be within that
        // array's bounds. The updated configuration then applies to this activity's resources.
        conf.locale = new Locale(locale_values[lang]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.friendlinks);
        // The toolbar becomes the action bar. Its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i=getIntent();
        // deviceName is null when the extra is missing. It is only passed on to the editor, never
        // shown here.
        deviceName=i.getStringExtra("devname");
        deviceId=i.getLongExtra("devsid",-1);
        getSupportActionBar().setTitle(getString(R.string.fl_title));
        // The pattern uses the default locale. Setting hour 23 and minute 59 on the current time
        // leaves the seconds as they were, so a run at 14:05:30 gives today's date followed by
        // "23:59".
        DateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date currentDate = new Date();
        currentDate.setHours(23);
        currentDate.setMinutes(59);
        todayEnd=df.format(currentDate);
        // A missing or non-positive device id leaves the container empty, and no request is made.
        if(deviceId>0)
            loadLinks(deviceId);
    }
    /**
     * Called from a row's switch listener. It sends friend_enable with the link id and 1 or 0.
     * EnableLinkTask only logs the reply, so the switch keeps the position the user chose.
     */
    public void setLinkEnabled(boolean enable, int id)
    {
        ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm2.getActiveNetworkInfo();
        // Without a connected active network no request is built, and only the offline toast is
        // shown.
        if (activeNet != null && activeNet.isConnected())
        {
            String url=server+"user/friend_enable?";
            try {
                // Only the password is URL-encoded, and the key is appended as stored. If the
                // encoding threw, url would keep just the bare endpoint, because the += never
                // runs.
                url+="api_key="+apiKey
                        +"&pwd="+URLEncoder.encode(userPwd,"UTF-8")
                        +"&id="+String.valueOf(id)
                        +"&enable="+(enable?"1":"0");
            }
            catch (UnsupportedEncodingException e){Log.d(TAG, e.toString());}
            // The URL is wrapped in a one-element array because every task reads it as urls[0].
            new EnableLinkTask().execute(new String[]{url});
        }
        else
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

    }
    /**
     * Puts the link text on the clipboard under the label "FriendLink". Any exception along the
     * way, including a missing clipboard service, shows the failure toast instead.
     */
    public void copyLink(String url)
    {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("FriendLink", url);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, getString(R.string.fli_copylinktoast), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.fli_copylinkfailtoast), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sends the link's id, name, expiry and limited flag so the editor opens pre-filled. The
     * activity then finishes, so the list is fetched again only when this screen is started anew.
     */
    public void editLink(DeviceOption d)
    {
        Intent editLinkIntent=new Intent(context, AddEditFriendLink.class);
        editLinkIntent.putExtra("devid",deviceId);
        editLinkIntent.putExtra("devname",deviceName);
        editLinkIntent.putExtra("flid",d.id);
        editLinkIntent.putExtra("flname",d.name);
        editLinkIntent.putExtra("fldate",d.expireDate);
        editLinkIntent.putExtra("fllimited",d.limited);
        startActivity(editLinkIntent);
        finish();
    }
    /**
     * Requires links to be non-null. It clears the container and inflates one row per entry in
     * list order. It runs after a successful load and after each local removal, so rows always
     * mirror links.
     */
    public void showLinks()
    {
        LinearLayout layout= (LinearLayout) findViewById(R.id.fl_linkslay);
        layout.removeAllViews();
        for(int i = 0; i< links.size(); i++)
        {
            // d is final so each row's listeners capture that row's own record, not the loop
            // variable.
            final DeviceOption d= (DeviceOption) links.get(i);
            // With a null parent and attachToRoot false, the row's root layout parameters from XML
            // are not applied until addView gives it the container's defaults.
            View v= getLayoutInflater().inflate(R.layout.friendlink_item, null, false);

            TextView link_name=(TextView) v.findViewById(R.id.fli_name);
            link_name.setText(d.name);

            TextView link_text=(TextView) v.findViewById(R.id.fli_url);
            link_text.setText(d.url);

            // An expiry of "0" is displayed as never expiring. Any other value is shown as text
            // and also parsed to test whether it has passed.
            if(d.expireDate.equals("0"))
                ((TextView) v.findViewById(R.id.fli_expire)).setText(getString(R.string.fli_expire0));
            else {
                ((TextView) v.findViewById(R.id.fli_expire)).setText(getString(R.string.fli_expireN) + " " + d.expireDate);
                // Parsing expects dd.MM.yyyy HH:mm. A date before the current moment turns the
                // text red, while a later date keeps the default colour.
                DateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm");
                try {
                    Date linkDate = df.parse(d.expireDate);
                    Date currentDate = new Date();
                    if(linkDate.before(currentDate))
                        ((TextView) v.findViewById(R.id.fli_expire)).setTextColor(this.getResources().getColor(R.color.text_red));
                }
                catch (Exception e)
                {
                    // An unparsable date is only logged. The text stays visible in its default
                    // colour.
                    Log.d(TAG,"Link datastr to data w/e:"+e.toString());
                }
            }

            // The switch is set before its listener is attached, so filling in the initial state
            // does not send an enable request.
            final SwitchCompat switchButton=(SwitchCompat) v.findViewById(R.id.fli_state);
            switchButton.setChecked(d.enabled==1);
            switchButton.setText(getString(d.enabled==1?R.string.fl_link_on_togle:R.string.fl_link_off_togle));
            // Every user toggle updates the label and sends a request at once. No dialog or
            // debounce is involved.
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchButton.setText(getString(isChecked?R.string.fl_link_on_togle:R.string.fl_link_off_togle));
                    ((FriendLinks) context).setLinkEnabled(isChecked,d.id);
                }
            });
            ImageButton copy_but=(ImageButton) v.findViewById(R.id.fli_copy);
            copy_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FriendLinks) context).copyLink(d.url);
                }
            });
            // Deletion goes through a confirmation dialog first, and the name is shown in the
            // question.
            ImageButton delLink=(ImageButton) v.findViewById(R.id.fli_del);
            delLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FriendLinks) context).confirmDelete(d.name, d.id);
                }
            });
            ImageButton editLink=(ImageButton) v.findViewById(R.id.fli_edit);
            editLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FriendLinks) context).editLink(d);
                }
            });
            // Each row has its own email and phone fields. The listeners read them only when the
            // matching send button is pressed.
            final EditText emailfld=(EditText) v.findViewById(R.id.fli_email);
            ImageButton email_but=(ImageButton) v.findViewById(R.id.fli_sendmail);

            email_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String email=emailfld.getText().toString();
                    String pattern= "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
                    Pattern emailpattern = Pattern.compile(pattern);
                    // matches() requires the whole text to fit the pattern, so leading or trailing
                    // spaces cause rejection and show the wrong-email toast.
                    if(!TextUtils.isEmpty(email) && emailpattern.matcher(email).matches())
                        ((FriendLinks) context).sendEmail(d.id,email);
                    else
                        Toast.makeText(context, context.getString(R.string.fl_wrongmail), Toast.LENGTH_LONG).show();
                }});
            final EditText phonefld=(EditText) v.findViewById(R.id.fli_phone);
            ImageButton sms_but=(ImageButton) v.findViewById(R.id.fli_sendphone);
            sms_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phone=phonefld.getText().toString();
                    // Empty text is rejected first. Otherwise the platform's global number check
                    // decides, and only numbers that pass it are sent to the server.
                    if(!TextUtils.isEmpty(phone) && PhoneNumberUtils.isGlobalPhoneNumber(phone))
                        ((FriendLinks) context).sendSms(d.id,phone);
                    else
                        Toast.makeText(context, context.getString(R.string.fl_wrongphone), Toast.LENGTH_LONG).show();
                }
            });

            layout.addView(v);
        }
    }
    /**
     * Fetches the link list for the given server device id. An offline device gets a toast and no
     * request.
     */
    public void loadLinks(long id)
    {
        ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm2.getActiveNetworkInfo();
        if (activeNet != null && activeNet.isConnected())
        {
            // The list endpoint takes server_device_id rather than a link id, unlike the other
            // endpoints.
            String url=server+"user/friend_list?";
            try {
                url+="api_key="+apiKey
                        +"&pwd="+URLEncoder.encode(userPwd,"UTF-8")
                        +"&server_device_id="+String.valueOf(id);
            }
            catch (UnsupportedEncodingException e){Log.d(TAG,e.toString());}

            // FriendListTask shows a non-cancelable progress dialog until its result is handled.
            new FriendListTask().execute(new String[]{url});
        }
        else
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that carries the add-link item.
        getMenuInflater().inflate(R.menu.friendlinks_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation only finishes the activity. Execution then falls through to the add check
        // and to super.
        if (item.getItemId()== android.R.id.home)finish();
        // Adding a link opens the same editor with only the device extras. Unlike editLink, no
        // link fields are passed, and this activity finishes.
        if(item.getItemId()==R.id.fl_addlink_menu)
        {
            Intent i=new Intent(context, AddEditFriendLink.class);
            i.putExtra("devid",deviceId);
            i.putExtra("devname",deviceName);
            startActivity(i);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * name appears only in the prompt. id is what the remove request and the later local removal
     * use.
     */
    public void confirmDelete(final String name,final int id)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.fli_deletetitle));
        builder.setMessage(getString(R.string.fli_deletereq)+" "+name+"?");
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Connectivity is checked at confirmation time, not when the dialog opens.
                ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNet = cm2.getActiveNetworkInfo();
                if (activeNet != null && activeNet.isConnected())
                {
                    String url=server+"user/friend_remove?";
                    try {
                        url+="api_key="+apiKey
                                +"&pwd="+URLEncoder.encode(userPwd,"UTF-8")
                                +"&id="+String.valueOf(id);
                    }
                    catch (UnsupportedEncodingException e){Log.d(TAG,e.toString());}
                    // The task keeps the id so that on success it can drop the matching entry from
                    // links without reloading the list.
                    new RemoveLinkTask(id).execute(new String[]{url});
                    dialog.dismiss();
                }
                else
                    Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

            }
        });
        builder.show();
    }
    /**
     * The email was already checked by the row listener. Here it is URL-encoded together with the
     * password.
     */
    public  void sendEmail(int id, String email)
    {
        ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm2.getActiveNetworkInfo();
        if (activeNet != null && activeNet.isConnected()) {
            String url = server+"user/friend_send_email?";
            try {
                url += "api_key=" + apiKey
                        + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8")
                        + "&id=" + String.valueOf(id)
                        + "&email=" + URLEncoder.encode(email, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, e.toString());
            }
            // The address is handed to the task so the success toast can name it.
            new SendEmailTask(email).execute(new String[]{url});
        } else
            Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
    }
    /**
     * The phone passed the global-number check in the row listener. It is URL-encoded because a
     * leading + would otherwise decode as a space.
     */
    public  void sendSms(int id, String phone)
    {
        ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm2.getActiveNetworkInfo();
        if (activeNet != null && activeNet.isConnected()) {
            String url = server+"user/friend_send_sms?";
            try {
                url += "api_key=" + apiKey
                        + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8")
                        + "&id=" + String.valueOf(id)
                        + "&phone=" + URLEncoder.encode(phone, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, e.toString());
            }
            // The number is handed to the task so the success toast can name it.
            new SendSmsTask(phone).execute(new String[]{url});
        } else
            Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
    }
    /**
     * Only calls super. Returning to this screen does not reload the links.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Raw AsyncTask: execute receives the String[] itself as its varargs array, so the Object[]
     * params is really a String[] and the cast succeeds.
     */
    public class EnableLinkTask extends AsyncTask
    {
        @Override
        public Object doInBackground(Object[] params)
        {
            return requestEnable((String[])params);
        }
        @Override
        public void onPostExecute(Object result)
        {
            logEnableResult((String) result);
        }
        /**
         * Sends a POST with no body, since all parameters travel in the query string. It waits up
         * to 25 s to connect and 20 s per read.
         */
        public String requestEnable(String... urls)
        {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn;
                // The branch is chosen by whether the URL text contains "https". Apart from the
                // cast, both branches set up the connection the same way.
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                Log.d(TAG, "send friendlink_enable request " + url.getPath());
                conn.connect();
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = conn.getInputStream();
                    Log.d(TAG, "got response on friend_enable " + String.valueOf(response));
                    InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsonReader = new JsonReader(inputStreamReader);
                    // The reply must be a top-level JSON object. Anything else throws, and the
                    // catch turns it into the error string.
                    jsonReader.beginObject();
                    // A reply with no "code" field counts as success.
                    String contents = "OK";
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if (name.equals("code")) {
                            // JsonReader.nextString also accepts a numeric token, so a code sent
                            // as 1001 or as "1001" compares the same.
                            contents = jsonReader.nextString();
                            // code 1001 counts as success
                            if (contents.equals("1001"))
                                contents = "OK";
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    return contents;
                }
                else
                    return String.valueOf(response);
            }
            catch (Exception e)
            {
                Log.d(TAG,e.toString());
                // Every failure, whether a bad URL, timeout, I/O error or unexpected JSON, ends up
                // as this one string.
                return "error.invalid url";
            }
        }
        public void logEnableResult(String result)
        {
            Log.d(TAG,"friend_link enable result:"+result);
        }
    }
    /**
     * Downloads and parses the list, then renders it. The progress dialog blocks the screen from
     * pre-execute until showListResult.
     */
    public class FriendListTask extends AsyncTask
    {
        ProgressDialog progressDialog;
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is non-cancelable, so the user cannot interact with the screen until the
            // result arrives.
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.fl_waitd));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public Object doInBackground(Object[] params)
        {
            return requestFriendList((String[])params);
        }
        @Override
        public void onPostExecute(Object result)
        {
            showListResult((String)result);
        }
        /**
         * Expects "links" to be an object whose values are link objects. The keys themselves are
         * ignored. For example, {"code":1001,"links":{"a":{"id":5,"state":1,"name":"x"}}} yields
         * one record with id 5 and enabled 1, and the result "OK".
         */
        public String requestFriendList(String... urls)
        {
            InputStream is = null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn;
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                Log.d(TAG, "send friend_list request " + url.getPath());
                conn.connect();
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    Log.d(TAG, "got response on friend_list" + String.valueOf(response));
                    InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsonReader = new JsonReader(inputStreamReader);
                    jsonReader.beginObject();
                    String contents = "OK";
                    while (jsonReader.hasNext()) {
                        String nm = jsonReader.nextName();
                        if (nm.equals("code")) {
                            contents = jsonReader.nextString();
                            // code 1001 counts as success
                            if (contents.equals("1001"))
                                contents = "OK";
                        } else if (nm.equals("links")) {
                            // If "links" is not an object it is skipped. links then keeps its
                            // previous value, which may still be null.
                            if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                jsonReader.beginObject();
                                // A fresh list replaces the old one as soon as a "links" object
                                // appears, even if the "code" field later reports an error.
                                links = new ArrayList<>();
                                while (jsonReader.hasNext()) {
                                    if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                        jsonReader.beginObject();
                                        // Any field missing from a link object keeps
                                        // DeviceOption's own default. Unknown fields are skipped.
                                        DeviceOption d = new DeviceOption();
                                        while (jsonReader.hasNext()) {
                                            String nm2 = jsonReader.nextName();
                                            if (nm2.equals("id"))
                                                d.id = jsonReader.nextInt();
                                            else if (nm2.equals("URL"))
                                                d.url = jsonReader.nextString();
                                            else if (nm2.equals("state"))
                                                d.enabled = jsonReader.nextInt();
                                            else if (nm2.equals("name"))
                                                d.name = jsonReader.nextString();
                                            else if (nm2.equals("expire_date"))
                                                d.expireDate = jsonReader.nextString();
                                            else if (nm2.equals("limited"))
                                                d.limited = jsonReader.nextInt();
                                            else
                                                jsonReader.skipValue();
                                        }
                                        // Records are added in the order the server lists them,
                                        // and showLinks keeps that order.
                                        links.add(d);
                                        jsonReader.endObject();
                                    } else
                                        jsonReader.skipValue();
                                }
                                jsonReader.endObject();
                            } else
                                jsonReader.skipValue();
                        } else
                            jsonReader.skipValue();
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    // The result reflects only "code", so the field order in the reply does not
                    // matter.
                    return contents;
                }
                else
                    return String.valueOf(response);
            }catch (Exception e)
            {
                Log.d(TAG,e.toString());
                return "error.invalid url";
            }
            finally {
                if (is != null)
                    progressDialog.dismiss();
            }
        }
        public void showListResult(String result)
        {
            // Closes the dialog whatever the outcome before any rows or messages are shown.
            if(progressDialog!=null)
                progressDialog.dismiss();
            // Rows are rebuilt only on success with a parsed list. Otherwise any rows already on
            // screen stay as they were.
            if(result.equals("OK")) {
                if(links!=null)
                    showLinks();
            }
            else if(result.equals("3112"))
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Removes one link on the server, then removes it locally so the list needs no reload.
     */
    public class RemoveLinkTask extends AsyncTask
    {
        ProgressDialog progressDialog;
        int id;
        /**
         * The id matched against links after a successful reply.
         */
        public RemoveLinkTask(int id)
        {
            this.id=id;
        }
        @Override
        public void onPreExecute()
        {
            progressDialog=new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.fl_waitd));
            progressDialog.show();
        }
        @Override
        public Object doInBackground(Object[] params)
        {
            return requestRemove((String[])params);
        }
        @Override
        public void onPostExecute(Object result)
        {
            onRemoveResult((String)result);
        }
        /**
         * Uses the same request and reply handling as the other tasks. Only "code" is read from
         * the reply.
         */
        public String requestRemove(String... urls)
        {
            InputStream is=null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn;
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                Log.d(TAG, "send friendlink_remove request " + url.getPath());
                conn.connect();
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                    Log.d(TAG, "got response on friend_remove " + String.valueOf(response));
                    InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsonReader = new JsonReader(inputStreamReader);
                    jsonReader.beginObject();
                    String contents = "OK";
                    while (jsonReader.hasNext()) {
                        String nm=jsonReader.nextName();
                        if(nm.equals("code")) {
                            contents = jsonReader.nextString();
                            // code 1001 counts as success
                            if (contents.equals("1001"))
                                contents = "OK";
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    return contents;
                }

                else
                    return String.valueOf(response);
            }
            catch (Exception e)
            {
                Log.d(TAG,e.toString());
                return "error.invalid url";
            }
            finally {
                if (is != null)
                    progressDialog.dismiss();
            }
        }
        /**
         * On success it scans for the first entry with this id, removes it and re-renders. The
         * break stops the loop once the indices have shifted. If no entry matches, the screen does
         * not change.
         */
        public void onRemoveResult(String result)
        {
            progressDialog.dismiss();
            Log.d(TAG,"friend_link remove result:"+result);
            if(result.equals("OK"))
            {
                for(int i=0;i<links.size();i++)
                {
                    if(((DeviceOption)links.get(i)).id==id)
                    {
                        links.remove(i);
                        showLinks();
                        break;
                    }
                }
            }
            else
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks the server to email the link. email is kept for the confirmation toast.
     */
    public class SendEmailTask  extends AsyncTask
    {
        String email;
        public SendEmailTask(String email)
        {
            this.email=email;
        }
        ProgressDialog progressDialog;
        @Override
        public void onPreExecute()
        {
            progressDialog=new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.fl_waitd));
            progressDialog.show();
        }
        @Override
        public Object doInBackground(Object[] params)
        {
            return requestSendEmail((String[])params);
        }
        @Override
        public void onPostExecute(Object result)
        {
            showEmailResult((String)result);
        }
        /**
         * Only "code" is read from the reply. All other fields are skipped.
         */
        public String requestSendEmail(String... urls)
        {
            InputStream is=null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn;
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                Log.d(TAG, "send friendlink_sendEmail request " + url.getPath());
                conn.connect();
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                    Log.d(TAG, "got response on friend_sendEmail " + String.valueOf(response));
                    InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsonReader = new JsonReader(inputStreamReader);
                    jsonReader.beginObject();
                    String contents = "OK";
                    while (jsonReader.hasNext()) {
                        String nm=jsonReader.nextName();
                        if(nm.equals("code")) {
                            contents = jsonReader.nextString();
                            // code 1001 counts as success
                            if (contents.equals("1001"))
                                contents = "OK";
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    return contents;
                }
                else
                    return String.valueOf(response);
            }
            catch (Exception e)
            {
                Log.d(TAG,e.toString());
                return "error.invalid url";
            }
            finally {
                if (is != null)
                    progressDialog.dismiss();
            }

        }
        /**
         * Codes 2105 and 2106 each map to their own message. Success names the address, and
         * everything else gets the generic error.
         */
        public void showEmailResult(String result)
        {
            progressDialog.dismiss();
            Log.d(TAG,"friend_link sendEmail result:"+result);
            if(result.equals("OK"))
                Toast.makeText(context, getString(R.string.fl_emailsended)+" "+ email, Toast.LENGTH_LONG).show();
            else if(result.equals("2105"))
                Toast.makeText(context, getString(R.string.ec2105), Toast.LENGTH_LONG).show();
            else if(result.equals("2106"))
                Toast.makeText(context, getString(R.string.ec2106), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks the server to send the link by SMS. m_text captures the server's "response" text, which
     * is only logged.
     */
    public class SendSmsTask  extends AsyncTask
    {
        ProgressDialog progressDialog;
        String m_text="",phone;
        public SendSmsTask(String phone)
        {
            this.phone=phone;
        }
        @Override
        public void onPreExecute()
        {
            progressDialog=new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.fl_waitd));
            progressDialog.show();
        }
        @Override
        public Object doInBackground(Object[] params)
        {
            return requestSendSms((String[])params);
        }
        @Override
        public void onPostExecute(Object result)
        {
            showSmsResult((String)result);
        }
        /**
         * Reads "code" as the other tasks do, and also stores a string-valued "response" field in
         * m_text.
         */
        public String requestSendSms(String... urls)
        {
            InputStream is=null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn;
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                Log.d(TAG, "send friendlink_sendSMS request " + url.getPath());
                conn.connect();
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                    Log.d(TAG, "got response on friend_sendSMS " + String.valueOf(response));
                    InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsonReader = new JsonReader(inputStreamReader);
                    jsonReader.beginObject();
                    String contents = "OK";
                    while (jsonReader.hasNext()) {
                        String nm=jsonReader.nextName();
                        if(nm.equals("code")) {
                            contents = jsonReader.nextString();
                            // code 1001 counts as success
                            if (contents.equals("1001"))
                                contents = "OK";
                        }else if(nm.equals("response")) {
                            // Only a string "response" is stored in m_text, so m_text keeps ""
                            // when the field is absent.
                            if(jsonReader.peek()== JsonToken.STRING) {
                                m_text = jsonReader.nextString();
                            }
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    return contents;
                }
                else
                    return String.valueOf(response);
            }
            catch (Exception e)
            {
                Log.d(TAG,e.toString());
                return "error.invalid url";
            }
            finally {
                if (is != null)
                    progressDialog.dismiss();
            }

        }
        /**
         * Codes 2103, 1012, 2104 and 2003 each map to a matching message. Success names the
         * number, and anything else gets the generic error.
         */
        public void showSmsResult(String result)
        {
            progressDialog.dismiss();
            Log.d(TAG,"friend_link sendEmail result:"+result+" message:"+m_text);
            if(result.equals("OK"))
                Toast.makeText(context, getString(R.string.fl_phonesended)+" "+ phone, Toast.LENGTH_LONG).show();
            else if(result.equals("2103"))
                Toast.makeText(context, getString(R.string.ec2103), Toast.LENGTH_LONG).show();
            else if(result.equals("1012"))
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            else if(result.equals("2104"))
                Toast.makeText(context, getString(R.string.ec2104), Toast.LENGTH_LONG).show();
            else if(result.equals("2003"))
                Toast.makeText(context, getString(R.string.ec2003), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
        }
    }
}
