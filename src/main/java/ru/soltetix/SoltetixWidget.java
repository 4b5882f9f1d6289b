/*
 * Runs a home-screen widget that shows one tracked device's current state and today's trip totals,
 * fetched from a remote monitoring server. onEnabled schedules a repeating alarm that broadcasts
 * the "updateAll" action back to this provider, and onReceive then refreshes every placed widget
 * through updateWidget. updateWidget reads each widget's bound device id and the shared host,
 * credentials and time zone from shared preferences, and sendStatusRequest builds a query for
 * today's range and hands it to WidgetUpdateTask. That task shows a loading view, calls
 * fetchDeviceState on a worker thread to parse the JSON reply into a DeviceSettings, and
 * bindWidget fills the layout and click targets from it. onDeleted removes per-widget preference
 * keys and onDisabled cancels the alarm.
 */
package ru.soltetix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.tracker.DeviceSettings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import ru.soltetix.gps_iot.R;

/**
 * The provider holds no fields, so all state between broadcasts lives in the preferences file, the
 * alarm and the widget host.
 */
public class SoltetixWidget extends AppWidgetProvider {

    /**
     * Called for newly placed widgets and for the ACTION_APPWIDGET_UPDATE broadcast that
     * bindWidget attaches to the name and icon; each id starts its own request, so n widgets give
     * n network calls.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
       for (int i: appWidgetIds) {
          updateWidget(context,appWidgetManager,i);
       }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context,appWidgetIds);
        // An empty array skips opening an editor; otherwise each deleted widget's "widget<id>"
        // binding is removed, and commit writes synchronously before returning.
        if(appWidgetIds.length!=0) {
            SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedpreferences.edit();
            for (int appWidgetId : appWidgetIds) {
                prefEditor.remove("widget" + String.valueOf(appWidgetId));
            }
            prefEditor.commit();
        }
    }
    /**
     * Runs when the last instance of this widget is removed; the intent must match the one built
     * in onEnabled (same class, action and request code 0) so that cancel finds the repeating
     * alarm.
     */
    @Override
    public void onDisabled(Context context) {
        Intent intent = new Intent(context, SoltetixWidget.class);
        intent.setAction("updateAll");


        PendingIntent pendingIntent = null;

        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set
        // there; older versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        AlarmManager alarmMgr= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmMgr.cancel(pendingIntent);
        super.onDisabled(context);
    }

