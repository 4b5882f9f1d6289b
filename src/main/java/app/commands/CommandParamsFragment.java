/*
 * Builds an input form for one command's parameters and turns the entries into a query string.
 * newInstance stores the ParamDef list, command id and name as arguments; onCreate reads them
 * back. onCreateView then adds one row per ParamDef to the param layout in list order, choosing a
 * spinner, checkbox or text field by its type. For a timezone parameter with an active network,
 * TimezoneLoadTask posts the saved credentials to the server's user/profile address in the
 * background and refills the spinner from the reply. The send button validates each row, appends
 * "&name=value" pairs to the command id and hands the result to the hosting NewShortCommands
 * activity.
 */
package app.commands;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import app.tracker.ParamDef;
import ru.soltetix.NewShortCommands;
import ru.soltetix.gps_iot.R;

public class CommandParamsFragment extends Fragment {

    /**
     * Packs the values into the fragment's argument Bundle so they are restored when the fragment
     * is re-created; the list must hold parcelable ParamDef items, since onCreateView casts every
     * element to ParamDef.
     */
    public static CommandParamsFragment newInstance(ArrayList paramarray, String comidstr, String commame)
    {
        CommandParamsFragment fragment = new CommandParamsFragment();
        Bundle args = new Bundle();

        args.putParcelableArrayList("com_params", paramarray);
        args.putString("com_id_str", comidstr);
        args.putString("com_name", commame);

        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList paramList;
    private String comId;
    private String comName;
    /**
     * Host context set in onAttach. onCreateView uses it for adapters and preferences, and the
     * send handler casts it to NewShortCommands, so the host activity must be that class.
     */
    private Context context = null;
    private View rootView;

    public CommandParamsFragment()
    {

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            paramList = getArguments().getParcelableArrayList("com_params");
            comId = getArguments().getString("com_id_str");
            comName = getArguments().getString("com_name");
        }
    }

    @Override   
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate( R.layout.fragment_com_params_simple, container, false);

