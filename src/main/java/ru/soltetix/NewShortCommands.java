/*
 * Sends short commands to one tracked device: the screen reads the device's cached record, picks a
 * command panel from its group type, delegation limit and device type, and turns button taps or
 * list picks into a query fragment. Each send goes through confirmCommand or a two- or
 * three-option dialog. sendCommandUrl then builds the server URL, and SendCommandTask posts it off
 * the UI thread through postCommand and maps the reply code to a toast. One panel is a form
 * (setupMicroConfig, loadMicroConfig, bnSendcustom_micro_config) that loads stored settings,
 * enforces mode rules while editing and validates before sending. navDepth and selectedCommandId
 * hold the in-screen navigation state that goBack unwinds.
 */
package ru.soltetix;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import app.commands.CommandListAdapter;
import app.commands.CommandParamsFragment;
import app.commands.ComParamsFragment;
import app.commands.ComParamsNotificationFragment;
import app.commands.JsonUtils;
import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;
import app.tracker.CommandGroup;
import app.tracker.DeviceDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class NewShortCommands extends AppCompatActivity implements CommandListAdapter.OnCommandClickListener {

    /**
     * Set to this activity in onCreate. It is the context for toasts, intents, dialogs and
     * database access, including from SendCommandTask.onPostExecute.
     */
    public static Context appContext;
    /**
     * apiKey, userPassword and serverHost are loaded from shared preferences in onCreate and
     * combined into every command URL by sendCommandUrl.
     */
    public String apiKey = "";
    public String userPassword = "";
    public String serverHost = "";
    /**
     * Offset in the "+HH:MM" form. setupMicroConfig keeps characters 0-2 and 4-5, so it needs at
     * least six characters; "+03:00" becomes "GMT+0300".
     */
    public String userTimezone = "+03:00";
    /**
     * The identifiers and coordinates come from intent extras and are passed unchanged to the
     * other screens. deviceSid also keys every database lookup and goes into the command URL as
     * server_device_id.
     */
    public String deviceSid = "";
    public String deviceId = "";
    public String deviceName = "";
    public String latitude = "";
    public String longitude = "";
    public String imei = "";
    public String firmwareVersion = "";
    /**
     * The value "1" selects the alternative command ids in bnType1C3. It is read from the
     * newdevstats row in onCreate.
     */
    public String deviceLimitEdit = "";
    /**
     * 0 means the top-level panel, where back leaves the screen. For micro devices 1 means the
     * config form is open. For list-based devices each opened subgroup or parameter fragment adds
     * one.
     */
    public int navDepth = 0;
    /**
     * Device type code from the newdevstats row. onCreate uses it to choose the panel, goBack to
     * choose how to unwind, and SendCommandTask to choose the success text: 11 or lower gets the
     * long message.
     */
    public int deviceType = 0;
    /**
     * Filled on the background thread by postCommand from the "message" key of the last command
     * reply.
     */
    public String serverMessage = "";
    /**
     * Any value above zero hides the command panels and shows the limitation notice instead.
     */
    public int delegateLimited = 0;

    /**
     * Holds the optional "gotocom" extra. The value "micro_config" opens the micro config form
     * directly at the end of onCreate.
     */
    private String gotoCommand = "";
    /**
     * Id of the top-level CommandGroup whose subcommands are on screen; 0 means the top-level
     * list. goBack uses it to restore that list when stepping back to depth 1.
     */
    private int selectedCommandId = 0;
    RecyclerView commandsRecycler;
    /**
     * Top-level CommandGroup items parsed from the assets by loadCommands. It stays null for
     * device types that never load a list.
     */
    private ArrayList commandsList;
    /**
     * Created only when loadCommands finds at least one item, which is why goBack and
     * onCommandClick test it for null.
     */
    private CommandListAdapter commandAdapter;

    /**
     * Runs on SendCommandTask's background thread and sends a POST with no body, since all
     * parameters are already in the query string. On HTTP 200 it reads one JSON object: "code"
     * becomes the return value (1001 is rewritten to "OK"), "message" goes to serverMessage, and
     * other keys are skipped. Any non-200 status or caught exception yields "error.invalid url". A
     * reply without "code" returns the empty string, which onPostExecute reports as an unknown
     * error.
     */
    private String postCommand(String urlString) throws IOException {
        logMessage("com devstatrequest begin");
        InputStream is = null;
        String remsg = "";

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;
            // The HTTPS cast is chosen by a substring test on the whole URL. Both branches set the
            // same method, and HttpsURLConnection extends HttpURLConnection, so conn can hold
            // either.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }

            // Read timeout is 20 s and connect timeout 25 s. A slower server ends in the catch
            // block with the generic error string.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);

            Log.d("shortcomandsact", "send comsend request");
            // Connect
            conn.connect();
            int response = conn.getResponseCode();
            // Only exactly 200 is accepted. Any other status returns the error string before the
            // stream is opened.
            if (response != 200) {
                logMessage("com comsendrequest error");
                return "error.invalid url";
            } else {
                is = conn.getInputStream();
            }

            String msg = "";
            Log.d("shortcomandsact", "got response on send commands");

            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(isReader);

            String tmpstring;
            // Expects the body to start with a JSON object. An array or malformed text throws and
            // is caught below.
            reader.beginObject();
            while (reader.hasNext()) {
                tmpstring = reader.nextName();
                if (tmpstring.equals("code")) {
                    msg = reader.nextString();
                    // The server reports success as code 1001. Rewriting it to "OK" here is what
                    // onPostExecute compares against.
                    if (msg.equals("1001")) msg = "OK";
                } else if (tmpstring.equals("message")) {
                    serverMessage = reader.nextString();
                } else reader.skipValue();
            }
            reader.endObject();
            reader.close();
            remsg = msg;
            Log.d("shortcomandsact", "com command send");
            logMessage("com commandsendreq exit");
        } catch (Exception e) {
            Log.d("shortcomandsact", e.toString());
            remsg = ("error.invalid url");
            logMessage("com commandsendrequest exception " + e.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return remsg;
    } //endof sendcom request

    /**
     * Wraps postCommand so the network call runs off the UI thread, and turns the result into a
     * toast on the UI thread. sendCommandUrl creates a new instance for every send, because an
     * AsyncTask instance can run only once.
     */
    public class SendCommandTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                return postCommand(urls[0]);
            } catch (IOException e) {
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("OK")) { //транзакция выполнена
                // Device types up to 11 get the longer success text; later types get the shorter
                // one.
                if (deviceType <= 11) {
                    Toast.makeText(appContext, getString(R.string.nc_sendsuccess), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, getString(R.string.nc_sendsuccessshort), Toast.LENGTH_LONG).show();
                }
            } else if (result.equals("3112")) {
                Toast.makeText(appContext, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            } else if (result.equals("3113")) {
                Toast.makeText(appContext, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            } else if (result.equals("2002")) {
                Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            } else if (result.equals("3001")) {
                Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            } else if (result.equals("1007")) {
                Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (result.equals("1012")) {
                Toast.makeText(appContext, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("shortcomandsact", result);
        }
    }

    /**
     * Reads the isTablet boolean resource, so the answer follows the resource qualifiers of the
     * current configuration.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Prepares the micro config form every time it is opened. It sets default date and time texts,
     * adds unit-change checks on both interval fields, adds exclusivity rules between mode boxes
     * for both timers, then calls loadMicroConfig. The listeners are attached before loading, so
     * the stored values pass through the same rules as user taps.
     */
    private void setupMicroConfig() {
        // The default is one hour (3,600,000 ms) ahead of now, expressed in the user's zone.
        Date serverDate = new Date(new Date().getTime() + 3600000);
        Calendar инициализацияDateTime = Calendar.getInstance();
        инициализацияDateTime.setTime(serverDate);
        // Turns "+03:00" into "+03" + "00" = "+0300", giving the zone id "GMT+0300"; the colon at
        // index 3 is dropped.
        String localTz = userTimezone.substring(0, 3) + userTimezone.substring(4, 6);
        инициализацияDateTime.setTimeZone(TimeZone.getTimeZone("GMT" + localTz));

        TextView t1DateTextView = (TextView) findViewById(R.id.nc_custom_micro_config_t1dtpick);
        // The date is shown only as text. The time picker edits the button texts, and
        // bnSendcustom_micro_config joins date and time with one space.
        t1DateTextView.setText(new SimpleDateFormat("dd.MM.yyyy").format(инициализацияDateTime.getTime()));
        Button t1TimeButton = (Button) findViewById(R.id.nc_custom_micro_config_t1dtpicktime);
        t1TimeButton.setText(new SimpleDateFormat("HH:mm").format(инициализацияDateTime.getTime()));

        TextView t2DateTextView = (TextView) findViewById(R.id.nc_custom_micro_config_t2dtpick);
        t2DateTextView.setText(new SimpleDateFormat("dd.MM.yyyy").format(инициализацияDateTime.getTime()));
        Button t2TimeButton = (Button) findViewById(R.id.nc_custom_micro_config_t2dtpicktime);
        t2TimeButton.setText(new SimpleDateFormat("HH:mm").format(инициализацияDateTime.getTime()));

        // Declared final so the anonymous radio listeners below can capture them.
        final EditText t1intEdit = (EditText) findViewById(R.id.nc_custom_micro_config_t1int);
        final EditText t2intEdit = (EditText) findViewById(R.id.nc_custom_micro_config_t2int);

        RadioGroup t1intRg = (RadioGroup) findViewById(R.id.nc_custom_micro_config_t1intrg);
        // When the unit changes, text already in the field is checked against the new unit's
        // bounds: minutes 15-43200, hours 1-720, days 1-30. Text that no longer fits is cleared;
        // for example 60 stays under minutes but is cleared on switching to days. No range toast
        // appears, but non-numeric text still triggers isInRange's parse toast.
        t1intRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.nc_custom_micro_config_t1intm == checkedId) {
                    t1intEdit.setEnabled(true);
                    if (!t1intEdit.getText().toString().equals("")) {
                        if (!isInRange(t1intEdit.getText().toString(), 15, 43200, false)) {
                            t1intEdit.setText("");
                        }
                    }
                } else if (R.id.nc_custom_micro_config_t1inth == checkedId) {
                    t1intEdit.setEnabled(true);
                    if (!t1intEdit.getText().toString().equals("")) {
                        if (!isInRange(t1intEdit.getText().toString(), 1, 720, false)) {
                            t1intEdit.setText("");
                        }
                    }
                } else if (R.id.nc_custom_micro_config_t1intd == checkedId) {
                    t1intEdit.setEnabled(true);
                    if (!t1intEdit.getText().toString().equals("")) {
                        if (!isInRange(t1intEdit.getText().toString(), 1, 30, false)) {
                            t1intEdit.setText("");
                        }
                    }
                }
            }
        });

        // Same unit-change rule for the second timer's interval field and its unit buttons.
        RadioGroup t2intRg = (RadioGroup) findViewById(R.id.nc_custom_micro_config_t2intrg);
        t2intRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.nc_custom_micro_config_t2intm == checkedId) {
                    t2intEdit.setEnabled(true);
                    if (!t2intEdit.getText().toString().equals("")) {
                        if (!isInRange(t2intEdit.getText().toString(), 15, 43200, false)) {
                            t2intEdit.setText("");
                        }
                    }
                } else if (R.id.nc_custom_micro_config_t2inth == checkedId) {
                    t2intEdit.setEnabled(true);
                    if (!t2intEdit.getText().toString().equals("")) {
                        if (!isInRange(t2intEdit.getText().toString(), 1, 720, false)) {
                            t2intEdit.setText("");
                        }
                    }
                } else if (R.id.nc_custom_micro_config_t2intd == checkedId) {
                    t2intEdit.setEnabled(true);
                    if (!t2intEdit.getText().toString().equals("")) {
                        if (!isInRange(t2intEdit.getText().toString(), 1, 30, false)) {
                            t2intEdit.setText("");
                        }
                    }
                }
            }
        });

        // For the first timer, t1m8, t1m9 and t1m10 exclude each other. Checking t1m8 unchecks the
        // other two with a warning for each. Checking t1m10 while t1m8 is set reverts t1m10
        // itself. t1m9 is reverted whenever either of the others is set.
        CheckBox t1m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8);
        CheckBox t1m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10);
        CheckBox t1m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9);
        t1m8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Acts only when the box is checked; unchecking t1m8 leaves the other two as they
                // are.
                if (b) {
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        t1m10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).isChecked()) {
                        // compoundButton is t1m10, so the new tick is undone rather than clearing
                        // t1m8; t1m8 keeps priority over t1m10.
                        compoundButton.setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        t1m9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Does not test b: it reverts t1m9 whenever t1m8 or t1m10 is set, whichever way
                // t1m9 just changed.
                if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).isChecked() || ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).isChecked()) {
                    compoundButton.setChecked(false);
                    Toast.makeText(appContext, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The second timer repeats the same three-way rule on t2m8, t2m9 and t2m10.
        CheckBox t2m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8);
        CheckBox t2m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10);
        CheckBox t2m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9);
        t2m8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        t2m10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).isChecked()) {
                        compoundButton.setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(false);
                        Toast.makeText(appContext, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        t2m9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).isChecked() || ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).isChecked()) {
                    compoundButton.setChecked(false);
                    Toast.makeText(appContext, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Shared listener for t1m1 to t1m6. Checking any of them unchecks and disables t1m7. t1m7
        // is enabled again only once all six are clear, so taps can never combine t1m7 with any of
        // them.
        CompoundButton.OnCheckedChangeListener t1muvback = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(false);
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setEnabled(false);
                } else {
                    if (!((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setEnabled(true);
                    }
                }
            }
        };
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setOnCheckedChangeListener(t1muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setOnCheckedChangeListener(t1muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setOnCheckedChangeListener(t1muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setOnCheckedChangeListener(t1muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setOnCheckedChangeListener(t1muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setOnCheckedChangeListener(t1muvback);

        // Same rule for the second timer: t2m1 to t2m6 against t2m7.
        CompoundButton.OnCheckedChangeListener t2muvback = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(false);
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setEnabled(false);
                } else {
                    if (!((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).isChecked() && !((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).isChecked()) {
                        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setEnabled(true);
                    }
                }
            }
        };
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setOnCheckedChangeListener(t2muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setOnCheckedChangeListener(t2muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setOnCheckedChangeListener(t2muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setOnCheckedChangeListener(t2muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setOnCheckedChangeListener(t2muvback);
        ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setOnCheckedChangeListener(t2muvback);
        // Must run after the listeners are set, so stored values go through the same rules as
        // taps. It also overwrites the default time texts set above.
        loadMicroConfig();
    }

    /**
     * Builds the screen in this order: optional status-bar filler, locale override, layout and
     * toolbar, preferences, intent extras, the device's database row, then the panel choice. The
     * locale is applied before setContentView so the inflated strings use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 35 and up, each inset pass appends a black view as tall as the status bar to the
        // content root. The insets are returned unchanged.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(
                    (v, insets) -> {
                        Insets barInsets = insets.getInsets(WindowInsets.Type.statusBars());
                        View coloredSpace = new View(getWindow().getContext());
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barInsets.top);
                        coloredSpace.setLayoutParams(lp);
                        coloredSpace.setBackgroundColor(getColor(android.R.color.black));
                        ((ViewGroup) v).addView(coloredSpace);
                        return insets;
                    }
            );
        }

        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The stored "language" preference is an index into R.array.locale_list. When it is
        // absent, LocaleIndexHelper maps the current system language to an index. loadCommands
        // repeats the same lookup to pick the asset language.
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.new_shortcom_layout);
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The preference defaults to the resource value. The section is therefore hidden only on
        // tablet-qualified configurations, and only while the user has not turned the option off.
        Boolean showTablet = sharedPref.getBoolean("show_as_tablet", isTablet(this));
        if (isTablet(this) && showTablet) {
            findViewById(R.id.linearLayout43).setVisibility(View.GONE);
        }
        Log.d("shortcomandsact", "scommands create");

        apiKey = sharedPref.getString("api_key", "");
        userPassword = sharedPref.getString("user_pwd", "");
        // Falls back to R.string.newhost when no server was saved. sendCommandUrl appends
        // "monitoring/command_send?" directly, so the stored value has to end with a slash.
        serverHost = sharedPref.getString("server", getString(R.string.newhost));
        userTimezone = sharedPref.getString("user_tz","+03:00");
        // Must be set before the DeviceDatabase below and before any toast or intent that uses
        // appContext.
        appContext = this;

        Intent intent = getIntent();
        // Missing extras make getStringExtra return null, which replaces the "" defaults of these
        // fields.
        deviceSid = intent.getStringExtra("sid");
        deviceName = intent.getStringExtra("name");
        deviceId = intent.getStringExtra("id");
        latitude = intent.getStringExtra("lat");
        longitude = intent.getStringExtra("lng");
        imei = intent.getStringExtra("imei");
        // Read only when present, so gotoCommand otherwise keeps its "" default.
        if (intent.hasExtra("gotocom")) gotoCommand = intent.getStringExtra("gotocom");
        getSupportActionBar().setTitle(deviceName);
        //получим из базы недостающую инфу
        int groupType = 0;
        DeviceDatabase db = new DeviceDatabase(appContext);
        // Looks up the cached row for this sid. With no row the defaults stay (type 0, group type
        // 0, version ""), and the type-2 button panel is shown.
        Cursor c1 = db.database.query("newdevstats", new String[]{"device_limit_edit", "type", "device_delegate_limited", "group_type", "version"}, "sid=?", new String[]{deviceSid}, null, null, "name");
        if (c1.moveToFirst()) {
            deviceLimitEdit = c1.getString(c1.getColumnIndex("device_limit_edit"));
            deviceType = c1.getInt(c1.getColumnIndex("type"));
            delegateLimited = c1.getInt(c1.getColumnIndex("device_delegate_limited"));
            groupType = c1.getInt(c1.getColumnIndex("group_type"));
            firmwareVersion = c1.getString(c1.getColumnIndex("version"));
        }
        c1.close();
        db.close();

        //проверка на ограничение команд
        if (groupType == 2) {
            //Ограничение для 2 типа группы
            findViewById(R.id.scrollView6).setVisibility(View.GONE);
            findViewById(R.id.nsc_delegate_limited_lay).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nsc_delegate_limited_text)).setText(getString(R.string.grouptype2_limitation_com));
            // Group type 2 returns here, so the gotoCommand check at the end of onCreate is
            // skipped for such devices.
            return;
        } else if (delegateLimited > 0) {
            //Ограничение делегирования
            findViewById(R.id.nsc_delegate_limited_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.scrollView6).setVisibility(View.GONE);
        } else {
            //Все в порядке, можно показывать
            findViewById(R.id.nsc_delegate_limited_lay).setVisibility(View.GONE);
            // Next the panel is chosen by device type. Types 13 and 20 get the micro config entry,
            // and 14/17/21/22/23/24/26 get the asset-driven command list. Other types from 12 up
            // get the type1 buttons; everything below 12 gets the type2 buttons. The list check
            // has to come before the general ">= 12" test, because those types are all at least
            // 12.
            findViewById(R.id.scrollView6).setVisibility(View.VISIBLE);
            //проверим тип устройства чтоб вывести панель команд
            if (deviceType == 13 || deviceType == 20) {
                findViewById(R.id.nsc_type_micro_lay).setVisibility(View.VISIBLE);
            } else if (deviceType == 14 || deviceType == 17 || deviceType == 21 || deviceType == 22 || deviceType == 23 || deviceType == 24 || deviceType == 26) {
                findViewById(R.id.nsc_type_recycle_lay).setVisibility(View.VISIBLE);
                // Only list-based types load the command tree, using the firmware version read
                // from the database.
                loadCommands(firmwareVersion);
            } else if (deviceType >= 12) {
                findViewById(R.id.nsc_type1_lay).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.nsc_type2_lay).setVisibility(View.VISIBLE);
            }
        }

        // Opens the micro config form as if its button were tapped. Passing null is fine because
        // bnTypeMicroC1 ignores its view argument.
        if (!gotoCommand.isEmpty() && gotoCommand.equals("micro_config")) {
            bnTypeMicroC1(null);
        }
    }

    /**
     * Passes the device extras to HistoryActivity and finishes this screen, so it leaves the back
     * stack. An exception is only logged, and the screen stays open.
     */
    public void bnHistoryAction(View v) {
        try {
            final Intent mapIntent = new Intent(appContext, HistoryActivity.class);
            mapIntent.putExtra("name", deviceName);
            mapIntent.putExtra("sid", deviceSid);
            mapIntent.putExtra("id", deviceId);
            mapIntent.putExtra("lat", latitude);
            mapIntent.putExtra("lng", longitude);
            mapIntent.putExtra("imei", imei);
            startActivity(mapIntent);
            this.finish();
        } catch (Exception e) {
            logMessage("command try gotoHistory with:" + e.toString());
            Log.d("shortcomandsact", "command try gotoHistory with:" + e.toString());
        }
    }

    /**
     * Same hand-off of device extras to NewTrackActivity, then this screen finishes.
     */
    public void bnTrackAction(View v) {
        try {
            final Intent mapIntent = new Intent(appContext, NewTrackActivity.class);
            mapIntent.putExtra("name", deviceName);
            mapIntent.putExtra("sid", deviceSid);
            mapIntent.putExtra("id", deviceId);
            mapIntent.putExtra("lat", latitude);
            mapIntent.putExtra("lng", longitude);
            mapIntent.putExtra("imei", imei);
            startActivity(mapIntent);
            this.finish();
        } catch (Exception e) {
            Log.d("shortcomandsact", "map try gotoTrack with:" + e.toString());
        }
    }

    /**
     * Only the device id is passed to the states screen; this screen then finishes.
     */
    public void bnStateAction(View v) {
        final Intent mapIntent = new Intent(appContext, NewDeviceStatesActivity.class);
        mapIntent.putExtra("id", deviceId);
        startActivity(mapIntent);
        this.finish();
    }

    /**
     * Chooses the map screen from the "map_source" preference. It opens it only when both
     * coordinates hold real values; a latitude or longitude of "0" or the no-data text shows a
     * toast instead. This screen stays open.
     */
    public void bnMapAction(View v) {
        Intent mapIntent = null;
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String mapSource = sharedPref.getString("map_source", getString(R.string.default_map_source));
        if (mapSource.equals("yandex")) {
            mapIntent = new Intent(appContext, NewYMactivity.class);
        } else if (mapSource.equals("osm")) {
            mapIntent = new Intent(appContext, OSMMapActivity.class);
        }

        // The sid goes as an Integer extra here, unlike the string used for the other screens.
        // Integer.valueOf throws NumberFormatException if deviceSid is not numeric.
        mapIntent.putExtra("sid", Integer.valueOf(deviceSid));
        mapIntent.putExtra("name", deviceName);
        mapIntent.putExtra("lat", latitude);
        mapIntent.putExtra("lng", longitude);
        if (latitude.equals("0") || latitude.equals(getString(R.string.nodata)) || longitude.equals("0") || longitude.equals(getString(R.string.nodata))) {
            Toast.makeText(appContext, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        } else {
            startActivity(mapIntent);
        }
    }

    /**
     * Opens the full command screen with the same device extras and finishes this one.
     */
    public void gotoAllComs(View v) {
        try {
            final Intent com1Intent = new Intent(appContext, NewCommandsActivity.class);
            com1Intent.putExtra("name", deviceName);
            com1Intent.putExtra("sid", deviceSid);
            com1Intent.putExtra("id", deviceId);
            com1Intent.putExtra("lat", latitude);
            com1Intent.putExtra("lng", longitude);
            com1Intent.putExtra("imei", imei);
            startActivity(com1Intent);
            this.finish();
        } catch (Exception ex) {
            Log.d("shortcomandsact", "shortcoms try gotoCommand with:" + ex.toString());
        }
    }

    /**
     * Sends the system back key through goBack, so in-screen levels unwind before the activity is
     * left.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * At depth 0 it returns to NewSolteTixActivity and finishes. For micro devices it closes the
     * config form if it is showing. For list devices it drops one level, removes any parameter
     * fragment and shows the list again: the top-level list at depth 0, otherwise the subcommands
     * of the group matching selectedCommandId. Example: opening group 5 and then a parameterised
     * subcommand gives depth 2. Back gives depth 1 with group 5's subcommands, and back again
     * gives depth 0 with the full list.
     */
    public void goBack() {
        if (navDepth == 0) {
            startActivity(new Intent(appContext, NewSolteTixActivity.class));
            this.finish();
        } else {
            if (deviceType == 13 || deviceType == 20) {
                if (findViewById(R.id.nsc_custom_micro_config).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.nsc_type_micro_cid1_lay).setVisibility(View.VISIBLE);
                    findViewById(R.id.nsc_custom_micro_config).setVisibility(View.GONE);
                    navDepth = 0;
                }
            } else if (deviceType == 14 || deviceType == 17 || deviceType == 21 || deviceType == 22 || deviceType == 23 || deviceType == 24 || deviceType == 26) {
                // Decremented before the list is chosen, so the branch below sees the new depth.
                navDepth = navDepth - 1;
                findViewById(R.id.nsc_tr_comname).setVisibility(View.GONE);
                findViewById(R.id.nsc_tr_frame).setVisibility(View.GONE);
                FragmentManager fm = getSupportFragmentManager();
                // A fragment is present only when a parameter screen was opened; opening a
                // subgroup leaves the frame empty.
                Fragment fragment = fm.findFragmentById(R.id.nsc_tr_frame);
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }
                findViewById(R.id.nsc_tr_recycler).setVisibility(View.VISIBLE);
                if (commandAdapter != null) {
                    if (navDepth == 0) {
                        commandAdapter.setItems(commandsList);
                        selectedCommandId = 0;
                    } else {
                        // Searches only the top-level list for the group whose id matches
                        // selectedCommandId.
                        for (CommandGroup com : (ArrayList<CommandGroup>) commandsList) {
                            if (com.id == selectedCommandId) {
                                commandAdapter.setItems(com.subcom);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the micro panel from its entry layout to the config form and sets depth 1 before
     * setupMicroConfig. That lets a failed load in loadMicroConfig back out through goBack to
     * depth 0.
     */
    public void bnTypeMicroC1(View v) {
        findViewById(R.id.nsc_type_micro_cid1_lay).setVisibility(View.GONE);
        findViewById(R.id.nsc_custom_micro_config).setVisibility(View.VISIBLE);
        navDepth = 1;
        setupMicroConfig();
    }

    // Logging hook; currently does nothing
    public void logMessage(String message) {
    }

    /**
     * The toolbar's up arrow takes the same goBack path as the system back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                goBack();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the micro config form from two cached tables keyed by sid. newdevstats gives the two
     * timers' times, intervals and mode strings. newdevMicrostats gives server, port, APN, two
     * phone numbers, device password, time zone, event flags and line mode. With no newdevstats
     * row, or with four or more of the six text values blank, it steps back out of the form and
     * shows a no-data dialog.
     */
    public void loadMicroConfig() {
        DeviceDatabase db = new DeviceDatabase(appContext);
        Cursor c1 = db.database.query("newdevstats", null, "sid=?", new String[]{deviceSid}, null, null, null);
        if (c1.moveToFirst()) {
            // Stored times go straight onto the time buttons, replacing setupMicroConfig's
            // defaults. TimePickerFragment later parses that text as hours and minutes.
            String t1dt = c1.getString(c1.getColumnIndex("alarmdate_12"));
            String t2dt = c1.getString(c1.getColumnIndex("alarmdate_22"));
            String t1int = c1.getString(c1.getColumnIndex("interval_1"));
            String t2int = c1.getString(c1.getColumnIndex("interval_2"));
            String t1m = c1.getString(c1.getColumnIndex("workingmode_1"));
            String t2m = c1.getString(c1.getColumnIndex("workingmode_2"));
            Button t1dtButton = (Button) findViewById(R.id.nc_custom_micro_config_t1dtpicktime);
            t1dtButton.setText(t1dt);
            Button t2dtButton = (Button) findViewById(R.id.nc_custom_micro_config_t2dtpicktime);
            t2dtButton.setText(t2dt);
            // An interval stored as "<number> <unit>" is split on the space. The number goes into
            // the field, and the unit word is compared with the R.string.hours and R.string.mins
            // texts to pick the radio button; any other word selects days. Text without a space
            // goes into the field as is, and no unit button changes.
            if (t1int.trim().contains(" ")) {
                String[] splitint = t1int.split(" ");
                ((EditText) findViewById(R.id.nc_custom_micro_config_t1int)).setText(splitint[0]);
                if (splitint[1].equals(getString(R.string.hours))) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1inth)).setChecked(true);
                } else if (splitint[1].equals(getString(R.string.mins))) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1intm)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1intd)).setChecked(true);
                }
            } else {
                ((EditText) findViewById(R.id.nc_custom_micro_config_t1int)).setText(t1int);
            }
            if (t2int.trim().contains(" ")) {
                String[] splitint = t2int.split(" ");
                ((EditText) findViewById(R.id.nc_custom_micro_config_t2int)).setText(splitint[0]);
                if (splitint[1].equals(getString(R.string.hours))) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2inth)).setChecked(true);
                } else if (splitint[1].equals(getString(R.string.mins))) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2intm)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2intd)).setChecked(true);
                }
            } else {
                ((EditText) findViewById(R.id.nc_custom_micro_config_t2int)).setText(t2int);
            }
            // Each mode code found anywhere in the stored string ticks its box, otherwise the box
            // is cleared. These are the same codes bnSendcustom_micro_config writes. Every
            // setChecked runs the setupMicroConfig listeners, so the exclusivity rules apply in
            // the order the boxes are set here.
            if (t1m.contains("G1")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(false);
            }

            if (t1m.contains("G2")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setChecked(false);
            }

            if (t1m.contains("GE")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setChecked(false);
            }

            if (t1m.contains("S1")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setChecked(false);
            }

            if (t1m.contains("S2")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setChecked(false);
            }

            if (t1m.contains("SE")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setChecked(false);
            }

            if (t1m.contains("F")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(false);
            }

            if (t1m.contains("ME")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).setChecked(false);
            }

            if (t1m.contains("MD")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(false);
            }

            if (t1m.contains("MO")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(false);
            }

            // The second timer's mode string is mapped onto t2m1 to t2m10 with the same codes.
            if (t2m.contains("G1")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(false);
            }

            if (t2m.contains("G2")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setChecked(false);
            }

            if (t2m.contains("GE")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setChecked(false);
            }

            if (t2m.contains("S1")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setChecked(false);
            }

            if (t2m.contains("S2")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setChecked(false);
            }

            if (t2m.contains("SE")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setChecked(false);
            }

            if (t2m.contains("F")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(false);
            }

            if (t2m.contains("ME")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).setChecked(false);
            }

            if (t2m.contains("MD")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(false);
            }

            if (t2m.contains("MO")) {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(true);
            } else {
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(false);
            }

            // Second cursor on the same database. It is closed inside this branch, while c1 and db
            // are closed at the end of the method.
            Cursor c2 = db.database.query("newdevMicrostats", null, "sid=?", new String[]{deviceSid}, null, null, null);
            if (c2.moveToFirst()) {
                // Counts how many of the six text values are missing. A value counts as missing if
                // it is empty or equals one of the no-data markers: two fixed literals and
                // R.string.nodata_common.
                int blankCount = 0;
                String server = c2.getString(c2.getColumnIndex("Mserveraddrprimary"));
                if (server.equals("\u041D\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445") || server.equals("No data") || server.equals(getString(R.string.nodata_common)) || server.isEmpty()) {
                    blankCount = blankCount + 1;
                }

                String port = c2.getString(c2.getColumnIndex("Mserverport"));
                if (port.equals("\u041D\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445") || port.equals("No data") || port.equals(getString(R.string.nodata_common)) || port.isEmpty())
                    blankCount = blankCount + 1;

                String apn = c2.getString(c2.getColumnIndex("Mapn"));
                if (apn.equals("\u041D\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445") || apn.equals("No data") || apn.equals(getString(R.string.nodata_common)) || apn.isEmpty())
                    blankCount = blankCount + 1;

                String fnum = c2.getString(c2.getColumnIndex("Mphonenum1"));
                if (fnum.equals("\u041D\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445") || fnum.equals("No data") || fnum.equals(getString(R.string.nodata_common)) || fnum.isEmpty())
                    blankCount = blankCount + 1;

                String snum = c2.getString(c2.getColumnIndex("Mphonenum2"));
                if (snum.equals("\u041D\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445") || snum.equals("No data") || snum.equals(getString(R.string.nodata_common)) || snum.isEmpty())
                    blankCount = blankCount + 1;

                String dpwd;
                dpwd = c2.getString(c2.getColumnIndex("Musersmspwd"));
                if (dpwd.equals("\u041D\u0435\u0442 \u0434\u0430\u043D\u043D\u044B\u0445") || dpwd.equals("No data") || dpwd.equals(getString(R.string.nodata_common)) || dpwd.isEmpty())
                    blankCount = blankCount + 1;

                //если результат блендкаунт больше 3, тогда выходим нахрен, данных мало
                if (blankCount > 3) {
                    // Reached with four or more blanks out of six: it backs out of the form and
                    // shows the dialog. The method continues afterwards, so the remaining fields
                    // are still filled in on the hidden form.
                    onBackPressed();
                    // The dialog builder uses appContext, which is this activity.
                    AlertDialog.Builder builderEc = new AlertDialog.Builder(appContext);
                    builderEc.setMessage(getString(R.string.nsc_no_data_to_config));
                    builderEc.setPositiveButton(android.R.string.ok, null);
                    builderEc.show();
                }

                //если есть чего то то надо все подставить куда надо

                String tz = c2.getString(c2.getColumnIndex("Mtimezone"));
                // The *_raw columns hold integers. A value of 1 ticks the matching event box; any
                // other value leaves it clear.
                int lm = c2.getInt(c2.getColumnIndex("Mline1mode_raw"));
                int sm1 = c2.getInt(c2.getColumnIndex("Mextpwon_raw"));
                int sm2 = c2.getInt(c2.getColumnIndex("Mextpwoff_raw"));
                int sm3 = c2.getInt(c2.getColumnIndex("Mstartmove_raw"));
                int sm4 = c2.getInt(c2.getColumnIndex("Mstopmove_raw"));
                int sm5 = c2.getInt(c2.getColumnIndex("Mevac_raw"));
                if (sm1 == 1) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).setChecked(false);
                }
                if (sm2 == 1) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).setChecked(false);
                }
                if (sm3 == 1) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).setChecked(false);
                }
                if (sm4 == 1) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).setChecked(false);
                }
                if (sm5 == 1) {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).setChecked(false);
                }
                ((EditText) findViewById(R.id.nc_custom_micro_config_server)).setText(server);
                ((EditText) findViewById(R.id.nc_custom_micro_config_port)).setText(port);
                ((EditText) findViewById(R.id.nc_custom_micro_config_apn)).setText(apn);
                ((EditText) findViewById(R.id.nc_custom_micro_config_fnum)).setText(fnum);
                ((EditText) findViewById(R.id.nc_custom_micro_config_snum)).setText(snum);
                ((EditText) findViewById(R.id.nc_custom_micro_config_devpass)).setText(dpwd);
                Spinner tzsp = ((Spinner) findViewById(R.id.nc_custom_micro_config_timezone));
                // Selects the spinner entry whose text equals the stored zone string in
                // R.array.nc_custom_micro_config_tzarray.
                tzsp.setSelection(Arrays.asList(getResources().getStringArray(R.array.nc_custom_micro_config_tzarray)).indexOf(tz));

                // Line modes 4 and 5 map to the two polarity buttons. Any other value is stored as
                // the first button's tag and both buttons are disabled, so
                // bnSendcustom_micro_config sends it back unchanged; a stored 7 is sent as
                // LINE_MODE=7.
                if (lm == 4) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity1)).setChecked(true);
                } else if (lm == 5) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity2)).setChecked(true);
                } else {
                    findViewById(R.id.nc_custom_micro_config_polarity1).setTag(lm);
                    findViewById(R.id.nc_custom_micro_config_polarity1).setEnabled(false);
                    findViewById(R.id.nc_custom_micro_config_polarity2).setEnabled(false);
                }
            }
            c2.close();
        } else {
            // No cached row for this device, so the form is left the same way as above and the
            // same dialog is shown.
            onBackPressed();
            AlertDialog.Builder builderEc = new AlertDialog.Builder(appContext);
            builderEc.setMessage(getString(R.string.nsc_no_data_to_config));
            builderEc.setPositiveButton(android.R.string.ok, null);
            builderEc.show();
        }
        c1.close();
        db.close();
    }

    /**
     * Opens the time picker for whichever time button was tapped. The button's view id travels in
     * the fragment arguments, so the fragment can read and write that button's text.
     */
    public void bnCustom2DTPickTime(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("viewid", v.getId());
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Validates the whole form and builds the query for the micro config command. Each check stops
     * with its own toast: an empty or out-of-range interval, no mode or more than four modes for a
     * timer, or a missing server or port. Optional values (event flags, APN, password, phones) are
     * added only when present. Any exception while building, such as unparsable input, ends in the
     * bad-fields toast. A complete query goes to confirmCommand.
     */
    public void bnSendcustom_micro_config(View v) {
        //проверка на валидность и отправка сообщения
        try {
            String params;
            params = "&command_id=33357824";
            // Date text and time text are joined by one space before encoding, so "<date> 08:30"
            // is sent with the space encoded as "+".
            params += "&ALARMDATE_TIME1=" + URLEncoder.encode(((TextView) findViewById(R.id.nc_custom_micro_config_t1dtpick)).getText().toString() + " " + ((Button) findViewById(R.id.nc_custom_micro_config_t1dtpicktime)).getText().toString(), "UTF-8");
            params += "&ALARMDATE_TIME2=" + URLEncoder.encode(((TextView) findViewById(R.id.nc_custom_micro_config_t2dtpick)).getText().toString() + " " + ((Button) findViewById(R.id.nc_custom_micro_config_t2dtpicktime)).getText().toString(), "UTF-8");
            String tmpinterval;
            EditText t1int = (EditText) findViewById(R.id.nc_custom_micro_config_t1int);
            RadioButton t1intm = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1intm);
            RadioButton t1inth = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1inth);
            RadioButton t1intd = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1intd);
            tmpinterval = t1int.getText().toString();
            // An empty field stops the send. A non-empty field is range-checked for the checked
            // unit, with a toast on failure. Values under 10 get a leading zero (hours 5 become
            // "05"), and the unit letter M, H or D is added. If no unit is checked, the text is
            // sent without a type parameter.
            if (!t1int.getText().toString().equals("")) {
                if (t1intm.isChecked()) {
                    if (!isInRange(t1int.getText().toString(), 15, 43200, true)) {
                        return;
                    }
                    if (Integer.valueOf(t1int.getText().toString()) < 10) {
                        tmpinterval = "0" + t1int.getText().toString();
                    } else {
                        tmpinterval = t1int.getText().toString();
                    }
                    params += "&ALARM_INTERVAL_TYPE1=M";
                }
                if (t1inth.isChecked()) {
                    if (!isInRange(t1int.getText().toString(), 1, 720, true)) {
                        return;
                    }
                    if (Integer.valueOf(t1int.getText().toString()) < 10) {
                        tmpinterval = "0" + t1int.getText().toString();
                    } else {
                        tmpinterval = t1int.getText().toString();
                    }
                    params += "&ALARM_INTERVAL_TYPE1=H";
                }
                if (t1intd.isChecked()) {
                    if (!isInRange(t1int.getText().toString(), 1, 30, true)) {
                        return;
                    }
                    if (Integer.valueOf(t1int.getText().toString()) < 10) {
                        tmpinterval = "0" + t1int.getText().toString();
                    } else {
                        tmpinterval = t1int.getText().toString();
                    }
                    params += "&ALARM_INTERVAL_TYPE1=D";
                }
                params += "&ALARM_INTERVAL1=" + tmpinterval;
            } else {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_noint1), Toast.LENGTH_SHORT).show();
                return;
            }

            EditText t2int = (EditText) findViewById(R.id.nc_custom_micro_config_t2int);
            RadioButton t2intm = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2intm);
            RadioButton t2inth = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2inth);
            RadioButton t2intd = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2intd);
            tmpinterval = t2int.getText().toString();
            // The second interval goes through the same steps and limits.
            if (!t2int.getText().toString().equals("")) {
                if (t2intm.isChecked()) {
                    if (!isInRange(t2int.getText().toString(), 15, 43200, true)) {
                        return;
                    }
                    if (Integer.valueOf(t2int.getText().toString()) < 10) {
                        tmpinterval = "0" + t2int.getText().toString();
                    } else {
                        tmpinterval = t2int.getText().toString();
                    }
                    params += "&ALARM_INTERVAL_TYPE2=M";
                }
                if (t2inth.isChecked()) {
                    if (!isInRange(t2int.getText().toString(), 1, 720, true)) {
                        return;
                    }
                    if (Integer.valueOf(t2int.getText().toString()) < 10) {
                        tmpinterval = "0" + t2int.getText().toString();
                    } else {
                        tmpinterval = t2int.getText().toString();
                    }
                    params += "&ALARM_INTERVAL_TYPE2=H";
                }
                if (t2intd.isChecked()) {
                    if (!isInRange(t2int.getText().toString(), 1, 30, true)) {
                        return;
                    }
                    if (Integer.valueOf(t2int.getText().toString()) < 10) {
                        tmpinterval = "0" + t2int.getText().toString();
                    } else {
                        tmpinterval = t2int.getText().toString();
                    }
                    params += "&ALARM_INTERVAL_TYPE2=D";
                }
                params += "&ALARM_INTERVAL2=" + tmpinterval;
            } else {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_noint2), Toast.LENGTH_SHORT).show();
                return;
            }

            //смотрим что в режимах работы
            CheckBox t1m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1);
            CheckBox t1m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2);
            CheckBox t1m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3);
            CheckBox t1m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4);
            CheckBox t1m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5);
            CheckBox t1m6 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6);
            CheckBox t1m7 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7);
            CheckBox t1m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8);
            CheckBox t1m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9);
            CheckBox t1m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10);

            // At least one mode must be ticked for the first timer.
            if (!t1m1.isChecked() && !t1m2.isChecked() && !t1m3.isChecked() && !t1m4.isChecked() && !t1m5.isChecked() && !t1m6.isChecked() && !t1m7.isChecked() && !t1m8.isChecked() && !t1m9.isChecked() && !t1m10.isChecked()) {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_nomode1), Toast.LENGTH_SHORT).show();
                return;
            }

            params += "&WORKINGMODE_1=";
            // Builds a space-separated mode list in a fixed order and counts its entries. For
            // example, G1 and S1 ticked give "G1 S1" with a count of 2, encoded as "G1+S1". More
            // than four entries stops the send.
            int ttm = 0;
            String tmpwm;
            tmpwm = "";
            ttm = 0;
            if (t1m1.isChecked()) {
                tmpwm = tmpwm + "G1 ";
                ttm = ttm + 1;
            }
            if (t1m2.isChecked()) {
                tmpwm = tmpwm + "G2 ";
                ttm = ttm + 1;
            }
            if (t1m3.isChecked()) {
                tmpwm = tmpwm + "GE ";
                ttm = ttm + 1;
            }
            if (t1m4.isChecked()) {
                tmpwm = tmpwm + "S1 ";
                ttm = ttm + 1;
            }
            if (t1m5.isChecked()) {
                tmpwm = tmpwm + "S2 ";
                ttm = ttm + 1;
            }
            if (t1m6.isChecked()) {
                tmpwm = tmpwm + "SE ";
                ttm = ttm + 1;
            }
            if (t1m7.isChecked()) {
                tmpwm = tmpwm + "F ";
                ttm = ttm + 1;
            }
            if (t1m8.isChecked()) {
                tmpwm = tmpwm + "ME ";
                ttm = ttm + 1;
            }
            if (t1m9.isChecked()) {
                tmpwm = tmpwm + "MD ";
                ttm = ttm + 1;
            }
            if (t1m10.isChecked()) {
                tmpwm = tmpwm + "MO ";
                ttm = ttm + 1;
            }
            if (ttm > 4) {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_toomanymode), Toast.LENGTH_SHORT).show();
                return;
            }
            // Trimmed to drop the trailing space left after the last appended code, then
            // URL-encoded.
            params += URLEncoder.encode(tmpwm.trim(), "UTF-8");

            CheckBox t2m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1);
            CheckBox t2m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2);
            CheckBox t2m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3);
            CheckBox t2m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4);
            CheckBox t2m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5);
            CheckBox t2m6 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6);
            CheckBox t2m7 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7);
            CheckBox t2m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8);
            CheckBox t2m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9);
            CheckBox t2m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10);
            // The second timer gets the same required-mode check, mode list and four-mode limit.
            if (!t2m1.isChecked() && !t2m2.isChecked() && !t2m3.isChecked() && !t2m4.isChecked() && !t2m5.isChecked() && !t2m6.isChecked() && !t2m7.isChecked() && !t2m8.isChecked() && !t2m9.isChecked() && !t2m10.isChecked()) {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_nomode2), Toast.LENGTH_SHORT).show();
                return;
            }

            params += "&WORKINGMODE_2=";
            ttm = 0;
            tmpwm = "";
            ttm = 0;
            if (t2m1.isChecked()) {
                tmpwm = tmpwm + "G1 ";
                ttm = ttm + 1;
            }
            if (t2m2.isChecked()) {
                tmpwm = tmpwm + "G2 ";
                ttm = ttm + 1;
            }
            if (t2m3.isChecked()) {
                tmpwm = tmpwm + "GE ";
                ttm = ttm + 1;
            }
            if (t2m4.isChecked()) {
                tmpwm = tmpwm + "S1 ";
                ttm = ttm + 1;
            }
            if (t2m5.isChecked()) {
                tmpwm = tmpwm + "S2 ";
                ttm = ttm + 1;
            }
            if (t2m6.isChecked()) {
                tmpwm = tmpwm + "SE ";
                ttm = ttm + 1;
            }
            if (t2m7.isChecked()) {
                tmpwm = tmpwm + "F ";
                ttm = ttm + 1;
            }
            if (t2m8.isChecked()) {
                tmpwm = tmpwm + "ME ";
                ttm = ttm + 1;
            }
            if (t2m9.isChecked()) {
                tmpwm = tmpwm + "MD ";
                ttm = ttm + 1;
            }
            if (t2m10.isChecked()) {
                tmpwm = tmpwm + "MO ";
                ttm = ttm + 1;
            }
            if (ttm > 4) {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_toomanymode), Toast.LENGTH_SHORT).show();
                return;
            }
            params += URLEncoder.encode(tmpwm.trim(), "UTF-8");

            Spinner timezone = (Spinner) findViewById(R.id.nc_custom_micro_config_timezone);
            // The spinner's displayed text is sent as the time zone after URL encoding.
            params += "&TIMEZONE=" + URLEncoder.encode(timezone.getSelectedItem().toString(), "UTF-8");
            // Ticked event boxes become a space-separated list of their numbers; boxes 1, 3 and 5
            // give "1 3 5". With none ticked, EVENT_FLAGS is left out.
            String tmpevents = "";
            if (((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).isChecked())
                tmpevents = tmpevents + "1 ";
            if (((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).isChecked())
                tmpevents = tmpevents + "2 ";
            if (((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).isChecked())
                tmpevents = tmpevents + "3 ";
            if (((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).isChecked())
                tmpevents = tmpevents + "4 ";
            if (((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).isChecked())
                tmpevents = tmpevents + "5 ";
            tmpevents = tmpevents.trim();
            if (!tmpevents.isEmpty()) {
                params += "&EVENT_FLAGS=" + URLEncoder.encode(tmpevents, "UTF-8");
            }
            // The first polarity button is enabled only when loadMicroConfig found mode 4 or 5, so
            // the user's current choice between the two is sent.
            if (findViewById(R.id.nc_custom_micro_config_polarity1).isEnabled()) {
                if (((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity1)).isChecked()) {
                    params += "&LINE_MODE=4";
                } else {
                    params += "&LINE_MODE=5";
                }
            } else {
                // Unsupported line mode stored in the tag by loadMicroConfig
                params += "&LINE_MODE=" + String.valueOf(((Integer) findViewById(R.id.nc_custom_micro_config_polarity1).getTag()).intValue());
            }

            String tmplinetext = "";
            // Server and port are required. The toast names the missing field through the
            // nc_custom_micro_config_notall format string.
            tmplinetext = ((EditText) findViewById(R.id.nc_custom_micro_config_server)).getText().toString();
            if (tmplinetext.isEmpty()) {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_notall, getString(R.string.nc_custom_micro_config_server_hint)), Toast.LENGTH_LONG).show();
                return;
            }
            params += "&SERVER=" + URLEncoder.encode(tmplinetext, "UTF-8");

            tmplinetext = ((EditText) findViewById(R.id.nc_custom_micro_config_port)).getText().toString();
            if (tmplinetext.isEmpty()) {
                Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_notall, getString(R.string.nc_custom_micro_config_port_hint)), Toast.LENGTH_LONG).show();
                return;
            }
            params += "&PORT=" + URLEncoder.encode(tmplinetext, "UTF-8");

            tmplinetext = ((EditText) findViewById(R.id.nc_custom_micro_config_apn)).getText().toString();
            // APN, device password and both phone numbers are sent only when non-empty, each
            // URL-encoded.
            if (!tmplinetext.isEmpty()) {
                params += "&APN=" + URLEncoder.encode(tmplinetext, "UTF-8");
            }
            tmplinetext = ((EditText) findViewById(R.id.nc_custom_micro_config_devpass)).getText().toString();
            if (!tmplinetext.isEmpty()) {
                params += "&DEVICE_PWD=" + URLEncoder.encode(tmplinetext, "UTF-8");
            }
            tmplinetext = ((EditText) findViewById(R.id.nc_custom_micro_config_fnum)).getText().toString();
            if (!tmplinetext.isEmpty()) {
                params += "&PHONE1=" + URLEncoder.encode(tmplinetext, "UTF-8");
            }
            tmplinetext = ((EditText) findViewById(R.id.nc_custom_micro_config_snum)).getText().toString();
            if (!tmplinetext.isEmpty()) {
                params += "&PHONE2=" + URLEncoder.encode(tmplinetext, "UTF-8");
            }
            Log.d("shortcomandsact", "micro config command prepared");
            // Nothing is sent until the user confirms; the dialog shows the micro command's title.
            confirmCommand(params, getString(R.string.nsc_type_micro_cid1_name));
        } catch (Exception e) {
            Toast.makeText(appContext, getString(R.string.nc_custom_micro_config_badfields), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by CommandListAdapter when a row is tapped; negative ids are ignored. A group with
     * subcommands replaces the list and becomes selectedCommandId. A command with parameters opens
     * a parameter fragment in the frame. Two ids get special handling, and everything else goes to
     * confirmCommand. Each drill-down or opened fragment adds one to navDepth so goBack can undo
     * it.
     */
    @Override
    public void onCommandClick(CommandGroup command) {
        if (command.id >= 0) {
            findViewById(R.id.nsc_tr_comname).setVisibility(View.VISIBLE);
            if (command.subcom != null && command.subcom.size() > 0) {
                //здесь требуется добавить коммандлист
                navDepth++;
                ((TextView) findViewById(R.id.nsc_tr_comname)).setText(command.name);
                selectedCommandId = command.id;
                if (commandAdapter != null) commandAdapter.setItems(command.subcom);
            } else {
                // This id is tested before the general parameter case. It opens the
                // single-parameter fragment without the custom flag, and fills the frame only when
                // it has exactly one parameter.
                if (command.id == 17760512) {
                    navDepth++;
                    ((TextView) findViewById(R.id.nsc_tr_comname)).setText(command.name);
                    findViewById(R.id.nsc_tr_frame).setVisibility(View.VISIBLE);
                    findViewById(R.id.nsc_tr_recycler).setVisibility(View.GONE);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if (command.params.size() == 1) {
                        fragmentTransaction.replace(R.id.nsc_tr_frame, CommandParamsFragment.newInstance(command.params, "&command_id=" + String.valueOf(command.id), command.name));
                    }
                    fragmentTransaction.commit();
                } else if (command.params != null && command.params.size() > 0) {
                    //если есть параметры
                    navDepth++;
                    ((TextView) findViewById(R.id.nsc_tr_comname)).setText(command.name);
                    findViewById(R.id.nsc_tr_frame).setVisibility(View.VISIBLE);
                    findViewById(R.id.nsc_tr_recycler).setVisibility(View.GONE);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // One parameter uses CommandParamsFragment and several use ComParamsFragment.
                    // Both receive the command id and custom flag as the base query.
                    if (command.params.size() == 1) {
                        fragmentTransaction.replace(R.id.nsc_tr_frame, CommandParamsFragment.newInstance(command.params, "&command_id=" + String.valueOf(command.id) + "&custom=" + String.valueOf(command.custom), command.name));
                    } else if (command.params.size() > 1) {
                        fragmentTransaction.replace(R.id.nsc_tr_frame, ComParamsFragment.newInstance(command.params, "&command_id=" + String.valueOf(command.id) + "&custom=" + String.valueOf(command.custom), command.name));
                    }
                    fragmentTransaction.commit();
                } else if (command.id == 777028) {
                    navDepth++;
                    ((TextView) findViewById(R.id.nsc_tr_comname)).setText(command.name);
                    findViewById(R.id.nsc_tr_frame).setVisibility(View.VISIBLE);
                    findViewById(R.id.nsc_tr_recycler).setVisibility(View.GONE);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.nsc_tr_frame, ComParamsNotificationFragment.newInstance("&command_id=" + String.valueOf(command.id) + "&custom=" + String.valueOf(command.custom), command.name, firmwareVersion));
                    fragmentTransaction.commit();
                } else if (command.id == android.R.array.emailAddressTypes || command.id == 17957632) {
                    confirmCommand("&command_id=" + String.valueOf(command.id), command.name);
                } else {
                    confirmCommand("&command_id=" + String.valueOf(command.id) + "&custom=" + String.valueOf(command.custom), command.name);
                }
            }
        }
    }

    /**
     * Static so the framework can recreate the fragment. Instead of keeping a reference to its
     * button, it finds the button through the activity by the id stored in its arguments.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Take the initial time from the button text
            int viewid = requireArguments().getInt("viewid");
            Button timeButton = (Button) requireActivity().findViewById(viewid);
            // Expects "HH:mm" text on the button, and hours above 23 start the picker at 0. Text
            // without a colon or without digits throws here.
            String[] datetime = timeButton.getText().toString().split(":");
            int hour = Integer.valueOf(datetime[0]);

            if (hour > 23) {
                hour = 0;
            }
            int minute = Integer.valueOf(datetime[1]);

            // Create a new instance of TimePickerDialog and return it
            Log.d("shortcomandsact", "time dialog created");
            // The last argument true selects 24-hour mode, matching the HH:mm text format.
            return new TimePickerDialog(requireActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int viewid = requireArguments().getInt("viewid");
            Button timeButton = (Button) requireActivity().findViewById(viewid);
            String[] datetime = timeButton.getText().toString().split(",");
            // Writes back zero-padded "HH:mm"; hour 7 and minute 5 become "07:05", the format the
            // send method joins with the date.
            timeButton.setText(String.format(hour < 10 ? "0%d" : "%d", hour) + ":" + String.format(minute < 10 ? "0%d" : "%d", minute));
            Log.d("shortcomandsact", "time set");
        }
    }

    /**
     * Every hint handler opens CommandInfoActivity with a command title, its description and the
     * device name. They differ only in the string resources passed.
     */
    public void t1cid1hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type1_cid1_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type1_cid1_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t1cid2hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type1_cid2_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type1_cid2_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t1cid3hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type1_cid3_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type1_cid3_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t1cid4hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type1_cid4_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type1_cid4_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t2cid1hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type2_cid1_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type2_cid1_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t2cid2hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type2_cid2_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type2_cid2_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t2cid3hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type2_cid3_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type2_cid3_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void t2cid4hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type2_cid4_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type2_cid4_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    public void tmicrocid1hint(View v) {
        final Intent infoIntent = new Intent(appContext, CommandInfoActivity.class);
        infoIntent.putExtra("comname", getString(R.string.nsc_type_micro_cid1_name));
        infoIntent.putExtra("cominfo", getString(R.string.nsc_type_micro_cid1_info));
        infoIntent.putExtra("devname", deviceName);
        startActivity(infoIntent);
    }

    /**
     * The first two type1 buttons send fixed commands after a plain confirmation.
     */
    public void bnType1C1(View v) {
        confirmCommand("&command_id=17432832", getString(R.string.nsc_type1_cid1_name));
    }

    public void bnType1C2(View v) {
        confirmCommand("&command_id=17432576", getString(R.string.nsc_type1_cid2_name));
    }

    /**
     * For types from 12 up with the limited-edit flag "1", the first two choices use a different
     * command id. The third choice is the same in both cases.
     */
    public void bnType1C3(View v) {
        String positiveCommand;
        String negativeCommand;
        String thirdCommand;
        if (deviceType >= 12 && deviceLimitEdit.equals("1")) {
            positiveCommand = "&command_id=17072384&group=I&range2=30M";
            negativeCommand = "&command_id=17072384&group=i&range2=01D";
            thirdCommand = "&command_id=17302272&custom=1";
        } else {
            positiveCommand = "&command_id=17043712&group=I&range2=30M";
            negativeCommand = "&command_id=17043712&group=i&range2=01D";
            thirdCommand = "&command_id=17302272&custom=1";
        }
        // In the dialog, posname sends positiveCommand, negname sends negativeCommand and
        // thirdname sends thirdCommand.
        showThreeOptionDialog(
                getString(R.string.nsc_type1_cid3_dname),
                positiveCommand,
                negativeCommand,
                thirdCommand,
                getString(R.string.nsc_type1_cid3_posname),
                getString(R.string.nsc_type1_cid3_negname),
                getString(R.string.nsc_type1_cid3_thirdname)
        );
    }

    /**
     * A fixed set of three commands that does not depend on device state.
     */
    public void bnType1C4(View v) {
        showThreeOptionDialog(
                getString(R.string.nsc_type1_cid4_dname),
                "&command_id=17301761&custom=1",
                "&command_id=17301760&custom=1",
                "&command_id=17302275&custom=1",
                getString(R.string.nsc_type1_cid4_posname),
                getString(R.string.nsc_type1_cid4_negname),
                getString(R.string.nsc_type1_cid4_third)
        );
    }

    /**
     * Sends command 1 after confirmation; the other type2 buttons pick between two commands in a
     * dialog.
     */
    public void bnType2C1(View v) {
        confirmCommand("&command_id=1", getString(R.string.nsc_type1_cid1_name));
    }

    public void bnType2C2(View v) {
        showTwoOptionDialog(
                getString(R.string.nsc_type2_cid2_dname),
                "&command_id=5",
                "&command_id=15",
                getString(R.string.nsc_type2_cid2_posname),
                getString(R.string.nsc_type2_cid2_negname)
        );
    }

    public void bnType2C3(View v) {
        showTwoOptionDialog(
                getString(R.string.nsc_type2_cid3_dname),
                "&command_id=8",
                "&command_id=9",
                getString(R.string.nsc_type2_cid3_posname),
                getString(R.string.nsc_type2_cid3_negname)
        );
    }

    public void bnType2C4(View v) {
        showTwoOptionDialog(
                getString(R.string.nsc_type2_cid4_dname),
                "&command_id=10",
                "&command_id=11",
                getString(R.string.nsc_type2_cid4_posname),
                getString(R.string.nsc_type2_cid4_negname)
        );
    }

    /**
     * The message is the given title followed by the device name, the nc_sendq2 text and the IMEI
     * in bold. Positive sends posCommand, neutral sends negCommand, and negative only dismisses.
     * There is no second confirmation, so either send button sends at once.
     */
    public void showTwoOptionDialog(String dname, String posCommand, String negCommand, String posName, String negName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        SpannableString s2 = new SpannableString(dname);
        SpannableString s3 = new SpannableString(" \"" + deviceName + "\" " + getString(R.string.nc_sendq2) + " " + imei);
        s3.setSpan(new StyleSpan(Typeface.BOLD), 0, s3.length(), 0);
        SpannableStringBuilder cs = new SpannableStringBuilder(s2);
        cs.append(s3);

        builder.setMessage(cs);
        builder.setPositiveButton(posName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendCommandUrl(posCommand);
            }
        });
        builder.setNeutralButton(negName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendCommandUrl(negCommand);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same message layout as showTwoOptionDialog, but all three buttons send: positive sends
     * posCommand, negative sends thirdCommand, neutral sends negCommand. There is no cancel
     * button; the dialog is cancelable, so back or a tap outside closes it.
     */
    public void showThreeOptionDialog(String dname, String posCommand, String negCommand, String thirdCommand, String posName, String negName, String thirdName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        SpannableString s2 = new SpannableString(dname);
        SpannableString s3 = new SpannableString(" \"" + deviceName + "\" " + getString(R.string.nc_sendq2) + " " + imei);
        s3.setSpan(new StyleSpan(Typeface.BOLD), 0, s3.length(), 0);
        SpannableStringBuilder cs = new SpannableStringBuilder(s2);
        cs.append(s3);

        builder.setMessage(cs);
        builder.setPositiveButton(posName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendCommandUrl(posCommand);
            }
        });
        builder.setNegativeButton(thirdName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendCommandUrl(thirdCommand);
            }
        });
        builder.setNeutralButton(negName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendCommandUrl(negCommand);
            }
        });
        builder.show();
    }

    /**
     * Loads the command tree from a bundled JSON asset. Firmware 8.4, 8.5 or 8.7 uses the "84"
     * file set and any other version the "82" set. Read errors are swallowed, leaving empty text
     * and no list. Only a non-empty list sets up the RecyclerView and adapter.
     */
    private void loadCommands(String devicever) {
        commandsList = new ArrayList<>();
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Same index lookup as in onCreate, defaulting through LocaleIndexHelper on the current
        // configuration's language.
        String language = getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LocaleIndexHelper(this).localeIndex(appContext.getResources().getConfiguration().locale.getLanguage()))];
        Log.d("shortComs", "ver: " + devicever);
        if (devicever.equals("8.4") || devicever.equals("8.5") || devicever.equals("8.7")) {
            StringBuilder buf = new StringBuilder();
            InputStream json = null;
            try {
                // Index 0 of locale_list gets the unsuffixed file, index 1 the "_en" file, and
                // every other language the "_lv" file.
                if (language.equals(getResources().getStringArray(R.array.locale_list)[0])) {
                    json = getAssets().open("omega_sc_84.json");
                } else if (language.equals(getResources().getStringArray(R.array.locale_list)[1])) {
                    json = getAssets().open("omega_sc_84_en.json");
                } else {
                    json = getAssets().open("omega_sc_84_lv.json");
                }
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(json));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str).append('\n');
                }
                in.close();
            } catch (IOException e) {

            }
            String jsonText = buf.toString();
            if (jsonText != null && !jsonText.isEmpty()) {
                // JsonUtils turns the whole text into an array of CommandGroup, whose items are
                // added to the top-level list.
                CommandGroup[] devicesArray = (CommandGroup[]) JsonUtils.fromJson(jsonText, CommandGroup[].class);
                commandsList.addAll(Arrays.asList(devicesArray));
            }
        } else {
            StringBuilder buf = new StringBuilder();
            InputStream json = null;
            try {
                if (language.equals(getResources().getStringArray(R.array.locale_list)[0])) {
                    json = getAssets().open("omega_sc_82.json");
                } else if (language.equals(getResources().getStringArray(R.array.locale_list)[1])) {
                    json = getAssets().open("omega_sc_82_en.json");
                } else {
                    json = getAssets().open("omega_sc_82_lv.json");
                }

                BufferedReader in =
                        new BufferedReader(new InputStreamReader(json));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str).append('\n');
                }
                in.close();
            } catch (IOException e) {

            }
            String jsonText = buf.toString();
            if (jsonText != null && !jsonText.isEmpty()) {
                CommandGroup[] devicesArray = (CommandGroup[]) JsonUtils.fromJson(jsonText, CommandGroup[].class);
                commandsList.addAll(Arrays.asList(devicesArray));
            }
        }
        if (commandsList != null && commandsList.size() > 0) {
            Log.d("shortComs", "commandsList.size: " + String.valueOf(commandsList.size()));
            commandsRecycler = (RecyclerView) findViewById(R.id.nsc_tr_recycler);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            commandsRecycler.setLayoutManager(linearLayoutManager);
            commandsRecycler.setHasFixedSize(true);
            // The adapter calls back into onCommandClick through this activity.
            commandAdapter = new CommandListAdapter(appContext, deviceName, this);
            commandsRecycler.setAdapter(commandAdapter);
            // Starts at the top level, with no selected group.
            selectedCommandId = 0;
            commandAdapter.setItems(commandsList);
        }
    }

    /**
     * Sends only when an active network is connected; otherwise it shows the offline toast. The
     * URL is serverHost + "monitoring/command_send?", then api_key, the URL-encoded password and
     * server_device_id, then the command fragment, which always starts with "&". For sid 42 and
     * "&command_id=1" it ends in "...&server_device_id=42&command_id=1".
     */
    public void sendCommandUrl(String command) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String url = serverHost + "monitoring/command_send?";
            try {
                url = url + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8") + "&server_device_id=" + deviceSid + command;
                Log.d("shortcomandsact", "shortcom send for device:" + deviceSid);
            } catch (UnsupportedEncodingException e) {
                Log.d("shortcomandsact", e.toString());
            }
            //отправляем
            new SendCommandTask().execute(url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before sending. The message is nc_sendq1, then the device name,
     * nc_sendq2 and IMEI in bold, then nc_sendq3 and two newlines, then the command description in
     * bold. Send passes the fragment unchanged to sendCommandUrl; cancel only dismisses.
     */
    public void confirmCommand(final String command, String descr) {
        Log.d("shortcomandsact", "send command?:" + descr);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setCancelable(true);

        SpannableString s1 = new SpannableString(getString(R.string.nc_sendq1));
        SpannableString s3 = new SpannableString(" \"" + deviceName + "\" " + getString(R.string.nc_sendq2) + " " + imei);
        s3.setSpan(new StyleSpan(Typeface.BOLD), 0, s3.length(), 0);
        SpannableString s4 = new SpannableString(descr);
        s4.setSpan(new StyleSpan(Typeface.BOLD), 0, s4.length(), 0);
        SpannableString s5 = new SpannableString(" " + getString(R.string.nc_sendq3) + "\n\n");

        SpannableStringBuilder cs = new SpannableStringBuilder(s1);
        cs.append(s3);
        cs.append(s5);
        cs.append(s4);

        builder.setMessage(cs);
        builder.setPositiveButton(getString(R.string.nc_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendCommandUrl(command);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Parses the number and tests lower <= number <= upper, with both ends inclusive; 720 passes
     * for 1-720 and 721 fails. A parse failure always shows the bad-number toast, whatever
     * showToast is. The range toast appears only when showToast is true.
     */
    public boolean isInRange(String number, int lower, int upper, boolean showToast) {
        int num;

        // try to parse and return false if fails
        try {
            num = Integer.valueOf(number);
        } catch (Exception ignored) {
            Toast.makeText(appContext, getString(R.string.nc_custom2_badint), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (num <= upper && num >= lower) {
            // number is in range
            return true;
        }
        // number is out of range
        if (showToast) {
            Toast.makeText(appContext, getString(R.string.nc_custom2_intout) + " " + String.format(getString(R.string.nc_rangeor), String.valueOf(lower), String.valueOf(upper)), Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