    /**
     * Runs when the first instance is placed; the alarm set here drives every periodic refresh
     * until onDisabled cancels it.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Period in milliseconds; the default 1800000 is 30 minutes, and a value saved under
        // "widget_period" replaces it.
        int widget_period = sharedpreferences.getInt("widget_period",1800000);

        Intent intent = new Intent(context, SoltetixWidget.class);
        intent.setAction("updateAll");


        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        AlarmManager alarmMgr= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires by wall-clock time even while the device sleeps; the first broadcast
        // comes one second after enabling, then one every widget_period ms.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()+1000, widget_period,
                pendingIntent);
    }
    /**
     * Handles both the framework broadcasts, which the base class dispatches to onUpdate,
     * onDeleted, onEnabled and onDisabled, and the custom "updateAll" action sent by the alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A partial wake lock keeps the CPU running while the broadcast is handled; it is released
        // at the end of this method, once the loop has started the update tasks.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "soltetix:soltetix_widget");
        wl.acquire();
        super.onReceive(context, intent);
        Log.d("soltetix_widget","receive");
        // The alarm's intent carries the action "updateAll"; only then are all ids of this
        // provider looked up and refreshed.
        if(intent.getAction().equalsIgnoreCase("updateAll")){
            Log.d("soltetix_widget","updateAll");
            ComponentName thisWidget = new ComponentName(context, getClass());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Returns the ids of every placed instance of this provider, empty when none are
            // placed, in which case nothing is refreshed.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int i: appWidgetIds) {
                updateWidget(context, appWidgetManager, i);
            }
        }
        wl.release();
    }
    /**
     * Builds the state request for one widget and starts it asynchronously. It does nothing when
     * the widget has no bound device (empty id), and only logs when there is no connected active
     * network, so the widget keeps whatever it last showed.
     */
    public  static void sendStatusRequest(Context con, AppWidgetManager appWidgetManager,
                                          int wid, String serverDeviceId,
                                          String rhost,
                                          String apiKey,
                                          String rpassword,
                                          String tz_offset
    ){
        if(!serverDeviceId.equals("")) {
            ConnectivityManager cm =
                    (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Null when there is no default network, which the check below treats the same as a
            // disconnected one.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork == null ||
                    !activeNetwork.isConnected()) {
                Log.d("soltetix widget", con.getString(R.string.error_network_offline));
                return;
            }

            String dat_from = "";
            String dat_to = "";
            // Turns an offset such as "+03:00" into "+0300" by dropping the colon at index 3; the
            // string must be at least six characters in that form or substring throws.
            String tmp_tz_offset = tz_offset.substring(0, 3) + tz_offset.substring(4, 6);

            // "GMT+0300" is a custom zone id, so the date printed below is today's date at the
            // user's offset rather than in the device's own zone.
            TimeZone tmp_tz = TimeZone.getTimeZone("GMT" + tmp_tz_offset);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'"); //2007-10-01T11:19:06+03:00
            sdf.setTimeZone(tmp_tz);
            // The formatter prints only the date; fixed times and the original offset are
            // appended, giving a range like "<date>T00:00:00+03:00" to "<date>T23:59:59+03:00" for
            // the whole of today.
            dat_from = sdf.format(new Date()) + "00:00:00" + tz_offset;
            dat_to = sdf.format(new Date()) + "23:59:59" + tz_offset;

            String url = rhost + "monitoring/state?";

            try {
                // All parameters travel in the query string; the password and both dates are
                // URL-encoded because they can hold characters such as '+' and ':', while the api
                // key and device id are appended as they are. If encoding fails, url stays the
                // bare endpoint ending in "?".
                url = url + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(rpassword, "UTF-8") + "&server_device_id=" + serverDeviceId + "&date_from=" + URLEncoder.encode(dat_from, "UTF-8") + "&date_to=" + URLEncoder.encode(dat_to, "UTF-8")+"&address=1";
            } catch (UnsupportedEncodingException e1) {
                Log.d("soltetix widget", e1.toString());
            }
            // the request itself carries the api key and password, so only the endpoint is logged
            Log.d("soltetix widget", "devstatrequest:" + rhost + "monitoring/state");


            // The task runs onPreExecute at once on this thread, so the widget switches to its
            // loading view before the request is sent.
            new WidgetUpdateTask(con,appWidgetManager,wid).execute(url);
        }
    }


