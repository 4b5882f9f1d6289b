/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * Real MapKit refuses to initialize before setApiKey; so does this.
 */
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static String apiKey;
    private static MapKit instance;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
        if (apiKey == null)
            throw new AssertionError("You need to set the API key before using MapKit!");
        if (instance == null)
            instance = new MapKit();
    }

    public static MapKit getInstance() {
        if (instance == null)
            throw new AssertionError("MapKitFactory.initialize() was not called");
        return instance;
    }
}