        // A missing or empty parameter list leaves nothing to fill in, so the else branch below
        // leaves the screen through the activity's back handling.
        if ((paramList != null) && (paramList.size()>0)) {
            for (ParamDef par: (ArrayList<ParamDef>) paramList) {
                View itemview;
                // Rows are added to fcps_param_lay in the same order as paramList; the send
                // handler relies on this by looking up each row with
                // getChildAt(paramList.indexOf(par)).
                if (par.type.equals("timezone")) {
                    itemview = inflater.inflate(R.layout.com_param_spin_item, null);
                    ((TextView) itemview.findViewById(R.id.compar_tv)).setText(par.hint);
                    // The tag is how TimezoneLoadTask locates this row's progress bar, label and
                    // spinner through findViewWithTag.
                    itemview.setTag("timezone");
                    ((LinearLayout) rootView.findViewById(R.id.fcps_param_lay)).addView(itemview);
                    ((Spinner) itemview.findViewById(R.id.compar_spin))
                            .setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                                            context.getResources().getStringArray(R.array.nc_custom_micro_config_tzarray)));



                    // The spinner first gets the local timezone list from resources. The server
                    // list replaces it only if the request below succeeds, and without an active
                    // network no request is made at all.
                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                        // Credentials and the server base address come from the app's private
                        // preferences; missing keys fall back to empty strings and to the newhost
                        // resource.
                        String api_key = sharedPref.getString("api_key", "");
                        String userPassword = sharedPref.getString("user_pwd", "");
                        String host = sharedPref.getString("server", getString(R.string.newhost));


                        String url = null;
                        url = host + "user/profile?";
                        try {
                            // Only the password is URL-encoded. The whole query after '?' is later
                            // sent as the POST body, not as part of the address.
                            url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(userPassword, "UTF-8");
                            Log.d("ComPar_S_Frag", host + "user/profile");
                        } catch (UnsupportedEncodingException e) {
                            Log.d("ComPar_S_Frag", e.toString());
                        }
                        // THREAD_POOL_EXECUTOR lets this request run in parallel with other
                        // AsyncTasks instead of queuing on the default serial executor.
                        new TimezoneLoadTask((LinearLayout) rootView.findViewById(R.id.fcps_param_lay), context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , new String[]{url});
                    }
                }
                else if (par.type.equals("check")) {
                    itemview = inflater.inflate(R.layout.com_param_chk_item, null);
                    ((CheckBox) itemview.findViewById(R.id.compar_chk)).setText(par.hint);
                    ((LinearLayout) rootView.findViewById(R.id.fcps_param_lay)).addView(itemview);
                }
                else {
                    // Every type other than timezone and check gets a text field, with the
                    // keyboard chosen by type; unknown types fall back to plain text.
                    itemview = inflater.inflate(R.layout.com_param_et_item, null);
                    if (par.type.equals("phone")) {
                        ((EditText) itemview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_PHONE);
                        // The length limit is width + 1, so a width of 11 allows 12 typed
                        // characters; a width of 0 or less sets no limit.
                        if (par.width > 0)
                            ((EditText) itemview.findViewById(R.id.compar_et))
                                    .setFilters(new InputFilter[]{new InputFilter.LengthFilter(par.width + 1)});
                    } else if (par.type.equals("email")) {
                        ((EditText) itemview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    } else if (par.type.equals("number")) {
                        ((EditText) itemview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        ((EditText) itemview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    ((TextView) itemview.findViewById(R.id.compar_tv)).setText(par.hint);
                    ((LinearLayout) rootView.findViewById(R.id.fcps_param_lay)).addView(itemview);
                }
            }

            // Collects values only from rows that exist. Any validation failure shows a toast and
            // returns without sending anything.
            rootView.findViewById(R.id.fcps_send_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ViewGroup parlay = ((LinearLayout) rootView.findViewById(R.id.fcps_param_lay));

                    String newparamstr = "";
                    for (Object obj: paramList) {
                        ParamDef par = (ParamDef) obj;
                        View item = parlay.getChildAt(paramList.indexOf(par));
                        // A missing row is skipped, so its parameter is left out of the string.
                        if (item != null) {
                            String value = "";
                            if (par.type.equals("timezone")) {
                                value = ((Spinner) (item.findViewById(R.id.compar_spin))).getSelectedItem().toString();
                                try {
                                    // Keeps the three characters before the first colon: for
                                    // example "UTC+03:00" gives "+03". Without a colon the
                                    // substring call throws; the exception is logged and the full
                                    // item text is kept.
                                    value = value.substring(value.indexOf(":") - 3, value.indexOf(":"));
                                } catch (Exception e) {
                                    Log.d("ComPar_S_Frag", "try encode com param value with exc.: " + e.toString());
                                }
                            } else if (par.type.equals("check")) {
                                // Checkboxes always produce "1" or "0", so they are never dropped
                                // by the blank check below.
                                value = ((CheckBox) item.findViewById(R.id.compar_chk)).isChecked() ? "1" : "0";
                            } else if (par.type.equals("phone")) {
                                // Strips every '+' the user typed and prefixes exactly one, then
                                // requires 12 characters in total. For example "12345678901"
                                // becomes "+12345678901" and passes, while 10 digits give 11
                                // characters and are rejected.
                                value = "+" + ((EditText) item.findViewById(R.id.compar_et)).getText().toString().replace("+", "");
                                if (value.length() != 12) {
                                    Toast.makeText(context, getText(R.string.fl_wrongphone), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else if (par.type.equals("email")) {
                                value = ((EditText) item.findViewById(R.id.compar_et)).getText().toString();
                                // Accepts either an address matching this pattern (lowercase
                                // letters, digits, '-' and '_' in the parts) or, through pattern1,
                                // a value of 10 to 15 digits with an optional leading '+'.
                                Pattern pattern = Pattern.compile("^((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+)(@)((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+\\.)([a-z0-9]+)$");
                                Matcher matcher = pattern.matcher(value);
                                Pattern pattern1 = Pattern.compile("^[+]?[0-9]{10,15}$");
                                Matcher matcher1 = pattern1.matcher(value);
                                if (!(matcher.matches() || matcher1.matches())) {
                                    Toast.makeText(context, getString(R.string.profile_wrong_email), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                value = ((EditText) item.findViewById(R.id.compar_et)).getText().toString();
                            }
                            // Blank values are left out entirely rather than sent as empty pairs;
                            // a non-blank value with surrounding spaces is still encoded as typed.
                            if (!value.trim().isEmpty()) {
                                try {
                                    newparamstr += "&" + par.name + "=" + URLEncoder.encode(value, "UTF-8");
                                } catch (Exception e) {
                                    Log.d("ComPar_S_Frag", "try encode com param value with exc.: " + e.toString());
                                }
                            }
                        }
                    }

                    // The result is the command id followed by the pairs. For example, comId "42"
                    // with one phone parameter named p holding "+12345678901" gives
                    // "42&p=%2B12345678901", since URLEncoder percent-encodes '+'.
                    Log.d("ComPar_S_Frag", "paramstr: " + newparamstr);
                    ((NewShortCommands) context).confirmCommand(comId + newparamstr, comName);
                }
            });
        }
        else {
            ((Activity) context).onBackPressed();
        }

        return rootView;
    }


    /**
     * Loads the user's current GMT value and the server's timezone list, then swaps the timezone
     * spinner's contents. onPreExecute shows the row's progress bar in place of the label and
     * spinner. doInBackground runs the request off the main thread, and onPostExecute restores the
     * row and applies the result.
     */
    public class TimezoneLoadTask extends AsyncTask {
        /**
         * Lists filled from the same timezone objects: position i of timezoneNames is shown in the
         * spinner, and position i of timezoneValues is compared with gmt.
         */
        ArrayList timezoneValues = null;
        ArrayList timezoneNames = null;
        String gmt;
        Context context;
        View container;

        public TimezoneLoadTask(View container, Context context) {
            this.container = container;
            this.context = context;
        }

        /**
         * Returns the reply's "code" string, or "error.invalid url" for a non-200 status or any
         * exception. It sets gmt, timezoneValues and timezoneNames as side effects while parsing.
         */
        protected String fetchTimezones(String... strings){
            try {
                Log.d("ComPar_S_Frag", "get profile request begin");
                InputStream is = null;

                try {
                    String response = "";
                    // Splits the prepared URL at '?': the part before it is the endpoint, and the
                    // part after it becomes the form body of the POST.
                    String urls[] = strings[0].split("\\?");
                    URL url = new URL(urls[0]);
                    // The connection type is chosen by whether the address text contains "https".
                    HttpURLConnection conn = (url.toString().contains("https")) ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // Reads time out after 20 s and connecting after 25 s, so an unresponsive
                    // server ends in an exception and the error result rather than a hang.
                    conn.setReadTimeout(20000);
                    conn.setConnectTimeout(25000);


                    conn.setDoInput(true);
                    conn.setDoOutput(true);


                    DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                    dataOutputStream.writeBytes(urls[1]);
                    dataOutputStream.flush();
                    dataOutputStream.close();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();

                        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                        // Streams the top-level object, keeping only "code", profile.GMT and the
                        // timezones array; every other field is skipped, so unknown keys do not
                        // break parsing.
                        reader.beginObject();
                        while (reader.hasNext()) {

                            String name = reader.nextName();
                            if (name.equals("code")) {
                                response =  reader.nextString();
                            }
                            else if (name.equals("profile")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (name.equals("GMT")) {
                                        gmt = reader.nextString();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();

                            }
                            else if (name.equals("timezones")) {

                                timezoneValues = new ArrayList();
                                timezoneNames = new ArrayList();
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        name = reader.nextName();
                                        if (name.equals("val")) {
                                            timezoneValues.add(reader.nextString());
                                        } else if (name.equals("name")) {
                                            timezoneNames.add(reader.nextString());
                                        }else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();

                                }

                                reader.endArray();
                            }
                            else {
                                reader.skipValue();
                            }

                        }
                        reader.endObject();

                        reader.close();

                        return response;
                    } else {
                        Log.d("ComPar_S_Frag", "get profile request error");
                        return "error.invalid url";
                    }
                } catch (Exception ignored) {
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // Reached when the inner block throws, including on JSON that does not match the
                // expected shape; such failures are swallowed and reported as the error result.
                return "error.invalid url";
            } catch (IOException ignored)
            {
                // Only closing the input stream in the finally block can throw here.
                return "error.invalid url";
            }
        }

        /**
         * Runs on the main thread after the request. It always restores the row's visibility, but
         * replaces the spinner list only for response code "1001"; otherwise the local resource
         * list stays.
         */
        protected void applyTimezones(String response){
            ((ProgressBar) container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_pb)).setVisibility(View.GONE);
            container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_tv).setVisibility(View.VISIBLE);
            container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_spin).setVisibility(View.VISIBLE);
            Spinner spinner = ((Spinner) container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_spin));

            if (response.equals("1001")) {
                spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, timezoneNames));
                // Selects the entry whose value equals the profile's GMT string, relying on both
                // lists sharing the same index.
                spinner.setSelection(timezoneValues.indexOf(gmt));
            }
        }

        @Override
        protected Object doInBackground(Object[] strings) {
            return fetchTimezones((String[]) strings);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyTimezones((String) o);
        }

        @Override
        protected void onPreExecute() {
            ((ProgressBar) container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_pb)).setVisibility(View.VISIBLE);
            container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_tv).setVisibility(View.GONE);
            container.findViewWithTag("timezone")
                    .findViewById(R.id.compar_spin).setVisibility(View.GONE);
        }
    }
}
