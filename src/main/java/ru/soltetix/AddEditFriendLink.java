package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

/**
 * The form of one guest link: its name, expiry date ("0" = never) and limited flag. Without "flid"
 * it adds a link to the device "devid" (user/friend_add), with it edits that link
 * (user/friend_edit); then it goes back to the device's link list.
 */
public class AddEditFriendLink extends AppCompatActivity
{
    public static String TAG="add/edit friend link";
    public Context context;
    long deviceId;
    int linkId;
    String server,apiKey,userPwd,deviceName="";
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // From API 35 the content is drawn under the status bar: a black view as tall as its inset covers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    View statusBar = new View(getWindow().getContext());
                    statusBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            insets.getInsets(WindowInsets.Type.statusBars()).top));
                    statusBar.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(statusBar);
                    return insets;
                }
            });
        }
        SharedPreferences sp=getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        server=sp.getString("server", getString(R.string.newhost));
        apiKey=sp.getString("api_key", "");
        userPwd=sp.getString("user_pwd","");
        context=this;
        //SET LANG
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] locale_values = getResources().getStringArray(R.array.locale_list);
        int lang = sp.getInt("language", new LocaleIndexHelper(context).localeIndex(conf.locale.getLanguage()));
        conf.locale = new Locale(locale_values[lang]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.addeditfriendlink);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i=getIntent();
        deviceId=i.getLongExtra("devid",-1);
        deviceName=i.getStringExtra("devname");
        linkId=i.getIntExtra("flid",-1);
        ((TextView) findViewById(R.id.afl_devname)).setText(deviceName);
        getSupportActionBar().setTitle(getString(linkId>0?R.string.afl_edit_title:R.string.afl_add_title));
        if(linkId>0) {
            ((EditText) findViewById(R.id.afl_name)).setText(i.getStringExtra("flname"));
            String date=i.getStringExtra("fldate");
            if(date!=null && !date.equals("0"))
                ((EditText) findViewById(R.id.afl_date)).setText(date);
        }
        ((CheckBox) findViewById(R.id.afl_limited)).setChecked(i.getIntExtra("fllimited",1)==1);
    }
    public void saveLink(View v)
    {
        String name=((EditText) findViewById(R.id.afl_name)).getText().toString().trim();
        String date=((EditText) findViewById(R.id.afl_date)).getText().toString().trim();
        if(name.equals("")) {
            Toast.makeText(context, getString(R.string.afl_noname), Toast.LENGTH_LONG).show();
            return;
        }
        if(date.equals(""))
            date="0";
        else {
            SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm");
            df.setLenient(false);
            try {
                df.parse(date);
            }
            catch (Exception e) {
                Toast.makeText(context, getString(R.string.afl_wrongdate), Toast.LENGTH_LONG).show();
                return;
            }
        }
        ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm2.getActiveNetworkInfo();
        if (activeNet != null && activeNet.isConnected())
        {
            String url=server+(linkId>0?"user/friend_edit?":"user/friend_add?");
            try {
                url+="api_key="+apiKey
                        +"&pwd="+URLEncoder.encode(userPwd,"UTF-8")
                        +(linkId>0?"&id="+String.valueOf(linkId):"&server_device_id="+String.valueOf(deviceId))
                        +"&name="+URLEncoder.encode(name,"UTF-8")
                        +"&expire_date="+URLEncoder.encode(date,"UTF-8")
                        +"&limited="+(((CheckBox) findViewById(R.id.afl_limited)).isChecked()?"1":"0");
            }
            catch (UnsupportedEncodingException e){Log.d(TAG,e.toString());}
            new SaveLinkTask().execute(new String[]{url});
        }
        else
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
    }
    /**
     * FriendLinks closes itself when it opens this form, so leaving the form opens the list again.
     */
    public void showLinks()
    {
        Intent i=new Intent(context, FriendLinks.class);
        i.putExtra("devname",deviceName);
        i.putExtra("devsid",deviceId);
        startActivity(i);
        finish();
    }
    @Override
    public void onBackPressed()
    {
        showLinks();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()== android.R.id.home) {
            showLinks();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onDestroy()
    {
        if(progressDialog!=null)
            progressDialog.dismiss();
        super.onDestroy();
    }
    public class SaveLinkTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            progressDialog=new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.fl_waitd));
            progressDialog.show();
        }
        @Override
        public Object doInBackground(Object[] params)
        {
            return requestSave((String[])params);
        }
        @Override
        public void onPostExecute(Object result)
        {
            showSaveResult((String)result);
        }
        public String requestSave(String... urls)
        {
            InputStream is=null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn;
                if (url.toString().contains("https"))
                    conn = (HttpsURLConnection) url.openConnection();
                else
                    conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                Log.d(TAG, "send friend link save request " + url.getPath());
                conn.connect();
                int response = conn.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK)
                    return String.valueOf(response);
                is = conn.getInputStream();
                JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                jsonReader.beginObject();
                String contents = "OK";
                while (jsonReader.hasNext()) {
                    if(jsonReader.nextName().equals("code")) {
                        contents = jsonReader.nextString();
                        // code 1001 counts as success
                        if (contents.equals("1001"))
                            contents = "OK";
                    } else
                        jsonReader.skipValue();
                }
                jsonReader.endObject();
                jsonReader.close();
                return contents;
            }
            catch (Exception e)
            {
                Log.d(TAG,e.toString());
                return "error.invalid url";
            }
        }
        public void showSaveResult(String result)
        {
            progressDialog.dismiss();
            Log.d(TAG,"friend link save result:"+result);
            if(result.equals("OK"))
                showLinks();
            else if(result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                SessionHelper.clearSession();
                startActivity(new Intent(context, loginActivity.class));
                finish();
            }
            else if(result.equals("2002"))
                Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
        }
    }
}
