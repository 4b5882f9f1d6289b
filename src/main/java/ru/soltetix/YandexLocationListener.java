/*
 * Receives location fixes and shows the device position as a placemark on the Yandex map of
 * NewYMactivity. Each fix is stored in the activity's myLocation. A main-thread task then adds the
 * person placemark to mapObjects on the first fix, or moves it on later ones. The provider and
 * status callbacks do nothing.
 */
package ru.soltetix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import app.ui.AppExecutors;

import ru.soltetix.gps_iot.R;

class YandexLocationListener implements LocationListener {

    final NewYMactivity activity;

    YandexLocationListener(NewYMactivity act) {
        activity = act;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("mapact", "location result= " + location.getLatitude() + ", " + location.getLongitude());

        // This is written before the task is posted, and the task reads myLocation only when it
        // runs, so it may place a newer fix.
        activity.myLocation = new Point(location.getLatitude(), location.getLongitude());

        AppExecutors.getInstance().getMainThreadExecutor().execute(() -> {
            if (activity.deviceMarker == null) {

                activity.deviceMarker = activity.mapObjects.addPlacemark(activity.myLocation);
                activity.deviceMarker.setIcon(ImageProvider.fromResource(NewYMactivity.appContext, R.drawable.person));
                // The same z-index of 8 is set on creation and again on each move.
                activity.deviceMarker.setZIndex(8f);
            } else {
                activity.deviceMarker.setGeometry(activity.myLocation);
                activity.deviceMarker.setZIndex(8f);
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
