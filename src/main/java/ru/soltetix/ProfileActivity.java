/*
 * Shows and edits the account profile over two server calls. onCreate fills the fields from
 * preferences, shows them at once, then posts user/profile; saveProfile posts user/edit_profile,
 * and sendRequest appends the stored credentials to either. A ProfileTask runs postRequest on a
 * worker thread, and postRequest writes the reply into the activity's fields (profileEmail,
 * profilePhone, profileTz, tzValues, tzNames, serverMessage) and returns the reply's code.
 * onPostExecute then stores those fields and redraws through showProfile. tzValues and tzNames are
 * filled from the same array entries, and one spinner position indexes both.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

/**
 * The account's profile: the login, and the e-mail, phone and time zone that user/profile gives
 * (stored as user_profile_email, user_profile_phone and user_tz for the other screens). The user
 * completes them (user/edit_profile), changes the password (ChangepwdActivity, for result) or
 * removes the account (RemoveAccountActivity). Back returns to the devices list.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Request code for ChangepwdActivity, matched again in onActivityResult.
     */
    static final int CHANGE_PASSWORD = 1;
    Context context;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    String serverUrl = "";
    String apiKey = "";
    String userPassword = "";
    String profileEmail = "";
    String profilePhone = "";
    /**
     * Offset used until the preferences or a reply give one; it is also what is sent when the
     * spinner has no entry.
     */
    String profileTz = "+03:00";
    /**
     * Set from the reply's "message" and shown only when the code is 3001.
     */
    String serverMessage = "";
    /**
     * Parallel lists: tzValues[i] is the offset sent to the server and tzNames[i] is the label the
     * spinner shows.
     */
    ArrayList<String> tzValues = new ArrayList<>();
    ArrayList<String> tzNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The locale is set before setContentView so the layout loads its strings in the chosen
        // language; the stored index, or the system language's index when none is stored, picks an
        // entry of locale_list.
        conf.locale = new Locale(res.getStringArray(R.array.locale_list)[prefs.getInt("language",
                new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.activity_profile);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile_title));
        context = this;
        serverUrl = prefs.getString("server", getString(R.string.newhost));
        apiKey = prefs.getString("api_key", "");
        userPassword = prefs.getString("user_pwd", "");
        ((TextView) findViewById(R.id.profile_login)).setText(getString(R.string.profile_login) + " " + prefs.getString("user_login", ""));
        // Cached values are shown before the server answers; on a first run tzNames is still
        // empty, so the spinner has no entries.
        profileEmail = prefs.getString("user_profile_email", "");
        profilePhone = prefs.getString("user_profile_phone", "");
        profileTz = prefs.getString("user_tz", "+03:00");
        showProfile();
        // The request ends in '?' so that sendRequest's credential parameters follow it directly;
        // false selects the "getting" wait text and no success toast.
        sendRequest("user/profile?", false);
    }

    void showProfile() {
        ((EditText) findViewById(R.id.profile_email)).setText(profileEmail);
        ((EditText) findViewById(R.id.profile_phone)).setText(profilePhone);
        // The adapter wraps tzNames, so the spinner is empty until a reply has filled the list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tzNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner tz = (Spinner) findViewById(R.id.profile_tz);
        tz.setAdapter(adapter);
        // The stored offset is selected only when the server's list contains it; otherwise this
        // method sets no selection.
        if (tzValues.contains(profileTz)) {
            tz.setSelection(tzValues.indexOf(profileTz));
        }
    }

    public void saveProfile(View view) {
        Spinner tz = (Spinner) findViewById(R.id.profile_tz);
        // An empty spinner reports position -1, which fails the bounds check and sends profileTz
        // instead; for example, with no zones loaded and profileTz "+03:00", "+03:00" is sent.
        String gmt = tz.getSelectedItemPosition() >= 0 && tz.getSelectedItemPosition() < tzValues.size() ? tzValues.get(tz.getSelectedItemPosition()) : profileTz;
        try {
            // Each value is URL-encoded, so "+03:00" goes out as "%2B03%3A00" and no value can add
            // a '?' or '&'; the trailing '&' lets sendRequest append api_key.
            sendRequest("user/edit_profile?email=" + URLEncoder.encode(((EditText) findViewById(R.id.profile_email)).getText().toString().trim(), "UTF-8")
                    + "&phone=" + URLEncoder.encode(((EditText) findViewById(R.id.profile_phone)).getText().toString().trim(), "UTF-8")
                    + "&GMT=" + URLEncoder.encode(gmt, "UTF-8") + "&", true);
        } catch (UnsupportedEncodingException e) {
            Log.d("profile", e.toString());
        }
    }

    public void changePassword(View view) {
        // The new password comes back through onActivityResult.
        startActivityForResult(new Intent(this, ChangepwdActivity.class), CHANGE_PASSWORD);
    }

    public void removeAccount(View view) {
        startActivity(new Intent(this, RemoveAccountActivity.class));
        // This screen finishes so that it does not stay under the removal screen.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed change that carries data replaces the password; the password is stored
        // so later requests from this and other screens use it.
        if (requestCode == CHANGE_PASSWORD && resultCode == RESULT_OK && data != null) {
            userPassword = data.getStringExtra("newpassword");
            prefs.edit().putString("user_pwd", userPassword).commit();
        }
    }

    // the list finished when it opened the profile
    @Override
    public void onBackPressed() {
        // The list is started again because it finished when it opened this screen, so nothing
        // remains underneath.
        startActivity(new Intent(this, NewSolteTixActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like Back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    void sendRequest(String request, boolean saving) {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When offline, only a toast is shown: no task starts and no dialog appears.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The password is URL-encoded and appended after the request's own '?' or '&', giving
            // for example "<server>user/profile?api_key=K&pwd=P".
            new ProfileTask(saving).execute(serverUrl + request + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d("profile", e.toString());
        }
    }

    // the part after '?' is sent as the POST body; the reply's profile and time zones are kept
    String postRequest(String request) {
        InputStream is = null;
        try {
            // parts[0] becomes the endpoint URL and parts[1] the POST body; the encoded values
            // contain no '?', so the split falls at the request's own '?'.
            String[] parts = request.split("\\?");
            HttpURLConnection conn = (HttpURLConnection) new URL(parts[0]).openConnection();
            conn.setRequestMethod("POST");
            // Timeouts in milliseconds: 20 s to read and 25 s to connect.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes sends one byte per char, and URL-encoded text is ASCII.
            wr.writeBytes(parts[1]);
            wr.close();
            // A non-200 reply returns the same error string as an exception, which onPostExecute
            // shows as the generic message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }
            is = conn.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            // Stays empty when the reply has no "code", which also leads to the generic message.
            String code = "";
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Gson's nextString also accepts a JSON number, so a code of 1001 reads as "1001"
                // whether or not it is quoted.
                if (name.equals("code")) {
                    code = reader.nextString();
                } else if (name.equals("message")) {
                    serverMessage = reader.nextString();
                } else if (name.equals("profile")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("GMT")) {
                            profileTz = reader.nextString();
                        } else if (name.equals("email")) {
                            profileEmail = reader.nextString();
                        } else if (name.equals("phone")) {
                            profilePhone = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else if (name.equals("timezones")) {
                    // The lists are cleared first so that a reply replaces the previous zones
                    // rather than adding to them.
                    tzValues.clear();
                    tzNames.clear();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equals("val")) {
                                tzValues.add(reader.nextString());
                            } else if (name.equals("name")) {
                                tzNames.add(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    // Unknown keys are skipped so that the reader stays on the next name.
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            return code;
        } catch (Exception e) {
            Log.d("profile", e.toString());
            return "error.invalid url";
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Log.d("profile", e.toString());
            }
        }
    }

    /**
     * Runs one request. saving picks the wait text and decides whether success shows a toast.
     */
    public class ProfileTask extends AsyncTask<String, Void, String> {
        final boolean saving;

        ProfileTask(boolean saving) {
            this.saving = saving;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is kept in the activity's field so that onDestroy can dismiss it; because
            // it cannot be cancelled, the screen is blocked until the reply arrives.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(saving ? R.string.profile_wait_save : R.string.profile_wait_get));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // The request runs here because Android forbids network access on the main thread.
            return postRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // When the activity is closing, the reply changes neither the preferences nor the
            // views.
            if (isFinishing()) {
                return;
            }
            // On 1001 the fields are stored for the other screens, and the spinner is rebuilt with
            // the new zone list.
            if (result.equals("1001")) {
                prefs.edit().putString("user_profile_email", profileEmail).putString("user_profile_phone", profilePhone)
                        .putString("user_tz", profileTz).commit();
                showProfile();
                if (saving) {
                    Toast.makeText(context, getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
                }
            } else if (result.equals("2001")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            } else if (result.equals("2003")) {
                Toast.makeText(context, getString(R.string.ec2003), Toast.LENGTH_LONG).show();
            } else if (result.equals("2105")) {
                Toast.makeText(context, getString(R.string.profile_wrong_email), Toast.LENGTH_LONG).show();
            } else if (result.equals("2107")) {
                Toast.makeText(context, getString(R.string.ec2107), Toast.LENGTH_LONG).show();
            } else if (result.equals("2108")) {
                Toast.makeText(context, getString(R.string.ec2108), Toast.LENGTH_LONG).show();
            } else if (result.equals("3001") && !serverMessage.isEmpty()) {
                Toast.makeText(context, serverMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("profile", result);
        }
    }
}
