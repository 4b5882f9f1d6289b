package markers;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A device's marker on the osmdroid map. A device whose position is known only within a radius (metres,
 * above 0) gets its accuracy circle: a DeviceOverlay put on the map under the marker, which follows it.
 */
public class DeviceMarker extends Marker {

    public DeviceMarker(MapView mapView, double radius) {
        super(mapView);
        if (radius > 0)
            mapView.getOverlays().add(new DeviceOverlay(mapView.getContext(), this, radius));
    }
}
