package ru.soltetix;

import tiles.ArcGisTileSource;
import tiles.HdTileSource;
import tiles.TileSourceFactory;

import geo.GeoPoint;
import geo.TileMath;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import devices.DeviceListAdapter;
import infowindow.InfoWindowHelper;
import mapcontrol.GeoHelper;
import mapevents.DelayedMapListener;
import mapevents.MapEventsReceiver;
import mapevents.MapListener;
import mapevents.ScrollEvent;
import mapevents.ZoomEvent;
import markers.ClusterIcon;
import markers.MapStyle;
import markers.PlacemarkData;
import overlay.GpsHelper;
import overlay.LocationOverlay;
import overlay.MapEventsOverlay;
import storage.DeviceDatabase;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.runtime.ui_view.ViewProvider;
import java.util.Vector;

public class NewSolteTixActivity extends AppCompatActivity implements 
                                    DataUpdater.ResultListener, PanoramaService.SearchListener {

	public static Context appContext;
    DeviceListAdapter deviceAdapter2;
    DeviceDatabase dbHelper;
    GeoHelper locationSource;
    LocationOverlay deviceAdapter;
    public static String cachedUser = "";
    public static int deleteMenuId = 1;
    public static int editMenuId = 3;
    public static int MAP_MODE_OSM_THREE = 4;
    public String apiKey = "";
    public String mapProvider = "";
    public boolean mapHdMode = false;
    public boolean isLoading = false;
    AlertDialog.Builder alertDialog = null;
    Handler handler;
    public boolean isPaused = false;    
    Handler mapHandler;
    public boolean clustered;

    MapView mapView;
    MapObjectCollection clusterCollection;
    private ClusterListener clusterListener;
    private ClusterTapListener clusterTapListener;
    private CameraListener cameraListener;
    private MapObjectTapListener deviceTapListener;
    private MapObjectTapListener balloonTapListener;
    long lastMarkerId;
    org.osmdroid.views.MapView osmMapView; //onscreen view of map
    MapObjectCollection mapObjects2; 
    boolean isRequesting;
    private boolean isFiltered; // для osm - отображения спутниковых карт
    Vector items;
    int pendingCount;
    int errorCount;
    boolean zoomCallbackRepeated;
    GpsHelper gpsHelper;
    private int filterIndex;
    Double minLng;
    private LocationManager locationManager;

    /// Настройка обработчиков карты: Яндекс или OSM.
    public void setupMap() { 
        
        isRequesting = false;
    // Only "yandex" and "osm" set up handlers; any other provider gets neither, but the location
    // manager is still fetched.
    if ( mapProvider.equals("yandex") ) {
         
        clusterTapListener = new ClusterTapListener() {
        	
            @Override
            public boolean onClusterTap(Cluster cluster) {
   				
            	// The bounds start at the opposite extremes, so the first placemark sets all four.
            	// -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive
            	// double, not the most negative.
            	double minlat = Double.MAX_VALUE, minlon = Double.MAX_VALUE;
            	double maxlat = -Double.MAX_VALUE, maxlon = -Double.MAX_VALUE;
   				
   				for ( PlacemarkMapObject screenPoint : cluster.getPlacemarks() ) {
   					
   					maxlat = Math.max( screenPoint.getGeometry().getLatitude(), maxlat );
                    minlat = Math.min( screenPoint.getGeometry().getLatitude(), minlat );
                    maxlon = Math.max( screenPoint.getGeometry().getLongitude(), maxlon );
                    minlon = Math.min( screenPoint.getGeometry().getLongitude(), minlon );
   				}

            	// The box runs from the minimum corner to the maximum corner, with each Point
            	// taking latitude first, then longitude.
            	com.yandex.mapkit.geometry.Geometry newGeom = 
            			Geometry.fromBoundingBox(new BoundingBox( new Point(minlat, minlon), new Point(maxlat, maxlon) ) );
            	
            	com.yandex.mapkit.map.CameraPosition pos = mapView.getMapWindow().getMap().cameraPosition( newGeom );
            	
                mapView.getMapWindow().getMap().move(pos, new Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {
                	
					@Override
					public void onMoveFinished(boolean finished) {
						
						// After fitting the box, the camera zooms out one more level around the
						// same target and resets azimuth and tilt to 0. A fit that lands at zoom
						// 14 ends at 13.
						mapView.getMapWindow().getMap().move(new com.yandex.mapkit.map.CameraPosition( mapView.getMapWindow().getMap().
										getCameraPosition().getTarget(), // target
										mapView.getMapWindow().getMap().getCameraPosition().getZoom() - 1, // zoom
										0, // azimuth
										0.0f), // tilt
								new Animation(Animation.Type.LINEAR, 2.0f), null );
						}
                      });
                

                // Returning true marks the cluster tap as handled.
                return true;
            }
        };

        clusterListener = new ClusterListener() {
        // Кластеры (группы маркеров). Нарисуем иконку для группы, используя класс ClusterIcon
            @Override
            public void onClusterAdded(Cluster cluster) {
                // The cluster icon is labelled with the number of placemarks in the cluster.
                cluster.getAppearance().setIcon(
                        new ClusterIcon(appContext, Integer.toString(cluster.getSize())));
                
              // The tap listener is attached to each cluster as it is added.
              cluster.addClusterTapListener(clusterTapListener);
            }
        };

        balloonTapListener = new MapObjectTapListener() {
            public boolean onMapObjectTap(MapObject mapobject, Point point) {
            	
            	long sid;
				try {
					// Balloon placemarks carry the device sid as a Long, set below. Any other user
					// data makes the cast throw, and the tap is only logged.
					sid = (long)(Long)mapobject.getUserData();
					onBalloonTap(sid);
				} catch (Exception e) {
					Log.d("devlistact", "balloon tap exception: " + e.toString());
				}

                return true;
            }
        };

        deviceTapListener = new MapObjectTapListener() {
            @Override
            public boolean onMapObjectTap(MapObject mapobject, Point point) {

            	PlacemarkData mdata;
    			
				try {
					// A tap on an object whose user data is not PlacemarkData is logged and still
					// reported as handled.
					mdata = (PlacemarkData)mapobject.getUserData();
				} catch (Exception e)
				{
					Log.d("devlistact", "tap ya marker with exc.: " + e.toString());

                    return true;
				}
                // The balloon collection is cleared on every device tap, so at most one balloon is
                // shown. With the lastMarkerId check below, tapping the same device twice closes
                // its balloon.
                clusterCollection.clear();

                DeviceDatabase dbdev = new DeviceDatabase(appContext);
			            
        		// The getters below read columns by position, in this order: 0 sid, 1 name, 2 _on,
        		// 3 off_30days, 4 timeoff, 5 gps, 6 ts, 7 v, 8 group_type, 9 place, 10 lbs_radius.
        		// Reordering this array changes what every index reads.
        		Cursor balloonCursor = dbHelper.database.query("newdevstats", new String[] { "sid", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "group_type", "place", "lbs_radius", }, "sid=" + String.valueOf(mdata.sid), null, null, null, null);
        		balloonCursor.moveToFirst();        		                    		

			    if ( balloonCursor.getColumnCount() > 0) {

                    if (lastMarkerId != mdata.sid) {
                    	
                    	 lastMarkerId = mdata.sid;

                        PlacemarkMapObject mo = clusterCollection.addPlacemark(point);
                        mo.setZIndex(MapStyle.ZINDEX_ICON);
                        mo.setUserData(mdata.sid);
                        
                        View rootView = NewSolteTixActivity.this.
                            getLayoutInflater().inflate(ru.soltetix.gps_iot.R.layout.yakit_baloon_layout, null);

                        ((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_name)).setText(balloonCursor.getString(1));
                            
                    	// Status icon: _on "1" shows green; _on "0" shows red when off_30days is
                    	// "1" and yellow otherwise. Any other _on value leaves the layout's image
                    	// unchanged.
                    	if ( balloonCursor.getString(2).equals("1") ) {
                            ((ImageView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_simg)).setImageResource(ru.soltetix.gps_iot.R.drawable.green32);

                        } else if ( balloonCursor.getString(2).equals("0") ) {
                            if  ( balloonCursor.getString(3).equals("1") ) {
                                ((ImageView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_simg)).setImageResource(ru.soltetix.gps_iot.R.drawable.red32);
                            }
                            else
                                ((ImageView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_simg)).setImageResource(ru.soltetix.gps_iot.R.drawable.yellow32);
                        }
                                                           
                        ((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_stext)).setText( balloonCursor.getString(4) );
                        
                        // Text order is v when known, then ts, then the GPS source line. The
                        // nodata string counts as unknown.
                        String text2 =  balloonCursor.getString(6) + "\n" + getString(ru.soltetix.gps_iot.R.string.nm_gpsfrom) + " " + balloonCursor.getString(5);

                        if ( !balloonCursor.getString(7).equals( getString(ru.soltetix.gps_iot.R.string.nodata) ) )
                            text2 = balloonCursor.getString(7) + "\n" + text2;
                        
                        // lbs_radius must be numeric text, or Double.valueOf throws. The error
                        // radius is appended only when it is above zero.
                        if (Double.valueOf(balloonCursor.getString(10)) > 0)
                            text2 = text2 + "\n" + getString(ru.soltetix.gps_iot.R.string.koord_error) + " " + balloonCursor.getString(10) + getString(ru.soltetix.gps_iot.R.string.metr);
                        
                        ((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_text)).setText(text2);
                        
                        String placeName = balloonCursor.getString(9);
                        
                        if (placeName != null && !placeName.isEmpty() && !placeName.equals(getString(ru.soltetix.gps_iot.R.string.nodata))) {
                        	
                        	((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_place)).setText(placeName);
                        	((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
                        }
                        
                        String groupName = "";
                        
                        int isGroup = balloonCursor.getInt(8);

                        // Any positive group_type shows the group line, filled from
                        // mdata.groupName rather than from the cursor.
                        if (isGroup > 0)
                        	groupName = getString(ru.soltetix.gps_iot.R.string.allmap_balloon_group_hint);
                   		
                        if (groupName != null && !groupName.isEmpty()) {
                        	
                        	((TextView)rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_gname)).setText(mdata.groupName);
                        	rootView.findViewById(ru.soltetix.gps_iot.R.id.yk_balloon_gname).setVisibility(View.VISIBLE);
                        }
                            
                        // An anchor x of 0.5 centres the balloon horizontally on the tapped point.
                        mo.setView( new ViewProvider(rootView) , new IconStyle().setAnchor( new PointF(0.5f, MapStyle.ANCHOR_Y) ) );

                        // Taps on the balloon itself go to onBalloonTap with the sid stored in its
                        // user data.
                        mo.addTapListener(balloonTapListener); 
                        
                    }
                    else {
                    	// Resetting to 0 makes the next tap on the same device open its balloon
                    	// again.
                    	lastMarkerId = 0;
                    }
                }
			    
				// The cursor and dbdev are closed on every path that reaches the query.
				balloonCursor.close();
			    dbdev.close();

                return true;
            }
        };
  } // Яндекс карты
  else if ( mapProvider.equals("osm")) {
        	
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_zoomin)).setOnClickListener( new View.OnClickListener() {
		    public void onClick(View view) {
			    osmMapView.getController().g();
		   }
	    });     
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_zoomout)).setOnClickListener( new View.OnClickListener() {
		    public void onClick(View view) {
			    osmMapView.getController().e();
	       }
	    });
	    
	    osmMapView.setMapListener(new DelayedMapListener(new MapListener() {
	        @Override
	        public boolean onScroll(ScrollEvent event) {

	        	osmMapView.invalidate();
	        	
	        	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
	        	
	            // The projected extent is split into a 5 by 5 grid, and the screen centre is
	            // mapped to a cell index by truncating coordinate / tileSize.
	            double tileSize = osmMapView.getProjection_2().i().q() / 5.0; // разделяем x, y на 5 частей
	            
	            GeoPoint in = (GeoPoint) osmMapView.getProjection_2().f(metrics.widthPixels / 2, metrics.heightPixels / 2);
	            
	            // A scroll always redraws and records the centre cell in pendingCount and
	            // errorCount, which onZoom then compares against.
	            pendingCount  = (int)(in.getX() / tileSize);
	            errorCount  = (int)(in.getY() / tileSize);
	            
	            mapHandler.sendEmptyMessage(9);
	            Log.d("devlistact", "osmmap zoom event");
	            return true;
	        }

	        @Override
	        public boolean onZoom(ZoomEvent event) {
	        	
	        	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

	            double tileSize = osmMapView.getProjection_2().i().q() / 5.0; // разделяем x, y на 5 частей

	            GeoPoint in = (GeoPoint) osmMapView.getProjection_2().f(metrics.widthPixels / 2, metrics.heightPixels / 2);
	            
	            int p  = (int)(in.getX() / tileSize);
	            int e  = (int)(in.getY() / tileSize);

	            int room = 5;
	            
	            // The zoom handler redraws only when the centre cell has moved at least five cells
	            // on either axis since the last redraw. The bounds are strict, so with room 5 and
	            // a stored x of 10, a new x from 6 to 14 returns early and 15 redraws.
	            if ( ( p > pendingCount - room ) && ( p < pendingCount + room ) ) 
	            	if ( (e > errorCount - room) && (e < errorCount + room) )
	            	{
	    	            Log.d("devlistact", "osmmap scroll event");
	            		return true;
	            	}
	            
	            osmMapView.invalidate();

	            // The stored cell moves only when a redraw happens, so small zoom steps are
	            // measured against the last redrawn centre, not the previous event.
	            pendingCount = p;
	            errorCount = e;
	            
	            mapHandler.sendEmptyMessage(9);
	            Log.d("devlistact", "osmmap scroll event");
	            
	            return true;
	        }
	    }, 300));
	    
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_mylocation)).setOnClickListener( new View.OnClickListener() {
		 @Override
	      public void onClick(View view) 
		  {
			  try
			  {
				if ( !osmMapView.u() )
				{
					// With no device overlay, the user gets a toast instead of a camera move. Any
					// exception also ends in the same toast.
					if ( deviceAdapter != null )
						locationSource.moveCameraTo( deviceAdapter.getLocation() );
					else
						Toast.makeText(appContext, getString(ru.soltetix.gps_iot.R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
				}

			  } catch ( Exception e ) {
				  
				  Toast.makeText(appContext, getString(ru.soltetix.gps_iot.R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
				  Log.d("devlistact","osm my position failed:" + e.toString());
			  }
	     }
	    });
	    
	    ((ImageView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_layers)).setOnClickListener( new View.OnClickListener() {
		 @Override
	      public void onClick(View view) 
		  {
			  if (!osmMapView.u())
			  {
				    SharedPreferences defaultPreferences = appContext.getSharedPreferences(
							getString(ru.soltetix.gps_iot.R.string.preference_file_key), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = defaultPreferences.edit();
				 
				  	if ( !isFiltered){
			  
				  		((TextView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_copyright)).setText(getString(ru.soltetix.gps_iot.R.string.osm_copyright_lbl2));
				  		isFiltered = true;
		  
				  		String[] ArcGisRoadUrls = {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
		  
				  		osmMapView.setTileSource( new ArcGisTileSource("ARCGisOnline", 0, 18, 256, "", ArcGisRoadUrls) {
				  			@Override
				  			public String getTileUrl(long pMapTileIndex) {
				  				// The URL is built as base, x, y, zoom, then ".png" appended here.
				  				return getBaseUrl() + TileMath.tileX(pMapTileIndex) + "/" + TileMath.tileY(pMapTileIndex) + "/" + TileMath.zoom(pMapTileIndex) + ".png";
		            			}
		  
					  	});
					  	
					  
						((ImageButton)findViewById(ru.soltetix.gps_iot.R.id.osmmap_layers)).setImageResource(ru.soltetix.gps_iot.R.drawable.maplayers_pressed);

				    } else {
				    	isFiltered = false;
				    	((TextView)findViewById(ru.soltetix.gps_iot.R.id.osmmap_copyright)).setText(getString(ru.soltetix.gps_iot.R.string.osm_copyright_lbl));
	            	
				    	// Leaving imagery restores the HD source when mapHdMode is set. Otherwise
				    	// filterIndex 0 selects STANDARD and any other value selects ALTERNATE.
				    	if (mapHdMode) {
				    		
				    		HdTileSource mOsmSource = new HdTileSource( "HD", 1, 18, 512, ".png", 
				    				new String[] {"https://tiles.example/osm/", 	    		 
							  	    		 	 "https://a.tiles.example/osm/", 	    		 
							  	    		 	 "https://b.tiles.example/osm/", 	    		 
							  	    		 	 "https://c.tiles.example/osm/"}, "\u00a9 OpenStreetMap contributors");
				    	
				    	osmMapView.setTileSource(mOsmSource);
				    	
				    	} else {
				    		
				    		if (filterIndex == 0)
				    			osmMapView.setTileSource(TileSourceFactory.STANDARD);
				    		else
				    			osmMapView.setTileSource(TileSourceFactory.ALTERNATE);
				    		
				    	}
					  
						((ImageButton)findViewById(ru.soltetix.gps_iot.R.id.osmmap_layers)).setImageResource(ru.soltetix.gps_iot.R.drawable.maplayers);

				    }
				  	
				  	// The layer choice is stored under "osmmap_sat_layer" after every toggle;
				  	// apply writes it asynchronously.
				  	editor.putBoolean("osmmap_sat_layer" ,isFiltered).apply();
			  }
	      }
	    });
		
		locationSource.setZoom(13);
	    
	  	gpsHelper = new GpsHelper( osmMapView );
	  	// The GPS overlay is added disabled and only draws once enabled elsewhere.
	  	gpsHelper.setEnabled(false);
	  	osmMapView.getOverlays().add(gpsHelper);

	  	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

	  	// The icon size is in dp scaled by density. At density 2.0 it is 160 px when paused and 96
	  	// px otherwise.
	  	int size = (int) ((isPaused ? 80 : 48) * metrics.density);
	  	gpsHelper.setIconSize(size,size);
	  	
	  	findViewById(ru.soltetix.gps_iot.R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		
	        	  Uri uriUrl = null;
	        	  
	        	  if ( isFiltered )
	        	   uriUrl = Uri.parse(getString(ru.soltetix.gps_iot.R.string.osm_copyright_link2));
	        	  else
	        	   uriUrl = Uri.parse(getString(ru.soltetix.gps_iot.R.string.osm_copyright_link));
	        	  
	        	  Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	        	  startActivity(launchBrowser);
	        	}
	        	});

    } // Осм карты

        if (mapProvider.equals("osm")) {
        
        final MapEventsReceiver mReceive = new MapEventsReceiver(){
			@Override
			public boolean singleTapUpHelper(GeoPoint point) {
		        InfoWindowHelper.closeAll(osmMapView);
				return false;
			}

			@Override
			public boolean longPressHelper(GeoPoint point) {
				return false;
			}};
		
		MapEventsOverlay olEvents = new MapEventsOverlay(appContext, mReceive);    	
		// The events overlay goes in at index 0, ahead of the overlays already in the list. Its
		// single-tap handler closes info windows and returns false, so the tap is not consumed.
		osmMapView.getOverlays().add(0, olEvents);
        
        } // osm
        
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

    }

    public void onStatusText(String statusText)
    {

    }

    public void showLoginNotification(String text, long id) {

        alertDialog = new AlertDialog.Builder(appContext);

        alertDialog.d(true);

        final View loginView = getLayoutInflater().inflate(ru.soltetix.gps_iot.R.layout.login_notification, null);

        ((TextView)loginView.findViewById(ru.soltetix.gps_iot.R.id.login_noteText)).setText( text + "\n\n" );

        ((CheckBox)loginView.findViewById(ru.soltetix.gps_iot.R.id.login_noteHide)).setChecked(false);

        alertDialog.t(loginView);

        alertDialog.p(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // The checkbox starts unchecked on every call, and notifyNoShow runs only if it is
                // ticked when OK is pressed.
                if (((CheckBox)loginView.findViewById(ru.soltetix.gps_iot.R.id.login_noteHide)).isChecked())
                    notifyNoShow(id);
                dialog.dismiss();
            }});

        alertDialog.u();
    }

    
    public void clearOverlays2() {

    		mapObjects2.clear();
    }
    
}
