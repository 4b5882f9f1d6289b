/*
 * Lets the user edit one tracked device, named by the long extra "sid" of the starting intent, and
 * sends the changes to a monitoring server. onCreate sets the locale and widgets and calls
 * loadTree. TreeLoadTask fetches and draws the group tree, then requestDevice starts
 * DeviceLoadTask, whose result fills the form through populateForm; populateForm calls
 * requestDeviceTypes when the model name is not in the local table. btnclick builds requestParams
 * with buildEditParams, may ask about the pin or automatic limit, and sends through submitEdit and
 * DeviceEditTask. All tasks share progressDialog, the preference values, the device object,
 * selectedParentId and the static appContext, which onCreate sets to this activity.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.tracker.DeviceDatabase;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import app.tracker.DeviceInfo;
import app.tracker.DeviceType;
import app.tracker.TreeNode;
import app.commands.LocaleIndexHelper;
import ru.soltetix.gps_iot.R;

public class NewEditDeviceActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; dialogs, toasts, adapters and database helpers below use
     * it, so it must be assigned before loadTree starts the first task. Being static, it holds the
     * most recently created instance.
     */
    public static Context appContext;
    /**
     * Top-level group nodes parsed by loadDeviceTree, replaced with a new list whenever a reply
     * contains an objects array, then walked by TreeLoadTask.onPostExecute to find the device's
     * parent and to draw the tree.
     */
    public ArrayList treeRoots = new ArrayList();
    /**
     * Read from shared preferences in onCreate. serverUrl prefixes the device, device type and
     * edit requests, while apiUrl, the same string with /v1/ replaced by /v1.3/, is used only for
     * the tree request in loadTree.
     */
    public String apiKey = "", userPwd = "", serverUrl = "", apiUrl = "";
    /**
     * requestParams holds the query suffix built by buildEditParams, always starting with an
     * ampersand. The dialogs in btnclick extend it before submitEdit appends it to the edit URL,
     * and the retry dialogs in DeviceEditTask resend it unchanged.
     */
    String baseQuery = "", requestParams = "";
    /**
     * Set to true by populateForm when the loaded device has limit_edit equal to 1; it hides the
     * phone, pin and fuel fields and keeps phone and pin parameters out of the request. Nothing
     * here sets it back to false.
     */
    boolean limitedEdit = false;
    /**
     * Group id sent as parent_id. 0 stands for the root entry drawn by TreeLoadTask; it is set to
     * the device's current parent after the tree loads and changed by a tap on a tree entry.
     */
    long selectedParentId = 0;
    /**
     * Filled by fetchDeviceTypes with DeviceType entries and written to the local newdevtypes
     * table by DeviceTypeLoadTask.
     */
    List deviceTypes;
    /**
     * Created empty in onCreate, filled field by field by fetchDeviceInfo and read by
     * populateForm, buildEditParams and saveDeviceContacts.
     */
    DeviceInfo device;
    /**
     * Each task's onPreExecute replaces it with a new dialog and its onPostExecute dismisses it;
     * onDestroy dismisses whichever one is current.
     */
    ProgressDialog progressDialog;
    /**
     * Kept as a field so the color spinner listener can make it redraw the marker icons in a newly
     * chosen color.
     */
    MarkerTypeAdapter markerTypeAdapter;

    /**
     * Shared by every drawn tree entry, the root entry included; the clicked TreeNodeView's nodeId
     * becomes the parent group that buildEditParams sends.
     */
    public View.OnClickListener treeNodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedParentId = ((TreeNodeView) view).nodeId;
            // Entries are flat siblings in one LinearLayout, so painting every child of the parent
            // white removes the highlight from the previous choice before the clicked one is
            // marked.
            ViewGroup vg = (ViewGroup) view.getParent();
            for(int i = 0; i < vg.getChildCount(); i++){
                View v = vg.getChildAt(i);
                v.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            view.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
            Log.d("editdevact","parent selected:"+String.valueOf(((TreeNodeView)view).nodeId));
        }
    };

    /**
     * Sends the edit request with all parameters in the URL and no request body, and reduces the
     * reply to one status string. The result is OK when the JSON code field is 1001, the raw code
     * text for any other code, the HTTP status as text (such as 500) for a non-200 reply, or
     * error.invalid url when anything throws. A 200 reply without a code field keeps the initial
     * OK, so DeviceEditTask treats it as success.
     */
    private String postDeviceEdit(String urlStr) throws IOException {
        InputStream is = null;
        String code="OK";

        try {
            URLEncoder.encode(urlStr, "UTF-8");
            URL url = new URL(urlStr);
            HttpURLConnection conn=null;

            // Any URL whose text contains https is opened as an HttpsURLConnection; both branches
            // use POST. The same pattern recurs in every network helper below.
            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }

            // Timeouts are in milliseconds: 25 seconds to connect and 20 seconds between reads. A
            // timeout throws and ends as error.invalid url.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            // Only the part before the question mark is logged, so the api key and password in the
            // query string stay out of the log.
            Log.d("editdevact","send editdev request "+urlStr.split("\\?")[0]);
            conn.connect();

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();
                Log.d("editdevact","got response on editdev");

                JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                // The reply must be a JSON object. Fields other than code are skipped whole with
                // skipValue, so nested objects or arrays in them do not disturb the loop.
                jsonReader.beginObject();
                while(jsonReader.hasNext()){
                    String name = jsonReader.nextName();
                    if(name.equals("code")){
                        code = jsonReader.nextString();
                        if(code.equals("1001")){
                            code = "OK";
                        }
                    }
                    else{
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();
             }
            else{
                code = String.valueOf(response);
            }
        } catch(Exception e){
            Log.d("editdevact", e.toString());
            code = "error.invalid url";
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
        return code;
    }

    /**
     * Fetches the group tree. It splits the URL at the question mark, posts the query part as the
     * request body to the bare endpoint, and parses the reply's objects array into treeRoots
     * through readTreeNode. Unlike the other helpers, it returns the server's code text unchanged,
     * so TreeLoadTask compares against 1001 itself. Non-200 replies and exceptions give
     * error.invalid url.
     */
    private String loadDeviceTree(String urlStr) throws IOException {
        InputStream is = null;
        String code="";

        Log.d("editdevact","get tree request begin");

        try {
            // A URL without a question mark makes result[1] fail with an index exception, which
            // the catch turns into error.invalid url; loadTree always adds one.
            String[] result = urlStr.split("\\?");
            URL url = new URL(result[0]);
            HttpURLConnection conn=null;

            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }

            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            // setDoOutput is needed before getOutputStream. The body is the query text as built,
            // for example api_key=K&pwd=P, written with writeBytes, which keeps only the low byte
            // of each character.
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
            wr.writeBytes(result[1]);
            wr.flush();
            wr.close();

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();

                JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        code = jsonReader.nextString();
                    } else if (name.equals("objects")){
                        if (jsonReader.peek()==JsonToken.BEGIN_ARRAY){
                            // The list is replaced only when an objects array is present; a reply
                            // without one leaves the previous roots in place.
                            treeRoots = new ArrayList();
                            jsonReader.beginArray();
                            while(jsonReader.hasNext()){

                                // Each array element that is an object is opened here and closed
                                // after readTreeNode returns, because readTreeNode reads only the
                                // fields inside. Non-object elements are skipped, and a null
                                // result from a parse error is dropped.
                                if (jsonReader.peek()==JsonToken.BEGIN_OBJECT){
                                    jsonReader.beginObject();
                                    TreeNode trn = readTreeNode(jsonReader);
                                    jsonReader.endObject();
                                    if (trn != null)
                                        treeRoots.add(trn);
                                }
                                else jsonReader.skipValue();

                            }

                            jsonReader.endArray();
                        }
                        else jsonReader.skipValue();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();


            } else {
                Log.d("editdevact", "deleg request error");
                code = "error.invalid url";
            }
        } catch(Exception e ) {
            return "error.invalid url";
        }finally {
            if (is != null) {
                is.close();
            }
        }
        return code;
    }

    /**
     * Reads the fields of one node object whose opening brace the caller has already consumed,
     * stopping at its closing brace without consuming it. Nested objects arrays are read
     * recursively into children, so the tree depth equals the nesting depth of the reply. Unknown
     * fields are skipped; any exception is logged and yields null, which both callers drop.
     */
    private TreeNode readTreeNode(JsonReader jsonReader){
        TreeNode treeNode = new TreeNode();
        try {
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("server_device_id")) {
                    // server_device_id becomes the node id, which TreeLoadTask matches against the
                    // intent's sid and addTreeNode against selectedParentId; parent_id is what
                    // TreeLoadTask copies into selectedParentId.
                    treeNode.id = jsonReader.nextInt();
                } else if(name.equals("parent_id")){
                    treeNode.parentId = jsonReader.nextInt();
                } else if(name.equals("descr")){
                    treeNode.title = jsonReader.nextString();
                } else if(name.equals("type")){
                    // addTreeNode draws only nodes whose groupType is above 0.
                    treeNode.groupType = jsonReader.nextInt();
                } else if(name.equals("level")){
                    treeNode.groupLevel = jsonReader.nextInt();
                } else if(name.equals("objects_count")){
                    treeNode.objectCount = jsonReader.nextInt();
                } else if(name.equals("objects")){
                    if(jsonReader.peek()==JsonToken.BEGIN_ARRAY){
                        // children gets a new list only when the node has an objects array.
                        treeNode.children = new ArrayList();
                        jsonReader.beginArray();

                        while (jsonReader.hasNext()) {
                            if(jsonReader.peek()==JsonToken.BEGIN_OBJECT){
                                jsonReader.beginObject();
                                TreeNode trn = readTreeNode(jsonReader);
                                jsonReader.endObject();
                                if(trn!=null)
                                    treeNode.children.add(trn);
                            }
                            else{
                                jsonReader.skipValue();
                            }
                        }

                        jsonReader.endArray();
                    }
                    else{
                        jsonReader.skipValue();
                    }

                } else {
                    jsonReader.skipValue();
                }
            }
        }
        catch(Exception ex){
            Log.d("editdevact","exception during structure reading:"+ex.toString());
            return null;
        }
        return treeNode;
    }

    /**
     * Downloads the list of device types into deviceTypes. It returns ok, auth error (codes 2001,
     * 2115 or 2116), monitoring error (3001), an empty string for a missing or unlisted code, or
     * error.invalid url for a non-200 reply or any exception. Fields are read only after a
     * successful code has been seen, so a device_type field placed before code in the reply is
     * skipped.
     */
    private String fetchDeviceTypes(String urlStr) throws IOException {
        InputStream is = null;
        String code="";

        try {
            URLEncoder.encode(urlStr, "UTF-8");
            URL url = new URL(urlStr);
            HttpURLConnection conn=null;

            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }

            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();

                    JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    jsonReader.beginObject();
                    while(jsonReader.hasNext()){
                        String name = jsonReader.nextName();
                        if(name.equals("code")){
                            String rcd = jsonReader.nextString();
                            if(rcd.equals("1001")){
                                code = "ok";
                            }
                            else if(rcd.equals("2001")||rcd.equals("2115")||rcd.equals("2116")) {
                                code="auth error";
                            } else if (rcd.equals("3001")) {
                                code="monitoring error";
                            }
                        }
                        else if(code.equals("ok")){  //res = fetch OK
                            if(name.equals("device_type")){
                                // device_type is an object whose keys are not used and whose
                                // values each describe one type. Every parse starts a fresh list,
                                // so a second device_type field replaces the first.
                                deviceTypes = new ArrayList<>();
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {

                                    String obj = jsonReader.nextName();
                                    if(!obj.equals("")){
                                        jsonReader.beginObject();
                                        // Missing id, code or name fields leave -1, -1 and an
                                        // empty name in the DeviceType.
                                        int id = -1, typeCode = -1;
                                        String typeName="";
                                        while (jsonReader.hasNext()){
                                            String wname = jsonReader.nextName();
                                            if(wname.equals("id")){
                                                id = jsonReader.nextInt();
                                            } else if (wname.equals("code")) {
                                                typeCode = jsonReader.nextInt();
                                            } else if (wname.equals("name")) {
                                                typeName = jsonReader.nextString();
                                            } else{
                                                jsonReader.skipValue();
                                            }
                                        }
                                        jsonReader.endObject();

                                        DeviceType devtype = new DeviceType(id,typeCode,typeName);
                                        deviceTypes.add(devtype);
                                    }

                                }
                                jsonReader.endObject();

                            }
                            else{
                                jsonReader.skipValue();
                            }
                        }
                        else{
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();


            } else {
                code = "error.invalid url";
            }
        } catch(Exception e ) {
            return "error.invalid url";
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
        return code;
    }

    /**
     * Writes the loaded device's phone and phone2 into the local newdevstats row whose sid equals
     * device.serverId, taking both values from the device field. update changes no row when none
     * matches, so this only refreshes rows already present. fetchDeviceInfo calls it on the
     * background thread after each device object.
     */
    public void saveDeviceContacts(DeviceInfo info){
        DeviceDatabase dbHandle = new DeviceDatabase(appContext);
        ContentValues dbValues = new ContentValues();
        dbValues.put("phone",device.phone);
        dbValues.put("phone2",device.phone2);
        dbHandle.database.update("newdevstats",dbValues,"sid="+String.valueOf(device.serverId),null);
        dbHandle.close();
    }

    /**
     * Handler for the send button. Every path that submits goes through submitEdit with
     * requestParams. The dialogs only append one flag before sending, and their cancel buttons
     * leave requestParams built but unsent, so the next click rebuilds it from the form.
     */
    public void btnclick(View view){
        String pass = buildEditParams(); //генерируем параметры запроса, если был изменен пинкод, будет возвращен
        if(pass.equals("")){ //пароль в параметры не попал, поэтому для редактирования лишнего всегда можно нажать Ок as is
            if(!requestParams.equals("")){
                CheckBox cb = findViewById(R.id.newed_autooff);
                // Only a device under limited editing is asked this. limit_edit=off is appended
                // only when the user confirms, so cancelling sends nothing.
                if(limitedEdit&&!cb.isChecked()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setMessage(appContext.getString(R.string.newed_autooff));
                    builder.setPositiveButton(android.R.string.ok, new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichbutton) {
                                    requestParams = requestParams + "&limit_edit=off";
                                    dialog.dismiss(); //закрываем предупреждение
                                    submitEdit(requestParams);
                                }
                            }
                    );
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else {
                    submitEdit(requestParams);
                }
            }
        } else{         //alert в стиле сохранения пароля при добавлении
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(appContext.getString(R.string.newad_pidmode));
            // The two answers differ only in the pin_save_mode value, 3 or 2, appended after the
            // pin parameter that buildEditParams has already added. The mode 1 used for an
            // unchanged pin does not occur on this path.
            builder.setPositiveButton(appContext.getString(R.string.newad_sendpin), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichbutton) {
                    requestParams = requestParams + "&pin_save_mode=3";
                    if(!requestParams.equals("")){
                        submitEdit(requestParams);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(appContext.getString(R.string.newad_savepin), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichbutton) {
                    requestParams = requestParams + "&pin_save_mode=2";
                    if(!requestParams.equals("")){
                        submitEdit(requestParams);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Adds a node and its descendants to the flat layout, indented by offset pixels. A node with
     * groupType 0 or below is not drawn, and neither are its children.
     */
    public void addTreeNode(TreeNode tn, int offset){
        if(tn.groupType>0){
            TreeNodeView infoView = new TreeNodeView((appContext));
            infoView.nodeId = tn.id;
            infoView.setText(getString(R.string.ag_prefix)+" "+tn.title);
            infoView.setTextColor(getResources().getColor(R.color.text_black));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(offset, 3, 5, 3);
            infoView.setLayoutParams(layoutParams);
            infoView.setOnClickListener(treeNodeClickListener);
            // The entry matching the current parent is highlighted as it is drawn, so the choice
            // found in TreeLoadTask is visible without a tap.
            if(selectedParentId==tn.id){
                infoView.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
            }
            ((LinearLayout)findViewById(R.id.newad_tree_lay)).addView(infoView);
            // Children are drawn right after their parent, giving a preorder list. The indent
            // grows 15 pixels per level up to an offset of 200, then 5. Roots at 20 give children
            // at 35, 50 and so on; a node at 200 gives 215, and one at 215 gives 220.
            for (int i=0;i<tn.children.size();i++){
                    if(offset>200)
                        addTreeNode((TreeNode)(tn.children.get(i)),offset+5);
                    else addTreeNode((TreeNode)(tn.children.get(i)),offset+15);
            }
        }
    }

    /**
     * Builds the full edit URL from serverUrl, the stored api key, the URL-encoded password and
     * params, which must begin with an ampersand, and runs DeviceEditTask. With no connected
     * network it only shows a toast. For params &device_id=42 the URL ends in
     * monitoring/device_edit?api_key=K&pwd=P&device_id=42.
     */
    public void submitEdit(String params){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String querystr="";
        if (networkInfo != null && networkInfo.isConnected()) {
            querystr = serverUrl + "monitoring/device_edit?";
            try {
                querystr = querystr + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8")+ params;
                Log.d("editdevact","edit request str:"+querystr.split("\\?")[0]);
            } catch (UnsupportedEncodingException ex) {
                Log.d("editdevact", ex.toString());
            }
            new NewEditDeviceActivity.DeviceEditTask().execute(querystr);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs postDeviceEdit off the main thread with the URL given to execute, shows a
     * non-cancelable progress dialog meanwhile, and reacts to the status string in onPostExecute.
     */
    public class DeviceEditTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String code;
            // params comes from the execute() call: params[0] is the url.
            try {
                code = postDeviceEdit(urls[0]);
            } catch (IOException e) {
                // postDeviceEdit catches its own exceptions, so an IOException reaching here can
                // come only from closing the reply stream in its finally block.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                };
                code = "error.invalid url";
            }
            return code;
        }

        @Override
        protected void onPreExecute(){
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.newad_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String code) {

            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            // OK is the value postDeviceEdit gives for server code 1001 or for a reply with no
            // code.
            if(code.equals("OK")){ //запрос выполнен - закрываем форму
                NewEditDeviceActivity.this.finish();
            }
            else if(code.equals("3101")){
                Toast.makeText(appContext, getString(R.string.ec3101), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3106")){
                Toast.makeText(appContext, getString(R.string.ec3106), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3108")){
                Toast.makeText(appContext, getString(R.string.ec3108), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3112")){
                Toast.makeText(appContext, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3113")){
                Toast.makeText(appContext, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3114")){
                Toast.makeText(appContext, getString(R.string.ec3114), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("2002")){
                Toast.makeText(appContext, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("2003")){
                Toast.makeText(appContext, getString(R.string.ec2003), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3001")){
                Toast.makeText(appContext,getString(R.string.ec3001),Toast.LENGTH_LONG).show();
            }
            else if(code.equals("1012")){
                Toast.makeText(appContext, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("3109")){
                // For 3109, 3110 and 3111 the user is asked to confirm, and OK resends the same
                // requestParams unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ec3109));
                builder.setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                                if(!requestParams.equals("")){
                                    submitEdit(requestParams);
                                }
                                dialog.dismiss();
                            }
                        }
                );
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            else if(code.equals("3110")){
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ec3110));
                builder.setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                                if(!requestParams.equals("")){
                                    submitEdit(requestParams);
                                }
                                dialog.dismiss();
                            }
                        }
                );
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            else if(code.equals("3111")){
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setCancelable(true);
                builder.setMessage(appContext.getString(R.string.ec3111));
                builder.setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichbutton) {
                                if(!requestParams.equals("")){
                                    submitEdit(requestParams);
                                }
                                dialog.dismiss();
                            }
                        }
                );
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            else{
                // Every other result, including HTTP status text and error.invalid url, shows the
                // generic error message.
                Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("editdevact", code);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API level 35 and above, a listener adds a black spacer as tall as the status bar to
        // the content view. A spacer is added on each inset dispatch, and the insets are returned
        // unconsumed.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets systemBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
                    View topSpaceView = new View(getWindow().getContext());
                    topSpaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, systemBarInsets.top));
                    topSpaceView.setBackgroundColor(getColor(android.R.color.black));

                    ((ViewGroup) v).addView(topSpaceView);

                    return insets;
                }
            });
        }
        SharedPreferences appSettings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] langList = this.getResources().getStringArray(R.array.locale_list);
        int localeIndex = new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage());
        // The stored language index, defaulting to the index of the device's current language,
        // picks an entry of locale_list. The configuration is updated before setContentView, so
        // the layout is inflated with the chosen language's strings. A stored index outside
        // locale_list would throw.
        conf.locale = new Locale(langList[appSettings.getInt("language", localeIndex)]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.newadddevice);

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.neweditdev_act_title));
        // appContext is assigned here, after the toolbar setup and before any adapter or task that
        // reads it.
        appContext = this;
        ((TextView)findViewById(R.id.newad_prewarning)).setVisibility(View.GONE);

        apiKey = appSettings.getString("api_key", "");
        userPwd = appSettings.getString("user_pwd", "");
        serverUrl = appSettings.getString("server", (getString(R.string.newhost)));
        // For example, a stored server ending in /api/v1/ gives an apiUrl ending in /api/v1.3/; a
        // server without /v1/ leaves both equal.
        apiUrl = serverUrl.replace("/v1/", "/v1.3/");

        ((TextView)findViewById(R.id.newed_pid_hint)).setText(R.string.newed_pid_hint);
        findViewById(R.id.newed_pid_hint2).setVisibility(View.VISIBLE);

        ((Button)findViewById(R.id.bntsenddev)).setText(getString(R.string.newed_bntedit));

        // The hint gets a 27 by 27 pixel marker drawable in place of one character. The span
        // covers one character at an offset chosen by the language index, and any index other than
        // 0, 1 or 2 leaves the hint without an icon.
        SpannableString spannable = new SpannableString(getString(R.string.newad_icon_hint3));
        Drawable icon2 = getResources().getDrawable(R.drawable.marker_0_2);
        icon2.setBounds(0,0,27,27);

        ImageSpan iconSpan2 = new ImageSpan(icon2, DynamicDrawableSpan.ALIGN_BASELINE);

        // the icon position in the hint text depends on the selected language
        switch(appSettings.getInt("language", new LocaleIndexHelper(appContext).localeIndex(conf.locale.getLanguage()))){
            case 0: {spannable.setSpan(iconSpan2, 6, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); break;}
            case 1: {spannable.setSpan(iconSpan2, 8, 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); break;}
            case 2: {spannable.setSpan(iconSpan2, 16, 17, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); break;}
        }
        ((TextView)findViewById(R.id.newad_icon_hint)).setText(spannable);
        // marker_colors sets only the number of rows; each row is colored from a color resource
        // named marker_color plus its position.
        String[] markerColors = getResources().getStringArray(R.array.marker_colors);
        ArrayAdapter<String> markerColorAdapter = new NewEditDeviceActivity.MarkerColorAdapter(appContext, R.layout.new_markercolor_item, markerColors);
        ((Spinner) findViewById(R.id.newad_cspinner)).setAdapter(markerColorAdapter);
        ((Spinner) findViewById(R.id.newad_cspinner)).setSelection(0);

        ((Spinner) findViewById(R.id.newad_cspinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Changing the color redraws the type spinner, whose icons are looked up by the
            // selected color position.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int p = ((Spinner) findViewById(R.id.newad_tspinner)).getSelectedItemPosition();
                markerTypeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 26 marker types, 0 to 25; fetchDeviceInfo resets larger icon_type values to 0, so the
        // later setSelection stays in range.
        String[] markerTypes = new String[]{"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25"};
        markerTypeAdapter = new NewEditDeviceActivity.MarkerTypeAdapter(appContext, R.layout.new_marker_item, markerTypes);
        ((Spinner) findViewById(R.id.newad_tspinner)).setAdapter(markerTypeAdapter);
        ((Spinner) findViewById(R.id.newad_tspinner)).setSelection(0);
        // device starts empty, and loadTree begins the chain: tree first, then the device, then
        // the device types if needed.
        device = new DeviceInfo();
        loadTree();
    }

    /**
     * A single-line, end-ellipsized text entry that carries the id of the group it shows;
     * treeNodeClickListener reads nodeId when the entry is tapped. nodeId starts at -1; the root
     * entry sets it to 0 and addTreeNode sets the node's id.
     */
    protected class TreeNodeView extends TextView {
        /** The id of the tree node shown by this view */
        long nodeId;

        public TreeNodeView(Context context) {
            super(context);
            super.setSingleLine(true);
            super.setEllipsize(TextUtils.TruncateAt.END);
            super.setMinEms(4);
            nodeId = -1;
        }
    }

    @Override
    public void onDestroy() {
        if(progressDialog!=null){ //prevent leaked window
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts like the back key; the result of the superclass call is
        // returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the loaded device into the form after DeviceLoadTask succeeds. Limited editing hides
     * phone, pin and fuel; limited delegation hides only phone and pin; otherwise all are shown
     * and filled. The model name comes from the local newdevtypes table, and requestDeviceTypes
     * fetches it only when it is missing.
     */
    public void populateForm(){

        EditText title = (EditText)findViewById(R.id.newad_etname);
        EditText imei = (EditText)findViewById(R.id.newad_etimei);
        TextView phoneTitle = (TextView)findViewById(R.id.newad_phone_head);
        TextView phoneLine = (TextView)findViewById(R.id.newad_phone_bottom);
        EditText phone = (EditText)findViewById(R.id.newad_etphone);
        EditText pid = (EditText)findViewById(R.id.newad_etpid);
        TextView pwdTitle = (TextView)findViewById(R.id.newad_pass_head);
        TextView pidHint = (TextView)findViewById(R.id.newed_pid_hint);
        EditText fuelFactor = (EditText)findViewById(R.id.newad_etfuel);
        EditText modelET = (EditText)findViewById(R.id.newad_etmodel);
        Spinner modelSpinner = (Spinner)findViewById(R.id.newad_spmodel);
        TextView imeiHint = (TextView)findViewById(R.id.newad_imie_hint);
        TextView fuelTitle = (TextView)findViewById(R.id.newad_fuel_head);
        modelSpinner.setVisibility(View.GONE);
        modelET.setVisibility(View.VISIBLE);
        TextView lockedTextView = (TextView)findViewById(R.id.newed_lockedtext);
        TextView lockedTextView2 = (TextView)findViewById(R.id.newed_lockedtextlimit0);
        CheckBox cbox = (CheckBox)findViewById(R.id.newed_autooff);
        // limit_edit is stored as text, so the comparison is against the string 1.
        if(String.valueOf(device.limitEdit).equals("1")){
            limitedEdit = true;
        }
        if(limitedEdit){ //устройство с ограниченным редактированием - убираем телефон и пин
            phoneTitle.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
            phoneLine.setVisibility(View.GONE);
            pwdTitle.setVisibility(View.GONE);
            pid.setVisibility(View.GONE);
            pidHint.setVisibility(View.GONE);
            lockedTextView.setVisibility(View.VISIBLE);
            imeiHint.setVisibility(View.GONE);
            fuelTitle.setVisibility(View.GONE);
            fuelFactor.setVisibility(View.GONE);
        }
        else{
            phone.setText(String.valueOf(device.phone));
            // These type values have a second phone. buildEditParams uses the same list to decide
            // whether to send phone_2, so a change to one list must be made in both.
            if(device.type == 14 || device.type == 17 || device.type == 21 || device.type == 22 ||
                    device.type == 23 || device.type == 24|| device.type == 26) {
                ((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newed_phonenum1_title));
                ((TextView)findViewById(R.id.newad_phone_head2)).setText(getString(R.string.newed_phonenum2_title));
                findViewById(R.id.newad_phone_head2).setVisibility(View.VISIBLE);
                findViewById(R.id.newad_etphone2).setVisibility(View.VISIBLE);
                findViewById(R.id.newad_phone_bottom2).setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.newad_etphone2)).setText(device.phone2);
            }
            pid.setText(device.pin);
            lockedTextView.setText(getString(R.string.newed_locked_off));
            // For a device without limited editing the auto-off box is forced unchecked and
            // disabled; btnclick ignores it for such devices because limitedEdit is false.
            cbox.setChecked(false);
            cbox.setEnabled(false);
            lockedTextView2.setVisibility(View.VISIBLE);
            if(device.delegateLimited>0){ //при ограниченном делегировании телефон и пин не редактируются
                phoneTitle.setVisibility(View.GONE);
                phone.setVisibility(View.GONE);
                phoneLine.setVisibility(View.GONE);
                pwdTitle.setVisibility(View.GONE);
                pid.setVisibility(View.GONE);
                pidHint.setVisibility(View.GONE);
                findViewById(R.id.newed_pid_hint2).setVisibility(View.GONE);
            }
        }

        title.setText(String.valueOf(device.name));
        imei.setText(String.valueOf(device.imei));
        // iconColor and iconType were already clamped by fetchDeviceInfo to the adapters' ranges
        // before the selections below.
        fuelFactor.setText(String.valueOf(device.fuelCalc));
        ((Spinner) findViewById(R.id.newad_cspinner)).setSelection(device.iconColor);
        ((Spinner) findViewById(R.id.newad_tspinner)).setSelection(device.iconType);
        String typeName="";
        DeviceDatabase dbHandle = new DeviceDatabase(appContext);
        String[] columns = new String[]{"name"};
        String dbselection = "_id="+String.valueOf(device.type);
        // Looks up the model name by _id equal to the device type; on a miss the field stays empty
        // until DeviceTypeLoadTask fills it.
        Cursor modelName = dbHandle.database.query("newdevtypes",columns,dbselection,null,null,null,null);
        if(modelName.moveToFirst()){
            typeName=modelName.getString(modelName.getColumnIndex("name"));
        }
        else{
            requestDeviceTypes();
        }
        modelName.close();
        dbHandle.close();
        modelET.setText(typeName);
        // IMEI and model are shown read-only; buildEditParams sends neither.
        imei.setEnabled(false);
        modelET.setEnabled(false);
    }

    /**
     * Loads one device through the URL built by requestDevice and copies its fields into device.
     * It returns the same status strings as fetchDeviceTypes: ok, auth error, monitoring error, an
     * empty string, or error.invalid url. Fields are read only after code. Each object inside
     * devices overwrites the same device object, so with several entries the last one wins, and
     * after each one the phones are saved locally through saveDeviceContacts.
     */
    public String fetchDeviceInfo(String urlStr) throws IOException {
        InputStream is = null;
        String code="";

        try {
            URLEncoder.encode(urlStr, "UTF-8");
            URL url = new URL(urlStr);
            HttpURLConnection conn=null;

            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }

            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();

                JsonReader jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                jsonReader.beginObject();
                while(jsonReader.hasNext()){
                    String name = jsonReader.nextName();
                    if(name.equals("code")){
                        String rcd = jsonReader.nextString();
                        if(rcd.equals("1001")){
                            code = "ok";
                        }
                        else if(rcd.equals("2001")||rcd.equals("2115")||rcd.equals("2116")) {
                            code="auth error";
                        } else if (rcd.equals("3001")) {
                            code="monitoring error";
                        }
                    }
                    else if(code.equals("ok")){  //res = fetch OK
                        if(name.equals("devices")){
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {

                                String obj = jsonReader.nextName();
                                if(!obj.equals("")){
                                    jsonReader.beginObject();
                                    while (jsonReader.hasNext()){
                                        String wname = jsonReader.nextName();
                                        if(wname.equals("id")){
                                            device.id = jsonReader.nextInt();
                                        } else if (wname.equals("server_device_id")) {
                                            device.serverId = jsonReader.nextInt();
                                        } else if (wname.equals("type")) {
                                            device.type = jsonReader.nextInt();
                                        } else if (wname.equals("imei")) {
                                            // The IMEI arrives as a number, which drops leading
                                            // zeros, so it is left-padded with zeros to 15 digits:
                                            // 12345 becomes 000000000012345. A longer number is
                                            // cut to its first 14 characters.
                                            device.imei=String.format("%d",jsonReader.nextLong());
                                            int padLength = 15-device.imei.length();
                                            if(padLength>0){
                                                for(int i=0;i<padLength;i++)
                                                    device.imei = "0"+device.imei;
                                            } else if (padLength<0) {
                                                device.imei = device.imei.substring(0,14);
                                            }
                                        } else if (wname.equals("phone")) {
                                            device.phone = jsonReader.nextString();
                                        } else if (wname.equals("phone_2")) {
                                            device.phone2 = jsonReader.nextString();
                                        } else if (wname.equals("name")) {
                                            device.name = jsonReader.nextString();
                                        } else if (wname.equals("owner")) {
                                            device.owner = jsonReader.nextInt();
                                        } else if (wname.equals("fuel_calc")) {
                                            device.fuelCalc = jsonReader.nextDouble();
                                        } else if (wname.equals("limit_edit")) {
                                            device.limitEdit = jsonReader.nextString();
                                        } else if (wname.equals("delegate_limited")) {
                                            device.delegateLimited = jsonReader.nextInt();
                                        } else if (wname.equals("pin")) {
                                            device.pin = jsonReader.nextString();
                                        } else if (wname.equals("icon_type")){
                                            device.iconType = jsonReader.nextInt();
                                            // Only values above 25, the last marker type, are
                                            // reset to 0.
                                            if(device.iconType>25)
                                                device.iconType=0;
                                        } else if (wname.equals("icon_color")){
                                            device.iconColor = jsonReader.nextInt();
                                            // A color index at or beyond the number of
                                            // marker_colors entries becomes 0, so the color
                                            // spinner selection stays valid.
                                            String[] markerColors = getResources().getStringArray(R.array.marker_colors);
                                            if(device.iconColor>=markerColors.length){
                                                device.iconColor = 0;
                                            }
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }
                                    jsonReader.endObject();
                                    saveDeviceContacts(device);
                                }

                            }
                            jsonReader.endObject();

                        }
                        else{
                            jsonReader.skipValue();
                        }
                    }
                    else{
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();


            } else {
                code = "error.invalid url";
            }
        } catch(Exception e ) {
            return "error.invalid url";
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
        return code;
    }

    /**
     * Runs fetchDeviceInfo in the background and fills the form on ok. It checks isFinishing
     * before showing the dialog and again when done, so a closing activity neither shows a dialog
     * nor touches its views.
     */
    public class DeviceLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String code;
            // params comes from the execute() call: params[0] is the url.
            try {
                code = fetchDeviceInfo(urls[0]);
            } catch (IOException e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                code = "error.invalid url";
            }
            return code;
        }

        @Override
        protected void onPreExecute() {
            if(!isFinishing()) {
                try{
            progressDialog = new ProgressDialog(appContext);
                progressDialog.setMessage(getString(R.string.neweditd_wait));
                progressDialog.setCancelable(false);
                // Errors while showing the dialog are swallowed, and the task then runs without
                // one.
                progressDialog.show();} catch (Exception ex) {}
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String code) {

            // When the activity is finishing nothing is done here, not even dismissing the dialog;
            // onDestroy dismisses it.
            if(isFinishing()){
                return;
            }
            if(progressDialog!=null){
                progressDialog.dismiss();
            }

            if(code.equals("ok")){ //запрос выполнен, заполняем форму
                populateForm();
            }
            else if(code.equals("auth error")){ //возвращаемся на авторизацию
                Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                returnToLogin();
            }

            // Whatever the result, the device fields are logged. Results other than ok and auth
            // error get no message and leave the form unfilled.
            Log.d("editdevact", "got current device:"+String.valueOf(device.id)+","+String.valueOf(device.serverId)+","+device.imei+","+device.name+","+device.phone+","+device.phone2+","+
                    String.valueOf(device.type)+","+String.valueOf(device.fuelCalc)+",type "+String.valueOf(device.iconType)+",color "+String.valueOf(device.iconColor));
        }
    }

    /**
     * Shows each marker type as an icon in the color currently selected in the color spinner. The
     * drawable name is marker_<color>_<type>, so color 2 and type 5 use marker_2_5. Every
     * combination of color and type position needs such a drawable, since getIdentifier returns 0
     * for a missing name and getDrawable then throws.
     */
    public class MarkerTypeAdapter extends ArrayAdapter<String> {
        private LayoutInflater flater;

        public MarkerTypeAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            flater = LayoutInflater.from(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent){
            View rowview = flater.inflate(R.layout.new_marker_item,parent,false);
            int colorPos = ((Spinner) findViewById(R.id.newad_cspinner)).getSelectedItemPosition();
            Drawable icon = appContext.getResources().getDrawable(appContext.getResources().getIdentifier("marker_"+String.valueOf(colorPos)+"_"+String.valueOf(position),"drawable", appContext.getPackageName()));
            ImageView cell = (ImageView)rowview.findViewById(R.id.newad_marker_type);
            cell.setImageDrawable(icon);
            return rowview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rowview = flater.inflate(R.layout.new_marker_item,parent,false);
            int colorPos = ((Spinner) findViewById(R.id.newad_cspinner)).getSelectedItemPosition();
            Drawable icon = appContext.getResources().getDrawable(appContext.getResources().getIdentifier("marker_"+String.valueOf(colorPos)+"_"+String.valueOf(position),"drawable", appContext.getPackageName()));
            ImageView cell = (ImageView)rowview.findViewById(R.id.newad_marker_type);
            cell.setImageDrawable(icon);
            return rowview;
        }
    }

    /**
     * Shows each color as a swatch whose background comes from the color resource marker_color
     * plus the row position, for example marker_color3 for the fourth row.
     */
    public class MarkerColorAdapter extends ArrayAdapter<String> {
        private LayoutInflater flater;
        private String[] colors;

        public MarkerColorAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            flater = LayoutInflater.from(context);
            colors = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent){
            View rowview = flater.inflate(R.layout.new_markercolor_item,parent,false);
            TextView cell = (TextView)rowview.findViewById(R.id.newad_marker_color);
            int col = appContext.getResources().getColor(appContext.getResources().getIdentifier("marker_color"+position,"color", appContext.getPackageName()));
            cell.setBackgroundColor(col);
            return rowview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rowview = flater.inflate(R.layout.new_markercolor_item,parent,false);
            TextView cell = (TextView)rowview.findViewById(R.id.newad_marker_color);
            int col = appContext.getResources().getColor(appContext.getResources().getIdentifier("marker_color"+position,"color", appContext.getPackageName()));
            cell.setBackgroundColor(col);

            return rowview;
        }

    }

    /**
     * Starts DeviceTypeLoadTask against serverUrl's device_type endpoint with the stored
     * credentials, or shows an offline toast when no network is connected.
     */
    public void requestDeviceTypes(){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String querystr="";
        if (networkInfo != null && networkInfo.isConnected()) {
            querystr = serverUrl + "monitoring/device_type?";
            try {
                querystr = querystr + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.d("editdevact", ex.toString());
            }
            new NewEditDeviceActivity.DeviceTypeLoadTask().execute(querystr);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First request of the chain started from onCreate, and the only one built on apiUrl rather
     * than serverUrl. Without a connected network it only shows a toast, so the device itself is
     * never requested.
     */
    public void loadTree(){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String querystr="";
        if (networkInfo != null && networkInfo.isConnected()) {
            querystr = apiUrl + "monitoring/state?";
            try {
                querystr = querystr + "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.d("editdevact", ex.toString());
            }
            new NewEditDeviceActivity.TreeLoadTask().execute(querystr);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs loadDeviceTree in the background. On code 1001 it draws the root entry and the tree
     * into newad_tree_lay and calls requestDevice. On 2001 or any other result it shows an error
     * toast and does not load the device.
     */
    public class TreeLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String code;
            // params comes from the execute() call: params[0] is the url.
            try {
                code = loadDeviceTree(urls[0]);
            } catch (IOException e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                code = "error.invalid url";
            }
            return code;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.ag_tree_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String code) {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            if(code.equals("1001")){
                //добавляем выбор
                //обрабатываем ситуацию, когда parent_id устройства не равен 0 (устройства нет на верхнем уровне дерева)
                long deviceSid = getIntent().getLongExtra("sid", -1);

                // The device is searched for by id first among the roots and then inside each root
                // through findById. When found, its parentId becomes the preselected parent;
                // otherwise selectedParentId stays 0, the root entry. A missing sid extra gives -1
                // and skips the search.
                if(deviceSid>0) {
                    TreeNode node= null;

                    for(int i=0;i<treeRoots.size();i++){
                        if(((TreeNode)treeRoots.get(i)).id == getIntent().getLongExtra("sid", -1)){

                            node = (TreeNode)treeRoots.get(i); //текущее устройство само находится на корневом узле
                            break;
                        }
                        node = ((TreeNode)treeRoots.get(i)).findById(deviceSid);
                        if(node!=null) {

                            break;
                        }

                    }

                    if(node != null)
                        selectedParentId = node.parentId;
                }
                // The root entry has nodeId 0 and is always drawn first at a 5-pixel indent; roots
                // follow at 20.
                TreeNodeView infoView = new TreeNodeView(appContext);
                infoView.setText(getString(R.string.ag_rootnode_lbl));
                infoView.setTextColor(getResources().getColor(R.color.text_black));
                infoView.nodeId = 0;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 3, 5, 3);
                infoView.setLayoutParams(layoutParams);
                infoView.setOnClickListener(treeNodeClickListener);
                ((LinearLayout)findViewById(R.id.newad_tree_lay)).addView(infoView);
                if(selectedParentId == 0){
                    infoView.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
                }

                // requestDevice runs whether or not the tree had roots.
                if(treeRoots.size()!=0){
                    for(int i=0; i<treeRoots.size();i++){
                        addTreeNode((TreeNode)(treeRoots.get(i)),20);
                    }
                    requestDevice();
                }
                else requestDevice();
            }
            else if(code.equals("2001")){
                Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("editdevact", code);
        }
    }

    /**
     * Rebuilds requestParams from the form. It returns the typed pin when that differs from the
     * loaded one and pin editing is allowed, or an empty string otherwise. The order is fixed:
     * optional name, phone, phone_2 and fuel, then device_id placed in front, then pin or
     * pin_save_mode=1, parent_id, icon_type and icon_color. Device 42 named Car 1, with fuel 1.5,
     * unchanged pin, parent 0, type 3 and color 1, yields
     * &device_id=42&name=Car+1&fuel=1.5&pin_save_mode=1&parent_id=0&icon_type=3&icon_color=1.
     */
    public String buildEditParams(){
        EditText title = (EditText)findViewById(R.id.newad_etname);
        EditText phone = (EditText)findViewById(R.id.newad_etphone);
        EditText phone2 = (EditText)findViewById(R.id.newad_etphone2);
        EditText pid = (EditText)findViewById(R.id.newad_etpid);
        EditText fuelFactor = (EditText)findViewById(R.id.newad_etfuel);
        String title_str = title.getText().toString();
        String phone_str = phone.getText().toString();
        String phone2_str = phone2.getText().toString();
        String pwd = "";
        //собираем параметры строки запроса
        requestParams = "";
        try {
            // Name and phones are URL-encoded, so a space becomes a plus sign; fuel and pin are
            // appended as typed.
            title_str = URLEncoder.encode(title_str, "UTF-8");
            phone_str = URLEncoder.encode(phone_str, "UTF-8");
            // An empty second phone is left empty; for the two-phone types it is still sent, as an
            // empty phone_2 value.
            if(!phone2_str.isEmpty())
                phone2_str = URLEncoder.encode(phone2_str, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.d("editdevact", ex.toString());
        }
        pwd=pid.getText().toString();
        String sfuel = fuelFactor.getText().toString();
        if(!title_str.equals("")){
            requestParams = requestParams +"&name="+title_str;
        }
        // Phones are sent only when the first phone is filled in and neither limited editing nor
        // limited delegation applies, so phone_2 also depends on the first phone being present.
        if(!phone_str.equals("") && !limitedEdit && (device.delegateLimited == 0)) {
            requestParams = requestParams + "&phone=" + phone_str;
            if(device.type == 14 ||
                    device.type == 17 ||
                    device.type == 21 ||
                    device.type == 22 ||
                    device.type == 23 ||
                    device.type == 24|| device.type == 26){
                requestParams = requestParams + "&phone_2="+phone2_str;
            }
        }
        if(!sfuel.equals("")){
            requestParams = requestParams + "&fuel="+sfuel;
        }
        requestParams="&device_id="+String.valueOf(device.id)+requestParams;

        // Under limited editing or delegation the pin field is hidden, so any text in it is
        // ignored, and mode 1 is sent with an empty return value.
        if(!pwd.equals(device.pin)&& !limitedEdit && (device.delegateLimited==0)){
            //проверяем, не был ли изменен пин. если да, возвращаем пин и ставим флаг
            requestParams = requestParams + "&pin="+pwd;
        }
        else{
            requestParams = requestParams + "&pin_save_mode=1";
            pwd="";
        }

        // Spinner positions are sent directly as icon_type and icon_color, matching the marker
        // drawable indices.
        requestParams = requestParams + "&parent_id="+String.valueOf(selectedParentId);
        requestParams = requestParams + "&icon_type="+String.valueOf(((Spinner) findViewById(R.id.newad_tspinner)).getSelectedItemPosition())+
                "&icon_color="+String.valueOf(((Spinner) findViewById(R.id.newad_cspinner)).getSelectedItemPosition());

        return pwd; //изменение пароля вернем, чтобы его можно было сохранить или отменить
    }

    /**
     * Asks for the device whose server id is the intent's sid extra, or -1 when it is absent, and
     * runs DeviceLoadTask. It is called only after the tree has loaded, so selectedParentId is set
     * before the form fills.
     */
    public void requestDevice(){
        Intent newIntent = getIntent();

        String querystr="";
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            querystr = serverUrl+"monitoring/device?server_device_id=";
            querystr = querystr + String.valueOf(newIntent.getLongExtra("sid",-1));
            try {
                querystr = querystr + "&api_key=" + apiKey + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.d("editdevact", ex.toString());
            }
            new NewEditDeviceActivity.DeviceLoadTask().execute(querystr);
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls SessionHelper.clearSession, opens loginActivity and finishes this activity through
     * appContext, which onCreate set to it.
     */
    public void returnToLogin(){
        SessionHelper.clearSession();

        Intent listIntent = new Intent(appContext,loginActivity.class);
        appContext.startActivity(listIntent);
        ((Activity)appContext).finish();
    }

    /**
     * Runs fetchDeviceTypes in the background. On ok it stores the types locally, refreshes the
     * model field and records when the list was loaded.
     */
    public class DeviceTypeLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String code;
            // params comes from the execute() call: params[0] is the url.
            try {
                code = fetchDeviceTypes(urls[0]);
            } catch (IOException e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                code = "error.invalid url";
            }
            return code;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(getString(R.string.newmain_wait2));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String code) {

            if(progressDialog!=null){
                progressDialog.dismiss();
            }

            // error.invalid url gets a connection error message here; an empty result, from a
            // missing or unlisted code, shows nothing.
            if(code.equals("error.invalid url")){
                Toast.makeText(appContext, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("auth error")){ //возвращаемся на авторизацию
                Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                returnToLogin();
            }
            else if(code.equals("monitoring error")){
                Toast.makeText(appContext, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
            }
            else if(code.equals("ok")){
                DeviceDatabase dbHandle;
                if(!deviceTypes.isEmpty()){
                    Iterator it = deviceTypes.iterator();
                    dbHandle = new DeviceDatabase(appContext);

                    while(it.hasNext()){
                        DeviceType tp = (DeviceType) it.next();
                        // Id and code are formatted into the SQL as integers while the name is
                        // bound as an argument; insert or replace lets a repeated load overwrite
                        // rows that clash on a unique key.
                        String ins = String.format("insert or replace into newdevtypes (_id,sid,name) values (%d,%d,?)", tp.id,tp.code);
                        dbHandle.database.execSQL(ins, new Object[]{tp.name});
                    }
                    String[] columns = new String[]{"name"};
                    // The model field is refreshed from the table just written, because
                    // populateForm left it empty when the type was missing.
                    String dbselection = "_id="+String.valueOf(device.type);
                    Cursor modelName = dbHandle.database.query("newdevtypes",columns,dbselection,null,null,null,null);
                    EditText modelET = (EditText)findViewById(R.id.newad_etmodel);
                    if(modelName.moveToFirst()) {
                        modelET.setText(modelName.getString(modelName.getColumnIndex("name")) );
                    }
                    dbHandle.close();

                }
                // Day of month and zero-based Calendar month, so the fifth day of the first month
                // is stored as 5 and 0. Both are written even when the received list is empty.
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DATE);
                int month = calendar.get(Calendar.MONTH);
                SharedPreferences sharedPreferences = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("typeloadday",day);
                editor.putInt("typeloadmonth",month);
                editor.commit();

            }
        }
    }
}
