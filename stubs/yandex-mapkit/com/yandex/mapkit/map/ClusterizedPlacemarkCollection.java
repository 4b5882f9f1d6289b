/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * clusterPlacemarks groups the placemarks that lie within the radius (in screen units at the camera's
 * zoom) of each other, up to the given zoom, and hands each group of two or more to the ClusterListener.
 * getPlacemarks()/getClusters() are the stand-in's own, for tests.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterizedPlacemarkCollection extends MapObject {
    private final ClusterListener clusterListener;
    private final List<PlacemarkMapObject> placemarks = new ArrayList<>();
    private final List<Cluster> clusters = new ArrayList<>();

    ClusterizedPlacemarkCollection(Map map, MapObject parent, ClusterListener listener) {
        super(map, parent);
        clusterListener = listener;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        PlacemarkMapObject p = new PlacemarkMapObject(map, this, point);
        placemarks.add(p);
        return p;
    }

    /**
     * Groups are formed once, for the camera as it is at the call, and nothing regroups them when
     * the camera moves later, unlike MapKit, which keeps the clusters in step with the zoom.
     */
    public void clusterPlacemarks(double clusterRadius, int minZoom) {
        clusters.clear();
        if (map.getCameraPosition().getZoom() > minZoom)
            return;
        List<PlacemarkMapObject> left = new ArrayList<>(placemarks);
        while (!left.isEmpty()) {
            PlacemarkMapObject seed = left.remove(0);
            double[] s = map.toPixels(seed.getGeometry(), false);
            List<PlacemarkMapObject> group = new ArrayList<>();
            group.add(seed);
            for (PlacemarkMapObject p : new ArrayList<>(left)) {
                double[] q = map.toPixels(p.getGeometry(), false);
                if (Math.hypot(q[0] - s[0], q[1] - s[1]) <= clusterRadius) {
                    group.add(p);
                    left.remove(p);
                }
            }
            if (group.size() < 2)
                continue;
            double lat = 0, lng = 0;
            for (PlacemarkMapObject p : group) {
                lat += p.getGeometry().getLatitude();
                lng += p.getGeometry().getLongitude();
            }
            Cluster c = new Cluster(group, new PlacemarkMapObject(map, this, new Point(lat / group.size(), lng / group.size())));
            clusters.add(c);
            if (clusterListener != null)
                clusterListener.onClusterAdded(c);
        }
    }

    public void clear() {
        for (PlacemarkMapObject p : placemarks)
            p.valid = false;
        placemarks.clear();
        clusters.clear();
    }

    public List<PlacemarkMapObject> getPlacemarks() {
        return Collections.unmodifiableList(new ArrayList<>(placemarks));
    }

    public List<Cluster> getClusters() {
        return Collections.unmodifiableList(new ArrayList<>(clusters));
    }
}
