package ru.soltetix;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

class MarkerSwitchClickListener implements Marker.OnMarkerClickListener {
    final NewTrackActivity activity;
    MarkerSwitchClickListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // Same body as MarkerToggleClickListener: R or t chosen by H, tap always consumed.
        if (!marker.H())
            marker.R();
        else
            marker.t();
        return true;
    }
}
