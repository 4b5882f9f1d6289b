package ru.soltetix;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.PopupWindow;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.runtime.image.ImageProvider;
import mapdata.MapStyle;
import mapdata.PlacemarkData;
import ru.soltetix.gps_iot.R;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class NewSolteTixActivity
        extends AppCompatActivity
        implements DataUpdater.ResultListener, PanoramaService.SearchListener {
    public static int
            MAP_MODE_YANDEX = 1,
            MAP_MODE_OSM_THREE = 4;
    MapView mapView;
    boolean isExpanded;
    int lastRefreshX;
    int lastRefreshY;
    Cursor cursor;
    public static Context appContext;

    private int clusterLevel = 1;
    private boolean clusterByZoom;

    PopupWindow popupWindow;

    public boolean clustered;

    public boolean dataLoaded = false;

    MapObjectCollection mapObjects2;

    private ClusterListener clusterListener;
    private MapObjectTapListener deviceTapListener;

    public class DeviceLoadTask extends AsyncTask<Void, Void, String> {
        double tileSize;      /* кластеризация по gps точкам */
        int tileOriginX = 0;
        int tileOriginY = 0;
        Map<Long, Vector<Integer> > devicesByTile = new HashMap<>();
        boolean hasRows = false;
        boolean zoomMatchesMax = false;

        @Override
        protected String doInBackground(Void... p) {
            String result = loadDevices(p);
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            showDevices(result);
        }

        protected String loadDevices(Void... p) {
            Log.d("devlistact", "yaRedotask do begin");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    hasRows = true;
                    while (!cursor.isAfterLast()) {
                        String lnstr = cursor.getString(0);
                        String ltstr = cursor.getString(1);
                        // Skips rows where either coordinate is null, exactly "0", or has no
                        // digit; "0.0" still passes.
                        if ( (lnstr != null) && (lnstr.equals("0") == false) && (lnstr.matches(".*\\d+.*")) )
                            if ( (ltstr != null) && (ltstr.equals("0") == false) && (ltstr.matches(".*\\d+.*")) ) {
                                // Column 1 is divided into the X tile and column 0 into the Y
                                // tile, matching tileOriginX from camera longitude and tileOriginY
                                // from latitude; Point below takes column 0 first.
                                int xTile = (int) (Double.valueOf(ltstr) / tileSize);
                                int yTile = (int) (Double.valueOf(lnstr) / tileSize);
                                // only tiles within 7 of the camera's tile are taken
                                if (xTile >= tileOriginX - 7 && xTile <= tileOriginX + 7) {
                                    if (yTile >= tileOriginY - 7 && yTile <= tileOriginY + 7) {
                                        // group by tile when clustering by zoom, otherwise by device key
                                        long clusterId = 0;
                                        if ((!zoomMatchesMax) && (clusterByZoom))
                                            clusterId = (long) (xTile << 16) + yTile;
                                        else
                                            clusterId = cursor.getLong(2);
                                        Vector<Integer> devicesInTile = devicesByTile.get(clusterId);
                                        if (devicesInTile == null) {
                                            devicesInTile = new Vector<>();
                                        }
                                        // Only cursor positions are stored; showDevices moves back
                                        // to them, so the same cursor must still be open and
                                        // unchanged when onPostExecute runs.
                                        devicesInTile.add(cursor.getPosition());
                                        devicesByTile.put(clusterId, devicesInTile);
                                    }
                                }
                            }
                        cursor.moveToNext();
                    }
                }
                Log.d("devlistact", "yaRedotask do end");
                return "ok";
            }
            catch (Exception e) {
                Log.d("devlistact", "yaredotask exception:" + e.toString());
                // Groups collected before the exception stay in devicesByTile and are still drawn
                // by showDevices.
                return "";
            }
        }

        protected void showDevices(String result) {
            Log.d("devlistact", "yaRedotask post begin");
            // Nothing is added to the map once the activity is finishing.
            if (isFinishing())
                return;

            // Called before any placemark of this pass is added.
            clearOverlays2();

            ClusterizedPlacemarkCollection clusterizedPlacemarkCollection =
                    mapObjects2.addClusterizedPlacemarkCollection(clusterListener);
            for (Map.Entry<Long, Vector<Integer> > entry: devicesByTile.entrySet()) {
                try {
                    Vector<Integer> indexList = entry.getValue();
                    if (indexList != null) {
                        int clusterSize = indexList.size();
                        for (Integer index : indexList) {
                            // A failure on one row skips only that device; the rest of the group
                            // is still drawn.
                            try {
                                cursor.moveToPosition(index);
                                PlacemarkMapObject placemarkMapObject;
                                // A device alone in its group is added outside the clustered
                                // collection, with an accuracy circle when column 4 is positive;
                                // larger groups go into the clustered collection.
                                if (indexList.size() == 1) {
                                    if (Double.valueOf(cursor.getString(4)) > 0) {
                                        CircleMapObject circle = mapObjects2.addCircle(
                                                new Circle(new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))),
                                                        Float.valueOf(cursor.getString(4))));
                                        circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                                        circle.setStrokeWidth(MapStyle.circleStrokeWidth);
                                        circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                                        circle.setZIndex(MapStyle.circleZIndex);
                                    }
                                    placemarkMapObject = mapObjects2.addPlacemark(
                                            new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                                } else
                                    placemarkMapObject = clusterizedPlacemarkCollection.addPlacemark(
                                            new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                                // Groups over 100 devices use the plain resource icon and skip
                                // per-device bitmap decoding and compositing.
                                if (clusterSize > 100) {
                                    placemarkMapObject.setIcon(
                                            ImageProvider.fromResource(appContext, getDeviceIconResource(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
                                } else {
                                    Bitmap originalBitmap = null;
                                    if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                        originalBitmap = BitmapFactory.decodeResource(getResources(), getDeviceIconResource(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                cursor.getInt(cursor.getColumnIndex("icon_type"))));
                                    } else {
                                        Bitmap colorBitmap = BitmapFactory.decodeResource(getResources(), getColorIconResource(cursor.getInt(cursor.getColumnIndex("icon_color"))));
                                        final double K_ANCHOR;
                                        switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                                            case 12:
                                            case 13:
                                                K_ANCHOR = 1.09;
                                                break;
                                            case 25:
                                                K_ANCHOR = 0.843;
                                                break;
                                            case 22:
                                                K_ANCHOR = 1.313;
                                                break;
                                            case 23:
                                                K_ANCHOR = 1.187;
                                                break;
                                            case 21:
                                                K_ANCHOR = 1.156;
                                                break;
                                            case 0:
                                                K_ANCHOR = 0.75;
                                                break;
                                            case 9:
                                            case 24:
                                                K_ANCHOR = 1.06;
                                                break;
                                            default:
                                                K_ANCHOR = 1;
                                        }
                                        // The color bitmap is put in the top rows of a canvas much
                                        // taller than itself, so rotating about the canvas center
                                        // swings it around that center. E.g. height 40 and
                                        // K_ANCHOR 1.09 give 40+43 = 83, and the canvas is 166
                                        // tall.
                                        int retHeight = colorBitmap.getHeight() + (int) Math.floor(K_ANCHOR * colorBitmap.getHeight());
                                        Bitmap retBitmap = Bitmap.createBitmap(colorBitmap.getWidth(), retHeight * 2, Bitmap.Config.ARGB_8888);
                                        Canvas cShape = new Canvas(retBitmap);
                                        cShape.drawBitmap(colorBitmap, 0, 0, null);
                                        originalBitmap = retBitmap;
                                    }
                                    Bitmap bmOriginalRotated = originalBitmap;
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(cursor.getInt(5));
                                    // Rotation by column 5 degrees with a matrix produces a bitmap
                                    // sized to hold the rotated image, so its size can differ from
                                    // the source.
                                    bmOriginalRotated = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                                    Resources resources = getResources();
                                    BitmapDrawable bd = new BitmapDrawable(resources, bmOriginalRotated);
                                    if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                        placemarkMapObject.setIcon(ImageProvider.fromBitmap(bmOriginalRotated));
                                    } else {
                                        int pictype = cursor.getInt(6);
                                        Drawable icons = getResources().getDrawable(getDeviceIconResource(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                cursor.getInt(cursor.getColumnIndex("icon_type"))));
                                        // Below 2, the rotated bitmap is not used and only the
                                        // device icon is shown.
                                        if (pictype < 2) {
                                            placemarkMapObject.setIcon(ImageProvider.fromResource(appContext, getDeviceIconResource(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
                                        } else {
                                            Bitmap bitmap_one = ((BitmapDrawable) icons).getBitmap();
                                            Bitmap bmOverlay = Bitmap.createBitmap(Math.max(bitmap_one.getWidth(), bmOriginalRotated.getWidth()),
                                                    Math.max(bitmap_one.getHeight(), bmOriginalRotated.getHeight()),
                                                    bitmap_one.getConfig());
                                            Canvas canvas = new Canvas(bmOverlay);
                                            // The rotated bitmap is drawn first so the device
                                            // icon, drawn second, sits on top; both are centered
                                            // on a canvas as large as the larger of the two.
                                            canvas.drawBitmap(bmOriginalRotated, (bmOverlay.getWidth() - bmOriginalRotated.getWidth()) / 2,
                                                    (bmOverlay.getHeight() - bmOriginalRotated.getHeight()) / 2, null);
                                            canvas.drawBitmap(bitmap_one, (bmOverlay.getWidth() - bitmap_one.getWidth()) / 2,
                                                    (bmOverlay.getHeight() - bitmap_one.getHeight()) / 2, null);
                                            placemarkMapObject.setIcon(ImageProvider.fromBitmap(bmOverlay));
                                        }
                                    }
                                }
                                // Column 3 is what a tap on this placemark carries as its data.
                                placemarkMapObject.setUserData(new PlacemarkData(cursor.getLong(3)));
                                placemarkMapObject.addTapListener(deviceTapListener);
                            } catch (Exception e) {
                                Log.d("devlistact", "read device from cursor exc.: " + e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("devlistact", "yaredotask with exception: " + e.toString());
                }
            }
            // Placemarks in the clustered collection are merged within a radius of 30, from zoom
            // 15 downward.
            clusterizedPlacemarkCollection.clusterPlacemarks(30,15);
            Log.d("devlistact", "yaRedoTask post ends");
        }

        @Override
        protected void onPreExecute() {
            Log.d("devlistact", "yaRedoTask pre");
            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels / 5;
            int height = displayMetrics.heightPixels / 2;
            // Both points lie on the vertical middle of the screen, width pixels apart, so only
            // their longitude difference is used.
            Point p1 = mapView.getMapWindow().screenToWorld(new ScreenPoint(100, height));
            Point p2 = mapView.getMapWindow().screenToWorld(new ScreenPoint(100 + width, height));
            // One tile spans the longitude covered by a fifth of the screen width, scaled by
            // clusterLevel; e.g. 1080 px wide gives 216 px, and if those span 0.01° at level 1,
            // tileSize is 0.01°.
            tileSize = clusterLevel * (p2.getLongitude() - p1.getLongitude());
            Point cameraPoint = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            tileOriginX = (int)(cameraPoint.getLongitude() / tileSize);
            tileOriginY = (int)(cameraPoint.getLatitude() / tileSize);
            // Exact equality with the camera bounds' maximum zoom decides whether tile grouping is
            // turned off.
            zoomMatchesMax = (mapView.getMapWindow().getMap().getCameraPosition().getZoom() == mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom());
            Log.d("devlistact", "yaRedotask pre end");
        }
    }


}