    /**
     * Gathers what the request needs from the preferences file: the device id is stored per widget
     * under "widget" plus the widget id, while api key, password, host and zone are shared by all
     * widgets.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                         int wid
    ){
        String serverDeviceId="";
        String rhost = "";
        String apiKey = "";
        String rpassword = "";
        String tz_offset = "";

        SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The empty default marks an unbound widget, which sendStatusRequest then ignores.
        serverDeviceId = sharedpreferences.getString("widget"+String.valueOf(wid), "");
        apiKey = sharedpreferences.getString("api_key", "");
        rpassword = sharedpreferences.getString("user_pwd", "");
        // The host defaults to a string resource when none is saved, and the user zone defaults to
        // "+03:00".
        rhost = sharedpreferences.getString("server", context.getString(R.string.newhost));
        tz_offset = sharedpreferences.getString("user_tz","+03:00");
        // Any "/v1/" segment of the stored host becomes "/v1.3/", so the state request goes to
        // that API version whichever one is stored.
        rhost=rhost.replace("/v1/","/v1.3/");
        Log.d("soltetix_widget","update");

        sendStatusRequest(context,appWidgetManager,wid,serverDeviceId,rhost,apiKey,rpassword,tz_offset);
    }


    /**
     * Posts to the given URL and stream-parses the JSON reply into a new DeviceSettings. It
     * returns null for a non-200 status, for codes "2001" and "3001", when "devices" is not an
     * object, and on any exception while connecting or parsing; an IOException can still leave
     * through the close in finally.
     */
    private static DeviceSettings fetchDeviceState(Context con, String link) throws IOException {
        java.io.InputStream is = null;
        try {
            java.net.URLEncoder.encode(link, "UTF-8");
            java.net.URL u = new java.net.URL(link);

            HttpURLConnection conn;
            // The HTTPS branch is taken when "https" appears anywhere in the URL text; both
            // branches use POST with no body, since every parameter is already in the query.
            if(u.toString().contains("https")) {
                conn = (HttpsURLConnection)u.openConnection();
                ((HttpsURLConnection)conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection)u.openConnection();
                ((HttpURLConnection)conn).setRequestMethod("POST");
            }
            // Timeouts are in milliseconds: 25 s to establish the connection, 20 s for each read.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            Log.d("soltetix widget","send stats request");
            conn.connect();

            int responseCode=conn.getResponseCode();

            // Only status 200 is parsed; any other status returns null and the widget stays in its
            // loading view.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                String result = "";
                try {
                    Log.d("soltetix widget","got response on stats");
                    // The reader decodes UTF-8 and walks the top-level object token by token, so
                    // the reply is never held as one string.
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    reader.beginObject();
                    // One DeviceSettings collects both the daily totals and the device state;
                    // fields absent from the reply keep whatever its constructor set.
                    DeviceSettings ds =new DeviceSettings(con);

                    // Top-level keys not handled below are skipped whole, nested values included.
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // "result" is remembered because the "devices" branch parses only when
                        // result equals "OK" at that moment, so "result" or code "1003" must come
                        // before "devices" in the reply; otherwise "devices" falls to the final
                        // skip.
                        if (name.equals("result")) {
                            result = reader.nextString();
                        } else if (name.equals("code")) {
                            // nextString also accepts a numeric JSON code; "2001" and "3001" end
                            // the parse with null, and "1003" counts as success even without a
                            // "result" of "OK".
                            String code = reader.nextString();
                            if (code.equals("2001")) {
                                return null;
                            } else if (code.equals("3001")) {
                                return null;
                            } else if (code.equals("1003")) {
                                result = "OK";
                            }
                        } else if (name.equals("daily_stat")) {
                            // Today's totals are stored as strings; keys inside daily_stat other
                            // than the six read here are skipped.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (name.equals("mileage")) {
                                        ds.mileage = reader.nextString();
                                    } else if (name.equals("avgSpeed")) {
                                        ds.avgSpeed = reader.nextString();
                                    } else if (name.equals("maxSpeed")) {
                                        ds.maxSpeed = reader.nextString();
                                    } else if (name.equals("moveDuration")) {
                                        ds.moveDuration = reader.nextString();
                                    } else if (name.equals("fuel")) {
                                        ds.fuel = reader.nextString();
                                    } else if (name.equals("stopDuration")) {
                                        ds.stopDuration =  reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();

                            }
                        } else if (name.equals("devices") && result.equals("OK")) {
                            // "devices" is an object whose values are device objects, and
                            // non-object values are skipped; every device writes into the same ds,
                            // so with several devices later ones overwrite earlier fields.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            // Ids, type, owner and counts are read with nextInt
                                            // and the registration time with nextLong; a value
                                            // that cannot be read as that type throws, and the
                                            // whole parse returns null.
                                            name = reader.nextName();
                                            if (name.equals("device_id"))
                                                ds.deviceId = reader.nextInt();
                                            else if (name.equals("device_member_id"))
                                                ds.deviceMemberId = reader.nextInt();
                                            else if (name.equals("device_registered"))
                                                ds.deviceRegistered = reader.nextLong();
                                            else if (name.equals("device_imei"))
                                                ds.deviceImei = reader.nextString();
                                            else if (name.equals("device_descr"))
                                                ds.deviceDescr = reader.nextString();
                                            else if (name.equals("device_type"))
                                                ds.deviceType = reader.nextInt();
                                            else if (name.equals("device_phone"))
                                                ds.devicePhone = reader.nextString();
                                            else if (name.equals("device_owner")) {
                                                ds.deviceOwner = reader.nextInt();
                                            } else if (name.equals("delegate_count")) {
                                                ds.delegateCount = reader.nextInt();
                                            } else if (name.equals("device_delegate_limited")) {
                                                ds.deviceDelegateLimited = reader.nextInt();
                                            } else if (name.equals("device_limit_edit")) {
                                                ds.deviceLimitEdit = reader.nextString();
                                            } else if (name.equals("server_device_id")) {
                                                ds.serverDeviceId = reader.nextInt();
                                            } else if (name.equals("state")) {
                                                // reads the state object; any further values of this device are skipped
                                                while (reader.hasNext()) {
                                                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                        // State keys map one-to-one onto ds fields; all are
                                                        // read as strings except V_STATE, an int, and TS_TZ,
                                                        // a long.
                                                        reader.beginObject();
                                                        while (reader.hasNext()) {
                                                            // a state value that cannot be read is skipped
                                                            try {
                                                                name = reader.nextName();
                                                                if (name.equals("LBS_RADIUS")) {
                                                                    ds.lbsRadius = reader.nextString();
                                                                } else if (name.equals("LAT")) {
                                                                    ds.lat = reader.nextString();
                                                                } else if (name.equals("LNG")) {
                                                                    ds.lng = reader.nextString();
                                                                } else if (name.equals("LBS_GPS")) {
                                                                    ds.lbsGps = reader.nextString();
                                                                } else if (name.equals("GSM")) {
                                                                    ds.gsm = reader.nextString();
                                                                } else if (name.equals("ON")) {
                                                                    ds.on = reader.nextString();
                                                                } else if (name.equals("OFF_30DAYS")) {
                                                                    ds.off30Days = reader.nextString();
                                                                } else if (name.equals("ON_TEXT")) {
                                                                    ds.onText = reader.nextString();
                                                                } else if (name.equals("IGN")) {
                                                                    ds.ignition = reader.nextString();
                                                                } else if (name.equals("SAT")) {
                                                                    ds.satellites = reader.nextString();
                                                                } else if (name.equals("TMP")) {
                                                                    ds.temperature = reader.nextString();
                                                                } else if (name.equals("V")) {
                                                                    ds.speed = reader.nextString();
                                                                } else if (name.equals("V_STATE")) {
                                                                    // V_STATE later selects the moving or parked display
                                                                    // in bindWidget, where values above 1 count as
                                                                    // moving.
                                                                    ds.speedState = reader.nextInt();
                                                                } else if (name.equals("EPWR")) {
                                                                    ds.externalPower = reader.nextString();
                                                                } else if (name.equals("IPWR")) {
                                                                    ds.internalPower = reader.nextString();
                                                                } else if (name.equals("BAT_MAH")) {
                                                                    ds.batteryMah = reader.nextString();
                                                                } else if (name.equals("TS")) {
                                                                    ds.timestamp = reader.nextString();
                                                                } else if (name.equals("TSCRD")) {
                                                                    ds.coordTimestamp = reader.nextString();
                                                                } else if (name.equals("TS_TZ")) {
                                                                    ds.timestampTz = reader.nextLong();
                                                                } else if (name.equals("PANIC")) {
                                                                    ds.panic = reader.nextString();
                                                                } else if (name.equals("ALARM")) {
                                                                    ds.alarm = reader.nextString();
                                                                } else if (name.equals("TEXTINFO")) {
                                                                    ds.textInfo = reader.nextString();
                                                                } else if (name.equals("TEXTINFOPAK")) {
                                                                    ds.textInfoPak = reader.nextString();
                                                                } else if (name.equals("TEXTINFOTS")) {
                                                                    ds.textInfoTs = reader.nextString();
                                                                } else if (name.equals("ALWAYS_ON_TEXT")) {
                                                                    ds.alwaysOnText = reader.nextString();
                                                                } else if (name.equals("ALWAYS_ON")) {
                                                                    ds.alwaysOn = reader.nextString();
                                                                } else if (name.equals("ENGLISH_MODE")) {
                                                                    ds.englishMode = reader.nextString();
                                                                } else if (name.equals("TIMEOFF")) {
                                                                    ds.timeOff = reader.nextString();
                                                                } else if (name.equals("AGPS_ENABLED")) {
                                                                    ds.agpsEnabled = reader.nextString();
                                                                } else if (name.equals("BLACKBOXENABLED")) {
                                                                    ds.blackBoxEnabled = reader.nextString();
                                                                } else if (name.equals("SMSWAITTIMEGSMREGISTRATION")) {
                                                                    ds.smsWaitTimeGsmRegistration = reader.nextString();
                                                                } else if (name.equals("SMSWAITTIMEBEFORESLEEP")) {
                                                                    ds.smsWaitTimeBeforeSleep = reader.nextString();
                                                                } else if (name.equals("AUDIOCHECKMAXTIME")) {
                                                                    ds.audioCheckMaxTime = reader.nextString();
                                                                } else if (name.equals("SATELLITESEARCHMAXTIME")) {
                                                                    ds.satelliteSearchMaxTime = reader.nextString();
                                                                } else if (name.equals("SMSMODE")) {
                                                                    ds.smsMode = reader.nextString();
                                                                } else if (name.equals("BATTERYNOTIFY")) {
                                                                    ds.batteryNotify = reader.nextString();
                                                                } else if (name.equals("HIJACKNOTIFY")) {
                                                                    ds.hijackNotify = reader.nextString();
                                                                } else if (name.equals("EXTERNALPOWERWORKINGMODE")) {
                                                                    ds.externalPowerWorkingMode = reader.nextString();
                                                                } else if (name.equals("EXTERNALINPUTWORKINGMODE")) {
                                                                    ds.externalInputWorkingMode = reader.nextString();
                                                                } else if (name.equals("BUTTONWORKINGMODE")) {
                                                                    ds.buttonWorkingMode = reader.nextString();
                                                                } else if (name.equals("ACCWORKINGMODE")) {
                                                                    ds.accWorkingMode = reader.nextString();
                                                                } else if (name.equals("ACCNOTIFYMODE")) {
                                                                    ds.accNotifyMode = reader.nextString();
                                                                } else if (name.equals("ACCSENSIVITY")) {
                                                                    ds.accSensitivity = reader.nextString();
                                                                } else if (name.equals("ACCIDLETIME")) {
                                                                    ds.accIdleTime = reader.nextString();
                                                                } else if (name.equals("ALARMDATE_11")) {
                                                                    ds.alarmDate11 = reader.nextString();
                                                                } else if (name.equals("ALARMDATE_12")) {
                                                                    ds.alarmDate12 = reader.nextString();
                                                                } else if (name.equals("INTERVAL_1")) {
                                                                    ds.interval1 = reader.nextString();
                                                                } else if (name.equals("WORKINGMODE_1")) {
                                                                    ds.workingMode1 = reader.nextString();
                                                                } else if (name.equals("WORKINGDESC_1")) {
                                                                    ds.workingDesc1 = reader.nextString();
                                                                } else if (name.equals("ALARMDATE_21")) {
                                                                    ds.alarmDate21 = reader.nextString();
                                                                } else if (name.equals("ALARMDATE_22")) {
                                                                    ds.alarmDate22 = reader.nextString();
                                                                } else if (name.equals("INTERVAL_2")) {
                                                                    ds.interval2 = reader.nextString();
                                                                } else if (name.equals("WORKINGMODE_2")) {
                                                                    ds.workingMode2 = reader.nextString();
                                                                } else if (name.equals("WORKINGDESC_2")) {
                                                                    ds.workingDesc2 = reader.nextString();
                                                                } else if (name.equals("ADDRESS")) {
                                                                    // ADDRESS can appear because the request asks for it
                                                                    // with "address=1".
                                                                    ds.address = reader.nextString();
                                                                } else {
                                                                    reader.skipValue();
                                                                }
                                                            } catch (Exception e) {
                                                                reader.skipValue();
                                                            }
                                                        }
                                                        reader.endObject();
                                                    } else
                                                        reader.skipValue();
                                                }
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                    } else
                                        reader.skipValue();
                                }
                                reader.endObject();
                            } else {
                                // A "devices" value that is not an object ends the parse with
                                // null, closing the reader first.
                                reader.close();
                                Log.d("soltetix widget","got stats list - no devices");

                                return null;
                            }

                        } else
                            reader.skipValue();
                    }
                    // Reaching the end of the top-level object returns ds even if "devices" never
                    // appeared, in which case only the daily totals and constructor defaults are
                    // set.
                    reader.endObject();
                    reader.close();

                    Log.d("soltetix widget","got stats list");

                    return ds;

                }  catch (Exception e) {
                    // Any parse failure, including a type mismatch in a device field, is logged
                    // and turns into null.
                    Log.d("soltetix widget", e.toString());
                    return null;
                }

            } else {
                return null;
            }
        } catch (Exception e) {
            // Connection errors are logged here and end in the null returned after the finally
            // block.
            Log.d("soltetix widget", e.toString());
        } finally {

            // The finally block also runs after the returns inside the try; the stream is null on
            // every path that did not get a 200.
            if (is != null)
                is.close();
        }
        return null;

    }


    /**
     * Carries one widget's refresh through AsyncTask: onPreExecute and onPostExecute run on the
     * main thread and doInBackground on a worker. The context, manager and widget id are fixed at
     * construction and used for every view update of this refresh.
     */
    public static class WidgetUpdateTask extends AsyncTask<String, Void, DeviceSettings> {

        Context context;
        AppWidgetManager appWidgetManager;
        int widgetId;

        public WidgetUpdateTask(Context con, AppWidgetManager appWidgetManager,
                                int wid){
            context = con;
            this.appWidgetManager = appWidgetManager;
            widgetId = wid;
        }

        /**
         * Only the first URL is used; an IOException from fetchDeviceState becomes null like every
         * other failure.
         */
        @Override
        protected DeviceSettings doInBackground(String... strings) {
            try {
                return fetchDeviceState(context, strings[0]);
            }catch (IOException e){
                return null;
            }
        }

        /**
         * Passes the parsed result, or null, to bindWidget on the main thread.
         */
        @Override
        protected void onPostExecute(DeviceSettings ds) {

             bindWidget(ds);

        }



        /**
         * Loading view: hides the name and bottom areas with INVISIBLE so their space stays,
         * removes both mode rows, and shows the update row with its hint. A null result leaves the
         * widget in this state until the next refresh.
         */
        protected void onPreExecute() {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            updateViews.setViewVisibility(R.id.w_name_lay, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.w_on_lay, View.GONE);
            updateViews.setViewVisibility(R.id.w_off_lay, View.GONE);
            updateViews.setViewVisibility(R.id.w_niz_lay, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.w_upd_lay, View.VISIBLE);
            updateViews.setTextViewText(R.id.w_upd_text, context.getString(R.string.widget_upd_hint));
            appWidgetManager.updateAppWidget(widgetId, updateViews);
        }


        /**
         * Builds a fresh RemoteViews from the layout and pushes it to this widget; a null ds
         * changes nothing.
         */
        protected void bindWidget(DeviceSettings ds){
            if(ds!=null) {
                String alon = ds.on;
                String hiber = ds.off30Days;
                String name_text = ds.deviceDescr;
                int type = ds.deviceType;
                String speed_text = ds.speed;
                String movetime_text = ds.moveDuration;
                String place_text = context.getString(R.string.nodata);
                // The address is trimmed and one trailing comma removed, e.g. "abc," becomes
                // "abc"; a missing or empty address shows the no-data string.
                if (ds.address != null && !ds.address.isEmpty()) {

                    place_text = ds.address.trim();
                    if (place_text.endsWith(","))
                        place_text = place_text.substring(0, place_text.length() - 1);
                }
                // Units come from string resources; the same temperature text fills two views.
                String temp_text = ds.temperature + " " + context.getString(R.string.cels);
                String path_text = ds.mileage + " " + context.getString(R.string.km);
                String gsm_text = ds.gsm;
                String sat_text = ds.satellites;
                String maxspeed_text=ds.maxSpeed+" "+context.getString(R.string.kmph);
                String power_text="";
                // Internal power "0" shows the absent string; otherwise volts, plus battery
                // capacity when batteryMah is not "0", e.g. "4.1" and "1500" give "4.1 <volt> /
                // 1500 <mah>" with the resource units. An empty or missing value leaves the text
                // empty.
                if (ds.internalPower != null && !ds.internalPower.isEmpty()) {
                    if (ds.internalPower.equals("0")) {
                        power_text = context.getString(R.string.absent);
                    } else {
                        if(!ds.batteryMah.equals("0"))
                            power_text = ds.internalPower + " " + context.getString(R.string.volt) + " / " + ds.batteryMah + " " + context.getString(R.string.mah);
                        else
                            power_text = ds.internalPower + " " + context.getString(R.string.volt);
                    }
                }
                // The TIMEOFF value fills the on-text view.
                String alive_text = ds.timeOff;

                // This RemoteViews replaces the loading one, so the update row is hidden and the
                // name and bottom areas shown again here.
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                updateViews.setViewVisibility(R.id.w_upd_lay, View.GONE);
                updateViews.setViewVisibility(R.id.w_name_lay, View.VISIBLE);
                updateViews.setViewVisibility(R.id.w_niz_lay, View.VISIBLE);


                updateViews.setTextViewText(R.id.w_name, name_text);
                updateViews.setTextViewText(R.id.w_ontext, alive_text);

                try {
                    // Speed is cut before the first comma, e.g. "12,5" shows "12"; no comma, or a
                    // comma at index 0, keeps the whole string, and a null speed throws into the
                    // catch, which sets it unchanged.
                    updateViews.setTextViewText(R.id.w_speed, speed_text.substring(0, speed_text.indexOf(",") > 0 ? speed_text.indexOf(",") : speed_text.length()));
                } catch (Exception e) {
                    updateViews.setTextViewText(R.id.w_speed, speed_text);
                }
                updateViews.setTextViewText(R.id.w_place, place_text);
                updateViews.setTextViewText(R.id.w_temp, temp_text);
                updateViews.setTextViewText(R.id.w_temp2, temp_text);
                updateViews.setTextViewText(R.id.w_path, path_text);


                updateViews.setTextViewText(R.id.w_power, power_text);
                updateViews.setTextViewText(R.id.w_gsm, gsm_text);
                updateViews.setTextViewText(R.id.w_sat, sat_text);
                updateViews.setTextViewText(R.id.w_maxspeed, maxspeed_text);


                try {
                    // The move duration is treated as seconds: 5430 gives 1 hour and 30 minutes
                    // (5430 / 3600 = 1, 5430 % 3600 = 1830, 1830 / 60 = 30); zero or less shows
                    // "0" hours.
                    Long movetime = Long.parseLong(movetime_text);
                    if (movetime > 0) {
                        updateViews.setTextViewText(R.id.w_roadtime,String.valueOf(movetime / 3600) + " " + context.getString(R.string.hours) +
                                        " "+String.valueOf((movetime % 3600) / 60) + " " + context.getString(R.string.mins )

                        );

                    } else {
                        // Reached for zero or negative durations; a missing or non-numeric value
                        // instead makes parseLong throw and shows the no-data string.
                        updateViews.setTextViewText(R.id.w_roadtime, "0 " + context.getString(R.string.hours));
                    }
                } catch (NumberFormatException e) {
                    Log.d("soltetix_widget","movetime is null for device name:"+name_text);
                    updateViews.setTextViewText(R.id.w_roadtime, context.getString(R.string.nodata));

                }
                // V_STATE above 1 shows the speed icon and value; 1 or less shows the parked icon
                // instead.
                if (ds.speedState > 1) {

                    updateViews.setViewVisibility(R.id.w_park, View.GONE);
                    updateViews.setViewVisibility(R.id.w_speed_icon, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.w_speed, View.VISIBLE);

                } else {
                    updateViews.setViewVisibility(R.id.w_park, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.w_speed_icon, View.GONE);
                    updateViews.setViewVisibility(R.id.w_speed, View.GONE);
                }
                // Each listed device type picks its model icon; any other type leaves the icon the
                // layout defines.
                switch (type) {
                    case 1:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_1);
                        break;
                    case 2:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_2);
                        break;
                    case 9:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_9);
                        break;
                    case 11:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_11);
                        break;
                    case 14:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_14);
                        break;
                    case 17:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_17);
                        break;
                    case 18:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_18);
                        break;
                    case 19:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_19);
                        break;
                    case 20:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_20);
                        break;
                    case 21:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_21);
                        break;
                    case 23:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_23);
                        break;
                    case 24:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_24);
                        break;
                    case 25:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_25);
                        break;
                    case 26:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_26);
                        break;
                    case 10:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_10);
                        break;
                    case 12:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_12);
                        break;
                    case 13:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_13);
                        break;
                    case 15:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_15);
                        break;
                    case 16:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_16);
                        break;
                    case 22:
                        updateViews.setImageViewResource(R.id.w_type, R.drawable.ic_model_22);
                        break;

                }
                // State dot: ON "1" is green; ON "0" is red when OFF_30DAYS is "1" and yellow
                // otherwise; any other value is white, as is a null that throws into the catch.
                try {
                    if (alon.equals("1")) {
                        updateViews.setImageViewResource(R.id.w_state, R.drawable.widget_green32);
                    } else if (alon.equals("0")) {
                        if (hiber.equals("1"))
                            updateViews.setImageViewResource(R.id.w_state, R.drawable.widget_red32);
                        else
                            updateViews.setImageViewResource(R.id.w_state, R.drawable.widget_yellow32);
                    } else
                        updateViews.setImageViewResource(R.id.w_state, R.drawable.widget_white32);
                } catch (Exception e) {
                    updateViews.setImageViewResource(R.id.w_state, R.drawable.widget_white32);
                }
                // ALWAYS_ON "1" shows the on row and any other value the off row, so only one of
                // the two is made visible.
                if (ds.alwaysOn.equals("1"))
                    updateViews.setViewVisibility(R.id.w_on_lay, View.VISIBLE);
                else
                    updateViews.setViewVisibility(R.id.w_off_lay, View.VISIBLE);

                SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // The saved map source decides below which map screen a tap opens.
                String map_source = sharedpreferences.getString("map_source", context.getString(R.string.default_map_source));

                Intent app;


                // A latitude or longitude of "0", or equal to the no-data string, means no usable
                // position, so a tap opens the device state screen by device id instead of a map.
                if (ds.lat.equals("0") || ds.lat.equals(context.getString(R.string.nodata)) || ds.lng.equals("0") || ds.lng.equals(context.getString(R.string.nodata))) {
                    app = new Intent(context, NewDeviceStatesActivity.class);
                    app.putExtra("id", String.valueOf(ds.deviceId));
                } else {
                    // "yandex" selects NewYMactivity; any other map_source value selects
                    // OSMMapActivity.
                    if (map_source.equals("yandex"))
                        app = new Intent(context, NewYMactivity.class);
                    else
                        app = new Intent(context, OSMMapActivity.class);
                    // The map screen receives the server device id, the name and the coordinates
                    // as the strings received.
                    app.putExtra("sid", ds.serverDeviceId);
                    app.putExtra("name", ds.deviceDescr);
                    app.putExtra("lat", ds.lat);
                    app.putExtra("lng", ds.lng);
                }

                PendingIntent appPendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The widget id is the request code, so each widget keeps its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT replaces an existing one's extras
                    // with this device's values.
                    appPendingIntent = PendingIntent.getActivity(context, widgetId, app, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    appPendingIntent = PendingIntent.getActivity(context, widgetId, app, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // A tap anywhere on the widget body opens the screen chosen above.
                updateViews.setOnClickPendingIntent(R.id.w_base_lay, appPendingIntent);

                // Tapping the type icon or the name sends ACTION_APPWIDGET_UPDATE for this widget
                // only; the base onReceive turns it into onUpdate with this single id, which
                // refreshes it at once.
                Intent updateIntent = new Intent(context, SoltetixWidget.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] idArray = new int[]{widgetId};
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                PendingIntent updatePendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Request code widgetId keeps each widget's refresh PendingIntent separate,
                    // since intents that differ only in their extras would otherwise match one
                    // shared PendingIntent.
                    updatePendingIntent = PendingIntent.getBroadcast(context, widgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    updatePendingIntent = PendingIntent.getBroadcast(context, widgetId, updateIntent, 0);
                }
                updateViews.setOnClickPendingIntent(R.id.w_type, updatePendingIntent);

                updateViews.setOnClickPendingIntent(R.id.w_name, updatePendingIntent);


                // Pushes the complete view set to this one widget, replacing the loading view.
                appWidgetManager.updateAppWidget(widgetId, updateViews);
            }
        }

    }

}
