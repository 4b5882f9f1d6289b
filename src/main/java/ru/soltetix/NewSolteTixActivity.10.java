package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.tracker.DeviceDatabase;
import app.tracker.DeviceType;
import app.ui.DeviceListAdapter;
import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import map.overlay.MarkerInfoWindow;
import org.osmdroid.views.MapView;
import ru.soltetix.gps_iot.R;

public class NewSolteTixActivity extends AppCompatActivity implements
	DataUpdater.ResultListener,
	PanoramaService.SearchListener {

	public static int editMenuId = 3;
	public static int pasteMenuId = 5;
	/**
	 * Static context used by the tasks for toasts, dialogs, preferences and the database. It must
	 * be set before any task runs.
	 */
	public static Context appContext = null;
	public static boolean firstLaunch = true;
	public static String cachedUser = "";
	DeviceListAdapter deviceAdapter2;
	Thread workerThread;
	List<DeviceType> deviceTypes;
	Handler handler;
	DataUpdater dataUpdater;
	String[] listItems;
	ProgressDialog progressDialog;
	Handler extraHandler;
	Double latitude;
	Double longitude;
	private boolean stateFlag;
	MaterialToolbar toolbar;
	public boolean typesLoaded = false;
	String currentTz = "";
	Cursor cursor;
	private int currentPosition;
	int stateCode;
	int modeCode;
	public boolean initialLoadStarted;

	/**
	 * Loads device types, stores them locally with the load date, then either starts first-launch
	 * monitoring or continues normal loading.
	 */
	public class LoadDeviceTypesTask extends AsyncTask<String,String,String> {
		boolean reloadMap = false;
		ProgressDialog progress_d = null;

		public LoadDeviceTypesTask(boolean aReloadMap) {
			reloadMap = aReloadMap;
		}

		protected String loadTypes(String... url) {
			String reply;
			try {
				reply = requestDeviceList(url[0]);
			} catch (IOException e) {
				if (progress_d.isShowing())
					progress_d.dismiss();
				// This sentinel is matched by onTypesLoaded to show the connection error toast.
				return "error.invalid url";
			}
			return reply;
		}

		protected void onTypesLoaded(String r) {
			// The dialog is dismissed even while finishing so it does not outlive the activity.
			// Any exception from dismissing an already detached window is swallowed.
			if (isFinishing()) {
				try {
					if (progress_d != null)
						progress_d.dismiss();
				} catch (Exception e) {
				}
				return;
			}
			try {
				if (progress_d != null)
					progress_d.dismiss();
			} catch (Exception e) {
			}

			if (r.equals("error.invalid url")) {
				Toast
					.makeText(appContext,getString(R.string.error_conn_error),
					Toast.LENGTH_LONG)
					.show();
			} else if (r.equals("auth error")) {
				Toast.makeText(appContext,	getString(R.string.auth_error),
					Toast.LENGTH_LONG).show();
			} else if (r.equals("monitoring error")) {
				Toast.makeText(appContext, getString(R.string.monitoring_error),
					Toast.LENGTH_LONG).show();
			} else if (r.equals("ok")) {
				if (!deviceTypes.isEmpty()) {
					Iterator<DeviceType> it = deviceTypes.iterator();
					DeviceDatabase DvDb = new DeviceDatabase(appContext);
					while (it.hasNext()) {
						DeviceType tt = it.next();
						// Rows that clash with an existing key are replaced instead of failing, so
						// reloading the same types leaves one row per id.
						DvDb.database.execSQL(
							"insert or replace into newdevtypes (_id,sid,name)"
							+ " values (?,?,?)",
							new Object[] {tt.id, tt.sid, tt.name});
					}
					DvDb.close();
				}
				// Only day of month and month are stored, with no year. Calendar.MONTH counts from
				// zero, so 5 March is saved as typeloadday=5, typeloadmonth=2.
				Calendar cc = Calendar.getInstance();
				int ccd = cc.get(Calendar.DAY_OF_MONTH);
				int ccm = cc.get(Calendar.MONTH);
				SharedPreferences prf = appContext.getSharedPreferences(
					getString(R.string.preference_file_key),
					MODE_PRIVATE);
				SharedPreferences.Editor pe = prf.edit();
				pe.putInt("typeloadday", ccd);
				pe.putInt("typeloadmonth", ccm);
				// commit writes synchronously, so the load date is on disk before monitoring
				// starts or continueLoading runs.
				pe.commit();
				if (firstLaunch) {
					initialLoadStarted = true;
					try {
						// startOnceRequest runs only when the task was created with reloadMap
						// true. startMonitor runs on every first launch.
						if (reloadMap) {
							dataUpdater.startOnceRequest();
						}
						dataUpdater.startMonitor();
						findViewById(
							R.id.newmain_download_notready_lay)
							.setVisibility(View.VISIBLE);
						progressDialog = new ProgressDialog(
							appContext);
						progressDialog
							.setMessage(getString(R.string.newmain_wait));
						progressDialog.setCancelable(true);
						progressDialog.show();
					} catch (Exception e) {
						Log.d("devlistact","firsttimeload exc.: "
							+ e.toString());
					}
				} else {
					// The editor opened above is reused. The flag is written only when it is not
					// already true, which avoids a second commit.
					boolean svcLoopStop =
						prf.getBoolean("service_loop_stop", false);
					if (!svcLoopStop) {
						pe.putBoolean("service_loop_stop", true);
						pe.commit();
						Log.d("devlistact","service_loop_stop=true");
					}
					NewSolteTixActivity.this.continueLoading();
				}
				// Set only on an "ok" reply. Error replies leave it unchanged, so callers can tell
				// a load never finished.
				typesLoaded = true;
			}
			// Runs for every reply, including errors, unless the activity is finishing.
			onStatusText("dev getdevtypestask exit");
		}

		@Override
		protected String doInBackground(String... url) {
			return loadTypes(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onTypesLoaded(r);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is always created but shown only on first launch. Dismissing an unshown
			// dialog in onTypesLoaded does nothing.
			progress_d = new ProgressDialog(appContext);
			progress_d.setMessage(getString(R.string.newmain_wait2));
			progress_d.setCancelable(false);
			if (firstLaunch)
				progress_d.show();
		}
	}

	public class LoginTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = pingUrl(url[0]);
			} catch (IOException e) {
				progressDialog.dismiss();
				return "error.invalid url";
			}
			return reply;
		}

		/**
		 * The reply is ignored. This only closes the wait dialog.
		 */
		protected void onOperationDone(String r) {
            if (isFinishing())
                return;
            if (progressDialog != null)
            progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
        protected void onPreExecute() {
            // progressDialog is shared with DeleteDeviceTask and the activity. Each task replaces
            // it in onPreExecute, so only the latest dialog is dismissed.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.login_notewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

	public class DeleteDeviceTask extends AsyncTask<String,String,String> {
        long ids = -1;


        protected String loading(String... url) {
			String reply;
			// url[1] must be a decimal device id. url[0] is the request sent to the server.
			ids = Long.valueOf(url[1]);
			try {
				reply = sendDelegateRequest(url[0]);
			} catch (IOException e) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				return "error.invalid url";
			}
			return reply;
		};

        protected void onOperationDone(String r) {
            if (isFinishing())
				return;
			if (progressDialog != null)
								progressDialog.dismiss();
            // The local row is removed only on code 1001 and a positive id. The cursor is then
            // requeried so the list drops the device.
            if (r.equals("1001") && ids > 0) {
                DeviceDatabase dbDeviceData;
                dbDeviceData = new DeviceDatabase(appContext);
                dbDeviceData.removeDevice(ids);
                dbDeviceData.close();
                deviceAdapter2.getCursor().requery();
            } else

            if (r.equals("3112")) {
				Toast.makeText(appContext,
					getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (r.equals("3113")) {
				Toast.makeText(appContext,
					getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (r.equals("2002")) {
				Toast.makeText(appContext,
					getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (r.equals("2001") || r.equals("2115") ||
				r.equals("2116")) {
				Toast.makeText(appContext,
					getString(R.string.ec2001b), Toast.LENGTH_LONG)
					.show();
				logout();
            } else if (r.equals("3001")) {
				Toast.makeText(appContext,
					getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            } else if (r.equals("1012")) {
                Toast.makeText(appContext,
                    getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else {
				Toast.makeText(appContext,
					getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact",r);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(appContext);
			progressDialog.setMessage(getString(R.string.deleg_wait_del));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	public class ServerRequestTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = sendServerRequest(url[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
			if (isFinishing())
				return;
			// "OK" is silent. Only failures produce a toast.
			if (!r.equals("OK")) {
				if (r.equals("3112")) {
					Toast.makeText(appContext,
						getString(R.string.ec3112), Toast.LENGTH_LONG).show();
				} else if (r.equals("3113")) {
					Toast.makeText(appContext,
						getString(R.string.ec3113), Toast.LENGTH_LONG).show();
				} else if (r.equals("2002")) {
					Toast.makeText(appContext,
						getString(R.string.ec2002), Toast.LENGTH_LONG).show();
				} else if (r.equals("2001") || r.equals("2115") ||
					r.equals("2116")) {
					Toast.makeText(appContext,
						getString(R.string.ec2001b), Toast.LENGTH_LONG)
						.show();
					logout();
				} else if (r.equals("3001")) {
					Toast.makeText(appContext,
						getString(R.string.ec3001), Toast.LENGTH_LONG).show();
				} else if (r.equals("1012")) {
					Toast.makeText(appContext,
						getString(R.string.ec1012), Toast.LENGTH_LONG).show();
				} else if (r.equals("3120")) {
					Toast.makeText(appContext,
						getString(R.string.ec3120), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext,
						getString(R.string.ec), Toast.LENGTH_LONG).show();
				}
			}
			Log.d("devlistact",r);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		/**
		 * No wait dialog, so the request runs without blocking the UI.
		 */
		@Override
		protected void onPreExecute() {
		}
	}

	public class ServerUpdateTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = sendServerUpdate(url[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
			if (isFinishing())
				return;
			if (r.equals("OK")) {
				// Only "OK" notifies the handler. Error replies only show a toast.
				handler.sendEmptyMessage(11);
			} else if (r.equals("3112")) {
				Toast.makeText(appContext,
					getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (r.equals("3113")) {
				Toast.makeText(appContext,
					getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (r.equals("2002")) {
				Toast.makeText(appContext,
					getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (r.equals("2001") || r.equals("2115") ||
				r.equals("2116")) {
				Toast.makeText(appContext,
					getString(R.string.ec2001b), Toast.LENGTH_LONG)
					.show();
				logout();
			} else if (r.equals("3001")) {
				Toast.makeText(appContext,
					getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else if (r.equals("1012")) {
				Toast.makeText(appContext,
					getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(appContext,
					getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact",r);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	private class DeviceBubble extends MarkerInfoWindow {
		public long deviceId;

		public DeviceBubble(MapView mapView,long deviceid) {
			super(R.layout.bonuspack_bubble, mapView);
			deviceId=deviceid;
		}

		public void setCoordinates(String address){
			TextView lbl=(TextView)view.findViewById(R.id.bubble_coord_str);
			lbl.setText(address);
		}
		public void setGroupName(String group){
			TextView lbl=(TextView)view.findViewById(R.id.bubble_gname);
			lbl.setVisibility(View.VISIBLE);
			lbl.setText(group);
		}
		public void setVoltage(String voltage){
			TextView lbl=(TextView)view.findViewById(R.id.bubble_v);
			// The label is hidden when the text equals the nodata string. Any other text is shown.
			if (!voltage.equals(getString(R.string.nodata))) {
				lbl.setText(voltage);
				lbl.setVisibility(View.VISIBLE);
			} else
				lbl.setVisibility(View.GONE);
		}
		public void setTimestamp(String thetime){
			TextView lbl=(TextView)view.findViewById(R.id.bubble_ts);
			lbl.setText(thetime);
		}
		public void setLbsInfo(String txt,boolean canUpdate){
			TextView bl=(TextView)view.findViewById(R.id.bubble_lbs_str);
			// When updates are not allowed, the LBS line is hidden and txt is ignored.
			if (canUpdate) {
				bl.setText(txt);
				bl.setVisibility(View.VISIBLE);
			} else
				bl.setVisibility(View.GONE);
		}

		@Override public void onOpen(Object arg0) {
			super.onOpen(arg0);
			LinearLayout layout = (LinearLayout)view.findViewById(
				R.id.bonuspack_buble_fon);
			 // The listener is set again on every open. Tapping the bubble background asks to opt
			 // out of delegated monitoring for this device.
			 layout.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 outerActivity().optOutDelegatedMonitoring(deviceId);
				 }
			});
		}

		/**
		 * Gives the anonymous listener the enclosing activity, since this inside the listener
		 * refers to the listener itself.
		 */
		final NewSolteTixActivity outerActivity() {
			return NewSolteTixActivity.this;
		}
	}

	public class TimezoneUpdateTask extends AsyncTask<String,String,String> {

		protected String loading(String... url) {
			String reply;
			try {
				reply = sendTimezoneChange(url[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}
			return reply;
		}

		protected void onOperationDone(String r) {
			if (isFinishing())
				return;
			// On success, the pending-change flag is cleared and both stored zones are set to
			// currentTz.
			if (r.equals("OK")) {
				Log.d("devlistact","timezone changed:" + currentTz);
				SharedPreferences prf = appContext.getSharedPreferences(
					getString(R.string.preference_file_key),
					MODE_PRIVATE);
				SharedPreferences.Editor pre = prf.edit();
				pre.putBoolean("user_tz_changed", false);
				pre.putString("system_tz", currentTz);
				pre.putString("user_tz", currentTz);
				pre.commit();
			} else {
				Toast.makeText(appContext,
					getString(R.string.ec), Toast.LENGTH_LONG)
					.show();
			}
			Log.d("devlistact",r);
			// Runs after both success and failure, but not when the activity is finishing.
			checkTimezone(false);
		}

		@Override
		protected String doInBackground(String... url) {
			return loading(url);
		}

		@Override
		protected void onPostExecute(String r) {
			onOperationDone(r);
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
