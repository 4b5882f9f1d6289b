package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import org.osmdroid.views.MapView;
import ru.soltetix.gps_iot.R;
import storage.DeviceDatabase;

@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {


    public int getTriangleMarkerId(int markericon) // map markers id
    {
        int i = getResources().getIdentifier("marker_triangle_" + String.valueOf(markericon), "drawable", getPackageName());
        return i;
    }

    public int getMarkerId(int markerdirection, int markericon) // map markers id
    {
        int i = getResources().getIdentifier("marker_" + String.valueOf(markerdirection) + "_" + String.valueOf(markericon), "drawable", getPackageName());
        return i;
    }

    public void notifyNoShow(long did) {

        ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        if ((netInfo != null) && (netInfo.isConnected()))
        {
            String request = serverUrl + "user/notify_noshow?";

            try {
                request += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("osmmap", e.toString());
            }

            request += "&id=" + String.valueOf(did);
            // the request carries the credentials, so only the id is logged
            Log.d("osmmap", "notify_noshow id=" + String.valueOf(did));
            new RequestTask().execute(new String[]{request});
            return;
        }
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {

            Log.d("osmmap", "fling event x:" + String.format("%f",velocityX) + " y:" + String.format("%f",velocityY));

            if (!(Math.abs(velocityX) > Math.abs(velocityY))) {
                if(velocityY > 0) {
                    handler.sendEmptyMessage(7);
                }
            }

            return true;
        }
    }

    public static String lastLatitude = "";
    public static String currentDeviceName = "";
    public static String timeZoneOffset = "";
    public static Button dateButton;
    public static TextView dailyTitleView;
    public static ImageButton nextDateButton;
    public static Context appContext ;


    private class InfoBubble extends d2.c_2 {
        public InfoBubble(MapView mapView) {
            super(R.layout.bonuspack_bubble, mapView);
        }
        @Override
        public void j(Object item) {
            super.j(item);
            LinearLayout clickfon = (LinearLayout)a.findViewById(R.id.bonuspack_buble_fon);

            clickfon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        TextView locView = InfoBubble.this.a.findViewById(R.id.bubble_place);
                        String loc = locView.getText().toString();
                        if(!loc.isEmpty()) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Location", loc);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    return;
                }
            });
        }

        public void setCoordText(String s) {
            TextView tv = a.findViewById(R.id.bubble_coord_str);
            tv.setText(s);
        }

        public void setLbsText(String s, boolean vis) {
            TextView tv = a.findViewById(R.id.bubble_lbs_str);
            if(vis) {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }
        }
        public void setPlaceText(String s) {
            TextView tv = a.findViewById(R.id.bubble_place);
            tv.setVisibility(View.VISIBLE);
            tv.setText(s);
        }
        public void setTimestampText(String s) {
            TextView tv = a.findViewById(R.id.bubble_ts);
            tv.setText(s);
        }
        public void setVoltageText(String s) {
            TextView tv = a.findViewById(R.id.bubble_v);

            if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata))){
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    };

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the date shown on the date button as the default date in the picker
            String selDate = dateButton.getText().toString();
            String[] selDateDigits = selDate.split("\\.");
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, Integer.valueOf(selDateDigits[2]), Integer.valueOf(selDateDigits[1]) - 1, Integer.valueOf(selDateDigits[0]));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            int month1 = month + 1;
            dateButton.setText(String.format(day < 10 ? "0%d" : "%d", day) + "." + String.format(month < 9 ? "0%d" : "%d", month1) + "." + String.valueOf(year));

            lastLatitude = String.valueOf(year) + "-" +
                    String.format(month < 9 ? "0%d" : "%d", month1) + "-" +
                    String.format(day < 10 ? "0%d" : "%d", day) +
                    "T00:00:00" + timeZoneOffset;
            currentDeviceName = String.valueOf(year) + "-" +
                    String.format(month < 9 ? "0%d" : "%d", month1) + "-" +
                    String.format(day < 10 ? "0%d" : "%d", day) +
                    "T23:59:59" + timeZoneOffset;

            String todayTZ;
            String DateLocal;

            todayTZ = timeZoneOffset.substring(0, 3) + timeZoneOffset.substring(4, 6);

            TimeZone tz;
            tz = TimeZone.getTimeZone("GMT" + todayTZ);

            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
            formatter1.setTimeZone(tz);

            DateLocal = formatter1.format(new Date());

            String datepickerDate = String.valueOf(year) + "-" + String.format(month < 9 ? "0%d" : "%d", month1) + "-" + String.format(day < 10 ? "0%d" : "%d", day);

            if (DateLocal.equals(datepickerDate)) {
                dailyTitleView.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                nextDateButton.setEnabled(false);
            } else {
                dailyTitleView.setText(getString(R.string.devstat_dayly_title));
            }
            progressDialog.setMessage(getString(R.string.nt_wait));
            progressDialog.show();
            handler.sendEmptyMessage(7);
        }
    }
     g2.b_2 deviceMarker;
    DeviceDatabase dbHelper;
    Cursor cursor = null;
    static Handler handler;
    static ProgressDialog progressDialog;
    public String apiKey = ""; // user's API key
    public String password = ""; // user's password
    public String serverUrl = ""; // used server
    int deviceId = -1;
    Y1.e_2 selectedItem = null;

    public class RequestTask extends AsyncTask {

        protected String requestInBackground(String... data) {

            String answer = "error.invalid url";
            try {
                answer = fetchUrlStatus(data[0]);
            } catch (IOException e) {
                progressDialog.dismiss();
            }

            return answer;
        }

        protected void showResult(String result) {

            if(!isFinishing()) {
                if(progressDialog != null) progressDialog.dismiss();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.show();
        }
    }


    public class BalanceTask extends AsyncTask {

        String message = "";
        String balance = "";
        String balancePak = "";
        String balanceTs = "";

        int simSlot = 0;

        public BalanceTask(int slot) {
            this.simSlot = slot;
        }

        protected String fetchBalance(String... urls) {

            InputStream is = null;
            String result = "OK";
            try {
                URL url = new URL(urls[0]);

                if (url.toString().contains("https")) {
                    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    c.setReadTimeout(20000);
                    c.setConnectTimeout(25000);
                    c.setDoInput(true);
                    Log.d("osmmap", "send getSimBal request " + urls[0]);
                    c.connect();
                    int code = c.getResponseCode();

                    if (code == 200) {
                        is = c.getInputStream();

                        Log.d("osmmap", "got response on deldev");

                        Reader reader = null;
                        reader = new InputStreamReader(is, "UTF-8");

                        o1.a_2 jr = new o1.a_2(reader);

                        jr.g();

                        while (jr.z()) {
                            String name = jr.u0();
                            if (name.equals("code")) {
                                result = jr.t();
                                // code 1001 counts as success
                                if (result.equals("1001")) {
                                    result = "OK";
                                }
                            } else if (name.equals("message")) {
                                message = jr.t();
                            } else if (name.equals("balance")) {
                                balance = jr.t();
                            } else if (name.equals("balance_pak")) {
                                balancePak = jr.t();
                            } else if (name.equals("balance_ts")) {
                                balanceTs = jr.t();
                            } else {
                                jr.A();
                            }
                        }
                        jr.i();
                        jr.close();


                    } else {
                        result = String.valueOf(code);
                    }
                } else {
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    c.setReadTimeout(20000);
                    c.setConnectTimeout(25000);
                    c.setDoInput(true);

                    Log.d("osmmap", "send getSimBal request " + urls[0]);

                    c.connect();
                    int code = c.getResponseCode();

                    if (code == 200) {
                        is = c.getInputStream();

                        Log.d("osmmap", "got response on deldev");

                        Reader reader = null;
                        reader = new InputStreamReader(is, "UTF-8");

                        o1.a_2 jr = new o1.a_2(reader);

                        jr.g();

                        while (jr.z()) {
                            String name = jr.u0();
                            if (name.equals("code")) {
                                result = jr.t();
                                // code 1001 counts as success
                                if (result.equals("1001")) {
                                    result = "OK";
                                }
                            } else if (name.equals("message")) {
                                message = jr.t();
                            } else if (name.equals("balance")) {
                                balance = jr.t();
                            } else if (name.equals("balance_pak")) {
                                balancePak = jr.t();
                            } else if (name.equals("balance_ts")) {
                                balanceTs = jr.t();
                            } else {
                                jr.A();
                            }
                        }
                        jr.i();
                        jr.close();


                    } else {
                        result = String.valueOf(code);
                    }
                }

                return result;

            } catch (Exception e) {
                Log.d("osmmap", e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Could not close the stream
                        return "error.invalid url";
                    }
                }
            }
            return "error.invalid url";
        }

        protected void showBalance(String result) {
            if (progressDialog != null) progressDialog.dismiss();
            if (result.equals("OK")) {
                String selection = "sid=" + String.format("%d", deviceId);
                cursor = dbHelper.database.query("newdevstats", null, selection, null, null, null, null);
                if (cursor.moveToFirst()) {
                    TextView dsiSimBalTV = findViewById(R.id.newds_simbal);
                    TextView dsiSimBalTSTV = findViewById(R.id.nds_simbalts);

                    if (cursor.getInt(cursor.getColumnIndex("type")) == 13 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                        dsiSimBalTV = findViewById(R.id.dsi_content_bal);
                        dsiSimBalTSTV = findViewById(R.id.dsi_content_bal_pack);
                    } else if (cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                        switch (simSlot) {
                            case 1:
                                dsiSimBalTV = findViewById(R.id.dsi_content_gsm_sim1bal);
                                break;
                            case 2:
                                dsiSimBalTV = findViewById(R.id.dsi_content_gsm_sim2bal);
                                break;
                            default:
                                return;
                        }
                    }
                    if ((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 26)) {
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balancePak.equals("")) {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                dsiSimBalTV.setText(balancePak);

                            } else {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                dsiSimBalTV.setText(getString(R.string.nodata));
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balancePak.equals("")) {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                dsiSimBalTV.setText(balance);
                            } else {
                                dsiSimBalTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                dsiSimBalTV.setText(balance + "\n" + balancePak);
                            }
                        }
                    } else if ((cursor.getInt(cursor.getColumnIndex("type")) == 12) ||
                            (cursor.getInt(cursor.getColumnIndex("type")) == 18)) {
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balancePak.equals("")) {
                                dsiSimBalTV.setText(balancePak);
                            } else {
                                dsiSimBalTV.setText(getString(R.string.nodata));
                                dsiSimBalTSTV.setVisibility(View.GONE);
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balancePak.equals("")) {
                                dsiSimBalTV.setText(balance);
                            } else {
                                dsiSimBalTV.setText(balance + " / " + balancePak);
                            }
                        }
                        if (balanceTs.contains("01.01.1970") || balanceTs.contains(getString(R.string.nodata))) {
                            dsiSimBalTSTV.setVisibility(View.GONE);
                        } else {
                            dsiSimBalTSTV.setText(balanceTs);
                        }
                    } else {
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            dsiSimBalTV.setText(getString(R.string.nodata));
                            dsiSimBalTSTV.setVisibility(View.GONE);
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            dsiSimBalTV.setText(balance);
                        }
                        if (balanceTs.contains("01.01.1970") || balanceTs.contains(getString(R.string.nodata))) {
                            dsiSimBalTSTV.setVisibility(View.GONE);
                        } else {
                            dsiSimBalTSTV.setText(balanceTs);
                        }
                    }
                }
            } else {
                if (result.equals("2001")) {
                    Toast.makeText(appContext, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
                } else if (result.equals("1007")) {
                    Toast.makeText(appContext, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                } else if (result.equals("3119")) {
                    Toast.makeText(appContext, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
                } else if (result.equals("2002")) {
                    Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            }
            Log.d("osmmap", result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBalance((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBalance((String) result);
        }

    }


}
