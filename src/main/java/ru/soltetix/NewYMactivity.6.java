package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import database.DeviceDatabase;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import ru.soltetix.gps_iot.R;

/**
 * Suppresses the lint warning for passing getColumnIndex straight into the getters. A missing
 * column name is therefore not caught at build time.
 */
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity implements DataUpdater.ResultListener, PanoramaService.SearchListener {

    public static Context appContext;
    public static TextView dailyTitleView;
    Thread timerThread;
    DeviceDatabase dbHelper;
    private boolean loadingBalance = false;


    /**
     * Used in the newdevMicrostats query, so it must hold the current device's sid before
     * bindDeviceCursor runs for types 13 and 20.
     */
    long deviceSid=0;

    /**
     * Fills the device screen from dev, which must already be positioned on a row. Every column
     * read below must exist in its projection. The daily totals at the end are filled for every
     * type.
     */
    public void bindDeviceCursor(Cursor dev)
    {
        Cursor subtable=null;
        TextView curtime = findViewById(R.id.newds_curstate);
        int device_type = dev.getInt(dev.getColumnIndex("type"));
        getSupportActionBar().setTitle(dev.getString(dev.getColumnIndex("name")));

        // Types not in this list use the older fixed panel. Types in the list get the card-based
        // layout in the else branch. Inside that branch, 13 and 20 are handled apart from 14, 17
        // and 21 to 26.
        if (device_type!=13&&device_type!=14&&device_type!=17&&device_type!=20&&device_type!=21&&device_type!=22&&device_type!=23&&device_type!=24&&device_type!=26)
        {
            TextView curtimeoff = findViewById(R.id.newds_timeoff);
            ImageView imj2 = findViewById(R.id.newds_onimj);
            TextView gsm2 = findViewById(R.id.newds_gsm);
            TextView sat2 = findViewById(R.id.newds_sat);
            TextView ipwr2 = findViewById(R.id.newds_ipwr);
            TextView ipwrMax2 = findViewById(R.id.newds_ipwr_max);
            TextView epwr2 = findViewById(R.id.newds_epwr);
            TextView v2 = findViewById(R.id.newds_v);
            TextView tmp2 = findViewById(R.id.newds_tmp);
            TextView lngLat2 = findViewById(R.id.newds_geo);
            TextView date2 = findViewById(R.id.newds_tscrd);
            TextView panic2 = findViewById(R.id.newds_panic);
            TextView alarm2 = findViewById(R.id.newds_alarm);
            TextView t12 = findViewById(R.id.newds_t1);
            TextView t22 = findViewById(R.id.newds_t2);
            TextView place2 = findViewById(R.id.newds_geo2);
            TextView alwayson2 = findViewById(R.id.newds_settings);

            curtime.setText(dev.getString(dev.getColumnIndex("ontext")));
            curtimeoff.setText(dev.getString(dev.getColumnIndex("timeoff")));

            String imjStatus = dev.getString(dev.getColumnIndex("_on"));
            String autoOff30 = dev.getString(dev.getColumnIndex("off_30days"));
            // _on "1" shows green. "0" shows red when off_30days is "1" and yellow otherwise. Any
            // other value leaves the image as inflated.
            if (imjStatus.equals("1")) { imj2.setImageResource(R.drawable.green32); }
            else if (imjStatus.equals("0")) { if (autoOff30.equals("1")) imj2.setImageResource(R.drawable.red32); else imj2.setImageResource(R.drawable.yellow32); }
            gsm2.setText(dev.getString(dev.getColumnIndex("gsm")));
            sat2.setText(dev.getString(dev.getColumnIndex("sat")));
            String ipwrStr = dev.getString(dev.getColumnIndex("ipwr"));
            // A battery voltage of "0" is shown as absent. The capacity is appended only when
            // batmah is not "0".
            if (ipwrStr.equals("0")) { ipwr2.setText(getString(R.string.absent)); }
            else {
                if (dev.getString(dev.getColumnIndex("batmah")).equals("0")) ipwr2.setText(dev.getString(dev.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
                else ipwr2.setText(dev.getString(dev.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " + dev.getString(dev.getColumnIndex("batmah")) + " " + getString(R.string.mah));
            }
            ipwrMax2.setVisibility(View.GONE);
            // The maximum hint is shown only for types 12, 16 and 18. For every other type it
            // stays hidden from the line above.
            switch (dev.getInt(dev.getColumnIndex("type")))
            {
                case 12: ipwrMax2.setVisibility(View.VISIBLE); ipwrMax2.setText(String.format(getString(R.string.newds_ipwr_max_hint), "1100")); break;
                case 16: ipwrMax2.setVisibility(View.VISIBLE); ipwrMax2.setText(String.format(getString(R.string.newds_ipwr_max_hint), "2200")); break;
                case 18: ipwrMax2.setVisibility(View.VISIBLE); ipwrMax2.setText(String.format(getString(R.string.newds_ipwr_max_hint), "3500")); break;
            }
            epwr2.setText(dev.getString(dev.getColumnIndex("epwr")));
            v2.setText(dev.getString(dev.getColumnIndex("v")));
            tmp2.setText(dev.getString(dev.getColumnIndex("tmp")) + " " + getString(R.string.cels));
            lngLat2.setText(dev.getString(dev.getColumnIndex("lng")) + "  "+dev.getString(dev.getColumnIndex("lat")));
            date2.setText(dev.getString(dev.getColumnIndex("tscrd")));
            panic2.setText(dev.getString(dev.getColumnIndex("panic")));
            alarm2.setText(dev.getString(dev.getColumnIndex("alarm")));

            String stZn;
            String alarmdate_11=dev.getString(dev.getColumnIndex("alarmdate_11"));
            // The placeholder date marks a timer with no data. Mode "F" always shows just the
            // interval and mode.
            if (alarmdate_11.equals("01.01.1970"))
                {
                    t12.setText(getString(R.string.nodata));
                }
            else
            {
                if (dev.getString(dev.getColumnIndex("workingmode_1")).equals("F")) {
                    t12.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1")));
                }
                else
                {
                    // For types other than 12, the stored date and time are parsed as "dd.MM.yyyy
                    // HH:mm" in the default time zone. Once that moment has passed, only the
                    // interval and mode are shown. A future start, or one that fails to parse,
                    // shows the full "date time, interval, mode" line. Type 12 always gets the
                    // full line.
                    if (dev.getInt(dev.getColumnIndex("type"))!=12)
                    {
                        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        try {
                            Date stD = df.parse(dev.getString(dev.getColumnIndex("alarmdate_11"))+" "+dev.getString(dev.getColumnIndex("alarmdate_12")));
                            Date nowD=new Date();
                            if (nowD.after(stD))
                            {
                                t12.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_1")) + ", " + dev.getString(dev.getColumnIndex("workingmode_1")));
                            }
                            else
                            {
                                // Builds "date time, interval, mode"; stZn ends up holding the
                                // full line.
                                String a1 = stZn = alarmdate_11 + " ";
                                String a2 = stZn = a1 + dev.getString(dev.getColumnIndex("alarmdate_12"));
                                String a3 = stZn = a2 + ", ";
                                String a4 = stZn =  a3 + dev.getString(dev.getColumnIndex("interval_1"));
                                a1 = stZn = a4 + ", ";
                                stZn = a1 + dev.getString(dev.getColumnIndex("workingmode_1"));
                                t12.setText(stZn);
                            }
                        }
                        catch (ParseException e)
                        {
                            String a1 = stZn = alarmdate_11 + " ";
                            String a2 = stZn = a1 + dev.getString(dev.getColumnIndex("alarmdate_12"));
                            String a3 = stZn = a2 + ", ";
                            String a4 = stZn =  a3 + dev.getString(dev.getColumnIndex("interval_1"));
                            a1 = stZn = a4 + ", ";
                            stZn = a1 + dev.getString(dev.getColumnIndex("workingmode_1"));
                            t12.setText(stZn);
                        }
                    }
                    else {
                        String a1 = stZn = alarmdate_11 + " ";
                        String a2 = stZn = a1 + dev.getString(dev.getColumnIndex("alarmdate_12"));
                        String a3 = stZn = a2 + ", ";
                        String a4 = stZn =  a3 + dev.getString(dev.getColumnIndex("interval_1"));
                        a1 = stZn = a4 + ", ";
                        stZn = a1 + dev.getString(dev.getColumnIndex("workingmode_1"));
                        t12.setText(stZn);
                    }
                }

            }


            // Same rules as timer 1, applied to the second timer's columns.
            String alarmdate_21=dev.getString(dev.getColumnIndex("alarmdate_21"));
            if (alarmdate_21.equals("01.01.1970"))
            {
                t22.setText(getString(R.string.nodata));
            }
            else
            {
                if (dev.getString(dev.getColumnIndex("workingmode_2")).equals("F")) {
                    t22.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_2")) + ", " + dev.getString(dev.getColumnIndex("workingmode_2")));
                }
                else
                {
                    if (dev.getInt(dev.getColumnIndex("type"))!=12)
                    {
                        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        try {
                            Date stD = df.parse(dev.getString(dev.getColumnIndex("alarmdate_21"))+" "+dev.getString(dev.getColumnIndex("alarmdate_22")));
                            Date nowD=new Date();
                            if (nowD.after(stD))
                            {
                                t22.setText(getString(R.string.interval) + " " + dev.getString(dev.getColumnIndex("interval_2")) + ", " + dev.getString(dev.getColumnIndex("workingmode_2")));
                            }
                            else
                            {
                                alarmdate_21 = alarmdate_21 + " " + dev.getString(dev.getColumnIndex("alarmdate_22")) + ", ";
                                alarmdate_21 =alarmdate_21 + dev.getString(dev.getColumnIndex("interval_2")) + ", " ;
                                alarmdate_21 = alarmdate_21 + dev.getString(dev.getColumnIndex("workingmode_2"));
                                t22.setText(alarmdate_21);
                            }
                        }
                        catch (ParseException e)
                        {
                            alarmdate_21 = alarmdate_21 + " " + dev.getString(dev.getColumnIndex("alarmdate_22")) + ", ";
                            alarmdate_21 =alarmdate_21 + dev.getString(dev.getColumnIndex("interval_2")) + ", " ;
                            alarmdate_21 = alarmdate_21 + dev.getString(dev.getColumnIndex("workingmode_2"));
                            t22.setText(alarmdate_21);
                        }
                    }
                    else {
                        alarmdate_21 = alarmdate_21 + " " + dev.getString(dev.getColumnIndex("alarmdate_22")) + ", ";
                        alarmdate_21 =alarmdate_21 + dev.getString(dev.getColumnIndex("interval_2")) + ", " ;
                        alarmdate_21 = alarmdate_21 + dev.getString(dev.getColumnIndex("workingmode_2"));
                        t22.setText(alarmdate_21);
                    }
                }

            }


            place2.setText(dev.getString(dev.getColumnIndex("place")));
            alwayson2.setText(dev.getString(dev.getColumnIndex("alwayson")));





            // Devices with device_limit_edit "1" lose the overflow menu and, below, show no data
            // instead of the balance.
            if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1")) //отключаем меню
            {
                findViewById(R.id.newsd_overflow).setVisibility(View.GONE);
            }

            if (dev.getInt(dev.getColumnIndex("type"))==12) //скрываем поля внешнего питания и тревожной кнопки
            {
                LinearLayout extpwr= findViewById(R.id.newds_extpwr_lay);
                LinearLayout gssabtn= findViewById(R.id.newds_alarmb_lay);
                extpwr.setVisibility(View.GONE);
                gssabtn.setVisibility(View.GONE);

            }

            //данные по пакетам/балансу
            LinearLayout simbal_lay= findViewById(R.id.newds_simbal_lay);
            simbal_lay.setVisibility(View.VISIBLE);
            TextView simb= findViewById(R.id.newds_simbal);
            TextView simb_ts= findViewById(R.id.nds_simbalts);

            // Types 12 and 18 may add the package text. A limited device shows only that package
            // text, or no data and no timestamp when it is empty. A device_limit_edit value other
            // than "0" or "1" leaves the balance text unchanged.
            switch (device_type)
            {
                case 12: case 18:
                    if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1"))
                    {
                        if (!dev.getString(dev.getColumnIndex("textinfopak")).equals(""))
                        {
                            simb.setText(dev.getString(dev.getColumnIndex("textinfopak")));
                        }
                        else
                        {
                            simb.setText(getString(R.string.nodata));
                            simb_ts.setVisibility(View.GONE);
                        }
                    }
                    else if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("0"))
                    {
                        if (dev.getString(dev.getColumnIndex("textinfopak")).equals(""))
                            simb.setText(dev.getString(dev.getColumnIndex("textinfo")));
                        else
                            simb.setText(dev.getString(dev.getColumnIndex("textinfo"))+" / "+dev.getString(dev.getColumnIndex("textinfopak")));
                    }
                    break;
                default:
                    if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1"))
                    {
                        simb.setText(getString(R.string.nodata));
                        simb_ts.setVisibility(View.GONE);
                    }
                    else  if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("0"))
                        simb.setText(dev.getString(dev.getColumnIndex("textinfo")));

                    break;
            }

            // The balance timestamp is hidden when it contains the placeholder date or the no-data
            // text.
            if (!dev.getString(dev.getColumnIndex("textinfots")).contains("01.01.1970")&&
                    !dev.getString(dev.getColumnIndex("textinfots")).contains(getString(R.string.nodata)))
                simb_ts.setText(dev.getString(dev.getColumnIndex("textinfots")));
            else
                simb_ts.setVisibility(View.GONE);


        }
        else
        {
            //новый дизайн

            if (dev.getInt(dev.getColumnIndex("type"))==13||dev.getInt(dev.getColumnIndex("type"))==20)
            {
                // Only types 13 and 20 have a row in newdevMicrostats, and later code reads it at
                // 726 without checking again. When the row is missing the screen goes back to the
                // main activity and returns at once, so nothing below runs with an unpositioned
                // cursor. subtable stays null for every other type, which is why every later use
                // and the close at 913 sit behind the same 13/20 test.
                subtable = dbHelper.database.query("newdevMicrostats", null,"sid="+String.valueOf(deviceSid), null, null, null, null);
                if (subtable.moveToFirst()) { }
                else { Log.d("mapact","no micro record, goto main"); startActivity(new Intent(appContext, NewSolteTixActivity.class)); finish(); subtable.close(); return; }
            }

            String device_limit_edit=dev.getString(dev.getColumnIndex("device_limit_edit"));
            int ownerId= dev.getInt(dev.getColumnIndex("owner"));
            String name = dev.getString(dev.getColumnIndex("name"));
            String imei = dev.getString(dev.getColumnIndex("imei"));
            String phone = dev.getString(dev.getColumnIndex("phone"));

            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            curtime.setVisibility(View.GONE);
            LinearLayout late_lay= findViewById(R.id.newds_late_lay);
            late_lay.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getLayoutInflater();
            // Clears the previous cards so that binding the cursor again does not stack a second
            // set of cards.
            late_lay.removeAllViews();
            View v1 = inflater.inflate(R.layout.dsi_tablet_name, null);
            ((TextView)v1.findViewById(R.id.dsi_content_imei)).setText(imei);
            // The card hint names the device type from newdevtypes, falling back to "device" when
            // the type has no row there.
            Cursor types = dbHelper.database.query("newdevtypes", null, "_id="+String.valueOf(device_type), null, null, null, null);
            if (types.moveToFirst()) ((TextView)v1.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint),types.getString(types.getColumnIndex("name"))));
            else ((TextView)v1.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint),"device"));

            // These types have a separate phone_n column and an optional second SIM number. The
            // second SIM fields appear only when phone2_n is not empty.
            if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26) ((TextView)v1.findViewById(R.id.dsi_content_sim)).setText(dev.getString(dev.getColumnIndex("phone_n")));
            else ((TextView)v1.findViewById(R.id.dsi_content_sim)).setText(phone);

            if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26)
            {
                if (!dev.getString(dev.getColumnIndex("phone2_n")).isEmpty())
                {
                    ((TextView)v1.findViewById(R.id.dsi_content_sim2)).setText(dev.getString(dev.getColumnIndex("phone2_n")));
                    v1.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    v1.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }
                else
                {
                    v1.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    v1.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                }
            }
            else
            {
                v1.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                v1.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }


            View v2;
            if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26) v2 = inflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            else v2 = inflater.inflate(R.layout.dsi_tablet_gsm, null);
            String gsmlevelApp = dev.getString(dev.getColumnIndex("gsm"));
            // indexOf("dB")>0 requires at least one character before "dB". A value that starts
            // with "dB" falls to the bare-number branch, fails to parse there and shows no data.
            // For example, "75 dB" gives gsmnum "75 ", which trims to 75 and gets the 66-yellow
            // icon. Larger numbers mean a worse signal here, except 0, which has its own icon.
            if ((gsmlevelApp!=null)&&(gsmlevelApp.indexOf("dB")>0))
            {
                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(gsmlevelApp);
                String gsmnum = gsmlevelApp.substring(0, gsmlevelApp.indexOf("dB"));
                try {
                    int gsmlevel = Integer.valueOf(gsmnum.trim());
                    if (gsmlevel==0) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    else if (gsmlevel<=60) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    else if (gsmlevel<=70) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    else if (gsmlevel<=80) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    else if (gsmlevel<=90) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    else if (gsmlevel<=95) ((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    else {((ImageView) v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ((ImageView) v2.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);}
                } catch (Exception ex)
                {
                    ((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }
            else
            {
                // This branch handles a bare level from 0 to 8, where higher is better and 6 to 8
                // share the full-green icon. A number outside 0 to 8, an empty string or null
                // leaves the icon and text as inflated. Text that is not a number hides the icon
                // and shows no data.
                try {
                    if (gsmlevelApp!=null&&!gsmlevelApp.isEmpty())
                        switch (Integer.valueOf(gsmlevelApp.trim()))
                        {
                            case 0:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));break;
                            case 1:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));break;
                            case 2:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));break;
                            case 3:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));break;
                            case 4:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));break;
                            case 5:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));break;
                            case 6:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));break;
                            case 7:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));break;
                            case 8:((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));break;
                        } }
                catch (Exception ep)
                {
                    ((ImageView)v2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)v2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }
            ((TextView)v2.findViewById(R.id.dsi_content_gsm_ts)).setText(dev.getString(dev.getColumnIndex("gsm_ts")));
            ((TextView)v2.findViewById(R.id.dsi_content_lbs)).setText(dev.getString(dev.getColumnIndex("lbs")));

            String[] gsmOperatorArray = getResources().getStringArray(R.array.mnc_codes);
            String[] gsmOperatorNames = getResources().getStringArray(R.array.mnc_values);

            if (!(device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26))
            {
                String mncApp = dev.getString(dev.getColumnIndex("mnc"));
                ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                // mnc_codes and mnc_values are parallel arrays: index i of one must stay paired
                // with index i of the other. The loop has no break, so if a code appears twice the
                // last match wins. The text size follows the name length: longer than 8 characters
                // gives 8sp, 6 to 8 gives 10sp, 5 or fewer gives 12sp.
                for (int i = 0; i < gsmOperatorArray.length; i++)
                    if (mncApp.equals(gsmOperatorArray[i]))
                    {
                        if (gsmOperatorNames[i].length()>5)
                        {
                            ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gsmOperatorNames[i].length()>8) ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setText(gsmOperatorNames[i]);
                    }
            }
            else
            {
                String mncApp = dev.getString(dev.getColumnIndex("cur_mnc"));
                String mnc1App = dev.getString(dev.getColumnIndex("sim1_mnc"));
                String mnc2App = dev.getString(dev.getColumnIndex("sim2_mnc"));

                ((TextView)v2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));
                ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                ((TextView)v2.findViewById(R.id.dsi_content_gsmoper2)).setText(getString(R.string.nodata_common));

                SharedPreferences simbalPref = appContext.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // The tap hint is shown until the user taps it once; the flag is then stored in
                // preferences and the hint never shows again.
                if (simbalPref.getBoolean("simbal_refresh_hint",false))
                {
                    v2.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                }
                else
                {
                    v2.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            simbalPref.edit().putBoolean("simbal_refresh_hint", true).apply();
                        }
                    });
                }

                // The same parallel-array lookup, done for the current operator and for both SIM
                // slots in a single pass. Each field keeps the no-data text set above unless its
                // code matches.
                for (int i = 0; i < gsmOperatorArray.length; i++)
                {
                    if (mncApp.equals(gsmOperatorArray[i]))
                    {
                        ((TextView) v2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + gsmOperatorNames[i]);
                    }

                    if (mnc1App.equals(gsmOperatorArray[i]))
                    {
                        if (gsmOperatorNames[i].length() > 5) {
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gsmOperatorNames[i].length() > 8)
                                ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ((TextView) v2.findViewById(R.id.dsi_content_gsmoper)).setText(gsmOperatorNames[i]);
                    }
                    // The tags 1 and 2 let refreshSimBal tell the two SIM fields apart. The tag
                    // and listener are set again on every pass of the loop, and also when no
                    // operator code matched, so both fields stay tappable even while showing the
                    // no-data text.
                    v2.findViewById(R.id.dsi_content_gsmoper).setTag(1);
                    v2.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The click resolves the field through the activity rather than
                            // through v2. That only works after v2 has been attached to late_lay
                            // at 905, which is always the case by the time the user can tap it.
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                        }
                    });

                    if (mnc2App.equals(gsmOperatorArray[i]))
                    {
                        if (gsmOperatorNames[i].length() > 5) {
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gsmOperatorNames[i].length() > 8)
                                ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        } else
                            ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        ((TextView) v2.findViewById(R.id.dsi_content_gsmoper2)).setText(gsmOperatorNames[i]);
                    }
                    v2.findViewById(R.id.dsi_content_gsmoper2).setTag(2);
                    v2.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                        }
                    });
                } //for

                // показ балансов симок или заглушка "нет данных" для балансов двух-симочного устр-ва
                if ((dev.getString(dev.getColumnIndex("sim1_bal"))).isEmpty()) ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                else ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(dev.getString(dev.getColumnIndex("sim1_bal")));

                if ((dev.getString(dev.getColumnIndex("sim2_bal"))).isEmpty()) ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                else ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(dev.getString(dev.getColumnIndex("sim2_bal")));

                //выделение используемой симки, для одно-симочного устройства скрываем неиспользуемую
                if (dev.getInt(dev.getColumnIndex("sim_cnt"))==2)
                {
                    if (dev.getInt(dev.getColumnIndex("used_sim"))==1)
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                    else
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                }
                else
                {
                    if (dev.getInt(dev.getColumnIndex("used_sim"))==1)
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                        ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);
                    }
                    else
                    {
                        ((TextView)v2.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                        ((TextView)v2.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                    }
                }

            }



            View v3 = inflater.inflate(R.layout.dsi_tablet_gps, null);
            String satapp = dev.getString(dev.getColumnIndex("sat"));
            // A satellite count of 2 or less, the no-data text or text that does not parse gives
            // red. Counts from 3 to 5 give yellow, and 6 or more give green.
            if (satapp.equals(appContext.getString(R.string.nodata_common))) DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
            else
            {
                try
                {
                    int satnum = Integer.parseInt(satapp);
                    if (satnum<=2) DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else if (satnum<=5) DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_yellow));
                    else DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_green));
                } catch (Exception e) { DrawableCompat.setTint(((ImageView)v3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red)); }
            }


            ((TextView)v3.findViewById(R.id.dsi_content_gps)).setText(satapp);
            String speedapp = dev.getString(dev.getColumnIndex("v"));
            // The no-data text is swapped for the shorter common form, and each comma becomes a
            // line break so the speed wraps inside the card.
            if (speedapp.equals(getString(R.string.nodata))) speedapp=getString(R.string.nodata_common);
            speedapp=speedapp.replace(",","\n");
            ((TextView)v3.findViewById(R.id.dsi_content_speed)).setText(speedapp);
            ((TextView)v3.findViewById(R.id.dsi_content_h)).setText(String.valueOf(dev.getInt(dev.getColumnIndex("height"))) + getString(R.string.metr));
            ((TextView)v3.findViewById(R.id.dsi_content_cracc)).setText(dev.getString(dev.getColumnIndex("lbs_radius")) + getString(R.string.metr));
            ((TextView)v3.findViewById(R.id.dsi_content_coords)).setText(dev.getString(dev.getColumnIndex("tscrd"))+"  "+dev.getString(dev.getColumnIndex("lat"))+" "+dev.getString(dev.getColumnIndex("lng")));


            View v4 = inflater.inflate(R.layout.dsi_tablet_power, null);
            String ipwr_str = dev.getString(dev.getColumnIndex("ipwr"));
            // The battery icon starts hidden and is shown only for a non-empty value that is not
            // the no-data text. A value that is shown but does not parse is hidden again by the
            // catch at 621.
            v4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            if (!ipwr_str.isEmpty()&&!ipwr_str.equals(appContext.getString(R.string.nodata_common)))
                v4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.VISIBLE);
            try {
                double ipwr = Double.valueOf(ipwr_str.trim());
                // 1 - 100%, зел
                // 2 - 75%, зел, 3 - 50%, жел, 4 - 25%, крс
                // 5 - пусто
                int batteryIconNum = 0;
                // Battery voltage is bucketed into icon 1 (100% green) through 5 (empty red).
                // Types 13 and 20 use inclusive fixed limits; for example, 3.95 V is at least 3.9,
                // so it gets icon 2. Any value that fails to parse hides the icon in the catch
                // below.
                if (device_type==13||device_type==20)
                {
                    if (ipwr>=4.1)
                        batteryIconNum = 1;
                    else if (ipwr>=3.9)
                        batteryIconNum = 2;
                    else if (ipwr>=3.61)
                        batteryIconNum = 3;
                    else if (ipwr>=3.31)
                        batteryIconNum = 4;
                    else
                        batteryIconNum = 5;
                }
                else if (device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26)
                {
                    double lim1,lim2,lim3,lim4;
                    // For these types the limits depend on the hardware version string, and the
                    // comparisons are strict. For example, on version "8.3" a reading of 4.6 V is
                    // greater than 4.59, so it gets icon 2, while exactly 4.59 V gets icon 3. An
                    // unlisted version falls to the highest set of limits.
                    switch (dev.getString(dev.getColumnIndex("version")))
                    {
                        case "8.2": case "8.4": case "8.0":
                            lim1 = 4.09;
                            lim2 = 3.89;
                            lim3 = 3.59;
                            lim4 = 3.29;
                            break;
                        case "8.3": case "8.5": case "8.7":
                            lim1 = 4.94;
                            lim2 = 4.59;
                            lim3 = 4.29;
                            lim4 = 3.99;
                            break;
                        default:
                            lim1 = 5.94;
                            lim2 = 5.59;
                            lim3 = 4.69;
                            lim4 = 4.49;
                            break;
                    }
                    if (ipwr>lim1) batteryIconNum=1;
                    else if (ipwr>lim2) batteryIconNum=2;
                    else if (ipwr>lim3) batteryIconNum=3;
                    else if (ipwr>lim4) batteryIconNum=4;
                    else batteryIconNum=5;
                }
                else if (device_type>=12)
                {
                    if (ipwr>=4.95) batteryIconNum=1;
                    else if (ipwr>=4.6) batteryIconNum=2;
                    else if (ipwr>=4.31) batteryIconNum=3;
                    else if (ipwr>=4.01) batteryIconNum=4;
                    else batteryIconNum=5;

                }
                else
                {
                    if (ipwr>=5.95) batteryIconNum=1;
                    else if (ipwr>=5.7) batteryIconNum=2;
                    else if (ipwr>=5.51) batteryIconNum=3;
                    else if (ipwr>=5.21) batteryIconNum=4;
                    else batteryIconNum=5;
                }

                switch (batteryIconNum)
                {
                    case 1:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);break;
                    case 2:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);break;
                    case 3:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);break;
                    case 4:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);break;
                    case 5:((ImageView) v4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);break;
                }
            } catch (Exception e)
            {
                v4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            }
            ((TextView)v4.findViewById(R.id.dsi_content_bat)).setText(ipwr_str + getString(R.string.volt));
            // Types 13 and 20 read heater and charger state straight from heater_on and
            // charger_on: 0 is grey, anything else is red.
            if (device_type==13||device_type==20)
            {
                ((TextView)v4.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_limit_micro));
                if (dev.getInt(dev.getColumnIndex("heater_on"))==0)
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                }
                else
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                }
                if (dev.getInt(dev.getColumnIndex("charger_on"))==0)
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                else
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                }
                String epwr_str = dev.getString(dev.getColumnIndex("epwr"));
                if (dev.getInt(dev.getColumnIndex("epwr_n"))!=0)
                {
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                }
                else
                {
                    v4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                ((TextView)v4.findViewById(R.id.dsi_content_epwr)).setText(epwr_str);
            }

            else
            {
                ((TextView)v4.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_spent_pre, dev.getString(dev.getColumnIndex("batmah"))));
                v4.findViewById(R.id.dsi_content_bat_spent).setVisibility(View.VISIBLE);


                // External power is hidden only when has_ext_pwr_info is 1 and has_usb_pwr_info is
                // not 1. In every other combination the voltage is shown, with a black icon when
                // epwr_n is nonzero and a grey icon without the label when it is zero.
                if (dev.getInt(dev.getColumnIndex("has_ext_pwr_info"))!=1||
                        dev.getInt(dev.getColumnIndex("has_usb_pwr_info"))==1)
                {
                    String epwr_str = dev.getString(dev.getColumnIndex("epwr"));
                    if (dev.getInt(dev.getColumnIndex("epwr_n"))!=0)
                    {
                        DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                    }
                    else
                    {
                        v4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }
                    ((TextView)v4.findViewById(R.id.dsi_content_epwr)).setText(epwr_str);
                }
                else
                {
                    ((TextView)v4.findViewById(R.id.dsi_content_epwr)).setVisibility(View.GONE);
                    v4.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    v4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                }


                // The heater is hidden by default. It reappears only when the device reports
                // external or USB power info and has_heater is nonzero, and heater_raw 1 then
                // tints it red.
                v4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                v4.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                if (dev.getInt(dev.getColumnIndex("has_ext_pwr_info"))==1||
                        dev.getInt(dev.getColumnIndex("has_usb_pwr_info"))==1)
                {
                    if (dev.getInt(dev.getColumnIndex("has_heater"))!=0)
                    {
                        v4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        v4.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);

                        if (dev.getInt(dev.getColumnIndex("heater_raw"))==1)
                        {
                            DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                        }
                        else
                        {
                            DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                            ((TextView)v4.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                        }
                    }
                    //charger indication
                    try {
                        double ipwr = Double.valueOf(ipwr_str.trim());
                        // The charge icon is tinted red only when a reported power source is
                        // present and the battery is below 4.1 V; otherwise it is hidden. If ipwr
                        // does not parse, the empty catch leaves the icon as inflated.
                        if (((dev.getInt(dev.getColumnIndex("has_ext_pwr_info"))==1)&&(dev.getInt(dev.getColumnIndex("ext_pwr"))==1))||
                                ((dev.getInt(dev.getColumnIndex("has_usb_pwr_info"))==1)&&(dev.getInt(dev.getColumnIndex("usb_pwr"))==1)))
                            if (ipwr < 4.1)
                                DrawableCompat.setTint(((ImageView)v4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            else v4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        else v4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                    } catch (Exception e) { }
                }
            }


            View v5 = inflater.inflate(R.layout.dsi_tablet_inout, null);

            if (device_type==13||device_type==20)
            {
                // subtable was moved to its first row at 284 and is still open here; it is closed
                // only after all cards are built, at 913.
                int mline1mode_num = subtable.getInt(subtable.getColumnIndex("Mline1mode_raw"));
                boolean mline1active = subtable.getInt(subtable.getColumnIndex("MLine1Active"))==1;
                boolean mline2active = subtable.getInt(subtable.getColumnIndex("MLine2Active"))==1;

                ((TextView)v5.findViewById(R.id.dsi_content_line1_pol)).setText("");
                ((TextView)v5.findViewById(R.id.dsi_content_line1_pol)).setVisibility(View.GONE);
                if (!mline1active) {
                    DrawableCompat.setTint(((ImageView) v5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) v5.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(((ImageView) v5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) v5.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_on);
                }
                if (mline1mode_num==4)
                {
                    ((TextView) v5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol1));
                }
                else if (mline1mode_num==5)
                {
                    ((TextView) v5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol2));
                }


                if (!mline2active)
                {
                    DrawableCompat.setTint(((ImageView)v5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView)v5.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_off);
                    v5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent comm = new Intent(appContext, NewCommandsActivity.class);
                            // The listener reads dev when the user taps, not when it is set. The
                            // cursor must therefore still be open and on the same row at that
                            // moment. The command sent depends on the line state at bind time: an
                            // inactive line offers turn-on, an active line offers turn-off.
                            // finish() closes this screen after the switch.
                            comm.putExtra("sid",String.valueOf(dev.getLong(dev.getColumnIndex("sid"))));
                            comm.putExtra("name", dev.getString(dev.getColumnIndex("name")));
                            comm.putExtra("id",String.valueOf(dev.getLong(dev.getColumnIndex("_id"))));
                            comm.putExtra("imei", dev.getString(dev.getColumnIndex("imei")));
                            comm.putExtra("lat",dev.getString(dev.getColumnIndex("lat")));
                            comm.putExtra("lng", dev.getString(dev.getColumnIndex("lng")));
                            comm.putExtra("gotocom","micro_line2_turnon");
                            startActivity(comm);
                            finish();
                        }
                    });
                }
                else
                {
                    DrawableCompat.setTint(((ImageView)v5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView)v5.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_on);
                    v5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent comm = new Intent(appContext, NewCommandsActivity.class);
                            comm.putExtra("sid",String.valueOf(dev.getLong(dev.getColumnIndex("sid"))));
                            comm.putExtra("name", dev.getString(dev.getColumnIndex("name")));
                            comm.putExtra("id",String.valueOf(dev.getLong(dev.getColumnIndex("_id"))));
                            comm.putExtra("imei", dev.getString(dev.getColumnIndex("imei")));
                            comm.putExtra("lat",dev.getString(dev.getColumnIndex("lat")));
                            comm.putExtra("lng", dev.getString(dev.getColumnIndex("lng")));
                            comm.putExtra("gotocom","micro_line2_turnoff");
                            startActivity(comm);
                            finish();
                        }
                    });
                }

                // The same listener is attached to both the config icon and its label, so a tap on
                // either opens NewShortCommands with the micro_config command.
                View.OnClickListener configAct = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent comm = new Intent(appContext, NewShortCommands.class);
                        comm.putExtra("sid",String.valueOf(dev.getLong(dev.getColumnIndex("sid"))));
                        comm.putExtra("name", dev.getString(dev.getColumnIndex("name")));
                        comm.putExtra("id",String.valueOf(dev.getLong(dev.getColumnIndex("_id"))));
                        comm.putExtra("imei", dev.getString(dev.getColumnIndex("imei")));
                        comm.putExtra("lat",dev.getString(dev.getColumnIndex("lat")));
                        comm.putExtra("lng", dev.getString(dev.getColumnIndex("lng")));
                        comm.putExtra("gotocom","micro_config");
                        startActivity(comm);
                        finish();
                    }
                };

                v5.findViewById(R.id.dsi_content_toconfig).setOnClickListener(configAct);
                v5.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(configAct);
            }

            // The first inflation is kept only for types 13 and 20, because only that layout has
            // the balance fields used below. All other types replace it with the omega layout at
            // 833.
            View v6 = inflater.inflate(R.layout.dsi_tablet_sens, null);
            if (device_type==13||device_type==20)
            {
                TextView simb2= v6.findViewById(R.id.dsi_content_bal);
                TextView simb_ts2= v6.findViewById(R.id.dsi_content_bal_pack);

                if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("1"))
                {
                    simb2.setText(getString(R.string.nodata));
                    simb_ts2.setVisibility(View.GONE);
                }
                else if (dev.getString(dev.getColumnIndex("device_limit_edit")).equals("0"))
                    simb2.setText(dev.getString(dev.getColumnIndex("textinfo")));

                if (!dev.getString(dev.getColumnIndex("textinfots")).contains("01.01.1970")&&
                        !dev.getString(dev.getColumnIndex("textinfots")).contains(getString(R.string.nodata)))
                    simb_ts2.setText(dev.getString(dev.getColumnIndex("textinfots")));
                else
                    simb_ts2.setVisibility(View.GONE);
            }
            else
            {
                v6 = inflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }

            ((TextView)v6.findViewById(R.id.dsi_content_temp)).setText(dev.getString(dev.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));


            // A v_state of 1 shows movement off and 2 shows movement on; 0 and any other value
            // show no data.
            switch (dev.getInt(dev.getColumnIndex("v_state")))
            {
                case 0: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));break;
                case 1: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_off));break;
                case 2: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_on));break;
                default: ((TextView)v6.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));break;
            }
            if (!dev.getString(dev.getColumnIndex("tmp")).isEmpty()&&
                    !dev.getString(dev.getColumnIndex("tmp")).equals(appContext.getString(R.string.nodata_common)))
            {
                String tmp = dev.getString(dev.getColumnIndex("tmp")).trim();
                try
                {
                    // Integer.parseInt rejects a decimal reading such as "21.5", and the empty
                    // catch then leaves the default tint. Readings below -20 are tinted blue,
                    // readings above 40 red, and everything else black.
                    int tmpnum = Integer.parseInt(tmp);
                    if (tmpnum<-20) DrawableCompat.setTint(((ImageView)v6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_blue));
                    else if (tmpnum>40) DrawableCompat.setTint(((ImageView)v6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else DrawableCompat.setTint(((ImageView)v6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                } catch (Exception e) {}
            }
            ((TextView)v6.findViewById(R.id.dsi_content_temp)).setText(dev.getString(dev.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));


            View v7 = inflater.inflate(R.layout.dsi_tablet_timer, null);
            // Types 13 and 20 show only the time and interval for each timer, plus the mode when
            // it is not blank. Other types show the date as well and hide the mode and extra
            // icons.
            if (device_type==13||device_type==20)
            {
                ((TextView)v7.findViewById(R.id.dsi_content_t1)).setText("T1 "+dev.getString(dev.getColumnIndex("alarmdate_12"))+" "+dev.getString(dev.getColumnIndex("interval_1")));
                if (dev.getString(dev.getColumnIndex("workingmode_1")).trim().isEmpty()) v7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                else ((TextView)v7.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode)+": "+dev.getString(dev.getColumnIndex("workingmode_1")));
                ((TextView)v7.findViewById(R.id.dsi_content_t2)).setText("T2 "+dev.getString(dev.getColumnIndex("alarmdate_22"))+" "+dev.getString(dev.getColumnIndex("interval_2")));
                if (dev.getString(dev.getColumnIndex("workingmode_2")).trim().isEmpty()) v7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                else ((TextView)v7.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode)+": "+dev.getString(dev.getColumnIndex("workingmode_2")));
            }
            else
            {
                v7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                v7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                v7.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                v7.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
                ((TextView)v7.findViewById(R.id.dsi_content_t1)).setText("T1 "+dev.getString(dev.getColumnIndex("alarmdate_11"))+" "+dev.getString(dev.getColumnIndex("alarmdate_12"))+" "+dev.getString(dev.getColumnIndex("interval_1")));
                ((TextView)v7.findViewById(R.id.dsi_content_t2)).setText("T2 "+dev.getString(dev.getColumnIndex("alarmdate_21"))+" "+dev.getString(dev.getColumnIndex("alarmdate_22"))+" "+dev.getString(dev.getColumnIndex("interval_2")));
            }

            View v8 = inflater.inflate(R.layout.dsi_panel_loc, null);
            // The place is trimmed first, so a trailing comma followed by spaces is also removed.
            // For example, "Street 1, " becomes "Street 1". Only one trailing comma is stripped.
            String curlocation = dev.getString(dev.getColumnIndex("place")).trim();
            if (curlocation.endsWith(",")) curlocation = curlocation.substring(0,curlocation.length()-1);
            ((TextView)v8.findViewById(R.id.dsi_content_loc)).setText(curlocation);
            // The anonymous listener can only capture an effectively final variable, and
            // curlocation is reassigned above, so a final copy is made here.
            String finalCurlocation = curlocation;
            ((ImageButton)v8.findViewById(R.id.dsi_content_copyloc)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", finalCurlocation);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy),Toast.LENGTH_SHORT).show();}
            });


            View v9 = inflater.inflate(R.layout.dsi_uplink_state, null);
            ((TextView)v9.findViewById(R.id.dsi_uplink_curstate)).setText(dev.getString(dev.getColumnIndex("ontext")));
            ((TextView)v9.findViewById(R.id.dsi_uplink_toff)).setText(dev.getString(dev.getColumnIndex("timeoff")));
            String imjStatus = dev.getString(dev.getColumnIndex("_on"));
            String autoOff30 = dev.getString(dev.getColumnIndex("off_30days"));
            if (imjStatus.equals("1")) ((ImageView)v9.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.green32);
            else if (imjStatus.equals("0")) { if (autoOff30.equals("1")) ((ImageView)v9.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.red32); else ((ImageView)v9.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.yellow32); }

            // The order of addView calls sets the on-screen order of the cards. The inputs/outputs
            // card v5 exists only for types 13 and 20.
            late_lay.addView(v9);
            late_lay.addView(v1);
            late_lay.addView(v2);
            late_lay.addView(v3);
            late_lay.addView(v4);
            if (device_type==13||device_type==20) late_lay.addView(v5);
            late_lay.addView(v6);
            late_lay.addView(v7);
            late_lay.addView(v8);

            // Closes the cursor opened at 283. The condition must match the one used at 283 and
            // 724, because subtable is null for all other types.
            if (device_type==13||device_type==20) subtable.close();

            //прячем дейли для этих типов, кроме версий железа 8.2 и 8.4
            if ((device_type==14||device_type==17||device_type==21||device_type==22||device_type==23||device_type==24||device_type==26)&&
            !((dev.getString(dev.getColumnIndex("version"))).equals("8.2"))&&
                    !((dev.getString(dev.getColumnIndex("version"))).equals("8.4")))
            {
                findViewById(R.id.newds_daily).setVisibility(View.GONE);
                findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);
                findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                findViewById(R.id.newds_ll17).setVisibility(View.GONE);
            }
        }
        // общие данные - дейли
        TextView mileage = findViewById(R.id.newds_mileage);
        TextView avgspeed = findViewById(R.id.newds_avgsp);
        TextView maxspeed = findViewById(R.id.newds_maxsp);
        TextView movetime = findViewById(R.id.newds_movetime);
        TextView fuel = findViewById(R.id.newds_fuel);
        ImageView imj15 = findViewById(R.id.newds_imj15);
        ImageView imj16 = findViewById(R.id.newds_imj16);
        ImageView imj17 = findViewById(R.id.newds_imj17);
        ImageView imj18 = findViewById(R.id.newds_imj18);
        ImageView imj19 = findViewById(R.id.newds_imj19);
        LinearLayout ll14 = findViewById(R.id.newds_ll14);
        LinearLayout ll15 = findViewById(R.id.newds_ll15);
        LinearLayout ll16 = findViewById(R.id.newds_ll16);
        LinearLayout ll17 = findViewById(R.id.newds_ll17);
        LinearLayout ll18 = findViewById(R.id.newds_ll18);
        mileage.setText(dev.getString(dev.getColumnIndex("mileage")) + " " + getString(R.string.km));
        avgspeed.setText(dev.getString(dev.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        maxspeed.setText(dev.getString(dev.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));
        try
        {
            // movetime is in seconds. For example, 3725 becomes 1 h 2 min 5 s. Zero or a negative
            // value shows "0 hours", and text that does not parse is shown as stored.
            long movetime_long = Long.parseLong(dev.getString(dev.getColumnIndex("movetime")));
            if (movetime_long > 0) {
                long hours = movetime_long/3600;
                long minutes = (movetime_long%3600)/60;
                long seconds = movetime_long%60;
                movetime.setText(String.valueOf(hours) + " " + getString(R.string.hours) + " " + String.valueOf(minutes) +
                        " " + getString(R.string.mins) + " " + String.valueOf(seconds) + " " + getString(R.string.sec));
            }
            else movetime.setText("0 " + getString(R.string.hours));
        } catch (Exception e) {movetime.setText(dev.getString(dev.getColumnIndex("movetime")));}
        fuel.setText(dev.getString(dev.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));
    }

}
