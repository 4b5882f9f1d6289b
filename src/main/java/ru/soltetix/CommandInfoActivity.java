/*
 * Read-only screen that shows one command's name and description, with the device name as the
 * toolbar title. All three values come from the intent extras "devname", "comname" and "cominfo".
 * onCreate applies the saved locale before inflating the layout. Back and Up both just finish
 * without setting a result.
 */
package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import ru.soltetix.gps_iot.R;
import app.commands.LocaleIndexHelper;

public class CommandInfoActivity extends AppCompatActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 35 and above, a black view as tall as the status-bar inset is added to the
		// content root each time insets are applied.
		if (Build.VERSION.SDK_INT >= 35) {
			findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
					View coloredStatusBar = new View(getWindow().getContext());
					coloredStatusBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarInsets.top));
					coloredStatusBar.setBackgroundColor(getColor(android.R.color.black));
					((ViewGroup) v).addView(coloredStatusBar);
					return insets;
				}
			});
		}
		SharedPreferences prefs = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		Resources res = getResources();
		Configuration conf = res.getConfiguration();

		String s[] = getResources().getStringArray(R.array.locale_list);
		LocaleIndexHelper localeIndexHelper = new LocaleIndexHelper(this);
		int locale_idx = localeIndexHelper.localeIndex(conf.locale.getLanguage());
		// Uses the stored "language" index, or the current system language's index, to pick an
		// entry from locale_list before the layout is inflated.
		conf.locale = new Locale(s[prefs.getInt("language", locale_idx)]);

		res.updateConfiguration(conf, res.getDisplayMetrics());

		setContentView(R.layout.commandinfo_layout);
		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		// A missing extra gives null here, and the title and text views receive that null.
		String devname = i.getStringExtra("devname");
		getSupportActionBar().setTitle(devname);
		String comname = i.getStringExtra("comname");
		String cominfo = i.getStringExtra("cominfo");

		TextView c_name = (TextView) findViewById(R.id.ci_comname);
		TextView c_cominfo = (TextView) findViewById(R.id.ci_cominfo);
		c_name.setText(comname);
		c_cominfo.setText(cominfo);
	}

	/**
	 * The single exit path shared by back and Up, so both behave the same.
	 */
	public void goBack() {

		CommandInfoActivity.this.finish();
	}

   @Override
   public void onBackPressed() {
	   goBack();
   }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

   	
}
