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
        // Same body as MarkerToggleClickListener: shows or closes the window by whether it is shown, tap always consumed.
        if (!marker.isInfoWindowShown())
            marker.showInfoWindow();
        else
            marker.closeInfoWindow();
        return true;
    }
}
