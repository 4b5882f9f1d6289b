package ru.soltetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.commands.JsonUtils;
import app.commands.LocaleIndexHelper;
import app.tracker.CommandGroup;
import app.ui.CommandAdapter;
import ru.soltetix.gps_iot.R;

/**
 * All commands of a device ("all commands" of NewShortCommands, the line-2 icons of the state and
 * map screens with the extra gotocom). It is NewShortCommands with the full list of the device's
 * kind (assets commands*.json: groups 1, 2 and 13 as NewShortCommands tells the kinds apart) in
 * place of the short panel; a command goes through the same confirm-and-send path.
 */
public class NewCommandsActivity extends NewShortCommands {

    private final ArrayList<CommandGroup> commands = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The short screen shows the limitation of a limited device instead of its commands: keep it.
        if (findViewById(R.id.nsc_delegate_limited_lay).getVisibility() == View.VISIBLE) return;

        setContentView(R.layout.newcommands_layout);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(deviceName);

        int kind = (deviceType == 13 || deviceType == 20) ? 13 : (deviceType >= 12 ? 1 : 2);
        for (CommandGroup group : loadGroups()) {
            if (group.id == kind && group.subcom != null) commands.addAll(group.subcom);
        }
        CommandAdapter adapter = new CommandAdapter(this, commands);
        adapter.deviceName = deviceName;
        ListView list = (ListView) findViewById(R.id.ncl_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendListed(commands.get(position));
            }
        });

        String gotoCom = getIntent().hasExtra("gotocom") ? getIntent().getStringExtra("gotocom") : "";
        int gotoId = gotoCom.equals("micro_line2_turnon") ? 33357825 : gotoCom.equals("micro_line2_turnoff") ? 33357826 : -1;
        for (CommandGroup com : commands) {
            if (com.id == gotoId) sendListed(com);
        }
    }

    private void sendListed(CommandGroup com) {
        confirmCommand("&command_id=" + String.valueOf(com.id) + "&custom=" + String.valueOf(com.custom), com.name);
    }

    private CommandGroup[] loadGroups() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String[] locales = getResources().getStringArray(R.array.locale_list);
        String language = locales[sharedPref.getInt("language", new LocaleIndexHelper(this).localeIndex(getResources().getConfiguration().locale.getLanguage()))];
        StringBuilder buf = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open(language.equals(locales[0]) ? "commands.json" : "commands_en.json"), "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
            in.close();
        } catch (IOException e) {
            Log.d("allcomandsact", e.toString());
            return new CommandGroup[0];
        }
        return (CommandGroup[]) JsonUtils.fromJson(buf.toString(), CommandGroup[].class);
    }
}
