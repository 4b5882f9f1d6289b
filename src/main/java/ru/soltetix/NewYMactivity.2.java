package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import database.DeviceDatabase;
import com.yandex.mapkit.places.panorama.PanoramaService;
import ru.soltetix.gps_iot.R;

/**
 * Lint's Range check is silenced for the getColumnIndex results passed to the cursor getters
 * below, so every column name read here has to exist in the table that cursor came from.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity implements
        DataUpdater.ResultListener, PanoramaService.SearchListener
{
    /**
     * Row source for gotoSetDetails; while it is null or has no rows, the details screen is not
     * opened.
     */
    Cursor cursor = null;
    /**
     * Used as the Intent's package context and to open DeviceDatabase, so it has to be assigned
     * before gotoSetDetails runs.
     */
    public static Context appContext;
    
    /**
     * Click handler that opens NewDevStatsDetails. It copies the first row of cursor, plus one row
     * from a per-type table, into extras. The view argument is not used.
     */
    public void gotoSetDetails(View view)
    {
        Intent intent = new Intent(appContext, NewDevStatsDetails.class);
        
        // moveToFirst repositions the shared cursor, so the details always come from row 0,
        // wherever earlier code left the cursor.
        if (cursor != null && cursor.moveToFirst())
        {
            // sid and type go in as ints and everything else as strings, so each key has to be
            // read back with the matching getter.
            intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name",  cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type",  cursor.getInt(cursor.getColumnIndex("type")));
            
            intent.putExtra("emode",  cursor.getString(cursor.getColumnIndex("englishmode")));
            
            // types 12 and above, except 13 and 20, keep their settings in the V7 table
            if (cursor.getInt(cursor.getColumnIndex("type"))  >= 12 && cursor.getInt(cursor.getColumnIndex("type"))  != 13 && cursor.getInt(cursor.getColumnIndex("type"))  != 20)
            {
                // Type picks one of three sources. Types 12 and above, other than 13 and 20, use
                // this table. Types below 12 use the columns of cursor itself. Types 13 and 20 use
                // newdevMicrostats.
                DeviceDatabase db = new DeviceDatabase(NewYMactivity.appContext);
                
                // _id is read as an int, so the concatenated selection needs no quoting. The V7
                // row is found by the same _id as the row in cursor.
                String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                Cursor cursor_MS = db.database.query("newdevV7stats", null, selection, null, null, null, null);
                
                // With no matching row, none of the V7 extras are set, but the screen is still
                // opened.
                if (cursor_MS.moveToFirst())
                {
                    intent.putExtra("V7WorkingMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText",  cursor_MS.getString(cursor_MS.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MonitoringMode")));
    
                    intent.putExtra("V7GprsInterval",  cursor_MS.getString(cursor_MS.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone",  cursor_MS.getString(cursor_MS.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval",  cursor_MS.getString(cursor_MS.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime",  cursor_MS.getString(cursor_MS.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage",  cursor_MS.getString(cursor_MS.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    // Column names here and below have to match the table exactly, spelling
                    // included, or getColumnIndex will not find them.
                    intent.putExtra("V7MaxSmsAttepmts",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs",  cursor_MS.getString(cursor_MS.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep",  cursor_MS.getString(cursor_MS.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints",  cursor_MS.getString(cursor_MS.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode",  cursor_MS.getString(cursor_MS.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance",  cursor_MS.getString(cursor_MS.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay",  cursor_MS.getString(cursor_MS.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat",  cursor_MS.getString(cursor_MS.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode", cursor_MS.getString(cursor_MS.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode", cursor_MS.getString(cursor_MS.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    
                    intent.putExtra("V7TaskInfoOnline", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs", cursor_MS.getString(cursor_MS.getColumnIndex("V7TaskInfoGprs")));
                }
                
                // The query cursor is closed before the database it was read from.
                cursor_MS.close();
                db.close();
            }
            else
            {
                // This branch is reached only for types below 12, 13 or 20. The test splits off
                // the types below 12, whose settings are read from cursor's own columns.
                if (cursor.getInt(cursor.getColumnIndex("type"))  != 13 && cursor.getInt(cursor.getColumnIndex("type"))  != 20)
                {
                    intent.putExtra("alwon",  cursor.getString(cursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe",  cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr",  cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs",  cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt",  cursor.getString(cursor.getColumnIndex("audiocheckmaxtime"))  );
                    intent.putExtra("satsmt",  cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode",  cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn",  cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // This key always gets the no-data text; no column is read for it.
                    intent.putExtra("alan",  getString(R.string.nodata));
                    intent.putExtra("hjn",  cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm",  cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm",  cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm",  cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm",  cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn",  cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens",  cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle",  cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse",  cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
                else
                {
                    // Types 13 and 20 read their settings from newdevMicrostats, matched on the
                    // same _id.
                    DeviceDatabase db = new DeviceDatabase(NewYMactivity.appContext);
                    
                    String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor cursor_MS = db.database.query("newdevMicrostats", null, selection, null, null, null, null);
                    
                    // As with the V7 table, a missing row leaves these extras unset without
                    // stopping the launch.
                    if (cursor_MS.moveToFirst())
                    {
                        intent.putExtra("Mtimezone", cursor_MS.getString(cursor_MS.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext", cursor_MS.getString(cursor_MS.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd", cursor_MS.getString(cursor_MS.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1", cursor_MS.getString(cursor_MS.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2", cursor_MS.getString(cursor_MS.getColumnIndex("Mphonenum2")));
                        
                        intent.putExtra("Mcalltime", cursor_MS.getString(cursor_MS.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime", cursor_MS.getString(cursor_MS.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime", cursor_MS.getString(cursor_MS.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn", cursor_MS.getString(cursor_MS.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername", cursor_MS.getString(cursor_MS.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword", cursor_MS.getString(cursor_MS.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns", cursor_MS.getString(cursor_MS.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary", cursor_MS.getString(cursor_MS.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport", cursor_MS.getString(cursor_MS.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux", cursor_MS.getString(cursor_MS.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux", cursor_MS.getString(cursor_MS.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime", cursor_MS.getString(cursor_MS.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion", cursor_MS.getString(cursor_MS.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon", cursor_MS.getString(cursor_MS.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff", cursor_MS.getString(cursor_MS.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove", cursor_MS.getString(cursor_MS.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove", cursor_MS.getString(cursor_MS.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation", cursor_MS.getString(cursor_MS.getColumnIndex("Mevacuation")));
                        
                        intent.putExtra("Mline1mode", cursor_MS.getString(cursor_MS.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode", cursor_MS.getString(cursor_MS.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1", cursor_MS.getString(cursor_MS.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2", cursor_MS.getString(cursor_MS.getColumnIndex("Mlinetime2")));
                    }
                    
                    cursor_MS.close();
                    db.close();
                }
            }
            
            // The two alarm slots use one format, each built from four columns.
            String t = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            
            // "01.01.1970" marks an empty slot. The match is exact, so any other text is shown as
            // a real alarm.
            if (t.equals("01.01.1970"))
            {
                intent.putExtra("t1", getString(R.string.nodata));
            }
            else
            {
                // Result reads "<alarmdate_11> <alarmdate_12>, <interval_1>, <workingmode_1>": a
                // space after the first part, then a comma and a space before each later one.
                t += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                t += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                t += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                
                intent.putExtra("t1", t);
            }
            
            t = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            
            if (t.equals("01.01.1970"))
            {
                intent.putExtra("t2", getString(R.string.nodata));
            }
            else
            {
                String u = cursor.getString(cursor.getColumnIndex("alarmdate_22"));
                String v = cursor.getString(cursor.getColumnIndex("interval_2"));
                String w = cursor.getString(cursor.getColumnIndex("workingmode_2"));
                
                // Same layout as t1, built from the second set of columns.
                t += " " + u + ", " + v + ", " + w;
                
                intent.putExtra("t2", t);
            }
            
            // The activity starts whichever branch ran, and whether or not its table had a row.
            startActivity(intent);
        }
    }
}
