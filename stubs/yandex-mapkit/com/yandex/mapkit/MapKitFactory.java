/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps the API key and lets the app's code run.
 * No map is drawn.
 */
package com.yandex.mapkit;

public class MapKitFactory {
    private static String apiKey;

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
