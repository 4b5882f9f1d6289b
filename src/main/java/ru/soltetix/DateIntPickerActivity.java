/*
 * Lets the user choose a time window for a tracked device, either from preset periods or as a
 * custom start and end, and hands the window on as date and time strings. onCreate reads the
 * device extras, the saved language and the device's group type, sets up the screen for the caller
 * named in the 'parent' extra, and fills the four date and time buttons. The preset buttons and
 * the custom 'ready' button all go through finishWithPeriod, which computes the bounds in the
 * user's saved UTC offset. The buttons are static so the nested picker dialogs can read and
 * rewrite their text, and finishWithPeriod later parses that same text. Depending on the caller,
 * the result is returned with setResult or forwarded to NewTrackActivity, while the bottom-bar
 * buttons jump to other device screens instead.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;

import app.tracker.DeviceDatabase;
import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Two layouts share the screen: dp_int_lay holds the preset buttons and dp_pick_lay holds the
 * custom pickers, and pickerVisible records which one is showing.
 */
public class DateIntPickerActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; every intent and toast below uses it, so it must be
     * assigned before any button handler runs.
     */
    public static Context context;
    /**
     * Saved UTC offset in the shape ±HH:MM (default +03:00), loaded in onCreate only after the
     * group-type check; finishWithPeriod and the default button text slice it by fixed character
     * positions.
     */
    public static String userTimeZone = "";
    /**
     * Static so the static nested TimePickerFragment and DatePickerFragment can read and update
     * them; the date buttons hold dd.MM.yyyy text, which finishWithPeriod parses for the custom
     * period.
     */
    static Button dateFromButton, dateToButton;
    /**
     * These hold HH:mm text in 24-hour form, written zero-padded by onCreate and
     * TimePickerFragment.
     */
    static Button timeFromButton, timeToButton;
    /**
     * 1 while the custom picker layout is shown and 0 while the preset layout is shown; back and
     * the home arrow use it to step back to the presets before leaving the screen.
     */
    public int pickerVisible = 0;
    /**
     * Device details copied from the launching intent and passed unchanged to whichever screen a
     * bottom-bar button opens.
     */
    public String sid = "", deviceId = "", deviceName = "", latitude = "", longitude = "", imei = "";
    /**
     * Taken from the 'parent' extra (default 1): with 2 the period is returned through setResult,
     * with 1 it is forwarded to a new NewTrackActivity.
     */
    public int parentScreen;
    /**
     * Previous period passed in by the caller; when all four are non-empty they pre-fill the
     * buttons instead of today's defaults.
     */
    private String originalFromDate = "";
    private String originalToDate = "";
    private String originalFromTime = "";
    private String originalToTime = "";

    /**
     * Reads a boolean resource, so the answer follows whatever resource qualifiers the app defines
     * for the current configuration.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Preset code 4: three days, from midnight two days back up to the current minute.
     */
    public void bn3day(View v) {
        finishWithPeriod(4);
    }

    /**
     * Opens the command screen for the same device and closes this one; if starting it throws, the
     * error is only logged and this screen stays open.
     */
    public void bnCommandAction(View v) {

        try {
            Intent showNewShortCommands = new Intent(context, NewShortCommands.class);
            showNewShortCommands.putExtra("name", deviceName);
            showNewShortCommands.putExtra("sid", sid);
            showNewShortCommands.putExtra("id", deviceId);
            showNewShortCommands.putExtra("lat", latitude);
            showNewShortCommands.putExtra("lng", longitude);
            showNewShortCommands.putExtra("imei", imei);
            startActivity(showNewShortCommands);
            finish();
        } catch (Exception e) {
            Log.d("trackDPsact", "track try gotoCommand with:" + e.toString());
        }
    }

    /**
     * Preset code 2: today, from midnight up to the current minute.
     */
    public void bnDay(View v) {
        finishWithPeriod(2);
    }

    /**
     * Opens the history screen with the same device extras and closes this one; a failure to start
     * is only logged.
     */
    public void bnHistoryAction(View view) {
        try {
            Intent gotoHistory = new Intent(context, HistoryActivity.class);
            gotoHistory.putExtra("name", deviceName);
            gotoHistory.putExtra("sid", sid);
            gotoHistory.putExtra("id", deviceId);
            gotoHistory.putExtra("lat", latitude);
            gotoHistory.putExtra("lng", longitude);
            gotoHistory.putExtra("imei", imei);
            startActivity(gotoHistory);
            finish();
        } catch (Exception e) {
            Log.d("trackDPsact", "map try gotoHistory with:" + e.toString());
        }
    }

    /**
     * Preset code 1: the last hour, which can cross midnight into the previous day.
     */
    public void bnHour(View v) {
        finishWithPeriod(1);
    }

    /**
     * Code 7 confirms the custom period shown on the four picker buttons; it is validated before
     * anything is returned.
     */
    public void bnIntReady(View v) {
        finishWithPeriod(7);
    }

    /**
     * Opens the map chosen by the map_source preference, passing sid as an Integer rather than a
     * String, and unlike the other navigation handlers does not finish this screen.
     */
    public void bnMapAction(View v) {
        Intent gotoMap = null;

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String mapSource = sharedPref.getString("map_source", getString(R.string.default_map_source));

        // Only the values 'yandex' and 'osm' select a target class; the extras below go on the
        // intent chosen here.
        if (mapSource.equals("yandex")) {
            gotoMap = new Intent(context, NewYMactivity.class);
        }

        if (mapSource.equals("osm")) {
            gotoMap = new Intent(context, OSMMapActivity.class);
        }

        gotoMap.putExtra("sid", Integer.valueOf(sid));
        gotoMap.putExtra("name", deviceName);
        gotoMap.putExtra("lat", latitude);
        gotoMap.putExtra("lng", longitude);

        // Coordinates equal to "0" or to the nodata string count as no position: a toast is shown
        // and no map is started.
        if (latitude.equals("0") || latitude.equals(getString(R.string.nodata)) || longitude.equals("0") || longitude.equals(getString(R.string.nodata))) {
            Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        } else {
            startActivity(gotoMap);
        }
    }

    /**
     * Preset code 6: from midnight 29 days back up to the current minute.
     */
    public void bnMonth(View v) {
        finishWithPeriod(6);
    }

    /**
     * Switches from the preset layout to the custom picker layout; back and home undo this while
     * pickerVisible is 1.
     */
    public void bnPer(View v) {
        ((LinearLayout) findViewById(R.id.dp_pick_lay)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.dp_int_lay)).setVisibility(View.GONE);
        pickerVisible = 1;
    }

    /**
     * Opens the device state screen with only the id extra; unlike the other bottom-bar handlers
     * it has no try block.
     */
    public void bnStateAction(View view) {
        Intent i = new Intent(context, NewDeviceStatesActivity.class);
        i.putExtra("id", deviceId);
        startActivity(i);
        finish();
    }

    /**
     * Opens the track screen for the same device and closes this one; a failure to start is only
     * logged.
     */
    public void bnTrackAction(View view) {
        try {
            Intent gotoTrack = new Intent(context, NewTrackActivity.class);
            gotoTrack.putExtra("name", deviceName);
            gotoTrack.putExtra("sid", sid);
            gotoTrack.putExtra("id", deviceId);
            gotoTrack.putExtra("lat", latitude);
            gotoTrack.putExtra("lng", longitude);
            gotoTrack.putExtra("imei", imei);
            startActivity(gotoTrack);
            finish();
        } catch (Exception e) {
            Log.d("trackDPsact", "map try gotoTrack with:" + e.toString());
        }
    }

    /**
     * Preset code 3: the whole previous day, midnight to 23:59:59.
     */
    public void bnVchera(View v) {
        finishWithPeriod(3);
    }

    /**
     * Preset code 5: from midnight six days back up to the current minute.
     */
    public void bnWeek(View v) {
        finishWithPeriod(5);
    }

    /**
     * Builds start and end bounds for period code p and delivers them as fdate, ftime, tdate and
     * ttime extras. Preset bounds come from the current moment in the user's offset, with day and
     * month rollover done by hand rather than by Calendar. Preset dates come out unpadded as
     * d-M-yyyy and times as H:m:ss, while the custom case keeps the buttons' zero padding.
     */
    public void finishWithPeriod(int p) {

        Intent returnIntent = new Intent();

        int fDay, tDay, tMonth, tYear;

        // Turns ±HH:MM into ±HHMM by skipping the colon: "+03:00" gives "+0300" and the zone
        // GMT+0300. userTimeZone must therefore have at least six characters.
        String sign = userTimeZone.substring(0, 3) + userTimeZone.substring(4, 6);
        TimeZone tzUser = TimeZone.getTimeZone("GMT" + sign);

        // The current moment is formatted in the user's zone and split on '-', so the five parts
        // are the day, month, year, hour and minute of the user's wall-clock time, not the
        // device's.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
        dateFormat.setTimeZone(tzUser);
        String localTime = dateFormat.format(new Date());
        String[] dateParts = localTime.split("-");

        // Both ends start as today; each case then moves the f values back, while tDay, tMonth and
        // tYear stay at today.
        fDay = tDay = Integer.valueOf(dateParts[0]);
        int fM = tMonth = Integer.valueOf(dateParts[1]);
        int fY = tYear = Integer.valueOf(dateParts[2]);
        int fH = Integer.valueOf(dateParts[3]);
        int fMin = Integer.valueOf(dateParts[4]);

        // Fallback bounds; cases 1 to 7 all overwrite them, so only an unknown p leaves these
        // times paired with empty dates.
        String fti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":00";
        String tti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":59";
        String fdt = "";
        String tdt = "";

        switch (p) {

            // The day is decremented up front and restored in the else branch, so it stays
            // decremented only when the hour wraps below zero. Example: hour 0, minute 15 on day 1
            // of month 5 gives a window from 30-4 at 23:15:00 to 1-5 at 0:15:59.
            case 1:
            //за час -----------------------------------------------------------------------------
            {
                int curHour = fH;

                fDay = fDay - 1;
                fH = fH - 1;

                if (fH < 0) {
                    fH = 23;
                    if (fDay == 0) {
                        // The month tested is the current one, and the value assigned is the last
                        // day of the month before it: January yields 31 for December, March yields
                        // 28 for February, and May yields 30 for April. Cases 3 to 6 reuse the
                        // same month grouping.
                        if (fM == 1 || fM == 2 || fM == 4 ||
                                fM == 6 || fM == 8 || fM == 9 || fM == 11) {
                            fDay = 31;
                        } else if (fM == 5 || fM == 7 || fM == 10 || fM == 12) {
                            fDay = 30;
                        } else if (fM == 3) {
                            fDay = 28;
                        } else {
                            fDay = tDay;
                        }
                        // Stepping back from month 1 wraps to month 12 of the previous year.
                        fM--;
                        if (fM < 1) {
                            fM = 12;
                            fY--;
                        }
                    }
                } else {
                    fDay = tDay;
                    fM = tMonth;
                    fY = tYear;
                }

                fdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                tdt = String.valueOf(tDay) + "-" + String.valueOf(tMonth) + "-" + String.valueOf(tYear);
                fti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":00";
                // The end keeps the current hour while the start uses the decremented one, so the
                // span is one hour plus the seconds up to :59.
                tti = String.valueOf(curHour) + ":" + String.valueOf(fMin) + ":59";
            }
            break;
            //------------------------------------------------------------------------------------

            case 2:
            //за день ----------------------------------------------------------------------------
            {
                // Both dates are today, and the times run from midnight to the last second of the
                // current minute.
                fdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                tdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                fti = "00:00:00";
                tti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":59";
            }
            break;
            //------------------------------------------------------------------------------------

            case 3:
            //за вчера ---------------------------------------------------------------------------
            {
                // Goes one day back with the same previous-month table as case 1, then covers that
                // whole day.
                fDay = fDay - 1;
                if (fDay == 0) {
                    if (fM == 1 || fM == 2 || fM == 4 ||
                            fM == 6 || fM == 8 || fM == 9 || fM == 11) {
                        fDay = 31;
                    } else if (fM == 5 || fM == 7 || fM == 10 || fM == 12) {
                        fDay = 30;
                    } else if (fM == 3) {
                        fDay = 28;
                    } else {
                        fDay = tDay;
                    }
                    fM--;
                    if (fM < 1) {
                        fM = 12;
                        fY--;
                    }
                }
                fdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                tdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                fti = "00:00:00";

                tti = "23:59:59";
            }
            //------------------------------------------------------------------------------------
            break;

            case 4:
            //за 3 дня ---------------------------------------------------------------------------
            {
                // Today plus the two days before it. When the day drops to zero or below, tDay
                // plus the previous month's length minus 2 lands in the previous month: day 1 of
                // month 4 gives 1 + 29 = 30 and day 2 gives 31, both in month 3.
                fDay = fDay - 2;
                if (fDay <= 0) {
                    if (fM == 1 || fM == 2 || fM == 4 ||
                            fM == 6 || fM == 8 || fM == 9 || fM == 11) {
                        fDay = tDay + 29;
                    } else if (fM == 5 || fM == 7 || fM == 10 || fM == 12) {
                        fDay = tDay + 28;
                    } else if (fM == 3) {
                        fDay = tDay + 26;
                    } else {
                        fDay = tDay;
                    }
                    fM--;
                    if (fM < 1) {
                        fM = 12;
                        fY--;
                    }
                }

                fdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                tdt = String.valueOf(tDay) + "-" + String.valueOf(tMonth) + "-" + String.valueOf(tYear);
                fti = "00:00:00";

                tti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":59";
            }
            //------------------------------------------------------------------------------------
            break;

            case 5: {
                //за неделю
                fDay = fDay - 6;
                // Today plus the six days before it, using the same rollover with the previous
                // month's length minus 6: day 3 of month 8 gives 3 + 25 = 28 of month 7.
                if (fDay <= 0) {
                    if (fM == 1 || fM == 2 || fM == 4 ||
                            fM == 6 || fM == 8 || fM == 9 || fM == 11) {
                        fDay = tDay + 25;
                    } else if (fM == 5 || fM == 7 || fM == 10 || fM == 12) {
                        fDay = tDay + 24;
                    } else if (fM == 3) {
                        fDay = tDay + 22;
                    } else {
                        fDay = tDay;
                    }
                    fM--;
                    if (fM < 1) {
                        fM = 12;
                        fY--;
                    }
                }

                fdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                tdt = String.valueOf(tDay) + "-" + String.valueOf(tMonth) + "-" + String.valueOf(tYear);
                fti = "00:00:00";

                tti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":59";
            }
            break;

            case 6:
            //за месяц ---------------------------------------------------------------------------
            {
                // Goes 29 days back. Without rollover the start stays in this month, e.g. day 30
                // gives day 1; otherwise tDay plus the previous month's length minus 29 is used,
                // e.g. day 15 of month 6 gives 15 + 2 = 17 of month 5.
                fDay = fDay - 29;
                if (fDay <= 0) {
                    if (fM == 1 || fM == 2 || fM == 4 ||
                            fM == 6 || fM == 8 || fM == 9 || fM == 11) {
                        fDay = tDay + 2;
                    } else if (fM == 5 || fM == 7 || fM == 10 || fM == 12) {
                        fDay = tDay + 1;
                    } else if (fM == 3) {
                        // For March the previous month counts as 28 days, so the offset is minus
                        // one. On day 1 that reaches zero, and the extra decrement here plus the
                        // one below moves the start to day 31 of month 1.
                        fDay = tDay - 1;
                        if (fDay == 0) {
                            fDay = 31;
                            fM--;
                        }
                    } else {
                        fDay = tDay;
                    }
                    fM--;
                    if (fM < 1) {
                        fM = 12;
                        fY--;
                    }
                }
                fdt = String.valueOf(fDay) + "-" + String.valueOf(fM) + "-" + String.valueOf(fY);
                tdt = String.valueOf(tDay) + "-" + String.valueOf(tMonth) + "-" + String.valueOf(tYear);
                fti = "00:00:00";
                tti = String.valueOf(fH) + ":" + String.valueOf(fMin) + ":59";
            }
            //------------------------------------------------------------------------------------
            break;

            // Custom period: the four button texts are parsed as dd.MM.yyyy and HH:mm, so the
            // buttons must always hold text in those shapes.
            case 7: {
                //указанный пользователем
                String tfd = dateFromButton.getText().toString();
                String tsd = dateToButton.getText().toString();

                String t1[] = tfd.split("\\.");
                String t2[] = tsd.split("\\.");

                String tft = timeFromButton.getText().toString();
                String tst = timeToButton.getText().toString();

                String tft1[] = tft.split(":");
                String tst1[] = tst.split(":");

                int sy = Integer.valueOf(t1[2]);
                int fy = Integer.valueOf(t2[2]);
                int sm = Integer.valueOf(t1[1]);
                int fm = Integer.valueOf(t2[1]);
                int sd = Integer.valueOf(t1[0]);
                int fd = Integer.valueOf(t2[0]);

                // the period is wrong when its start lies after its end
                boolean badData = false;

                // Fields are compared from the year down to the minute; a start and end in the
                // same minute is accepted.
                if (sy > fy) {
                    badData = true;
                } else if (sy == fy) {
                    if (sm > fm) {
                        badData = true;
                    } else if (sm == fm) {
                        if (sd > fd) {
                            badData = true;
                        } else if (sd == fd) {
                            // Both hour strings come from zero-padded button text, so string
                            // equality matches numeric equality here, and only equal hours go on
                            // to the minute check.
                            int fDayHour = Integer.valueOf(tft1[0]);
                            int tDayHour = Integer.valueOf(tst1[0]);
                            if (fDayHour >= tDayHour) {
                                if (!tft1[0].equals(tst1[0])) {
                                    badData = true;
                                } else {
                                    int fDayMin = Integer.valueOf(tft1[1]);
                                    int tDayMin = Integer.valueOf(tst1[1]);
                                    if (fDayMin > tDayMin) {
                                        badData = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // A rejected period shows a toast and returns before any result is set, so the
                // screen stays open for correction.
                if (badData) {
                    Toast.makeText(context, getString(R.string.dp_wrong_per), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Dots become dashes to match the preset date shape, but the zero padding is
                    // kept; seconds :00 and :59 are appended to the minute strings.
                    fdt = tfd.replace('.', '-');
                    fti = tft + ":00";
                    tdt = tsd.replace('.', '-');
                    tti = tst + ":59";
                }
            }
            break;

        }

        // The important-only flag is sent only when either checkbox is visible, which onCreate
        // arranges only for parent 2; it is true if either one is checked.
        CheckBox imponly = (CheckBox) findViewById(R.id.dp_imponly);
        CheckBox imponly2 = (CheckBox) findViewById(R.id.dp_imponly2);

        if (imponly.getVisibility() == View.VISIBLE || imponly2.getVisibility() == View.VISIBLE) {
            returnIntent.putExtra("imponly", imponly.isChecked() || imponly2.isChecked());
        }
        returnIntent.putExtra("fdate", fdt);
        returnIntent.putExtra("ftime", fti);
        returnIntent.putExtra("tdate", tdt);
        returnIntent.putExtra("ttime", tti);

        // Parent 2 gets the bounds back through the activity result, and parent 1 gets a new
        // NewTrackActivity carrying them; any other value just closes the screen.
        if (parentScreen == 2) {

            setResult(Activity.RESULT_OK, returnIntent);

        } else if (parentScreen == 1) {

            Intent gotoTrack = new Intent();
            gotoTrack.putExtras(returnIntent);
            // The extras copied from returnIntent come first, fortrack marks the intent as
            // carrying a period, and the device details follow.
            gotoTrack.putExtra("fortrack", true);

            gotoTrack.setClass(context, NewTrackActivity.class);
            gotoTrack.putExtra("name", deviceName);
            gotoTrack.putExtra("sid", sid);
            gotoTrack.putExtra("id", deviceId);
            gotoTrack.putExtra("lat", latitude);
            gotoTrack.putExtra("lng", longitude);
            gotoTrack.putExtra("imei", imei);
            startActivity(gotoTrack);
        }

        // Reached on every path except a rejected custom period.
        finish();
    }

    @Override
    public void onBackPressed() {

        // With the custom picker showing, back returns to the presets; otherwise it opens
        // NewSolteTixActivity and closes this screen instead of running the default back
        // behaviour.
        if (pickerVisible == 1) {

            ((LinearLayout) findViewById(R.id.dp_pick_lay)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.dp_int_lay)).setVisibility(View.VISIBLE);
            pickerVisible = 0;

        } else {
            startActivity(new Intent(context, NewSolteTixActivity.class));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On API 35 and later, each time insets are applied a black view sized to the status bar's
        // top inset is added to the content view; the insets are returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            findViewById(android.R.id.content)
                    .setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

                            Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());

                            WindowInsets result = insets;

                            View statusBar = new View(getWindow().getContext());
                            statusBar.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, statusBarInsets.top));

                            statusBar.setBackgroundColor(getColor(android.R.color.black));

                            ViewGroup viewGroup = (ViewGroup) view;
                            viewGroup.addView(statusBar);

                            return result;
                        }
                    });

        }

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The saved 'language' value indexes locale_list, and when it is unset the index comes
        // from LocaleIndexHelper for the system language. The configuration is updated before
        // setContentView so the layout inflates with the chosen locale's strings.
        String[] localeList = getResources().getStringArray(R.array.locale_list);
        LocaleIndexHelper localeIndexHelper = new LocaleIndexHelper(this);
        int selectedLocale = sharedPref.getInt("language", localeIndexHelper.localeIndex(conf.locale.getLanguage()));
        conf.locale = new Locale(localeList[selectedLocale]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.dateintpickerlayout);

        final MaterialToolbar menuBar = findViewById(R.id.toolbar);
        setSupportActionBar(menuBar);

        // Depends on setSupportActionBar above; the title is set later, once the device name has
        // been read.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // context must be set here, before isTablet and the handlers use it.
        context = this;
        // linearLayout3 is hidden only when the resource says tablet and the show_as_tablet
        // preference, which defaults to that same resource, agrees.
        boolean as_tablet = sharedPref.getBoolean("show_as_tablet", isTablet(this));
        if (isTablet(context) && as_tablet)
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);

        // gets the name of car and id from intent sent by
        // previuos screen.
        Intent iSent = getIntent();

        sid = iSent.getStringExtra("sid");
        deviceName = iSent.getStringExtra("name");
        deviceId = iSent.getStringExtra("id");
        latitude = iSent.getStringExtra("lat");
        longitude = iSent.getStringExtra("lng");
        imei = iSent.getStringExtra("imei");
        originalFromDate = iSent.getStringExtra("ofdate");
        originalToDate = iSent.getStringExtra("otdate");
        originalFromTime = iSent.getStringExtra("oftime");
        originalToTime = iSent.getStringExtra("ottime");
        // Without a 'parent' extra the screen behaves as if launched for tracks.
        parentScreen = iSent.getIntExtra("parent", 1);

        // and sets it as action bar title
        getSupportActionBar().setTitle(deviceName);

        // Looks up this device's group_type in newdevstats by sid; if no row matches, groupType
        // stays 0.
        DeviceDatabase dh = new DeviceDatabase(context);
        String[] columns = {"group_type"};
        String mClause = "sid=?";
        String[] mArgs = {String.valueOf(sid)};
        Cursor c = dh.database.query("newdevstats", columns, mClause, mArgs, null, null, "name");
        //  если 2 группа то скрываем обе кнопки
        int groupType = 0;
        if (c.moveToFirst()) groupType = c.getInt(c.getColumnIndex("group_type"));
        c.close();
        dh.close();

        // For group type 2 the header shows a notice, the bottom-bar tab matching the caller is
        // highlighted, and the preset layout becomes invisible. The early return skips loading
        // userTimeZone, the checkboxes and the four buttons.
        if (groupType == 2) {
            //  если с экрана истории то
            if (parentScreen == 2) {
                ((TextView) findViewById(R.id.dp_head)).setText(getString(R.string.grouptype2_limitation_his));
                ((LinearLayout) findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
                ((LinearLayout) findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ((ImageButton) findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit_selected);
                ((TextView) findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));
                ((ImageButton) findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit);
                ((TextView) findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
            } else {
                ((TextView) findViewById(R.id.dp_head)).setText(getString(R.string.grouptype2_limitation_tr));
                ((LinearLayout) findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
                ((LinearLayout) findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ((ImageButton) findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit);
                ((TextView) findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
                ((ImageButton) findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit_selected);
                ((TextView) findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));
            }
            findViewById(R.id.dp_int_lay).setVisibility(View.INVISIBLE);
            return;
        }

        CheckBox imponly = (CheckBox) findViewById(R.id.dp_imponly);
        CheckBox imponly2 = (CheckBox) findViewById(R.id.dp_imponly2);
        CheckBox color = (CheckBox) findViewById(R.id.dp_color);

        LinearLayout scr_layout = (LinearLayout) findViewById(R.id.dp_srl_lay);

        // Loaded here so that finishWithPeriod and the default button text below can slice it.
        userTimeZone = sharedPref.getString("user_tz", "+03:00");

        // One editor is shared by all the checkbox listeners, and each change is committed
        // synchronously.
        SharedPreferences.Editor editor = sharedPref.edit();

        // Besides saving the preference, toggling colour shows or hides dp_srl_lay; the same rule
        // is applied once below for the stored value.
        color.setChecked(sharedPref.getBoolean("track_color", true));
        color.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("track_color", isChecked);
                editor.commit();
                if (isChecked)
                    scr_layout.setVisibility(View.VISIBLE);
                else
                    scr_layout.setVisibility(View.GONE);
            }
        });

        if (sharedPref.getBoolean("track_color", true))
            scr_layout.setVisibility(View.VISIBLE);
        else
            scr_layout.setVisibility(View.GONE);

        // The dots, nolbs and noparking boxes start from stored values that default to false, and
        // their listeners change only the matching preference.
        CheckBox dots = (CheckBox) findViewById(R.id.dp_dots);
        dots.setChecked(sharedPref.getBoolean("track_dots", false));
        dots.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("track_dots", isChecked);
                editor.commit();
            }
        });

        CheckBox nolbs = (CheckBox) findViewById(R.id.dp_nolbs);
        nolbs.setChecked(sharedPref.getBoolean("track_nolbs", false));
        nolbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("track_nolbs", isChecked);
                editor.commit();
            }
        });

        CheckBox noparking = (CheckBox) findViewById(R.id.dp_noparking);
        noparking.setChecked(sharedPref.getBoolean("track_noparking", false));
        noparking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("track_noparking", isChecked);
                editor.commit();
            }
        });

        TextView tc = (TextView) findViewById(R.id.dp_head);
        LinearLayout hisbn_layout = (LinearLayout) findViewById(R.id.dp_hisbn_lay);
        LinearLayout trabn_layout = (LinearLayout) findViewById(R.id.dp_trabn_lay);

        // History callers see the important-only checkboxes and the history tab highlighted, with
        // the track display options hidden; track callers see the colour option and the track tab
        // highlighted.
        if (parentScreen == 2) {

            imponly.setVisibility(View.VISIBLE);
            imponly2.setVisibility(View.VISIBLE);
            color.setVisibility(View.GONE);

            tc.setText(R.string.dp_histitle);

            ((ImageButton) findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit_selected);
            ((TextView) findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));
            ((ImageButton) findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit);
            ((TextView) findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
            ((LinearLayout) findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
            ((LinearLayout) findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // This runs after the colour setup above, so for history callers dp_srl_lay ends up
            // hidden whatever the stored preference is.
            dots.setVisibility(View.GONE);
            scr_layout.setVisibility(View.GONE);
            nolbs.setVisibility(View.GONE);
            noparking.setVisibility(View.GONE);
        } else {

            imponly.setVisibility(View.GONE);
            imponly2.setVisibility(View.GONE);
            color.setVisibility(View.VISIBLE);

            tc.setText(R.string.dp_title);

            ((ImageButton) findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit);
            ((TextView) findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
            ((ImageButton) findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit_selected);
            ((TextView) findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));
            ((LinearLayout) findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
            ((LinearLayout) findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        Calendar mCalendar = Calendar.getInstance();
        int cYear = mCalendar.get(Calendar.YEAR);
        int cMonth = mCalendar.get(Calendar.MONTH);
        int cDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        // gets reference to buttons
        dateFromButton = (Button) findViewById(R.id.dp_bnDate1);
        // Stored in the static fields so the picker fragments can reach them.
        dateToButton = (Button) findViewById(R.id.dp_bnDate2);

        timeFromButton = (Button) findViewById(R.id.dp_bnTime1);
        timeToButton = (Button) findViewById(R.id.dp_bnTime2);

        // A previous period from the caller is shown as it is; otherwise both dates become today
        // in the user's offset and the times span the whole day.
        if (!originalFromDate.equals("") && !originalToDate.equals("") && !originalFromTime.equals("") && !originalToTime.equals("")) {
            dateFromButton.setText(originalFromDate);
            dateToButton.setText(originalToDate);
            timeFromButton.setText(originalFromTime);
            timeToButton.setText(originalToTime);
        } else {
            //устанавливаем текущее время
            String sign = userTimeZone.substring(0, 3) + userTimeZone.substring(4, 6);
            TimeZone tzUser = TimeZone.getTimeZone("GMT" + sign);

            //устанавливаем начальное значение даты и времени  -------------------------------------
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            // Formatted in the user's offset so the default date matches the day finishWithPeriod
            // computes.
            dateFormat.setTimeZone(tzUser);
            String localTime = dateFormat.format(new Date());

            dateFromButton.setText(localTime);
            dateToButton.setText(localTime);

            timeFromButton.setText("00:00");
            timeToButton.setText("23:59");

        }
    }

    /**
     * The home arrow behaves like back: it first closes the custom picker, then leaves for
     * NewSolteTixActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (pickerVisible == 1) {

                    ((LinearLayout) findViewById(R.id.dp_pick_lay)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.dp_int_lay)).setVisibility(View.VISIBLE);
                    pickerVisible = 0;

                } else {
                    Intent i = new Intent(context, NewSolteTixActivity.class);
                    startActivity(i);
                    finish();
                }
                break;
        }

        // Still passed to the superclass after home has been handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The 'part' argument tells the dialog which button to read and write: 1 for the start, 2 for
     * the end.
     */
    public void showDatePicker1(View v) {

        DialogFragment newFragment = new DatePickerFragment();
        Bundle ar = new Bundle();
        ar.putInt("part", 1);
        newFragment.setArguments(ar);
        newFragment.show(getSupportFragmentManager(), "datePicker1");

    }

    public void showDatePicker2(View v) {

        DialogFragment newFragment = new DatePickerFragment();
        Bundle ar = new Bundle();
        ar.putInt("part", 2);
        newFragment.setArguments(ar);
        newFragment.show(getSupportFragmentManager(), "datePicker2");
    }

    public void showTimePicker1(View v) {

        DialogFragment newFragment = new TimePickerFragment();
        Bundle ar = new Bundle();
        ar.putInt("part", 1);
        newFragment.setArguments(ar);
        newFragment.show(getSupportFragmentManager(), "timePicker");

    }

    public void showTimePicker2(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle ar = new Bundle();
        ar.putInt("part", 2);
        newFragment.setArguments(ar);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Reads and writes the static time buttons directly, so it depends on onCreate having assigned
     * them.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String setTime = "";

            if (getArguments().getInt("part") == 1) {
                setTime = timeFromButton.getText().toString();
            } else {
                setTime = timeToButton.getText().toString();
            }

            // Parses HH:mm, and the dialog opens in 24-hour mode at the button's current time.
            String t[] = setTime.split(":");

            int hour = Integer.valueOf(t[0]);
            int minute = Integer.valueOf(t[1]);

            return new TimePickerDialog(getActivity(), this,
                    hour, minute, true);
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            if (getArguments().getInt("part") == 1) {
                // Pads single-digit values with a leading zero, e.g. 7 and 5 give "07:05", keeping
                // the shape that finishWithPeriod and onCreateDialog parse.
                timeFromButton.setText(String.format((hourOfDay < 10) ? "0%d" : "%d", hourOfDay) + ":" +
                        String.format((minute < 10) ? "0%d" : "%d", minute));
            } else {
                timeToButton.setText(String.format((hourOfDay < 10) ? "0%d" : "%d", hourOfDay) + ":" +
                        String.format((minute < 10) ? "0%d" : "%d", minute));
            }
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String setDate = "";

            if (getArguments().getInt("part") == 1) {
                setDate = dateFromButton.getText().toString();
            } else {
                setDate = dateToButton.getText().toString();
            }

            // The dot is escaped because split takes a regular expression, in which a bare dot
            // matches any character.
            String t[] = setDate.split("\\.");

            int day = Integer.valueOf(t[0]);
            // DatePickerDialog months are 0-based, so the shown month is lowered by one here and
            // raised again in onDateSet.
            int month = Integer.valueOf(t[1]) - 1;
            int year = Integer.valueOf(t[2]);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            if (getArguments().getInt("part") == 1) {
                // The month is padded when month < 9 because month + 1 is what is shown: index 8
                // gives "09" and index 9 gives "10".
                dateFromButton.setText(String.format((day < 10) ? "0%d" : "%d", day) + "." +
                        String.format((month < 9) ? "0%d" : "%d", month + 1) + "." + String.valueOf(year));
            } else {
                dateToButton.setText(String.format((day < 10) ? "0%d" : "%d", day) + "." +
                        String.format((month < 9) ? "0%d" : "%d", month + 1) + "." + String.valueOf(year));
            }
        }
    }
}
