/*
 * Builds a form for one command from a list of ParamDef entries and turns the user's input into a
 * query string for that command. onCreate reads the list, the command id and name from the
 * arguments bundle that newInstance fills. onCreateView adds one row per ParamDef to the
 * fcps_param_lay container, in list order, and picks the widget from the entry's type. The send
 * button walks the same list again and reads each row by its position, so the build loop and the
 * send loop must skip the same entries. A timezone row also starts TimezoneTask, which loads the
 * server's timezone list and the user's current zone into that row's spinner.
 */
package app.commands;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.tracker.ParamDef;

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
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.NewShortCommands;
import ru.soltetix.gps_iot.R;

/**
 * Host context is kept from onAttach and later cast to NewShortCommands and Activity, so the host
 * must be both.
 */
public class ComParamsFragment extends Fragment {

    /**
     * Raw list of ParamDef entries; both loops in onCreateView cast it, so every element must be a
     * ParamDef.
     */
    private ArrayList params;
    private String comId, comName;
    private View rootView;
    private Context context;

    /**
     * Stores the arguments under the same three keys that onCreate reads back, so the values
     * survive the fragment being re-created.
     */
    public static ComParamsFragment newInstance(ArrayList params, String comid, String comname) {
        ComParamsFragment fragment = new ComParamsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("com_params", params);
        args.putString("com_id_str", comid);
        args.putString("com_name", comname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            params = getArguments().getParcelableArrayList("com_params");
            comId = getArguments().getString("com_id_str");
            comName = getArguments().getString("com_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each row is inflated without a parent and added to fcps_param_lay, so a row's child
        // index is its position among the added rows.
        rootView = inflater.inflate(R.layout.fragment_com_params_simple, container, false);
        if (params!=null && params.size()>0)
        {
            for (final ParamDef pd: (ArrayList<ParamDef>)params)
            {
                // Timezone row: starts with the local tzarray resource in the spinner and is
                // tagged "timezone" so that TimezoneTask can find it with findViewWithTag.
                if(pd.type.equals("timezone"))
                {
                    View timezoneItem = inflater.inflate(R.layout.com_param_spin_item, null);
                    TextView tv = (TextView)(timezoneItem.findViewById(R.id.compar_tv));
                    tv.setText(pd.hint);
                    timezoneItem.setTag("timezone");
                    LinearLayout ltv = (LinearLayout)rootView.findViewById(R.id.fcps_param_lay);
                    ltv.addView(timezoneItem);

                    ArrayAdapter<String> spinadapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.nc_custom_micro_config_tzarray));
                    Spinner tzspin = ((Spinner)timezoneItem.findViewById(R.id.compar_spin));
                    tzspin.setAdapter(spinadapter);

                    // The profile request only runs when a network is connected; otherwise the
                    // spinner keeps the local array.
                    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        String serverUrl;
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        String api_key = sharedPref.getString("api_key", "");
                        String user_pwd = sharedPref.getString("user_pwd", "");
                        // Builds "<server>user/profile?api_key=...&pwd=..." from stored
                        // preferences; TimezoneTask later splits at "?" and posts the query part
                        // as the request body.
                        serverUrl = sharedPref.getString("server", getString(R.string.newhost))+"user/profile?";
                        try {
                            serverUrl += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
                            // Only the part before "?" is logged, so the key and password stay out
                            // of the log.
                            Log.d("ComPar_Set_Fr", serverUrl.split("\\?")[0]);
                        } catch (UnsupportedEncodingException ex) {
                            Log.d("ComPar_Set_Fr", ex.toString());
                        }
                        // Runs on the thread pool executor, so this request does not wait behind
                        // other AsyncTasks.
                        new TimezoneTask((LinearLayout)rootView.findViewById(R.id.fcps_param_lay), context)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUrl);
                    }
                }
                else if (pd.type.equals("check")){
                    View newCheck = inflater.inflate(R.layout.com_param_chk_item, null);
                    ((CheckBox)(newCheck.findViewById(R.id.compar_chk))).setText(pd.hint);
                    // The "lbs" box is forced on and disabled, so its row always sends 1.
                    if(pd.name.equals("lbs"))
                    {
                        ((CheckBox)(newCheck.findViewById(R.id.compar_chk))).setChecked(true);
                        ((CheckBox)(newCheck.findViewById(R.id.compar_chk))).setEnabled(false);
                    }
                    // Checking "sms" forces the checkbox in the fourth row (child index 3) on and
                    // locks it; unchecking only unlocks it and leaves it checked.
                    if(pd.name.equals("sms"))
                    {
                        ((CheckBox)(newCheck.findViewById(R.id.compar_chk))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                LinearLayout ltv = (LinearLayout)rootView.findViewById(R.id.fcps_param_lay);
                                CheckBox cbemail = ((CheckBox)ltv.getChildAt(3).findViewById(R.id.compar_chk));
                                if(b)
                                {
                                    cbemail.setChecked(true);
                                    cbemail.setEnabled(false);
                                }
                                else
                                    cbemail.setEnabled(true);
                            }
                        });
                    }
                    // A hint holding "!W!" is split in two: the first part is the checkbox label
                    // and the second part goes into the extra text view, which is then shown.
                    if(pd.hint.contains("!W!"))
                    {
                        String[] mdv = pd.hint.split("!W!");
                        ((CheckBox)(newCheck.findViewById(R.id.compar_chk))).setText(mdv[0]);
                        ((TextView)(newCheck.findViewById(R.id.compar_chk_tv))).setText(mdv[1]);
                        ((TextView)(newCheck.findViewById(R.id.compar_chk_tv))).setVisibility(View.VISIBLE);
                    }
                    ((LinearLayout)rootView.findViewById(R.id.fcps_param_lay)).addView(newCheck);
                }
                else if(pd.type.equals("timeNcheck"))
                {
                    // Time row: sends the shown time only while the box is checked, and the time
                    // text is visible only in that state.
                    View newCheckTime = inflater.inflate(R.layout.com_param_time_n_check_item, null);
                    ((CheckBox)(newCheckTime.findViewById(R.id.compar_chk))).setText(pd.hint);
                    final TextView timeText = (TextView) (newCheckTime.findViewById(R.id.compar_time_tv));
                    // Starts at 12:00, and the picker always opens at 12:00 in 24-hour mode,
                    // whatever was chosen before.
                    timeText.setText(String.format("%02d:%02d", 12, 0));
                    timeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                    timeText.setText(String.format("%02d:%02d", i, i1));
                                }
                            }, 12, 0, true).show();
                        }
                    });
                    ((CheckBox)(newCheckTime.findViewById(R.id.compar_chk))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            timeText.setVisibility(b? View.VISIBLE: View.GONE);
                        }
                    });
                    ((LinearLayout)rootView.findViewById(R.id.fcps_param_lay)).addView(newCheckTime);
                }
                else if (pd.type.equals("period"))
                {
                    // Period slider: progress 0–4 is 10–50 minutes, 5–76 is 1–72 hours, and
                    // anything higher is days from 4 up. For example, progress 30 gives 26 hours,
                    // shown as 1 day and 2 hours.
                    View ll = inflater.inflate(R.layout.com_param_polzunok_item, null);
                    ((TextView) ll.findViewById(R.id.compar_seek_tv)).setText(pd.hint);
                    final TextView showper = (TextView) ll.findViewById(R.id.compar_et);
                    // Matches progress 0, which is set on the next line, so the label and the
                    // slider agree before any touch.
                    showper.setText("10" + getString(R.string.mins));
                    ((SeekBar) ll.findViewById(R.id.compar_seek)).setProgress(0);
                    ((SeekBar) ll.findViewById(R.id.compar_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            // Same three ranges that the send button uses when it converts the
                            // value to minutes.
                            if(i>=0 && i<=4)
                            {
                                //10-50 минут (10 минут - интервал)
                                showper.setText(String.valueOf((i + 1) * 10) + getString(R.string.mins));
                            }
                            else if (i>=5 && i<=76)
                            {
                                // 1-72 часа
                                i = i - 4;
                                if(i>23)
                                {
                                    // Whole days and the remaining hours: for i = 50 hours, days =
                                    // 2 and 50 − 48 = 2 hours.
                                    int days = i/24;
                                    showper.setText(String.valueOf(days) +  getString(R.string.days)+" "+String.valueOf(i - days*24) + getString(R.string.hours));
                                }
                                else
                                    showper.setText(String.valueOf(i) + getString(R.string.hours));
                            }
                            else{
                                // дни
                                i = i - 73;
                                // Progress 77 gives 77 − 73 = 4 days, which follows on from the
                                // top of the hour range, 72 hours (3 days).
                                showper.setText(String.valueOf(i) + getString(R.string.days));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Repeats the label update from onProgressChanged using the final
                            // progress.
                            int i = seekBar.getProgress();
                            if(i>=0 && i<=4)
                            {
                                //10-50 минут (10 минут - интервал)
                                showper.setText(String.valueOf((i + 1) * 10) + getString(R.string.mins));
                            }
                            else if (i>=5 && i<=76)
                            {
                                // 1-72 часа
                                i = i - 4;
                                if(i>23)
                                {
                                    int days = i/24;
                                    showper.setText(String.valueOf(days) +  getString(R.string.days)+" "+String.valueOf(i - days*24) + getString(R.string.hours));
                                }
                                else
                                    showper.setText(String.valueOf(i) + getString(R.string.hours));
                            }
                            else{
                                // дни
                                i = i - 73;
                                showper.setText(String.valueOf(i) + getString(R.string.days));
                            }
                        }
                    });
                    ((LinearLayout)rootView.findViewById(R.id.fcps_param_lay)).addView(ll);
                }
                else if(pd.type.equals("radio"))
                {
                    // Radio buttons are found by the tags cpr1, cpr2, … in option order. A radio
                    // entry with no options adds no row, and the send loop skips it as well so
                    // that child indices still line up.
                    View newradio = inflater.inflate(R.layout.com_param_radio_item, null);
                    if(pd.options != null && pd.options.size() != 0) {
                        for (int i = 0; i < pd.options.size(); i++)
                            ((RadioButton) newradio.findViewWithTag("cpr" + String.valueOf(i + 1))).setText(pd.options.get(i).val);
                        ((LinearLayout) rootView.findViewById(R.id.fcps_param_lay)).addView(newradio);
                    }
                }
                else if (pd.type.equals("textNcheck")){
                    // Text-plus-check row: the text field is visible only while the box is
                    // checked, and only then is its text sent.
                    View newCheckTextView = inflater.inflate(R.layout.com_param_et_n_check_item, null);
                    final EditText oT1 = (EditText)(newCheckTextView.findViewById(R.id.compar_et));
                    final CheckBox chk = (CheckBox)(newCheckTextView.findViewById(R.id.compar_chk));
                    chk.setText(pd.hint);
                    chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            oT1.setVisibility(b? View.VISIBLE: View.GONE);
                        }
                    });
                    // A dfault, width, min or max of -1 (or 0 for width) means unset; any set min
                    // or max also switches the field to numeric input.
                    if(pd.dfault>-1)
                    {
                        oT1.setText(String.valueOf(pd.dfault));
                    }
                    if(pd.width>0)
                    {
                        oT1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pd.width)});
                    }
                    if(pd.min>-1 || pd.max>-1)
                    {
                        oT1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    // Clamps typed numbers into [min, max]. For example, with min 5, typing "3"
                    // becomes "5". The setText call fires this watcher again, but the clamped
                    // value passes the check, so the loop stops. Text that does not parse, such as
                    // an empty field, is logged and left unchanged.
                    oT1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if(pd.min>-1)
                            {
                                try{
                                    if(Integer.parseInt(editable.toString())<pd.min) oT1.setText(String.valueOf(pd.min));
                                } catch (Exception ex)
                                {
                                    Log.d("ComPar_Set_Fr", "try correct com param field "+pd.name+" with exc.: "+ex.toString());
                                }
                            }
                            if(pd.max>-1)
                            {
                                try{
                                    if(Integer.parseInt(editable.toString())>pd.max) oT1.setText(String.valueOf(pd.max));
                                } catch (Exception ex)
                                {
                                    Log.d("ComPar_Set_Fr", "try correct com param field "+pd.name+" with exc.: "+ex.toString());
                                }
                            }
                        }
                    });
                    ((LinearLayout)rootView.findViewById(R.id.fcps_param_lay)).addView(newCheckTextView);
                }
                else
                {
                    // Every other type gets a plain labelled text field, and phone, email and
                    // number get their own input settings.
                    View newEditText = inflater.inflate(R.layout.com_param_et_item, null);
                    // Phone input only takes the digits 0–9, since the send button adds the
                    // leading "+" itself.
                    if(pd.type.equals("phone"))
                    {
                        ((EditText)(newEditText.findViewById(R.id.compar_et))).setInputType(InputType.TYPE_CLASS_PHONE);
                        ((EditText)(newEditText.findViewById(R.id.compar_et))).setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                        if(pd.width>0) ((EditText)(newEditText.findViewById(R.id.compar_et))).setFilters(new InputFilter[] {new InputFilter.LengthFilter(pd.width)});
                    }
                    else if (pd.type.equals("email"))
                    {
                        ((EditText)(newEditText.findViewById(R.id.compar_et))).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    }
                    else if (pd.type.equals("number"))
                    {
                        ((EditText)(newEditText.findViewById(R.id.compar_et))).setInputType(InputType.TYPE_CLASS_NUMBER);
                        if(pd.dfault>-1)
                        {
                            ((EditText)(newEditText.findViewById(R.id.compar_et))).setText(String.valueOf(pd.dfault));
                        }
                        if(pd.width>0)
                        {
                            ((EditText)(newEditText.findViewById(R.id.compar_et))).setFilters(new InputFilter[] {new InputFilter.LengthFilter(pd.width)});
                        }
                        // Same clamping as the text-plus-check row, without a checkbox.
                        final EditText oT1 = (EditText)(newEditText.findViewById(R.id.compar_et));
                        oT1.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }
                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                if(pd.min>-1)
                                {
                                    try{
                                        if(Integer.parseInt(editable.toString())<pd.min) oT1.setText(String.valueOf(pd.min));
                                    } catch (Exception ex)
                                    {
                                        Log.d("ComPar_Set_Fr", "try correct com param field "+pd.name+" with exc.: "+ex.toString());
                                    }
                                }
                                if(pd.max>-1)
                                {
                                    try{
                                        if(Integer.parseInt(editable.toString())>pd.max) oT1.setText(String.valueOf(pd.max));
                                    } catch (Exception ex)
                                    {
                                        Log.d("ComPar_Set_Fr", "try correct com param field "+pd.name+" with exc.: "+ex.toString());
                                    }
                                }
                            }
                        });
                    }
                    else ((EditText)(newEditText.findViewById(R.id.compar_et))).setInputType(InputType.TYPE_CLASS_TEXT);
                    ((TextView)(newEditText.findViewById(R.id.compar_tv))).setText(pd.hint);
                    ((LinearLayout)rootView.findViewById(R.id.fcps_param_lay)).addView(newEditText);
                }
            }
            // Builds the query string by walking params in the same order as the rows were added.
            // Each non-empty value becomes "&name=urlencoded value", and the result is appended to
            // comId. A failed phone or email check shows a toast and returns without sending
            // anything.
            rootView.findViewById(R.id.fcps_send_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout mLinear = (LinearLayout) rootView.findViewById(R.id.fcps_param_lay);
                    String sparam = "";
                    int childIdx = 0;
                    for (ParamDef p1: (ArrayList<ParamDef>)params)
                    {
                        String val = "";
                        if (p1.type.equals("radio") && (p1.options == null || p1.options.size() == 0)) continue;
                        // childIdx moves forward only for entries that have a row, matching the
                        // build loop, which skipped radio entries without options.
                        View v = mLinear.getChildAt(childIdx++);
                        if(v==null) continue;
                        if(p1.type.equals("timezone"))
                        {
                            val = ((Spinner)(v.findViewById(R.id.compar_spin))).getSelectedItem().toString();
                            try {
                                // Keeps the three characters before the first colon; an item such
                                // as "GMT+03:00 …" gives "+03". If there is no colon, the
                                // substring fails and the whole item text is sent.
                                val = val.substring(val.indexOf(":")-3, val.indexOf(":"));
                            }catch (Exception ex)
                            {
                                Log.d("ComPar_Set_Fr", "try encode com param value with exc.: " + ex.toString());
                            }
                        }
                        else if (p1.type.equals("check")) {
                            // A plain checkbox always sends "1" or "0", so it is never dropped by
                            // the empty-value check below.
                            val = (((CheckBox)(v.findViewById(R.id.compar_chk))).isChecked()? "1" : "0");
                        }

                        else if (p1.type.equals("timeNcheck")){
                            if(((CheckBox)(v.findViewById(R.id.compar_chk))).isChecked())
                            {
                                val = ((TextView)(v.findViewById(R.id.compar_time_tv))).getText().toString();
                            }else{
                                val = "";
                            }
                        }
                        else if (p1.type.equals("period"))
                        {
                            // Converts the slider to minutes with the label's ranges: progress 2
                            // gives 30, progress 5 gives 1 × 60 = 60, progress 76 gives 72 × 60 =
                            // 4320, and progress 77 gives 4 × 1440 = 5760. "M" is then appended.
                            int oseek = ((SeekBar)v.findViewById(R.id.compar_seek)).getProgress();
                            String bufs;
                            if(oseek>=0 && oseek<=4)
                            {
                                //10-50 минут (10 минут - интервал)
                                bufs = String.valueOf((oseek+ 1)*10);
                            }
                            else if (oseek>=5 && oseek<=76)
                            {
                                // 1-72 часа
                                bufs = String.valueOf((oseek - 4)*60);
                            }
                            else{
                                // дни
                                oseek = oseek - 73;
                                bufs = String.valueOf(oseek*1440);
                            }
                            val = bufs + "M";
                        }
                        else if (p1.type.equals("radio"))
                        {
                            // Adds "&key=1" for each checked option; the continue skips the shared
                            // encoding step, because the radio row has no single value.
                            for (int i = 0; i < p1.options.size(); i++) {
                                if (((RadioButton) v.findViewWithTag("cpr" + String.valueOf(i + 1))).isChecked())
                                {
                                    sparam+= "&"+p1.options.get(i).key + "=1";
                                }
                            }
                            continue;
                        }
                        else if (p1.type.equals("textNcheck"))
                        {
                            if(((CheckBox)(v.findViewById(R.id.compar_chk))).isChecked())
                            {
                                val = ((EditText)(v.findViewById(R.id.compar_et))).getText().toString();
                            } else {
                                val = "";
                            }
                        }
                        else if (p1.type.equals("phone"))
                        {
                            // The "+" plus the digits must be exactly 12 characters, so exactly 11
                            // digits are accepted.
                            val = "+" + ((EditText)(v.findViewById(R.id.compar_et))).getText().toString();
                            if (val.length()!=12)
                            {
                                Toast.makeText(context, getText(R.string.fl_wrongphone), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        else if (p1.type.equals("email"))
                        {
                            val = ((EditText)(v.findViewById(R.id.compar_et))).getText().toString();
                            // Accepts the value if it matches the lowercase email pattern or is
                            // 10–15 digits with an optional leading "+".
                            if(!Pattern.compile("^((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+)(@)((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+\\.)([a-z0-9]+)$").matcher(val).matches() && !Pattern.compile("^[+]?[0-9]{10,15}$").matcher(val).matches()){
                                Toast.makeText(context, getString(R.string.profile_wrong_email), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        else
                        {
                            val = ((EditText)(v.findViewById(R.id.compar_et))).getText().toString();
                        }
                        // Blank or whitespace-only values are left out of the string entirely, so
                        // unchecked time and text rows add nothing.
                        if(!val.trim().isEmpty())
                        {
                            try{
                                sparam += "&"+p1.name+"="+ URLEncoder.encode(val, "UTF-8");
                            }catch (Exception ex)
                            {
                                Log.d("ComPar_Set_Fr", "try encode com param value with exc.: "+ex.toString());
                            }
                        }
                    }
                    // The host receives comId followed by every "&name=value" pair, plus the
                    // command name.
                    Log.d("ComPar_Set_Fr", "paramstr: "+sparam);
                    ((NewShortCommands)context).confirmCommand(comId+sparam, comName);
                }
            });
        }
        else
        {
            ((Activity)context).onBackPressed();
        }
        return rootView;
    }

    /**
     * Loads the profile over the network and refills the timezone spinner. It shows a progress bar
     * while loading and restores the label and spinner when done, whatever the result.
     */
    public class TimezoneTask extends AsyncTask<String, Void, String>
    {
        /**
         * The param container; the timezone row inside it is found by its "timezone" tag.
         */
        View view;
        Context context;
        /**
         * Parallel lists filled from the response's "timezones" array: the name and value at the
         * same index describe one zone.
         */
        ArrayList timezoneValues = null, timezoneNames = null;
        /**
         * The user's current zone, read from the "GMT" field of the response's profile object.
         */
        String selectedTimezone;

        public TimezoneTask(View v, Context context){view = v; this.context = context;}

        @Override
        protected String doInBackground(String... urls) {
            return fetchProfile(urls);
        }
        @Override
        protected void onPostExecute(String s) {
            applyTimezones(s);
        }
        @Override
        protected void onPreExecute() {
            ((ProgressBar)view.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.VISIBLE);
            view.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.GONE);
            view.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.GONE);
        }
        /**
         * Posts the query part of the URL as the body to the part before "?". It reads only
         * "code", "profile.GMT" and "timezones" from the JSON and skips other keys. It returns the
         * code string, or "error.invalid url" on a non-200 status or any failure.
         */
        private String fetchProfile(String... urls)
        {
            try {
                Log.d("ComPar_Set_Fr", "get profile request begin");
                InputStream is = null;
                String code;
                try {
                    String[] urlbuf = urls[0].split("\\?");
                    URL url = new URL(urlbuf[0]);
                    HttpURLConnection conn;
                    // Picks the HTTPS or HTTP connection class by whether the URL text contains
                    // "https".
                    if (url.toString().contains("https")) {
                        conn = ((HttpsURLConnection) url.openConnection());//через https
                        ((HttpsURLConnection) conn).setRequestMethod("POST");
                    } else {
                        conn = ((HttpURLConnection) url.openConnection());//через http
                        ((HttpURLConnection) conn).setRequestMethod("POST");
                    }
                    // Gives up after 25 s when connecting or 20 s with no data while reading; the
                    // resulting exception is caught below and becomes the error result.
                    conn.setReadTimeout(20000);
                    conn.setConnectTimeout(25000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Writing the body before getResponseCode is needed because the response code
                    // call sends the request.
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(urlbuf[1]);
                    wr.flush();
                    wr.close();

                    if(conn.getResponseCode()!=200) {Log.d("ComPar_Set_Fr", "get profile request error"); return "error.invalid url";}
                    is = conn.getInputStream();
                    code = "";
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {code = reader.nextString();}
                        else if (name.equals("profile")) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name1 = reader.nextName();
                                if (name1.equals("GMT")) {selectedTimezone = reader.nextString();}
                                else reader.skipValue();
                            }
                            reader.endObject();
                        }
                        else if(name.equals("timezones"))
                        {
                            // Each "timezones" entry adds to the values list when it has "val" and
                            // to the names list when it has "name", so an entry missing one key
                            // shifts the later pairs.
                            timezoneValues = new ArrayList();
                            timezoneNames = new ArrayList();
                            reader.beginArray();
                            while (reader.hasNext())
                            {
                                reader.beginObject();
                                while (reader.hasNext())
                                {
                                    String name1 = reader.nextName();
                                    if (name1.equals("val"))
                                    {
                                        timezoneValues.add(reader.nextString());
                                    }
                                    else if(name1.equals("name"))
                                    {
                                        timezoneNames.add(reader.nextString());
                                    }
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            }
                            reader.endArray();
                        }
                        else{reader.skipValue();}
                    }
                    reader.endObject();
                    reader.close();
                }
                catch(Exception e) {
                    // The stream is closed on every path: on a caught Exception, on any other
                    // Throwable that is rethrown, and after a normal parse.
                    if (is != null) {is.close();}
                    return "error.invalid url";
                }
                catch(Throwable t) {
                    if (is != null) {is.close();}
                    throw t;
                }
                if (is != null) {is.close();}
                return code;
            }
            catch(IOException e) {}
            return "error.invalid url";
        }
        /**
         * Runs on the UI thread after the fetch and always hides the progress bar and shows the
         * label and spinner again.
         */
        private void applyTimezones(String res)
        {
            ((ProgressBar)view.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.GONE);
            view.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.VISIBLE);
            view.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.VISIBLE);
            Spinner tzspin = (Spinner)view.findViewWithTag("timezone").findViewById(R.id.compar_spin);
            // Only the code "1001" replaces the local list with the server's names. Any other
            // result, including the error string, leaves the local array in place.
            if (res.equals("1001"))
            {
                ArrayAdapter<String> spinadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, timezoneNames);
                tzspin.setAdapter(spinadapter);
                // Selects the position of the profile's zone in the values list, which is the same
                // index as its name in the adapter.
                tzspin.setSelection(timezoneValues.indexOf(selectedTimezone));
            }
        }
    }
}
