/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * How an icon or view sits on its point: only drawing needs it, so the stand-in keeps none of it.
 */
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {
    public IconStyle setAnchor(PointF anchor) {
        return this;
    }
}
