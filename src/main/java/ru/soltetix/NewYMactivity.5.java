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
import com.yandex.mapkit.places.panorama.PanoramaService;
import database.DeviceDatabase;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import ru.soltetix.gps_iot.R;

/**
 * Map activity that handles DataUpdater results, requests SIM balances and shows status hints.
 * Dialogs and toasts use the static appContext rather than this instance.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity implements DataUpdater.ResultListener, PanoramaService.SearchListener {

    public static Context appContext;
    static ProgressDialog progressDialog;
    public static TextView dailyTitleView;
    private boolean internalFlag = false;

    public String apiKey = "";
    public String latText = "";
    public String baseUrl = "";

    Cursor cursor = null;
    long deviceSid = 0;

    public String newNotification = "";

    public long lastRefreshMillis;

    boolean refreshMapOnResult = false; // bind the device cursor on an "ok" result only when set
    boolean followMode = false;
    boolean mapReady = false;
    boolean cameraLocked = false;

    @Override
    public void deliver(Intent result) {

        // The progress dialog is dismissed before any branch runs, so every result, including an
        // unknown one, ends the wait.
        if (progressDialog != null) progressDialog.dismiss();
        SharedPreferences appPrefs = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = appPrefs.edit();

        String resultDesc = result.getStringExtra("result");
        Log.d("mapact", "dataservice result: " + resultDesc);
        followMode = result.getBooleanExtra("updwarning_a", false);
        mapReady = result.getBooleanExtra("updwarning_b", false);

        // When both flags are set, message b replaces message a because it is set second, and only
        // case b offers a Cancel button.
        if (followMode || mapReady) {
            // the upgrade prompt is shown only once
            if (!appPrefs.getBoolean("onetimeupgradewarning", false)) {
                // The flag is saved before the dialog is shown, so the prompt is not repeated even
                // if it is never answered.
                edit.putBoolean("onetimeupgradewarning", true).apply();
                final String packName = getPackageName();
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(false);
                builder.setTitle(R.string.login_upd_warning_title);
                if (followMode) builder.setMessage(R.string.login_upd_warning_a);
                if (mapReady) {
                    builder.setMessage(R.string.login_upd_warning_b);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The market: scheme opens the store app. When no activity handles it,
                            // the web store page is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName)));
                        }
                        catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                        }
                        // The activity closes after either store page has been launched.
                        finish();
                    }
                });
                // Both flags are cleared here, so later code in this call sees them as false once
                // the prompt has been shown.
                followMode = false;
                mapReady = false;
                builder.show();
            }
        }

        if (resultDesc.equals("ok")) {
            // A missing id yields -1, which fails the non-negative check below, so no dialog is
            // shown.
            lastRefreshMillis = result.getLongExtra("notification_id", -1L);
            newNotification = result.getStringExtra("notification_new");
            // A note is shown only when its text is non-empty, its id is non-negative and the id
            // differs from the last one stored. The id is stored first, so the same note is not
            // shown twice.
            if (!newNotification.isEmpty() && lastRefreshMillis >= 0L && lastRefreshMillis != SessionHelper.getLastNotificationId()) {
                SessionHelper.setLastNotificationId(lastRefreshMillis);
                showNoteDialog(newNotification, lastRefreshMillis);
            }
            try {
                // The cursor is requeried only while it is open. An empty result means the device
                // row is gone, so the user is sent back to the main activity.
                if (!cursor.isClosed()) {
                    cursor.requery();
                    if (cursor != null && cursor.moveToFirst()) {
                        if (refreshMapOnResult) bindDeviceCursor(cursor);
                        panToCoordinates(cursor.getString(cursor.getColumnIndex("lat")), cursor.getString(cursor.getColumnIndex("lng")));
                    } else {
                        Log.d("mapact", "no record, goto main");
                        startActivity(new Intent(appContext, NewSolteTixActivity.class));
                        finish();
                    }
                }
            } catch (Exception e) {
                // Any failure while requerying or panning is reported as a status message and is
                // not rethrown.
                onStatusMessage("try panto after db write with " + e.toString());
            }
        } else if(resultDesc.equals("no_devices")) {
            DeviceDatabase deviceDb = new DeviceDatabase(appContext);
            // Stored device stats are deleted only when the current cursor still has rows.
            if (cursor.getCount() > 0)
                deviceDb.database.delete("newdevstats", null, null);
            deviceDb.close();
            AlertDialog.Builder chooser = new AlertDialog.Builder(appContext);
            chooser.setMessage(getString(R.string.newmain_nodevices));
            chooser.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            chooser.show();
        } else if(resultDesc.equals("requery")) {
            // a requery result needs no action here
        } else if(resultDesc.equals("error.invalid url")) {
            Log.d("mapact", getString(R.string.error_conn_error));
        } else if(resultDesc.equals("auth error")) {
            Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            // An authentication failure ends the session after the toast is shown.
            logout();
        } else if(resultDesc.equals("monitoring error")) {
            Toast.makeText(appContext, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Requests a SIM balance for the current device. The view tag, when it is an Integer, selects
     * the SIM.
     */
    public void refreshSimBal(View view) {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // When offline, only a toast is shown and no request is made.
        if (networkInfo != null && networkInfo.isConnected()) {
            int simId = -1;
            if (view!= null && view.getTag() != null) {
                // A tag that is not an Integer falls back to -1, the same value as having no tag.
                try { simId = (Integer) view.getTag(); } catch (Exception e) { simId = -1; }
            } String urlString = baseUrl + "monitoring/sim_get_balance?";
            try {
                // Only the password is URL-encoded. The API key and device id are appended as they
                // are.
                urlString = urlString + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(latText, "UTF-8") + "&server_device_id=" + String.valueOf(deviceSid);
                // The sim parameter is added only for positive ids, so -1 and 0 ask for the
                // default balance.
                if (simId > 0) urlString = urlString + "&sim=" + String.valueOf(simId);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so this branch is not reached in practice.
                Log.d("mapact", e.toString());
            }
            // The wait message is shown only if a progress dialog already exists.
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.nt_wait));
                progressDialog.show();
            }
            new BalanceTask(simId).execute(urlString);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    public void showHint(View v) {
        String resTag = (String) v.getTag();
        // The groups are tested independently with contains. Within a group only exact tags show a
        // toast, so an unknown tag such as "gsm_5" shows nothing.
        if (resTag.contains("gsm")) {
            if (resTag.equals("gsm_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_1o")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gsm_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("gps")) {
            if (resTag.equals("gps_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gps_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gps_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("gps_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("power")) {
            if (resTag.equals("power_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("power_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("power_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("power_4")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("inout")) {
            if (resTag.equals("inout_1")) {
                String content = ((TextView) this.findViewById(R.id.dsi_content_line1_pol)).getText().toString();
                // The polarity text is appended only when its line is not blank.
                if (content.trim().isEmpty()) Toast.makeText(appContext, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                else Toast.makeText(appContext, getString(R.string.dsi_hint_inout1) + " " + getString(R.string.nc_custom_micro_config_polarity_hint) + ": " + content, Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("sens")) {
            if (resTag.equals("sens_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("sens_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("sens_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("timer")) {
            if (resTag.equals("timer_1")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("timer_2")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
            } else if (resTag.equals("timer_3")) {
                Toast.makeText(appContext, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
            }
        } if (resTag.contains("loc")) {
            if (resTag.equals("loc_1")) Toast.makeText(appContext, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
        }

    }

}
