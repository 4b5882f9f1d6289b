/*
 * Lets a user send a feedback message to the server's user/feedback endpoint after the reply
 * address and message text pass checks on screen. On creation it reads the language, credentials
 * and server root from shared preferences. If an API key is stored, it fetches the user's devices
 * to fill a spinner, and if a profile phone or email is stored, it fetches the profile to prefill
 * the reply field. Each request is an AsyncTask that POSTs the query part of its URL as the body
 * and reads a JSON reply with a streaming reader. The two fetch tasks share one progress dialog
 * and the devicesLoaded and profileLoaded flags, so whichever finishes last closes it.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.commands.LocaleIndexHelper;
import app.tracker.DeviceInfo;
import app.ui.DeviceNameAdapter;
import ru.soltetix.gps_iot.R;

public class ConnectUsActivity extends AppCompatActivity{
    static String TAG = "ConnectUsActovoty";
    Context context;
    public String apiKey = "";
    public String userPwd = "";
    public String serverUrl = "";
    public String apiUrlV13 = "";
    public String extraText = "";
    /**
     * One dialog is reused by all three tasks. Whichever onPreExecute runs first creates it, and
     * no code sets it back to null.
     */
    ProgressDialog progressDialog = null;
    SharedPreferences prefs;
    /**
     * Raw list of DeviceInfo, filled on the worker thread by FetchDevicesTask and then sorted and
     * given a placeholder at index 0 on the UI thread. It stays null until a reply with code 1001
     * also carries a devices object.
     */
    public ArrayList devices = null;
    public boolean fromMain = false;
    /**
     * True once the device fetch has reported back, or was skipped because no API key is stored.
     * showProfileResult reads it to decide whether to close the shared dialog.
     */
    public boolean devicesLoaded = false;
    /**
     * Mirror of devicesLoaded for the profile fetch. onCreate sets it to true when no stored phone
     * or email makes a fetch worthwhile.
     */
    public boolean profileLoaded = false;
    /**
     * FetchProfileTask writes these from the reply's profile object. sendMessage compares the
     * reply field with them so it can send a short code instead of the full address.
     */
    String profilePhone = "", profileEmail = "";

    /**
     * URL-encodes a value as UTF-8 for a query string. Every Java platform must support UTF-8, so
     * the fallback that returns the raw text is not expected to run.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Starts the device fetch only when a connected network is reported, and otherwise just shows
     * an offline toast. The credentials go in the query, and FetchDevicesTask later moves that
     * query into the POST body.
     */
    public void loadDevices()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // THREAD_POOL_EXECUTOR lets this task run alongside the profile fetch started right
            // after it, instead of queuing behind it on the serial default executor.
            new FetchDevicesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{serverUrl + "monitoring/device?api_key=" + enc(apiKey) + "&pwd=" + enc(userPwd)});
        } else {
            Toast.makeText(this,
                    getString(R.string.error_network_offline),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as loadDevices, but for the user/profile endpoint. Its result only prefills the
     * reply field.
     */
    public void loadProfile()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new FetchProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{serverUrl + "user/profile?api_key=" + enc(apiKey) + "&pwd=" + enc(userPwd)});
        } else {
            Toast.makeText(this,
                    getString(R.string.error_network_offline),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates the reply address and the message in that order, stopping with a toast at the
     * first failure. It then builds the URL-encoded form parameters and passes them to
     * postFeedback.
     */
    public void sendMessage()
    {
        EditText responseDir = (EditText)findViewById(R.id.cu_response_dir);
        if(responseDir.getText().toString().equals("")) {
            Toast.makeText(context, getString(R.string.cu_dir_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        // Email form, ignoring case: a local part of dot-separated runs of letters, digits, '-' or
        // '_', an '@', one or more dot-terminated labels, and a final alphanumeric label. Text
        // that fails this is tried as a phone number next.
        Pattern p = Pattern.compile("^((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+)(@)((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+\\.)([a-z0-9]+)$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(responseDir.getText().toString());
        if(!m.matches()) {
            // Phone form: an optional leading '+' and 10 to 15 digits. So "+1234567890" passes,
            // while "123-456-7890" fails because of the dashes.
            Pattern p2 = Pattern.compile("^[+]?[0-9]{10,15}$");
            if(!p2.matcher(responseDir.getText().toString()).matches()) {
                Toast.makeText(context, getString(R.string.cu_dir_wrong), Toast.LENGTH_LONG).show();
                return;
            }
        }
        EditText ed = (EditText)findViewById(R.id.cu_msg);
        // The message is trimmed first, so a message of only spaces or newlines is rejected as
        // empty.
        if(ed.getText().toString().trim().isEmpty()) {
            Toast.makeText(context, getString(R.string.cu_msg_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        //get version of the app
        String app_ver = this.getResources().getString(R.string.app_ver_num);
        // If the package lookup throws, the resource value is kept, so the sender field always
        // carries some version text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            app_ver = packageInfo.versionName;
        } catch (Exception e) {}
        //prepare postparams
        try {
            String mreqParam = "";
            // Without an API key the spinner is hidden and no device can be chosen, so device id 0
            // is sent.
            if(!apiKey.trim().isEmpty()) {
                DeviceInfo dev = (DeviceInfo) ((Spinner) findViewById(R.id.cu_device_spinner)).getSelectedItem();
                // Position 0 is the placeholder and sends server_device_id=0. Any other position
                // sends the selected device's serverId as server_device_id.
                if(((Spinner) findViewById(R.id.cu_device_spinner)).getSelectedItemPosition() != 0) {
                    if (dev != null) {
                        mreqParam += "server_device_id=" + dev.serverId;
                    } else {
                        mreqParam += "server_device_id=0";
                    }
                } else
                    mreqParam += "server_device_id=0";
            } else {
                mreqParam += "server_device_id=0";
            }
            // With no profile data, the typed address is always sent. Otherwise, text equal to the
            // profile email is sent as respond_to=0 and text equal to the profile phone as
            // respond_to=1, so the server can use the stored contact.
            if(profileEmail.isEmpty() && profilePhone.isEmpty()) {
                mreqParam += "&respond_to=" + URLEncoder.encode(responseDir.getText().toString().trim(), "UTF-8");
            } else {
                // The comparison uses the text as typed, while the encoded fallback branch uses
                // the trimmed text.
                if(responseDir.getText().toString().equals(profileEmail)) {
                    mreqParam += "&respond_to=0";
                } else if(responseDir.getText().toString().equals(profilePhone)) {
                    mreqParam += "&respond_to=1";
                } else {
                    mreqParam += "&respond_to=" + URLEncoder.encode(responseDir.getText().toString().trim(), "UTF-8");
                }
            }
            // The IMEI field is visible when no API key is stored or when the spinner's
            // placeholder is selected. It is sent only if it is non-blank.
            if(findViewById(R.id.cu_imei).getVisibility() == View.VISIBLE) {
                if(!((EditText)findViewById(R.id.cu_imei)).getText().toString().trim().isEmpty())
                    mreqParam += "&imei=" + URLEncoder.encode(((EditText) findViewById(R.id.cu_imei)).getText().toString().trim(), "UTF-8");
            }
            mreqParam += "&message=" + URLEncoder.encode(ed.getText().toString().trim(), "UTF-8");
            // Joins the app name, the localized "for" word, "Android" and the version with spaces.
            // URLEncoder then turns each space into '+'.
            mreqParam += "&sender=" + URLEncoder.encode(getString(R.string.app_name) + " " + getString(R.string.for_word) + " " + "Android " + app_ver, "UTF-8");
            postFeedback(mreqParam);
        } catch (Exception ex) {
            // Any exception while reading views or encoding values ends the send here, with an
            // internal-error toast and no request.
            Log.d(TAG, "try form contactus request params: " + ex.toString());
            Toast.makeText(context, getString(R.string.cu_internal_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends the credentials only when an API key exists, then the prepared parameters. With a
     * key the query reads api_key=K&pwd=P&server_device_id=...; without one it starts at
     * server_device_id.
     */
    public void postFeedback(String params)
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String realServerURL = serverUrl + "user/feedback?";
            if(!apiKey.isEmpty())
                realServerURL += "api_key=" + enc(apiKey) + "&pwd=" + enc(userPwd) + "&";
            realServerURL += params;
            // credentials are left out of the log
            Log.d(TAG, serverUrl + "user/feedback?" + params);
            // SendMessageTask splits this string at '?' and posts the part after it, so the
            // credentials travel in the body.
            new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{realServerURL});
        } else {
            Toast.makeText(this,
                    getString(R.string.error_network_offline),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Api35 support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Apply insets for API 35 (Android 15)
            ((View) findViewById(android.R.id.content)).setOnApplyWindowInsetsListener((view, insets) -> {
                // Only the status-bar inset is read. Its top value sets the height of a black band
                // view added to the content view.
                Insets systemBars = insets.getInsets(WindowInsets.Type.statusBars());
                // Create a View for the status bar background
                View statusBarBackground = new View(getWindow().getContext());
                statusBarBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, systemBars.top));

                // Set the background color of the status bar
                statusBarBackground.setBackgroundColor(getColor(android.R.color.black));

                // Add the status bar background view to the layout
                ((ViewGroup) view).addView(statusBarBackground);
                // The insets are returned unconsumed.
                return insets;
            });
        }

        prefs = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        LocaleIndexHelper lih = new LocaleIndexHelper(this);
        Resources res = this.getResources();
        Configuration conf = res.getConfiguration();
        String[] localeVals = getResources().getStringArray(R.array.locale_list);
        // The stored "language" value is an index into the locale_list array. When it is absent,
        // the index that LocaleIndexHelper gives for the current language is used, and that entry
        // builds the Locale.
        conf.locale = new Locale(localeVals[prefs.getInt("language",lih.localeIndex(conf.locale.getLanguage()))]);
        // This runs before setContentView, so the layout inflation and later getString calls use
        // the chosen language.
        res.updateConfiguration(conf,res.getDisplayMetrics());

        setContentView(R.layout.activity_connect_us);
        //set toolbar
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(getString(R.string.connectus_title));
        ((TextView) findViewById(R.id.cu_main_hint)).setText(getString(R.string.connectus_main_hint) + " " + getString(R.string.app_name));

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        apiKey = prefs.getString("api_key", "");
        userPwd = prefs.getString("user_pwd", "");
        // Falls back to the newhost string resource when no server is stored.
        serverUrl = prefs.getString("server", getString(R.string.newhost));
        // String.replace changes every "/v1/" in the root to "/v1.3/".
        apiUrlV13 = serverUrl.replace("/v1/","/v1.3/");
        // Read from the launching intent, defaulting to false when the extra is missing.
        fromMain = getIntent().getBooleanExtra("from_main", false);

        // With a key, the device list fills the spinner later. Without one, the spinner and its
        // hint are hidden, the IMEI input is shown instead, and devicesLoaded is set so the
        // profile result can close the dialog alone.
        if(apiKey != null && !apiKey.equals(""))
            loadDevices();
        else {
            findViewById(R.id.cu_device_spinner).setVisibility(View.GONE);
            findViewById(R.id.cu_response_hint).setVisibility(View.GONE);
            findViewById(R.id.cu_imei_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.cu_imei).setVisibility(View.VISIBLE);
            devicesLoaded = true;
        }

        String storedPhone = prefs.getString("user_profile_phone","");
        boolean noPhone = storedPhone.equals("");
        String storedEmail = prefs.getString("user_profile_email","");
        boolean noEmail = storedEmail.equals("");
        // The profile is fetched only when preferences hold at least one of the phone or email.
        // Otherwise profileLoaded is set at once so the device result can close the dialog.
        if(!noPhone || !noEmail) {
            loadProfile();
        } else {
            profileLoaded = true;
        }

        findViewById(R.id.cu_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        ((Spinner) findViewById(R.id.cu_device_spinner)).setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder that showDevicesResult inserts. Choosing it shows
                // the IMEI input, and sendMessage reads that visibility to decide whether to send
                // an IMEI.
                if(position == 0) {
                    findViewById(R.id.cu_imei_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.cu_imei).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.cu_imei_hint).setVisibility(View.GONE);
                    findViewById(R.id.cu_imei).setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The Up arrow closes this screen; the event is still passed to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the feedback on a worker thread and shows the outcome in a dialog that cannot be
     * cancelled. The raw AsyncTask type means the params and the result are cast to String[] and
     * String.
     */
    public class SendMessageTask extends AsyncTask {
        /**
         * Returns the reply's top-level "code" value, an empty string if the reply has none, or
         * "error.invalid url" for a non-200 status or any exception.
         */
        protected String sendRequest(String... requestUrl) {
            try {
                Log.d(TAG,"send msg request begin");
                InputStream is = null;
                try {
                    String rUrl = requestUrl[0];
                    // "base?a=1&b=2" splits into "base" and "a=1&b=2". A URL without '?' has no
                    // second element, and the resulting exception becomes the error marker.
                    String[] url_params = rUrl.split("\\?");
                    URL url = new URL(url_params[0]);
                    int response = -1;
                    HttpURLConnection conn;
                    // The protocol test is a substring check on the whole URL. Both branches set
                    // POST the same way.
                    if (url.toString().contains("https")) {
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                    }
                    // Timeouts are in milliseconds: 20 s to read and 25 s to connect.
                    conn.setReadTimeout(20000);
                    conn.setConnectTimeout(25000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // writeBytes keeps only the low byte of each char. That is enough here because
                    // every value in the body has been URL-encoded to ASCII.
                    DataOutputStream wrDataOS = new DataOutputStream(conn.getOutputStream());
                    wrDataOS.writeBytes(url_params[1]);
                    wrDataOS.flush();
                    wrDataOS.close();
                    response = conn.getResponseCode();
                    String status_code = "";
                    // A non-200 status returns the error marker without reading the body.
                    if (response != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "send msg request error: response: " + String.valueOf(response));
                        status_code = "error.invalid url";
                        return status_code;
                    }
                    is = conn.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsReader = new JsonReader(streamReader);
                    // Gson's nextString also accepts a JSON number, so a code sent as 1001 or as
                    // "1001" gives the same string. All other top-level fields are skipped.
                    jsReader.beginObject();
                    while (jsReader.hasNext()) {
                        String name = jsReader.nextName();
                        if(name.equals("code")) {
                            status_code = jsReader.nextString();
                        } else
                            jsReader.skipValue();
                    }
                    jsReader.endObject();
                    jsReader.close();
                    return status_code;
                } catch (Exception e) {
                    return "error.invalid url";
                } finally {
                    if(is != null)
                        is.close();
                }
            } catch (IOException e) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                return "error.invalid url";
            }
        }

        /**
         * Does nothing if the activity is already finishing. Code 1001 shows the success message,
         * and its OK button also closes the activity.
         */
        protected void showSendResult(String result) {
            if(ConnectUsActivity.this.isFinishing())
                return;
            if(progressDialog != null)
                progressDialog.dismiss();
            if(result.equals("1001")) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConnectUsActivity.this.context);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getString(R.string.cu_success));
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ConnectUsActivity.this.finish();
                    }
                });
                alertDialogBuilder.show();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConnectUsActivity.this.context);
                alertDialogBuilder.setCancelable(false);
                // Code 1007 has its own message. Every other result, including the error marker
                // and an empty code, gets the generic one.
                if(result.equals("1007"))
                    alertDialogBuilder.setMessage(getString(R.string.ec1007));
                else
                    alertDialogBuilder.setMessage(getString(R.string.ec));
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSendResult((String)result);
        }

        @Override
        protected void onPreExecute() {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(ConnectUsActivity.this.context);
                progressDialog.setMessage(getString(R.string.cu_send_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                progressDialog.setMessage(getString(R.string.cu_send_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Fetches the user's devices and, on success, fills the spinner. Its parsing leaves the list
     * in the shared devices field.
     */
    public class FetchDevicesTask extends AsyncTask{
        /**
         * Maps the reply code to a status: 1001 gives "ok", 2001 "auth error" and 3001 "monitoring
         * error". Any other code leaves the status empty, and a failed request gives
         * "error.invalid url".
         */
        protected String fetchDevices(String... requestUrl) {
            String status = "";
            InputStream is = null;
            try {
                String rUrl = requestUrl[0];
                String[] url_params = rUrl.split("\\?");
                URL url = new URL(url_params[0]);
                int response = -1;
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
                conn.setDoOutput(true);
                DataOutputStream wrDataOS = new DataOutputStream(conn.getOutputStream());
                wrDataOS.writeBytes(url_params[1]);
                wrDataOS.flush();
                wrDataOS.close();
                response = conn.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK)
                    return "error.invalid url";
                is = conn.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
                JsonReader jsReader = new JsonReader(streamReader);
                jsReader.beginObject();
                while (jsReader.hasNext()) {
                    String name = jsReader.nextName();
                    if(name.equals("code")) {
                        String code = jsReader.nextString();
                        if(code.equals("1001"))
                            status = "ok";
                        else if(code.equals("2001"))
                            status = "auth error";
                        else if(code.equals("3001"))
                            status = "monitoring error";
                    } else if(status.equals("ok") && name.equals("devices")) {
                        // The devices object is parsed only if "code" appeared earlier in the
                        // reply and was 1001. Otherwise the whole value is skipped, so key order
                        // in the reply matters.
                        devices = new ArrayList<DeviceInfo>();
                        jsReader.beginObject();
                        // Each entry's key is ignored and its value object is read field by field.
                        // Missing fields keep -1 or "", and unknown fields are skipped.
                        while (jsReader.hasNext()) {
                            String nobj = jsReader.nextName();
                            if(nobj.equals("")) continue;
                            int id = -1;
                            int server_device_id = -1;
                            int type = -1;
                            String imei = "";
                            String deviceName = "";
                            String phone = "";
                            String phone2 = "";
                            int owner = -1;
                            jsReader.beginObject();
                            while (jsReader.hasNext()) {
                                name = jsReader.nextName();
                                if (name.equals("id"))
                                    id = jsReader.nextInt();
                                else if (name.equals("server_device_id"))
                                    server_device_id = jsReader.nextInt();
                                else if (name.equals("type"))
                                    type = jsReader.nextInt();
                                else if (name.equals("imei")) {
                                    // The IMEI arrives as a number, so leading zeros are lost.
                                    // Shorter values are left-padded back to 15 digits; e.g.
                                    // 123456789012 has 12 digits and gains three zeros, giving
                                    // 000123456789012.
                                    imei = String.format("%d", jsReader.nextLong());
                                    //Adjust imei length to 15
                                    int lenadj = 15 - imei.length();
                                    if(lenadj > 0) {
                                        for(int i=0;i<lenadj;i++)
                                            imei = "0" + imei;
                                    } else if(lenadj < 0) {
                                        imei = imei.substring(0,14);
                                    }
                                }
                                else if (name.equals("phone"))
                                    phone = jsReader.nextString();
                                else if (name.equals("phone_2"))
                                    phone2 = jsReader.nextString();
                                else if (name.equals("name"))
                                    deviceName = jsReader.nextString();
                                else if (name.equals("owner"))
                                    owner = jsReader.nextInt();
                                else jsReader.skipValue();
                            }
                            jsReader.endObject();
                            // Fields are passed to DeviceInfo in this positional order.
                            DeviceInfo dev = new DeviceInfo(id, server_device_id, type, imei, deviceName, phone, phone2, owner);
                            devices.add(dev);
                        }
                        jsReader.endObject();
                    } else
                        jsReader.skipValue();
                }
                jsReader.endObject();
                jsReader.close();
            } catch (Exception e) {
                return "error.invalid url";
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                    // A return from finally overrides the earlier result, so a failed close
                    // reports the error marker even after a good parse.
                    return "error.invalid url";
                }
            }
            // An empty status reaches showDevicesResult, which matches none of its branches and so
            // shows nothing.
            return status;
        }

        protected void showDevicesResult(String result) {
            DeviceInfo devObj;
            devicesLoaded = true;
            // The progress dialog is shared with the profile task. It is dismissed here only once
            // the profile has also reported back or was never fetched, and showProfileResult makes
            // the mirror check.
            if(progressDialog != null && profileLoaded)
                progressDialog.dismiss();
            // The finishing check comes after the flag and the dismissal, so the dialog is still
            // closed when the screen is going away.
            if(isFinishing())
                return;
            if(result.equals("error.invalid url"))
                Toast.makeText(context, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();
            else if(result.equals("auth error"))
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            else if(result.equals("monitoring error"))
                Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
            else if(result.equals("ok")) {
                // An "ok" reply with no devices object leaves the list null. That case, like an
                // empty list, hides the spinner and its hint.
                if(devices != null && devices.size() > 0) {

                    // Sorts by name, ignoring case.
                    Collections.sort(devices, new Comparator<DeviceInfo>() {
                        public int compareDevices(DeviceInfo a, DeviceInfo b) {
                            return a.name.compareToIgnoreCase(b.name);
                        }
                        @Override
                        public int compare(DeviceInfo a, DeviceInfo b) {
                            return compareDevices(a, b);
                        }
                    });
                    // The placeholder is inserted after sorting, so it always stays at position 0.
                    // sendMessage sends device id 0 for that position.
                    devObj = new DeviceInfo();
                    devObj.name = getString(R.string.cu_zerodevice_entry);
                    devices.add(0,devObj);
                    DeviceNameAdapter adapter = new DeviceNameAdapter(context, devices);
                    ((Spinner)findViewById(R.id.cu_device_spinner)).setAdapter(adapter);
                } else {
                    findViewById(R.id.cu_device_spinner).setVisibility(View.GONE);
                    findViewById(R.id.cu_response_hint).setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDevices((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDevicesResult((String)result);
        }

        @Override
        protected void onPreExecute() {
            // Creates the dialog only if none exists and never rewrites its text. onCreate starts
            // this task before the profile task, so the profile task's onPreExecute then replaces
            // the text.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.newmain_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Fetches the stored profile so the reply field can be prefilled with its email or phone.
     */
    public class FetchProfileTask extends AsyncTask {
        /**
         * Returns the reply's "code" string, or the error marker. As a side effect it writes
         * profileEmail and profilePhone from the worker thread, before onPostExecute reads them.
         */
        protected String fetchProfile(String... requestUrl) {
            try {
                Log.d(TAG,"get profile request begin");
                InputStream is = null;
                try {
                    String rUrl = requestUrl[0];
                    String[] url_params = rUrl.split("\\?");
                    URL url = new URL(url_params[0]);
                    int response = -1;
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
                    conn.setDoOutput(true);
                    DataOutputStream wrDataOS = new DataOutputStream(conn.getOutputStream());
                    String urlParameters = url_params[1];
                    wrDataOS.writeBytes(urlParameters);
                    wrDataOS.flush();
                    wrDataOS.close();
                    response = conn.getResponseCode();
                    String status_code = "";
                    if (response != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "get profile request error");
                        status_code = "error.invalid url";
                        return status_code;
                    }
                    is = conn.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
                    JsonReader jsReader = new JsonReader(streamReader);
                    jsReader.beginObject();
                    while (jsReader.hasNext()) {
                        String name = jsReader.nextName();
                        if (name.equals("code")) {
                            status_code = jsReader.nextString();
                        } else if(name.equals("profile")) {
                            // Unlike the device reply, the profile object is read whatever the
                            // code and wherever it sits relative to "code".
                            jsReader.beginObject();
                            while (jsReader.hasNext()) {
                                name = jsReader.nextName();
                                if (name.equals("email"))
                                    profileEmail = jsReader.nextString();
                                else if (name.equals("phone"))
                                    profilePhone = jsReader.nextString();
                                else jsReader.skipValue();
                            }
                            jsReader.endObject();
                        } else jsReader.skipValue();
                    }
                    jsReader.endObject();
                    jsReader.close();
                    return status_code;
                } catch (Exception e) {
                    return "error.invalid url";
                } finally {
                    if(is != null)
                        is.close();
                }
            } catch (IOException e) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                return "error.invalid url";
            }
        }

        protected void showProfileResult(String result) {
            profileLoaded = true;
            // Mirrors showDevicesResult: the shared dialog closes only after the device list has
            // also come back or was never fetched.
            if(progressDialog != null && devicesLoaded)
                progressDialog.dismiss();
            // Email is preferred over phone. The prefilled text then equals profileEmail or
            // profilePhone, so sendMessage sends respond_to=0 or 1 unless the user edits it.
            if(result.equals("1001")) {
                EditText responseDir = (EditText) findViewById(R.id.cu_response_dir);
                if(!profileEmail.isEmpty())
                    responseDir.setText(profileEmail);
                else if(!profilePhone.isEmpty())
                        responseDir.setText(profilePhone);
            } else {
                // Any other result, including the error marker, shows the generic error toast, and
                // the dialog may already have been closed above.
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAG,result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchProfile((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showProfileResult((String)result);
        }

        @Override
        protected void onPreExecute() {
            // Always sets the profile wait text, replacing the device wait text when both fetches
            // start together.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.profile_wait_get));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                progressDialog.setMessage(getString(R.string.profile_wait_get));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }
}
