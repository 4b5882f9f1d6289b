package ru.soltetix;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

class MarkerToggleClickListener implements Marker.OnMarkerClickListener {
    final NewTrackActivity activity;
    MarkerToggleClickListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // Chooses R or t by the result of H; the tap is always consumed.
        if (!marker.H())
            marker.R();
        else
            marker.t();
        return true;
    }
}
