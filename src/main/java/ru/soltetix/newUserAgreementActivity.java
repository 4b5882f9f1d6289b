/*
 * Shows the user agreement in the saved interface language. onCreate applies the locale from
 * preferences, joins eight agreement string resources and splits the result on newlines. It then
 * adds one TextView per line to the ua_lay layout and fills each after a 100 ms delay. The up
 * arrow finishes the activity.
 */
package ru.soltetix;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class newUserAgreementActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        String[] split;
        super.onCreate(bundle);
        // From API 35, a black view the height of the status bar is added to the content container
        // on every insets pass.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());
                    View view2 = new View(newUserAgreementActivity.this.getWindow().getContext());
                    view2.setLayoutParams(new ViewGroup.LayoutParams(-1, insets.top));
                    view2.setBackgroundColor(newUserAgreementActivity.this.getColor(android.R.color.black));
                    ((ViewGroup) view).addView(view2);
                    return windowInsets;
                }
            });
        }
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), 0);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        String language = configuration.locale.getLanguage();
        String[] stringArray = getResources().getStringArray(R.array.locale_list);
        // The saved "language" index into locale_list wins; without it, LocaleIndexHelper maps the
        // system language to an index. The locale is applied before setContentView so the strings
        // below come out in that language.
        configuration.locale = new Locale(stringArray[sharedPreferences.getInt("language", new LocaleIndexHelper(this).localeIndex(language))]);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        setContentView(R.layout.new_uagreement);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.al_useragreement));
        String agreementText = getString(R.string.ua_content) + getString(R.string.ua_content4_5) + getString(R.string.ua_content6) + getString(R.string.ua_content7) + getString(R.string.ua_content8) + getString(R.string.ua_content9) + getString(R.string.ua_content10) + getString(R.string.ua_content11);
        // String.split drops trailing empty pieces, but a blank line inside the text still yields
        // an empty TextView.
        split = agreementText.split("\n");
        TextView textView = (TextView) findViewById(R.id.ua_content);
        // The loop below starts at index 0, so this first line is also added again as the first
        // line of ua_lay.
        textView.setText(split[0]);
        for (final String line : split) {
            final TextView lineView = new TextView(this);
            ((LinearLayout) findViewById(R.id.ua_lay)).addView(lineView);
            // Every line is posted with the same 100 ms delay on the main thread, so the texts
            // appear together rather than one by one; the views are added empty first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lineView.setText(line);
                }
            }, 100L);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled; other items go to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
