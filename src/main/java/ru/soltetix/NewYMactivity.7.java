package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.yandex.mapkit.places.panorama.PanoramaService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import db.DeviceDatabase;
import json.JsonReader;
import ru.soltetix.gps_iot.R;

/**
 * getColumnIndex returns -1 for a missing column. This suppresses the lint check for the cursor
 * reads below.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity implements DataUpdater.ResultListener, PanoramaService.SearchListener {

    private boolean busy = false;

    public String apiKey = "";
    public String latText = "";
    public String baseUrl = "";

    @SuppressLint("HandlerLeak")
    static Handler handler;

    Cursor cursor = null;
    long deviceSid = 0;

    public static Context appContext;
    DeviceDatabase dbHelper;
    @SuppressLint("StaticFieldLeak")
    static ProgressDialog progressDialog;
    public static String fromDate = "";
    public static String endTimeIso = "";
    public static String timeZoneOffset = "";

    public static Button dateButton;
    public static ImageButton nextDateButton;
    public static TextView dailyTitleView;

    /**
     * Looks up a drawable by name, e.g. color 3 gives "marker_triangle_3". getIdentifier returns 0
     * if no such drawable exists.
     */
    public int getTriangleMarkerRes(int color) {
        String resName = "marker_triangle_" + String.valueOf(color);
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }


    /**
     * Color 2 with map type 1 gives "marker_2_1". The result is 0 if no such drawable exists.
     */
    public int getMarkerRes(int color, int mapType) {
        String resName = "marker_" + String.valueOf(color) +
                "_" + String.valueOf(mapType);
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    public boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            Log.d("mapact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Horizontal flings are consumed with no action. Only a downward vertical fling
            // (positive velocityY) sends message 7.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                return true;
            }
            if (velocityY > 0) {
                handler.sendEmptyMessage(7);
            }
            return true;
        }
    }

    public void sendNoShowNotify(long id) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String url = "";
        // With no connected network nothing is sent and nothing is reported.
        if (networkInfo != null && networkInfo.isConnected()) {
            url = baseUrl + "user/notify_noshow?";
            String URLparams = "";
            try {
                // If encoding fails, the parameters stay empty and the request carries only the
                // id.
                URLparams = "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(latText, "UTF-8");
            } catch (
                    UnsupportedEncodingException e) {
                Log.d("mapact", e.toString());
            }
            String addarg = "&id=" + String.valueOf(id);
            // credentials are left out of the log
            Log.d("mapact", url + addarg);
            new NewYMactivity.RequestTask().execute(url + URLparams + addarg);
        }
    }

    public class RequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;
            try {
                responseString = checkUrl(uri[0]);

            } catch (IOException e) {
                progressDialog.dismiss();
                responseString = "error.invalid url";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips UI work once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // progressDialog must already exist before any RequestTask is executed.
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.show();
        }
    }

    public class BalanceTask extends AsyncTask<String, Void, String> {
        String message = "";
        String balance = "";
        String b2 = "";
        String dt = "";
        int simNumber = 0;

        public BalanceTask(int sim_number) {
            super();
            simNumber = sim_number;
        }

        @Override
        protected String doInBackground(String... url_in) {
            HttpURLConnection conn = null;
            InputStream is = null;
            JsonReader reader = null;
            try {
                URL url = new URL(url_in[0]);
                // Matches "https" anywhere in the URL, not just the scheme. Both branches send a
                // POST with no body, so all parameters travel in the query string.
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                // 20 s read timeout and 25 s connect timeout.
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(25000 /* milliseconds */);
                conn.setDoInput(true);

                Log.d("mapact", "send getSimBal request " + url_in[0]);

                conn.connect();
                int response = conn.getResponseCode();
                // Returns "OK", the raw HTTP status as text for non-200 replies, or "error.invalid
                // url" on any exception.
                if (response == 200) {
                    is = conn.getInputStream();

                    Log.d("mapact", "got response on deldev");

                    reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    // Stays "OK" if the reply has no "code" field. Known fields are read as
                    // strings, and unknown ones are skipped so the reader stays in step.
                    String code = "OK";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {
                            //выдергиваем код
                            code = reader.nextString();
                            if (code.equals("1001")) {
                                // code 1001 is reported as "OK"
                                code = "OK";
                                continue;
                            }
                        } else if (name.equals("message")) {
                            message = reader.nextString();
                            continue;
                        } else if (name.equals("balance")) {
                            balance = reader.nextString();
                            continue;
                        } else if (name.equals("balance_pak")) {
                            b2 = reader.nextString();
                            continue;
                        } else if (name.equals("balance_ts")) {
                            dt = reader.nextString();
                            continue;
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                    return code;
                } else {
                    return String.valueOf(response);
                }

            } catch (Exception e) {
                Log.d("mapact", e.toString());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    return "error.invalid url";
                }
            }
            return "error.invalid url";
        }

        @Override
        protected void onPostExecute(String code) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only "OK" (also produced from code 1001, or when the reply has no code) fills the
            // balance views. Every other result goes to a toast.
            if (code.equals("OK")) {
                String selection = "sid" + "=" + String.format("%d", deviceSid);
                cursor = dbHelper.database.query("newdevstats",
                        null, selection, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        TextView bal = findViewById(R.id.newds_simbal);
                        TextView bal1 = findViewById(R.id.nds_simbalts);
                        // Types 13 and 20 show the balance in a different pair of views. The other
                        // types keep the default pair unless they are a two-SIM type below.
                        if (cursor.getInt(cursor.getColumnIndex("type")) == 13 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                            bal = findViewById(R.id.dsi_content_bal);
                            bal1 = findViewById(R.id.dsi_content_bal_pack);
                        } else if (cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                            // For the two-SIM types, simNumber picks the view. A value other than
                            // 1 or 2 leaves the screen unchanged.
                            if (simNumber == 1)
                                bal = findViewById(R.id.dsi_content_gsm_sim1bal);
                            else if (simNumber == 2)
                                bal = findViewById(R.id.dsi_content_gsm_sim2bal);
                            else
                                return;
                        }

                        if (cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                            // device_limit_edit "1" shows only the package balance b2. "0" shows
                            // the main balance, plus b2 when present. Any other value leaves the
                            // views as they are.
                            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                if (!b2.equals("")) {
                                    // The smaller 8sp size keeps the two-line or placeholder text
                                    // inside the SIM balance view.
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    bal.setText(b2);
                                } else {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    bal.setText(getString(R.string.nodata));
                                }
                            } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                if (b2.equals("")) {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    bal.setText(balance);
                                } else {
                                    bal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    bal.setText(balance + "\n" + b2);
                                }
                            }
                        } else if (cursor.getInt(cursor.getColumnIndex("type")) == 12 ||
                                cursor.getInt(cursor.getColumnIndex("type")) == 18) {
                            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                if (!b2.equals("")) {
                                    bal.setText(b2);
                                } else {
                                    bal.setText(getString(R.string.nodata));
                                    bal1.setVisibility(View.GONE);
                                }
                            } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                if (b2.equals("")) bal.setText(balance);
                                else bal.setText(balance + " / " + b2);
                            }
                            // A timestamp at the epoch date, or one already reading "no data",
                            // means no real reading, so the timestamp view is hidden.
                            if (!(dt.contains("01.01.1970") || dt.contains(getString(R.string.nodata)))) {
                                bal1.setText(dt);
                            } else {
                                bal1.setVisibility(View.GONE);
                            }
                            Log.d("mapact", code);
                            return;
                        } else {
                            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                bal.setText(getString(R.string.nodata));
                                bal1.setVisibility(View.GONE);
                            } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                bal.setText(balance);
                            }
                            if (!(dt.contains("01.01.1970") || dt.contains(getString(R.string.nodata)))) {
                                bal1.setText(dt);
                            } else {
                                bal1.setVisibility(View.GONE);
                            }
                            Log.d("mapact", code);
                            return;
                        }


                    }
                }

            } else if (code.equals("2001")) {
                Toast.makeText(appContext, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
            } else if (code.equals("1007")) {
                Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (code.equals("3119")) {
                Toast.makeText(appContext, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
            } else if (code.equals("2002")) {
                Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            } else {
                // Unknown codes show the server's message, which is empty if the reply carried
                // none.
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
            Log.d("mapact", code);
        }

    }

    /**
     * Static, so it reaches the activity only through the static fields. dateButton,
     * timeZoneOffset, progressDialog, handler and dailyTitleView must be set before this dialog is
     * shown.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Start the picker at the date shown on the date button
            String dates[] = dateButton.getText().toString().split("\\.");
            return new DatePickerDialog(l(),
                    this, Integer.valueOf(dates[2]), Integer.valueOf(dates[1]) - 1, Integer.valueOf(dates[0]));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months are zero-based, so "month < 9" pads exactly when month + 1 is a
            // single digit. Day 5 and month 8 give "05.09." followed by the year.
            dateButton.setText(String.format((day < 10) ? "0%d" : "%d", day) + "." +
                    String.format((month < 9) ? "0%d" : "%d", month + 1) + "." + String.valueOf(year));
            // The day's range runs from T00:00:00 to T23:59:59 in the same offset, so both ends
            // fall on the picked calendar day in that zone.
            fromDate = String.valueOf(year) + "-" + String.format((month < 9) ? "0%d" : "%d", month + 1) + "-" + String.format((day < 10) ? "0%d" : "%d", day) + "T00:00:00" + timeZoneOffset;
            endTimeIso = String.valueOf(year) + "-" + String.format((month < 9) ? "0%d" : "%d", month + 1) + "-" + String.format((day < 10) ? "0%d" : "%d", day) + "T23:59:59" + timeZoneOffset;
            // Turns an offset like "+03:00" into "+0300" for a "GMT+0300" zone by dropping the
            // colon. The offset must have at least six characters in that sign-hours-colon-minutes
            // form, or substring throws.
            String tzn = timeZoneOffset.substring(0, 3) + timeZoneOffset.substring(4, 6);
            TimeZone mGMTzone = TimeZone.getTimeZone("GMT" + tzn);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(mGMTzone);
            String today = formatter.format(new java.util.Date());
            // "Today" is judged in the offset zone, not the device zone. Picking today disables
            // the next-date button. This branch never re-enables it.
            if (today.equals(String.valueOf(year) + "-" + String.format((month < 9) ? "0%d" : "%d", month + 1) + "-" + String.format((day < 10) ? "0%d" : "%d", day))) {
                dailyTitleView.setText(S(R.string.devstat_dayly_title) + " " + S(R.string.today));
                nextDateButton.setEnabled(false);
            } else {
                dailyTitleView.setText(S(R.string.devstat_dayly_title));
            }
            progressDialog.setMessage(S(R.string.nt_wait));
            progressDialog.show();
            handler.sendEmptyMessage(7);

        }
    }

}
