package ru.soltetix;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import geo.GeoBounds;
import geo.LatLon;
import geo.TileIndex;
import ru.soltetix.gps_iot.R;

@SuppressLint("Range")
public class OSMMapActivity extends  androidx.appcompat.app.AppCompatActivity implements DataUpdater.ResultListener {





	DataUpdater dataSender;
	public static Context appContext;
	static Handler handler;
	static ProgressDialog progressDialog;

	DeviceDatabase.DatabaseHandle dbHelper;

	mapcontrol.GeoHelper mapController;
	org.osmdroid.views.MapView mapView;

	public static String currentDeviceName="";
	public static String lastLatitude="";
	public static String timeZoneOffset="";
	public String lastMessage="";

	public long lastUpdateTime;
	slidingpane.SlidingPanelLayout slidingPane;
	public String apiKey="";
	public String password="";
	public String serverUrl="";
	public String apiServerUrl="";
	public boolean hdMode=false;
	String latText="";
	String lngText="";
	Cursor cursor=null;
	int deviceId=-1;
	androidx.appcompat.app.AlertDialog.Builder alertBuilder=null;
	boolean tabletLayout=false;

	/**
	 * Shows a message with a "don't show again" box. notifyNoShow(id) runs only if the box is
	 * checked when OK is pressed.
	 */
	public void showLoginNotification(String mes,final long id){
		alertBuilder=new androidx.appcompat.app.AlertDialog.Builder(appContext);
		alertBuilder.d(true);
		final View viewLoginNote=getLayoutInflater().inflate(R.layout.login_notification, null);
		final TextView textNote=(TextView) viewLoginNote.findViewById(R.id.login_noteText);
		textNote.setText(mes+"\n\n");
		final CheckBox checkBoxLogin=(CheckBox) viewLoginNote.findViewById(R.id.login_noteHide);
		checkBoxLogin.setChecked(false);
		alertBuilder.t(viewLoginNote);
		alertBuilder.p(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int i) {
				if(checkBoxLogin.isChecked()) notifyNoShow(id);
				d.dismiss();
			}
		});
		alertBuilder.u();

	}


	@Override
	public void onBackPressed() {
		// Back always starts NewSolteTixActivity and finishes this one, rather than returning to
		// the previous screen.
		Intent intentBackLogon=new Intent(OSMMapActivity.appContext, NewSolteTixActivity.class);
		startActivity(intentBackLogon);
		finish();
	}




	private LocationManager locationManager;
	private LocationListener locationListener =new OsmLocationListener(this);

	LatLon geoPoint=null;



	public static boolean isDataLoaded=false;
	private int languageIndex = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);




        // On API 35 and later, a black view as tall as the status-bar inset is added to the
        // content root each time insets are applied.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, windowInsets) -> {
                android.graphics.Insets systemBarsInsets = windowInsets.getInsets(android.view.WindowInsets.Type.statusBars());

                // Создаем UI элемент для рисования фона
                android.view.View statusBarBackground = new android.view.View(getWindow().getContext());
                statusBarBackground.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        systemBarsInsets.top));
                statusBarBackground.setBackgroundColor(getColor(android.R.color.black));
                ((android.view.ViewGroup) view).addView(statusBarBackground);

                return windowInsets;
            });
        }


		SharedPreferences sp=getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		android.content.res.Resources res=getResources(); android.content.res.Configuration conf=res.getConfiguration();
		// The saved "language" index picks the locale from locale_list. Without one, the index
		// comes from the current locale.
		conf.locale =new Locale(getResources().getStringArray(R.array.locale_list)[sp.getInt("language", new app.commands.LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))]);
		res.updateConfiguration(conf, res.getDisplayMetrics());
		languageIndex=sp.getInt("language",conf.locale.getLanguage().equals("ru")?0:1);



		apiKey=sp.getString("api_key", "");
		password=sp.getString("user_pwd", "");
		serverUrl=sp.getString("server",getString( R.string.newhost));
		// Points API calls at /v1.3/. A server URL without "/v1/" is used unchanged.
		apiServerUrl=serverUrl.replace("/v1/", "/v1.3/");
		lastUpdateTime = SessionHelper.getLastNotificationId();
		timeZoneOffset=sp.getString("user_tz","+03:00");
		hdMode=sp.getBoolean("map_hd_mode",false);
		boolean forceTabletMode=sp.getBoolean("show_as_tablet",isTablet(this));
		SharedPreferences.Editor ed=sp.edit();
		// Cleared on every create; commit writes synchronously before the layout is built.
		ed.putBoolean("one_device_enable", false);
		ed.commit();


		isRefreshing=false;
		isLocationActive=sp.getBoolean("osmmap_sat_layer",false);



		dataSender= DataUpdater.getInstance(executors.AppExecutors.getInstance(), getApplicationContext(), this);


		//получим размеры девайса

		if((!isTablet(this)) || (!forceTabletMode)) {
			Log.d("osmmap", "phone");
			setContentView(R.layout.osmmaplayout);
		} else {
			Log.d("osmmap", "tablet");
			tabletLayout = true;
			setContentView(R.layout.tablet_state_layout);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			final int divider = 3;
			int statePanWidth=0;
			// In portrait the state pane is width / 2.5, e.g. 1200 px gives 480. In landscape it
			// is width / 3, e.g. 1920 gives 640.
			if (dm.heightPixels>dm.widthPixels) {
				final double coeff = 2.5;
				int pw = (int) (dm.widthPixels / coeff);
				statePanWidth=pw;
				LinearLayout sideDrawer = findViewById(R.id.state_state_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
				sidePaneParams.width = pw;
				sideDrawer.setLayoutParams(sidePaneParams);
				Log.d("osmmap", "orientation portrait");
			} else {
				LinearLayout sideDrawer = findViewById(R.id.state_state_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
				sidePaneParams.width = dm.widthPixels / divider;
				statePanWidth=sidePaneParams.width;
				sideDrawer.setLayoutParams(sidePaneParams);
			}
			slidingPane=(slidingpane.SlidingPanelLayout) findViewById(R.id.tablet_state_lay);
			// The pane is open by default; onDestroy saves its last state under this key.
			boolean isOpen=sp.getBoolean("open_state_pane", true);
			if (isOpen) {
				slidingPane.open();
				LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
				// The map pane fills what the open state pane leaves, plus 10 px, e.g. 1920 - 640
				// + 10 = 1290.
				sidePaneParams.width = dm.widthPixels - statePanWidth + 10;
				sideDrawer.setLayoutParams(sidePaneParams);
			} else {
				ImageView img=(ImageView) findViewById(R.id.slide_ruchka_img);
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));

				LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
				ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
				sidePaneParams.width = dm.widthPixels  + 10;
				sideDrawer.setLayoutParams(sidePaneParams);

			}
			slidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
			findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(slidingPane.isOpen()) {
						slidingPane.close();
						ImageView img=(ImageView) findViewById(R.id.slide_ruchka_img);
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
					}
					else {
						slidingPane.open();
						ImageView img=(ImageView) findViewById(R.id.slide_ruchka_img);
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
					}
				}
			});
			final int panetWidth=statePanWidth;
			slidingPane.setPanelSlideListener(new slidingpane.SlidingPanelLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {

					Log.d("onslide", "v "+String.valueOf(slideOffset)+",view.w "+String.valueOf(panel.getWidth()));
					LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
					ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
					// Width moves linearly with slideOffset, e.g. 1920 px with pane 640 at 0.5
					// gives 1920 - 320 + 10 = 1610.
					sidePaneParams.width = dm.widthPixels -  (int)(slideOffset*panetWidth) + 10;
					sideDrawer.setLayoutParams(sidePaneParams);
				}

				@Override
				public void onPanelOpened(View panel) {
					LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
					ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
					sidePaneParams.width = dm.widthPixels - panetWidth + 10;
					sideDrawer.setLayoutParams(sidePaneParams);
				}

				@Override
				public void onPanelClosed(View panel) {
					LinearLayout sideDrawer = findViewById(R.id.state_map_pane);
					ViewGroup.MarginLayoutParams sidePaneParams = (slidingpane.SlidingPanelLayout.SlidingPanelLayoutParams) sideDrawer.getLayoutParams();
					// When the pane is closed, the map uses MATCH_PARENT instead of a pixel width.
					sidePaneParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					sideDrawer.setLayoutParams(sidePaneParams);
				}
			});


		}
		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().t(true);

		// Static activity context. showLoginNotification and onBackPressed depend on it, so they
		// need onCreate to have run.
		appContext=OSMMapActivity.this;

		progressDialog=new ProgressDialog(appContext);
		progressDialog.setCancelable(false);


		// Lifts every StrictMode thread check on the main thread, so disk and network calls made
		// from the UI thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Context ctx=getApplicationContext();
		mapconfig.MapConfiguration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

		mapconfig.MapConfiguration.getInstance().setUserAgentValue("ru.soltetix.gps_iot");
		mapView=(org.osmdroid.views.MapView) findViewById(R.id.osmmapview);

		if (isLocationActive) {
			TextView tv=(TextView) findViewById(R.id.osmmap_copyright);
			tv.setText(getString(R.string.osm_copyright_lbl2));
			// Satellite layer with zoom 0 to 18 and 256 px tiles. The URL is zoom/y/x, row before
			// column, as the ArcGIS REST tile path expects.
			mapView.setTileSource(new tilesource.UrlTileSource("ARCGisOnline", 0, 18, 256, "",
					new String[]{
							"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/",

					}) {
				@Override
				public String getTileUrl(final long tile) {
					return this.getBaseUrl()
							+ TileIndex.getZoom(tile) + "/"
							+ TileIndex.getY(tile) + "/"
							+ TileIndex.getX(tile)
							+ ".png";
				}
			});
			final ImageButton imgBtn=(ImageButton) findViewById(R.id.osmmap_layers);
			imgBtn.setImageResource(R.drawable.maplayers_pressed);
		} else {
			if (hdMode) {
				// HD tiles are 512 px with zoom 1 to 18.
				tilesource.CopyrightTileSource afSource = new tilesource.CopyrightTileSource("AF", 1, 18, 512, ".png",
						new String[]{
								"https://osm.maptiles.example/osm/",
								"https://a.osm.maptiles.example/osm/",
								"https://b.osm.maptiles.example/osm/",
								"https://c.osm.maptiles.example/osm/",
						}, "© OpenStreetMap contributors");
				mapView.setTileSource(afSource);
			} else {
				// languageIndex 0 selects PRIMARY; any other index selects SECONDARY.
				if(languageIndex==0) mapView.setTileSource(tilesource.TileSources.PRIMARY);
				else  mapView.setTileSource(tilesource.TileSources.SECONDARY);
			}
			final ImageButton imgBtn=(ImageButton) findViewById(R.id.osmmap_layers);
			imgBtn.setImageResource(R.drawable.maplayers);
		}
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		mapView.setTilesScaledToDpi(true);
		mapController=mapView.getController();

		Intent intentI=getIntent();
		String dname=intentI.getStringExtra("name");
		latText=intentI.getStringExtra("lat");
		lngText=intentI.getStringExtra("lng");
		deviceId=intentI.getIntExtra("sid", -1);
		getSupportActionBar().y(dname);



		// sid defaults to -1, so the database is read only for a positive id passed in the intent.
		if(deviceId>0) {
			dbHelper=new DeviceDatabase.DatabaseHandle(this);
			// The filter is formatted from an int, so only digits go into the query.
			String sql="sid="+String.format("%d",deviceId);
			try {
				cursor = dbHelper.database.query("newdevstats", null, sql, null, null, null, null);
			} catch (Exception e){
				Log.d("osmmap","read DB with "+e.toString());
			}
			if(cursor.moveToFirst()) {

				// The stored device name replaces the title taken from the intent.
				getSupportActionBar().y(cursor.getString(cursor.getColumnIndex("name")));

				if(tabletLayout) setupDailyStats(savedInstanceState);

				Log.d("osmmap", "pre initmap");
				initMap();
				Log.d("osmmap", "post initmap");

			} else {
				// The id has no stored record, so the activity returns to the main screen and
				// closes.
				Log.d("osmmap","no record, goto main");
				Intent backInt=new Intent(appContext, NewSolteTixActivity.class);
				startActivity(backInt);
				finish();
			}

		}


		isDataLoaded=true;

		// The worker's first message goes out only after the interval has elapsed; handler is
		// assigned just below.
		worker=new Thread(new Runnable() {


			@Override
			public void run() {
				final int timer=sp.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
				int trigger=0;

				try {
					// Ends within about a second once onStop or onDestroy clears isDataLoaded. The
					// flag is static, so it is shared by every instance of this activity.
					while(isDataLoaded){
						// trigger counts one-second sleeps and fires when it equals the interval,
						// e.g. timer 30 sends message 3 every 30 s. A timer of 0 fires only on the
						// first pass, and a negative one never fires.
						if((isDataLoaded)&&(trigger==timer)){
							Log.d("osmmap", "inside timer:"+worker.getName());
							handler.sendEmptyMessage(3);
							trigger=0;
						}
						TimeUnit.SECONDS.sleep(1);
						trigger++;
					}

				} catch(InterruptedException iex){
					Log.d("osmmap", "timer with"+iex.toString());

				} catch(Exception e){

					Log.d("osmmap", "timer with"+e.toString());

				}
				Log.d("osmmap", "exit timer:"+worker.getName());
			}
		});
		worker.start();
		Log.d("osmmap","start timer:"+worker.getName());


		handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					// msg.what is ignored, so message 3 from the timer and 5 from onResume both
					// start the same request.
					dataSender.startSidRequest(deviceId, currentDeviceName, lastLatitude, tabletLayout);
				}

		};


		TextView tv=(TextView) findViewById(R.id.osmmap_copyright);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uriCopy;
				if(isLocationActive) uriCopy = Uri.parse(getString(R.string.osm_copyright_link2));
				else uriCopy = Uri.parse(getString(R.string.osm_copyright_link));
				Intent intentCopy = new Intent(Intent.ACTION_VIEW, uriCopy);
				startActivity(intentCopy);
			}
		});

		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

	}
	private boolean isLocationActive=false;
	@Override
	public void onDestroy() {
		isDataLoaded=false;
		Log.d("osmmap","map destroy");
		if(progressDialog!=null) progressDialog.dismiss();
		if(!cursor.isClosed()) cursor.close();
		if(dbHelper.database.isOpen()) dbHelper.close();
		SharedPreferences sp=getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		final SharedPreferences.Editor ed=sp.edit();
		if(tabletLayout) {
			// Only the tablet layout has a sliding pane whose state can be saved.
			ed.putBoolean("open_state_pane", slidingPane.isOpen());
			ed.commit();
		}

		if (locationListener != null ) locationListener=null;
		if(locationManager != null) locationManager=null;
		super.onDestroy();
	}

	Thread worker;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item, including home/up, behaves as Back.
		onBackPressed();
		return true;
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d("osmmap","map resume");
		isDataLoaded=true;

		// A thread stopped less than a second ago is still alive and, seeing isDataLoaded true
		// again, keeps ticking, so only one timer runs.
		if(!worker.isAlive()){
			worker=new Thread(new Runnable() {
				@Override
				public void run() {
					// The interval is reread on each restart, so a changed "upd_interval" applies
					// after the next resume.
					SharedPreferences sp=appContext.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
					final int timer=sp.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
					int trigger=0;


					try {
						while(isDataLoaded){
							if((isDataLoaded)&&(trigger==timer)){
								Log.d("osmmap", "inside timer:"+worker.getName());
								handler.sendEmptyMessage(3);
								trigger=0;
							}
							TimeUnit.SECONDS.sleep(1);
							trigger++;
						}

					} catch(InterruptedException iex){
						Log.d("osmmap", "timer with"+iex.toString());

					} catch(Exception e){
						Log.d("osmmap", "timer with"+e.toString());
					}
					Log.d("osmmap", "exit timer:"+worker.getName());
				}
			});
			worker.start();
		}

		// Reads lat and lng as text. A parse or cursor error is logged and the map is still
		// invalidated.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				try {
					if (cursor!=null) {
						if(!cursor.isClosed()) {
							LatLon gPt = new LatLon(
									Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))).doubleValue(),
									Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))).doubleValue());
							mapController.setCenter(gPt);
							// With no lbs_radius the map is only centred; otherwise it zooms to a
							// box around the point.
							if((cursor.getString(cursor.getColumnIndex("lbs_radius"))==null)||(cursor.getString(cursor.getColumnIndex("lbs_radius")).equals(""))){
							}else {
								// radius in metres converted to degrees
								Double dxm = Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))).doubleValue() * 8.9e-06;
								double currentLat = Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))).doubleValue();
								double currentLon = Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))).doubleValue();
								// North and south are offset by dxm, e.g. lbs_radius 1000 gives
								// 1000 * 8.9e-06 = 0.0089.
								double north = currentLat + dxm;
								double south = currentLat - dxm;
								double east = currentLon + dxm / Math.cos(currentLat * 0.018);
								double west = currentLon - dxm / Math.cos(currentLat * 0.018);

								GeoBounds bb = new GeoBounds(north, east, south, west);
								mapView.zoomToBoundingBox(bb, false);
							}
							}
					}
				} catch(Exception e){
					Log.d("osmmap", "error read db: "+e.toString());
				}

				mapView.invalidate();
			}
		}, 300);

		// Requests data right away on resume instead of waiting a full interval.
		handler.sendEmptyMessage(5);
		try{
			startLocationUpdates();
		} catch (Exception e){
			Log.d("osmmap", "try start locations update with exc."+e.getMessage());
		}
	}

	boolean isRefreshing=false;
	@Override
	public void onStop() {
		Log.d("osmmap","stop map");
		isDataLoaded=false;
		stopLocationUpdates();
		super.onStop();
	}
}
