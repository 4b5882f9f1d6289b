package ru.soltetix;

import tilesource.OnlineTileSource;
import tilesource.ServerTileSource;
import tilesource.TileSources;

import tileutil.TileIndex;
import geo.GeoHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import tracker.DeviceDatabase;
import app.ui.DeviceListAdapter;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;
import ru.soltetix.gps_iot.R;

public class NewSolteTixActivity extends AppCompatActivity implements
        DataUpdater.ResultListener, PanoramaService.SearchListener

{
	public static int listMode = 1;
	public static int mapMode = 3;
	public static int refreshMode = 4;
	public static Context appContext;
	public static int curParentId;
	public static String curGroupName = "";
	public static String prevGroupName = "";

	DeviceDatabase dbHelper;
	Cursor cursor;
	DeviceLoadTask devicesTask;
	LoadGroupsTask groupsTask;
	DeviceListAdapter deviceAdapter2;

	DataUpdater dataUpdater;

	org.osmdroid.views.MapView osmMapView;
	GeoHelper locationSource;
	PlacemarkMapObject devicePlacemark;
	PopupWindow popupWindow;

	public String apiKey = "", password = "";
	public String mapProvider = "";
	public boolean mapHdMode = false;
	public String serverUrl = "";
	public boolean updateRequested = false;

	MapView mapView;
	MapObjectCollection mapObjects;
	private CameraListener cameraListener;

	MapObjectCollection mapObjects2;
	MapObjectCollection clusterCollection;
	private ClusterTapListener clusterTapListener;

	public boolean clustered;
	private boolean isFiltered;
	private boolean clusterByZoom;
	private boolean isRefreshing;
	private int clusterLevel = 1;

	String[] menuItems;
	String[] menuTitles;

	public static boolean firstLaunch = true;

	Handler yandexHandler;
	Handler mapHandler;

	public static int structLevel = 0;

	boolean isCancelled;
	boolean setupReady;
	private int listPosition;
	boolean isFirstLoad;
	boolean isPaused;
	String cachedUser;
	boolean isSearching;
	Thread clockThread;
	int selectedIndex;
	int pendingCount;
	int errorCount;
	Vector markerList;

	public void removeGroup(String id) {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String stringUrl = serverUrl + "monitoring/group_remove?" +
					"api_key=" + apiKey;
			try {
				stringUrl += "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&id=" + id;
			} catch (UnsupportedEncodingException e) {
				Log.d("devlistact", e.toString());
			}
			SyncDevicesTask task = new SyncDevicesTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{stringUrl});
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
		// The local row is removed whether or not the server request was sent. An offline removal
		// therefore shows the toast but still drops the group from the list.
		DeviceDatabase dbHelper = new DeviceDatabase(appContext);
		// Long.valueOf throws NumberFormatException if id is not numeric.
		dbHelper.removeStatsBySid(Long.valueOf(id));
		dbHelper.close();
		deviceAdapter2.getCursor().requery();
	}



	public void deleteDevice(long id) {
		removeDevice(String.valueOf(id));
		DeviceDatabase dbHelper = new DeviceDatabase(appContext);
		dbHelper.removeDevice(id);
		dbHelper.close();
		deviceAdapter2.getCursor().requery();
	}

	public void requestDataUpdate() {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			dataUpdater.startOnceRequest();
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
	}

	public void loadDeviceTypes(boolean ok) {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String stringUrl = serverUrl + "monitoring/device_type?";
			try {
				stringUrl += "api_key=" + apiKey + "&pwd=" + URLEncoder.encode(password, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.d("devlistact", e.toString());
			}
			onStatusText("dev start getdevtypestask");
			LoadDeviceTypesTask task = new LoadDeviceTypesTask(ok);
			// Unlike the other requests, this one uses execute(), so it runs on the serial
			// executor behind other serial tasks.
			task.execute(new String[]{stringUrl});
		} else {
			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * getIdentifier returns 0 when no drawable has this name. Color 3 looks up
	 * "marker_triangle_3".
	 */
	public int triangleMarkerResId(int color) {
		String markerId = "marker_triangle_" + String.valueOf(color);
		return getResources().getIdentifier(markerId, "drawable", getPackageName());
	}

	/**
	 * Builds names like "marker_2_5" for type 2 and color 5. It returns 0 if no such drawable
	 * exists.
	 */
	public int markerResId(int icon_type, int icon_color) {
		String markerId = "marker_"+String.valueOf(icon_type)+"_"+String.valueOf(icon_color);
		return getResources().getIdentifier(markerId, "drawable", getPackageName());
	}

	/**
	 * Returns extra " OR parent_id=<sid>" terms for each direct child group (group_type=1) of
	 * parentId, or "" when it has none. Subgroups of those subgroups are not included. For parent
	 * 5 with child groups 7 and 9 this gives " OR parent_id=7 OR parent_id=9", which callers
	 * append after "5".
	 */
	public String buildParentIdFilter(int parentId) {
		// Строим запрос, включая в него только выбранную группу и подгруппы по ней
		DeviceDatabase dbHelper2 = new DeviceDatabase(appContext);
		Cursor gcursor2 = dbHelper2.database.query("newdevstats",
				new String[]{"sid", "group_type"}, "parent_id=" + String.valueOf(parentId) + " AND group_type=1",
				null, null, null, null);
		String subqueryParId = "";
		if (gcursor2.moveToFirst()) {
			while (!gcursor2.isAfterLast()) {
				subqueryParId += " OR parent_id=" + String.valueOf(gcursor2.getInt(gcursor2.getColumnIndex("sid")));
				gcursor2.moveToNext();
			}
		}
		gcursor2.close();
		dbHelper2.close();
		return subqueryParId;
	}

	public void openDeviceDetails(long id) {
		// The cleared first-launch flag is saved under "ftload_fl" before navigating, so it stays
		// false across restarts.
		if (firstLaunch) {
			firstLaunch = false;
			SharedPreferences settings = appContext.getSharedPreferences(
					getString(R.string.preference_file_key),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("ftload_fl", NewSolteTixActivity.firstLaunch);
			editor.commit();
		}
		Intent intent = null;
		if (mapProvider.equals("yandex")) {
			intent = new Intent(appContext, NewYMactivity.class);
		} else if (mapProvider.equals("osm")) {
			intent = new Intent(appContext, OSMMapActivity.class);
		}
		String[] columns = new String[]{"_on", "sid", "name", "lat", "lng"};

		String selection = "_id=" + String.format(Locale.US, "%d", id);

		Cursor cursor = dbHelper.database.query("newdevstats", columns, selection, null, null, null, null);
		if (cursor.moveToFirst()) {

			// Rows whose "_on" equals the no-data string open nothing. The cursor is just closed.
			if (!cursor.getString(cursor.getColumnIndex("_on")).equals(getString(R.string.nodata))) {
				intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
				intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
				intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
				intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));

				// A coordinate that is exactly "0" or contains no digit is treated as unusable,
				// and the states screen opens instead of the map. "55.75" passes, but "0" and ""
				// fail.
				if (cursor.getString(cursor.getColumnIndex("lat")).equals("0") ||
						!cursor.getString(cursor.getColumnIndex("lat")).matches(".*\\d+.*") ||
						cursor.getString(cursor.getColumnIndex("lng")).equals("0") ||
						!cursor.getString(cursor.getColumnIndex("lng")).matches(".*\\d+.*")) {

					Toast.makeText(appContext, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
					Intent intent2 = new Intent(appContext, NewDeviceStatesActivity.class);
					intent2.putExtra("id", String.valueOf(id));
					startActivity(intent2);
					finish();
				} else {
					startActivity(intent);
					finish();
				}
			}
		}
		cursor.close();
	}

	public void openAllMap() {

		Log.d("devlistact", "main gotoAllMap start");
		// The list cursor and database are closed before leaving, so nothing after this point may
		// use dbHelper or the adapter cursor.
		if (null != deviceAdapter2) deviceAdapter2.getCursor().close();
		if (null != dbHelper) dbHelper.close();

		Intent intent = new Intent(appContext, NewYMactivityAll.class);

		String subqueryParId = String.valueOf(curParentId); // Строим запрос, включая в него только выбранную группу и подгруппы по ней
		DeviceDatabase dbHelper2 = new DeviceDatabase(appContext);
		// At the root (parent 0), every group row's sid is added as an allowed parent, so the map
		// shows devices from all groups and not just ungrouped ones.
		if (curParentId == 0) {
			String[] mGroupedColumns = new String[]{"sid", "parent_id", "group_type"};
			Cursor gcursor = dbHelper2.database.query("newdevstats",
					mGroupedColumns, "group_type=1",
					null,
					null,
					null,
					null);
			try {
				if (gcursor.moveToFirst()) {
					while (!gcursor.isAfterLast()) {
						subqueryParId += " OR parent_id=" + String.valueOf(gcursor.getLong(gcursor.getColumnIndex("sid")));
						gcursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.d("devlistact", "try to get parent ids before gotomapall w/ex: " + e.toString());
			}
			gcursor.close();
		} else {
			subqueryParId += buildParentIdFilter(curParentId);
		}
		dbHelper2.close();

		// The extra ends with ")" but has no "(", so the receiving screen must supply the opening
		// parenthesis. For example, "0 OR parent_id=12)".
		intent.putExtra("parent_id", subqueryParId + ")");
		if (structLevel > 0) {
			intent.putExtra("name", curGroupName);
		} else {
			intent.putExtra("name", "");
		}
		Log.d("devlistact", "main gotoallmap ends");

		isRefreshing = true;
		startActivity(intent);
		finish();
	}

	public void openDeviceStates(long id) {
		Intent intent = new Intent(appContext, NewDeviceStatesActivity.class);
		intent.putExtra("id",String.valueOf(id));
		startActivity(intent);
		finish();
	}


	public boolean isTablet(Context context) {
	    return context.getResources().getBoolean(R.bool.isTablet);
	}

	public void createMap() {

		onStatusText("start mapcreate");

		Log.d("devlistact","map create start");
		if (mapProvider.equals("yandex")) {
			mapView = (MapView) findViewById(R.id.map);
			mapObjects = mapView.getMapWindow().getMap().getMapObjects();
			clusterCollection = mapObjects.addCollection();
			mapObjects2 = mapObjects.addCollection();

			findViewById(R.id.ya_map_myloc_btn)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				if (null != devicePlacemark) {

					// Centres the map on the device and zooms in one level past the current zoom.
					mapView.getMapWindow().getMap().move(
							new CameraPosition(devicePlacemark.getGeometry(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1, 0, 0)
					);
				} else {
					Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
				}
				}
			});
			findViewById(R.id.ya_map_zoomin)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				// The zoom is stepped only while the result stays within the camera bounds. The
				// same applies to zooming out below.
				if(mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1 <= mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom()) {
					mapView.getMapWindow().getMap().move(
							new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1, 0, 0)
					);
				}
				}
			});
			findViewById(R.id.ya_map_zoomout)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				if (mapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1 >= mapView.getMapWindow().getMap().getCameraBounds().getMinZoom()) {
					mapView.getMapWindow().getMap().move(
							new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1, 0, 0)
					);
				}
				}
			});

			cameraListener = new CameraListener() {
				@Override
				public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished) {
					if (finished) {
						DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
						int displayWidth = dm.widthPixels;
						int displayHeight = dm.heightPixels;
						int lx = 100;
						Point wpoint0 = mapView.getMapWindow().screenToWorld(new ScreenPoint(lx, displayHeight / 2));
						Point wpoint2 = mapView.getMapWindow().screenToWorld(new ScreenPoint(lx + displayWidth / 5, displayHeight / 2));
						// clStep is the longitude span of one fifth of the screen width, times
						// clusterLevel. For a 1080 px wide screen, it covers the longitude between
						// x=100 and x=316.
						double clStep = clusterLevel * (wpoint2.getLongitude() - wpoint0.getLongitude());
						Point nowPoint = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
						// X and Y are grid-cell indices of the camera target. pendingCount and
						// errorCount hold the last cell that triggered a reload. A reload fires
						// only when X or Y differs from it by 5 or more.
						int X = (int) (nowPoint.getLongitude() / clStep);
						int Y = (int) (nowPoint.getLatitude() / clStep);
						// reload markers only once the camera has left the current grid cell
						if (!(X > pendingCount - 5 && X < pendingCount + 5 && Y > errorCount - 5 && Y < errorCount + 5)) {
							pendingCount = X;
							errorCount = Y;
							yandexHandler.sendEmptyMessage(4);
						}

						// kef is metres per pixel. The visible longitude span times 111120 (metres
						// in one degree at the equator) is divided by the view height. For
						// example, 0.1° over 1000 px gives about 11.1 m/px.
						double kef = (mapView.getMapWindow().getMap().getVisibleRegion().getTopRight().getLongitude() -
								mapView.getMapWindow().getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120.0 / mapView.getHeight();

		                        double scaleFactor =
		                                mapView.getMapWindow().getScaleFactor();
		                        // The ruler shows the length of 60 density-scaled pixels. With
		                        // scaleFactor 2 and 11.1 m/px, that is about 1333 m.
		                        double scaleWidth =
		                        		scaleFactor * 60.0 * kef;
		                        ((TextView) findViewById(R.id.ya_ruler)).
		                                setText(String.valueOf((int) scaleWidth) + getString(R.string.metr));
						Log.d("devlistact", "yamap scroll event");
					}
				}
			};
			mapView.getMapWindow().getMap().addCameraListener(cameraListener);

			// An unstarted task is created so the handler's status check has an instance. An
			// AsyncTask runs only once, so the handler replaces it with a new one for each load.
			devicesTask = new DeviceLoadTask();
		} else if (mapProvider.equals("osm")) {

			osmMapView = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);

			SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key),
					Context.MODE_PRIVATE);

			if (isFiltered) {
				TextView copytxt_lbl = (TextView) findViewById(R.id.osmmap_copyright);
				copytxt_lbl.setText(getString(R.string.osm_copyright_lbl2));
				String[] arCDN = {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
				osmMapView.setTileSource(new OnlineTileSource("ARCGisOnline", 0, 18, 256, "", arCDN) {
					@Override
					public String getTileUrl(final long pMapTileIndex) {
						// ArcGIS tile order: zoom/y/x
						return getBaseUrl() + TileIndex.getZoom(pMapTileIndex) + "/"
								+ TileIndex.getY(pMapTileIndex) + "/"
								+ TileIndex.getX(pMapTileIndex) + ".png";
					}
				});
				((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
			} else {
				if (mapHdMode) {
					// HD mode uses 512 px tiles from several mirror hosts starting at zoom 1.
					// Otherwise the tiles come from the language-specific source below.
					ServerTileSource AFtilesource = new ServerTileSource("AF", 1, 18, 512, ".png",
							new String[]{"https://osm.soltetix.ru/osm/", "https://a.osm.soltetix.ru/osm/", "https://b.osm.soltetix.ru/osm/", "https://c.osm.soltetix.ru/osm/"}, "© OpenStreetMap contributors");
					osmMapView.setTileSource(AFtilesource);
				} else {
					//Берём из prefs, если нет, то в зависимости от локали
					String defLang;
					// Without a saved "language" preference, a Russian locale defaults to 0
					// (Russian tiles) and any other locale defaults to 1 (international tiles).
					if (!getResources().getConfiguration().locale.getLanguage().equals("ru")) {
						defLang = "1";
					} else {
						defLang = "0";
					}
					int savedLang = settings.getInt("language", Integer.valueOf(defLang));

					if (savedLang == 0) {
						osmMapView.setTileSource(TileSources.RUSSIAN);
					} else {
						osmMapView.setTileSource(TileSources.INTERNATIONAL);
					}
				}
				((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
			}
			osmMapView.setBuiltInZoomControls(false);

			osmMapView.setMultiTouchControls(true);

			osmMapView.setTilesScaledToDpi(true);

			locationSource = osmMapView.getController();

			// The same pattern applies here: an unstarted instance exists so mapHandler can check
			// its status before creating a fresh task.
			groupsTask = new LoadGroupsTask();
		}

		String subqueryParId = String.valueOf(curParentId);
		subqueryParId += buildParentIdFilter(curParentId);

		Log.d("devlistact", subqueryParId + ")");
		try {
			if (mapProvider.equals("yandex")) {
				cursor = dbHelper.database.query("newdevstats",
						new String[]{"lat",
								"lng",
								"_id",
								"sid",
								"lbs_radius",
								"azimuth",
								"v_state",
								"name",
								"icon_type",
								"icon_color",
								"group_type"
						},
						"(group_type=0 OR group_type=2) AND (parent_id=" + subqueryParId + ")",
						null,
						null,
						null,
						null
				);

			} else {
				cursor = dbHelper.database.query("newdevstats",
						new String[]{
								"lat",
								"lng",
								"_id",
								"sid",
								"lbs_radius",
								"azimuth",
								"v_state",
								"name",
								"_on",
								"off_30days",
								"timeoff",
								"gps",
								"ts",
								"v",
								"icon_type",
								"icon_color",
								"group_type",
								"place"
						},
						"(group_type=0 OR group_type=2) AND (parent_id=" + subqueryParId + ")",
						null,
						null,
						null,
						null
				);
			}
		} catch (Exception e) {
			Log.d("devlistact","read DB with " + e.toString());
		}

		SharedPreferences settings = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// Clustering and map setup run only when at least one device or group row matches. An
		// empty selection just logs and leaves the map bare.
		if (cursor.moveToFirst()) {
			// Over 9000 rows, clusterLevel 4 makes each grid cell four times wider, so camera
			// moves trigger fewer reloads.
			if (cursor.getCount() > 9000) clusterLevel = 4;
			int cCnt = 50;
			// Clustering defaults to on when there are 50 or more rows. A saved
			// "map_cluster_toggle" value overrides this default.
			clusterByZoom = settings.getBoolean("map_cluster_toggle", (!(cursor.getCount() < cCnt)));
			refresh();

			Log.d("devlistact","pre initmap");
			onStatusText("pre initmap");
			setupMap();
			Log.d("devlistact","post initmap");
			onStatusText("post initmap");


		} else {
			Log.d("devlistact","no record, no markers to show");
		}

		// A message starts a new load only when the previous one is not running, so rapid camera
		// moves never run two loads at once.
		yandexHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (devicesTask.getStatus() != AsyncTask.Status.RUNNING) {
					devicesTask = new DeviceLoadTask();
					devicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		};
		mapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (groupsTask.getStatus() != AsyncTask.Status.RUNNING) {
					groupsTask = new LoadGroupsTask();
					groupsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}

		};

	}


}
