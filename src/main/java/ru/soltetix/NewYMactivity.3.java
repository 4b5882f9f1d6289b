package ru.soltetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;
import markers.MapStyle;
import ru.soltetix.gps_iot.R;
import ru.soltetix.DatabaseHandle;

// This file holds one section of the NewYMactivity class: the code that places and redraws
// a device marker on the map with its balloon, and the code that pans the map to coordinates.
// Members used here but declared in other sections:
//   private MapObjectTapListener mapObjectTapListener
//   public int getTriangleMarkerRes(int iconColor)
//   public int getMarkerRes(int iconColor, int iconType)
@SuppressLint("Range")
public class NewYMactivity extends AppCompatActivity implements DataUpdater.ResultListener, PanoramaService.SearchListener {
    public static Context appContext;
    public static ImageButton nextDateButton;
    MapObjectCollection mapObjects;
    DatabaseHandle dbHelper;
    boolean nextDobutton_visible = false;
    MapView mapView;
    MapStyle markerGroup;
    private boolean mapReady = false;
    boolean cameraLocked = false;

    Cursor cursor = null;
    long deviceSid = 0;

    public void showDeviceMarker() {
        String sel = "sid=" + String.format("%d",deviceSid);
        try {
            // The cursor is kept in a field because panToCoordinates reads the icon, azimuth and
            // balloon fields from this same row without querying again.
            cursor = dbHelper.database.query("newdevstats", null, sel, null, null, null, null);
            // If no row matches the sid, the reads below throw. So does a null text column passed
            // to Double.valueOf or equals. Every such exception ends in the catch below, and any
            // steps already done stay applied.
            cursor.moveToFirst();
            Point geoPoint = new Point(Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))), Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))));
            MapStyle mark = markerGroup;
            // The marker, the label and the circle are created once and kept in markerGroup. Later
            // calls only move them and replace their icons or views.
            if (mark == null) {
                markerGroup = mark = new MapStyle(cursor.getLong(cursor.getColumnIndex("sid")));
                markerGroup.placemark = mapObjects.addPlacemark(geoPoint);
                // The user data tells the shared tap listener which object was tapped: 0 for the
                // marker, 1 for the balloon label.
                markerGroup.placemark.setUserData(Integer.valueOf(0));
                markerGroup.placemark.addTapListener(mapObjectTapListener);
                markerGroup.label = mapObjects.addPlacemark(geoPoint);
                markerGroup.label.setUserData(Integer.valueOf(1));
                markerGroup.label.setZIndex(MapStyle.LABEL_Z_INDEX);
                markerGroup.label.addTapListener(mapObjectTapListener);
            }
            else {
                mark.placemark.setGeometry(geoPoint);
                markerGroup.label.setGeometry(geoPoint);
            }
            markerGroup.placemark.setZIndex(MapStyle.PLACEMARK_Z_INDEX);
            // Opening the device always zooms to 15, while panToCoordinates keeps whatever zoom
            // the user has set.
            mapView.getMap().move(new CameraPosition(geoPoint, 15.0f, 0f, 0f));

            // The accuracy circle is only created or moved when lbs_radius is positive. A radius
            // of 0 leaves the circle as it was.
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                CircleMapObject circ = markerGroup.circle;
                if (circ == null) {
                    markerGroup.circle = mapObjects.addCircle(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                    markerGroup.circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                    markerGroup.circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                    markerGroup.circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                } else
                    circ.setGeometry(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                markerGroup.circle.setZIndex(MapStyle.CIRCLE_Z_INDEX);  // высота маркера над картой
            }
            Matrix matrix;

            matrix = new Matrix();

            Bitmap bitmap;
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                bitmap = BitmapFactory.decodeResource(
                        getResources(),
                        getMarkerRes(
                                cursor.getInt(cursor.getColumnIndex("icon_color")),
                                cursor.getInt(cursor.getColumnIndex("icon_type")))
                );
            } else {
                bitmap = BitmapFactory.decodeResource(
                        getResources(),
                        getTriangleMarkerRes(cursor.getInt(cursor.getColumnIndex("icon_color")))
                );
                int shift = cursor.getInt(cursor.getColumnIndex("icon_type"));
                double k = 1.0d;

                // k sets, per icon type, how far the direction triangle sits from the marker
                // centre. It is a fraction of the triangle's own height.
                switch (shift) {
                    case 0:
                        k = 0.75;
                        break;
                    case 21:
                        k = 1.156;
                        break;
                    case 22:
                        k = 1.313;
                        break;
                    case 23:
                        k = 1.187;
                        break;
                    case 24:
                        k = 1.06;
                        break;
                    case 25:
                        k = 0.843;
                        break;
                    case 9:
                        k = 1.06;
                        break;
                    case 12:
                    case 13:
                        k = 1.09;
                        break;
                }
                // Pads the triangle into a taller transparent canvas of the same width, with the
                // triangle drawn at the top. For example, with height 40 and k 1.156, floor(46.24)
                // = 46, so the new height is (40 + 46) * 2 = 172. The canvas centre then sits at
                // least k * height below the triangle, so after rotation and centring the triangle
                // is pushed out from the icon in the azimuth direction. Type codes not listed keep
                // k = 1.0.
                shift = (int) Math.floor(k * (bitmap.getHeight()));
                shift = (bitmap.getHeight() + shift) * 2;
                Bitmap tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), shift, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(tmpBitmap);
                newCanvas.drawBitmap(bitmap, 0, 0, null);
                bitmap = tmpBitmap;
            }
            matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            // Rotation through createBitmap grows the bitmap to the rotated bounding box. Because
            // of that, the later centring has to use the new size, not the original one.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Type 2 icons are used rotated as they are, with no triangle and no combining step.
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                markerGroup.placemark.setIcon(ImageProvider.fromBitmap(bitmap));

            } else {
                int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
                Drawable drawable = getResources().getDrawable(
                        getMarkerRes(
                                cursor.getInt(cursor.getColumnIndex("icon_color")),
                                cursor.getInt(cursor.getColumnIndex("icon_type"))
                        )
                );
                // With v_state below 2, only the plain marker icon is shown, without the direction
                // triangle.
                if (vState < 2) {
                    markerGroup.placemark.setIcon(
                            ImageProvider.fromResource(
                                    appContext,
                                    getMarkerRes(
                                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                                            cursor.getInt(cursor.getColumnIndex("icon_type")))
                            )
                    );
                } else {
                    // This cast requires the marker resource to be a BitmapDrawable. Any other
                    // drawable type throws here.
                    Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
                    int maxX = Math.max(icon.getWidth(), bitmap.getWidth()); //Find which image is bigger
                    int maxY = Math.max(icon.getHeight(), bitmap.getHeight());
                    Bitmap combined = Bitmap.createBitmap(maxX, maxY,
                            icon.getConfig()); //Create a new image which has maxX as width and maxY as height
                    Canvas canvas = new Canvas(combined);
                    // The triangle is drawn first so the icon covers it. The integer halving
                    // rounds odd size differences down by one pixel.
                    canvas.drawBitmap(bitmap, (combined.getWidth() - bitmap.getWidth()) / 2, (combined.getHeight() - bitmap.getHeight()) / 2, null);
                    canvas.drawBitmap(icon, (combined.getWidth() - icon.getWidth()) / 2, (combined.getHeight() - icon.getHeight()) / 2, null);

                    markerGroup.placemark.setIcon(ImageProvider.fromBitmap(combined));
                }
            }
            View balloon = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);
            ((TextView) balloon.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
            // The status dot is green when _on is "1". When _on is "0", it is red if off_30days is
            // "1" and yellow otherwise. Any other _on value leaves the layout's default image.
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
                ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
            } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                    ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                else
                    ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
            }
            ((TextView) balloon.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));
            // The balloon text is timestamp, then GPS source. The speed line goes on top when v
            // has data, and the accuracy in metres goes at the bottom when the radius is positive.
            String s = cursor.getString(cursor.getColumnIndex("ts")) + "\n"
                    + getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")) + ""
                    ;
            if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata)))
                s = cursor.getString(cursor.getColumnIndex("v")) + "\n" + s;
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                s = s + "\n" + getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr);
            }
            ((TextView) balloon.findViewById(R.id.yk_balloon_text)).setText(s);
            String geo = cursor.getString(cursor.getColumnIndex("place"));
            // The place row is only made visible for a real value. Otherwise it keeps the
            // visibility set in the layout.
            if ((geo != null) && (!geo.isEmpty()) && (!geo.equals(getString(R.string.nodata)))) {
                ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setText(geo);
                ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
            }
            // Anchor x 0.5 centres the balloon horizontally over the point. The vertical offset
            // comes from MapStyle.
            markerGroup.label.setView(new ViewProvider(balloon), new IconStyle().setAnchor(new PointF(0.5f, MapStyle.LABEL_ANCHOR_Y)));
        } catch (Exception e) {
            Log.d("mapact", "read DB with " + e.toString());
        }
    }

    /**
     * This runs only after showDeviceMarker has succeeded, because cursor and markerGroup must
     * already be set. There is no catch here, so any exception reaches the caller.
     */
    public void panToCoordinates(String lat, String lng) {
        // It returns early only when both coordinates are the no-data text. If just one is,
        // Double.valueOf below throws.
        if (lat.equals(getString(R.string.nodata)) && lng.equals(getString(R.string.nodata)))
            return;
        Log.d("mapact", "panto " + lat + ", " + lng + ", azimuth " + String.valueOf(cursor.getInt(cursor.getColumnIndex("azimuth"))) + ", v_state " + String.valueOf(cursor.getInt(cursor.getColumnIndex("v_state"))));
        Point geoPoint = new Point(Double.valueOf(lat), Double.valueOf(lng));
        markerGroup.placemark.setGeometry(geoPoint);
        markerGroup.label.setGeometry(geoPoint);
        // The camera moves to the new point but keeps the current zoom.
        mapView.getMap().move(new CameraPosition(geoPoint, mapView.getMap().getCameraPosition().getZoom(), 0f, 0f));
        Matrix matrix;

        matrix = new Matrix();

        Bitmap bitmap;
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            bitmap = BitmapFactory.decodeResource(
                    getResources(),
                    getMarkerRes(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type")))
            );
        } else {
            bitmap = BitmapFactory.decodeResource(
                    getResources(),
                    getTriangleMarkerRes(cursor.getInt(cursor.getColumnIndex("icon_color")))
            );
            int shift = cursor.getInt(cursor.getColumnIndex("icon_type"));
            double k = 1.0d;

            switch (shift) {
                case 0:
                    k = 0.75;
                    break;
                case 21:
                    k = 1.156;
                    break;
                case 22:
                    k = 1.313;
                    break;
                case 23:
                    k = 1.187;
                    break;
                case 24:
                    k = 1.06;
                    break;
                case 25:
                    k = 0.843;
                    break;
                case 9:
                    k = 1.06;
                    break;
                case 12:
                case 13:
                    k = 1.09;
                    break;
            }
            shift = (int) Math.floor(k * (bitmap.getHeight()));
            shift = (bitmap.getHeight() + shift) * 2;
            Bitmap tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), shift, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(tmpBitmap);
            newCanvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = tmpBitmap;
        }
        matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            markerGroup.placemark.setIcon(ImageProvider.fromBitmap(bitmap));
        } else {
            int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
            Drawable drawable = getResources().getDrawable(
                    getMarkerRes(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))
                    )
            );
            if (vState < 2) {
                markerGroup.placemark.setIcon(
                        ImageProvider.fromResource(
                                appContext,
                                getMarkerRes(
                                        cursor.getInt(cursor.getColumnIndex("icon_color")),
                                        cursor.getInt(cursor.getColumnIndex("icon_type")))
                        )
                );
            } else {
                Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
                int maxX = Math.max(icon.getWidth(), bitmap.getWidth()); //Find which image is bigger
                int maxY = Math.max(icon.getHeight(), bitmap.getHeight());
                Bitmap combined = Bitmap.createBitmap(maxX, maxY, icon.getConfig()); //Create a new image which has maxX as width and maxY as height
                Canvas canvas = new Canvas(combined);
                canvas.drawBitmap(bitmap, (combined.getWidth() - bitmap.getWidth()) / 2, (combined.getHeight() - bitmap.getHeight()) / 2, null);
                canvas.drawBitmap(icon, (combined.getWidth() - icon.getWidth()) / 2, (combined.getHeight() - icon.getHeight()) / 2, null);

                markerGroup.placemark.setIcon(ImageProvider.fromBitmap(combined));
            }
        }
        if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
            CircleMapObject circ = markerGroup.circle;
            if (circ == null) {
                markerGroup.circle = mapObjects.addCircle(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                markerGroup.circle.setStrokeColor(getResources().getColor(R.color.soltetix_map_aprox_stroke));
                markerGroup.circle.setStrokeWidth(MapStyle.CIRCLE_STROKE_WIDTH);
                markerGroup.circle.setFillColor(getResources().getColor(R.color.soltetix_map_aprox));
                // The z-index is only set when the circle is created. Moving an existing circle
                // keeps its z-index.
                markerGroup.circle.setZIndex(MapStyle.CIRCLE_Z_INDEX);  // высота маркера над картой
            } else
                circ.setGeometry(new Circle(geoPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
        }
        View balloon = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);
        ((TextView) balloon.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
        if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
            ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
        } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
            if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
            else
                ((ImageView) balloon.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
        }
        ((TextView) balloon.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));
        String s = cursor.getString(cursor.getColumnIndex("ts")) + "\n"
                + getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps")) + ""
                ;
        if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata)))
            s = cursor.getString(cursor.getColumnIndex("v")) + "\n" + s;
        if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
            s = s + "\n" + getString(R.string.koord_error) + " " + cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr);
        }
        ((TextView) balloon.findViewById(R.id.yk_balloon_text)).setText(s);
        String geo = cursor.getString(cursor.getColumnIndex("place"));
        if ((geo != null) && (!geo.isEmpty()) && (!geo.equals(getString(R.string.nodata)))) {
            ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setText(geo);
            ((TextView) balloon.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
        }
        markerGroup.label.setView(new ViewProvider(balloon), new IconStyle().setAnchor(new PointF(0.5f, MapStyle.LABEL_ANCHOR_Y)));
    }

}
