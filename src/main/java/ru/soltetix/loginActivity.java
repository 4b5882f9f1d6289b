/*
 * Runs the sign-in screen. onCreate applies the stored or system language and goes straight to the
 * devices list when a session key is already stored; otherwise it pre-fills the form from
 * preferences. gotoLogin checks the fields, builds a query-style request and starts LoginTask,
 * whose background step calls sendLoginRequest. That method POSTs the query part to the path part
 * and fills apiKey and the profile fields from the JSON reply. onPostExecute then branches on the
 * returned code, and only a successful code runs saveSession before openDevicesList; the fields
 * are written on the worker thread and read back on the main thread afterwards.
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class loginActivity extends AppCompatActivity {
    Context context;
    ProgressDialog progressDialog;
    /**
     * Base address read from the server preference in onCreate; gotoLogin appends the request text
     * to it directly, with no separator added.
     */
    String serverUrl = "";
    /**
     * Two-letter code picked from locale_list in onCreate and sent as the lang parameter of the
     * login request.
     */
    String language = "ru";
    /**
     * Set by sendLoginRequest from the reply's api_key member; it stays empty when the reply has
     * none, and saveSession stores whatever it holds.
     */
    String apiKey = "";
    String userLogin = "";
    String userPassword = "";
    String profileEmail = "";
    String profilePhone = "";
    /**
     * Kept when the reply's profile has no GMT member; saveSession writes it as user_tz.
     */
    String profileTz = "+03:00";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // после выхода без "запомнить" выбор языка сброшен: язык берётся из системы
        if (sPref.getBoolean("lang_not_set", true)) {
            // With the key removed, the getInt below falls back to the index of the system
            // language.
            sPref.edit().remove("language").commit();
        }
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] locales = res.getStringArray(R.array.locale_list);
        // The stored index, or LocaleIndexHelper's index for the system language, selects an entry
        // of locale_list; an index past the array's end throws here.
        language = locales[sPref.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))];
        // The locale is applied before setContentView so that the layout and every getString below
        // use the chosen language.
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.login);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.login_title));
        // Falls back to the newhost string resource when no server has been chosen.
        serverUrl = sPref.getString("server", getString(R.string.newhost));
        // сессия не закрыта (и это не только что зарегистрированная учётная запись): сразу к списку устройств
        if (sPref.getString("api_key", "").length() > 0 && !sPref.getBoolean("not_activated_login", false)) {
            // Returning here means the form is never filled and no message is shown;
            // openDevicesList also finishes this activity.
            openDevicesList();
            return;
        }
        // заполнить поля данными прошлого входа или регистрации
        if (sPref.getBoolean("filleditors", false)) {
            ((EditText) findViewById(R.id.login_login)).setText(sPref.getString("user_login", ""));
            ((EditText) findViewById(R.id.login_password)).setText(sPref.getString("user_pwd", ""));
            ((CheckBox) findViewById(R.id.login_remember)).setChecked(true);
        }
        // регистрация прошла, но учётная запись ещё не активирована
        if (getIntent().getBooleanExtra("ec1010", false)) {
            showMessage(getString(R.string.login_ec1010));
        }
    }

    @Override
    public void onDestroy() {
        // A login request may still be running when the activity goes, so a dialog that is still
        // shown is dismissed here rather than outliving it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity together with those below it in the task, instead of
        // returning to an earlier screen.
        finishAffinity();
    }

    public void gotoLogin(View view) {
        // The login is trimmed but the password is taken as typed, so spaces in a password count.
        userLogin = ((EditText) findViewById(R.id.login_login)).getText().toString().trim();
        userPassword = ((EditText) findViewById(R.id.login_password)).getText().toString();
        if (userLogin.length() == 0 || userPassword.length() == 0) {
            Toast.makeText(this, getString(R.string.login_empty), Toast.LENGTH_LONG).show();
            return;
        }
        String request;
        try {
            // Both values are URL-encoded so that an & or = in them cannot split the query; a
            // login of a b becomes login=a+b. sendLoginRequest later cuts this string at its first
            // '?' and posts the rest as the body.
            request = "user/login?login=" + URLEncoder.encode(userLogin, "UTF-8") + "&password=" + URLEncoder.encode(userPassword, "UTF-8") + "&lang=" + language;
        } catch (Exception e) {
            // The click then ends with nothing shown to the user.
            Log.d("login_act", e.toString());
            return;
        }
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without a connected active network the task is never started, and only the offline toast
        // appears.
        if (networkInfo != null && networkInfo.isConnected()) {
            new LoginTask().execute(serverUrl + request);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    public void gotoRegister(View view) {
        startActivity(new Intent(this, loginAboutActivity.class));
    }

    public void gotoRecovery(View view) {
        startActivity(new Intent(this, newPassRecoveryActivity.class));
    }

    public void gotoAbout(View view) {
        startActivity(new Intent(this, newAboutActivity.class));
    }

    /**
     * One OK button, whose only effect is to close the dialog.
     */
    void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Runs on the task's worker thread. The text before the first '?' is the URL and the text
     * after it is the POST body. It returns the reply's code member, or the HTTP status as text
     * when it is not 200 (say "500"), or "error.invalid url" when anything throws. A 200 reply
     * without a code member leaves "200".
     */
    private String sendLoginRequest(String request) throws IOException {
        InputStream inputStream = null;
        try {
            int q = request.indexOf('?');
            URL url = new URL(request.substring(0, q));
            // The https cast only narrows the type; either way the connection is used through
            // HttpURLConnection methods below.
            HttpURLConnection conn = url.toString().contains("https") ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Reads may wait 10 s and the connect 15 s, after which the exception lands in the
            // catch below.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The body has to be written before getResponseCode, which completes the request.
            OutputStream os = conn.getOutputStream();
            os.write(request.substring(q + 1).getBytes("UTF-8"));
            os.close();
            int responseCode = conn.getResponseCode();
            String result = String.valueOf(responseCode);
            // Only a 200 reply is parsed; any other status comes back as its number, which
            // onPostExecute shows as the generic error toast.
            if (responseCode == 200) {
                inputStream = conn.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                // The reply must be a JSON object; any other shape throws and gives the error
                // text.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {
                        result = reader.nextString();
                    } else if (name.equals("api_key")) {
                        // Written off the main thread; saveSession reads it only after
                        // onPostExecute sees the success code.
                        apiKey = reader.nextString();
                    } else if (name.equals("profile")) {
                        // Only email, phone and GMT are kept from the nested profile object, and
                        // other members are skipped, so extra fields do not stop the parse.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String field = reader.nextName();
                            if (field.equals("email")) {
                                profileEmail = reader.nextString();
                            } else if (field.equals("phone")) {
                                profilePhone = reader.nextString();
                            } else if (field.equals("GMT")) {
                                profileTz = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            }
            return result;
        } catch (Exception e) {
            Log.d("login_act", e.toString());
            // Every failure, whether a malformed reply, a refused connection or a request with no
            // '?', maps to this text, which onPostExecute turns into the offline toast.
            return "error.invalid url";
        } finally {
            if (inputStream != null) {
                // The stream is closed even when parsing throws; an IOException from close
                // propagates, and doInBackground maps it to the same error text.
                inputStream.close();
            }
        }
    }

    void openDevicesList() {
        startActivity(new Intent(this, NewSolteTixActivity.class));
        // Finishing removes the login screen, so Back from the list does not return here.
        finish();
    }

    /**
     * Called only for the success code. Besides the key and credentials, it resets the flags
     * onCreate reads: filleditors and not_activated_login become false, so the next start with a
     * key goes straight to the list, and lang_not_set becomes false, so the chosen language is
     * kept.
     */
    void saveSession() {
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("api_key", apiKey);
        editor.putString("user_login", userLogin);
        editor.putString("user_pwd", userPassword);
        // Records the checkbox; this activity never reads it back.
        editor.putBoolean("rememberme_key", ((CheckBox) findViewById(R.id.login_remember)).isChecked());
        editor.putBoolean("filleditors", false);
        editor.putBoolean("not_activated_login", false);
        editor.putBoolean("lang_not_set", false);
        // профиль этой сессии: список проверит его полноту один раз после входа
        editor.putString("user_profile_email", profileEmail);
        editor.putString("user_profile_phone", profilePhone);
        editor.putString("user_tz", profileTz);
        editor.putBoolean("need_to_check_profile", true);
        editor.commit();
    }

    /**
     * An inner class, so it works on the activity's fields; onPreExecute and onPostExecute run on
     * the main thread around doInBackground.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.login_request));
            // Not cancelable, so Back cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return sendLoginRequest(urls[0]);
            } catch (IOException e) {
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.d("login_act", result);
            // Only 1001 stores a session. 1010 shows the same message as the ec1010 extra in
            // onCreate, and any other code, including a bare HTTP status, falls to the generic
            // toast.
            if (result.equals("1001")) {
                saveSession();
                openDevicesList();
            } else if (result.equals("1010")) {
                showMessage(getString(R.string.login_ec1010));
            } else if (result.equals("2001")) {
                Toast.makeText(context, getString(R.string.login_wrong), Toast.LENGTH_LONG).show();
            } else if (result.equals("error.invalid url")) {
                Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
        }
    }
}
