/*
 * Lets the user create a monitoring group or rename an existing one, choosing its parent from a
 * group tree fetched from the server. onCreate applies the saved locale, reads the credentials and
 * server address from shared preferences, switches to edit mode when the launching intent carries
 * a positive "sid", and starts TreeLoadTask. fetchTree and readGroupNode parse the JSON reply into
 * the shared groups list of TreeNode objects, and TreeLoadTask.onPostExecute renders it as
 * clickable NodeView rows whose clicks set parentId. doAddGroup builds a form body from the name,
 * the type or edited id, and parentId, and GroupSaveTask posts it through sendAddRequest, with
 * both tasks sharing the one progressDialog field.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import app.commands.LocaleIndexHelper;
import app.tracker.TreeNode;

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

import ru.soltetix.gps_iot.R;

public class AddGroupActivity extends AppCompatActivity {
    Context context;
    /**
     * Tag used by every Log.d call in this class.
     */
    String logTag = "AddGroupActivity:";
    public  String apiKey = "";
    public  String userPassword = "";
    public String serverUrl = "";
    /**
     * Only the tree request in loadTree uses this address, while group add and edit requests go to
     * serverUrl.
     */
    public String apiUrl="";
    /**
     * Parent group id sent with every save. 0 means the root row, which the root NodeView carries.
     * Row clicks overwrite it, and in edit mode TreeLoadTask sets it to the edited group's own
     * parent before the rows are built.
     */
    long parentId=0;
    /**
     * Filled from the "message" field of a save response and shown as an extra toast only when the
     * save code is not "1001" and the text is not empty.
     */
    public String serverMessage = "";
    /**
     * Stays -1 unless a save response carries a numeric "object_id".
     */
    long newGroupId=-1; //id of new (added) group
    /**
     * Any value above 0 selects edit mode throughout the class; -1 comes from an intent without a
     * "sid" extra.
     */
    long editGroupId=-1; //id of edited group
    /**
     * Top-level TreeNode objects. fetchTree replaces the list on the background thread, and
     * TreeLoadTask.onPostExecute reads it afterwards on the UI thread.
     */
    public ArrayList groups = new ArrayList();

    /**
     * Shared by both tasks: each onPreExecute creates a new dialog and overwrites this reference,
     * and onDestroy dismisses whichever one is current.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 35 and later, the listener adds a black view to the content view, as tall as the
        // status bar inset, so the area behind the status bar gets a colour.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(
                    new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                            Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());
                            View tempView = new View(getWindow().getContext()); //temporary view used to insert needed color

                            tempView.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    insets.top
                            ));

                            tempView.setBackgroundColor(getColor(android.R.color.black));

                            ((ViewGroup)v).addView(tempView);

                            return windowInsets;
                        }
                    }
            );
        }

        // This preference file supplies the language index, api_key, user_pwd and server values
        // read below.
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        //Setting language for app
        Resources res = this.getResources();
        Configuration conf = res.getConfiguration();

        String[] loc_list = getResources().getStringArray(R.array.locale_list);
        LocaleIndexHelper locIndx = new LocaleIndexHelper(this);

        // The saved "language" index picks an entry of locale_list. When no index is saved, the
        // index LocaleIndexHelper returns for the current system language is used instead; for
        // example, a saved 1 selects loc_list[1].
        String loc = loc_list[settings.getInt("language", locIndx.localeIndex(conf.locale.getLanguage()))];
        Locale myLocale = new Locale(loc);
        conf.locale = myLocale;

        // The configuration is updated before setContentView, so the layout and strings loaded
        // after this point use the chosen locale.
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.addgroup);

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.ag_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        apiKey=settings.getString("api_key","");
        userPassword=settings.getString("user_pwd","");
        serverUrl=settings.getString("server",getString(R.string.newhost));
        //api url is 1.3
        apiUrl=serverUrl.replace("/v1/","/v1.3/");
        //check for group edit
        Intent callIntent = getIntent();
        // Without a "sid" extra the default -1 keeps the screen in add mode.
        editGroupId=callIntent.getLongExtra("sid", -1L);
        // Here edit mode only changes the title and button text; the name, type and parent are
        // filled in once the tree has loaded.
        if (editGroupId>0) {
            getSupportActionBar().setTitle(R.string.ag_edit_title);
            Button addButton =(Button) findViewById(R.id.ag_addgroup);
            addButton.setText(R.string.save);
        }

        // Called after setContentView because TreeLoadTask adds its rows into ag_tree_lay.
        loadTree();
    }


    /**
     * Builds a body that starts with "&" so it can be appended directly after the pwd parameter.
     * For example, the name "My group" in add mode with the first radio checked and parentId 0
     * gives "&name=My+group&type=1&parent_id=0".
     */
    public void doAddGroup(View view) {
        // Only an empty name is rejected here; a name made of spaces passes and is encoded as it
        // is.
        if (((EditText) findViewById(R.id.ag_name_e)).getText().toString().equals("")) {
            Toast.makeText(context, getString(R.string.ag_err_noname), Toast.LENGTH_LONG).show();
            return;
        }
        String fg="&";
        try {
            fg = fg.concat("name=").concat(URLEncoder.encode(((EditText) findViewById(R.id.ag_name_e)).getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d(logTag,e.toString());
            return;
        }

        // In edit mode the group id is sent instead of a type, and the type radios are disabled
        // once the tree loads.
        if (editGroupId>0) { //edit mode
            fg=fg.concat("&id=").concat(String.valueOf(editGroupId)); //adding edited group id
        } else{
            //adding type
            if (((RadioButton) findViewById(R.id.ag_type_rb1)).isChecked()) {
                fg = fg.concat("&type=").concat("1");
            } else {
                fg = fg.concat("&type=").concat("2");
            }
        }
        //adding parent id

        fg=fg.concat("&parent_id=").concat(String.valueOf(parentId));

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // When there is no connected network, only a toast is shown and nothing is sent.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Both endpoints are built from serverUrl, not from apiUrl.
            String serverAddr=serverUrl + "monitoring/group_add?";
            if (editGroupId>0) {
                serverAddr = serverUrl + "monitoring/group_edit?";
            }
            try {
                // The address becomes ".../group_add?api_key=K&pwd=P&name=...". sendAddRequest
                // splits it at "?" and posts the second part as the body. The name and password
                // are URL-encoded, so neither can add a second "?" to the address.
                serverAddr = serverAddr.concat("api_key=").concat(apiKey).concat("&pwd=").concat(URLEncoder.encode(userPassword, "UTF-8")).concat(fg);
            } catch ( java.io.UnsupportedEncodingException  e) {
                Log.d(logTag,e.toString());
            }
            new GroupSaveTask().execute(serverAddr);
            Log.d(logTag, "start group add: " + fg);
        }else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener is shared by the root row and every group row. It copies the clicked row's
     * groupId into parentId, paints every child of the row's parent layout white, then highlights
     * the clicked row. It casts to NodeView, so it must only be attached to NodeView rows.
     */
    public View.OnClickListener nodeClickListener = new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {
            
            parentId=((NodeView)v).groupId;
            //clear selection of all nodes
            ViewGroup tree=((ViewGroup)v.getParent());
            for (int i=0;i<tree.getChildCount();i++){
             tree.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
            }
            v.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
            Log.d(logTag,"parent selected:"+String.valueOf(((NodeView) v).groupId));
        }
    };

    /**
     * A single-line TextView that cuts long titles with an ellipsis and carries the group id the
     * row stands for. The id is -1 until the creator sets it; the root row uses 0.
     */
    protected class NodeView extends TextView {
        long groupId;

        public NodeView(Context context) {
            super(context);
            super.setSingleLine(true);
            super.setEllipsize(TextUtils.TruncateAt.END);
            super.setMinEms(4);
            groupId=-1;
        }
    }

    /**
     * depth is the row's left margin in pixels. Top-level rows start at 20, and each level adds 15
     * until the margin passes 200, then only 5: 20, 35, ... 200, 215, 220, 225.
     */
    public void addTreeNode(TreeNode node, int depth)  {

        // Nodes with groupType 0 are skipped together with their whole subtree.
        if (node.groupType>0) {
            NodeView nt;
            LinearLayout.LayoutParams pr;

            nt = new NodeView(context);
            // The row keeps the node's id so that a click on it can make this group the parent.
            nt.groupId=node.id;

            nt.setText(getString(R.string.ag_prefix) + " "+node.title);
            nt.setTextColor(getResources().getColor(R.color.text_black));

            pr = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pr.setMargins(depth, 3, 5, 3);
            nt.setLayoutParams(pr);

            nt.setOnClickListener(nodeClickListener);

            // Highlights the row matching the current parentId, for example the edited group's
            // parent in edit mode.
            if (parentId==node.id){
                nt.setBackgroundColor(getResources().getColor(R.color.ag_parent_select)); //selected parent
            }

            ((LinearLayout) findViewById(R.id.ag_tree_lay)).addView(nt);

            // Children are added right after their parent row, so the flat layout lists the tree
            // in depth-first order.
            for (int i = 0; i < node.children.size(); i++) {
                if (depth>200){
                    //prevent too long add offset
                    addTreeNode((TreeNode) node.children.get(i), depth + 5);
                }else {
                    addTreeNode((TreeNode) node.children.get(i), depth + 15);
                }
            }
        }

    }

    /**
     * Posts the credentials to apiUrl's monitoring/state endpoint. When offline, only a toast
     * appears, so not even the root row is shown.
     */
    public void loadTree() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String serverAddr=apiUrl + "monitoring/state?";
            try {
                serverAddr=serverAddr.concat("api_key=").concat(apiKey).concat("&pwd=").concat(URLEncoder.encode(userPassword, "UTF-8"));
            } catch ( java.io.UnsupportedEncodingException  e) {
                Log.d(logTag,e.toString());
            }
            new TreeLoadTask().execute(serverAddr);            
        }else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs fetchTree off the UI thread and builds the parent picker from the code it returns.
     */
    public class TreeLoadTask extends AsyncTask {
        
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.ag_tree_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... path) {
            try {
                return fetchTree((String) path[0]);
            } catch (IOException e) {
                // fetchTree catches its own exceptions, so only a failure while closing the stream
                // reaches this branch.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String mes =(String) result;
            // Only "1001" builds the tree. "2001" gets its own toast, and every other result,
            // including "" and "error.invalid url", gets the general error toast.
            if (mes.equals("1001")) {

                // For each top-level group, compares its id first and then asks that node's
                // findById, stopping at the first match.
                if ((editGroupId>0)){
                    TreeNode tNode = null;
                    for (int i = 0; i < groups.size(); i++) {
                        if (((TreeNode) groups.get(i)).id == editGroupId) {
                            tNode = (TreeNode) groups.get(i);
                            break;
                        }
                        tNode = ((TreeNode) groups.get(i)).findById(editGroupId);
                        if (tNode != null) {
                            break;
                        }
                    }
                    // When found, the name is prefilled, the type radios are set and locked, and
                    // parentId is taken from the node. This happens before the rows below are
                    // built, so the parent row is the one that comes out highlighted.
                    if (tNode!=null) {
                        ((EditText) findViewById(R.id.ag_name_e)).setText(tNode.title);
                        ((RadioButton) findViewById(R.id.ag_type_rb1)).setChecked(tNode.groupType == 1);
                        ((RadioButton) findViewById(R.id.ag_type_rb2)).setChecked(tNode.groupType == 2);
                        ((RadioButton) findViewById(R.id.ag_type_rb1)).setEnabled(false);
                        ((RadioButton) findViewById(R.id.ag_type_rb2)).setEnabled(false);
                        parentId=tNode.parentId;
                    }
                }

                // The root row has id 0 and a left margin of 5, placing it left of the top-level
                // groups at 20.
                NodeView nv = new NodeView(context);

                nv.setText(getString(R.string.ag_rootnode_lbl));
                nv.setTextColor(getResources().getColor(R.color.text_black));
                nv.groupId=0;

                LinearLayout.LayoutParams pr=new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                pr.setMargins(5, 3, 5, 3);
                nv.setLayoutParams(pr);
                nv.setOnClickListener(nodeClickListener);

                ((LinearLayout) findViewById(R.id.ag_tree_lay)).addView(nv);

                if (parentId==0) {
                    nv.setBackgroundColor(getResources().getColor(R.color.ag_parent_select)); //selected parent
                }

                if (groups.size() != 0) {
                    for (int i = 0; i < groups.size(); i++) {
                        addTreeNode((TreeNode) groups.get(i), 20);
                    }
                }

            } else if (mes.equals("2001")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(logTag, mes);
        }
    }

    /**
     * Runs sendAddRequest off the UI thread and reacts to the code it returns.
     */
    public class GroupSaveTask extends AsyncTask {
        
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.ag_wait));
            progressDialog.setCancelable(false);
            // The wait message is swapped when editing, so the dialog matches the mode.
            if (editGroupId>0) {
                progressDialog.setMessage(getString(R.string.ag_edit_wait));
            }
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... path) {
            try {
                return sendAddRequest((String) path[0]);
            } catch (IOException e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String mes =(String) result;
            // On "1001", NewSolteTixActivity is started with no extras.
            if (  mes.equals("1001")) {
                Intent addDevice=new Intent(context,NewSolteTixActivity.class);
                startActivity(addDevice);
            }else {
               // Known codes map to their own string resources. HTTP status numbers returned by
               // sendAddRequest, for example "404", fall through to the general error toast.
               if ( mes.equals("2001")) {
                    Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                } else if ( mes.equals("1012")) {
                    Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
                } else if ( mes.equals("2002")) {
                    Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else if ( mes.equals("3108")) {
                    Toast.makeText(context, getString(R.string.ec3108), Toast.LENGTH_LONG).show();
                } else if ( mes.equals("3113")) {
                    Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
                } else if ( mes.equals("3109")) {
                    Toast.makeText(context, getString(R.string.ec3109), Toast.LENGTH_LONG).show()  ;
                } else if ( mes.equals("3117")) {
                    Toast.makeText(context, getString(R.string.ec3117), Toast.LENGTH_LONG).show()  ;
                } else if ( mes.equals("3118")) {
                    Toast.makeText(context, getString(R.string.ec3118), Toast.LENGTH_LONG).show()  ;
                }else {
                    Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
                }
                // Any server message is shown as a second toast after the code's toast.
                if(!serverMessage.equals("")) {
                    Toast.makeText(context, serverMessage, Toast.LENGTH_LONG).show();
                }
            }
            Log.d(logTag, mes);
        }
    }
    //adding group by post
    private String sendAddRequest(String data) throws IOException {
        // Splits the address at "?": parts[0] is the endpoint and parts[1] the form body. Returns
        // the response's "code", or "OK" when the reply has none, the HTTP status as text when it
        // is not 200, and "error.invalid url" on any exception, including a parse failure.
        InputStream is = null;
        String code="OK";
        try {
            String[] parts = data.split("\\?");
            URL url = new URL(parts[0]);
            HttpURLConnection conn;
            // The https check only chooses the connection cast; both branches send a POST.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            // A server that does not connect within 25 s, or does not answer within 20 s, ends in
            // the exception branch.
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream  out= new DataOutputStream(conn.getOutputStream());
            // DataOutputStream.writeBytes writes the low byte of each char of the body.
            out.writeBytes(parts[1]);
            out.flush();
            out.close();
            int response = conn.getResponseCode();
            // A non-200 reply returns its status number, for example "500", and the body is not
            // read.
            if (response != HttpsURLConnection.HTTP_OK) {
                return String.valueOf(response);
            }
            is = conn.getInputStream();
            Log.d(logTag, "got response on add group");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            JsonReader jr = new JsonReader(isr);
            jr.beginObject();
            // Reads only the top-level "code", "object_id" and "message" fields; every other value
            // is skipped, so extra fields do not break parsing.
            while (jr.hasNext()) {
                String name = jr.nextName();
                if (name.equals("code")) {
                    code = jr.nextString();

                } else if (name.equals("object_id")) {
                    // A string or null object_id is skipped and leaves newGroupId as it was.
                    if (jr.peek() == JsonToken.NUMBER) {
                        newGroupId = jr.nextLong();
                        Log.d(logTag,"new group id:"+String.valueOf(newGroupId));

                    } else {
                        jr.skipValue();
                    }
                } else if (name.equals("message")) {
                    serverMessage = jr.nextString();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            jr.close();
        }
        catch (Exception e){
            Log.d(logTag, e.toString());
            return "error.invalid url";

        } finally {
            if (is != null) {
                is.close();
            }
        }
        return code;

    }

    /**
     * Uses the same POST transport as sendAddRequest, but a non-200 reply becomes "error.invalid
     * url" rather than the status number. The code defaults to "", so a reply without "code" leads
     * to the general error toast.
     */
    private String fetchTree(String data) throws IOException {
        Log.d(logTag, "get tree request begin");
        InputStream is = null;
        String code = "";

        try {
            String[] parts = data.split("\\?");
            URL url = new URL(parts[0]);
            HttpURLConnection conn;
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
            DataOutputStream  out= new DataOutputStream(conn.getOutputStream());
            out.writeBytes(parts[1]);
            out.flush();
            out.close();
            int response = conn.getResponseCode();
            if (response != HttpsURLConnection.HTTP_OK) {
                Log.d(logTag, "deleg request error");
                return "error.invalid url";
            }
            is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            JsonReader jr = new JsonReader(isr);
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                if (name.equals("code")) {
                    code = jr.nextString();

                } else if (name.equals("objects")) {
                    if (jr.peek() == JsonToken.BEGIN_ARRAY) {
                        // groups is replaced only when "objects" holds an array; otherwise the
                        // earlier list, empty at first, is kept.
                        groups = new ArrayList();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            if (jr.peek() == JsonToken.BEGIN_OBJECT) {
                                jr.beginObject();

                                // The caller opens and closes each object, and readGroupNode reads
                                // only the fields between the braces.
                                TreeNode gr=readGroupNode(jr);

                                jr.endObject();

                                // A node whose parsing threw comes back as null and is left out of
                                // the list.
                                if (gr!=null) {
                                    groups.add(gr);
                                }

                            } else {
                                jr.skipValue();
                            }
                        }
                        jr.endArray();
                    } else {
                        jr.skipValue();
                    }
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            jr.close();
        }
        catch (Exception e){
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
     * Expects the reader to sit just inside an object and leaves it at that object's end. Fields
     * that are absent keep TreeNode's defaults. Any exception is logged and null is returned.
     */
    private TreeNode readGroupNode(JsonReader jr){

        TreeNode newNode=new TreeNode();
        try {
            while (jr.hasNext()) {
                String item = jr.nextName();
                // id comes from "server_device_id" and the text from "descr".
                if (item.equals("server_device_id")) {
                    newNode.id= jr.nextLong();
                } else if (item.equals("parent_id")) {
                    newNode.parentId= jr.nextLong();
                }  else if (item.equals("descr")) {
                    newNode.title=jr.nextString();
                } else if (item.equals("type")) { // group type
                    // This value decides visibility: addTreeNode skips any node whose type is 0 or
                    // below, together with its subtree.
                    newNode.groupType=jr.nextInt();
                } else if (item.equals("level")) {
                    newNode.groupLevel=jr.nextInt();
                } else if (item.equals("objects_count")) {
                    newNode.objectCount=jr.nextInt();
                } else if (item.equals("objects")) {
                    // A nested "objects" array is read by calling this method again, so the
                    // recursion is as deep as the group tree.
                    if (jr.peek() == JsonToken.BEGIN_ARRAY) {
                        newNode.children = new ArrayList();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            if (jr.peek() == JsonToken.BEGIN_OBJECT) {

                                jr.beginObject();

                                TreeNode tNode=readGroupNode(jr);

                                jr.endObject();
                                if (tNode!=null) {
                                    newNode.children.add(tNode);
                                }
                            } else{
                                jr.skipValue();
                            }
                        }
                        jr.endArray();
                    } else {
                        jr.skipValue();
                    }
                } else {
                    jr.skipValue();
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "exception during structure reading:"+e.toString());
            return null;
        }

        return newNode;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden when the screen returns to the foreground.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroy() {
        // Dismissing the current dialog here keeps it from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the item is then still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
