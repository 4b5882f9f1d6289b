/*
 * On a marker tap, shows the activity's segment balloon from index 0 to the last index of
 * reducedPoints at the marker's position, leaving the tap unconsumed.
 */
package ru.soltetix;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

class TrackAllClickListener implements Marker.OnMarkerClickListener {
    final NewTrackActivity activity;

    TrackAllClickListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        activity.showSegmentBalloon(0, activity.reducedPoints.size() - 1, marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
        return false;
    }
}
