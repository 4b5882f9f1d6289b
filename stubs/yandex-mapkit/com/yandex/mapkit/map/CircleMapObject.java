/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * Keeps the circle; its colours and stroke only matter to drawing.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {
    private Circle geometry;

    CircleMapObject(Map map, MapObject parent, Circle geometry) {
        super(map, parent);
        this.geometry = geometry;
    }

    public Circle getGeometry() {
        return geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public void setStrokeColor(int color) {
    }

    public void setStrokeWidth(float width) {
    }

    public void setFillColor(int color) {
    }
}
