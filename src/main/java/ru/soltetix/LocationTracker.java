/*
 * Draws the user's own position on whichever map the activity is using, moving the same marker on
 * each new fix. Each fix is logged, then a task on the main-thread executor either creates the
 * marker on first use or moves the existing one. The marker objects are kept on the owning
 * activity, so later fixes reuse them. When the activity's mapProvider equals "yandex" a Yandex
 * placemark is used; any other value uses an osmdroid marker on osmMapView.
 */
package ru.soltetix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import app.ui.AppExecutors;
import ru.soltetix.gps_iot.R;

class LocationTracker implements LocationListener {
    /**
     * All marker state is read from and written to this activity; the listener keeps none of its
     * own.
     */
    final NewSolteTixActivity activity;

    LocationTracker(NewSolteTixActivity newSolteTixActivity) {
        this.activity = newSolteTixActivity;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("devlistact", "location result= " + location.getLatitude() + ", " + location.getLongitude());
        // Shows the user's own position with the person icon on whichever map is active
        AppExecutors.getInstance().getMainThreadExecutor().execute(() -> {
            if (this.activity.mapProvider.equals("yandex")) {
                if (this.activity.myLocationPlacemark == null) {
                    this.activity.myLocationPlacemark = this.activity.mapObjects.addPlacemark(new Point(location.getLatitude(), location.getLongitude()));
                    this.activity.myLocationPlacemark.setIcon(ImageProvider.fromResource(NewSolteTixActivity.appContext, R.drawable.person));
                    this.activity.myLocationPlacemark.setZIndex(8.0f);
                    // Returning here skips the setGeometry below, since the new placemark was
                    // already created at this fix's point.
                    return;
                }
                this.activity.myLocationPlacemark.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
                // The z-index is set again on every move, keeping the person icon at 8 above map
                // objects with lower z-index.
                this.activity.myLocationPlacemark.setZIndex(8.0f);
            } else if (this.activity.myLocationMarker == null) {
                this.activity.myLocationMarker = new Marker(this.activity.osmMapView);
                // An anchor of 0.5, 0.5 centres the icon on the coordinate.
                this.activity.myLocationMarker.setAnchor(0.5f, 0.5f);
                this.activity.myLocationMarker.setIcon(NewSolteTixActivity.appContext.getResources().getDrawable(R.drawable.person));
                this.activity.osmMapView.getOverlays().add(this.activity.myLocationMarker);
                this.activity.myLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            } else {
                this.activity.myLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            }
        });
    }

    /**
     * The provider callbacks are left empty, so a provider being turned on or off does not change
     * the marker.
     */
    @Override
    public void onProviderDisabled(String str) {
    }

    @Override
    public void onProviderEnabled(String str) {
    }

    @Override
    public void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
