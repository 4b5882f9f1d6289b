/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 */
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {
    private final Map map;

    /** The window of a map view: its map measures the screen by that view. */
    public MapWindow(View view) {
        this.map = new Map(view);
    }

    public Map getMap() {
        return map;
    }

    public Point screenToWorld(ScreenPoint point) {
        return map.screenToWorld(point);
    }

    public float getScaleFactor() {
        return map.scaleFactor();
    }
}
