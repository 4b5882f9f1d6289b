/*
 * Marker click listener that ignores every tap and returns false, so the tap is not consumed.
 */
package ru.soltetix;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

class NoOpClickListener implements Marker.OnMarkerClickListener {
    final NewTrackActivity activity;

    NoOpClickListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return false;
    }
}
