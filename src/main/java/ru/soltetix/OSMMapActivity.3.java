package ru.soltetix;

import Y1.q_2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import b2.m_2;

import ru.soltetix.gps_iot.R;

/**
 * Map screen for one device: an osmdroid map with the device marker, an optional own-position
 * marker and zoom, locate and layer buttons. The marker is rebuilt from the row held in cursor.
 */
@SuppressLint("Range")
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.ResultListener {
    public String apiKey = "";
    public String password = "";
    public String serverUrl = "";
    public boolean hdMode = false;
    public static String lastLatitude = "";
    public static String currentDeviceName = "";
    /**
     * initMap and its click handlers read resources and preferences through this, so it must be
     * set before initMap runs.
     */
    public static Context appContext;
    Thread worker;

    org.osmdroid.views.d_2 mapView;
    P1.b_2 mapController;
    m_2 mapController2;

    /**
     * Must hold parseable numbers before initMap; Double.valueOf throws on the initial empty
     * string.
     */
    String latText = "";
    String lngText = "";
    /**
     * Left open after initMap so panTo can read the same row again; panTo does not query.
     */
    Cursor cursor = null;
    int deviceId = -1;
    f2.c_2 dbHelper;

    private LocationManager locationManager;
    private LocationListener locationListener = new OsmLocationListener(this);
    g2.b_2 deviceMarker;
    b2.e_2 myPositionMarker;
    Y1.e_2 myLocation = null;
    private boolean isLocationActive = false;
    private int languageIndex = 0;
    boolean isTablet = false;

    /**
     * Preconditions: latText, lngText, deviceId, dbHelper, mapView and mapController are set.
     * Centers on the stored coordinates, wires the buttons and builds the device marker from the
     * database.
     */
    public void initMap() {

        mapController.i(new Y1.e_2(Double.valueOf(latText), Double.valueOf(lngText)));
        mapController.d(17);
        mapView.invalidate();
        ImageView zoominBtn = (ImageView) findViewById(R.id.osmmap_zoomin);
        zoominBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every map button does nothing while mapView.u() returns true.
                if (mapView.u() != true) {
                    mapView.getController().g();
                }
            }
        });
        ImageView zoomoutBtn = (ImageView) findViewById(R.id.osmmap_zoomout);
        zoomoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView.u() != true) {
                    mapView.getController().e();
                }
            }
        });
        ImageView mylocationBtn = (ImageView) findViewById(R.id.osmmap_mylocation);
        mylocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // myLocation stays null until a position is known, so the button only shows a
                    // message until then.
                    if (myLocation == null) {
                        Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (mapView.u() != true) {
                        mapController.i(myLocation);
                        // Created and added to the overlays once; later clicks only move it.
                        if (myPositionMarker == null) {
                            myPositionMarker = new b2.e_2(mapView);
                            myPositionMarker.K(0.5f, 0.5f);
                            myPositionMarker.M(appContext.getResources().getDrawable(R.drawable.person));
                            mapView.getOverlays().add(myPositionMarker);
                        }
                        myPositionMarker.Q(myLocation);
                    }
                } catch (Exception ex1) {
                    Toast.makeText(appContext, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    Log.d("osmmap", "osm my position failed:" + ex1.toString());
                }
            }
        });
        ImageView layersBtn = (ImageView) findViewById(R.id.osmmap_layers);
        layersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView.u() != true) {
                    SharedPreferences.Editor sharedPref = appContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                    // isLocationActive tracks which layer the button shows. It is saved under
                    // osmmap_sat_layer, so true means the imagery layer is chosen.
                    if (!isLocationActive) {
                        isLocationActive = true;
                        TextView tvCO = findViewById(R.id.osmmap_copyright);
                        tvCO.setText(getString(R.string.osm_copyright_lbl2));
                        final String[] ESRI = new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                        W1.e_2 ESRITile = new W1.e_2("ARCGisOnline", 0, 18, 256, "", ESRI) {
                            @Override
                            public String n(long pMapTileIndex) {
                                // The World_Imagery service addresses tiles as level/row/column,
                                // so keep the three index parts in this order.
                                return l() + q_2.e(pMapTileIndex) + "/" + q_2.d(pMapTileIndex) + "/" + q_2.c(pMapTileIndex) + ".png";
                            }
                        };
                        mapView.setTileSource(ESRITile);
                        ImageButton ibOSM = (ImageButton) findViewById(R.id.osmmap_layers);
                        ibOSM.setImageResource(R.drawable.maplayers_pressed);
                    } else {
                        isLocationActive = false;
                        TextView tvCO = findViewById(R.id.osmmap_copyright);
                        tvCO.setText(getString(R.string.osm_copyright_lbl));
                        if (hdMode) {
                            W1.h_2 afTileProvider;
                            afTileProvider = new W1.h_2("AF", 1, 18, 512, ".png", new String[]{"https://osm.tiles.example/osm/", "https://a.osm.tiles.example/osm/", "https://b.osm.tiles.example/osm/", "https://c.osm.tiles.example/osm/"}, "© OpenStreetMap contributors");
                            mapView.setTileSource(afTileProvider);
                        } else
                            if (languageIndex == 0)
                            mapView.setTileSource(W1.f_2.a);
                        else
                            mapView.setTileSource(W1.f_2.d);
                        ImageButton ibOSM = (ImageButton) findViewById(R.id.osmmap_layers);
                        ibOSM.setImageResource(R.drawable.maplayers);
                    }
                    sharedPref.putBoolean("osmmap_sat_layer", isLocationActive).apply();
                }
            }
        });
        mapController2 = new m_2(mapView);
        mapController2.C(false);
        mapView.getOverlays().add(mapController2);
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        int dp32;
        // Size in pixels from density. At density 2.0 a tablet gets 160 px and a phone 96 px.
        if (isTablet) {
            dp32 = (int) (80 * displayMetrics.density);
        } else {
            dp32 = (int) (48 * displayMetrics.density);
        }
        mapController2.D(dp32, dp32);
        String sql = "sid=" + String.format("%d", deviceId);
        try{
            // If no row matches deviceId, moveToFirst leaves the cursor on no row, the first
            // getString throws, and the catch below only logs it.
            cursor = dbHelper.a.query("newdevstats", null, sql, null, null, null, null);
            cursor.moveToFirst();
            deviceMarker = new g2.b_2(mapView, Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))));
            deviceMarker.K(0.5f, 0.5f);
            deviceMarker.Q(new Y1.e_2(Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))), Double.valueOf(cursor.getString(cursor.getColumnIndex("lng")))));
            deviceMarker.O(new InfoBubble(mapView));
            deviceMarker.C(cursor.getString(cursor.getColumnIndex("name")));

            // Only "1" and "0" set a status drawable; any other value leaves it unset.
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
                deviceMarker.N(appContext.getResources().getDrawable(R.drawable.green32));
            } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                    deviceMarker.N(appContext.getResources().getDrawable(R.drawable.red32));
                else
                    deviceMarker.N(appContext.getResources().getDrawable(R.drawable.yellow32));
            }
            deviceMarker.B(cursor.getString(cursor.getColumnIndex("timeoff")));
            ((InfoBubble) deviceMarker.u()).setGpsText(getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")));
            ((InfoBubble) deviceMarker.u()).setTimestamp(cursor.getString(cursor.getColumnIndex("ts")));
            ((InfoBubble) deviceMarker.u()).setSpeed(cursor.getString(cursor.getColumnIndex("v")));
            // A positive lbs_radius is shown as an accuracy note in meters; zero or negative
            // clears it.
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0.0) {
                ((InfoBubble) deviceMarker.u()).setError(getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr), true);
            } else
                ((InfoBubble) deviceMarker.u()).setError("", false);
            String dPlace = cursor.getString(cursor.getColumnIndex("place"));
            // Empty, null or nodata places are not shown, so the bubble keeps whatever place it
            // had.
            if (!(dPlace == null || dPlace.isEmpty() || dPlace.equals(getString(R.string.nodata))))
                ((InfoBubble) deviceMarker.u()).setPlace(dPlace);
            deviceMarker.M(appContext.getResources().getDrawable(getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type")))));
            // Unrotated icon bitmap; it is drawn on top of the rotated direction triangle below.
            Bitmap pinmarker = ((BitmapDrawable) appContext.getResources().getDrawable(getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))))).getBitmap();
            deviceMarker.P(new b2.e_2.a_2() {
                @Override
                public boolean a(b2.e_2 cPointOverlay, org.osmdroid.views.d_2 cPoint) {
                    // Tapping the marker toggles its info bubble; returning true consumes the tap.
                    if (deviceMarker.H()) {
                        deviceMarker.t();
                    } else {
                        deviceMarker.R();
                    }
                    return true;
                }
            });
            mapView.getOverlays().add(deviceMarker);
            BitmapDrawable Markerimg;
            // Icon type 2 is the icon itself turned by azimuth; other types keep the icon upright
            // and add a separate triangle.
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
                Matrix matrix = new Matrix();
                matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                Markerimg = new BitmapDrawable(getResources(), rotated);
                deviceMarker.M(Markerimg);
            } else {
                Bitmap cpm = BitmapFactory.decodeResource(getResources(), getTriangleMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color"))));
                int iconType = cursor.getInt(cursor.getColumnIndex("icon_type"));

            // height factor of the icon for each icon type
            double height;
            switch (iconType) {
                case 0:
                    height = 0.75d;
                    break;

                case 9:
                case 24:
                    height = 1.06d;
                    break;
                case 12:
                case 13:
                    height = 1.09d;
                    break;
                case 25:
                    height = 0.843d;
                    break;
                case 21:
                    height = 1.156d;
                    break;
                case 22:
                    height = 1.313d;
                    break;
                case 23:
                    height = 1.187d;
                    break;

                // Unknown icon types fall through to case 8 and use a factor of 1.0.
                default:
                case 8:
                    height = 1.d;
                    break;
            }
                // The triangle is drawn at the top of a transparent bitmap twice as tall as icon
                // plus gap. Rotating it about its center moves the triangle around the icon toward
                // the azimuth. Example: a 40 px triangle with type 22 gives 40 + floor(52.52) =
                // 92, so the canvas is 184 px tall.
                int markerHeight = cpm.getHeight() + (int) Math.floor(cpm.getHeight() * height);
                int newMarkerHeight = 2 * markerHeight;
                Bitmap newCpm = Bitmap.createBitmap(cpm.getWidth(), newMarkerHeight, Bitmap.Config.ARGB_8888);
                Canvas markerCanvas = new Canvas(newCpm);
                markerCanvas.drawBitmap(cpm, 0, 0, null);
                Matrix matrix = new Matrix();
                matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
                Bitmap rotated = Bitmap.createBitmap(newCpm, 0, 0, newCpm.getWidth(), newCpm.getHeight(), matrix, true);
                Markerimg = new BitmapDrawable(getResources(), rotated);
                if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                    deviceMarker.M(Markerimg);
                } else {
                    // The triangle is added only when v_state is 2 or more; otherwise the upright
                    // icon set above stays.
                    if (cursor.getInt(cursor.getColumnIndex("v_state")) >= 2) {
                        // Canvas large enough for both images; each is centered in it so the
                        // triangle circles the icon's center.
                        Bitmap resultBitmap = Bitmap.createBitmap(Math.max(pinmarker.getWidth(), rotated.getWidth()), Math.max(pinmarker.getHeight(), rotated.getHeight()), pinmarker.getConfig());
                        Canvas canvas = new Canvas(resultBitmap);
                        int centerWidth = (resultBitmap.getWidth() - rotated.getWidth()) / 2;
                        int centerHeight = (resultBitmap.getHeight() - rotated.getHeight()) / 2;
                        canvas.drawBitmap(rotated, centerWidth, centerHeight, null);
                        // Drawn after the triangle so the icon stays on top.
                        canvas.drawBitmap(pinmarker, (resultBitmap.getWidth() - pinmarker.getWidth()) / 2, (resultBitmap.getHeight() - pinmarker.getHeight()) / 2, null);
                        deviceMarker.M(new BitmapDrawable(getResources(), resultBitmap));
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("osmmap", "read DB with " + ex.toString());
        }
        // Taps on empty map go to d2.b_2.b with the map view; both callbacks return false.
        b2.d_2 overlay = new b2.d_2(appContext, new S1.c_2() {
            @Override
            public boolean a(Y1.e_2 point) {
                d2.b_2.b(mapView);
                return false;
            }

            @Override
            public boolean b(Y1.e_2 point) {
                return false;
            }
        });
        // Inserted at the front of the overlay list instead of appended, so it precedes every
        // overlay added above.
        mapView.getOverlays().add(0, overlay);
        // The bubble starts open.
        deviceMarker.R();
        mapView.invalidate();
    }

    /**
     * Moves the device marker to new coordinates and redraws its icon and bubble from the cursor's
     * current row. Requires initMap to have run.
     */
    public void panTo(String latText, String lngText) {
        // A nodata coordinate leaves the marker where it is; any other non-numeric text throws
        // NumberFormatException here, which panTo does not catch.
        if (latText.equals(getString(R.string.nodata)) ||
                lngText.equals(getString(R.string.nodata)))
            return;
        mapController.h(new Y1.e_2(Double.valueOf(latText), Double.valueOf(lngText)));
        Log.d("osmmap", "panto " + latText + ", " + lngText);
        deviceMarker.Q(new Y1.e_2(Double.valueOf(latText), Double.valueOf(lngText)));
        Drawable myMarker;
        Bitmap pinmarker;
        Bitmap bitmap;
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            bitmap = BitmapFactory.decodeResource(getResources(), getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
        } else {
            Bitmap cpm = BitmapFactory.decodeResource(getResources(), getTriangleMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color"))));
            int iconType = cursor.getInt(cursor.getColumnIndex("icon_type"));

            // height factor of the icon for each icon type
            double height;
            switch (iconType) {
                case 0:
                    height = 0.75d;
                    break;

                case 9:
                case 24:
                    height = 1.06d;
                    break;
                case 12:
                case 13:
                    height = 1.09d;
                    break;
                case 25:
                    height = 0.843d;
                    break;
                case 21:
                    height = 1.156d;
                    break;
                case 22:
                    height = 1.313d;
                    break;
                case 23:
                    height = 1.187d;
                    break;

                // Same rule as in initMap: unknown types use case 8.
                default:
                case 8:
                    height = 1.d;
                    break;
            }
            int markerHeight = cpm.getHeight() + (int) Math.floor(cpm.getHeight() * height);
            int newMarkerHeight = 2 * markerHeight;
            Bitmap newCpm = Bitmap.createBitmap(cpm.getWidth(), newMarkerHeight, Bitmap.Config.ARGB_8888);
            Canvas markerCanvas = new Canvas(newCpm);
            markerCanvas.drawBitmap(cpm, 0, 0, null);
            bitmap = newCpm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
        // Rotated by azimuth: the icon for type 2, the padded triangle for other types.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        BitmapDrawable Markerimg = new BitmapDrawable(getResources(), rotated);
        myMarker = appContext.getResources().getDrawable(getMarkerId(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
        pinmarker = ((BitmapDrawable) myMarker).getBitmap();
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            deviceMarker.M(Markerimg);
        } else {
            // Below 2 the plain icon is used, unlike initMap, which leaves its icon as already
            // set.
            if (cursor.getInt(cursor.getColumnIndex("v_state")) < 2) {
                deviceMarker.M(myMarker);
            } else {
                Bitmap resultBitmap = Bitmap.createBitmap(Math.max(pinmarker.getWidth(), rotated.getWidth()), Math.max(pinmarker.getHeight(), rotated.getHeight()), pinmarker.getConfig());
                Canvas canvas = new Canvas(resultBitmap);
                int centerWidth = (resultBitmap.getWidth() - rotated.getWidth()) / 2;
                int centerHeight = (resultBitmap.getHeight() - rotated.getHeight()) / 2;
                canvas.drawBitmap(rotated, centerWidth, centerHeight, null);
                canvas.drawBitmap(pinmarker, (resultBitmap.getWidth() - pinmarker.getWidth()) / 2, (resultBitmap.getHeight() - pinmarker.getHeight()) / 2, null);
                deviceMarker.M(new BitmapDrawable(getResources(), resultBitmap));
            }
        }

        // Values other than "1" and "0" keep the status drawable from before.
        if (cursor.getString(cursor.getColumnIndex("_on")).equals("1"))
            deviceMarker.N(appContext.getResources().getDrawable(R.drawable.green32));
        else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
            if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                deviceMarker.N(appContext.getResources().getDrawable(R.drawable.red32));
            else
                deviceMarker.N(appContext.getResources().getDrawable(R.drawable.yellow32));
        }
        deviceMarker.B(cursor.getString(cursor.getColumnIndex("timeoff")));
        ((InfoBubble) deviceMarker.u()).setGpsText(getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")));
        ((InfoBubble) deviceMarker.u()).setTimestamp(cursor.getString(cursor.getColumnIndex("ts")));
        ((InfoBubble) deviceMarker.u()).setSpeed(cursor.getString(cursor.getColumnIndex("v")));
        if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0.0) {
            ((InfoBubble) deviceMarker.u()).setError(getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr), true);
        } else
            ((InfoBubble) deviceMarker.u()).setError("", false);
        String dPlace = cursor.getString(cursor.getColumnIndex("place"));
        if (!(dPlace == null || dPlace.isEmpty() || dPlace.equals(getString(R.string.nodata))))
            ((InfoBubble) deviceMarker.u()).setPlace(dPlace);
        // An open bubble is closed and opened again right after its texts change; a closed one
        // stays closed.
        if (deviceMarker.H()) {
            deviceMarker.t();
            deviceMarker.R();
        }

        mapView.invalidate();
    }
}
