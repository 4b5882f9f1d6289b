/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 */
package com.yandex.mapkit.places.panorama;

public interface PanoramaChangeListener {
    void onPanoramaChanged(Player player);
}
