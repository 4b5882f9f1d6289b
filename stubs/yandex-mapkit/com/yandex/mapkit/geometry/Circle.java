/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 */
package com.yandex.mapkit.geometry;

public class Circle {
    private final float radius;

    /**
     * The center is dropped; MapKit's Circle keeps it and returns it.
     */
    public Circle(Point center, float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }
}
