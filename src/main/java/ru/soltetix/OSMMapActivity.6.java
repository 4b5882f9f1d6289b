package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import ru.soltetix.gps_iot.R;
import storage.DeviceDatabase;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The lint rule is silenced because getColumnIndex returns -1 for a missing column. Every column
 * name read below must exist in the cursor passed in, or the getter call fails.
 */
@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {

    /**
     * Intents, preferences and several strings go through this context, so it must be set before
     * fillDeviceInfo runs.
     */
    public static Context appContext;

    DeviceDatabase dbHelper;

    // sid текущего устройства
    int deviceId = -1;

    Y1.e_2 pendingRequest = null;

    androidx.appcompat.app.b_2.a_2 dialogBuilder = null;

    // Заполняет панель сведений об устройстве по записи курсора
    public void fillDeviceInfo(Cursor cursor) {
        TextView newdevmore_curstate = (TextView) findViewById(R.id.newds_curstate);

        getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
        int devtype = cursor.getInt(cursor.getColumnIndex("type"));
        // These types take the card panel path. Types 13 and 20 additionally need a microstats row
        // and get the line panel.
        if (devtype==13 || devtype==14 || devtype==17 || devtype==20
                || devtype==21 || devtype==22 || devtype==23 || devtype==24
                || devtype==26) {
            Cursor microCursor = null;
            // For types 13 and 20 a matching newdevMicrostats row is required, because the line
            // panel later reads microCursor without checking it. If the row is missing, the screen
            // goes to the main activity and the method returns before any panel is built. For
            // other types microCursor stays null, and every later use is guarded by the same type
            // test.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                microCursor = dbHelper.database.query("newdevMicrostats", null,
                        "sid=" + String.valueOf(deviceId), null, null, null, null);
                if (microCursor.moveToFirst() == false) {
                    Log.d("osmmap", "no micro record, goto main");
                    Intent intent = new Intent(appContext, NewSolteTixActivity.class);
                    startActivity(intent);
                    finish();
                    // This early return skips the close near the end of the method, so the cursor
                    // is closed here.
                    microCursor.close();
                    return;
                }
            }

            String device_limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            int owner = cursor.getInt(cursor.getColumnIndex("owner"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String imei = cursor.getString(cursor.getColumnIndex("imei"));
            String sim1 = cursor.getString(cursor.getColumnIndex("phone"));

            String imeiName = imei;

            // убираем строку с надписью Устройство мониторинга
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            // скрываем строку текущего состояния
            newdevmore_curstate.setVisibility(View.GONE);

            LinearLayout newdevmore_late = (LinearLayout) findViewById(R.id.newds_late_lay);
            newdevmore_late.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getLayoutInflater();
            newdevmore_late.removeAllViews();

            View vName = inflater.inflate(R.layout.dsi_tablet_name, null);
            TextView tvImeiName = (TextView) vName.findViewById(R.id.dsi_content_imei);
            tvImeiName.setText(imeiName);
            // The type name comes from newdevtypes. If there is no row for this type, the fallback
            // text "device" is used.
            Cursor typesCursor = dbHelper.database.query("newdevtypes", null,
                    "_id=" + String.valueOf(devtype), null, null, null, null);
            if (typesCursor.moveToFirst()) {
                String typeName = typesCursor.getString(typesCursor.getColumnIndex("name"));
                TextView tvImeiType = (TextView) vName.findViewById(R.id.dsi_content_imei_hint);
                Object[] fmtArgs = {typeName};
                tvImeiType.setText(String.format(getString(R.string.dsi_content_imei_hint), fmtArgs));
            } else {
                String typeName = "device";
                TextView tvImeiType = (TextView) vName.findViewById(R.id.dsi_content_imei_hint);
                Object[] fmtArgs = {typeName};
                tvImeiType.setText(String.format(getString(R.string.dsi_content_imei_hint), fmtArgs));
            }

            TextView tvSim = (TextView) vName.findViewById(R.id.dsi_content_sim);
            // This subset, which excludes 13 and 20, uses the phone_n and phone2_n columns, the
            // omega GSM layout and the dual-SIM rows.
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                tvSim.setText(cursor.getString(cursor.getColumnIndex("phone_n")));
            } else {
                tvSim.setText(sim1);
            }
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 ||devtype == 24 || devtype == 26) {
                // An empty phone2_n hides the second SIM row and its hint.
                if (cursor.getString(cursor.getColumnIndex("phone2_n")).isEmpty()) {
                    vName.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    vName.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                } else {
                    TextView tvSim2 = (TextView) vName.findViewById(R.id.dsi_content_sim2);
                    tvSim2.setText(cursor.getString(cursor.getColumnIndex("phone2_n")));
                    vName.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    vName.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }
            } else {
                vName.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                vName.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }

            View vGsm;
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                vGsm = inflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            } else {
                vGsm = inflater.inflate(R.layout.dsi_tablet_gsm, null);
            }
            String gsm = cursor.getString(cursor.getColumnIndex("gsm"));
            // A reading with a "dB" suffix is shown as text, and its icon comes from the number in
            // front of the suffix, where a smaller number gives a better icon. For "75 dB", the
            // part "75 " trims to 75, which falls in the <=80 band and gives the 66 yellow icon.
            // "dB" at index 0 is not matched here and goes to the plain-level branch below, where
            // parsing fails and "nodata" is shown.
            if (gsm != null && gsm.indexOf("dB")>0) {
                TextView tvGsm=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_tv);
                tvGsm.setText(gsm);
                int iposs = gsm.indexOf("dB");
                gsm = gsm.substring(0, iposs);
                try {
                    int gsmDb = Integer.valueOf(gsm.trim());
                    // Zero is tested before the <=60 band, so 0 gets the empty icon instead of the
                    // full green one.
                    if (gsmDb == 0) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    } else if (gsmDb<=60) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    } else if (gsmDb<=70) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    } else if (gsmDb<=80) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    } else if (gsmDb<=90) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    } else if (gsmDb<=95) {
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    } else {
                        // Above 95 the hint icon also turns red. No lower band changes the hint.
                        ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                        ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ImageView iv_hintGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_hint);
                        iv_hintGsm.setImageResource(R.drawable.dsi_icon_gsm_red);
                    }
                } catch (Exception ex) {
                    ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                    ivGsm.setVisibility(View.GONE);
                    TextView tvNodata=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_tv);
                    tvNodata.setText(getString(R.string.nodata));
                }

            }
            else {
                // Without "dB" the value is a bar level from 0 to 8. A null or empty value, or an
                // integer outside 0..8, leaves the layout defaults. Non-integer text shows
                // "nodata".
                try {
                    if (gsm!=null && !gsm.isEmpty()) {
                        int gsmLvl = Integer.valueOf(gsm.trim());
                        switch (gsmLvl) {
                            case 0:
                                ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm.setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm.setText(getString(R.string.gsm_level0));
                                break;
                            case 1:
                                ImageView ivGsm1 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm1.setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                TextView tvGsm1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm1.setText(getString(R.string.gsm_level1));
                                break;
                            case 2:
                                ImageView ivGsm2 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm2.setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                TextView tvGsm2 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm2.setText(getString(R.string.gsm_level2));
                                break;
                            case 3:
                                ImageView ivGsm3 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm3.setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                TextView tvGsm3 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm3.setText(getString(R.string.gsm_level3));
                                break;
                            case 4:
                                ImageView ivGsm4 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm4.setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                TextView tvGsm4 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm4.setText(getString(R.string.gsm_level4));
                                break;
                            case 5:
                                ImageView ivGsm5 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm5.setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                TextView tvGsm5 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm5.setText(getString(R.string.gsm_level5));
                                break;
                            // Levels 6, 7 and 8 share the full green icon and differ only in their
                            // text.
                            case 6:
                                ImageView ivGsm6 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm6.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                TextView tvGsm6 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm6.setText(getString(R.string.gsm_level6));
                                break;
                            case 7:
                                ImageView ivGsm7 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm7.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                TextView tvGsm7 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm7.setText(getString(R.string.gsm_level7));
                                break;
                            case 8:
                                ImageView ivGsm8 = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                                ivGsm8.setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                TextView tvGsm8 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_tv);
                                tvGsm8.setText(getString(R.string.gsm_level8));
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ImageView ivGsm = (ImageView) vGsm.findViewById(R.id.dsi_content_gsm_iv);
                    ivGsm.setVisibility(View.GONE);
                    TextView tvNodata=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_tv);
                    tvNodata.setText(getString(R.string.nodata));
                }
            }
            TextView tvGsm_ts=(TextView)vGsm.findViewById(R.id.dsi_content_gsm_ts);
            tvGsm_ts.setText(cursor.getString(cursor.getColumnIndex("gsm_ts")));
            TextView tvLbs=(TextView)vGsm.findViewById(R.id.dsi_content_lbs);
            tvLbs.setText(cursor.getString(cursor.getColumnIndex("lbs")));
            // The two arrays are parallel: gsmOperVals[i] is the label for gsmOperCodes[i]. They
            // must stay the same length, or the index into gsmOperVals goes out of range.
            String[] gsmOperCodes = getResources().getStringArray(R.array.mnc_codes);
            String[] gsmOperVals = getResources().getStringArray(R.array.mnc_values);

            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                String cur_mnc = cursor.getString(cursor.getColumnIndex("cur_mnc"));
                TextView tvGsmCurrOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_cur_oper);
                // Placeholders are written first, so an operator code with no match in the array
                // keeps "nodata" after the loop.
                tvGsmCurrOper.setText(getString(R.string.nc_custom1_oper_hint) + ":" +
                        getString(R.string.nodata_common));
                TextView tvGsmOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                tvGsmOper.setText(getString(R.string.nodata_common));
                TextView tvGsmOper2 = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                tvGsmOper2.setText(getString(R.string.nodata_common));
                String sim1_mnc = cursor.getString(cursor.getColumnIndex("sim1_mnc"));
                String sim2_mnc = cursor.getString(cursor.getColumnIndex("sim2_mnc"));
                final SharedPreferences prefs = appContext.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // The tap hint card is shown until the user taps it once. The flag is then saved
                // in preferences and hides the card on every later fill.
                boolean isSimUpdatedHint = prefs.getBoolean("simbal_refresh_hint", false);
                if (isSimUpdatedHint) {
                    vGsm.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                } else {
                    vGsm.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setVisibility(View.GONE);
                            prefs.edit().putBoolean("simbal_refresh_hint", true).apply();
                        }
                    });
                }
                for (int i=0; i<gsmOperCodes.length; i++) {
                    if (cur_mnc.equals(gsmOperCodes[i])) {
                        TextView tvGsmCurrOper_1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_cur_oper);
                        tvGsmCurrOper_1.setText(getString(R.string.nc_custom1_oper_hint) + ":" +
                                gsmOperVals[i]);
                    }
                    if (sim1_mnc.equals(gsmOperCodes[i])) {
                        // Font size shrinks with the label length: up to 5 characters gives 12sp,
                        // 6 to 8 gives 10sp, and 9 or more gives 8sp. A 7-character label gets
                        // 10sp, and an 11-character label first gets 10sp and then 8sp.
                        if (gsmOperVals[i].length() > 5) {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gsmOperVals[i].length() > 8) {
                                tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                            }
                        }
                        else {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        }
                        TextView tvGsmOper_1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                        tvGsmOper_1.setText(gsmOperVals[i]);

                    }
                    // The tag marks the SIM slot, 1 or 2, for refreshSimBal. The view is looked up
                    // through the activity at click time, which resolves only after vGsm has been
                    // added to newdevmore_late.
                    vGsm.findViewById(R.id.dsi_content_gsmoper).setTag(1);
                    vGsm.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                                }
                            }
                    );

                    if (sim2_mnc.equals(gsmOperCodes[i])) {
                        if (gsmOperVals[i].length() > 5) {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gsmOperVals[i].length() > 8) {
                                tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                            }
                        }
                        else {
                            TextView tvOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                            tvOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        }
                        TextView tvGsmOper2_1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                        tvGsmOper2_1.setText(gsmOperVals[i]);
                    }
                    // Tag 2 marks the second SIM slot for refreshSimBal, matching tag 1 on the
                    // first.
                    vGsm.findViewById(R.id.dsi_content_gsmoper2).setTag(2);
                    vGsm.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                                }
                            }

                    );

                }
                // An empty balance string shows the common placeholder instead of a blank cell.
                if (cursor.getString(cursor.getColumnIndex("sim1_bal")).isEmpty()) {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim1bal);
                    tvGsm.setText(getString(R.string.nodata_common));
                } else {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim1bal);
                    tvGsm.setText(cursor.getString(cursor.getColumnIndex("sim1_bal")));
                }
                if (cursor.getString(cursor.getColumnIndex("sim2_bal")).isEmpty()) {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim2bal);
                    tvGsm.setText(getString(R.string.nodata_common));
                } else {
                    TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim2bal);
                    tvGsm.setText(cursor.getString(cursor.getColumnIndex("sim2_bal")));
                }
                // With two SIMs, the slot in use gets the green background: used_sim 1 means slot
                // 1, and any other value means slot 2. With one SIM, the row and balance of the
                // unused slot are hidden.
                if (cursor.getInt(cursor.getColumnIndex("sim_cnt")) == 2) {
                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1)
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                        tvGsm.setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                    else
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                        tvGsm.setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }

                } else {
                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1)
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper2);
                        tvGsm.setVisibility(View.GONE);
                        TextView tvGsm_bal = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim2bal);
                        tvGsm_bal.setVisibility(View.GONE);
                    }
                    else
                    {
                        TextView tvGsm = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                        tvGsm.setVisibility(View.GONE);
                        TextView tvGsm_bal1 = (TextView) vGsm.findViewById(R.id.dsi_content_gsm_sim1bal);
                        tvGsm_bal1.setVisibility(View.GONE);
                    }
                }
            }
            else {
                String mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                TextView tvGsmOper = (TextView) vGsm.findViewById(R.id.dsi_content_gsmoper);
                tvGsmOper.setText(getString(R.string.nodata_common));
                // Every match is applied, so if a code appears twice in the array the later label
                // wins.
                for (int i=0; i<gsmOperCodes.length; i++) {
                    if (mnc.equals(gsmOperCodes[i])) {
                        if (gsmOperVals[i].length() > 5) {
                            tvGsmOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gsmOperVals[i].length() > 8) {
                                tvGsmOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                            }
                        }
                        else {
                            tvGsmOper.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        }
                        tvGsmOper.setText(gsmOperVals[i]);
                    }
                }
            }
            View vGps = inflater.inflate(R.layout.dsi_tablet_gps, null);
            String satellites = cursor.getString(cursor.getColumnIndex("sat"));
            // The placeholder string in place of a satellite count tints the GPS icon red.
            if (satellites.equals(appContext.getString(R.string.nodata_common))) {
                ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_red));
            } else {
                try {
                    // Satellite bands: 0 to 2 is red, 3 to 5 is yellow, and 6 or more is green.
                    // Text that does not parse as an integer is also red.
                    int satC = Integer.parseInt(satellites);
                    if (satC <= 2) {
                        ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                        DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_red));
                    } else if (satC <= 5) {
                        ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                        DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_yellow));
                    } else {
                        ImageView ivGps = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                        DrawableCompat.setTint(ivGps.getDrawable(), getResources().getColor(R.color.dsi_green));
                    }

                } catch (Exception ex) {
                    ImageView it = (ImageView) vGps.findViewById(R.id.dsi_content_gps_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                }
            }
            TextView tvGps = (TextView) vGps.findViewById(R.id.dsi_content_gps);
            tvGps.setText(satellites);
            String speedStr = cursor.getString(cursor.getColumnIndex("v"));

            // The "nodata" marker is shown as the common placeholder. Commas become line breaks,
            // so "a,b" shows on two lines.
            if (speedStr.equals(getString(R.string.nodata))) {
                speedStr = getString(R.string.nodata_common);
            }
            speedStr = speedStr.replace(",", "\n");

            TextView tvSpeed = (TextView) vGps.findViewById(R.id.dsi_content_speed);
            tvSpeed.setText(speedStr);

            TextView tvH = (TextView) vGps.findViewById(R.id.dsi_content_h);
            tvH.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("height"))) + getString(R.string.metr));

            TextView tvCrAcc = (TextView) vGps.findViewById(R.id.dsi_content_cracc);
            tvCrAcc.setText(String.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) + getString(R.string.metr));

            TextView tvCoords = (TextView) vGps.findViewById(R.id.dsi_content_coords);
            tvCoords.setText(cursor.getString(cursor.getColumnIndex("tscrd")) + "  " + cursor.getString(cursor.getColumnIndex("lat")) + " " + cursor.getString(cursor.getColumnIndex("lng")));

            View vPower = inflater.inflate(R.layout.dsi_tablet_power, null);
            String ipwrStr = cursor.getString(cursor.getColumnIndex("ipwr"));
            ImageView imgpwr = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
            imgpwr.setVisibility(View.GONE);
            // The battery icon is shown only for a real reading. It is hidden again below if the
            // value does not parse as a number.
            if (!ipwrStr.isEmpty() && !ipwrStr.equals(appContext.getString(R.string.nodata_common))) {
                imgpwr.setVisibility(View.VISIBLE);
            }
            try {
                // Levels run from 1 (full, 100 green) to 5 (empty, 0 red). For types 13 and 20,
                // 3.7 V passes >=3.61 but not >=3.9, which gives level 3 and the 50 yellow icon.
                int lvl = 1;
                double power = Double.valueOf(ipwrStr.trim());
                if (devtype == 13 || devtype == 20) {
                    if (power >= 4.1) lvl = 1;
                    else if (power >= 3.9) lvl = 2;
                    else if (power >= 3.61) lvl = 3;
                    else if (power >= 3.31) lvl = 4;
                    else lvl = 5;
                } else if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                        || devtype == 23 || devtype == 24 || devtype == 26) {
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    // These thresholds apply to firmware versions not listed below. The
                    // comparisons use a strict >, so a value exactly on a threshold drops one
                    // level.
                    double one, two, three, four;
                    one = 5.94;
                    two = 5.59;
                    three = 4.69;
                    four = 4.49;

                    // Each version string appears in only one of these two lists, so the order of
                    // the two checks does not matter. With version 8.3 and 4.6 V, the value is
                    // above 4.59 but not above 4.94, which gives level 2.
                    if (version.equals("8.2") || version.equals("8.4") || version.equals("8.0")) {
                        one = 4.09;
                        two = 3.89;
                        three = 3.59;
                        four = 3.29;
                    }
                    if (version.equals("8.3") || version.equals("8.5") || version.equals("8.7")) {
                        one = 4.94;
                        two = 4.59;
                        three = 4.29;
                        four = 3.99;
                    }
                    if (power > one) lvl = 1;
                    else if (power > two) lvl = 2;
                    else if (power > three) lvl = 3;
                    else if (power > four) lvl = 4;
                    else lvl = 5;
                } else {
                    // Other types split at type 12. Types 12 and higher use the lower threshold
                    // set.
                    if (devtype >= 12) {
                        if (power >= 4.95) lvl = 1;
                        else if (power >= 4.6) lvl = 2;
                        else if (power >= 4.31) lvl = 3;
                        else if (power >= 4.01) lvl = 4;
                        else lvl = 5;
                    } else {
                        if (power >= 5.95) lvl = 1;
                        else if (power >= 5.7) lvl = 2;
                        else if (power >= 5.51) lvl = 3;
                        else if (power >= 5.21) lvl = 4;
                        else lvl = 5;
                    }
                }
                switch (lvl) {
                    case 1:
                        ImageView iiv_bat1 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat1.setImageResource(R.drawable.dsi_icon_battery_100_green);
                        break;
                    case 2:
                        ImageView iiv_bat2 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat2.setImageResource(R.drawable.dsi_icon_battery_75_green);
                        break;
                    case 3:
                        ImageView iiv_bat3 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat3.setImageResource(R.drawable.dsi_icon_battery_50_yellow);
                        break;
                    case 4:
                        ImageView iiv_bat4 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat4.setImageResource(R.drawable.dsi_icon_battery_25_red);
                        break;
                    case 5:
                        ImageView iiv_bat5 = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                        iiv_bat5.setImageResource(R.drawable.dsi_icon_battery_0_red);
                        break;
                }

            } catch (Exception ex) {
                imgpwr = (ImageView) vPower.findViewById(R.id.dsi_content_bat_iv);
                imgpwr.setVisibility(View.GONE);
            }

            TextView tvCurBat = (TextView) vPower.findViewById(R.id.dsi_content_bat);
            // The raw ipwr string is shown with the volt suffix even when it did not parse.
            tvCurBat.setText(ipwrStr + getString(R.string.volt));
            if (devtype == 13 || devtype == 20) {
                TextView tvBatSpent = (TextView) vPower.findViewById(R.id.dsi_content_bat_spent);
                tvBatSpent.setText(getString(R.string.dsi_bat_limit_micro));
                if (cursor.getInt(cursor.getColumnIndex("heater_on")) == 0) {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                    tvHeat.setText(R.string.off);
                } else {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                    tvHeat.setText(R.string.on);
                }
                if (cursor.getInt(cursor.getColumnIndex("charger_on")) == 0) {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_charge);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));

                } else {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_charge);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                }
                String epwr = cursor.getString(cursor.getColumnIndex("epwr"));
                // A non-zero epwr_n marks an external power reading. Zero greys the icon and hides
                // its label.
                if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_black));
                } else {
                    vPower.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                TextView tvExpl = (TextView) vPower.findViewById(R.id.dsi_content_epwr);
                tvExpl.setText(epwr);
            } else {
                TextView tvBatSpent = (TextView) vPower.findViewById(R.id.dsi_content_bat_spent);
                // The spent capacity from batmah is inserted into the formatted resource string.
                tvBatSpent.setText(getString(R.string.dsi_bat_spent_pre, cursor.getString(cursor.getColumnIndex("batmah"))));
                tvBatSpent.setVisibility(View.VISIBLE);
                // A device with external-power info but no USB-power info hides the whole
                // external-power row.
                if (cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1 &&
                        cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) != 1) {
                    TextView epwrTextLabel = (TextView) vPower.findViewById(R.id.dsi_content_epwr);
                    epwrTextLabel.setVisibility(View.GONE);
                    vPower.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    vPower.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String epwr = cursor.getString(cursor.getColumnIndex("epwr"));
                    if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                        ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_black));
                    } else {
                        vPower.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_epwr_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }
                    TextView tvExpl = (TextView) vPower.findViewById(R.id.dsi_content_epwr);
                    tvExpl.setText(epwr);
                }
                // The heater row starts hidden and is shown below only when the device reports a
                // heater.
                vPower.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                vPower.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                if (cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1
                        || cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1) {
                    if (cursor.getInt(cursor.getColumnIndex("has_heater")) != 0) {
                        vPower.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        vPower.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (cursor.getInt(cursor.getColumnIndex("heater_raw")) == 1) {
                            ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                            DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                            TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                            tvHeat.setText(R.string.on);
                        } else {
                            ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_heat);
                            DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                            TextView tvHeat = (TextView) vPower.findViewById(R.id.dsi_content_heat_tv);
                            tvHeat.setText(R.string.off);
                        }
                    }
                    try {
                        double power = Double.valueOf(ipwrStr.trim());
                        // The charge icon turns red only when a reported power source is connected
                        // and the voltage is under 4.1. Otherwise it is hidden. If ipwr does not
                        // parse, the icon keeps its layout state.
                        if (((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1 && cursor.getInt(cursor.getColumnIndex("ext_pwr")) == 1) ||
                                (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1 && cursor.getInt(cursor.getColumnIndex("usb_pwr")) == 1)) && power < 4.1) {
                            ImageView it = (ImageView) vPower.findViewById(R.id.dsi_content_charge);
                            DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                        } else {
                            vPower.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            View vInOut = inflater.inflate(R.layout.dsi_tablet_inout, null);
            if (devtype == 13 || devtype == 20) {

                // microCursor is still positioned on the row found by moveToFirst above and is
                // closed only after the last panel is added. Mode 4 and mode 5 each pick a
                // polarity label, and any other mode leaves it empty.
                int mode = microCursor.getInt(microCursor.getColumnIndex("Mline1mode_raw"));
                boolean line1_on = (microCursor.getInt(microCursor.getColumnIndex("MLine1Active")) == 1);
                boolean line2_on = (microCursor.getInt(microCursor.getColumnIndex("MLine2Active")) == 1);
                TextView tvLin1pol = (TextView) vInOut.findViewById(R.id.dsi_content_line1_pol);
                tvLin1pol.setText("");
                tvLin1pol.setVisibility(View.GONE);
                if (!line1_on) {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line1_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    TextView tvline1 = (TextView) vInOut.findViewById(R.id.dsi_content_line1);
                    tvline1.setText(R.string.dsi_inout_line1_off);
                } else {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line1_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    TextView tvline1 = (TextView) vInOut.findViewById(R.id.dsi_content_line1);
                    tvline1.setText(R.string.dsi_inout_line1_on);
                }

                if (mode == 4) {
                    tvLin1pol.setText(getString(R.string.nc_custom_micro_config_pol1));
                } else if (mode == 5) {
                    tvLin1pol.setText(getString(R.string.nc_custom_micro_config_pol2));
                }


                if (!line2_on) {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line2_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    TextView tvline2 = (TextView) vInOut.findViewById(R.id.dsi_content_line2);
                    tvline2.setText(R.string.dsi_inout_line2_off);
                    vInOut.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(appContext, NewCommandsActivity.class);

                            intent.putExtra("sid", String.valueOf(cursor.getLong(cursor.getColumnIndex("sid"))));
                            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                            intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                            intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnon");

                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    ImageView it = (ImageView) vInOut.findViewById(R.id.dsi_content_line2_iv);
                    DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    TextView tvline2 = (TextView) vInOut.findViewById(R.id.dsi_content_line2);
                    tvline2.setText(R.string.dsi_inout_line2_on);
                    vInOut.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(appContext, NewCommandsActivity.class);

                            intent.putExtra("sid", String.valueOf(cursor.getLong(cursor.getColumnIndex("sid"))));
                            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                            intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                            intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnoff");

                            startActivity(intent);
                            finish();
                        }
                    });
                }

                // The config icon and its label share one listener, which opens the short-commands
                // screen with the same device extras.
                View.OnClickListener gotoMicroCfg = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(appContext, NewShortCommands.class);

                        intent.putExtra("sid", String.valueOf(cursor.getLong(cursor.getColumnIndex("sid"))));
                        intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                        intent.putExtra("id", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                        intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                        intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                        intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                        intent.putExtra("gotocom", "micro_config");

                        startActivity(intent);
                        finish();
                    }
                };

                vInOut.findViewById(R.id.dsi_content_toconfig).setOnClickListener(gotoMicroCfg);
                vInOut.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(gotoMicroCfg);
            }

            View vSensors = inflater.inflate(R.layout.dsi_tablet_sens, null);
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                TextView tvBal = (TextView) vSensors.findViewById(R.id.dsi_content_bal);
                TextView tvBalPack = (TextView) vSensors.findViewById(R.id.dsi_content_bal_pack);
                // device_limit_edit "1" shows "nodata" and hides the package line. "0" shows
                // textinfo. Any other value leaves the layout text.
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    tvBal.setText(getString(R.string.nodata));
                    tvBalPack.setVisibility(View.GONE);
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    tvBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                }

                // A timestamp on 01.01.1970, or one containing the "nodata" marker, counts as no
                // timestamp and hides the line.
                if (cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                        cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                    tvBalPack.setVisibility(View.GONE);
                } else {
                    tvBalPack.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
                }
            } else {
                // The panel is replaced before the temperature and direction fields are looked up,
                // so those lookups must stay below this line.
                vSensors = inflater.inflate(R.layout.dsi_panel_sens_omega, null);

            }
            TextView tvSensT_1 = (TextView) vSensors.findViewById(R.id.dsi_content_temp);
            tvSensT_1.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));

            int v_state = cursor.getInt(cursor.getColumnIndex("v_state"));
            // Motion state 1 means stopped and 2 means moving. Zero and any unknown value show
            // "nodata".
            switch (v_state)
            {
                case 0:
                    TextView dirTv = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv.setText(getString(R.string.nodata));
                    break;
                case 1:
                    TextView dirTv_1 = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv_1.setText(getString(R.string.dsi_movement_off));
                    break;
                case 2:
                    TextView dirTv_2 = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv_2.setText(getString(R.string.dsi_movement_on));
                    break;
                default:
                    TextView dirTv_default = (TextView) vSensors.findViewById(R.id.dsi_content_dir);
                    dirTv_default.setText(getString(R.string.nodata));
                    break;
            }


            // Empty text or the placeholder leaves the layout tint. Below -20 the icon is blue,
            // above 40 it is red, and -20 through 40 inclusive it is black. Non-integer text also
            // leaves the tint unchanged.
            if (cursor.getString(cursor.getColumnIndex("tmp")).isEmpty() ||
                    cursor.getString(cursor.getColumnIndex("tmp")).equals(appContext.getString(R.string.nodata_common))) {

            } else {
                String tempStr = cursor.getString(cursor.getColumnIndex("tmp")).trim();
                try {
                    int tempInt = Integer.parseInt(tempStr);
                    if (tempInt < -20) {
                        ImageView it = (ImageView) vSensors.findViewById(R.id.dsi_content_temp_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_blue));
                    } else if (tempInt > 40) {
                        ImageView it = (ImageView) vSensors.findViewById(R.id.dsi_content_temp_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_red));
                    } else {
                        ImageView it = (ImageView) vSensors.findViewById(R.id.dsi_content_temp_iv);
                        DrawableCompat.setTint(it.getDrawable(), getResources().getColor(R.color.dsi_black));
                    }
                } catch (Exception ex) {
                }
            }

            TextView tvSensT = (TextView) vSensors.findViewById(R.id.dsi_content_temp);
            tvSensT.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + appContext.getString(R.string.cels));

            View vTimers = inflater.inflate(R.layout.dsi_tablet_timer, null);
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                TextView tvT1 = (TextView) vTimers.findViewById(R.id.dsi_content_t1);
                tvT1.setText("T1 " + cursor.getString(cursor.getColumnIndex("alarmdate_12")) + " " + cursor.getString(cursor.getColumnIndex("interval_1")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).trim().isEmpty()) {
                    vTimers.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                } else {
                    TextView tvT1Mode = (TextView) vTimers.findViewById(R.id.dsi_content_t1mode);
                    tvT1Mode.setText(getString(R.string.dsi_t_mode) + ": " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                }

                TextView tvT2 = (TextView) vTimers.findViewById(R.id.dsi_content_t2);
                tvT2.setText("T2 " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + " " + cursor.getString(cursor.getColumnIndex("interval_2")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).trim().isEmpty()) {
                    vTimers.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                } else {
                    TextView tvT2Mode = (TextView) vTimers.findViewById(R.id.dsi_content_t2mode);
                    tvT2Mode.setText(getString(R.string.dsi_t_mode) + ": " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            } else {
                // Other types have no working mode or extra timer icons, and their timer lines add
                // alarmdate_11 and alarmdate_21.
                vTimers.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                vTimers.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                vTimers.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                vTimers.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);

                TextView tvT1 = (TextView) vTimers.findViewById(R.id.dsi_content_t1);
                tvT1.setText("T1 " + cursor.getString(cursor.getColumnIndex("alarmdate_11")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")) + " " + cursor.getString(cursor.getColumnIndex("interval_1")));
                TextView tvT2 = (TextView) vTimers.findViewById(R.id.dsi_content_t2);
                tvT2.setText("T2 " + cursor.getString(cursor.getColumnIndex("alarmdate_21")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + " " + cursor.getString(cursor.getColumnIndex("interval_2")));
            }

            View vLocFull = inflater.inflate(R.layout.dsi_panel_loc, null);

            // A trailing comma is trimmed after whitespace, so "street 1, " becomes "street 1".
            // The same text is what gets copied.
            String adres = cursor.getString(cursor.getColumnIndex("place")).trim();
            if (adres.endsWith(",")) {
                adres = adres.substring(0, adres.length() - 1);
            }

            TextView tvLoc = (TextView) vLocFull.findViewById(R.id.dsi_content_loc);
            tvLoc.setText(adres);
            // The listener needs an effectively final copy of the trimmed address.
            final String locText = adres;
            vLocFull.findViewById(R.id.dsi_content_copyloc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", locText);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(appContext, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            View vUplink = inflater.inflate(R.layout.dsi_uplink_state, null);
            TextView nikstate = (TextView) vUplink.findViewById(R.id.dsi_uplink_curstate);
            nikstate.setText(cursor.getString(cursor.getColumnIndex("ontext")));
            TextView t = (TextView) vUplink.findViewById(R.id.dsi_uplink_toff);
            t.setText(cursor.getString(cursor.getColumnIndex("timeoff")));
            String on = cursor.getString(cursor.getColumnIndex("_on"));
            String off_30days = cursor.getString(cursor.getColumnIndex("off_30days"));
            // "_on" = "1" is green. "0" is red when off_30days is "1" and yellow otherwise. Any
            // other value keeps the layout image.
            if (on.equals("1")) {
                ImageView iv = (ImageView) vUplink.findViewById(R.id.dsi_uplink_img);
                iv.setImageResource(R.drawable.green32);
            } else if (on.equals("0")) {
                if (off_30days.equals("1")) {
                    ImageView iv = (ImageView) vUplink.findViewById(R.id.dsi_uplink_img);
                    iv.setImageResource(R.drawable.red32);
                } else {
                    ImageView iv = (ImageView) vUplink.findViewById(R.id.dsi_uplink_img);
                    iv.setImageResource(R.drawable.yellow32);
                }
            }
            // Panels are added in display order, with the uplink state on top. The line panel is
            // added only for types 13 and 20, because only they fill it.
            newdevmore_late.addView(vUplink);

            newdevmore_late.addView(vName);
            newdevmore_late.addView(vGsm);
            newdevmore_late.addView(vGps);
            newdevmore_late.addView(vPower);
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                newdevmore_late.addView(vInOut);
            }
            newdevmore_late.addView(vSensors);
            newdevmore_late.addView(vTimers);
            newdevmore_late.addView(vLocFull);

            // This is the last use of microCursor. None of the click listeners read it, so closing
            // it here does not affect them.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 13 || cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                microCursor.close();
            }
            // Only versions 8.2 and 8.4 keep the daily statistics rows. Every other version hides
            // them.
            if (devtype == 14 || devtype == 17 || devtype == 21 || devtype == 22
                    || devtype == 23 || devtype == 24 || devtype == 26) {
                if (cursor.getString(cursor.getColumnIndex("version")).equals("8.2") || cursor.getString(cursor.getColumnIndex("version")).equals("8.4")) {
                } else {
                    findViewById(R.id.newds_daily).setVisibility(View.GONE);
                    findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll17).setVisibility(View.GONE);
                }
            }
        } else {
            newdevmore_curstate.setText(cursor.getString(cursor.getColumnIndex("ontext")));

// обновляется дата отключения
            TextView timeoff = (TextView) findViewById(R.id.newds_timeoff);
            ImageView onimj = (ImageView) findViewById(R.id.newds_onimj);
            TextView nGsm = (TextView) findViewById(R.id.newds_gsm);
            TextView nSat = (TextView) findViewById(R.id.newds_sat);
            TextView nIpwr = (TextView) findViewById(R.id.newds_ipwr);
            TextView nIpwrMax = (TextView) findViewById(R.id.newds_ipwr_max);
            TextView nEpwr = (TextView) findViewById(R.id.newds_epwr);
            TextView nV = (TextView) findViewById(R.id.newds_v);
            TextView nTmp = (TextView) findViewById(R.id.newds_tmp);
            TextView nGeo = (TextView) findViewById(R.id.newds_geo);
            TextView nTscrd = (TextView) findViewById(R.id.newds_tscrd);
            TextView nPanic = (TextView) findViewById(R.id.newds_panic);
            TextView nAlarm = (TextView) findViewById(R.id.newds_alarm);
            TextView nT1 = (TextView) findViewById(R.id.newds_t1);
            TextView nT2 = (TextView) findViewById(R.id.newds_t2);
            TextView nPlace = (TextView) findViewById(R.id.newds_geo2);
            TextView nAlwayson = (TextView) findViewById(R.id.newds_settings);
            timeoff.setText(cursor.getString(cursor.getColumnIndex("timeoff")));

            String on = cursor.getString(cursor.getColumnIndex("_on"));
            String off_30days = cursor.getString(cursor.getColumnIndex("off_30days"));

            // This uses the same colour rule as the uplink panel: "1" is green, and "0" is red or
            // yellow depending on off_30days.
            if (on.equals("1"))
                onimj.setImageResource(R.drawable.green32);
            else if (on.equals("0")) {
                if (off_30days.equals("1"))
                    onimj.setImageResource(R.drawable.red32);
                else
                    onimj.setImageResource(R.drawable.yellow32);
            }

            nGsm.setText(cursor.getString(cursor.getColumnIndex("gsm")));
            nSat.setText(cursor.getString(cursor.getColumnIndex("sat")));

            // An ipwr of "0" is shown as absent. batmah "0" drops the capacity part, so the line
            // shows only the voltage.
            if (cursor.getString(cursor.getColumnIndex("ipwr")).equals("0"))
                nIpwr.setText(getString(R.string.absent));
            else {
                if (!cursor.getString(cursor.getColumnIndex("batmah")).equals("0"))
                    nIpwr.setText(cursor.getString(cursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " + cursor.getString(cursor.getColumnIndex("batmah")) + " " + getString(R.string.mah));
                else
                    nIpwr.setText(cursor.getString(cursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
            }

            nIpwrMax.setVisibility(View.GONE);
            // Only types 12, 16 and 18 show a maximum capacity hint. All other types keep it
            // hidden.
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                case 12:
                    nIpwrMax.setVisibility(View.VISIBLE);
                    nIpwrMax.setText(String.format(getResources().getString(R.string.newds_ipwr_max_hint), "1100"));
                    break;
                case 16:
                    nIpwrMax.setVisibility(View.VISIBLE);
                    nIpwrMax.setText(String.format(getResources().getString(R.string.newds_ipwr_max_hint), "2200"));
                    break;
                case 18:
                    nIpwrMax.setVisibility(View.VISIBLE);
                    nIpwrMax.setText(String.format(getResources().getString(R.string.newds_ipwr_max_hint), "3500"));
                    break;
            }

            nEpwr.setText(cursor.getString(cursor.getColumnIndex("epwr")));

            nV.setText(cursor.getString(cursor.getColumnIndex("v")));

            nTmp.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + getString(R.string.cels));

            nGeo.setText(cursor.getString(cursor.getColumnIndex("lng")) + "  " + cursor.getString(cursor.getColumnIndex("lat")));
            nTscrd.setText(cursor.getString(cursor.getColumnIndex("tscrd")));
            nPanic.setText(cursor.getString(cursor.getColumnIndex("panic")));
            nAlarm.setText(cursor.getString(cursor.getColumnIndex("alarm")));


            String alertDate = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            // The date 01.01.1970 means no timer is set.
            if (alertDate.equals("01.01.1970"))
                nT1.setText(getString(R.string.nodata));
            else {

                //if there fixid mode
                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).equals("F"))
                    nT1.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_1")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                else if (cursor.getInt(cursor.getColumnIndex("type")) == 12) {
                    alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                    alertDate += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                    alertDate += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                    nT1.setText(alertDate);
                } else {
                    // Date and time are joined and parsed as "dd.MM.yyyy HH:mm" in the default
                    // time zone. A moment already past shows only the interval. A future moment,
                    // or text that does not parse, shows the full date, time, interval and mode.
                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    try {
                        Date alert = df.parse(cursor.getString(cursor.getColumnIndex("alarmdate_11")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")));

                        Date current = new Date();


                        if (current.after(alert)) {
                            nT1.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_1")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_1")));

                        } else {
                            alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                            alertDate += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                            alertDate += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                            nT1.setText(alertDate);
                        }


                    } catch (ParseException e) {
                        alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                        alertDate += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                        alertDate += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                        nT1.setText(alertDate);
                    }
                }
            }
            // Timer 2 follows the same rules as timer 1, using the *_2 columns.
            alertDate = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (alertDate.equals("01.01.1970"))
                nT2.setText(getString(R.string.nodata));
            else {
                //if there fixid mode
                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).equals("F")) {
                    nT2.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_2")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                } else if (cursor.getInt(cursor.getColumnIndex("type")) == 12) {
                    alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", ";
                    alertDate += cursor.getString(cursor.getColumnIndex("interval_2")) + ", ";
                    alertDate += cursor.getString(cursor.getColumnIndex("workingmode_2"));
                    nT2.setText(alertDate);
                } else {
                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    try {
                        Date alert = df.parse(cursor.getString(cursor.getColumnIndex("alarmdate_21")) + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")));

                        Date current = new Date();


                        if (current.after(alert))
                            nT2.setText(getString(R.string.interval) + " " + cursor.getString(cursor.getColumnIndex("interval_2")) + ", " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                        else {
                            alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", ";
                            alertDate += cursor.getString(cursor.getColumnIndex("interval_2")) + ", ";
                            alertDate += cursor.getString(cursor.getColumnIndex("workingmode_2"));
                            nT2.setText(alertDate);
                        }


                    } catch (ParseException e) {
                        alertDate += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", ";
                        alertDate += cursor.getString(cursor.getColumnIndex("interval_2")) + ", ";
                        alertDate += cursor.getString(cursor.getColumnIndex("workingmode_2"));
                        nT2.setText(alertDate);


                    }
                }
            }
            nPlace.setText(cursor.getString(cursor.getColumnIndex("place")));

            nAlwayson.setText(cursor.getString(cursor.getColumnIndex("alwayson")));

            String device_limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));

            // The overflow block is hidden when device_limit_edit is "1".
            if (device_limit_edit.equals("1"))
                findViewById(R.id.newsd_overflow).setVisibility(View.GONE);

            if (cursor.getInt(cursor.getColumnIndex("type")) == 12) {
                LinearLayout extpwr = (LinearLayout) findViewById(R.id.newds_extpwr_lay);
                LinearLayout alarmb = (LinearLayout) findViewById(R.id.newds_alarmb_lay);

                extpwr.setVisibility(View.GONE);
                alarmb.setVisibility(View.GONE);
            }
            findViewById(R.id.newds_simbal_lay).setVisibility(View.VISIBLE);

            TextView nSimBal = (TextView) findViewById(R.id.newds_simbal);
            TextView nSimBalTs = (TextView) findViewById(R.id.nds_simbalts);

            // Types 12 and 18 combine textinfo and textinfopak as "textinfo / textinfopak" when
            // both exist. Under limit "1", only the package text is shown, or "nodata" if it is
            // empty.
            if (devtype == 12 || devtype == 18) {
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    if (!cursor.getString(cursor.getColumnIndex("textinfopak")).equals(""))
                        nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfopak")));
                    else {
                        nSimBal.setText(getString(R.string.nodata));
                        nSimBalTs.setVisibility(View.GONE);
                    }
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    if (cursor.getString(cursor.getColumnIndex("textinfopak")).equals(""))
                        nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                    else
                        nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")) + " / " + cursor.getString(cursor.getColumnIndex("textinfopak")));
                }
            } else {
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    nSimBal.setText(getString(R.string.nodata));
                    nSimBalTs.setVisibility(View.GONE);
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    nSimBal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                }
            }

            // The epoch date or the "nodata" marker hides the balance timestamp, matching the
            // panel path.
            if (cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                    cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                nSimBalTs.setVisibility(View.GONE);
            } else {
                nSimBalTs.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
            }
        }
        // The trip statistics are filled for every device type, after both branches.
        TextView nMileage = (TextView) findViewById(R.id.newds_mileage);
        TextView nAvgSp = (TextView) findViewById(R.id.newds_avgsp);
        TextView nMaxSp = (TextView) findViewById(R.id.newds_maxsp);
        TextView nMoveTime = (TextView) findViewById(R.id.newds_movetime);
        TextView nFuel = (TextView) findViewById(R.id.newds_fuel);

        ImageView imj15 = (ImageView) findViewById(R.id.newds_imj15);
        ImageView imj16 = (ImageView) findViewById(R.id.newds_imj16);
        ImageView imj17 = (ImageView) findViewById(R.id.newds_imj17);
        ImageView imj18 = (ImageView) findViewById(R.id.newds_imj18);
        ImageView imj19 = (ImageView) findViewById(R.id.newds_imj19);

        LinearLayout ll14 = (LinearLayout) findViewById(R.id.newds_ll14);
        LinearLayout ll15 = (LinearLayout) findViewById(R.id.newds_ll15);
        LinearLayout ll16 = (LinearLayout) findViewById(R.id.newds_ll16);
        LinearLayout ll17 = (LinearLayout) findViewById(R.id.newds_ll17);
        LinearLayout ll18 = (LinearLayout) findViewById(R.id.newds_ll18);

        nMileage.setText(cursor.getString(cursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        nAvgSp.setText(cursor.getString(cursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        nMaxSp.setText(cursor.getString(cursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));

        try {
            // movetime holds seconds. For example, 3725 shows as 1 h 2 min 5 s. Zero or a negative
            // value shows "0 hours", and non-numeric text is shown as stored.
            long sec = Long.parseLong(cursor.getString(cursor.getColumnIndex("movetime")));

            if (sec > 0)
                nMoveTime.setText(String.valueOf(sec / 3600) + " " + getString(R.string.hours) + " " +
                        String.valueOf((sec % 3600) / 60) + " " + getString(R.string.mins) + " " + String.valueOf(sec % 60) + " " + getString(R.string.sec));
            else
                nMoveTime.setText("0" + " " + getString(R.string.hours));

        } catch (Exception ex) {
            nMoveTime.setText(cursor.getString(cursor.getColumnIndex("movetime")));
        }

        nFuel.setText(cursor.getString(cursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));

    }

}
