/*
 * Closes the start and end marker info windows on a confirmed single tap on the map, and ignores
 * long presses.
 */
package ru.soltetix;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

class ClearOverlaysListener implements MapEventsReceiver {
    final NewTrackActivity activity;

    ClearOverlaysListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint point) {
        activity.startMarker.closeInfoWindow();
        activity.endMarker.closeInfoWindow();
        // Returning false leaves the tap unconsumed for other overlays.
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint point) {
        return false;
    }
}
