/*
 * Handles a tap on a track polyline. It finds the indices in the activity's allPoints of the
 * polyline's first two points, then asks the activity to show a segment balloon at the tap
 * position.
 */
package ru.soltetix;

import app.tracker.ServerConfig;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

class PolylineClickListener implements Polyline.OnClickListener {
    final NewTrackActivity activity;

    PolylineClickListener(NewTrackActivity act) {
        activity = act;
    }

    @Override
    public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
        activity.logTrack("OSM polyline click eventPos:" + eventPos.getLatitude() + ", " + eventPos.getLongitude());

        List<GeoPoint> points = polyline.getActualPoints();
        // The defaults span the whole track, so an end point with no match keeps index 0 or the
        // last index.
        int index0 = 0;
        int index1 = activity.allPoints.size() - 1;

        // look up the track indices of the clicked segment's end points
        for (int ii = 0; ii < activity.allPoints.size(); ii++) {
            ServerConfig point = activity.allPoints.get(ii);

            if (Double.parseDouble(point.lat) == points.get(0).getLatitude() && Double.parseDouble(point.lng) == points.get(0).getLongitude())
                index0 = ii;

            if (Double.parseDouble(point.lat) == points.get(1).getLatitude() && Double.parseDouble(point.lng) == points.get(1).getLongitude())
                index1 = ii;

            // The loop stops early once both indices have left their defaults. A real match at
            // index 0 or at the last index looks the same as no match, so in that case the loop
            // runs on.
            if (index0 != 0 && index1 != activity.allPoints.size() - 1)
                break;
        }
        activity.showSegmentBalloon(index0, index1, eventPos.getLatitude(), eventPos.getLongitude());
        return true;
    }
}
