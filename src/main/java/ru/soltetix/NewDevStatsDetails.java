/*
 * Shows a read-only screen of one device's settings and statistics, taking every value from string
 * extras of the launching Intent. onCreate first (on API 35 and up) adds a black strip behind the
 * status bar, then applies the saved language, and only then inflates one of three layouts chosen
 * by the integer "type" extra. Each branch binds its TextViews and fills them from fixed extra
 * keys, so the sender must use the same key strings. The toolbar is set up after the branch, and
 * its up arrow returns to the previous screen.
 */
package ru.soltetix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class NewDevStatsDetails extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // установка цвета статус бара
        if (Build.VERSION.SDK_INT >= 35) {
            // The listener sits on the content root; each dispatch of insets creates a fresh strip
            // view and adds it to that root.
            findViewById(android.R.id.content)
                    .setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            // Only the status-bar insets are read. Their top value becomes the
                            // strip height, so a status bar 63 px tall gives a full-width strip 63
                            // px tall.
                            Insets systemBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
                            View statusBarBackground = new View(getWindow().getContext());
                            //you can set height to control the status bar background height
                            statusBarBackground.setLayoutParams(
                                    new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, systemBarInsets.top));

                            //you can customize the status bar background color
                            statusBarBackground.setBackgroundColor(
                                    getColor(android.R.color.black)
                            );

                            ((ViewGroup)v).addView(statusBarBackground);

                            // The insets are passed back unchanged rather than consumed.
                            return insets;
                        }
                    });
        }
        // The preference file name comes from a string resource; that file holds the "language"
        // index read below.
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // установка локали
        Resources resources = NewDevStatsDetails.this.getResources();
        Configuration config = resources.getConfiguration();
        // The saved "language" int indexes the locale_list array. If none is saved,
        // LocaleIndexHelper turns the current configuration language into the default index. A
        // stored 1 selects locale_list[1], and an index outside the array throws before any layout
        // is shown.
        Locale myLocale = new Locale(getResources().getStringArray(R.array.locale_list)[sp.getInt("language", new LocaleIndexHelper(this).localeIndex(config.locale.getLanguage()))]);
        config.locale = myLocale;
        // The configuration is updated before setContentView, so the layouts and the getString
        // calls below load text for the chosen locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        Intent intent = getIntent();
        // A missing "type" extra reads as -1 and, like every value below 12, selects the first
        // layout. The values 13 and 20 select the micro layout. Every other value, 12 included,
        // falls to the v7 layout.
        if (intent.getIntExtra("type", -1) < 12) {
            setContentView(R.layout.newstatsdetails);
            // Variable names here do not match what they show. The view id and the extra key share
            // a suffix instead: newsd_bbe is filled from "bbe", and newsd_agpse from "agpse".
            TextView satseg = (TextView) findViewById(R.id.newsd_alwon);
            TextView sdemo = (TextView) findViewById(R.id.newsd_emode);
            TextView sgpstbs = (TextView) findViewById(R.id.newsd_agpse);
            TextView sagps = (TextView) findViewById(R.id.newsd_bbe);
            TextView sgpstgs = (TextView) findViewById(R.id.newsd_smswtgr);
            TextView smodem = (TextView) findViewById(R.id.newsd_smswtbs);
            TextView si3 = (TextView) findViewById(R.id.newsd_acmt);
            TextView shm = (TextView) findViewById(R.id.newsd_satsmt);
            TextView sr = (TextView) findViewById(R.id.newsd_smsmode);
            TextView sbluet = (TextView) findViewById(R.id.newsd_batn);
            TextView sc0 = (TextView) findViewById(R.id.newsd_alan);
            TextView sc3 = (TextView) findViewById(R.id.newsd_hjn);
            TextView sm = (TextView) findViewById(R.id.newsd_epwm);
            TextView sgpse = (TextView) findViewById(R.id.newsd_eiwm);
            TextView semer = (TextView) findViewById(R.id.newsd_butwm);
            TextView sma = (TextView) findViewById(R.id.newsd_accwm);
            TextView inms = (TextView) findViewById(R.id.newsd_accn);
            TextView srs = (TextView) findViewById(R.id.newsd_t1);
            TextView ser2 = (TextView) findViewById(R.id.newsd_t2);

            // A missing extra gives null, and TextView shows null text as empty, so absent fields
            // appear blank rather than failing.
            satseg.setText(intent.getStringExtra("alwon"));
            sdemo.setText(intent.getStringExtra("emode"));
            sagps.setText(intent.getStringExtra("bbe"));
            sgpstgs.setText(intent.getStringExtra("smswtgr"));
            smodem.setText(intent.getStringExtra("smswtbs"));
            si3.setText(intent.getStringExtra("acmt"));
            shm.setText(intent.getStringExtra("satsmt"));
            sr.setText(intent.getStringExtra("smsmode"));
            sbluet.setText(intent.getStringExtra("batn"));
            sc0.setText(intent.getStringExtra("alan"));
            sc3.setText(intent.getStringExtra("hjn"));
            sm.setText(intent.getStringExtra("epwm"));
            sgpse.setText(intent.getStringExtra("eiwm"));
            semer.setText(intent.getStringExtra("butwm"));
            sma.setText(intent.getStringExtra("accwm"));
            inms.setText(intent.getStringExtra("accn"));
            srs.setText(intent.getStringExtra("t1"));
            ser2.setText(intent.getStringExtra("t2"));
            // The agpse field is filled last, but its view was bound along with the others above.
            // Order does not matter, since every value is independent.
            sgpstbs.setText(intent.getStringExtra("agpse"));
        } else if (intent.getIntExtra("type", -1) == 13 || intent.getIntExtra("type", -1) == 20) {
            // The micro layout has 19 fields, and every one of its extra keys starts with "M".
            setContentView(R.layout.newmicrostatsdetails);
            TextView stimeZone = (TextView) findViewById(R.id.newsdmtimezone);
            TextView sphone1 = (TextView) findViewById(R.id.newsdmphone1);
            TextView sphone2 = (TextView) findViewById(R.id.newsdmphone2);
            TextView sexpw_on = (TextView) findViewById(R.id.newsdmexpwon);
            TextView sexpw_off = (TextView) findViewById(R.id.newsdmexpwoff);
            TextView smove_start = (TextView) findViewById(R.id.newsdmmovestart);
            TextView smove_stop = (TextView) findViewById(R.id.newsdmmovestop);
            TextView sevac = (TextView) findViewById(R.id.newsdmevac);
            TextView scalltime = (TextView) findViewById(R.id.newsdmcalltime);
            TextView stoutstart = (TextView) findViewById(R.id.newsdmtoutstart);
            TextView stoutstop = (TextView) findViewById(R.id.newsdmtoutstop);

            TextView sapn = (TextView) findViewById(R.id.newsdmapn);
            TextView sserver_p = (TextView) findViewById(R.id.newsdmserverpr);
            TextView sport = (TextView) findViewById(R.id.newsdmserverport);
            TextView sgprsperiod = (TextView) findViewById(R.id.newsdmgprsperiod);
            TextView sline1mode = (TextView) findViewById(R.id.newsdmline1mode);
            TextView sline2mode = (TextView) findViewById(R.id.newsdmline2mode);
            TextView sline1time = (TextView) findViewById(R.id.newsdmlinetime1);
            TextView sline2time = (TextView) findViewById(R.id.newsdmlinetime2);

            // The key names do not always echo the view ids; for example newsdmexpwon is filled
            // from "Mextpwon". Match senders against these strings, not the ids.
            stimeZone.setText(intent.getStringExtra("Mtimezone"));
            sphone1.setText(intent.getStringExtra("Mphonenum1"));
            sphone2.setText(intent.getStringExtra("Mphonenum2"));
            sexpw_on.setText(intent.getStringExtra("Mextpwon"));
            sexpw_off.setText(intent.getStringExtra("Mextpwoff"));
            smove_start.setText(intent.getStringExtra("Mstartmove"));
            smove_stop.setText(intent.getStringExtra("Mstopmove"));
            sevac.setText(intent.getStringExtra("Mevacuation"));
            scalltime.setText(intent.getStringExtra("Mcalltime"));
            stoutstart.setText(intent.getStringExtra("Mtoutstarttime"));
            stoutstop.setText(intent.getStringExtra("Mtoutstoptime"));
            sapn.setText(intent.getStringExtra("Mapn"));
            sserver_p.setText(intent.getStringExtra("Mserveraddrprimary"));
            sport.setText(intent.getStringExtra("Mserverport"));
            sgprsperiod.setText(intent.getStringExtra("Mperiodgprstime"));
            sline1mode.setText(intent.getStringExtra("Mline1mode"));
            sline2mode.setText(intent.getStringExtra("Mline2mode"));
            sline1time.setText(intent.getStringExtra("Mlinetime1"));
            sline2time.setText(intent.getStringExtra("Mlinetime2"));
        } else {
            // Tracker v7 stats details
            setContentView(R.layout.newv7statsdetails);
            // This id is shared with the first layout, so newv7statsdetails has to define
            // newsd_emode too. It is filled from the same "emode" key.
            TextView semode = (TextView) findViewById(R.id.newsd_emode);
            //Рабочий режим
            TextView sWorking = (TextView) findViewById(R.id.newsdv7_WorkingModeText);
            //Режим наблюдения
            TextView sObservationMode = (TextView) findViewById(R.id.newsdv7_MonitoringMode);
            //Интервал автообмена
            TextView sExchangeInterval = (TextView) findViewById(R.id.newsdv7_GprsInterval);
            //Часовая зона
            TextView sTimeZone = (TextView) findViewById(R.id.newsdv7_TimeZone);
            //Режим коррекции времени оператором
            TextView sReqTOSG = (TextView) findViewById(R.id.newsdv7_OperatorRtcCorrectMode);
            //Режим коррекции времени оборудованием
            TextView sLManTU = (TextView) findViewById(R.id.newsdv7_RtcCorrectMode);
            //Интервал коррекции времени оператором
            TextView sDriveTUperG = (TextView) findViewById(R.id.newsdv7_OperatorRtcCorrectInterval);
            //Интервал коррекции времени по НСС
            TextView sDriveTUperS = (TextView) findViewById(R.id.newsdv7_NaviRtcCorrectInterval);
            //Мин. отклонение времени при коррекции
            TextView sSetNewReqGSMEv = (TextView) findViewById(R.id.newsdv7_MinTimeDiffToCorrect);
            //GSM таймаут ожидания
            TextView sSetReqGSMLen = (TextView) findViewById(R.id.newsdv7_GsmForcedRestartIdleTime);
            //Мах кол-во попыток дозвона
            TextView sSetReqGSMTT = (TextView) findViewById(R.id.newsdv7_MaxCallAttempts);
            //Режим использования исходящего звонка
            TextView sSetReqGSMSizeEv = (TextView) findViewById(R.id.newsdv7_DtmfOutgoingCallUsage);
            //Мах кол-во попыток отправки
            TextView sSetReqGSMPh1Ev = (TextView) findViewById(R.id.newsdv7_MaxSmsAttepmts);
            //Макс время отправки SMS
            TextView sSetReqGSMPh2Ev = (TextView) findViewById(R.id.newsdv7_MaxTimeToSendSms);
            //Режим пересылки входящего SMS
            TextView sSetReqGSMPh3Ev = (TextView) findViewById(R.id.newsdv7_ForwardUnknownIncomingSmsMode);
            //Оповещать при удалении телефона
            TextView sSetReqGSMPh4Ev = (TextView) findViewById(R.id.newsdv7_NotifyPhoneDeleted);
            //Режим оповещения SMS при низком уровне питания
            TextView sSetReqGSMPsEv = (TextView) findViewById(R.id.newsdv7_NotifyLowBattery);
            //Макс время НСС поиска при отправке СМС
            TextView sSetReqGSMGEv = (TextView) findViewById(R.id.newsdv7_MaxNaviSearchTimeForSms);
            //Макс время НСС поиска для одноразового GPRS запроса
            TextView sSetReqGSMSaveEv = (TextView) findViewById(R.id.newsdv7_MaxNaviSearchTimeForOneTimeGprs);
            //Резервное питание в режиме SLEEP
            TextView sSetReqGSMAEv = (TextView) findViewById(R.id.newsdv7_HasBackupPowerSupplyInSleep);
            //Использование дополнительных навигационных точек
            TextView sSetReqGSMCEv = (TextView) findViewById(R.id.newsdv7_UseAdditionalNaviCurvePoints);
            //Таймаут тревожной кнопки
            TextView sSetReqGPRSEv = (TextView) findViewById(R.id.newsdv7_PanicButtonTimeout);
            //Режим тревожной кнопки Телефоном 1
            TextView sSetReqGPRSEv0 = (TextView) findViewById(R.id.newsdv7_PanicButtonPhone1Mode);
            //Режим тревожной кнопки Телефоном 2
            TextView sSetReqGPRSEv2 = (TextView) findViewById(R.id.newsdv7_PanicButtonPhone2Mode);
            //Режим тревожной кнопки GPRS соединением
            TextView sSetReqGPRSEv3 = (TextView) findViewById(R.id.newsdv7_PanicButtonGprsMode);
            //Режим оповещения SMS при неудачной отправке GPRS
            TextView sSetReqGPRSEv4 = (TextView) findViewById(R.id.newsdv7_SmsNotifyForGprsFailMode);
            //Оповещать о балансе
            TextView sSetReqGPRSEv5 = (TextView) findViewById(R.id.newsdv7_NotifyBalance);
            //Лимит отправки SMS за день
            TextView sSetReqGPRSEvP0 = (TextView) findViewById(R.id.newsdv7_SmsLimitPerDay);
            //Формат SMS сообщений
            TextView sSetReqGPRSEvP1 = (TextView) findViewById(R.id.newsdv7_SmsFormat);
            //Режим работы тревожной кнопки
            TextView sSetReqGPRSEvP2 = (TextView) findViewById(R.id.newsdv7_PanicButtonServiceMode);
            //Режим SMS-уведомления при изменении настроек
            TextView sSetReqGPRSEvP3 = (TextView) findViewById(R.id.newsdv7_ChangeSettingsNotifyMode);
            //Информация по заданиям Online
            TextView sDeviceInfo = (TextView) findViewById(R.id.newsdv7_TaskInfoOnline);
            //Информация по заданиям Phone
            TextView sallotment = (TextView) findViewById(R.id.newsdv7_TaskInfoPhone);
            //Информация по заданиям Sms
            TextView slimitconumption = (TextView) findViewById(R.id.newsdv7_TaskInfoSms);
            //Информация по заданиям Gprs
            TextView slocationMode = (TextView) findViewById(R.id.newsdv7_TaskInfoGprs);

            // Each v7 key is "V7" followed by the view id's suffix after newsdv7_, such as
            // newsdv7_TimeZone filled from "V7TimeZone". Keep the two in step when adding a field.
            semode.setText(intent.getStringExtra("emode"));
            sWorking.setText(intent.getStringExtra("V7WorkingModeText"));
            sObservationMode.setText(intent.getStringExtra("V7MonitoringMode"));
            sExchangeInterval.setText(intent.getStringExtra("V7GprsInterval"));
            sTimeZone.setText(intent.getStringExtra("V7TimeZone"));
            sReqTOSG.setText(intent.getStringExtra("V7OperatorRtcCorrectMode"));
            sLManTU.setText(intent.getStringExtra("V7RtcCorrectMode"));
            sDriveTUperG.setText(intent.getStringExtra("V7OperatorRtcCorrectInterval"));
            sDriveTUperS.setText(intent.getStringExtra("V7NaviRtcCorrectInterval"));
            sSetNewReqGSMEv.setText(intent.getStringExtra("V7MinTimeDiffToCorrect"));
            sSetReqGSMLen.setText(intent.getStringExtra("V7GsmForcedRestartIdleTime"));
            sSetReqGSMTT.setText(intent.getStringExtra("V7MaxCallAttempts"));
            sSetReqGSMSizeEv.setText(intent.getStringExtra("V7DtmfOutgoingCallUsage"));
            // The key keeps the spelling "Attepmts" from the view id, and the sender must use that
            // exact string.
            sSetReqGSMPh1Ev.setText(intent.getStringExtra("V7MaxSmsAttepmts"));
            sSetReqGSMPh2Ev.setText(intent.getStringExtra("V7MaxTimeToSendSms"));
            sSetReqGSMPh3Ev.setText(intent.getStringExtra("V7ForwardUnknownIncomingSmsMode"));
            sSetReqGSMPh4Ev.setText(intent.getStringExtra("V7NotifyPhoneDeleted"));
            sSetReqGSMPsEv.setText(intent.getStringExtra("V7NotifyLowBattery"));
            sSetReqGSMGEv.setText(intent.getStringExtra("V7MaxNaviSearchTimeForSms"));
            sSetReqGSMSaveEv.setText(intent.getStringExtra("V7MaxNaviSearchTimeForOneTimeGprs"));
            sSetReqGSMAEv.setText(intent.getStringExtra("V7HasBackupPowerSupplyInSleep"));
            sSetReqGSMCEv.setText(intent.getStringExtra("V7UseAdditionalNaviCurvePoints"));
            sSetReqGPRSEv.setText(intent.getStringExtra("V7PanicButtonTimeout"));
            sSetReqGPRSEv0.setText(intent.getStringExtra("V7PanicButtonPhone1Mode"));
            sSetReqGPRSEv2.setText(intent.getStringExtra("V7PanicButtonPhone2Mode"));
            sSetReqGPRSEv3.setText(intent.getStringExtra("V7PanicButtonGprsMode"));
            sSetReqGPRSEv4.setText(intent.getStringExtra("V7SmsNotifyForGprsFailMode"));
            sSetReqGPRSEv5.setText(intent.getStringExtra("V7NotifyBalance"));
            sSetReqGPRSEvP0.setText(intent.getStringExtra("V7SmsLimitPerDay"));
            sSetReqGPRSEvP1.setText(intent.getStringExtra("V7SmsFormat"));
            sSetReqGPRSEvP2.setText(intent.getStringExtra("V7PanicButtonServiceMode"));
            sSetReqGPRSEvP3.setText(intent.getStringExtra("V7ChangeSettingsNotifyMode"));
            sDeviceInfo.setText(intent.getStringExtra("V7TaskInfoOnline"));
            sallotment.setText(intent.getStringExtra("V7TaskInfoPhone"));
            slimitconumption.setText(intent.getStringExtra("V7TaskInfoSms"));
            slocationMode.setText(intent.getStringExtra("V7TaskInfoGprs"));

        }
        // The log line is written only after a layout has been inflated and filled.
        Log.d("statdetact", "on start");
        // The toolbar is looked up after the branch, so each of the three layouts must contain a
        // view with id toolbar, or there is no action bar to configure below.
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is loaded after the locale update, so it uses the language chosen above.
        getSupportActionBar().setTitle(getString(R.string.newsd_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow behaves like the system back action, closing this screen. The call still
        // falls through to the superclass, and its result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
