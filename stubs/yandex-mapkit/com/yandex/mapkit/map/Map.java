/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * Keeps the camera (zoom kept within 0..21), the camera listeners and the root collection of map objects, and
 * maps screen pixels to places by Web Mercator (256-unit tiles times the screen density) around the camera target.
 * A move without animation tells the camera listeners at once; an animated move tells them, then the callback,
 * from the main looper, as MapKit does when the animation ends.
 */
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final MapObjectCollection mapObjects;
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);

    Map(View view) {
        this.view = view;
        mapObjects = new MapObjectCollection(this, null);
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public CameraBounds getCameraBounds() {
        return new CameraBounds(MIN_ZOOM, MAX_ZOOM);
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void move(CameraPosition position) {
        setCamera(position);
        notifyCamera();
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        setCamera(position);
        handler.post(() -> {
            notifyCamera();
            if (callback != null)
                callback.onMoveFinished(true);
        });
    }

    /** The camera that shows the whole box in the view, north up. */
    public CameraPosition cameraPosition(Geometry geometry) {
        BoundingBox box = geometry.getBoundingBox();
        double size = 256 * scaleFactor(); // the world's width in screen pixels at zoom 0
        double[] sw = project(box.getSouthWest(), size);
        double[] ne = project(box.getNorthEast(), size);
        double spanX = Math.abs(ne[0] - sw[0]), spanY = Math.abs(ne[1] - sw[1]);
        float zoom = MAX_ZOOM;
        if (spanX > 0 || spanY > 0) {
            double fit = Math.min(spanX > 0 ? width() / spanX : Double.MAX_VALUE, spanY > 0 ? height() / spanY : Double.MAX_VALUE);
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
        }
        Point center = unproject((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, size);
        return new CameraPosition(center, zoom, 0f, 0f);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(screenToWorld(new ScreenPoint(0, 0)), screenToWorld(new ScreenPoint(width(), 0)));
    }

    /**
     * The camera's azimuth and tilt are ignored here, unlike MapKit, which takes a rotated or
     * tilted map into account when it maps a screen point.
     */
    Point screenToWorld(ScreenPoint point) {
        double size = worldSize(true);
        double[] c = project(cameraPosition.getTarget(), size);
        return unproject(c[0] + point.getX() - width() / 2, c[1] + point.getY() - height() / 2, size);
    }

    float scaleFactor() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** A place's position in pixels on the whole world at the camera's zoom (screen pixels, or density-free units). */
    double[] toPixels(Point point, boolean screenPixels) {
        return project(point, worldSize(screenPixels));
    }

    private void setCamera(CameraPosition p) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.getZoom()));
        cameraPosition = new CameraPosition(p.getTarget(), zoom, p.getAzimuth(), p.getTilt());
    }

    /**
     * Every report says APPLICATION and finished, once per move, unlike MapKit, which also reports
     * gestures and sends unfinished updates while an animated move runs.
     */
    private void notifyCamera() {
        for (CameraListener l : new ArrayList<>(cameraListeners))
            l.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
    }

    private double worldSize(boolean screenPixels) {
        return 256 * Math.pow(2, cameraPosition.getZoom()) * (screenPixels ? scaleFactor() : 1);
    }

    private float width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private float height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private static double[] project(Point p, double size) {
        double x = (p.getLongitude() + 180) / 360 * size;
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.getLatitude()))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] {x, y};
    }

    private static Point unproject(double x, double y, double size) {
        double lng = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new Point(lat, lng);
    }
}
