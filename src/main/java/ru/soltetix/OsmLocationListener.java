/*
 * Receives location fixes and shows the device position on the osmdroid map of OSMMapActivity.
 * Each fix is stored in the activity's myLocation. A task on the main thread then creates the
 * person marker on the first fix and adds it to the map overlays, or moves the existing marker on
 * later fixes. The provider and status callbacks do nothing.
 */
package ru.soltetix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import app.ui.AppExecutors;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import ru.soltetix.gps_iot.R;

class OsmLocationListener implements LocationListener {

    final OSMMapActivity activity;

   OsmLocationListener(OSMMapActivity act) {
        activity = act;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("osmmap", "location result= " + location.getLatitude() + ", " + location.getLongitude());

        // Written before posting; the task reads myLocation when it runs, so a later fix may
        // replace this one.
        activity.myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());

        AppExecutors.getInstance().getMainThreadExecutor().execute(() -> {
            // A null myPositionMarker marks the first fix, so the marker is built once and reused
            // afterwards.
            if (activity.myPositionMarker == null) {

                activity.myPositionMarker = new Marker(activity.mapView);
                // Anchor 0.5, 0.5 centres the icon on the position.
                activity.myPositionMarker.setAnchor(0.5f, 0.5f);
                activity.myPositionMarker.setIcon(OSMMapActivity.appContext.getResources().getDrawable(R.drawable.person));
                activity.mapView.getOverlays().add(activity.myPositionMarker);
                activity.myPositionMarker.setPosition(activity.myLocation);
            } else {
                activity.myPositionMarker.setPosition(activity.myLocation);
            }
        });
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
