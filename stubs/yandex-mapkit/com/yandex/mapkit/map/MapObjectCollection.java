/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * Keeps the objects added to it, in order; getObjects() is the stand-in's own, for tests.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    MapObjectCollection(Map map, MapObject parent) {
        super(map, parent);
    }

    private <T extends MapObject> T add(T object) {
        objects.add(object);
        return object;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(map, this, point));
    }

    public CircleMapObject addCircle(Circle circle) {
        return add(new CircleMapObject(map, this, circle));
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection(map, this));
    }

    public ClusterizedPlacemarkCollection addClusterizedPlacemarkCollection(ClusterListener listener) {
        return add(new ClusterizedPlacemarkCollection(map, this, listener));
    }

    public void clear() {
        for (MapObject o : objects)
            o.valid = false;
        objects.clear();
    }

    public List<MapObject> getObjects() {
        return Collections.unmodifiableList(new ArrayList<>(objects));
    }
}
