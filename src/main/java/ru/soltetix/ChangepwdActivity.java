/*
 * Lets the signed-in user change the account password on the server. ChangePassword checks the
 * three fields locally against the password loaded in onCreate, builds a query-style string with
 * the api key, current password and old and new passwords, and starts ChangePasswordTask. The task
 * sends the part after '?' as a POST body, reads "code" and "message" from the JSON reply, and
 * onPostExecute turns the code into a toast and an activity result. onCreate must run first, since
 * it loads the preference fields and sets the static currentActivity that the toasts and the
 * dialog use as their context. Only success returns the new password to the caller, in the
 * "newpassword" extra.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.gps_iot.R;
import app.commands.LocaleIndexHelper;

public class ChangepwdActivity extends AppCompatActivity {

	/**
	 * Static, assigned to this instance in onCreate and used as the context for toasts and the
	 * progress dialog, including from inside the task.
	 */
	public static Context currentActivity;
	public String apiKey = "";
	public String userPassword = "";
	public String serverUrl = "";
	public String userLogin = "";
	/**
	 * The three field values captured by ChangePassword; onPostExecute reads newPassword again to
	 * return it on success.
	 */
	String oldPassword = "";
	String newPassword = "";
	String verifyPassword = "";
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, on an IOException in doInBackground,
	 * and in onDestroy.
	 */
	ProgressDialog progressDialog;
	/**
	 * Filled by the task from the reply's "message" key; it is shown only for code 3001 and only
	 * when not empty.
	 */
	String serverMessage = "";

	/**
	 * Click handler that checks, in order, for empty fields, an old password that differs from the
	 * stored userPassword, and a new password that differs from its confirmation; each failure
	 * shows a toast and returns before any network use.
	 */
	public void ChangePassword(View v) {
		EditText etOldPassword = ((EditText) this.findViewById(R.id.changepwd_old));
		EditText etNewPassword = ((EditText) this.findViewById(R.id.changepwd_new));
		EditText etVerifyPassword = ((EditText) this.findViewById(R.id.changepwd_verify));

		oldPassword = etOldPassword.getText().toString();
		newPassword = etNewPassword.getText().toString();
		verifyPassword = etVerifyPassword.getText().toString();

		if (oldPassword.equals("") || newPassword.equals("") || verifyPassword.equals("")) {
			Toast.makeText(currentActivity, getString(R.string.changepwd_emptyfields), Toast.LENGTH_LONG).show();
			return;
		}

		if (!oldPassword.equals(this.userPassword)) {
			Toast.makeText(currentActivity, getString(R.string.ec2001a), Toast.LENGTH_LONG).show();
			return;
		}

		if (!newPassword.equals(verifyPassword)) {
			Toast.makeText(currentActivity, getString(R.string.changepwd_verify_fail), Toast.LENGTH_LONG).show();
			return;
		}

		// Each parameter starts with '&', so p can be appended directly after the pwd parameter
		// below.
		String p = "";
		try {	
			p+="&old_password="+URLEncoder.encode(oldPassword,"UTF-8");
			p+="&new_password="+URLEncoder.encode(newPassword,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("changepwd",e.toString());
			return;
		}


		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active connected network, the offline toast is shown and nothing is sent.
		if (networkInfo != null && networkInfo.isConnected()) {
			String stringUrl = serverUrl + "user/setpassword?";
			try {
				// Example: serverUrl +
				// "user/setpassword?api_key=K&pwd=P&old_password=A&new_password=B"; the task
				// splits this at '?' into the endpoint and the form body.
				stringUrl+="api_key="+apiKey+"&pwd="+URLEncoder.encode(userPassword,"UTF-8")+p;
				Log.d("changepwd",serverUrl + "user/setpassword");
			} catch (UnsupportedEncodingException e) {
				Log.d("changepwd",e.toString());
			}
			new ChangePasswordTask().execute(stringUrl);
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Returning RESULT_CANCELED tells the caller that no new password is available.
		setResult(RESULT_CANCELED,null);	
		finish();
	}

	/**
	 * Runs the request off the UI thread. Its result string is either the server's code or
	 * "error.invalid url".
	 */
	public class ChangePasswordTask extends AsyncTask<String, Void, String> {

		private String sendPasswordRequest(String passwordUrl) throws IOException {
			InputStream stream = null;


			Log.d("changepwd","change pass request begin");

			try {

				// the part after '?' is sent as the POST body
				String posturl[] = passwordUrl.split("\\?");

				// posturl[0] is the endpoint and posturl[1] is the urlencoded body written below.
				URL url = new URL(posturl[0]);
				HttpURLConnection conn;

				// The connection type depends on whether "https" appears anywhere in the URL; both
				// branches use POST.
				if (url.toString().contains("https")) {
					conn = (HttpsURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				} else {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				}


				conn.setReadTimeout(20000 /* milliseconds */);
				conn.setConnectTimeout(25000 /* milliseconds */);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(posturl[1]);
				wr.flush();
				wr.close();

				// Any status other than 200 returns the error string without reading the body.
				int response = conn.getResponseCode();
				if (response != 200) {

					Log.d("changepwd","change pass request error");

					return "error.invalid url";
				}
				stream = conn.getInputStream();

				InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
				JsonReader jrr = new JsonReader(isr);

				// Stays "" if the object has no "code" key, so onPostExecute falls to its last
				// branch and shows the generic message followed by ":" and nothing.
				String mbody = "";
				jrr.beginObject();
				while (jrr.hasNext()) {
					String lvl3=jrr.nextName();
					if (lvl3.equals("code")) {
						mbody = jrr.nextString();
					} else if (lvl3.equals("message")) {
						serverMessage = jrr.nextString();
					} else {
						jrr.skipValue();
					}
				}
				jrr.endObject();

				jrr.close();
				return mbody;
			} catch (Exception e) {

				return "error.invalid url";

			} finally {
				// Runs even after the returns above, so the response stream is closed on every
				// path that opened it.
				if (stream != null) {
					stream.close();
				}
			}
		}



		@Override
		protected String doInBackground(String... urls) {
			// sendPasswordRequest catches Exception itself, so an IOException can only come from
			// closing the stream in its finally block.
			try {
				return sendPasswordRequest(urls[0]);
			} catch (IOException e) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return "error.invalid url";
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ChangepwdActivity.currentActivity);
			progressDialog.setMessage(getString(R.string.changepwd_wait));
			// Not cancelable, so the dialog blocks input until onPostExecute or onDestroy
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog!=null) progressDialog.dismiss();
			// Only "1001" finishes with RESULT_OK and the new password. Every other code sets
			// RESULT_CANCELED but keeps the screen open so the user can try again.
			if (result.equals("1001")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.changepwd_save_ok), Toast.LENGTH_LONG ).show();
				Intent intent = new Intent();
				intent.putExtra("newpassword", newPassword);
				setResult(RESULT_OK,intent);					
				finish();
			} else if (result.equals("2001")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec2001) + ' ' + getString(R.string.or) + ' ' + getString(R.string.ec2001a), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("1006")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec1006), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("2110")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec2110), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("2104")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec2104), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("2111")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec2111), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("2113")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec2113), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("2114")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec2114), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("1012")) {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec1012), Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			} else if (result.equals("3001")) {
				// For 3001 the server's own message takes priority over the local ec3001 text.
				if (!serverMessage.equals("")) {
					Toast.makeText(ChangepwdActivity.currentActivity, serverMessage, Toast.LENGTH_LONG ).show();
					setResult(RESULT_CANCELED,null);
				} else {
					Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec3001), Toast.LENGTH_LONG ).show();
					setResult(RESULT_CANCELED,null);
				}
			} else {
				Toast.makeText(ChangepwdActivity.currentActivity, getString(R.string.ec) + ":" + result, Toast.LENGTH_LONG ).show();
				setResult(RESULT_CANCELED,null);
			}
			Log.d("changepwd",result);
		}

	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 35 and above, each time insets are applied, a black view as tall as the top
		// status-bar inset is added to the content root.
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
		// The index of the current system language is the fallback when no "language" preference
		// is stored. The chosen index picks an entry of locale_list; for example, an index of 1
		// gives new Locale(s[1]).
		int locale_idx = localeIndexHelper.localeIndex(conf.locale.getLanguage());
		conf.locale = new Locale(s[prefs.getInt("language", locale_idx)]);

		// Applied before setContentView, so the inflated layout and later getString calls use the
		// chosen locale.
		res.updateConfiguration(conf, res.getDisplayMetrics());

		setContentView(R.layout.changepwd_layout);
		Log.d("changepwd","create");


		currentActivity = this;
		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		apiKey = prefs.getString("api_key", "");
		userPassword = prefs.getString("user_pwd","");
		userLogin = prefs.getString("user_login","");


		// Falls back to the newhost string resource when no "server" preference is saved.
		serverUrl = prefs.getString("server", getString(R.string.newhost));


		getSupportActionBar().setTitle(getString(R.string.changepwd_title));
	}


	@Override
	public void onDestroy() {
		Log.d("changepwd","stop");
		// Dismissing here keeps the dialog from outliving its window if the activity is destroyed
		// while a request is running.
		if (progressDialog!=null) progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar Up button behaves like back: it cancels and finishes.
			case android.R.id.home:
				setResult(RESULT_CANCELED,null);
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

}
