/*
 * Splash screen that shows the app version and then opens loginActivity, gating entry on runtime
 * permissions. onStart either schedules the switch after two seconds or calls
 * checkPermissionsAndProceed. That method requests location permission, plus storage below API 30,
 * at most once. The result callback records any denial in permissionGranted and calls
 * checkPermissionsAndProceed again. That second pass either shows the explanation dialog or moves
 * on after one second. In every case the user eventually reaches loginActivity.
 */
package ru.soltetix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.soltetix.gps_iot.R;
import app.commands.LocaleIndexHelper;

public class LoadingActivity extends AppCompatActivity {
	Context context;

	/**
	 * permissionRequested stops a second request on re-entry from onRequestPermissionsResult, and
	 * permissionGranted is what routes to the explanation dialog.
	 */
	boolean permissionRequested = false, launchScheduled = false, permissionExplained = false, permissionGranted = false;

	/**
	 * Returns false when it has just issued a request and must wait for the callback, and true
	 * once it has chosen a way forward.
	 */
	public boolean checkPermissionsAndProceed() {
		// Below API 30 both storage and location are checked; from API 30 on, only location is.
		if (Build.VERSION.SDK_INT < 30) {
			if (!permissionRequested && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				permissionRequested = true;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
				return false;
			}
		} else {
			if (!permissionRequested && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissionRequested = true;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
				return false;
			}
		}
		// set when at least one requested permission was not granted
		if (permissionGranted) {
			showPermissionExplanation();
		} else {
			// The one-second delay keeps the splash visible; finish is called before loginActivity
			// is started from the saved context.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					Intent intent = new Intent(context, loginActivity.class);
					context.startActivity(intent);
				}
			}, 1000);
		}
		return true;
	}

	public void showPermissionExplanation() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// The dialog is not cancelable, so OK is the only way out, and it still continues to
		// loginActivity. A denial therefore delays startup but does not block it.
		b.setCancelable(false);
		b.setMessage(getString(R.string.permission_explain));
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(context, loginActivity.class);
				context.startActivity(intent);
				finish();
			}
		});
		b.show();
	}
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			switch (requestCode) {
				case 100: {
					// An empty grantResults array, which happens when the request is interrupted,
					// is treated the same as a denial.
					if (grantResults.length != 0) {
						for (int i : grantResults) {
							if (i != PackageManager.PERMISSION_GRANTED) {
								permissionGranted = true;
								break;
							}
						}
					} else {
						permissionGranted = true;
					}
					checkPermissionsAndProceed();
					break;
				}
			}
		}



	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	 	if (Build.VERSION.SDK_INT >= 35) {
			findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
					// On API 35 and above, the content root is padded by the status-bar height so
					// the splash is not drawn under it.
					v.setPadding(0, statusBarInsets.top, 0, 0);
					return insets;
				}
			});

		}

        context = this;

        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();

		String s[] = getResources().getStringArray(R.array.locale_list);

		LocaleIndexHelper localeIndexHelper = new LocaleIndexHelper(context);
		int locale_idx = localeIndexHelper.localeIndex(conf.locale.getLanguage());
		// Applies the stored "language" index, or the system language's index, from locale_list
		// before setContentView inflates the splash.
		conf.locale =  new Locale(s[prefs.getInt("language", locale_idx)]);

		res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.loading);


		TextView logo = (TextView) findViewById(R.id.logoText);
	 	String app_ver = "";
	 	final String app_ver_num = getString(R.string.app_ver_num);
		// If the version lookup fails, app_ver stays "" and the logo is still formatted with the
		// app_ver template.
		try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		logo.setText(String.format(getString(R.string.app_ver), app_ver));
    }

    @Override
    public void onStart() {
		super.onStart();
		// Only when all checks pass does the activity skip the request flow and schedule
		// loginActivity after two seconds.
		if ((Build.VERSION.SDK_INT >= 30 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
				ContextCompat.checkSelfPermission(this, Manifest.permission_group.PHONE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission_group.LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					Intent intent = new Intent(context, loginActivity.class);
					context.startActivity(intent);
				}
			}, 2000);
		} else {
			checkPermissionsAndProceed();
		}
	}


}
