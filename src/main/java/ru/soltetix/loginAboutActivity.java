/*
 * Drives the screen that explains how to log in and lets a new user register, switching between
 * three views inside one layout: a help view with two choices, a quick-registration form and a
 * card view. The chosen view is stored as a level in shared preferences, so onCreate reopens the
 * same one, and back or Up returns from either form to help. Submitting the form builds a
 * URL-encoded body with a CRC check value. RegisterTask posts it off the UI thread through
 * sendRegisterRequest, and showResult turns the returned code into a toast or saves the
 * credentials and opens loginActivity.
 */
package ru.soltetix;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.net.ssl.HttpsURLConnection;

import com.google.gson.stream.JsonReader;
import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class loginAboutActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. The toasts, intents and progress dialog built in gotoReg,
     * gotoUserAgree and RegisterTask all use it, so they need onCreate to have run first.
     */
    private Context context;
    /**
     * Created in RegisterTask.onPreExecute and dismissed when the result arrives or the activity
     * is destroyed; it stays null until the first registration attempt.
     */
    ProgressDialog progressDialog = null;
    /**
     * Which view is on screen: 0 is help, 1 is the quick-registration form and 2 is the card view.
     * The same value is kept in the al_reg_level preference.
     */
    private int regLevel = 0;
    /**
     * Read in onCreate from the server preference, falling back to the newhost string.
     * startRegistration appends user/register to it with no separator, so it must end where that
     * path can follow.
     */
    private String serverUrl = "";
    /**
     * Filled by sendRegisterRequest on the background thread, then read on the UI thread by
     * saveCredentials after onPostExecute.
     */
    private String apiKey = "";
    /**
     * Holds the server's message text, which showResult appends to the 3001 toast.
     */
    private String errorMessage = "";
    private String userPassword = "";
    private String userLogin = "";

    /**
     * Computes a CRC32 over the string's bytes in the platform default charset and returns it as
     * lowercase hex with no leading zeros; for example, a checksum value of 255 comes back as ff,
     * not 000000ff.
     */
    public static String crc32Hex(String in) {
        byte[] bytes = in.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes,0,bytes.length);
        long lngChecksum = checksum.getValue();
        return String.format("%x", lngChecksum);
    }

    private String sendRegisterRequest(String request) throws IOException {
        InputStream is = null;
        String rezCode = "1001";
        try {
            // The request arrives as the full address, a ?, then the form body. Element 0 becomes
            // the URL and element 1 is posted as the body. The fields were URL-encoded in gotoReg,
            // so a ? typed by the user is escaped and cannot split the body further.
            String[] TtAns=request.split("\\?");
            URL url = new URL(TtAns[0]);
            HttpURLConnection connu=null;
            // A URL whose text contains https is cast to HttpsURLConnection; anything else uses
            // the plain HTTP connection.
            if (url.toString().contains("https"))
            {
                connu = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) connu).setRequestMethod("POST");
            }
            else
            {
                connu = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) connu).setRequestMethod("POST");
            }

            // Waits up to 25 seconds to connect and 20 seconds between reads; a timeout throws and
            // becomes the error.invalid url result below.
            connu.setReadTimeout(20000 /* milliseconds */);
            connu.setConnectTimeout(25000 /* milliseconds */);
            connu.setDoOutput(true);

            Log.d("al_act","send new user request " + TtAns[0]);
            // getOutputStream needs the setDoOutput call above. writeBytes keeps only the low byte
            // of each char, and the URL-encoded fields are all ASCII.
            DataOutputStream wr = new DataOutputStream(connu.getOutputStream ());
            wr.writeBytes(TtAns[1]);
            wr.flush();
            wr.close();
            // Cleared before reading, so a key or message from an earlier attempt never carries
            // over into saveCredentials or the 3001 toast.
            apiKey="";
            errorMessage="";
            int responseCode = connu.getResponseCode();
            // Any status other than 200 is returned as its number, for example 500. showResult
            // does not list that number, so it shows the generic error toast.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                is = connu.getInputStream();
                Log.d("al_act","got response on new user");
                // An HTTP 200 reply with no code field counts as success. A code field replaces
                // this value, with 1001 mapped back to OK, so a reply carrying code 2101 returns
                // 2101.
                rezCode = "OK";

                InputStreamReader iReader = new InputStreamReader(is, "UTF-8");
                JsonReader jReader = new JsonReader(iReader);
                jReader.beginObject();
                while (jReader.hasNext()) {
                    String mName = jReader.nextName();
                    if (mName.equals("code")) {
                        rezCode = jReader.nextString();
                        // код 1001 считается успешным ответом
                        if (rezCode.equals("1001")) {
                            rezCode = "OK";
                        }

                    } else if (mName.equals("message")) {
                        errorMessage = jReader.nextString();
                    } else if (mName.equals("api_key")) {
                        apiKey = jReader.nextString();
                    } else {
                        // Unknown fields are skipped so the reader stays in step with the object
                        // and endObject succeeds.
                        jReader.skipValue();
                    }
                }
                jReader.endObject();
                jReader.close();
            }
            else
            {
                return String.valueOf(responseCode);
            }


            return rezCode;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        }
        catch (Exception exx)
        {Log.d("al_act",exx.toString());
            // Every failure inside the try collapses to this one string, whether it is malformed
            // JSON, a bad URL or a request with no ? part. showResult reports it with the generic
            // toast.
            return "error.invalid url";
        } finally {
            // The stream is opened only on a 200 reply, so this null check covers the error and
            // exception paths.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Shows the card view: it hides the help choices and logo, saves level 2 so onCreate returns
     * here, and sets the title that onBackPressed and Up use to tell the views apart.
     */
    public void gotoCard(View view)
    {
        regLevel=2;
        SharedPreferences regPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor pEditor = regPref.edit();
        pEditor.putInt("al_reg_level",regLevel);
        pEditor.commit();
        getSupportActionBar().setTitle(getString(R.string.al_title_card));
        RelativeLayout rL1 = (RelativeLayout) findViewById(R.id.al_bnyeslay);
        TextView tV1 = (TextView) findViewById(R.id.al_bnyc_hint);
        RelativeLayout rL2 = (RelativeLayout) findViewById(R.id.al_bnnolay);
        TextView tV2 = (TextView) findViewById(R.id.al_bnnc_hint);
        ImageView img1 = (ImageView) findViewById(R.id.al_logo);
        rL1.setVisibility(View.GONE);
        rL2.setVisibility(View.GONE);
        tV1.setVisibility(View.GONE);
        tV2.setVisibility(View.GONE);
        img1.setVisibility(View.GONE);
        LinearLayout lC = (LinearLayout) findViewById(R.id.al_yeslay);
        SharedPreferences regPref1 = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The language index comes from the language preference, or from the device language
        // mapped by LocaleIndexHelper when none is saved. The card image is shown only for index 0
        // and hidden for every other language.
        int languageIndex = regPref1.getInt("language", new LocaleIndexHelper(this).localeIndex(getResources().getConfiguration().locale.getLanguage()));
        if (languageIndex!=0)
        {
            findViewById(R.id.al_regcard_img).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.al_regcard_img).setVisibility(View.VISIBLE);
        }
        lC.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the registration form and the logo after hiding the help choices. It saves level 1 so
     * the form reopens on the next onCreate.
     */
    public void gotoQuickReg(View view)
    {

        regLevel=1;
        SharedPreferences regPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor pEditor = regPref.edit();
        pEditor.putInt("al_reg_level",regLevel);
        pEditor.commit();
        getSupportActionBar().setTitle(getString(R.string.al_title_quick));
        RelativeLayout rL1 = (RelativeLayout) findViewById(R.id.al_bnyeslay);
        TextView tV1 = (TextView) findViewById(R.id.al_bnyc_hint);
        RelativeLayout rL2 = (RelativeLayout) findViewById(R.id.al_bnnolay);
        TextView tV2 = (TextView) findViewById(R.id.al_bnnc_hint);
        ImageView img1 = (ImageView) findViewById(R.id.al_logo);
        rL1.setVisibility(View.GONE);
        rL2.setVisibility(View.GONE);
        tV1.setVisibility(View.GONE);
        tV2.setVisibility(View.GONE);
        LinearLayout lC = (LinearLayout) findViewById(R.id.al_nolay);
        lC.setVisibility(View.VISIBLE);
        img1.setVisibility(View.VISIBLE);

    }

    /**
     * Validates the form and, when it passes, hands the encoded request to startRegistration; each
     * failed check shows a message and sends nothing.
     */
    public void gotoReg(View view)
    {
        String ansver="";

        EditText eLogin = (EditText)findViewById(R.id.al_elogin);
        EditText ePass1 = (EditText)findViewById(R.id.al_epass1);
        EditText ePass2 = (EditText)findViewById(R.id.al_epass2);
        EditText eEmail = (EditText)findViewById(R.id.al_email);
        EditText ePhone = (EditText)findViewById(R.id.al_ephone);
        CheckBox eUA = (CheckBox)findViewById(R.id.ua_uacheck);
        TextView tUA = (TextView)findViewById(R.id.ua_uahint);
        userLogin=eLogin.getText().toString();
        // The two password fields must match exactly; otherwise only the al_pnomatch toast is
        // shown.
        if (ePass1.getText().toString().equals(ePass2.getText().toString()))
        {
            userPassword=ePass1.getText().toString();
            try {
                // Each field is URL-encoded in UTF-8 so that &, = and ? in user input cannot break
                // the form body. UTF-8 is always supported on Java, so the catch is not expected
                // to run.
                ansver = "newlogin="+ URLEncoder.encode(userLogin, "UTF-8");
                ansver += "&newpassword="+ URLEncoder.encode(userPassword, "UTF-8");
                ansver += "&newemail="+ URLEncoder.encode(eEmail.getText().toString(), "UTF-8");
                ansver += "&newphone="+ URLEncoder.encode(ePhone.getText().toString(), "UTF-8");
                SharedPreferences afPref = this.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                int languageIndex = afPref.getInt("language", new LocaleIndexHelper(this).localeIndex(getResources().getConfiguration().locale.getLanguage()));
                // The language index picks a code from the locale_list array, which is appended
                // unencoded as the lang field.
                String languageCode = getResources().getStringArray(R.array.locale_list)[languageIndex];
                ansver+="&lang="+languageCode;
            }
            catch (UnsupportedEncodingException eeu)
            {Log.d("al_act",eeu.toString());}

            // A login may use only ASCII letters, digits, hyphen and underscore, and must not
            // equal Assert. For example, user_1 passes, while user 1 fails on the space and gets
            // the ec2102 toast.
            if (Pattern.compile("^([-\\_a-zA-Z0-9]+)$").matcher(userLogin).matches()&&!userLogin.equals("Assert"))
            {
                // The check value covers salt, login, phone, email and password in that exact
                // order, so whoever verifies it must join the same fields the same way.
                String crcs=getString(R.string.al_CRC_SALT)+userLogin+ePhone.getText().toString()+eEmail.getText().toString()+userPassword;
                try {
                    ansver+="&crc="+crc32Hex(crcs);
                }
                catch(Exception eop)
                {
                    Log.d("al_act", eop.toString());
                }
                Log.d("al_act", "try new user:" + userLogin);
                // Registration starts only when the agreement box is ticked; otherwise its hint is
                // shown and the request built above is dropped.
                if(eUA.isChecked())
                {
                    tUA.setVisibility(View.GONE);
                    startRegistration(ansver);

                }
                else
                {
                    tUA.setVisibility(View.VISIBLE);
                }
            }
            else
            {Toast.makeText(this.context, getString(R.string.ec2102),Toast.LENGTH_LONG).show();}

        }
        else
        {
            Toast.makeText(this.context, getString(R.string.al_pnomatch),Toast.LENGTH_SHORT).show();
        }


    }

    public void gotoUserAgree(View view)
    {
        // Opens the user agreement screen on top of this one, leaving the current view and its
        // saved level unchanged.
        Intent intent = new Intent(this.context, newUserAgreementActivity.class);
        startActivity(intent);


    }

    /**
     * Restores the help view: both choice blocks, their hints and the logo are shown, both forms
     * are hidden, and level 0 is saved.
     */
    public void showLoginHelp()
    {
        regLevel=0;
        SharedPreferences regPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor pEditor = regPref.edit();
        pEditor.putInt("al_reg_level",regLevel);
        pEditor.commit();
        getSupportActionBar().setTitle(getString(R.string.bn_howtologin));
        RelativeLayout rL1 = (RelativeLayout) findViewById(R.id.al_bnyeslay);
        TextView tV1 = (TextView) findViewById(R.id.al_bnyc_hint);
        RelativeLayout rL2 = (RelativeLayout) findViewById(R.id.al_bnnolay);
        TextView tV2 = (TextView) findViewById(R.id.al_bnnc_hint);
        ImageView img1 = (ImageView) findViewById(R.id.al_logo);
        rL1.setVisibility(View.VISIBLE);
        rL2.setVisibility(View.VISIBLE);
        tV1.setVisibility(View.VISIBLE);
        tV2.setVisibility(View.VISIBLE);
        img1.setVisibility(View.VISIBLE);
        LinearLayout lC1 = (LinearLayout) findViewById(R.id.al_nolay);
        lC1.setVisibility(View.GONE);
        LinearLayout lC11 = (LinearLayout) findViewById(R.id.al_yeslay);
        lC11.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The current view is found by comparing the toolbar title with the strings set by
        // showLoginHelp, gotoQuickReg and gotoCard. From help, back opens loginActivity; from
        // either form, it returns to help.
        if(getSupportActionBar().getTitle().equals(getString(R.string.bn_howtologin)))
        {
            Intent intent = new Intent(this, loginActivity.class);
            startActivity(intent);
        }
        else
        {
            if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_quick)))
            {
                showLoginHelp();
            }
            else
            {
                if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_card)))
                {
                    showLoginHelp();
                }
                else
                {

                    // Only a title not set by those three methods reaches the default back
                    // handling.
                    super.onBackPressed();
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 35 and later, a black view the height of the status bar is added to the content
        // view on each inset pass. The insets are returned unconsumed so the system still applies
        // them.
        if(Build.VERSION.SDK_INT >= 35) {
            View contentView = findViewById(android.R.id.content);
            contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Получаем отступ статус-бара
                    Insets systemBarsInsets = insets.getInsets(WindowInsets.Type.statusBars());

                    // Создаем View для закраски верхней части
                    View statusBarColorView = new View(getWindow().getContext());
                    statusBarColorView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            systemBarsInsets.top // Высота = высоте статус-бара
                    ));
                    statusBarColorView.setBackgroundColor(getColor(android.R.color.black));

                    // Добавляем View поверх содержимого
                    ((ViewGroup) v).addView(statusBarColorView);

                    return insets; // Возвращаем insets без потребления, чтобы система их обработала
                }
            });
        }
        // Set before any click handler or task can run, since gotoReg and RegisterTask read this
        // field.
        context=this;
        SharedPreferences afPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res=getResources();
        Configuration config = res.getConfiguration();
        // The chosen language is pushed into the resource configuration before setContentView, so
        // the layout and every later getString use it.
        int languageIndex = afPref.getInt("language", new LocaleIndexHelper(this).localeIndex(config.locale.getLanguage()));
        String languageCode = getResources().getStringArray(R.array.locale_list)[languageIndex];
        Locale locale = new Locale(languageCode);
        config.locale=locale;
        res.updateConfiguration(config,res.getDisplayMetrics());
        setContentView(R.layout.aboutlogin);
        Toolbar toolbar = (MaterialToolbar)findViewById(R.id.toolbar);// Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar(); // Supporting Action Bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        SharedPreferences regPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Restores the saved view; a level outside 0 to 2 leaves the layout as inflated.
        regLevel=regPref.getInt("al_reg_level",0);
        serverUrl=regPref.getString("server",getString(R.string.newhost));
        switch(regLevel)
        {
            case 0:showLoginHelp();
                break;
            case 1:gotoQuickReg(null);
                break;
            case 2:gotoCard(null);
                break;
        }



    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog shown by RegisterTask from outliving the window it
        // belongs to.
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
        super.onDestroy();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up follows the same title-based routing as onBackPressed, and any other menu item is
        // reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(getSupportActionBar().getTitle().equals(getString(R.string.bn_howtologin)))
                {
                    Intent intent = new Intent(this, loginActivity.class);
                    startActivity(intent);
                }
                else
                {
                    if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_quick)))
                    {
                        showLoginHelp();
                    }
                    else
                    {
                        if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_card)))
                        {
                            showLoginHelp();
                        }
                        else
                        {
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }

                return true;
        }
        return true;
    }


    /**
     * Adds the register path so sendRegisterRequest can split the address from the body at the
     * first ?. RegisterTask starts only when an active, connected network is reported; with none,
     * an offline toast is shown and nothing is sent.
     */
    public void startRegistration(String request) {
        request="user/register?"+request;
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String[] adest = new String[]{serverUrl+request};
            // Passed as a one-element String array, which doInBackground casts back from Object[].
            new RegisterTask().execute(adest);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs sendRegisterRequest off the UI thread. A modal progress dialog is shown in
     * onPreExecute, and showResult runs on the UI thread from onPostExecute.
     */
    public class RegisterTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] destinations) {
            return requestInBackground((String[])destinations);
        }

        protected String requestInBackground(String... comments)
        {
            try {
                // Only an IOException from closing the stream can reach this catch, since
                // sendRegisterRequest turns its other failures into a result string.
                return sendRegisterRequest(comments[0]);

            } catch (IOException e) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                return "error.invalid url";
            }

        }
        /**
         * Dismisses the dialog, then maps the result code. OK and 1010 both save the credentials
         * and open loginActivity, and 1010 also passes the ec1010 flag. Listed error codes show
         * their own string, 3001 adds the server message, and anything else shows the generic ec
         * string.
         */
        protected void showResult(String result) {

            if(progressDialog!=null)
                progressDialog.dismiss();
            if (result.equals("OK")) {
                saveCredentials();
                Intent intent = new Intent(context, loginActivity.class);
                startActivity(intent);
            }
            else
            {
                if (result.equals("2101")) {
                    Toast.makeText(context, getString(R.string.ec2101),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2102")) {
                    Toast.makeText(context, getString(R.string.ec2102),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2103")) {
                    Toast.makeText(context, getString(R.string.ec2103),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2104")) {
                    Toast.makeText(context, getString(R.string.ec2104),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2105")) {
                    Toast.makeText(context, getString(R.string.ec2105),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2106")) {
                    Toast.makeText(context, getString(R.string.ec2106),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2107")) {
                    Toast.makeText(context, getString(R.string.ec2107),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2108")) {
                    Toast.makeText(context, getString(R.string.ec2108),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2109")) {
                    Toast.makeText(context, getString(R.string.ec2109),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2110")) {
                    Toast.makeText(context, getString(R.string.ec2110),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2111")) {
                    Toast.makeText(context, getString(R.string.ec2111),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("3001")) {
                    Toast.makeText(context, getString(R.string.ec3001)+":"+ errorMessage,Toast.LENGTH_LONG).show();
                }
                else if (result.equals("2114")) {
                    Toast.makeText(context, getString(R.string.ec2114),Toast.LENGTH_LONG).show();
                }
                else if (result.equals("1010")) {
                    saveCredentials();
                    Intent intent = new Intent(context, loginActivity.class);
                    intent.putExtra("ec1010",true);
                    startActivity(intent);
                }
                else {Toast.makeText(context, getString(R.string.ec),Toast.LENGTH_LONG).show();}

            }
            Log.d("al_act",result);

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.al_reg_request));
            // The user cannot dismiss it; only showResult, onDestroy or the IOException path close
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

    }

    /**
     * Stores the API key, password and login from the last successful request, together with flags
     * read elsewhere. Each commit writes synchronously, and the final commit carries the login and
     * all three flags.
     */
    public void saveCredentials()
        {
            Context context = this.context;
            SharedPreferences regPref = context.getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor pEditor = regPref.edit();
            pEditor.putString("api_key",apiKey);
            pEditor.commit();
            pEditor.putString("user_pwd",userPassword);
            pEditor.commit();
            pEditor.putString("user_login",userLogin);
            pEditor.putBoolean("filleditors",true);
            pEditor.putBoolean("not_activated_login",true);
            pEditor.putBoolean("lang_not_set",false);
            pEditor.commit();

        }


}
