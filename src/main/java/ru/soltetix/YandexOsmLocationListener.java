/*
 * Receives location fixes and shows the device position on whichever map NewYMactivityAll uses. A
 * main-thread task checks mapSource. For "yandex" it adds or moves a person placemark in
 * rootMapObjects; otherwise it adds or moves a person marker on the osmdroid view. Each marker is
 * created on the first fix and reused after that. The provider and status callbacks do nothing.
 */
package ru.soltetix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import app.ui.AppExecutors;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import ru.soltetix.gps_iot.R;

class YandexOsmLocationListener implements LocationListener {

    final NewYMactivityAll activity;

    YandexOsmLocationListener(NewYMactivityAll act) {
        activity = act;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("mapact", "location result= " + location.getLatitude() + ", " + location.getLongitude());


        // The fix is not stored on the activity; the lambda captures this Location, so each task
        // places exactly the fix it was posted for.
        AppExecutors.getInstance().getMainThreadExecutor().execute(() -> {
            // mapSource is read on every fix, so a change of source takes effect on the next fix;
            // any value other than "yandex" selects the osmdroid branch.
            if (activity.mapSource.equals("yandex")) {
                if (activity.myLocationPlacemark == null) {
                    activity.myLocationPlacemark = activity.rootMapObjects.addPlacemark(new Point(location.getLatitude(), location.getLongitude()));
                    activity.myLocationPlacemark.setIcon(ImageProvider.fromResource(NewYMactivityAll.appContext, R.drawable.person));
                    activity.myLocationPlacemark.setZIndex(8f);
                } else {
                    activity.myLocationPlacemark.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
                    activity.myLocationPlacemark.setZIndex(8f);
                }
            } else {
                if (activity.myLocationMarker == null) {
                    activity.myLocationMarker = new Marker(activity.osmMapView);
                    activity.myLocationMarker.setAnchor(0.5f, 0.5f);
                    activity.myLocationMarker.setIcon(NewYMactivityAll.appContext.getResources().getDrawable(R.drawable.person));
                    activity.osmMapView.getOverlays().add(activity.myLocationMarker);
                    activity.myLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                } else
                    activity.myLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                // The osmdroid view is invalidated so it redraws with the marker at its new
                // position.
                activity.osmMapView.invalidate();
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
