/*
 * Loads each stored setting into its control in onCreate and writes them all back in saveSettings,
 * which runs only on Back or Up; leaving any other way saves nothing. setList fills the spinners
 * from string-array resources. The update interval maps between a spinner position and the
 * parallel intervals array. clusterShown records the cluster state shown at open, so the toggle is
 * stored only when the user changes it.
 */
package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

/**
 * The app's settings, written on Back to the preferences the other screens read: language (an index
 * into locale_list), map_source ("yandex"/"osm"), map_hd_mode, map_cluster_toggle, upd_interval
 * (seconds), firstpage (0 the list, 1 the map), show_as_tablet and server. Back returns to the list, which
 * rereads them.
 */
public class SettingsActivity extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * Seconds from set_upd_interval_values; spinner position i stands for intervals[i].
     */
    int[] intervals;
    /**
     * The cluster state shown at open, compared with the checkbox on save.
     */
    boolean clusterShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The same index selects both the locale and the entry of the language spinner.
        int language = prefs.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()));
        conf.locale = new Locale(res.getStringArray(R.array.locale_list)[language]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.activity_settings);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.set_title));

        setList(R.id.set_language, R.array.set_language_list, language);
        // Any stored value other than "yandex" checks the OSM button.
        boolean yandex = prefs.getString("map_source", getString(R.string.default_map_source)).equals("yandex");
        ((RadioButton) findViewById(yandex ? R.id.set_map_yandex : R.id.set_map_osm)).setChecked(true);
        ((CheckBox) findViewById(R.id.set_map_hd)).setChecked(prefs.getBoolean("map_hd_mode", false));
        // the list passes its default (50 devices or more) for a value not set yet
        clusterShown = prefs.getBoolean("map_cluster_toggle", getIntent().getBooleanExtra("map_cluster_toggle", false));
        ((CheckBox) findViewById(R.id.set_map_cluster)).setChecked(clusterShown);
        intervals = res.getIntArray(R.array.set_upd_interval_values);
        // The last entry not above the stored interval is chosen; with ascending values such as
        // {10, 30, 60} and a stored 45, the loop ends at position 1 (30). A value below every
        // entry leaves position 0.
        int interval = prefs.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
        int position = 0;
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] <= interval) {
                position = i;
            }
        }
        setList(R.id.set_upd_interval, R.array.set_upd_interval_list, position);
        setList(R.id.set_firstpage, R.array.set_firstpage_list, prefs.getInt("firstpage", 0));
        ((CheckBox) findViewById(R.id.set_tablet)).setChecked(prefs.getBoolean("show_as_tablet", res.getBoolean(R.bool.isTablet)));
        ((EditText) findViewById(R.id.set_server)).setText(prefs.getString("server", getString(R.string.newhost)));
    }

    void setList(int id, int array, int selection) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(id);
        spinner.setAdapter(adapter);
        // The selection is a position in the resource array.
        spinner.setSelection(selection);
    }

    void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("language", ((Spinner) findViewById(R.id.set_language)).getSelectedItemPosition());
        editor.putString("map_source", ((RadioButton) findViewById(R.id.set_map_yandex)).isChecked() ? "yandex" : "osm");
        editor.putBoolean("map_hd_mode", ((CheckBox) findViewById(R.id.set_map_hd)).isChecked());
        boolean cluster = ((CheckBox) findViewById(R.id.set_map_cluster)).isChecked();
        // Writing only on change leaves the key unset, so the list's default based on device count
        // keeps applying until the user flips the box.
        if (cluster != clusterShown) {
            editor.putBoolean("map_cluster_toggle", cluster);
        }
        // The seconds value is stored, not the spinner position.
        editor.putInt("upd_interval", intervals[((Spinner) findViewById(R.id.set_upd_interval)).getSelectedItemPosition()]);
        editor.putInt("firstpage", ((Spinner) findViewById(R.id.set_firstpage)).getSelectedItemPosition());
        editor.putBoolean("show_as_tablet", ((CheckBox) findViewById(R.id.set_tablet)).isChecked());
        String server = ((EditText) findViewById(R.id.set_server)).getText().toString().trim();
        // An empty field restores the default host.
        editor.putString("server", server.isEmpty() ? getString(R.string.newhost) : server);
        // commit is synchronous, so the list started next reads the new values.
        editor.commit();
    }

    // the list (or the map) that opened these settings finished: the list starts again with them
    @Override
    public void onBackPressed() {
        saveSettings();
        // The list is restarted only when the opener passed "source"; otherwise finishing returns
        // to the screen below.
        if (getIntent().getBooleanExtra("source", false)) {
            startActivity(new Intent(this, NewSolteTixActivity.class));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up saves and leaves exactly like Back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
