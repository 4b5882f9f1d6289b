package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import storage.DeviceDatabase;

/**
 * Lint's Range check is suppressed because every getColumnIndex result goes straight into a
 * getter. A column missing from the query yields -1, and the getter then fails at run time instead
 * of being caught at build time.
 */
@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {
    /**
     * Must be set to an open cursor with at least the device columns read below before
     * gotoSetDetails runs. Only its first row is ever used.
     */
    Cursor cursor = null;

    /**
     * Static context used both to build the Intent and to open DeviceDatabase, so it must be
     * assigned before any detail screen is opened.
     */
    public static Context appContext;

    /**
     * Builds the extras for NewDevStatsDetails from the current device row and starts it. The
     * common fields go first, then a type-specific block, then two alarm summaries. With an empty
     * cursor nothing is started.
     */
    public void gotoSetDetails(View view) {

        Intent intent = new Intent(appContext, NewDevStatsDetails.class);
        if (cursor.moveToFirst()) {
            intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type", cursor.getInt(cursor.getColumnIndex("type")));
            intent.putExtra("emode", cursor.getString(cursor.getColumnIndex("englishmode")));

            // Routing by type: 12 and above, except 13 and 20, reads the newdevV7stats table. For
            // example, 12, 19 and 21 go here. 13 and 20 read newdevMicrostats. Anything below 12
            // uses columns of the main cursor.
            if ((cursor.getInt(cursor.getColumnIndex("type")) >= 12) &&
                (cursor.getInt(cursor.getColumnIndex("type")) != 13) &&
                (cursor.getInt(cursor.getColumnIndex("type")) != 20)) {
                //v7 stats
                DeviceDatabase dbV7 = new DeviceDatabase(appContext);

                SQLiteDatabase dbs7 = dbV7.database;

                // The row is matched by the integer _id of the device row, so the clause is always
                // a plain number comparison.
                String where = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));

                Cursor cursorV7 = dbs7.query("newdevV7stats", null, where, null, null, null, null);

                // If no matching V7 row exists, the intent carries none of the V7 extras and the
                // receiver gets null for each of them.
                if (cursorV7.moveToFirst()) {
                    // Every V7 value is passed as a String regardless of column type, and an SQL
                    // NULL arrives as a null extra.
                    intent.putExtra("V7WorkingMode", cursorV7.getString(cursorV7.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText", cursorV7.getString(cursorV7.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode", cursorV7.getString(cursorV7.getColumnIndex("V7MonitoringMode")));
                    intent.putExtra("V7GprsInterval", cursorV7.getString(cursorV7.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone", cursorV7.getString(cursorV7.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode", cursorV7.getString(cursorV7.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode", cursorV7.getString(cursorV7.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval", cursorV7.getString(cursorV7.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval", cursorV7.getString(cursorV7.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect", cursorV7.getString(cursorV7.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime", cursorV7.getString(cursorV7.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts", cursorV7.getString(cursorV7.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage", cursorV7.getString(cursorV7.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts", cursorV7.getString(cursorV7.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms", cursorV7.getString(cursorV7.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode", cursorV7.getString(cursorV7.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted", cursorV7.getString(cursorV7.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery", cursorV7.getString(cursorV7.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms", cursorV7.getString(cursorV7.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs", cursorV7.getString(cursorV7.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep", cursorV7.getString(cursorV7.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints", cursorV7.getString(cursorV7.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode", cursorV7.getString(cursorV7.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance", cursorV7.getString(cursorV7.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay", cursorV7.getString(cursorV7.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat", cursorV7.getString(cursorV7.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode", cursorV7.getString(cursorV7.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode", cursorV7.getString(cursorV7.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    intent.putExtra("V7TaskInfoOnline", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs", cursorV7.getString(cursorV7.getColumnIndex("V7TaskInfoGprs")));

                    cursorV7.close();

                    dbV7.close();
                }
            } else {
                // Types 13 and 20 share the micro table. Adding a new micro type means extending
                // both this test and the exclusion above.
                if ((cursor.getInt(cursor.getColumnIndex("type")) == 13) ||
                        (cursor.getInt(cursor.getColumnIndex("type")) == 20)) {
                    //micro
                    DeviceDatabase dbMic = new DeviceDatabase(appContext);

                    SQLiteDatabase dbsMic = dbMic.database;

                    String where2 = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor cursorMic = dbsMic.query("newdevMicrostats", null, where2, null, null, null, null);

                    // As with V7, a missing micro row just leaves these extras out.
                    if (cursorMic.moveToFirst()) {
                        intent.putExtra("Mtimezone", cursorMic.getString(cursorMic.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext", cursorMic.getString(cursorMic.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd", cursorMic.getString(cursorMic.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1", cursorMic.getString(cursorMic.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2", cursorMic.getString(cursorMic.getColumnIndex("Mphonenum2")));
                        intent.putExtra("Mcalltime", cursorMic.getString(cursorMic.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime", cursorMic.getString(cursorMic.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime", cursorMic.getString(cursorMic.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn", cursorMic.getString(cursorMic.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername", cursorMic.getString(cursorMic.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword", cursorMic.getString(cursorMic.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns", cursorMic.getString(cursorMic.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary", cursorMic.getString(cursorMic.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport", cursorMic.getString(cursorMic.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux", cursorMic.getString(cursorMic.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux", cursorMic.getString(cursorMic.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime", cursorMic.getString(cursorMic.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion", cursorMic.getString(cursorMic.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon", cursorMic.getString(cursorMic.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff", cursorMic.getString(cursorMic.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove", cursorMic.getString(cursorMic.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove", cursorMic.getString(cursorMic.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation", cursorMic.getString(cursorMic.getColumnIndex("Mevacuation")));
                        intent.putExtra("Mline1mode", cursorMic.getString(cursorMic.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode", cursorMic.getString(cursorMic.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1", cursorMic.getString(cursorMic.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2", cursorMic.getString(cursorMic.getColumnIndex("Mlinetime2")));
                    }
                    // Closed whether or not a row was found.
                    cursorMic.close();

                    dbMic.close();
                } else {
                    //other device types
                    intent.putExtra("alwon", cursor.getString(cursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe", cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr", cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs", cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt", cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
                    intent.putExtra("satsmt", cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode", cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn", cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // This field has no column behind it and always carries the nodata text.
                    intent.putExtra("alan", getString(ru.soltetix.gps_iot.R.string.nodata));
                    intent.putExtra("hjn", cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm", cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm", cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm", cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm", cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn", cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens", cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle", cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse", cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
            }
            //alarms
            String adt = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            // This exact date string marks an empty alarm slot and is shown as nodata. Any other
            // value, including an empty string, is treated as a real alarm.
            if (adt.equals("01.01.1970"))
                intent.putExtra("t1", getString(ru.soltetix.gps_iot.R.string.nodata));
            else {
                // Summary shape is date, a space, time, then comma-separated interval and working
                // mode. With interval 60 and mode 2 the tail is ", 60, 2".
                adt = cursor.getString(cursor.getColumnIndex("alarmdate_11")) +
                        " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")) +
                        ", " + cursor.getString(cursor.getColumnIndex("interval_1")) +
                        ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                intent.putExtra("t1", adt);
            }

            // The second alarm slot follows the same rule and format, using the _21, _22 and _2
            // columns.
            adt = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (adt.equals("01.01.1970"))
                intent.putExtra("t2", getString(ru.soltetix.gps_iot.R.string.nodata));
            else {
                adt = cursor.getString(cursor.getColumnIndex("alarmdate_21")) +
                        " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) +
                        ", " + cursor.getString(cursor.getColumnIndex("interval_2")) +
                        ", " + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                intent.putExtra("t2", adt);
            }
            // Reached only when the cursor had a first row. The alarm extras t1 and t2 are set for
            // every device type, after the type-specific block.
            startActivity(intent);
        }
    }
}
