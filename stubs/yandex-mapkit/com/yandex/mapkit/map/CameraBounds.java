/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * The zoom range the stand-in's camera keeps to.
 */
package com.yandex.mapkit.map;

public class CameraBounds {
    private final float minZoom;
    private final float maxZoom;

    CameraBounds(float minZoom, float maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }
}
