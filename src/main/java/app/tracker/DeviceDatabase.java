/*
 * Keeps tracker data in a local SQLite database. The constructor opens it through a nested
 * SQLiteOpenHelper, which creates five tables on first run and, when the stored schema version is
 * older, drops and rebuilds every table except smslog_extra. Callers query through the public
 * database field. removeDevice and removeStatsBySid delete rows by primary key or by sid. close()
 * releases the helper and should come after all use of that field.
 */
package app.tracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DeviceDatabase {
    // DatabaseHelper instance and SQLiteDatabase
    private DatabaseHelper helper;
    /**
     * Assigned once in the constructor and shared with callers; after close() it still refers to
     * the closed database, so it must not be used then.
     */
    public SQLiteDatabase database;

    public DeviceDatabase(Context context) {
        // Create DatabaseHelper instance and writable database
        helper = new DatabaseHelper(context);
        // The first writable open runs onConfigure, then onCreate or onUpgrade if needed, so
        // schema work happens on the calling thread here; SQLiteOpenHelper throws if the file
        // cannot be opened for writing.
        database = helper.getWritableDatabase();
    }

    // Close the database helper
    public void close() {
        // Closing the helper also closes the database it opened; the null check only guards the
        // call, since the constructor always assigns helper.
        if (helper != null)
            helper.close();
    }

    // Remove a device from the database by ID
    public void removeDevice(long id) {
        // The id is concatenated into the where clause, so removeDevice(42) deletes with "_id=42";
        // a long cannot carry quotes, and whereArgs stays null. If no row matches, nothing is
        // deleted and no error is raised.
        database.delete("newdevstats", "_id=" + String.valueOf(id), null);
        // The same _id is removed from the V7 table, whose rows share the primary key of
        // newdevstats; rows in newdevMicrostats are not touched here.
        database.delete("newdevV7stats", "_id=" + String.valueOf(id), null);
    }

    // Remove device statistics rows with the given sid
    public void removeStatsBySid(long sid) {
        // Matches on sid rather than _id, so one call can delete several rows, e.g. sid 7 removes
        // every newdevstats row with sid=7; other tables keep their rows.
        database.delete("newdevstats", "sid=" + String.valueOf(sid), null);
    }

    // DatabaseHelper class
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Starts true and is never changed in this class, so the warning below is logged each time
         * a connection is configured.
         */
        boolean walEnabled = true;
        private int pendingVersion = -1;

        // Constructor for DatabaseHelper
        DatabaseHelper(Context context) {
            // The last argument is the schema version stored in the file; raising it makes the
            // next open run onUpgrade, which wipes the device tables.
            super(context, "soltetix_data", null, 85);
            // Called in the constructor, before getWritableDatabase, so write-ahead logging
            // applies from the first open.
            setWriteAheadLoggingEnabled(true);
        }

        // Configure database settings, logging a warning about WAL
        @Override
        public void onConfigure(SQLiteDatabase db) {
            // The base implementation runs first so its configuration is applied before anything
            // else here.
            super.onConfigure(db);

            if (walEnabled) {
                Log.w("autofondb", "WAL is not supported on API levels below 11.");
            }
        }

        // Create tables on database creation
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Created only on first run: onUpgrade neither drops nor recreates smslog_extra, so
            // its rows survive version changes.
            db.execSQL("CREATE TABLE smslog_extra(_id integer primary key autoincrement,smslog_id integer,action_string_index integer)");
            db.execSQL("CREATE TABLE newdevtypes(_id INTEGER PRIMARY KEY, sid INTEGER, name TEXT)");
            // The upgrade path repeats this statement, so any column change must be made in both
            // places or new and upgraded installs end up with different schemas.
            db.execSQL("CREATE TABLE newdevstats(_id INTEGER PRIMARY KEY, mid INTEGER, sid INTEGER, type INTEGER, imei TEXT, name TEXT, name_lc TEXT, phone TEXT, phone2 TEXT, owner INTEGER,ts TEXT,lat TEXT,lng TEXT,v TEXT,tscrd TEXT,_on TEXT, ontext TEXT,gps TEXT,gsm TEXT,ign TEXT,epwr TEXT,epwr_n INTEGER,ipwr TEXT,batmah TEXT,tmp TEXT,sat TEXT,alarm TEXT,alarm_n INTEGER,panic TEXT,panic_n INTEGER,avgspeed TEXT,maxspeed TEXT,movetime TEXT,fuelcalk TEXT,mileage TEXT,alarmdate_11 TEXT,alarmdate_12 TEXT,interval_1 TEXT,workingmode_1 TEXT,workingdesc_1 TEXT,alarmdate_21 TEXT,alarmdate_22 TEXT,interval_2 TEXT,workingmode_2 TEXT,workingdesc_2 TEXT,alwayson TEXT,englishmode TEXT,agpsenables TEXT,blackboxenabled TEXT,timeoff TEXT,smswaittimegsmregistration TEXT,smswaittimebeforesleep TEXT,audiocheckmaxtime TEXT,sattelitesearchmaxtime TEXT,smsmode TEXT,batterynotify TEXT,hijacknotify TEXT,externalpowerworkingmode TEXT,externalinputworkingmode TEXT,buttonworkingmode TEXT,accworkingmode TEXT,accnotifymode TEXT,accsensivity TEXT,accidletime TEXT,alwayson_d TEXT,place TEXT, device_limit_edit TEXT, lbs_radius TEXT, textinfo TEXT, textinfots TEXT, delegatecount INTEGER, textinfopak TEXT,parent_id INTEGER, group_type INTEGER, group_level INTEGER,off_30days TEXT, obj_count INTEGER,pos INTEGER,icon_type INTEGER,icon_color INTEGER,azimuth INTEGER,v_state INTEGER,stoptime TEXT,placechanged INTEGER,device_delegate_limited INTEGER, ts_tz INTEGER, charger TEXT,charger_on INTEGER, heater TEXT,heater_on INTEGER,lbs TEXT,gsm_ts TEXT,height INTEGER,alarmdate_11_raw INTEGER,alarmdate_21_raw INTEGER,interval_1_raw INTEGER,interval_2_raw INTEGER,mnc TEXT,cur_mnc TEXT, sim1_mnc TEXT,sim2_mnc TEXT, sim1_bal INTEGER,sim2_bal INTEGER, sim_cnt INTEGER, used_sim INTEGER,phone_n TEXT,phone2_n TEXT,has_ext_pwr_info INTEGER, has_usb_pwr_info INTEGER,ext_pwr INTEGER, usb_pwr INTEGER, has_heater INTEGER, heater_raw INTEGER, version TEXT)");
            // Columns written without a type get no type affinity in SQLite, so values are stored
            // exactly as bound.
            db.execSQL("CREATE TABLE newdevV7stats(_id INTEGER PRIMARY KEY,sid INTEGER,V7WorkingMode TEXT,V7WorkingModeText TEXT,V7MonitoringMode TEXT,V7GprsInterval TEXT,V7TimeZone TEXT,V7OperatorRtcCorrectMode TEXT,V7RtcCorrectMode TEXT,V7OperatorRtcCorrectInterval,V7NaviRtcCorrectInterval TEXT,V7MinTimeDiffToCorrect TEXT,V7GsmForcedRestartIdleTime TEXT,V7MaxCallAttempts TEXT,V7DtmfOutgoingCallUsage TEXT,V7MaxSmsAttepmts TEXT,V7MaxTimeToSendSms,V7ForwardUnknownIncomingSmsMode TEXT,V7NotifyPhoneDeleted TEXT,V7NotifyLowBattery TEXT,V7MaxNaviSearchTimeForSms TEXT,V7MaxNaviSearchTimeForOneTimeGprs TEXT,V7HasBackupPowerSupplyInSleep,V7UseAdditionalNaviCurvePoints TEXT,V7PanicButtonTimeout TEXT,V7PanicButtonPhone1Mode TEXT,V7PanicButtonPhone2Mode TEXT,V7PanicButtonGprsMode TEXT,V7SmsNotifyForGprsFailMode TEXT,V7NotifyBalance,V7SmsLimitPerDay TEXT,V7TaskInfoOnline TEXT,V7TaskInfoPhone TEXT,V7TaskInfoSms TEXT,V7TaskInfoGprs TEXT, V7PanicButtonServiceMode TEXT,V7ChangeSettingsNotifyMode TEXT,V7SmsFormat TEXT )");
            db.execSQL("CREATE TABLE newdevMicrostats(_id INTEGER PRIMARY KEY, sid INTEGER,Mtimezone TEXT,Mline2timetext TEXT, Musersmspwd TEXT, Mphonenum1 TEXT, Mphonenum2 TEXT, Mcalltime TEXT, Mtoutstarttime TEXT,Mtoutstoptime TEXT, Mapn TEXT,Mapnusername TEXT, Mapnpassword TEXT, Mdns TEXT, Mserveraddrprimary TEXT, Mserverport TEXT,Mserveraddraux TEXT, Mserverportaux TEXT, Mperiodgprstime TEXT, Mversion INTEGER, Mextpwon TEXT, Mextpwoff TEXT, Mstartmove TEXT,Mstopmove TEXT, Mevacuation TEXT, Mline1mode TEXT, Mline2mode TEXT, Mlinetime1 TEXT, Mlinetime2 TEXT,Mextpwon_raw INTEGER,Mextpwoff_raw INTEGER, Mstartmove_raw INTEGER, Mstopmove_raw INTEGER, Mevac_raw INTEGER, Mline1mode_raw INTEGER, Mline2mode_raw INTEGER,MLine1Active INTEGER, MLine2Active INTEGER)");
            // AUTOINCREMENT keeps row ids from being reused after deletes, and COLLATE NOCASE
            // makes comparisons on hmes ignore ASCII case.
            db.execSQL("CREATE TABLE historymes (_id INTEGER PRIMARY KEY AUTOINCREMENT,d_ts TEXT,s_ts TEXT,hmes TEXT COLLATE NOCASE, hmes_lc TEXT,lvl INTEGER,parent INTEGER,locations BLOB)");
        }

        // Upgrade the database schema
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DB", "upgrading DB");
            // Each table is dropped before being recreated, because CREATE TABLE without IF NOT
            // EXISTS fails on an existing table; IF EXISTS lets every drop succeed whether or not
            // the table is present. All stored rows in these tables are lost.
            db.execSQL("DROP table if exists newdevstats");
            db.execSQL("DROP table if exists newdevices");
            db.execSQL("DROP table if exists newdevtypes");
            db.execSQL("DROP table if exists newdevV7stats");
            db.execSQL("DROP table if exists newdevMicrostats");
            db.execSQL("DROP table if exists historymes");
            // These statements must stay identical to those in onCreate, which builds the schema
            // for a fresh install.
            db.execSQL("CREATE TABLE newdevtypes(_id INTEGER PRIMARY KEY, sid INTEGER, name TEXT)");
            db.execSQL("CREATE TABLE newdevstats(_id INTEGER PRIMARY KEY, mid INTEGER, sid INTEGER, type INTEGER, imei TEXT, name TEXT, name_lc TEXT, phone TEXT, phone2 TEXT, owner INTEGER,ts TEXT,lat TEXT,lng TEXT,v TEXT,tscrd TEXT,_on TEXT, ontext TEXT,gps TEXT,gsm TEXT,ign TEXT,epwr TEXT,epwr_n INTEGER,ipwr TEXT,batmah TEXT,tmp TEXT,sat TEXT,alarm TEXT,alarm_n INTEGER,panic TEXT,panic_n INTEGER,avgspeed TEXT,maxspeed TEXT,movetime TEXT,fuelcalk TEXT,mileage TEXT,alarmdate_11 TEXT,alarmdate_12 TEXT,interval_1 TEXT,workingmode_1 TEXT,workingdesc_1 TEXT,alarmdate_21 TEXT,alarmdate_22 TEXT,interval_2 TEXT,workingmode_2 TEXT,workingdesc_2 TEXT,alwayson TEXT,englishmode TEXT,agpsenables TEXT,blackboxenabled TEXT,timeoff TEXT,smswaittimegsmregistration TEXT,smswaittimebeforesleep TEXT,audiocheckmaxtime TEXT,sattelitesearchmaxtime TEXT,smsmode TEXT,batterynotify TEXT,hijacknotify TEXT,externalpowerworkingmode TEXT,externalinputworkingmode TEXT,buttonworkingmode TEXT,accworkingmode TEXT,accnotifymode TEXT,accsensivity TEXT,accidletime TEXT,alwayson_d TEXT,place TEXT, device_limit_edit TEXT, lbs_radius TEXT, textinfo TEXT, textinfots TEXT, delegatecount INTEGER, textinfopak TEXT,parent_id INTEGER, group_type INTEGER, group_level INTEGER,off_30days TEXT,obj_count INTEGER,pos INTEGER,icon_type INTEGER,icon_color INTEGER,azimuth INTEGER,v_state INTEGER,stoptime TEXT,placechanged INTEGER,device_delegate_limited INTEGER, ts_tz INTEGER, charger TEXT,charger_on INTEGER, heater TEXT,heater_on INTEGER,lbs TEXT,gsm_ts TEXT,height INTEGER,alarmdate_11_raw INTEGER,alarmdate_21_raw INTEGER,interval_1_raw INTEGER,interval_2_raw INTEGER,mnc TEXT,cur_mnc TEXT, sim1_mnc TEXT,sim2_mnc TEXT, sim1_bal INTEGER,sim2_bal INTEGER, sim_cnt INTEGER, used_sim INTEGER,phone_n TEXT,phone2_n TEXT,has_ext_pwr_info INTEGER, has_usb_pwr_info INTEGER,ext_pwr INTEGER, usb_pwr INTEGER, has_heater INTEGER, heater_raw INTEGER, version TEXT)");
            db.execSQL("CREATE TABLE newdevV7stats(_id INTEGER PRIMARY KEY,sid INTEGER,V7WorkingMode TEXT,V7WorkingModeText TEXT,V7MonitoringMode TEXT,V7GprsInterval TEXT,V7TimeZone TEXT,V7OperatorRtcCorrectMode TEXT,V7RtcCorrectMode TEXT,V7OperatorRtcCorrectInterval,V7NaviRtcCorrectInterval TEXT,V7MinTimeDiffToCorrect TEXT,V7GsmForcedRestartIdleTime TEXT,V7MaxCallAttempts TEXT,V7DtmfOutgoingCallUsage TEXT,V7MaxSmsAttepmts TEXT,V7MaxTimeToSendSms,V7ForwardUnknownIncomingSmsMode TEXT,V7NotifyPhoneDeleted TEXT,V7NotifyLowBattery TEXT,V7MaxNaviSearchTimeForSms TEXT,V7MaxNaviSearchTimeForOneTimeGprs TEXT,V7HasBackupPowerSupplyInSleep,V7UseAdditionalNaviCurvePoints TEXT,V7PanicButtonTimeout TEXT,V7PanicButtonPhone1Mode TEXT,V7PanicButtonPhone2Mode TEXT,V7PanicButtonGprsMode TEXT,V7SmsNotifyForGprsFailMode TEXT,V7NotifyBalance,V7SmsLimitPerDay TEXT,V7TaskInfoOnline TEXT,V7TaskInfoPhone TEXT,V7TaskInfoSms TEXT,V7TaskInfoGprs TEXT, V7PanicButtonServiceMode TEXT,V7ChangeSettingsNotifyMode TEXT,V7SmsFormat TEXT )");
            db.execSQL("CREATE TABLE newdevMicrostats(_id INTEGER PRIMARY KEY, sid INTEGER,Mtimezone TEXT,Mline2timetext TEXT, Musersmspwd TEXT, Mphonenum1 TEXT, Mphonenum2 TEXT, Mcalltime TEXT, Mtoutstarttime TEXT,Mtoutstoptime TEXT, Mapn TEXT,Mapnusername TEXT, Mapnpassword TEXT, Mdns TEXT, Mserveraddrprimary TEXT, Mserverport TEXT,Mserveraddraux TEXT, Mserverportaux TEXT, Mperiodgprstime TEXT, Mversion INTEGER, Mextpwon TEXT, Mextpwoff TEXT, Mstartmove TEXT,Mstopmove TEXT, Mevacuation TEXT, Mline1mode TEXT, Mline2mode TEXT, Mlinetime1 TEXT, Mlinetime2 TEXT,Mextpwon_raw INTEGER, Mextpwoff_raw INTEGER, Mstartmove_raw INTEGER, Mstopmove_raw INTEGER, Mevac_raw INTEGER, Mline1mode_raw INTEGER, Mline2mode_raw INTEGER,MLine1Active INTEGER, MLine2Active INTEGER)");
            db.execSQL("CREATE TABLE historymes (_id INTEGER PRIMARY KEY AUTOINCREMENT,d_ts TEXT,s_ts TEXT,hmes TEXT COLLATE NOCASE, hmes_lc TEXT,lvl INTEGER,parent INTEGER,locations BLOB)");
        }
    }
}
