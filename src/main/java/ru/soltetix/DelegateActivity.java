/*
 * Shows one tracked device's name, IMEI and phone numbers, and lets the user list, add and remove
 * the other logins the device is delegated to. onCreate reads the preferences and Intent extras,
 * then starts refreshDelegates, which runs LoadDelegatesTask. That task calls fetchDelegateList to
 * fill the shared delegates list and then binds it to DelegateAdapter. Adding goes
 * btnDelegateClick, AddDelegateTask, sendAddRequest; removing goes from a row's delete button
 * through a confirm dialog to removeDelegate, RemoveDelegateTask, sendRemoveRequest. Both reload
 * the list on code 1001. Each task shows the one shared progressDialog, and each sender POSTs the
 * query part of a prebuilt URL as the request body.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.tracker.DeviceDatabase;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class DelegateActivity extends AppCompatActivity
{
   /**
    * Taken from the "owner" extra, defaulting to 1; 1 selects the owner wording for the
    * delegated-users section, and any other value selects the not-owner wording.
    */
   public int owner;
   /**
    * Raw list of Delegate rows. fetchDelegateList replaces it with a new list each time it parses
    * a "devices" object, and LoadDelegatesTask.showResult then reads it on the UI thread.
    */
   ArrayList delegates;
   ListView lv;
   /**
    * Static, and set to this activity in onCreate. Tasks, toasts and dialogs use it, and
    * returnToLogin casts it back to Activity to finish it.
    */
   public static Context context;
   public String apiKey = "";
   /**
    * Filled from the "message" field only by sendAddRequest; AddDelegateTask shows it after the
    * ec3115 text when the code is 3115.
    */
   public String serverMessage = "";
   public String password = "";
   /**
    * Base URL from the "server" preference; endpoint paths such as "monitoring/delegated_list" are
    * appended directly, so it is expected to end with a slash.
    */
   public String serverUrl = "";
   public String imei;
   public String deviceName;
   /**
    * -1 means no "_id" extra was passed; the delegate list is only requested when this is above 0.
    */
   public long deviceId = -1;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // On API 35 and above, each time insets are dispatched to the content root, a black view as
      // tall as the status bar inset is added to it, and the insets are returned unchanged.
      if (Build.VERSION.SDK_INT>=35)
      {
         findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
         {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
            {
               Insets b = insets.getInsets(WindowInsets.Type.statusBars());

               View statusBarCover = new View(getWindow().getContext());
               statusBarCover.setLayoutParams(new ViewGroup.LayoutParams(
                       ViewGroup.LayoutParams.MATCH_PARENT, b.top));
               statusBarCover.setBackgroundColor(getColor(android.R.color.black));
               ((ViewGroup) v).addView(statusBarCover);

               return insets;
            }
         });
      }

      // Holds api_key, user_pwd, server and language, all read below.
      SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

      @SuppressWarnings("deprecation")
      Resources res = getResources();
      Configuration conf = res.getConfiguration();
      // The locale index comes from the "language" preference; when it is absent,
      // LocaleIndexHelper maps the system language to an index. That index picks an entry of
      // locale_list.
      conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sPref.getInt("language", new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))]);
      res.updateConfiguration(conf, res.getDisplayMetrics());

      // Runs after updateConfiguration so the layout and the strings resolved from here on use the
      // chosen locale.
      setContentView(R.layout.delegate_activity_layout);
      setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
      getSupportActionBar().setTitle(R.string.deleg_title);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      Log.d("delegateact", "delegate create");
      apiKey = sPref.getString("api_key", "");
      password = sPref.getString("user_pwd", "");
      serverUrl = sPref.getString("server", getString(R.string.newhost));
      // Assigned before any task can start, because every task's onPreExecute builds its
      // ProgressDialog from this field.
      context = this; // для диалоговых окон

      Intent intent = getIntent();

      deviceName = intent.getStringExtra("name");
      deviceId = intent.getLongExtra("_id", -1);
      imei = intent.getStringExtra("imei");
      String phone = intent.getStringExtra("phone");
      // "dle" is dereferenced below with equals, so callers must pass it; "phone" must also be
      // present when dle is "0".
      String isdle = intent.getStringExtra("dle");
      // Intent extras take precedence here; only owner has a default (1), and deviceId keeps -1
      // when "_id" is missing.
      owner = intent.getIntExtra("owner", 1);

      ((TextView) findViewById(R.id.deleg_dname)).setText(deviceName);
      ((TextView) findViewById(R.id.deleg_imei)).setText(imei);

      LinearLayout l_phone = findViewById(R.id.deleg_phone_lay);
      LinearLayout l_phone2 = findViewById(R.id.deleg_phone2_lay);

      if (owner == 1)
      {
         ((TextView) findViewById(R.id.deleg_sec2_zero)).setText(getString(R.string.deleg_sec2_zero));
         ((TextView) findViewById(R.id.deleg_sec2_hint)).setText(getString(R.string.deleg_sec2_title));
      } else
      {
         ((TextView) findViewById(R.id.deleg_sec2_zero)).setText(getString(R.string.deleg_sec2_zero_notowner));
         ((TextView) findViewById(R.id.deleg_sec2_hint)).setText(getString(R.string.deleg_sec2_title_notowner));
      }

      // "0" shows the phone block and "1" hides it; any other value leaves the visibility set in
      // the layout.
      if (isdle.equals("0"))
      {
         l_phone.setVisibility(View.VISIBLE);
         TextView p = findViewById(R.id.deleg_phone);
         // An empty phone string shows the nodata text instead of a blank field.
         if (phone.equals(""))
            p.setText(R.string.nodata);
         else
            p.setText(phone);

         // device2 phone
         DeviceDatabase device = new DeviceDatabase(context);
         // Reads this device's local row by _id to get its type and second phone number.
         Cursor c = device.database.query("newdevstats", new String[]{"sid,type,phone,phone2"}, "_id=" + String.valueOf(deviceId), null, null, null, null);
         // For the listed type values only, the second phone row is shown, and the first row's
         // label switches to the first-number title; other types and a missing row leave it
         // hidden.
         if (c.moveToFirst())
            if (c.getInt(c.getColumnIndex("type")) == 14 || c.getInt(c.getColumnIndex("type")) == 17 || c.getInt(c.getColumnIndex("type")) == 21 || c.getInt(c.getColumnIndex("type")) == 22 || c.getInt(c.getColumnIndex("type")) == 23 || c.getInt(c.getColumnIndex("type")) == 24 || c.getInt(c.getColumnIndex("type")) == 26)
            {
               l_phone2.setVisibility(View.VISIBLE);
               ((TextView) findViewById(R.id.deleg_phone_lbl)).setText(getString(R.string.newed_phonenum1_title));
               ((TextView) findViewById(R.id.deleg_phone2)).setText(c.getString(c.getColumnIndex("phone2")));
            }
         // Cursor and database are closed whether or not a row was found.
         c.close();
         device.close();
      } else if (isdle.equals("1"))
      {
         l_phone.setVisibility(View.GONE);
      }

      lv = (ListView) findViewById(R.id.deleg_dusers);
      // The list sits inside a scrolling parent; holding off the parent's interception from down
      // to up lets the list scroll by itself.
      lv.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            switch (event.getAction())
            {
               case MotionEvent.ACTION_DOWN:
                  // Disallow ScrollView to intercept touch events.
                  v.getParent().requestDisallowInterceptTouchEvent(true);
                  break;

               case MotionEvent.ACTION_UP:
                  // Allow ScrollView to intercept touch events.
                  v.getParent().requestDisallowInterceptTouchEvent(false);
                  break;
            }

            // Handle ListView touch events.
            v.onTouchEvent(event);
            // Returning true after forwarding the event means this listener consumes every touch
            // on the list.
            return true;
         }
      });

      RadioButton rb = (RadioButton) findViewById(R.id.deleg_rb_access_full);
      // Only the button that becomes checked (b true) acts, so of the two hints exactly the one
      // for the checked mode is visible.
      rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean b)
         {
            if (b)
            {
               findViewById(R.id.deleg_access_full_hint).setVisibility(View.VISIBLE);
               findViewById(R.id.deleg_access_limit_hint).setVisibility(View.GONE);
            }
         }
      });

      rb = (RadioButton) findViewById(R.id.deleg_rb_access_limit);
      rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean b)
         {
            if (b)
            {
               findViewById(R.id.deleg_access_limit_hint).setVisibility(View.VISIBLE);
               findViewById(R.id.deleg_access_full_hint).setVisibility(View.GONE);
            }
         }
      });

      TextView v = (TextView) findViewById(R.id.deleg_access_hint_a);
      // Tapping either hint label shows its explanation as a long toast.
      v.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            Toast.makeText(context, getString(R.string.delegate_access_hint_a_text), Toast.LENGTH_LONG).show();
         }
      });

      v = (TextView) findViewById(R.id.deleg_access_hint_r);
      v.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            Toast.makeText(context, getString(R.string.delegate_access_hint_r_text), Toast.LENGTH_LONG).show();
         }
      });

      // load delegated users list
      if (deviceId > 0)
         refreshDelegates();
   }

   @Override
   public void onDestroy()
   {
      Log.d("delegateact", "destroy");
      // progressDialog stays null until a task first starts; dismissing here keeps the dialog's
      // window from outliving the activity.
      if (progressDialog != null) progressDialog.dismiss();
      super.onDestroy();
   }

   /**
    * Builds the delegated_add request and starts AddDelegateTask; the clicked view stays disabled
    * until AddDelegateTask.showResult re-enables deleg_save_btn.
    */
   public void btnDelegateClick(View v)
   {
      // Disabled first so repeated taps cannot start several add requests.
      v.setEnabled(false);
      String url;
      // get logins from the text field, one per line
      EditText u = (EditText) findViewById(R.id.deleg_sec3_eusers);
      // One login per line becomes a ';'-separated list, e.g. "alice\nbob" becomes "alice;bob".
      String ustr = u.getText().toString().replace("\n", ";");
      RadioButton rb;
      String mode = "";
      ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      // With no connected network a toast is shown and nothing is sent.
      if (netInfo != null && netInfo.isConnected())
      {
         url = serverUrl + "monitoring/delegated_add?api_key=" + apiKey;

         try
         {
            // Only the password is URL-encoded; if encoding throws, the URL keeps only the api_key
            // part.
            url += "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + String.valueOf(deviceId);
         } catch (UnsupportedEncodingException e)
         {
            Log.d("delegateact", e.toString());
         }
      } else
      {
         Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
         return;
      }

      // Logins are appended exactly as typed, apart from the newline replacement.
      url += "&logins=" + ustr;
      rb = findViewById(R.id.deleg_rb_access_full);
      // Full access sends limited=0 and limited access sends limited=1; when neither radio is
      // checked the value is 1.
      if (rb.isChecked())
         mode = "0";
      else
         mode = "1";
      url += "&limited=" + mode;

      new AddDelegateTask().execute(url);
   }

   /**
    * onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground sends the request
    * on a worker thread, and onPostExecute reports the code back on the UI thread.
    */
   public class AddDelegateTask extends AsyncTask<String, Void, String>
   {
      /**
       * url[0] is the full URL built by btnDelegateClick.
       */
      protected String requestInBackground(String... url)
      {
         try
         {
            return sendAddRequest(url[0]);
         } catch (IOException e)
         {
            // sendAddRequest turns every failure inside its try into "error.invalid url", so only
            // closing the response stream can reach this catch.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return "error.invalid url";
         }
      }

      protected void showResult(String result)
      {
         // Re-enables the save button and closes the dialog before any branch runs, so every
         // outcome restores the UI.
         findViewById(R.id.deleg_save_btn).setEnabled(true);
         if (progressDialog != null) progressDialog.dismiss();

         // 1001 reloads the list and clears the input. 2001, 2115 and 2116 show a toast and return
         // to login. Other known codes get their own toast, and anything else, including
         // "error.invalid url" and an empty code, gets the generic ec text.
         if (result.equals("1001"))
         {
            loadDelegates();
            ((EditText) findViewById(R.id.deleg_sec3_eusers)).setText("");
         } else if (result.equals("3112"))
            Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
         else if (result.equals("3113"))
            Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
         else if (result.equals("2002"))
            Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
         else if (result.equals("2001") || result.equals("2115") || result.equals("2116"))
         {
            Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            returnToLogin();
         } else if (result.equals("3001"))
            Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
         else if (result.equals("3115"))
            Toast.makeText(context, getString(R.string.ec3115) + ": " + serverMessage, Toast.LENGTH_LONG).show();
         else if (result.equals("1012"))
            Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
         else
            Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();

         Log.d("delegateact", result);
      }

      @Override
      protected String doInBackground(String... params)
      {
         return requestInBackground(params);
      }

      @Override
      protected void onPostExecute(String result)
      {
         showResult(result);
      }

      @Override
      protected void onPreExecute()
      {
         // All three task types write this same field, so the latest task's dialog is the one the
         // later dismiss calls close.
         progressDialog = new ProgressDialog(context);
         progressDialog.setMessage(getString(R.string.deleg_wait_add));
         progressDialog.setCancelable(false);
         progressDialog.show();
      }
   }

   /**
    * Returns the server's "code" string on HTTP 200, or "error.invalid url" on a non-200 status or
    * any exception; it also stores any "message" field in serverMessage.
    */
   private String sendAddRequest(String url) throws IOException
   {
      Log.d("delegateact", "delegate request begin");
      String result = "";
      InputStream stream = null;
      HttpURLConnection urlConnection;
      JsonReader jr;
      DataOutputStream os;
      int responseCode;
      String key, code = "";

      try
      {
         // The part before '?' is the endpoint and data[1] is the form body, so the URL must
         // contain a '?'.
         String[] data = url.split("\\?");
         URL connectURL = new URL(data[0]);

         // HTTPS is chosen when "https" appears anywhere in the endpoint string; both branches
         // send a POST the same way.
         if (connectURL.toString().contains("https"))
         {
            urlConnection = (HttpsURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("POST");
         } else
         {
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("POST");
         }

         // Read timeout 20 s and connect timeout 25 s, in milliseconds.
         urlConnection.setReadTimeout(20000);
         urlConnection.setConnectTimeout(25000);

         urlConnection.setDoInput(true);
         // Output must be enabled before getOutputStream is called to write the POST body.
         urlConnection.setDoOutput(true);

         os = new DataOutputStream(urlConnection.getOutputStream());
         os.writeBytes(data[1]);
         os.flush();
         os.close();

         // Reading the status code completes the request after the body has been written.
         responseCode = urlConnection.getResponseCode();

         // Only HTTP 200 bodies are parsed.
         if (responseCode == HttpsURLConnection.HTTP_OK)
         {
            stream = urlConnection.getInputStream();

            InputStreamReader response = new InputStreamReader(stream, "UTF-8");
            jr = new JsonReader(response);
            // The body must be one JSON object. JsonReader.nextString also returns numbers as
            // text, so a code sent as 1001 or "1001" both yield "1001".
            jr.beginObject();

            while (jr.hasNext())
            {
               key = jr.nextName();
               if (key.equals("code"))
                  code = jr.nextString();
               else if (key.equals("message"))
                  serverMessage = jr.nextString();
               else
                  jr.skipValue();
            }
            jr.endObject();
            jr.close();
         } else
         {
            Log.d("delegateact", "deleg request error");
            result = "error.invalid url";
         }
      } catch (Exception ex)
      {
         // Bad URLs, I/O errors and malformed JSON all collapse into the same result string.
         result = "error.invalid url";
      } finally
      {
         if (stream != null)
         {
            stream.close();
         }
      }
      // result is still empty only when the 200 path finished, so the parsed code is returned; an
      // object without "code" returns "".
      if (result.equals(""))
         result = code;

      return result;
   }

   /**
    * dID is a Delegate.delegateId from the list, sent in the device_id parameter of
    * delegated_remove.
    */
   public void removeDelegate(long dID)
   {
      String url;
      ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected())
      {
         url = serverUrl + "monitoring/delegated_remove?";

         try
         {
            // The URL is built the same way as in btnDelegateClick, but with no logins or limited
            // parameters.
            url += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + dID;
         } catch (UnsupportedEncodingException e)
         {
            Log.d("delegateact", e.toString());
         }
      } else
      {
         Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
         return;
      }
      new RemoveDelegateTask().execute(url);
   }

   /**
    * Same flow as AddDelegateTask, but there is no button to re-enable, no input to clear and no
    * 3115 message branch.
    */
   public class RemoveDelegateTask extends AsyncTask<String, Void, String>
   {
      protected String requestInBackground(String... url)
      {
         try
         {
            return sendRemoveRequest(url[0]);
         } catch (IOException e)
         {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return "error.invalid url";
         }
      }

      protected void showResult(String result)
      {
         if (progressDialog != null) progressDialog.dismiss();

         // Code 1001 reloads the list so the removed row disappears; the other codes map to toasts
         // as for adding.
         if (result.equals("1001"))
         {
            loadDelegates();
         } else if (result.equals("3112"))
            Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
         else if (result.equals("3113"))
            Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
         else if (result.equals("2002"))
            Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
         else if (result.equals("2001") || result.equals("2115") || result.equals("2116"))
         {
            Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            returnToLogin();
         } else if (result.equals("3001"))
            Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
         else if (result.equals("1012"))
            Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
         else
            Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();

         Log.d("delegateact", result);
      }

      @Override
      protected String doInBackground(String... params)
      {
         return requestInBackground(params);
      }

      @Override
      protected void onPostExecute(String result)
      {
         showResult(result);
      }

      @Override
      protected void onPreExecute()
      {
         // Shows the removal wait text while the request runs.
         progressDialog = new ProgressDialog(context);
         progressDialog.setMessage(getString(R.string.deleg_wait_del));
         progressDialog.setCancelable(false);
         progressDialog.show();
      }
   }

   /**
    * Uses the same transport and error mapping as sendAddRequest, but reads only "code" and leaves
    * serverMessage as it was.
    */
   private String sendRemoveRequest(String url) throws IOException
   {
      Log.d("delegateact", "delegate request begin");
      String result = "";
      InputStream stream = null;
      HttpURLConnection urlConnection;
      JsonReader jr;
      DataOutputStream os;
      int responseCode;
      String key, code = "";

      try
      {
         String[] data = url.split("\\?");
         URL connectURL = new URL(data[0]);

         if (connectURL.toString().contains("https"))
         {
            urlConnection = (HttpsURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("POST");
         } else
         {
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("POST");
         }

         urlConnection.setReadTimeout(20000);
         urlConnection.setConnectTimeout(25000);

         urlConnection.setDoInput(true);
         urlConnection.setDoOutput(true);

         os = new DataOutputStream(urlConnection.getOutputStream());
         os.writeBytes(data[1]);
         os.flush();
         os.close();

         responseCode = urlConnection.getResponseCode();

         if (responseCode == HttpsURLConnection.HTTP_OK)
         {
            stream = urlConnection.getInputStream();

            InputStreamReader response = new InputStreamReader(stream, "UTF-8");
            jr = new JsonReader(response);
            jr.beginObject();

            while (jr.hasNext())
            {
               key = jr.nextName();
               // Only the "code" field is read from the removal reply; every other value is
               // skipped.
               if (key.equals("code"))
                  code = jr.nextString();
               else
                  jr.skipValue();
            }
            jr.endObject();
            jr.close();
         } else
         {
            Log.d("delegateact", "deleg request error");
            result = "error.invalid url";
         }
      } catch (Exception ex)
      {
         result = "error.invalid url";
      } finally
      {
         if (stream != null)
         {
            stream.close();
         }
      }
      if (result.equals(""))
         result = code;

      return result;
   }

   /**
    * The toolbar's up arrow closes this screen.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case android.R.id.home:
            this.finish();
            break;
      }
      // The item still goes to the superclass after finish has been called.
      return super.onOptionsItemSelected(item);
   }

   /**
    * Called from onCreate only when deviceId is above 0.
    */
   public void refreshDelegates()
   {
      loadDelegates();
   }

   /**
    * Requests the delegated_list for this screen's deviceId and starts LoadDelegatesTask; offline
    * it shows a toast and stops.
    */
   public void loadDelegates()
   {
      String url;

      ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected())
      {
         url = serverUrl + "monitoring/delegated_list?";

         try
         {
            // If password encoding throws, the URL keeps only the base path and "?".
            url += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + deviceId;
         } catch (UnsupportedEncodingException e)
         {
            Log.d("delegateact", e.toString());
         }
      } else
      {
         Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
         return;
      }

      new LoadDelegatesTask().execute(url);
   }

   /**
    * Clears the stored session through SessionHelper, opens loginActivity, then finishes the
    * activity held in context.
    */
   public void returnToLogin()
   {
      SessionHelper.clearSession();
      Intent login = new Intent(context, loginActivity.class);
      context.startActivity(login);
      ((Activity) context).finish();
   }

   /**
    * Loads the list through fetchDelegateList; showResult then switches between the empty text and
    * the list section.
    */
   public class LoadDelegatesTask extends AsyncTask<String, Void, String>
   {
      protected String requestInBackground(String... url)
      {
         try
         {
            return fetchDelegateList(url[0]);
         } catch (IOException e)
         {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return "error.invalid url";
         }
      }

      protected void showResult(String result)
      {
         if (progressDialog != null) progressDialog.dismiss();

         // A transport failure here closes the whole screen; failed adds and removes only show a
         // toast. 3112 shows a toast, and other unknown codes only close the dialog.
         if (result.equals("error.invalid url"))
         {
            Toast.makeText(context, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();
            Log.d("delegateact", getString(R.string.error_conn_error));
            finish();
         } else if (result.equals("2001") || result.equals("2115") || result.equals("2116"))
         {
            Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            returnToLogin();
         } else if (result.equals("3112"))
            Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
         else if (result.equals("no_delegates"))
         {
            ((TextView) findViewById(R.id.deleg_sec2_zero)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.deleg_sec2_lay)).setVisibility(View.GONE);
         } else if (result.equals("ok"))
         {
            ((TextView) findViewById(R.id.deleg_sec2_zero)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.deleg_sec2_lay)).setVisibility(View.VISIBLE);

            // A new adapter is built on every reload over the fresh delegates list.
            delegateAdapter = new DelegateAdapter(context, delegates);
            lv.setAdapter(delegateAdapter);

            Adapter listAdapter = lv.getAdapter();

            // The list sits in a scrolling parent, so it is given the full height of all rows
            // instead of scrolling on its own.
            int totalHeight = 0;

            // size the list to its full content height
            for (int i = 0; i < delegates.size(); i++)
            {
               // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
               View listItem = listAdapter.getView(i, null, lv);
               listItem.measure(0, 0);
               totalHeight += listItem.getMeasuredHeight();
            }

            // n rows have n-1 dividers; e.g. 3 rows of 48 px with 2 px dividers give 144 + 4 = 148
            // px.
            totalHeight += (delegates.size() - 1) * lv.getDividerHeight();

            ViewGroup.LayoutParams params = lv.getLayoutParams();
            // Writes the summed height into the list's layout params; requestLayout below applies
            // it.
            params.height = totalHeight;
            lv.setLayoutParams(params);
            lv.requestLayout();
         }
      }

      @Override
      protected String doInBackground(String... params)
      {
         return requestInBackground(params);
      }

      @Override
      protected void onPostExecute(String result)
      {
         showResult(result);
      }

      @Override
      protected void onPreExecute()
      {
         progressDialog = new ProgressDialog(context);
         progressDialog.setMessage(getString(R.string.deleg_wait));
         progressDialog.setCancelable(false);
         progressDialog.show();
      }
   }

   /**
    * Returns "ok" with delegates filled, "no_delegates", another server code, or "error.invalid
    * url", using the same POST transport as the other senders.
    */
   private String fetchDelegateList(String url) throws IOException
   {
      Log.d("delegateact", "delegate request begin");
      String result = "";
      InputStream stream = null;
      HttpURLConnection urlConnection;
      JsonReader jr;
      DataOutputStream os;
      int responseCode;
      String key, code = "";

      try
      {
         // The part before '?' is the endpoint and the query part is sent as the body.
         String[] data = url.split("\\?");
         URL connectURL = new URL(data[0]);

         if (connectURL.toString().contains("https"))
         {
            urlConnection = (HttpsURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("POST");
         } else
         {
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("POST");
         }

         urlConnection.setReadTimeout(20000);
         urlConnection.setConnectTimeout(25000);

         urlConnection.setDoInput(true);
         urlConnection.setDoOutput(true);

         os = new DataOutputStream(urlConnection.getOutputStream());
         os.writeBytes(data[1]);
         os.flush();
         os.close();

         responseCode = urlConnection.getResponseCode();

         if (responseCode == HttpsURLConnection.HTTP_OK)
         {
            stream = urlConnection.getInputStream();

            InputStreamReader response = new InputStreamReader(stream, "UTF-8");
            jr = new JsonReader(response);
            jr.beginObject();

            while (jr.hasNext())
            {
               key = jr.nextName();
               // "code" must come before "devices" in the object: "devices" is only parsed once
               // code has already become "ok", and before that it is skipped.
               if (key.equals("code"))
               {
                  code = jr.nextString();
                  // 1001 is rewritten to "ok", so the caller never sees 1001 from this method.
                  if (code.equals("1001"))
                     code = "ok";
               } else if (code.equals("ok") && key.equals("devices"))
               {
                  // Only an object value counts as a delegate list; any other "devices" value,
                  // such as an array, returns "no_delegates".
                  if (jr.peek() == JsonToken.BEGIN_OBJECT)
                  {
                     jr.beginObject();
                     delegates = new ArrayList();
                     // Inside "devices", each property name goes to skipValue, and each object
                     // value is read as one Delegate.
                     while (jr.hasNext())
                     {
                        // Non-object values inside "devices" are skipped and add no row.
                        if (jr.peek() == JsonToken.BEGIN_OBJECT)
                        {
                           jr.beginObject();
                           Delegate d = new Delegate();
                           while (jr.hasNext())
                           {
                              key = jr.nextName();
                              if (key.equals("id"))
                                 d.delegateId = jr.nextLong();
                              else if (key.equals("login"))
                                 d.login = jr.nextString();
                              else if (key.equals("email"))
                                 d.email = jr.nextString();
                              else if (key.equals("limit_edit"))
                                 jr.skipValue();
                              else if (key.equals("limited"))
                                 d.limited = jr.nextInt();
                              else
                                 jr.skipValue();
                           }
                           // A row is added even when some fields are missing; those fields keep
                           // the Delegate constructor defaults.
                           delegates.add(d);
                           Log.d("delegateact", "got delegate:" + d.login);
                           jr.endObject();
                        } else
                           jr.skipValue();
                     }
                     jr.endObject();
                  } else
                  {
                     // Returning from inside try still runs the finally block, which closes the
                     // stream.
                     jr.close();
                     Log.d("delegateact", "got delegated list - no devices");
                     return "no_delegates";
                  }
               } else
                  jr.skipValue();
            }
            jr.endObject();
            jr.close();
         } else
         {
            Log.d("delegateact", "deleg request error");
            result = "error.invalid url";
         }
      } catch (Exception ex)
      {
         result = "error.invalid url";
      } finally
      {
         if (stream != null)
         {
            stream.close();
         }
      }
      // The code, "ok" on success, is returned only when no error string was set.
      if (result.equals(""))
         result = code;

      return result;
   }

   /**
    * Shared by all three tasks; it may be null until the first task's onPreExecute runs.
    */
   ProgressDialog progressDialog;

   /**
    * One delegated user parsed from the server; an inner class, so the constructor can use the
    * activity's getString.
    */
   class Delegate
   {
      public long delegateId;
      public String login;
      public String email;
      public int limited;

      public Delegate()
      {
         // Defaults stay when the JSON omits a field: id -1, empty login, the nodata text as
         // email, and 0 (full access) for limited.
         delegateId = -1;
         login = "";
         email = getString(R.string.nodata);
         limited = 0;
      }
   }

   DelegateAdapter delegateAdapter;

   /**
    * Binds Delegate rows to deleg_user_item views; items references the same list passed to the
    * superclass.
    */
   class DelegateAdapter extends ArrayAdapter
   {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // Recycled row views are reused; only a missing view is inflated.
         View view = convertView;
         if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.deleg_user_item, parent, false);

         // A null entry leaves the view's previous content in place.
         Delegate item = (Delegate) items.get(position);

         if (item != null)
         {
            TextView v_login = view.findViewById(R.id.dui_login);
            TextView v_info = view.findViewById(R.id.dui_email);
            ImageButton btn = view.findViewById(R.id.dui_del_btn);
            // The delete button's tag holds this row's login TextView.
            btn.setTag(v_login);

            // A new listener is set on every bind, so a recycled row always deletes the delegate
            // it now shows.
            btn.setOnClickListener(new DeleteClickListener(item));

            if (v_login != null)
            {
               // limited 0 (full access) draws the login in green, argb 255,0,136,0; any other
               // value draws it in red.
               if (item.limited == 0)
               {
                  SpannableString s = new SpannableString(item.login);
                  s.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 136, 0)), 0, s.length(), 0);
                  v_login.setText(s);
               } else
               {
                  SpannableString s = new SpannableString(item.login);
                  s.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 0, 0)), 0, s.length(), 0);
                  v_login.setText(s);
               }
            }

            if (v_info != null)
               v_info.setText(item.email);
         }

         return view;
      }

      /**
       * Same list object the adapter was built with.
       */
      private ArrayList items;

      public DelegateAdapter(Context context, ArrayList users)
      {
         super(context, R.layout.deleg_user_item, users);
         items = users;
      }

      /**
       * Holds the row's Delegate and asks for confirmation before the removal request.
       */
      class DeleteClickListener implements View.OnClickListener
      {
         final Delegate delegate;

         DeleteClickListener(Delegate d)
         {
            delegate = d;
         }

         @Override
         public void onClick(View v_)
         {
            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);

            // The message is p1, the bold device name, ", p2 ", the bold IMEI, " p3 ", the bold
            // login, "?" and a line break, and then the bold p4 text.
            SpannableString p1 = new SpannableString(getString(R.string.deleg_sec2_delstr_p1));
            SpannableString p2 = new SpannableString(" " + deviceName);
            p2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, p2.length(), 0);
            SpannableString p3 = new SpannableString(", " + getString(R.string.deleg_sec2_delstr_p2) + " ");
            SpannableString p4 = new SpannableString(imei);
            p4.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, p4.length(), 0);
            SpannableString p5 = new SpannableString(" " + getString(R.string.deleg_sec2_delstr_p3) + " ");
            SpannableString p6 = new SpannableString(delegate.login);
            p6.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, p6.length(), 0);
            SpannableString p7 = new SpannableString("?\n");
            SpannableString p8 = new SpannableString(getString(R.string.deleg_sec2_delstr_p4));
            p8.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, p8.length(), 0);

            // The builder joins the styled pieces in order, and each keeps its bold span.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(p1);
            stringBuilder.append(p2);
            stringBuilder.append(p3);
            stringBuilder.append(p4);
            stringBuilder.append(p5);
            stringBuilder.append(p6);
            stringBuilder.append(p7);
            stringBuilder.append(p8);

            builder.setMessage(stringBuilder);

            // Only the positive button starts removal; cancel or tapping outside just closes the
            // dialog.
            builder.setPositiveButton(getString(R.string.delete), new DeleteConfirmListener());
            builder.setNegativeButton(android.R.string.cancel, new DeleteCancelListener());

            builder.show();
         }

         class DeleteConfirmListener implements DialogInterface.OnClickListener
         {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
               // Starts removal by the delegation id; the list reloads only after the server
               // returns 1001.
               Log.d("delegateact", "start delete delegate:" + delegate.login);
               removeDelegate(delegate.delegateId);
            }
         }

         class DeleteCancelListener implements DialogInterface.OnClickListener
         {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
               dialog.dismiss();
            }
         }
      }
   }
}
