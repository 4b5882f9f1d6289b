package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import ru.soltetix.DatabaseHandle;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import overlay.LocationOverlay;
import ru.soltetix.gps_iot.R;

/**
 * Suppresses the lint check on getColumnIndex, which returns -1 when a column is missing; the
 * "lat" and "lng" reads below rely on those columns existing.
 */
@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {

    public static Context appContext;
    public static String currentDeviceName = "", timeZoneOffset = "";
    public long lastUpdateTime;
    public String apiKey = "", password = "", serverUrl = "";
    static ProgressDialog progressDialog;
    Cursor cursor = null;
    int deviceId = -1;
    LocationOverlay locationOverlay = null;
    public String lastMessage = "";
    boolean isTablet = false, isRouteVisible = false, isMenuOpen = false;

    @Override
    public void deliver(Intent aData) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SharedPreferences sPref = appContext.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        String strResult = aData.getStringExtra("result");
        Log.d("osmmap", "dataservice result: " + strResult);
        isRouteVisible = aData.getBooleanExtra("updwarning_a", false);
        isMenuOpen = aData.getBooleanExtra("updwarning_b", false);
        // The warning shows at most once per install. The preference is written before the dialog
        // is built, so a later delivery cannot show it again even if this dialog is dismissed.
        if ((isRouteVisible || isMenuOpen) && !sPref.getBoolean("onetimeupgradewarning", false)) {
            ed.putBoolean("onetimeupgradewarning", true).apply();
            final String packageName = getPackageName();
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            if (isRouteVisible) {
                builder.setMessage(R.string.login_upd_warning_a);
            }
            // When both flags are set, this second setMessage replaces the text from the first
            // branch. Only the "b" warning gets a cancel button; the "a" warning offers OK alone.
            if (isMenuOpen) {
                builder.setMessage(R.string.login_upd_warning_b);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override

                public void onClick(DialogInterface dialog, int which) {
                    // Tries the store app's market scheme first and falls back to the web store
                    // page when no activity handles it. Either way the activity then finishes.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    finish();
                }
            });
            // Both flags are cleared so the rest of this delivery does not see them set.
            isRouteVisible = isMenuOpen = false;
            builder.show();
        }
        if (strResult.equals("ok")) {
            lastUpdateTime = aData.getLongExtra("notification_id", -1L);
            lastMessage = aData.getStringExtra("notification_new");
            // A notification needs non-empty text and a non-negative id; -1 is the default when
            // the extra is absent.
            if(!lastMessage.isEmpty() && lastUpdateTime>=0) {
                // The id is stored before the notification is shown, so a repeat delivery with the
                // same id shows nothing.
                if (lastUpdateTime != SessionHelper.getLastNotificationId()){
                    SessionHelper.setLastNotificationId(lastUpdateTime);
                    showLoginNotification(lastMessage, lastUpdateTime);
                }
            }
            try {
                if (!cursor.isClosed()) {

                    cursor.requery();
                    // An empty device table after requery means there is nothing to show, so the
                    // user goes to NewSolteTixActivity and this screen closes.
                    if (!cursor.moveToFirst()) {
                        Log.d("osmmap", "no record, goto main");
                        startActivity(new Intent(appContext, NewSolteTixActivity.class));
                        finish();
                        return;
                    }
                    // Only the tablet layout shows the device info panel next to the map.
                    if (isTablet) {
                        fillDeviceInfo(cursor);
                    }
                    panTo(cursor.getString(cursor.getColumnIndex("lat")), cursor.getString(cursor.getColumnIndex("lng")));

                }
            } catch (Exception e) {
                // Any failure while requerying or panning is only logged, so the map keeps its
                // current position.
                Log.d("osmmap", "try panto after db write with " + e.toString());
            }
        } else {
            if (strResult.equals("no_devices")) {
                // Stored stats are cleared only when the cursor still holds rows. The method
                // returns after the dialog, so none of the error branches below run.
                DatabaseHandle theDBHelper = new DatabaseHandle(appContext);
                if (cursor.getCount() > 0) {
                    theDBHelper.database.delete("newdevstats", null, null);
                }
                theDBHelper.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(getString(R.string.newmain_nodevices));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return;
            }
            // A "requery" result, or any result not named below, leaves the screen unchanged.
            if (!strResult.equals("requery")) {
                if (strResult.equals("error.invalid url")) {
                    Log.d("osmmap", getString(R.string.error_conn_error));
                } else {
                    if (strResult.equals("auth error")) {
                        Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                        // Logs the user out after an authentication failure; the toast explains
                        // why.
                        logout();
                    } else {
                        if (strResult.equals("monitoring error")) {
                            Toast.makeText(appContext, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the SIM balance for the current device. It does nothing but show a toast when there
     * is no connected network.
     */
    public void refreshSimBal(View view) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String urlString;
        if (networkInfo != null && networkInfo.isConnected()) {

            int simId = -1;
            if (view != null && view.getTag() != null) {
                try {
                    // A view tag that is not an Integer falls back to -1, as does a missing tag.
                    simId = (Integer) view.getTag();
                } catch (Exception castE) {
                    // tag is not a SIM number: query without it
                    simId = -1;
                }
            }

            urlString = serverUrl + "monitoring/sim_get_balance?";
            try {
                // Only the password is URL-encoded; the API key and ids go into the URL as they
                // are.
                urlString = urlString + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&server_device_id=" + String.valueOf(deviceId);
                // The "sim" parameter is sent only for positive ids, so 0 and -1 both query
                // without it.
                if (simId > 0) {
                    urlString += "&sim=" + String.valueOf(simId);
                }
            } catch (UnsupportedEncodingException e) {
                Log.d("osmmap", e.toString());
            }
            // The dialog is shown here and dismissed in deliver.
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.nt_wait));
                progressDialog.show();
            }
            BalanceTask requestTask = new BalanceTask(simId);
            requestTask.execute(new String[]{urlString});
        } else {
            Toast.makeText(OSMMapActivity.this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The view tag must be a String. Each group first matches a substring and then an exact tag,
     * so unknown tags show nothing. For example, "gsm_1o" is its own hint and is not "gsm_1".
     */
    public void showHint(View view) {
        String tagstr = (String) view.getTag();
        if (tagstr.contains("gsm")) {
            if (tagstr.equals("gsm_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_1o")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gsm_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
            }
        }
        if (tagstr.contains("gps")) {
            if (tagstr.equals("gps_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gps_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gps_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("gps_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
            }

        }
        if (tagstr.contains("power")) {
            if (tagstr.equals("power_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("power_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("power_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("power_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
            }

        }
        if (tagstr.contains("inout")) {
            if (tagstr.equals("inout_1")) {
                TextView tv = (TextView) findViewById(R.id.dsi_content_line1_pol);
                String polText = tv.getText().toString();
                // The polarity text is appended only when the line-1 polarity view holds non-blank
                // text.
                if (polText.trim().isEmpty()) {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, getString(R.string.dsi_hint_inout1) + " " + getString(R.string.nc_custom_micro_config_polarity_hint) + ": " + polText, Toast.LENGTH_LONG).show();
                }
            }
        }

        if (tagstr.contains("sens")) {
            if (tagstr.equals("sens_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("sens_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("sens_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
            }
        }

        if (tagstr.contains("timer")) {
            if (tagstr.equals("timer_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("timer_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
            } else if (tagstr.equals("timer_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
            }
        }

        if (tagstr.contains("loc")) {
            if (tagstr.equals("loc_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
            }

        }


    }


}
