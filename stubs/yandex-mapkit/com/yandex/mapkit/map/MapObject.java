/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * tap(point) is the stand-in's own: it stands for a user's tap on the object (tests use it) and runs the
 * tap listeners as MapKit does: the object's own, then its parent collections' until one handles it.
 * Hidden or removed objects (or those in a hidden or removed collection) take no taps.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapObject {
    final Map map;
    final MapObject parent;
    boolean valid = true;
    private boolean visible = true;
    private Object userData;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    MapObject(Map map, MapObject parent) {
        this.map = map;
        this.parent = parent;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Drawing order only: the stand-in draws nothing. */
    public void setZIndex(float zIndex) {
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    public boolean tap(Point point) {
        for (MapObject o = this; o != null; o = o.parent)
            if (!o.valid || !o.visible)
                return false;
        for (MapObject o = this; o != null; o = o.parent)
            for (MapObjectTapListener l : new ArrayList<>(o.tapListeners))
                if (l.onMapObjectTap(this, point))
                    return true;
        return false;
    }
}
