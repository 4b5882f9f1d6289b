package ru.soltetix;

import android.util.Log;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

class MarkerInfoClickListener implements Marker.OnMarkerClickListener {

    final NewTrackActivity activity;

    MarkerInfoClickListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // The title is only logged here.
        Log.d("tracksact", "on marker click " + marker.getTitle());
        // closeAllInfoWindowsOn runs in both branches; showInfoWindow follows it only when the window was closed.
        if (!marker.isInfoWindowShown()) {
            InfoWindow.closeAllInfoWindowsOn(mapView);
            marker.showInfoWindow();
        } else
            InfoWindow.closeAllInfoWindowsOn(mapView);
        // Always consumes the tap.
        return true;
    }
}
