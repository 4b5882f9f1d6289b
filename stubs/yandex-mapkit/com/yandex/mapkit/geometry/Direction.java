/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * A view direction, as a panorama player reports it.
 */
package com.yandex.mapkit.geometry;

public class Direction {
    private final double azimuth;

    /**
     * The stub keeps only the azimuth; MapKit's Direction also holds a tilt.
     */
    public Direction(double azimuth) {
        this.azimuth = azimuth;
    }

    public double getAzimuth() {
        return azimuth;
    }
}
