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
        // Shows or closes the window by whether it is shown; the tap is always consumed.
        if (!marker.isInfoWindowShown())
            marker.showInfoWindow();
        else
            marker.closeInfoWindow();
        return true;
    }
}
