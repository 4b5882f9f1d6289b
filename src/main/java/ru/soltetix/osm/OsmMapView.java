/*
 * An osmdroid MapView that always reports 18 as its maximum zoom level, overriding whatever limit
 * the base class would otherwise return.
 */
package ru.soltetix.osm;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

public class OsmMapView extends MapView {

    public OsmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Метод для переопределения максимального уровня зума
    @Override
    public double getMaxZoomLevel() {
        // Максимальный уровень зума равен 18
        return 18.0;
    }
}
