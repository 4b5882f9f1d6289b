package ru.soltetix;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

class ClearOverlaysListener implements MapEventsReceiver {
    final NewTrackActivity activity;

    ClearOverlaysListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean a(GeoPoint point) {
        // Both markers must already exist, or this throws.
        activity.startMarker.t();
        activity.endMarker.t();
        // False leaves the event to other receivers.
        return false;
    }

    @Override
    public boolean b(GeoPoint point) {
        return false;
    }
}
