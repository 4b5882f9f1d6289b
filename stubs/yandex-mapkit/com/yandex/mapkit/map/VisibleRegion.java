/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * The top corners of what the map view shows.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

/**
 * MapKit's VisibleRegion also has bottom-left and bottom-right corners.
 */
public class VisibleRegion {
    private final Point topLeft;
    private final Point topRight;

    VisibleRegion(Point topLeft, Point topRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
    }

    public Point getTopLeft() {
        return topLeft;
    }

    public Point getTopRight() {
        return topRight;
    }
}
