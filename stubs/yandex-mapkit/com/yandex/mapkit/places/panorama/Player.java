/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * The stand-in has no panoramas (PanoramaService finds none): its player stands at (0, 0) looking north, and
 * opening a panorama or enabling its controls changes nothing.
 */
package com.yandex.mapkit.places.panorama;

import com.yandex.mapkit.geometry.Direction;
import com.yandex.mapkit.geometry.Point;

public class Player {
    public void openPanorama(String panoramaId) {
    }

    public void enableMove() {
    }

    public void enableRotation() {
    }

    public void enableZoom() {
    }

    public void enableMarkers() {
    }

    public Point position() {
        return new Point(0, 0);
    }

    public Direction direction() {
        return new Direction(0);
    }
}
