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
        // x() is only logged here.
        Log.d("tracksact", "on marker click " + marker.x());
        // InfoWindow.b runs in both branches; R is called after it only when H is false.
        if (!marker.H()) {
            InfoWindow.b(mapView);
            marker.R();
        } else
            InfoWindow.b(mapView);
        // Always consumes the tap.
        return true;
    }
}
