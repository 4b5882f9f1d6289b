/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * The stand-in knows no panoramas: every search ends, from the main looper, in onPanoramaSearchError.
 */
package com.yandex.mapkit.places.panorama;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.Error;

public class PanoramaService {
    public interface SearchListener {
        void onPanoramaSearchResult(String panoramaId);

        void onPanoramaSearchError(Error error);
    }

    public static class SearchSession {
    }

    public SearchSession findNearest(Point position, SearchListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPanoramaSearchError(new Error() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public String toString() {
                return "NotFoundError: no panorama near " + position.getLatitude() + ", " + position.getLongitude();
            }
        }));
        return new SearchSession();
    }
}
