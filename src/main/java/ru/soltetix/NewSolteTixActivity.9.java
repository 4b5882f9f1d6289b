package ru.soltetix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import com.yandex.mapkit.places.panorama.PanoramaService;
import data.DeviceDatabase;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.osmdroid.views.MapView;
import ru.soltetix.gps_iot.R;
import ui.DeviceListAdapter;

public class NewSolteTixActivity extends AppCompatActivity implements
		 DataUpdater.ResultListener, PanoramaService.SearchListener{

	public static int defaultMode = 1;
	public static int altMode = 4;
	public static Context appContext;
	private ListView listView;
	DeviceListAdapter deviceListAdapter;
	Handler mapHandler;
	List items;
	private GestureDetectorCompat gestureDetector;
	Handler uiHandler;
	PopupWindow popupWindow;
	DeviceDatabase deviceDatabase;
	DataUpdater dataUpdater;
	Double savedValue;
	private boolean clusterByZoom;
	MapView osmMapView;
	public String headerText = "";
	public String infoText = "";
	public int currentMode = 0;
	public boolean isActive = false;
	Cursor cursor;
	boolean needsUpdate;
	int savedX;
	int savedY;
	public boolean isLoaded;

	class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {

			Log.d("devlistact", "fling event x:" + String.format("%f", velocityX)
					+ " y:" + String.format("%f", velocityY));
			// Only mostly vertical downward flings faster than 5000 px/s send message 7.
			if (Math.abs(velocityX) < Math.abs(velocityY)) {
				if (velocityY > 5000) {
					uiHandler.sendEmptyMessage(7);
				}
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	public class LoadGroupsTask extends
			AsyncTask<Void, Void, String> {

		// grid cell size in degrees, computed from the visible map span
		double keywidth2d;
		int gridx = 0, gridy = 0;

		// cell key (or device id) -> cursor positions of the objects in it
		java.util.Map<Long, java.util.Vector<Integer>> objmap = new HashMap<>();
		boolean haveDevices = false;

		protected String doInBackground(Void... params) {			
			Log.d("devlistact", "osmRedotask do begin");

			try {
				if ((cursor != null) && (cursor.moveToFirst())) {
					haveDevices = true;
					while (!cursor.isAfterLast()) {
						String lats  = cursor.getString(0);
						String longs = cursor.getString(1);
						// Rows whose coordinates are missing, "0" or contain no digit are never
						// drawn.
						if ((lats != null) && (!lats.equals("0")) && lats.matches(".*\\d+.*")
								&& (longs != null) && (!longs.equals("0")) && longs.matches(".*\\d+.*")) {
							int x2 = (int)(Double.valueOf(longs)/keywidth2d);
							int y2 = (int)(Double.valueOf(lats)/keywidth2d);
							// Only rows within 7 cells of the center cell in each direction are
							// kept, a 15x15 block. This is wider than the roughly 5 visible cells,
							// so markers just off screen are placed too.
							if ((x2 >= gridx - 5-2) &&(x2 <= gridx + 5+2) && (y2 >= gridy - 5-2) && (y2 <= gridy + 5+2)) {
								long objkey;
								// below max zoom objects of one grid cell share a key and form a cluster
								if ((osmMapView.getZoomLevel() != osmMapView.getMaxZoomLevel()) &&
										(clusterByZoom == true)) {
									// The shift is done in int before widening to long. Cell (18,
									// 27) gives 18*65536 + 27 = 1179675.
									objkey = (long)(x2 << 16) + y2;
								} else {
									objkey = cursor.getLong(2);
								}
								Vector<Integer> vector = objmap.get(objkey);
								if (vector == null) 
									vector = new Vector<>();								
								// Only cursor positions are stored. onPostExecute moves the same
								// cursor back to them, so it has to stay open and unchanged until
								// then.
								vector.add(cursor.getPosition());
								objmap.put(objkey, vector);
							}
						}
						cursor.moveToNext();		
					}
				}
			} catch (Exception e) {
				String msg = e.toString();
				Log.d("devlistact", "yaredotask exception:" + msg);
				return "";
			}
			Log.d("devlistact", "osmRedotask do end");
			return "ok";
		}

		
		protected void onPostExecute(final String result) {
			Log.d("devlistact", "osmRedoTask post begin");

			// Nothing is drawn if the activity is finishing when the task completes.
			if (isFinishing()) {
				return;
			}
			// Old markers are removed first, so each run replaces the map contents rather than
			// adding to them.
			clearOverlays();
			int markersCount = 0;
			int clustersCount = 0;
			for (java.util.Map.Entry<Long, java.util.Vector<Integer>> objectList : objmap
					.entrySet()) {
				// A bad row, such as a null column or an unparsable number, skips only its own
				// marker or cluster.
				try {
					java.util.Vector<Integer> v = objectList.getValue();
					if (v != null) {
		
						if (v.size() == 1) {
							cursor.moveToPosition(v.get(0));
							
							markers.DeviceMarker mapmarker = new markers.DeviceMarker(
									osmMapView, 
										Double.valueOf(cursor.getString(4)));
							
							double latMarker = Double.valueOf(cursor.getString(0));
							double lonMarker = Double.valueOf(cursor.getString(1));

							geo.GeoLocation pnt = new geo.GeoLocation(latMarker,
									lonMarker);
							mapmarker.setPosition(pnt);
							long deviceId = cursor.getLong(2);
							mapmarker.setInfoWindow(new DeviceBubble(osmMapView, deviceId));
							mapmarker.setOnClickListener(new overlay.MapMarker.OnClickListener() {

								@Override
								public boolean onClick(overlay.MapMarker device, MapView mapView) {
									Log.d("devlistact", "on marker click " + device.getTitle());
									// Closing all bubbles first keeps at most one open. Tapping a
									// marker whose bubble is already shown closes it.
									if (!device.isInfoWindowShown()) {
										infowindow.MapBubble.closeAll(mapView);
										device.showInfoWindow();
									} else {
										infowindow.MapBubble.closeAll(mapView);
									}
									return true;
								}
							});
					              
							mapmarker.setTitle(cursor.getString(7));
							if (cursor.getString(8).equals("1")) {
								mapmarker.setImage(appContext.getResources().
										getDrawable(R.drawable.green32));
							} else if (cursor.getString(8).equals("0")) {
								if (cursor.getString(9).equals("1"))
									mapmarker.setImage(appContext.getResources().
											getDrawable(R.drawable.red32));
								else
									mapmarker.setImage(appContext.getResources().
										getDrawable(R.drawable.yellow32));
							}

							mapmarker.setSnippet(cursor.getString(10));
							((DeviceBubble) mapmarker.getInfoWindow()).setCoordinates(
									getString(R.string.nm_gpsfrom) + " "
											+ cursor.getString(11));
							((DeviceBubble) mapmarker.getInfoWindow()).setTimestamp(cursor
									.getString(12));
							((DeviceBubble) mapmarker.getInfoWindow()).setVoltage(cursor
									.getString(13));
							// Column 4 is the position error in meters, and only a positive value
							// is shown.
							if (Double.valueOf(cursor.getString(4)) > 0) {
								((DeviceBubble) mapmarker.getInfoWindow())
										.setLbsInfo(
												getString(R.string.koord_error)
														+ " "
														+ cursor.getString(4)
														+ getString(R.string.metr),
												true);
							} else
								((DeviceBubble) mapmarker.getInfoWindow())
										.setLbsInfo("",false);
							if (cursor.getInt(16) > 0)
								((DeviceBubble) mapmarker.getInfoWindow())
										.setGroupName(getString(R.string.allmap_balloon_group_hint));
							
							mapmarker.setIcon(appContext
									.getResources()
									.getDrawable(
											getDeviceIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
													cursor.getInt(cursor.getColumnIndex("icon_type")))));							
							mapmarker.setAnchor(0.5f, 0.5f);
							
							Bitmap bitmap1 = ((BitmapDrawable) appContext
									.getResources()
									.getDrawable(
											getDeviceIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
													cursor.getInt(cursor.getColumnIndex("icon_type"))))).getBitmap();
							markersCount += 1;
							
							Bitmap bitmap;
							// Type 2 icons are rotated themselves and get no separate direction
							// arrow.
							if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
								bitmap = BitmapFactory.decodeResource(getResources(),
										getDeviceIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
												cursor.getInt(cursor.getColumnIndex("icon_type"))));
							} else {
								Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(),
										getDirectionIcon(cursor.getInt(cursor.getColumnIndex("icon_color"))));
								// extra canvas height so the direction icon sits above the device icon
								double fwidth = 1;
								switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
									case 0:
										fwidth = 0.75;
										break;
									case 9:
									case 24:
										fwidth = 1.06;
										break;
									case 12:
									case 13:
										fwidth = 1.09;
										break;
									case 21:
										fwidth = 1.156;
										break;
									case 22:
										fwidth = 1.313;
										break;
									case 23:
										fwidth = 1.187;
										break;
									case 25:
										fwidth = 0.843;
										break;
								}
                                int bitmapHeight = bitmap2.getHeight();
								// The height (h + floor(fwidth*h))*2 leaves the arrow at the top,
								// with the canvas center floor(fwidth*h) below its lower edge.
								// Rotating about the center therefore swings the arrow around the
								// device icon at that gap. For example, h = 32 and fwidth 0.75
								// give a canvas 112 px tall with its center at y = 56, and the
								// arrow covers 0..32.
								Bitmap bitmap1_ = Bitmap.createBitmap(bitmap2.getWidth(),
										(bitmapHeight + (int)Math.floor(fwidth*bitmapHeight))*2,
										Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmap1_);
								canvas.drawBitmap(bitmap2, 0, 0, null);
								bitmap = bitmap1_;
							}
							// Rotating by an angle that is not a multiple of 90 grows the bitmap
							// bounds, so the result is larger than the source.
							Matrix matrix = new Matrix();
							matrix.postRotate(cursor.getInt(5));
							Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, 
									bitmap.getWidth(), bitmap.getHeight(),
									matrix, true);
							BitmapDrawable dimage = new BitmapDrawable(
									getResources(), rotatedBitmap);
							if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
								mapmarker.setIcon(dimage);
							} else if (cursor.getInt(6) >= 2) {
								// The canvas takes the larger width and height of the two images
								// and centers both. The device icon is drawn last, on top of the
								// rotated arrow. When column 6 is below 2, the unrotated icon set
								// earlier stays.
								Bitmap bitmap3 = Bitmap.createBitmap(
										Math.max(
												bitmap1.getWidth(),
												rotatedBitmap.getWidth()),
										Math.max(
												bitmap1.getHeight(),
												rotatedBitmap
														.getHeight()),
										bitmap1.getConfig());
								Canvas canvas = new Canvas(bitmap3);
								canvas.drawBitmap(
										rotatedBitmap,
										(bitmap3.getWidth() - rotatedBitmap
												.getWidth()) / 2,
										(bitmap3.getHeight() - rotatedBitmap
												.getHeight()) / 2, null);
								canvas.drawBitmap(
										bitmap1,
										(bitmap3.getWidth() - bitmap1
												.getWidth()) / 2,
										(bitmap3.getHeight() - bitmap1
												.getHeight()) / 2, null);
								BitmapDrawable bd = new BitmapDrawable(
										getResources(), bitmap3);
								mapmarker.setIcon(bd);
							}
							osmMapView.getOverlays().add(mapmarker); // insert
						} else if (v.size() > 1) { // cluster objects here
							double latMin = Double.MAX_VALUE;
							double latMax = -Double.MAX_VALUE;
							double lonMin = Double.MAX_VALUE;
							double lonMax = -Double.MAX_VALUE;
							for (int i : v) {
								if (i >= 0) {
									cursor.moveToPosition(i);
									// Column 0 is the latitude here too, as in the single-marker
									// branch. So the lon* variables hold latitudes and the lat*
									// ones longitudes, and the center below passes latitude first,
									// like the single marker.
									lonMax = Math.max(Double.valueOf(cursor.getString(0)), lonMax);
									lonMin = Math.min(Double.valueOf(cursor.getString(0)), lonMin);
									latMax = Math.max(Double.valueOf(cursor.getString(1)), latMax);
									latMin = Math.min(Double.valueOf(cursor.getString(1)), latMin);
								}
							}
							geo.GeoBounds bb = new geo.GeoBounds(lonMax, latMax, lonMin, latMin);
							overlay.MapMarker mapmarker = new markers.ClusterMarker(appContext, osmMapView, bb, v.size());
							mapmarker.setIcon(getResources().getDrawable(R.drawable.osm_cluster_icon));
							mapmarker.setAnchor(0.5f, 0.5f);
							mapmarker.setPosition(new geo.GeoLocation((lonMax + lonMin) / 2, (latMax + latMin) / 2));
							mapmarker.setOnClickListener(new overlay.MapMarker.OnClickListener() {
								@Override
								public boolean onClick(overlay.MapMarker device, MapView mapView) {
									mapView.zoomToBoundingBox(((markers.ClusterMarker) device).bounds, false);
									mapHandler.sendEmptyMessage(11);
									return false;
								}
							});
							osmMapView.getOverlays().add(mapmarker);
							clustersCount += 1;
						}
					}
				} catch (Exception e) {
					String msg = e.toString();
					Log.d("devlistact", "osmRedoTask exception: " + msg);
				}
			}
			
			Log.d("devlistact", "markers: " + String.valueOf(markersCount) + ", clusters: " + String.valueOf(clustersCount));
			osmMapView.invalidate();
		}

		
		protected void onPreExecute() {
			Log.d("devlistact", "osmRedoTask pre");
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
			double spanLng = osmMapView.getProjection().getBoundingBox().getLongitudeSpan();
            // About five cells span the visible width, so a 10 degree span gives 2 degree cells.
            // Latitude is cut with the same cell size in degrees.
            keywidth2d = spanLng / 5.0;

			geo.GeoLocation geoCenter = (geo.GeoLocation) osmMapView.getProjection().fromPixels(metrics.widthPixels / 2, metrics.heightPixels / 2);
			
			// The int cast truncates toward zero, so cell 0 takes coordinates on both sides of
			// zero.
			gridx = (int) (geoCenter.getLongitude() / keywidth2d);
			gridy = (int) (geoCenter.getLatitude() / keywidth2d);
			Log.d("devlistact", "osmRedotask pre end");
		}
	}
}
