/*
 * Requests a password reset: gotoRecovery sends the typed email, a CRC of the salted email and the
 * language code to the server's user/restore endpoint, and the reply becomes a toast or a move to
 * the login screen. onCreate must run first, because it sets the locale, the language code and the
 * server URL that gotoRecovery reads. RecoveryTask shows a non-cancelable progress dialog, calls
 * sendRecoveryRequest off the main thread and passes its status string to showResult.
 */
package ru.soltetix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

import app.commands.LocaleIndexHelper;
import com.google.gson.stream.JsonReader;
import ru.soltetix.gps_iot.R;

public class newPassRecoveryActivity extends AppCompatActivity {
    Context activityContext;
    ProgressDialog progressDialog;
    /**
     * Read from preferences in onCreate; "user/restore?" is appended directly, so the stored value
     * needs a trailing slash.
     */
    public String serverUrl = "";
    /**
     * Replaced in onCreate by an entry of locale_list and sent as the lang parameter.
     */
    String language = "ru";

    /**
     * Formats the CRC-32 of the default-charset bytes as lowercase hex without zero padding, so a
     * checksum of 0x0000ABCD becomes "abcd".
     */
    public static String computeCrc(String string) {
        byte[] bytes = string.getBytes();
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, 0, bytes.length);
        return String.format("%x", new Object[]{Long.valueOf(crc32.getValue())});
    }

    /**
     * Returns the HTTP code as text for a non-200 reply, e.g. "404". For 200 it returns "OK"
     * unless the JSON object has a "code" field, in which case that field's value is returned. Any
     * failure inside, such as a timeout or a body that is not a JSON object, yields "error.invalid
     * url". Only closing the stream can throw out of the method.
     */
    private String sendRecoveryRequest(String str) throws IOException {
        InputStream inputStream = null;
        try {
            try {
                URLEncoder.encode(str, "UTF-8");
                URL url = new URL(str);
                HttpURLConnection httpURLConnection = url.toString().contains("https") ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setDoInput(true);
                Log.d("npr_act", "send recovery request " + str);
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                String result = String.valueOf(responseCode);
                if (responseCode == 200) {
                    inputStream = httpURLConnection.getInputStream();
                    Log.d("npr_act", "got response on recovery");
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    JsonReader jsonReader = new JsonReader(inputStreamReader);
                    jsonReader.beginObject();
                    // So a body of {} counts as success.
                    result = "OK";
                    while (jsonReader.hasNext()) {
                        if (jsonReader.nextName().equals("code")) {
                            result = jsonReader.nextString();
                            // code 1001 is treated as success too
                            if (result.equals("1001")) {
                                result = "OK";
                            }
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                }
                return result;
            } catch (Exception e) {
                Log.d("npr_act", e.toString());
                return "error.invalid url";
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Builds the email, crc and lang query parameters and starts a request only when a connected
     * network exists; otherwise it shows an offline toast and sends nothing.
     */
    public void gotoRecovery(View view) {
        String encodedEmail;
        EditText editText = (EditText) findViewById(R.id.npr_email);
        try {
            // URL encoding turns "a b@x" into "a+b%40x"; the checksum below uses the raw text.
            encodedEmail = URLEncoder.encode(editText.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("npr_act", e.toString());
            encodedEmail = "";
        }
        String params = "email=" + encodedEmail;
        String crcSalt = getString(R.string.al_CRC_SALT);
        // The salt resource is prepended to the unencoded email, so the server must hash the
        // decoded address with the same salt.
        String crc = crcSalt + editText.getText().toString();
        try {
            params = params + "&crc=" + computeCrc(crc);
        } catch (Exception e2) {
            Log.d("npr_act", e2.toString());
        }
        String query = params + "&lang=" + this.language;
        Log.d("npr_act", "try pass recovery string:" + query);
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // Returns at once; the outcome arrives later in showResult on the main thread.
            new RecoveryTask().execute(this.serverUrl + "user/restore?" + query);
            return;
        }
        Toast.makeText(this, getString(R.string.error_network_offline), 1).show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // From API 35, each insets pass adds a black view as tall as the status bar to the content
        // container, covering the status-bar area.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());
                    View view2 = new View(newPassRecoveryActivity.this.getWindow().getContext());
                    view2.setLayoutParams(new ViewGroup.LayoutParams(-1, insets.top));
                    view2.setBackgroundColor(newPassRecoveryActivity.this.getColor(android.R.color.black));
                    ((ViewGroup) view).addView(view2);
                    return windowInsets;
                }
            });
        }
        // A saved "language" index into locale_list overrides the system language; without one,
        // LocaleIndexHelper maps the system language to an index.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), 0);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        String language = configuration.locale.getLanguage();
        String[] stringArray = getResources().getStringArray(R.array.locale_list);
        configuration.locale = new Locale(stringArray[sharedPreferences.getInt("language", new LocaleIndexHelper(this).localeIndex(language))]);
        String[] localeList = getResources().getStringArray(R.array.locale_list);
        // With a saved index this picks the same entry as above; otherwise the fallback comes from
        // the locale just set.
        this.language = localeList[sharedPreferences.getInt("language", new LocaleIndexHelper(this).localeIndex(configuration.locale.getLanguage()))];
        // Applied before setContentView so the layout and later getString calls use the chosen
        // locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        setContentView(R.layout.newpassrecovery);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.npr_title));
        this.activityContext = this;
        this.serverUrl = sharedPreferences.getString("server", getString(R.string.newhost));
    }

    @Override
    public void onDestroy() {
        // Keeps the progress dialog from outliving the activity when it closes mid-request.
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Each execute call makes one request; onPreExecute and onPostExecute run on the main thread,
     * and doInBackground runs on a worker thread.
     */
    public class RecoveryTask extends AsyncTask<String, Void, String> {

        /**
         * sendRecoveryRequest catches its own errors, so this catch only sees a failure while
         * closing the response stream, which is reported like a bad URL.
         */
        protected String requestRecovery(String... strArr) {
            try {
                return newPassRecoveryActivity.this.sendRecoveryRequest(strArr[0]);
            } catch (IOException e) {
                if (newPassRecoveryActivity.this.progressDialog.isShowing()) {
                    newPassRecoveryActivity.this.progressDialog.dismiss();
                }
                return "error.invalid url";
            }
        }

        @Override
        protected void onPreExecute() {
            newPassRecoveryActivity.this.progressDialog = new ProgressDialog(newPassRecoveryActivity.this.activityContext);
            newPassRecoveryActivity.this.progressDialog.setMessage(newPassRecoveryActivity.this.getString(R.string.npr_request));
            newPassRecoveryActivity.this.progressDialog.setCancelable(false);
            newPassRecoveryActivity.this.progressDialog.show();
        }

        /**
         * The codes 2106, 2112 and 2113 get their own messages. "OK", which includes a JSON code
         * of 1001, also opens the login screen without finishing this activity. Anything else,
         * such as "500" or "error.invalid url", gets the generic error text.
         */
        protected void showResult(String str) {
            Dialog dialog = newPassRecoveryActivity.this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (str.equals("OK")) {
                Toast.makeText(newPassRecoveryActivity.this.activityContext, newPassRecoveryActivity.this.getString(R.string.npr_ok), 1).show();
                startActivity(new Intent(newPassRecoveryActivity.this.activityContext, loginActivity.class));
            } else if (str.equals("2106")) {
                Toast.makeText(newPassRecoveryActivity.this.activityContext, newPassRecoveryActivity.this.getString(R.string.ec2106), 1).show();
            } else if (str.equals("2112")) {
                Toast.makeText(newPassRecoveryActivity.this.activityContext, newPassRecoveryActivity.this.getString(R.string.npr_nouser), 1).show();
            } else if (str.equals("2113")) {
                Toast.makeText(newPassRecoveryActivity.this.activityContext, newPassRecoveryActivity.this.getString(R.string.pass_recovery_ec2113), 1).show();
            } else {
                Toast.makeText(newPassRecoveryActivity.this.activityContext, newPassRecoveryActivity.this.getString(R.string.ec), 1).show();
            }
            Log.d("npr_act", str);
        }

        @Override
        protected String doInBackground(String... strArr) {
            return requestRecovery(strArr);
        }

        @Override
        protected void onPostExecute(String str) {
            showResult(str);
        }
    }
}
