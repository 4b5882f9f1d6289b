package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class newAboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 35 and later, a black view the height of the status bar is added on every inset
        // pass, and the insets are passed on unconsumed.
        if(Build.VERSION.SDK_INT >= 35) {
            View contentView = findViewById(android.R.id.content);

            // Устанавливаем обработчик insets
            contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Получаем отступ статус-бара
                    Insets systemBarsInsets = insets.getInsets(WindowInsets.Type.statusBars());

                    // Создаем View для закраски верхней части
                    View statusBarColorView = new View(getWindow().getContext());
                    statusBarColorView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            systemBarsInsets.top // Высота = высоте статус-бара
                    ));
                    statusBarColorView.setBackgroundColor(getColor(android.R.color.black));

                    // Добавляем View поверх содержимого
                    ((ViewGroup) v).addView(statusBarColorView);

                    return insets;// Возвращаем insets без потребления, чтобы система их обработала
                }
            });
        }

        SharedPreferences afPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res=getResources();
        Configuration config = res.getConfiguration();
        // With no saved language, LocaleIndexHelper maps the device language to an index into
        // locale_list.
        int languageIndex = afPref.getInt("language", new LocaleIndexHelper(this).localeIndex(config.locale.getLanguage()));
        String languageCode = getResources().getStringArray(R.array.locale_list)[languageIndex];
        Locale locale = new Locale(languageCode);
        config.locale=locale;
        // Applied before setContentView so the inflated layout and later getString calls use the
        // chosen language.
        res.updateConfiguration(config,res.getDisplayMetrics());
        setContentView(R.layout.new_about);
        Toolbar toolbar = (MaterialToolbar)findViewById(R.id.toolbar);// Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar(); // Supporting Action Bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView na_ver = (TextView) findViewById(R.id.na_ver);
        String pinfo_version="";
        // If the package lookup fails, the version stays empty and the label only gains a trailing
        // space.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            pinfo_version = pinfo.versionName;
        } catch(Exception e){}
        na_ver.setText(na_ver.getText()+" "+pinfo_version);
        TextView na_curlog = (TextView) findViewById(R.id.na_curlog);
        // The login line appears only when the caller sets from_main to true and a login has been
        // stored.
        if(getIntent().getBooleanExtra("from_main", false)) {
            String sLogin=afPref.getString("user_login", "");
            if(!sLogin.equals("")) {
                na_curlog.setVisibility(View.VISIBLE);
                na_curlog.setText(na_curlog.getText() + " " + sLogin);
            }
        }
        TextView footer = findViewById(R.id.na_copyright_tv);
        // The four-digit year comes from the device clock when the screen is created and fills the
        // na_year format string.
        String year = new SimpleDateFormat("yyyy").format(new Date());
        footer.setText(getString(R.string.na_year, year));
    }


    public void gotoUserAgree(View view)
    {
        Intent intent = new Intent(this, newUserAgreementActivity.class);
        startActivity(intent);
    }

    public void gotoYaTerms(View view)
    {
        // Hands the terms page to whatever app handles ACTION_VIEW for web addresses.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.yandex.ru/maps_termsofuse/"));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity and returns to whichever screen opened it.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
